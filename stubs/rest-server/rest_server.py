#!/usr/bin/python3
# Stand-in for the REST backend the media server asks about clients and streams (see README,
# "Stand-ins"): it answers each POST to /rest/<method> with the JSON object it was given (allowed),
# or 403 when the object carries a token it was started to refuse.
# Usage: /usr/bin/python3 rest_server.py [port] [refused token ...]
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
REFUSED = sys.argv[2:]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        refused = any(('"%s"' % token).encode() in body for token in REFUSED)
        self.send_response(403 if refused else 200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", "0" if refused else str(len(body)))
        self.end_headers()
        if not refused:
            self.wfile.write(body)


server = HTTPServer(("127.0.0.1", PORT), Handler)
print("REST test server on http://127.0.0.1:%d/rest" % PORT, flush=True)
server.serve_forever()
