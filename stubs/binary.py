#!/usr/bin/env python3
"""Stand-in for the binary: answers each JSON request line on standard input with a JSON line.
At each request it reads its settings from settings.json beside it (serviceLevel, hubUrl, chatUrl,
notifications); it appends what it is handed (its arguments, prefetch, workspace, autocomplete)
to record.txt beside it."""
import json, os, re, sys

here = os.path.dirname(os.path.abspath(__file__))


def record(line):
    with open(os.path.join(here, 'record.txt'), 'a') as f:
        f.write(line + '\n')


def suggest(text, offset):
    """The rest of the first longer word of the text that starts with the word before the caret."""
    prefix = re.search(r'\w*$', text[:offset]).group()
    rests = [w[len(prefix):] for w in re.findall(r'\w+', text) if prefix and w.startswith(prefix)]
    return next((rest for rest in rests if rest), '')


record('start ' + ' '.join(sys.argv[1:]))
for line in sys.stdin:
    request = json.loads(line)
    name = request['request']
    try:
        with open(os.path.join(here, 'settings.json')) as f:
            settings = json.load(f)
    except FileNotFoundError:
        settings = {'serviceLevel': 'Free'}
    if name not in ('state', 'notifications'):
        record(line.strip())
    if name == 'state':
        answer = {'serviceLevel': settings.get('serviceLevel')}
    elif name in ('hub', 'chat'):
        answer = {'url': settings.get(name + 'Url', 'http://localhost:5555/' + name)}
    elif name == 'notifications':
        answer = {'notifications': settings.get('notifications', [])}
    elif name == 'autocomplete':
        answer = {'suggestion': suggest(request['text'], request['offset'])}
    else:
        answer = {}
    print(json.dumps(answer), flush=True)
