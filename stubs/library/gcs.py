#!/usr/bin/env python3
"""A plain stand-in for the Google Cloud Storage JSON API, not the real service.

It keeps objects as files in a folder (<root>/<bucket>/<object name>) and serves, on loopback,
what the google-cloud-storage Java client uses to write and read them:
  POST /upload/storage/v1/b/<bucket>/o?uploadType=multipart   metadata + media in one request
  POST /upload/storage/v1/b/<bucket>/o?uploadType=resumable   starts a session (Location header)
  PUT  <session URL> with Content-Range                       sends bytes; 308 until complete
  GET  /storage/v1/b/<bucket>/o/<name>[?alt=media]            object metadata or its bytes
Request bodies may be chunked and gzip-encoded. Authorization is not checked.

Usage: gcs.py --port 18083 --root /tmp/wyvern-lib/gcs
"""
import argparse
import base64
import email.parser
import email.policy
import gzip
import hashlib
import json
import os
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

SESSIONS = {}
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip(), 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            data = gzip.decompress(data)
        return data

    def reply(self, status, body=b"", content_type="application/json", headers=()):
        data = json.dumps(body).encode() if isinstance(body, dict) else body
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def path_of(self, bucket, name):
        root = os.path.realpath(self.server.root)
        path = os.path.realpath(os.path.join(root, bucket, name))
        if not path.startswith(root + os.sep):
            raise ValueError("object name leaves the storage folder")
        return path

    def store(self, bucket, meta, data):
        name = meta["name"]
        path = self.path_of(bucket, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        with open(path + ".meta.json", "w") as f:
            json.dump(meta, f)
        return self.describe(bucket, name)

    def describe(self, bucket, name):
        path = self.path_of(bucket, name)
        with open(path + ".meta.json") as f:
            meta = json.load(f)
        with open(path, "rb") as f:
            data = f.read()
        gen = str(int(os.path.getmtime(path) * 1e6))
        return {"kind": "storage#object", "id": "%s/%s/%s" % (bucket, name, gen), "name": name,
                "bucket": bucket, "generation": gen, "metageneration": "1",
                "contentType": meta.get("contentType", "application/octet-stream"),
                "size": str(len(data)), "md5Hash": base64.b64encode(hashlib.md5(data).digest()).decode(),
                "selfLink": "%s/storage/v1/b/%s/o/%s" % (self.base(), bucket, quote(name, safe="")),
                "mediaLink": "%s/download/storage/v1/b/%s/o/%s?alt=media" % (self.base(), bucket, quote(name, safe=""))}

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def do_POST(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        m = re.fullmatch(r"/upload/storage/v1/b/([^/]+)/o", url.path)
        data = self.body()
        if not m:
            return self.reply(404, {"error": {"code": 404, "message": "Not Found"}})
        bucket = unquote(m.group(1))
        if q.get("uploadType") == "multipart":
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + data)
            parts = list(msg.iter_parts())
            meta = json.loads(parts[0].get_payload(decode=True))
            meta.setdefault("name", q.get("name"))
            return self.reply(200, self.store(bucket, meta, parts[1].get_payload(decode=True) or b""))
        if q.get("uploadType") == "resumable":
            meta = json.loads(data or b"{}")
            meta.setdefault("name", q.get("name"))
            upload_id = secrets.token_hex(12)
            with LOCK:
                SESSIONS[upload_id] = {"bucket": bucket, "meta": meta, "data": b""}
            location = "%s/upload/storage/v1/b/%s/o?uploadType=resumable&upload_id=%s" % (
                self.base(), quote(bucket), upload_id)
            return self.reply(200, b"", "text/plain", [("Location", location)])
        self.reply(400, {"error": {"code": 400, "message": "unsupported uploadType"}})

    def do_PUT(self):
        q = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
        data = self.body()
        with LOCK:
            session = SESSIONS.get(q.get("upload_id"))
            if session is None:
                return self.reply(404, {"error": {"code": 404, "message": "No such upload"}})
            m = re.fullmatch(r"bytes (?:(\d+)-(\d+)|\*)/(\d+|\*)", self.headers.get("Content-Range", "bytes */*"))
            if not m:
                return self.reply(400, {"error": {"code": 400, "message": "bad Content-Range"}})
            if m.group(1) is not None:
                start = int(m.group(1))
                session["data"] = session["data"][:start] + data
            total, received = m.group(3), len(session["data"])
            if total == "*" or int(total) > received:
                headers = [("Range", "bytes=0-%d" % (received - 1))] if received else []
                return self.reply(308, b"", "text/plain", headers)
            SESSIONS.pop(q["upload_id"])
        self.reply(200, self.store(session["bucket"], session["meta"], session["data"]))

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        m = re.fullmatch(r"/(?:download/)?storage/v1/b/([^/]+)/o/(.+)", url.path)
        if m:
            bucket, name = unquote(m.group(1)), unquote(m.group(2))
            try:
                if q.get("alt") == "media":
                    with open(self.path_of(bucket, name), "rb") as f:
                        return self.reply(200, f.read(), "application/octet-stream")
                return self.reply(200, self.describe(bucket, name))
            except (OSError, ValueError):
                pass
        self.reply(404, {"error": {"code": 404, "message": "No such object"}})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18083)
    ap.add_argument("--root", required=True)
    args = ap.parse_args()
    os.makedirs(args.root, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.root = args.root
    server.serve_forever()


if __name__ == "__main__":
    main()
