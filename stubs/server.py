#!/usr/bin/env python3
"""Stand-in for the update server and the log gateway, on loopback: serves binary.py under
/bundles/, prints and records each log event posted to /logs/<LEVEL> and answers GET /logs with
them, a line each. server.py COMMAND... runs COMMAND with BELTERIO_STUB_URL set to its address."""
import http.server, os, subprocess, sys, threading

events = []


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, body):
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.startswith('/bundles/'):
            with open(os.path.join(os.path.dirname(__file__), 'binary.py'), 'rb') as f:
                self.answer(f.read())
        else:
            self.answer(''.join(events).encode())

    def do_POST(self):
        event = '%s %s\n' % (self.path, self.rfile.read(int(self.headers['Content-Length'])).decode())
        print('log event:', event, end='', flush=True)
        events.append(event)
        self.answer(b'')

    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(('127.0.0.1', 0), Handler)
threading.Thread(target=server.serve_forever, daemon=True).start()
url = 'http://127.0.0.1:%d' % server.server_address[1]
print('stand-in server at', url, flush=True)
sys.exit(subprocess.call(sys.argv[1:], env=dict(os.environ, BELTERIO_STUB_URL=url)))
