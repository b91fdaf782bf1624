# Stands in for the household sync server behind the app's own bases (<base>sync/<endpoint>, one
# JSON POST per call, "Authorization: Bearer hh.did.token"), as SyncApi and SyncCore call it:
# create, salts, invite, uninvite, join, remove, delete, devices, rejoin, pull and push, with the
# refusals ({"error": why}) the client branches on. It keeps only hashes of tokens and rejoin
# secrets, invites live ten minutes, deleted households stay deleted, and blobs are opaque. State
# is kept in memory for the life of the process. The real server is not reachable from here.
import hashlib
import secrets
import threading
import time

INVITE_LIFE = 600
MAX_DEVICES = 10
BATCHES_PER_PULL = 50


def text_hash(s):
    return hashlib.sha256(s.encode("utf-8")).hexdigest()


class Refused(Exception):
    def __init__(self, status, why):
        super().__init__(why)
        self.status, self.why = status, why


def today():
    return int(time.time() // 86400)


class Sync:
    def __init__(self):
        self.lock = threading.Lock()
        self.households = {}
        self.invites = {}

    # ---- helpers

    def household(self, hh):
        h = self.households.get(hh)
        if h is None:
            raise Refused(404, "no household")
        if h["deleted"]:
            raise Refused(410, "deleted")
        return h

    def auth(self, header):
        token = header[7:] if header and header.startswith("Bearer ") else ""
        parts = token.split(".")
        if len(parts) != 3:
            raise Refused(401, "unknown device")
        h = self.household(parts[0])
        device = h["devices"].get(parts[1])
        if device is None or device["token_hash"] != text_hash(parts[2]):
            raise Refused(401, "unknown device")
        device["seen"] = today()
        return parts[0], h, parts[1]

    def open_invites(self):
        now = time.time()
        for slot in [s for s, i in self.invites.items() if i["expires"] <= now]:
            del self.invites[slot]
        return self.invites

    @staticmethod
    def new_household(gen, rejoin_hash):
        return {"gen": gen, "epoch": secrets.token_hex(8), "rejoin_hash": rejoin_hash, "deleted": False,
                "devices": {}, "channels": {}}

    # ---- endpoints

    def call(self, endpoint, header, body):
        with self.lock:
            method = getattr(self, "do_" + endpoint, None)
            if method is None:
                raise Refused(404, "unknown call")
            return method(header, body)

    def do_create(self, header, b):
        hh = b["hh"]
        h = self.households.get(hh)
        if h is not None:
            raise Refused(409, "deleted" if h["deleted"] else "exists")
        h = self.new_household(int(b.get("gen", 0)), b["rejoin_hash"])
        h["devices"][b["did"]] = {"token_hash": b["token_hash"], "seen": today()}
        self.households[hh] = h
        return {}

    def do_salts(self, header, b):
        salts = []
        for i in sorted(self.open_invites().values(), key=lambda i: -i["expires"]):
            if i.get("salt") and i["salt"] not in salts:
                salts.append(i["salt"])
        return {"salts": salts[:4], "full": len(salts) >= 4}

    def do_invite(self, header, b):
        hh, h, did = self.auth(header)
        parts = [b["qr"]] + ([b["code"]] if b.get("code") else [])
        invites = self.open_invites()
        if any(p["slot"] in invites for p in parts):
            raise Refused(409, "taken")
        for p in parts:
            invites[p["slot"]] = {"hh": hh, "proof_hash": p["proof_hash"], "blob": p["blob"], "salt": p.get("salt"),
                                  "expires": time.time() + INVITE_LIFE}
        return {}

    def do_uninvite(self, header, b):
        hh, h, did = self.auth(header)
        for slot in [s for s, i in self.invites.items() if i["hh"] == hh]:
            del self.invites[slot]
        return {}

    def do_join(self, header, b):
        invite = self.open_invites().get(b.get("slot", ""))
        if invite is None or text_hash(b.get("proof", "")) != invite["proof_hash"]:
            raise Refused(404, "no invite")
        h = self.households.get(invite["hh"])
        if h is None or h["deleted"]:
            raise Refused(404, "no invite")
        if b["did"] not in h["devices"] and len(h["devices"]) >= MAX_DEVICES:
            raise Refused(409, "too many devices")
        h["devices"][b["did"]] = {"token_hash": b["token_hash"], "seen": today()}
        return {"blob": invite["blob"]}

    def do_remove(self, header, b):
        hh, h, did = self.auth(header)
        h["devices"].pop(b["did"], None)
        if b.get("rejoin_hash"):
            h["rejoin_hash"] = b["rejoin_hash"]
            h["gen"] += 1
        return {"gen": h["gen"]}

    def do_delete(self, header, b):
        hh, h, did = self.auth(header)
        h.update(deleted=True, devices={}, channels={})
        for slot in [s for s, i in self.invites.items() if i["hh"] == hh]:
            del self.invites[slot]
        return {}

    def do_devices(self, header, b):
        hh, h, did = self.auth(header)
        return {"devices": [{"id": d, "seen": v["seen"]} for d, v in h["devices"].items()], "today": today()}

    def do_rejoin(self, header, b):
        h = self.household(b["hh"])
        if text_hash(b.get("rejoin", "")) != h["rejoin_hash"]:
            raise Refused(403, "wrong")
        h["devices"][b["did"]] = {"token_hash": b["token_hash"], "seen": today()}
        return {}

    def do_pull(self, header, b):
        hh, h, did = self.auth(header)
        same = b.get("epoch") == h["epoch"]
        out = {}
        for name, cursor in (b.get("after") or {}).items():
            ch = h["channels"].get(name, {"head": 0, "bytes": 0, "batches": []})
            after = int(cursor) if same else 0
            newer = [x for x in ch["batches"] if x["seq"] > after]
            out[name] = {"head": ch["head"], "bytes": ch["bytes"], "batches": newer[:BATCHES_PER_PULL],
                         "more": len(newer) > BATCHES_PER_PULL}
        return {"devices": len(h["devices"]), "epoch": h["epoch"], "now": int(time.time() * 1000), "ch": out}

    def do_push(self, header, b):
        hh, h, did = self.auth(header)
        ch = h["channels"].setdefault(b["ch"], {"head": 0, "bytes": 0, "batches": []})
        if b.get("epoch") != h["epoch"] or int(b.get("after", -1)) != ch["head"]:
            raise Refused(409, "behind")
        ch["head"] += 1
        ch["batches"].append({"seq": ch["head"], "blob": b["blob"], "at": int(time.time() * 1000)})
        ch["bytes"] += len(b["blob"])
        return {"seq": ch["head"]}
