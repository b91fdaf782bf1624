# Stands in for the league and replay sites FullHighlights and Condensed read, answering from the
# games file's games and videos: MLB's stats API (statsapi.mlb.com: a day's schedule, a game's
# highlight clips), the NHL's score API (api-web.nhle.com) and video content API
# (forge-dapi.d3.nhle.com), nfl.com's highlight video pages (www.nfl.com/videos/<slug>), and the
# full-game replay site nfl-video.com with the ok.ru embeds it links to. Days are New York days, as
# the app asks for them. The real sites are not reachable from here.
import json
import re
from datetime import datetime
from html import escape

from games import NEW_YORK, iso
from media import ORIGIN


def ny(ms, pattern):
    return datetime.fromtimestamp(ms / 1000, NEW_YORK).strftime(pattern)


def hms(seconds):
    return "%02d:%02d:%02d" % (seconds // 3600, seconds % 3600 // 60, seconds % 60)


def vod(v):
    return "%s/vod/%s/index.m3u8" % (ORIGIN, v["id"])


def slug(text):
    return re.sub(r"^-|-$", "", re.sub(r"[^a-z0-9]+", "-", text.lower().replace("&", "")))


def kind(v):
    return v.get("kind", "highlights")


# ---- statsapi.mlb.com

def mlb(games, req):
    m = re.fullmatch(r"/api/v1/game/(\d+)/content", req.path)
    if req.path == "/api/v1/schedule":
        day = req.query.get("date", "")
        found = [g for g in games.of_league("mlb") if ny(g["start_ms"], "%Y-%m-%d") == day]
        team = lambda g, side: {"team": {"id": int(g[side]), "name": games.display(games.team(g, side))}}
        dates = [{"date": day, "games": [
            {"gamePk": int(g["id"]), "gameDate": iso(g["start_ms"], True).replace("+00:00", "Z"),
             "teams": {"home": team(g, "home"), "away": team(g, "away")}} for g in found]}] if found else []
        return 200, "application/json", {"dates": dates}
    if m:
        g = games.game(m.group(1))
        if g is None or g["league"] != "mlb":
            return 404, "application/json", {"message": "Object not found"}
        items = [{"headline": v["title"], "duration": hms(int(v.get("seconds", 60))),
                  "keywordsAll": [{"type": "taxonomy", "value": "condensed-game"}] if kind(v) == "condensed" else [],
                  "playbacks": [{"name": "hlsCloud", "url": vod(v)}],
                  "image": {"cuts": [{"aspectRatio": "16:9", "width": 1280, "height": 720,
                                      "src": "https://a.espncdn.com/media/motion/%s.png" % v["id"]}]}}
                 for v in games.videos_of("mlb", g["id"])]
        return 200, "application/json", {"highlights": {"highlights": {"items": items}}}
    return 404, "application/json", {"message": "Not found"}


# ---- api-web.nhle.com and forge-dapi.d3.nhle.com

def nhl_path(v):
    return "/video/%s-%s" % (slug(v["title"]), v["id"])


def nhl(games, req):
    m = re.fullmatch(r"/v1/score/(\d{4}-\d{2}-\d{2})", req.path)
    if not m:
        return 404, "application/json", {"message": "Not found"}
    out = []
    for g in games.of_league("nhl"):
        if ny(g["start_ms"], "%Y-%m-%d") != m.group(1):
            continue
        side = lambda t: {"abbrev": t.get("abbreviation", ""), "name": {"default": games.display(t)},
                          "commonName": {"default": t.get("name", "")}}
        entry = {"id": int(g["id"]), "homeTeam": side(games.team(g, "home")), "awayTeam": side(games.team(g, "away"))}
        for v in games.videos_of("nhl", g["id"]):
            entry["condensedGame" if kind(v) == "condensed" else "threeMinRecap"] = nhl_path(v)
        out.append(entry)
    return 200, "application/json", {"games": out}


def forge(games, req):
    if req.path != "/v2/content/en-us/videos":
        return 404, "application/json", {"message": "Not found"}
    tag = req.query.get("tags.slug", "")
    gid = tag[7:] if tag.startswith("gameid-") else ""
    items = [{"fields": {"headline": v["title"] if kind(v) == "condensed" else v["title"] + " | Recap",
                         "duration": hms(int(v.get("seconds", 60)))[3:] if int(v.get("seconds", 60)) < 3600
                         else hms(int(v.get("seconds", 60)))},
              "thumbnail": {"templateUrl": "https://a.espncdn.com/media/motion/{formatInstructions}/%s.png" % v["id"]}}
             for v in games.videos_of("nhl", gid)]
    return 200, "application/json", {"items": items[:int(req.query.get("$limit", 20) or 20)]}


# ---- www.nfl.com

def nfl_slug(games, g):
    away, home = games.team(g, "away"), games.team(g, "home")
    return "%s-vs-%s-highlights-week-%d" % (slug(away.get("name", "")), slug(home.get("name", "")), g.get("week", 0))


def nfl(games, req):
    m = re.fullmatch(r"/videos/([a-z0-9-]+)", req.path)
    for g in games.of_league("nfl") if m else []:
        videos = games.videos_of("nfl", g["id"])
        if videos and g.get("week") and nfl_slug(games, g) == m.group(1):
            v = videos[0]
            config = {"playlist": [{"slug": m.group(1), "title": v["title"], "duration": int(v.get("seconds", 0)),
                                    "posterImage": "https://a.espncdn.com/media/motion/%s.png" % v["id"]}]}
            return 200, "text/html; charset=utf-8", (
                "<!DOCTYPE html><html><head><title>%s | NFL.com</title></head><body>\n"
                "<script type=\"application/json\" id=\"video-config-%s\">%s</script>\n</body></html>\n"
                % (escape(v["title"]), v["id"], json.dumps(config)))
    return 404, "text/html", "<html><body>Page not found</body></html>\n"


# ---- nfl-video.com and ok.ru

def replay_path(games, g):
    away, home = games.team(g, "away"), games.team(g, "home")
    return "/%s-vs-%s-full-game-replay-nfl-week-%02d-%s" % (
        slug(games.display(away)), slug(games.display(home)), g.get("week", 0),
        (ny(g["start_ms"], "%B-") + str(int(ny(g["start_ms"], "%d"))) + ny(g["start_ms"], "-%Y")).lower())


def replays(games):
    return [(g, v) for g in games.of_league("nfl") for v in games.videos_of("okru", g["id"]) if g.get("week")]


def nfl_video(games, req):
    for g, v in replays(games):
        away, home = games.display(games.team(g, "away")), games.display(games.team(g, "home"))
        if req.path == replay_path(games, g):
            return 200, "text/html; charset=utf-8", (
                "<!DOCTYPE html><html><head><title>%s vs %s Full Game Replay Week %d | NFL Video</title></head><body>\n"
                "<h2>Full Game</h2><p>Watch the full game.</p>\n<h2>Condensed Game</h2>\n"
                "<a class=\"su-button su-button-style-default\" href=\"https://nfl-video.com/embed/%s\" target=\"_blank\">"
                "<span style=\"color:#fff\">OK</span></a>\n</body></html>\n" % (escape(away), escape(home), g["week"], v["id"]))
        if req.path == "/%s-full-game-replays" % slug(home):
            return 200, "text/html; charset=utf-8", (
                "<html><head><title>%s Full Game Replays</title></head><body>\n<a href=\"https://nfl-video.com%s\">%s vs %s</a>\n"
                "</body></html>\n" % (escape(home), replay_path(games, g), escape(away), escape(home)))
        if req.path == "/embed/%s" % v["id"]:
            return 200, "text/html; charset=utf-8", (
                "<html><body><iframe width=\"640\" height=\"360\" src=\"//ok.ru/videoembed/%s\" frameborder=\"0\" "
                "allowfullscreen></iframe></body></html>\n" % v["id"])
    return 404, "text/html", "<html><body>Page not found</body></html>\n"


def ok(games, req):
    m = re.fullmatch(r"/videoembed/(\d+)", req.path)
    v = games.video(m.group(1)) if m else None
    if v is None or v.get("site") != "okru":
        return 404, "text/html", "<html><body>Video not found</body></html>\n"
    metadata = {"movie": {"id": v["id"], "title": v["title"], "duration": str(int(v.get("seconds", 0)))},
                "hlsManifestUrl": vod(v), "videos": [{"name": "hd", "url": vod(v)}]}
    options = {"flashvars": {"metadata": json.dumps(metadata)}}
    return 200, "text/html; charset=utf-8", (
        "<!DOCTYPE html><html><body><div data-module=\"OKVideo\" data-options=\"%s\"></div></body></html>\n"
        % escape(json.dumps(options)))
