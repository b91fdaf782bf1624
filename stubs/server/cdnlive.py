# Stands in for the CDNLive listing source (api.cdnlivetv.tv and its mirror api.cdnlivetv.is), as
# Providers.cdnlive and CdnLive.resolve read it: the channel list, the sports events with their
# channels (times in UTC "yyyy-MM-dd HH:mm"), and each channel's player page, whose HLS source is
# put together from base64 pieces the way that player does. Channels and events come from the games
# file's streams; the stream itself is the stand-in origin's. The real source is not reachable here.
import base64
from datetime import datetime, timezone
from urllib.parse import quote

from media import ORIGIN


def utc(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%d %H:%M")


def listed(games):
    return [s for s in games.streams.values() if "cdnlive" in s.get("listed", ["playlist", "cdnlive"])]


def player_url(host, stream):
    return "https://%s/api/v1/channels/player/?name=%s&code=us&user=cdnlivetv&plan=free" % (host, quote(stream["id"]))


def player(stream):
    """The player page: the source variable is the sum of decoded literals, as CDNLive writes it."""
    url = "%s/live/%s/index.m3u8" % (ORIGIN, stream["id"])
    cut = len(url) // 2
    one = base64.urlsafe_b64encode(url[:cut].encode()).decode()
    two = base64.urlsafe_b64encode(url[cut:].encode()).decode()
    return ("<!DOCTYPE html><html><head><title>%s</title></head><body><div id=\"player\"></div>\n<script>\n"
            "var p1 = \"%s\";\nvar p2 = \"%s\";\nfunction d(x){return atob(x.replace(/-/g,'+').replace(/_/g,'/'));}\n"
            "var src = d(p1)+d(p2);\nnew Clappr.Player({parentId:'#player', source:{src:src, format:'hls'}});\n"
            "</script></body></html>\n" % (stream["name"], one, two))


def handle(games, req):
    host = req.host
    if req.path in ("/api/v1/channels", "/api/v1/channels/"):
        return 200, "application/json", {"channels": [
            {"name": s["name"], "code": "us", "url": player_url(host, s), "image": "",
             "status": "offline" if s.get("status", 200) != 200 else "online", "viewers": s.get("viewers", 0)}
            for s in listed(games)]}
    if req.path in ("/api/v1/events/sports", "/api/v1/events/sports/"):
        days = {}
        for g in games.games:
            channels = [s for s in g["streams"] if s in listed(games)]
            if not channels or games.state(g) == "post":
                continue
            league = games.league(g)
            home, away = games.team(g, "home"), games.team(g, "away")
            days.setdefault(utc(g["start_ms"])[:10], []).append({
                "event": "%s vs %s" % (games.display(home), games.display(away)),
                "homeTeam": games.display(home), "awayTeam": games.display(away),
                "tournament": league.get("name", ""), "status": games.state(g),
                "start": utc(g["start_ms"]), "end": utc(g["start_ms"] + g["length_ms"]),
                "channels": [{"channel_name": s["name"], "url": player_url(host, s)}
                             for s in channels]})
        return 200, "application/json", {"cdn-live-tv": days}
    if req.path in ("/api/v1/channels/player", "/api/v1/channels/player/"):
        stream = games.streams.get(req.query.get("name", ""))
        if stream is None or stream not in listed(games):
            return 404, "text/html", "<html><body>Channel not found</body></html>\n"
        return 200, "text/html; charset=utf-8", player(stream)
    return 404, "application/json", {"error": "not found"}
