#!/usr/bin/env python3
"""A plain stand-in for the Steam Web API partner host, not the real service.

It serves only GET /ISteamUserAuth/AuthenticateUserTicket/v1?key=&appid=&ticket= on loopback.
It knows only the tickets it has been told about: POST /stand-in/tickets with a JSON body
{"ticket": "...", "steamid": "...", "vacbanned": false, "publisherbanned": false} registers one.
A wrong key gets 403, an unknown ticket gets Steam's error object, a known one its params.

Usage: steam_web_api.py --port 18081 --key KEY
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TICKETS = {}
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode() if not isinstance(body, bytes) else body
        self.send_response(status)
        self.send_header("Content-Type", "application/json" if status == 200 else "text/html")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlsplit(self.path).path != "/stand-in/tickets":
            return self.reply(404, b"Not Found")
        entry = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        with LOCK:
            TICKETS[entry["ticket"]] = entry
        self.reply(200, {"registered": entry["ticket"]})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/ISteamUserAuth/AuthenticateUserTicket/v1":
            return self.reply(404, b"Not Found")
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if q.get("key") != self.server.key:
            return self.reply(403, b"<html><body>Forbidden: invalid key</body></html>")
        if "ticket" not in q or "appid" not in q:
            return self.reply(400, b"<html><body>Missing required parameter</body></html>")
        with LOCK:
            entry = TICKETS.get(q["ticket"])
        if entry is None:
            return self.reply(200, {"response": {"error": {"errorcode": 101, "errordesc": "Invalid ticket"}}})
        params = {"result": "OK", "steamid": entry["steamid"], "ownersteamid": entry["steamid"],
                  "vacbanned": bool(entry.get("vacbanned")),
                  "publisherbanned": bool(entry.get("publisherbanned"))}
        self.reply(200, {"response": {"params": params}})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18081)
    ap.add_argument("--key", required=True)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.key = args.key
    server.serve_forever()


if __name__ == "__main__":
    main()
