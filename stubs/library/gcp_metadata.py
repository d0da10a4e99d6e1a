#!/usr/bin/env python3
"""A plain stand-in for the GCP metadata server, not the real service.

It answers on loopback from its own settings (the arguments below): the instance hostname, zone,
external IP and project id, plus the default service account's access token that the Google
auth library asks for. Like the real server it requires the header "Metadata-Flavor: Google"
and sends it back; unknown paths get 404.

Usage: gcp_metadata.py --port 18084 --hostname H --zone Z --external-ip IP --project-id P
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, text, content_type="text/plain"):
        data = text.encode()
        self.send_response(status)
        self.send_header("Metadata-Flavor", "Google")
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/":
            return self.reply(200, "computeMetadata/\n")
        if self.headers.get("Metadata-Flavor") != "Google":
            return self.reply(403, "Missing Metadata-Flavor:Google header.")
        s = self.server.settings
        values = {
            "/computeMetadata/v1/instance/hostname": s.hostname,
            "/computeMetadata/v1/instance/zone": "projects/%s/zones/%s" % (s.project_number, s.zone),
            "/computeMetadata/v1/instance/network-interfaces/0/access-configs/0/external-ip": s.external_ip,
            "/computeMetadata/v1/project/project-id": s.project_id,
            "/computeMetadata/v1/project/numeric-project-id": s.project_number,
            "/computeMetadata/v1/universe/universe-domain": "googleapis.com",
            "/computeMetadata/v1/instance/service-accounts/default/email":
                "default@%s.iam.gserviceaccount.com" % s.project_id,
        }
        if path.rstrip("/") == "/computeMetadata/v1/instance/service-accounts/default/token":
            token = {"access_token": "stand-in-" + secrets.token_hex(8), "expires_in": 3599,
                     "token_type": "Bearer"}
            return self.reply(200, json.dumps(token), "application/json")
        if path in values:
            return self.reply(200, values[path])
        self.reply(404, "Not Found")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18084)
    ap.add_argument("--hostname", default="wyvern-local.c.wyvern-local.internal")
    ap.add_argument("--zone", default="us-central1-b")
    ap.add_argument("--external-ip", default="127.0.0.1")
    ap.add_argument("--project-id", default="wyvern-local")
    ap.add_argument("--project-number", default="1")
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.settings = args
    server.serve_forever()


if __name__ == "__main__":
    main()
