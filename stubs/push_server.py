# Stand-in for the push server that PushSync.api names, written from PushSync's calls alone.
# Serves POST /push/sync: answers the messages of the JSON file given at start that the device key
# hasn't reported as received, records per key what was received and opened, prints each report.
# Start: python3 stubs/push_server.py 8787 messages.json   (file: [{"id","title","body","link"}])
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

messages = json.load(open(sys.argv[2], encoding="utf-8"))
received, opened = {}, {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/push/sync":
            return self.answer(404, {"error": "not found"})
        key = self.headers.get("X-Device-Key")
        try:
            report = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            report = None
        if not key or not isinstance(report, dict):
            return self.answer(400, {"error": "device key and JSON body required"})
        received.setdefault(key, set()).update(report.get("received", []))
        opened.setdefault(key, set()).update(report.get("opened", []))
        print("sync %s… version=%s sdk=%s allowed=%s foreground=%s received=%s opened=%s" % (
            key[:8], report.get("version"), report.get("sdk"), report.get("allowed"),
            report.get("foreground"), report.get("received"), report.get("opened")), flush=True)
        self.answer(200, {"items": [m for m in messages if m["id"] not in received[key]]})

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
