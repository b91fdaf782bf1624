# Stand-in data for the stand-in servers (not a host itself): reads the games file the runner
# hands over (leagues with their teams, games with start times relative to the server's start,
# states, scores and streams, and videos) and answers the questions every stand-in host asks of it.
# The real hosts (ESPN, the listing sources, YouTube, the league sites) are not reachable here.
import json
import os
import time
from datetime import datetime, timezone
from zoneinfo import ZoneInfo

NEW_YORK = ZoneInfo("America/New_York")


def now_ms():
    return int(time.time() * 1000)


def iso(ms, seconds=False):
    """ESPN's form, e.g. 2026-12-16T20:15Z (seconds=True: 2026-12-16T20:15:00+00:00)."""
    t = datetime.fromtimestamp(ms / 1000, timezone.utc)
    return t.strftime("%Y-%m-%dT%H:%M:%S+00:00") if seconds else t.strftime("%Y-%m-%dT%H:%MZ")


def day_in(ms, zone):
    return datetime.fromtimestamp(ms / 1000, zone).strftime("%Y%m%d")


class Games:
    def __init__(self, path):
        self.path = path
        self.mtime = None
        self.checked = 0
        self.load()

    def fresh(self):
        """Reads the file again when it changed (looked at no more than once a second)."""
        if time.time() - self.checked < 1:
            return self
        self.checked = time.time()
        try:
            if os.stat(self.path).st_mtime != self.mtime:
                self.load()
        except OSError:
            pass
        return self

    def load(self):
        self.mtime = os.stat(self.path).st_mtime
        with open(self.path, encoding="utf-8") as f:
            data = json.load(f)
        # Relative times count from the minute the file was read, so every answer agrees.
        self.t0 = int(time.time() // 60 * 60 * 1000)
        zone = data.get("zone")
        self.zone = ZoneInfo(zone) if zone else datetime.now().astimezone().tzinfo
        self.release = data.get("release", {})
        self.leagues = {}
        for key, league in data.get("leagues", {}).items():
            league = dict(league, key=key)
            league["teams"] = {str(t["id"]): dict(t, id=str(t["id"])) for t in league.get("teams", [])}
            self.leagues[key] = league
        self.by_path = {l["path"]: l for l in self.leagues.values() if l.get("path")}
        self.games = []
        self.streams = {}
        for g in data.get("games", []):
            g = dict(g, id=str(g["id"]))
            g["start_ms"] = self.when(g.get("start", 0))
            g["length_ms"] = int(g.get("length", 180)) * 60000
            for s in g.get("streams", []):
                s = dict(s, game=g["id"])
                self.streams[s["id"]] = s
            g["streams"] = [self.streams[s["id"]] for s in g.get("streams", [])]
            self.games.append(g)
        self.games.sort(key=lambda g: g["start_ms"])
        for s in data.get("streams", []):  # channels that belong to no game
            self.streams[s["id"]] = dict(s, game=None)
        self.playlists = {p["id"]: p for p in data.get("playlists", [])}
        self.videos = []
        for v in data.get("videos", []):
            v = dict(v, id=str(v["id"]))
            game = self.game(v.get("game"))
            default = game["start_ms"] + game["length_ms"] if game else self.t0
            if v.get("live") and game:
                default = game["start_ms"]
            v["published_ms"] = self.when(v["published"]) if "published" in v else default
            self.videos.append(v)
        self.videos.sort(key=lambda v: -v["published_ms"])

    def when(self, value):
        """A number is minutes from the file's reading; a string an ISO time."""
        if isinstance(value, str):
            return int(datetime.fromisoformat(value.replace("Z", "+00:00")).timestamp() * 1000)
        return self.t0 + int(float(value) * 60000)

    # ---- lookups

    def game(self, gid):
        for g in self.games:
            if g["id"] == str(gid):
                return g
        return None

    def league(self, g):
        return self.leagues.get(g["league"])

    def team(self, g, side):
        return self.league(g)["teams"][str(g[side])]

    def state(self, g, now=None):
        """pre, in or post: as the file says, else from the clock."""
        if g.get("state"):
            return g["state"]
        now = now or now_ms()
        if now < g["start_ms"]:
            return "pre"
        return "in" if now < g["start_ms"] + g["length_ms"] else "post"

    def of_league(self, key):
        return [g for g in self.games if g["league"] == key]

    def on_day(self, key, day, zone=None):
        """The league's games whose start falls on day (yyyyMMdd) in zone (the file's, by default)."""
        zone = zone or self.zone
        return [g for g in self.of_league(key) if day_in(g["start_ms"], zone) == day]

    def videos_of(self, site, game=None):
        return [v for v in self.videos if v.get("site") == site and (game is None or v.get("game") == game)]

    def video(self, vid):
        for v in self.videos:
            if v["id"] == vid:
                return v
        return None

    def display(self, team):
        return team.get("displayName") or (team.get("location", "") + " " + team.get("name", "")).strip()
