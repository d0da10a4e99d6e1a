#!/usr/bin/env python3
"""A plain stand-in for Apple's Sign in with Apple token endpoint, not the real service.

It serves POST /auth/token (form encoded) on loopback, for the grant types
"authorization_code" and "refresh_token". It checks client_id and the client_secret JWT
(ES256 signature against the public key it is given, kid, iss = team id, aud, sub = client id,
not expired). It knows only the authorization codes it has been told about: POST
/stand-in/codes with a JSON body {"code": "...", "sub": "...", "email": "..."} registers one.
A code can be exchanged once; the refresh token it yields is then accepted until revoked
through POST /auth/revoke (form: token). Errors are Apple's 400/401 {"error": "..."} replies.

Usage: apple_token.py --port 18082 --client-id ID --team-id T --key-id K --public-key key.pub.pem
"""
import argparse
import base64
import hashlib
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# NIST P-256, for ES256.
P = 0xffffffff00000001000000000000000000000000ffffffffffffffffffffffff
N = 0xffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551
G = (0x6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296,
     0x4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5)


def ec_add(p, q):
    if p is None:
        return q
    if q is None:
        return p
    if p[0] == q[0] and (p[1] + q[1]) % P == 0:
        return None
    if p == q:
        lam = (3 * p[0] * p[0] - 3) * pow(2 * p[1], -1, P) % P
    else:
        lam = (q[1] - p[1]) * pow(q[0] - p[0], -1, P) % P
    x = (lam * lam - p[0] - q[0]) % P
    return x, (lam * (p[0] - x) - p[1]) % P


def ec_mul(k, p):
    r = None
    while k:
        if k & 1:
            r = ec_add(r, p)
        p = ec_add(p, p)
        k >>= 1
    return r


def es256_verify(pub, signing_input, sig):
    if len(sig) != 64:
        return False
    r, s = int.from_bytes(sig[:32], "big"), int.from_bytes(sig[32:], "big")
    if not (0 < r < N and 0 < s < N):
        return False
    e = int.from_bytes(hashlib.sha256(signing_input).digest(), "big")
    w = pow(s, -1, N)
    pt = ec_add(ec_mul(e * w % N, G), ec_mul(r * w % N, pub))
    return pt is not None and pt[0] % N == r


def es256_sign(d, signing_input):
    e = int.from_bytes(hashlib.sha256(signing_input).digest(), "big")
    while True:
        k = secrets.randbelow(N - 1) + 1
        r = ec_mul(k, G)[0] % N
        s = pow(k, -1, N) * (e + r * d) % N
        if r and s:
            return r.to_bytes(32, "big") + s.to_bytes(32, "big")


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def load_public_key(path):
    der = base64.b64decode("".join(l for l in open(path) if not l.startswith("-----")))
    point = der[-65:]  # SubjectPublicKeyInfo ends with the uncompressed point 04 || X || Y
    return int.from_bytes(point[1:33], "big"), int.from_bytes(point[33:], "big")


CODES, REFRESH_TOKENS = {}, {}
LOCK = threading.Lock()
ISSUER = "https://appleid.apple.com"
SIGNING_KEY = secrets.randbelow(N - 1) + 1


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def client_secret_ok(self, form):
        s = self.server.settings
        try:
            head, body, sig = form.get("client_secret", "").split(".")
            header, claims = json.loads(b64url_decode(head)), json.loads(b64url_decode(body))
            aud = claims.get("aud")
            return (header.get("alg") == "ES256" and header.get("kid") == s.key_id
                    and claims.get("iss") == s.team_id and claims.get("sub") == s.client_id
                    and ISSUER in (aud if isinstance(aud, list) else [aud])
                    and claims.get("exp", 0) > time.time()
                    and es256_verify(self.server.public_key, (head + "." + body).encode(), b64url_decode(sig)))
        except (ValueError, TypeError, AttributeError):
            return False

    def id_token(self, sub, email):
        now = int(time.time())
        header = {"kid": "stand-in", "alg": "ES256"}
        claims = {"iss": ISSUER, "aud": self.server.settings.client_id, "exp": now + 86400, "iat": now,
                  "sub": sub, "at_hash": b64url(secrets.token_bytes(16)), "email": email,
                  "auth_time": now}
        signing_input = b64url(json.dumps(header).encode()) + "." + b64url(json.dumps(claims).encode())
        return signing_input + "." + b64url(es256_sign(SIGNING_KEY, signing_input.encode()))

    def do_POST(self):
        path = urlsplit(self.path).path
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path == "/stand-in/codes":
            entry = json.loads(raw)
            with LOCK:
                CODES[entry["code"]] = entry
            return self.reply(200, {"registered": entry["code"]})
        form = {k: v[0] for k, v in parse_qs(raw.decode()).items()}
        if path == "/auth/revoke":
            with LOCK:
                REFRESH_TOKENS.pop(form.get("token"), None)
            return self.reply(200, {})
        if path != "/auth/token":
            return self.reply(404, {"error": "not_found"})
        if form.get("client_id") != self.server.settings.client_id or not self.client_secret_ok(form):
            return self.reply(401, {"error": "invalid_client"})
        grant = form.get("grant_type")
        access = {"access_token": b64url(secrets.token_bytes(24)), "token_type": "Bearer", "expires_in": 3600}
        if grant == "authorization_code":
            with LOCK:
                entry = CODES.pop(form.get("code"), None)
                if entry is None:
                    return self.reply(400, {"error": "invalid_grant"})
                refresh = b64url(secrets.token_bytes(24))
                REFRESH_TOKENS[refresh] = entry
            return self.reply(200, dict(access, refresh_token=refresh,
                                        id_token=self.id_token(entry["sub"], entry.get("email"))))
        if grant == "refresh_token":
            with LOCK:
                known = form.get("refresh_token") in REFRESH_TOKENS
            return self.reply(200, access) if known else self.reply(400, {"error": "invalid_grant"})
        self.reply(400, {"error": "unsupported_grant_type"})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18082)
    ap.add_argument("--client-id", required=True)
    ap.add_argument("--team-id", required=True)
    ap.add_argument("--key-id", required=True)
    ap.add_argument("--public-key", required=True)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.settings = args
    server.public_key = load_public_key(args.public_key)
    server.serve_forever()


if __name__ == "__main__":
    main()
