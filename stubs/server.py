#!/usr/bin/env python3
"""Stand-in update server and log gateway (posts go to the file logs): runs the command given
with BELTERIO_STUB_URL."""
import http.server, os, subprocess, sys, threading

here = os.path.dirname(os.path.abspath(__file__))
open(os.path.join(here, 'logs'), 'w').close()


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        event = '%s %s\n' % (self.path, self.rfile.read(int(self.headers['Content-Length'])).decode())
        with open(os.path.join(here, 'logs'), 'a') as f:
            f.write(event)
        self.send_response(200)
        self.end_headers()


server = http.server.ThreadingHTTPServer(('127.0.0.1', 0), lambda *a: Handler(*a, directory=here))
threading.Thread(target=server.serve_forever, daemon=True).start()
url = 'http://127.0.0.1:%d' % server.server_address[1]
sys.exit(subprocess.call(sys.argv[1:], env=dict(os.environ, BELTERIO_STUB_URL=url)))
