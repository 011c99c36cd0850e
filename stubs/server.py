#!/usr/bin/env python3
"""Stand-in for the update server (serves this folder) and the log gateway (records what is posted
to /logs/<LEVEL>, answers GET /logs), on loopback; runs the command given with BELTERIO_STUB_URL."""
import http.server, os, subprocess, sys, threading

events = []


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path != '/logs':
            return super().do_GET()
        self.send_response(200)
        self.end_headers()
        self.wfile.write(''.join(events).encode())

    def do_POST(self):
        events.append('%s %s\n' % (self.path, self.rfile.read(int(self.headers['Content-Length'])).decode()))
        print('log event:', events[-1], end='', flush=True)
        self.send_response(200)
        self.end_headers()



handler = lambda *args: Handler(*args, directory=os.path.dirname(os.path.abspath(__file__)))
server = http.server.ThreadingHTTPServer(('127.0.0.1', 0), handler)
threading.Thread(target=server.serve_forever, daemon=True).start()
url = 'http://127.0.0.1:%d' % server.server_address[1]
sys.exit(subprocess.call(sys.argv[1:], env=dict(os.environ, BELTERIO_STUB_URL=url)))
