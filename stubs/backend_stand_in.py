#!/usr/bin/env python3
"""Stand-in for the launcher's backend and for Discord sign-in, for running the launcher here.

It is not the real backend: it keeps users, one-time exchange codes, tokens and skins in memory,
signs in its Discord user without asking Discord (another one when the authorize URL is given
discordUser=NAME), and serves the modpack, launcher and runtime files found under its data
folder, following shared/backend-contract.md.

    python3 stubs/backend_stand_in.py --port 8787 --data DIR [--discord-user NAME]
        [--auto-sync-roots mods] [--seed-once-roots config]
"""
import argparse
import email.parser
import email.policy
import hashlib
import json
import os
import re
import secrets
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

USERNAME_PATTERN = re.compile(r"^[A-Za-z0-9_]{3,16}$")
PNG_SIGNATURE = b"\x89PNG\r\n\x1a\n"


class Store:
    """Users, codes, tokens and skins, all in memory and guarded by one lock."""

    def __init__(self, discord_user):
        self.lock = threading.Lock()
        self.discord_user = discord_user
        self.users = {}          # user id -> user dict
        self.codes = {}          # exchange code -> user id
        self.web_tokens = {}     # web token -> user id
        self.skins = {}          # skin id -> skin dict with owner and png bytes

    def sign_in_discord_user(self, discord_user):
        """Signs in the Discord user, creating its backend user the first time."""
        for user in self.users.values():
            if user["discordUsername"] == discord_user:
                return user
        base = re.sub(r"[^A-Za-z0-9_]", "_", discord_user)[:16].ljust(3, "_")
        username, suffix = base, 1
        while any(u["username"].lower() == username.lower() for u in self.users.values()):
            username = base[:16 - len(str(suffix))] + str(suffix)
            suffix += 1
        user = {
            "id": str(uuid.uuid4()),
            "email": f"{username.lower()}@discord.invalid",
            "username": username,
            "canChangeUsernameOnce": True,
            "discordId": str(secrets.randbelow(10 ** 18)),
            "discordUsername": discord_user,
            "discordGlobalName": discord_user,
            "discordAvatar": None,
            "role": "player",
            "status": "active",
            "discordHasRequiredRole": True,
            "playerProfile": {"canJoin": True},
            "profileId": uuid.uuid4().hex,
        }
        self.users[user["id"]] = user
        return user

    def exchange(self, user):
        """Issues a new web token and Yggdrasil session for the user."""
        web_token = secrets.token_hex(24)
        self.web_tokens[web_token] = user["id"]
        public_user = {k: v for k, v in user.items() if k != "profileId"}
        return {
            "accessToken": web_token,
            "tokenType": "Bearer",
            "user": public_user,
            "yggdrasil": {
                "accessToken": secrets.token_hex(24),
                "clientToken": secrets.token_hex(16),
                "selectedProfile": {"id": user["profileId"], "name": user["username"]},
            },
        }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    data_dir = None
    auto_sync_roots = []
    seed_once_roots = []

    # --- plumbing -------------------------------------------------------------------------

    def send_json(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_error_json(self, status, message):
        self.send_json(status, {"message": message})

    def send_bytes(self, data, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def read_json(self):
        try:
            body = json.loads(self.read_body() or b"{}")
            return body if isinstance(body, dict) else {}
        except ValueError:
            return {}

    def current_user(self):
        """The user of the Bearer web token, or None after answering 401."""
        header = self.headers.get("Authorization") or ""
        token = header[7:] if header.startswith("Bearer ") else None
        user_id = self.store.web_tokens.get(token)
        if user_id is None:
            self.send_error_json(401, "Missing or unknown access token.")
            return None
        return self.store.users[user_id]

    def route(self, method):
        url = urlsplit(self.path)
        path = unquote(url.path)
        query = parse_qs(url.query)
        with self.store.lock:
            handler = {
                ("GET", "/auth/discord/authorize"): lambda: self.authorize(query),
                ("POST", "/auth/discord/launcher/exchange"): self.exchange_code,
                ("GET", "/auth/me"): self.me,
                ("POST", "/auth/launcher/refresh"): self.refresh,
                ("PATCH", "/auth/launcher/username"): self.rename,
                ("GET", "/skins"): self.list_skins,
                ("POST", "/skins"): self.upload_skin,
                ("GET", "/modpack/manifest"): self.modpack_manifest,
                ("GET", "/launcher/release"): lambda: self.latest_file("launcher"),
                ("GET", "/runtime/manifest"): lambda: self.latest_file("runtime"),
            }.get((method, path))
            if handler is not None:
                return handler()
            match = re.fullmatch(r"/skins/([^/]+)(/activate)?", path)
            if match and ((method == "POST" and match.group(2)) or (method == "DELETE" and not match.group(2))):
                return self.change_skin(match.group(1), activate=bool(match.group(2)))
            if method == "GET" and path.startswith("/files/"):
                return self.serve_file(path[len("/files/"):])
        self.send_error_json(404, "Not found.")

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def do_DELETE(self):
        self.route("DELETE")

    # --- auth -----------------------------------------------------------------------------

    def authorize(self, query):
        redirect_uri = (query.get("redirectUri") or [None])[0]
        if not redirect_uri:
            return self.send_error_json(400, "redirectUri is required.")
        # A tester may sign in another Discord user with discordUser=NAME, to have a second user.
        user = self.store.sign_in_discord_user((query.get("discordUser") or [self.store.discord_user])[0])
        code = secrets.token_urlsafe(24)
        self.store.codes[code] = user["id"]
        separator = "&" if "?" in redirect_uri else "?"
        self.send_response(302)
        self.send_header("Location", f"{redirect_uri}{separator}exchangeCode={quote(code)}")
        self.send_header("Content-Length", "0")
        self.end_headers()

    def exchange_code(self):
        user_id = self.store.codes.pop(self.read_json().get("exchangeCode"), None)
        if user_id is None:
            return self.send_error_json(401, "Unknown or used exchange code.")
        self.send_json(200, self.store.exchange(self.store.users[user_id]))

    def me(self):
        user = self.current_user()
        if user:
            self.send_json(200, {k: v for k, v in user.items() if k != "profileId"})

    def refresh(self):
        user = self.current_user()
        if user:
            del self.store.web_tokens[self.headers["Authorization"][7:]]
            self.send_json(200, self.store.exchange(user))

    def rename(self):
        user = self.current_user()
        if not user:
            return
        username = self.read_json().get("username")
        if not isinstance(username, str) or not USERNAME_PATTERN.match(username):
            return self.send_json(400, {"message": ["username must be 3 to 16 letters, digits or underscores"]})
        if not user["canChangeUsernameOnce"]:
            return self.send_error_json(403, "The username was already changed once.")
        if any(u is not user and u["username"].lower() == username.lower() for u in self.store.users.values()):
            return self.send_error_json(409, "This username is taken.")
        user["username"] = username
        user["canChangeUsernameOnce"] = False
        self.send_json(200, self.store.exchange(user))

    # --- skins ----------------------------------------------------------------------------

    @staticmethod
    def public_skin(skin):
        return {"id": skin["id"], "name": skin["name"], "slim": skin["slim"],
                "url": f"/files/skins/{skin['id']}.png", "active": skin["active"]}

    def list_skins(self):
        user = self.current_user()
        if user:
            self.send_json(200, [self.public_skin(s) for s in self.store.skins.values() if s["owner"] == user["id"]])

    def upload_skin(self):
        user = self.current_user()
        if not user:
            return
        content_type = self.headers.get("Content-Type") or ""
        body = self.read_body()
        fields, png = {}, None
        if content_type.startswith("multipart/form-data"):
            message = email.parser.BytesParser(policy=email.policy.default).parsebytes(
                b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                payload = part.get_payload(decode=True) or b""
                if part.get_filename() is not None and name == "file":
                    png = payload
                elif name:
                    fields[name] = payload.decode("utf-8")
        if not fields.get("name") or png is None:
            return self.send_error_json(400, "A name and a file are required.")
        if not png.startswith(PNG_SIGNATURE):
            return self.send_error_json(400, "The skin must be a PNG image.")
        skin = {"id": uuid.uuid4().hex, "owner": user["id"], "name": fields["name"],
                "slim": fields.get("slim") == "true", "active": False, "png": png}
        self.store.skins[skin["id"]] = skin
        self.send_json(200, self.public_skin(skin))

    def change_skin(self, skin_id, activate):
        user = self.current_user()
        if not user:
            return
        skin = self.store.skins.get(skin_id)
        if skin is None or skin["owner"] != user["id"]:
            return self.send_error_json(404, "Unknown skin.")
        if not activate:
            del self.store.skins[skin_id]
            self.send_response(204)
            self.end_headers()
            return
        for other in self.store.skins.values():
            if other["owner"] == user["id"]:
                other["active"] = other is skin
        self.send_json(200, self.public_skin(skin))

    # --- files and manifests ----------------------------------------------------------------

    @staticmethod
    def sha256_of(path):
        digest = hashlib.sha256()
        with open(path, "rb") as file:
            for chunk in iter(lambda: file.read(65536), b""):
                digest.update(chunk)
        return digest.hexdigest()

    def file_entry(self, path):
        relative = os.path.relpath(path, self.data_dir).replace(os.sep, "/")
        return {"downloadUrl": "/files/" + quote(relative), "sha256": self.sha256_of(path),
                "size": os.path.getsize(path)}

    def modpack_manifest(self):
        root = os.path.join(self.data_dir, "modpack")
        files = []
        for folder, _, names in os.walk(root):
            for name in names:
                path = os.path.join(folder, name)
                entry = self.file_entry(path)
                entry["relativePath"] = os.path.relpath(path, root).replace(os.sep, "/")
                files.append(entry)
        files.sort(key=lambda f: f["relativePath"])
        listing = json.dumps([(f["relativePath"], f["sha256"]) for f in files]).encode("utf-8")
        self.send_json(200, {"version": hashlib.sha256(listing).hexdigest()[:12],
                             "autoSyncRoots": self.auto_sync_roots,
                             "seedOnceRoots": self.seed_once_roots,
                             "files": files})

    def latest_file(self, folder):
        root = os.path.join(self.data_dir, folder)
        names = sorted(n for n in os.listdir(root) if os.path.isfile(os.path.join(root, n))) if os.path.isdir(root) else []
        if not names:
            return self.send_error_json(404, f"No {folder} file is published.")
        entry = self.file_entry(os.path.join(root, names[-1]))
        entry["version"] = os.path.splitext(names[-1])[0]
        self.send_json(200, entry)

    def serve_file(self, relative):
        match = re.fullmatch(r"skins/([0-9a-f]+)\.png", relative)
        if match and match.group(1) in self.store.skins:
            return self.send_bytes(self.store.skins[match.group(1)]["png"], "image/png")
        data_root = os.path.realpath(self.data_dir)
        path = os.path.realpath(os.path.join(data_root, relative))
        if not path.startswith(data_root + os.sep) or not os.path.isfile(path):
            return self.send_error_json(404, "Not found.")
        with open(path, "rb") as file:
            self.send_bytes(file.read(), "application/octet-stream")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the launcher backend and Discord sign-in.")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", required=True, help="folder whose modpack/, launcher/ and runtime/ are served")
    parser.add_argument("--discord-user", default="player", help="the Discord user every sign-in signs in")
    parser.add_argument("--auto-sync-roots", default="mods")
    parser.add_argument("--seed-once-roots", default="config")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    Handler.store = Store(args.discord_user)
    Handler.data_dir = os.path.abspath(args.data)
    Handler.auto_sync_roots = [r for r in args.auto_sync_roots.split(",") if r]
    Handler.seed_once_roots = [r for r in args.seed_once_roots.split(",") if r]
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Backend stand-in on http://localhost:{args.port}, data in {Handler.data_dir}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
