#!/usr/bin/env python3
"""Stand-in for the Amply backend, which can't be had here.

A small HTTP server on 127.0.0.1 that serves what the SDK calls:
  GET  /json/{apiKeyPublic}.json  the configuration file data/json/{apiKeyPublic}.json, or 404
  POST /api/v1/session            checks X-Api-Key and the X-Signature HMAC-SHA256 of
                                  method + full URL + body + X-Timestamp with that key's secret
                                  (401 on a mismatch), stores the body as one line of
                                  data/uploads.jsonl, prints a summary, answers 200 with a Date header

Usage: python3 stubs/backend/standin.py --port 8787 --data stubs/backend/data --key PUBLIC:SECRET
"""
import argparse
import hashlib
import hmac
import json
import os
import sys
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def make_handler(data_dir, keys):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, body=b"", content_type="application/json"):
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            path = self.path.split("?", 1)[0]
            name = path[len("/json/"):] if path.startswith("/json/") else ""
            file = os.path.join(data_dir, "json", name)
            if not name or "/" in name or not os.path.isfile(file):
                return self.reply(404, b'{"error":"not found"}')
            with open(file, "rb") as f:
                self.reply(200, f.read())

        def do_POST(self):
            if self.path.split("?", 1)[0] != "/api/v1/session":
                return self.reply(404, b'{"error":"not found"}')
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
            secret = keys.get(self.headers.get("X-Api-Key", ""))
            url = "http://" + self.headers.get("Host", "") + self.path
            signed = "POST" + url + body + self.headers.get("X-Timestamp", "")
            expected = hmac.new(secret.encode(), signed.encode(), hashlib.sha256).hexdigest() if secret else None
            if expected is None or not hmac.compare_digest(expected, self.headers.get("X-Signature", "")):
                print("upload refused: unknown key or wrong signature", flush=True)
                return self.reply(401, b'{"error":"unauthorized"}')
            with open(os.path.join(data_dir, "uploads.jsonl"), "a", encoding="utf-8") as f:
                f.write(body.replace("\n", " ") + "\n")
            upload = json.loads(body)
            events = Counter(e["name"] for s in upload.get("sessions", []) for e in s.get("events", []))
            user, device = upload.get("user", {}), upload.get("device", {})
            custom = {p["name"]: p["value"] for p in user.get("properties", [])}
            print("upload accepted: %d session(s), events %s, user %s, custom properties %s, device %s with %d properties" % (
                len(upload.get("sessions", [])), dict(events), user.get("id"), custom, device.get("id"),
                len(device.get("properties", {}))), flush=True)
            self.reply(200, b'{"ok":true}')  # send_response adds the Date header

        def log_message(self, fmt, *args):
            sys.stderr.write("standin: " + (fmt % args) + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    parser.add_argument("--key", action="append", required=True, help="PUBLIC:SECRET, once per app")
    args = parser.parse_args()
    keys = dict(k.split(":", 1) for k in args.key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.data, keys))
    print("backend stand-in on http://127.0.0.1:%d, data in %s" % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
