# Stands in for the app's own server (sports-control.example, bases /control/sports/ and
# /backup/sports/ from Updater.BASES): control.serial, control.json and control.sig, the update's
# version code and APK, web fix files (web/38/<path>, from the app's own page files), the
# telemetry posts (telemetry/live, report, stats; kept in memory and answered with the statuses the
# app reads), the official fights list, and the sync server (sync.py). It cannot sign: control.sig
# is not a signature, so the app's ECDSA check refuses every downloaded document, as it must.
# The real server is not reachable from here.
import hashlib
import json
import os
import threading
import time
from urllib.parse import unquote

import sync

BASES = ("/control/sports/", "/backup/sports/")
NOT_A_SIGNATURE = b"stand-in server: this control document is not signed\n"


class Own:
    def __init__(self, control_path, web_dir):
        self.control_path = control_path
        self.web_dir = web_dir
        self.sync = sync.Sync()
        self.lock = threading.Lock()
        self.telemetry = {"live": [], "report": [], "stats": []}
        self.codes = set()
        self.apk = None

    def control(self):
        with open(self.control_path, "rb") as f:
            return f.read()

    def apk_bytes(self, games):
        """The offered release's file: deterministic bytes of the size the games file names."""
        size = int(games.release.get("size", 4 << 20))
        if self.apk is None or len(self.apk) != size:
            out, block, n = bytearray(), b"", 0
            while len(out) < size:
                block = hashlib.sha256(block + n.to_bytes(8, "big")).digest() * 128
                out += block
                n += 1
            self.apk = bytes(out[:size])
        return self.apk

    def telemetry_post(self, kind, body):
        limit = {"live": 60000, "report": 1000000, "stats": 1000000}[kind]
        if len(body) > limit:
            return 413, "application/json", {"error": "too large"}
        try:
            doc = json.loads(body.decode("utf-8"))
        except ValueError:
            return 400, "application/json", {"error": "unreadable"}
        if not isinstance(doc, dict):
            return 400, "application/json", {"error": "unreadable"}
        with self.lock:
            if kind == "report":
                code = doc.get("code")
                if not isinstance(code, str) or not code:
                    return 400, "application/json", {"error": "no code"}
                if code in self.codes:
                    return 409, "application/json", {"error": "known", "code": code}
                self.codes.add(code)
            self.telemetry[kind].append({"at": int(time.time() * 1000), "body": doc})
        return 200, "application/json", {"ok": True}

    def fights(self, games):
        """The official fights list: every live video of the games file (the app picks its owners)."""
        items = [{"id": v["id"], "start": v["published_ms"], "live": True, "channel": v.get("channel", ""),
                  "title": v["title"]} for v in games.videos_of("youtube") if v.get("live")]
        return {"at": int(time.time() * 1000), "items": items}

    def handle(self, games, req):
        base = next((b for b in BASES if req.path.startswith(b)), None)
        if base is None:
            return (200, "text/plain", "") if req.path == "/" else (404, "text/plain", "not found\n")
        rest = req.path[len(base):]
        if rest.startswith("sync/") and req.method == "POST":
            try:
                body = json.loads(req.body.decode("utf-8") or "{}")
                return 200, "application/json", self.sync.call(rest[5:], req.headers.get("Authorization"), body)
            except sync.Refused as r:
                return r.status, "application/json", {"error": r.why}
            except (ValueError, KeyError, TypeError):
                return 400, "application/json", {"error": "bad request"}
        if rest.startswith("telemetry/"):
            kind = rest[10:]
            if kind not in self.telemetry:
                return 404, "text/plain", "not found\n"
            if req.method == "POST":
                return self.telemetry_post(kind, req.body)
            with self.lock:  # the stand-in's own look at what arrived
                return 200, "application/json", self.telemetry[kind]
        if rest == "control.serial":
            return 200, "text/plain", "%d\n" % json.loads(self.control()).get("serial", 0)
        if rest == "control.json":
            return 200, "application/json", self.control()
        if rest == "control.sig":
            return 200, "application/octet-stream", NOT_A_SIGNATURE
        if rest == "elixrsports-update.code":
            return 200, "text/plain", "%d\n" % int(games.release.get("versionCode", 38))
        if rest == "DalneviaSports.apk":
            return 200, "application/vnd.android.package-archive", self.apk_bytes(games)
        if rest == "official-fights.php":
            return 200, "application/json", self.fights(games)
        if rest.startswith("web/38/"):
            path = unquote(rest[7:])
            full = os.path.realpath(os.path.join(self.web_dir, path))
            if not full.startswith(os.path.realpath(self.web_dir) + os.sep) or not os.path.isfile(full):
                return 404, "text/plain", "not found\n"
            with open(full, "rb") as f:
                data = f.read()
            if req.query.get("v") and not hashlib.sha256(data).hexdigest().startswith(req.query["v"]):
                return 404, "text/plain", "no such version\n"
            return 200, "application/octet-stream", data
        return 404, "text/plain", "not found\n"
