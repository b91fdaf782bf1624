# Stands in for YouTube as Tube, Chip.live, FullHighlights, LeagueVideos, OfficialYouTube and
# OfficialCombat read it (www.youtube.com): the innertube search, browse (a channel's videos,
# playlists and streams tabs, a playlist, continuations) and player calls, the watch page's
# ytInitialPlayerResponse, and the channel Atom feeds, answering from the games file's videos
# whose site is "youtube". A live video's HLS address is the stand-in origin's stream. Thumbnails
# (i.ytimg.com) are plain images. The real YouTube is not reachable from here.
import base64
import json
from html import escape
from urllib.parse import unquote

from games import iso, now_ms
from media import ORIGIN

VIDEOS_TAB = "EgZ2aWRlb3PyBgQKAjoA"
PLAYLISTS_TAB = "EglwbGF5bGlzdHPyBgQKAkIA"
STREAMS_TAB = "EgdzdHJlYW1z8gYECgJ6AA"
PAGE = 10


def ago(ms, prefix=""):
    minutes = max(0, (now_ms() - ms) // 60000)
    for unit, size in (("year", 525600), ("month", 43200), ("week", 10080), ("day", 1440), ("hour", 60)):
        if minutes >= size:
            n = minutes // size
            return "%s%d %s%s ago" % (prefix, n, unit, "" if n == 1 else "s")
    return "%s%d minute%s ago" % (prefix, minutes, "" if minutes == 1 else "s")


def clock(seconds):
    h, m, s = seconds // 3600, seconds % 3600 // 60, seconds % 60
    return "%d:%02d:%02d" % (h, m, s) if h else "%d:%02d" % (m, s)


def air(games, v):
    """For a live video: 'now', 'upcoming' or 'ended' (from its game's state); None for an upload."""
    if not v.get("live"):
        return None
    g = games.game(v.get("game"))
    state = games.state(g) if g else ("pre" if v["published_ms"] > now_ms() else "in")
    return {"pre": "upcoming", "in": "now", "post": "ended"}[state]


def owner(v):
    return {"runs": [{"text": v.get("channel_name", ""), "navigationEndpoint": {
        "browseEndpoint": {"browseId": v.get("channel", "")}}}]}


def renderer(games, v, kind="videoRenderer"):
    state = air(games, v)
    r = {"videoId": v["id"], "title": {"runs": [{"text": v["title"]}]},
         "thumbnail": {"thumbnails": [{"url": "https://i.ytimg.com/vi/%s/hqdefault.jpg" % v["id"], "width": 480, "height": 360}]}}
    r["ownerText" if kind == "videoRenderer" else "shortBylineText"] = owner(v)
    if v.get("verified", True):
        r["ownerBadges"] = [{"metadataBadgeRenderer": {"style": "BADGE_STYLE_TYPE_VERIFIED"}}]
    if state == "now":
        r["badges"] = [{"metadataBadgeRenderer": {"style": "BADGE_STYLE_TYPE_LIVE_NOW", "label": "LIVE"}}]
        r["thumbnailOverlays"] = [{"thumbnailOverlayTimeStatusRenderer": {"style": "LIVE", "text": {"simpleText": "LIVE"}}}]
    elif state != "upcoming":
        r["lengthText"] = {"simpleText": clock(int(v.get("seconds", 0)))}
        if kind == "playlistVideoRenderer":
            r["lengthSeconds"] = str(int(v.get("seconds", 0)))
            r["videoInfo"] = {"runs": [{"text": "%d views" % v.get("views", 1000)}, {"text": " • "},
                                       {"text": ago(v["published_ms"])}]}
        else:
            r["publishedTimeText"] = {"simpleText": ago(v["published_ms"], "Streamed " if state == "ended" else "")}
    return {kind: r}


def token(**state):
    return base64.urlsafe_b64encode(json.dumps(state).encode()).decode()


def page(items, state, offset, first):
    """One page of items and, when more follow, a continuation item; wrapped as a tab or an append."""
    shown = items[offset:offset + PAGE]
    if offset + PAGE < len(items):
        shown.append({"continuationItemRenderer": {"continuationEndpoint": {"continuationCommand": {
            "token": token(offset=offset + PAGE, **state)}}}})
    if not first:
        return {"onResponseReceivedActions": [{"appendContinuationItemsAction": {"continuationItems": shown}}]}
    return {"contents": {"twoColumnBrowseResultsRenderer": {"tabs": [{"tabRenderer": {"selected": True, "content": {
        "richGridRenderer": {"contents": shown}}}}]}}}


def browse_items(games, browse_id, params):
    videos = games.videos_of("youtube")
    if browse_id.startswith("VL"):
        pl = browse_id[2:]
        return [renderer(games, v, "playlistVideoRenderer") for v in videos if pl in v.get("playlists", [])]
    mine = [v for v in videos if v.get("channel") == browse_id]
    if params == PLAYLISTS_TAB:
        return [{"gridPlaylistRenderer": {"playlistId": p["id"], "title": {"simpleText": p["title"]}}}
                for p in games.playlists.values() if p.get("channel") == browse_id]
    if params == STREAMS_TAB:
        order = {"now": 0, "upcoming": 1, "ended": 2}
        live = sorted((v for v in mine if v.get("live")), key=lambda v: order[air(games, v)])
        return [{"richItemRenderer": {"content": renderer(games, v)}} for v in live]
    return [{"richItemRenderer": {"content": renderer(games, v)}} for v in mine if not v.get("live")]


def words(text):
    return [w for w in "".join(c if c.isalnum() else " " for c in text.lower()).split() if len(w) >= 2]


def search(games, query):
    asked = set(words(query))
    scored = []
    for v in games.videos_of("youtube"):
        hits = len(asked & set(words(v["title"])))
        if asked and hits * 2 >= len(asked):
            scored.append((-hits, -v["published_ms"], v))
    items = [renderer(games, v) for _, _, v in sorted(scored, key=lambda s: s[:2])]
    return {"contents": {"twoColumnSearchResultsRenderer": {"primaryContents": {
        "sectionListRenderer": {"contents": [{"itemSectionRenderer": {"contents": items}}]}}}}}


def player(games, vid):
    v = games.video(vid)
    if v is None or v.get("site") != "youtube":
        return {"playabilityStatus": {"status": "ERROR"}}
    state = air(games, v)
    details = {"videoId": v["id"], "title": v["title"], "lengthSeconds": str(0 if state else int(v.get("seconds", 0))),
               "channelId": v.get("channel", ""),
               "shortDescription": v.get("description", ""), "isLiveContent": state is not None,
               "isLive": state == "now", "isUpcoming": state == "upcoming", "isPrivate": False}
    if v.get("language"):
        details["defaultAudioLanguage"] = v["language"]
    micro = {"category": v.get("category", "Sports"), "externalChannelId": v.get("channel", ""),
             "externalVideoId": v["id"],
             "isUnlisted": False, "hasYpcMetadata": False,
             "availableCountries": v.get("countries", ["US", "CA", "GB"]),
             "title": {"simpleText": v["title"]}}
    if state:
        live = {"isLiveNow": state == "now", "startTimestamp": iso(v["published_ms"], True)}
        if state == "ended":
            g = games.game(v.get("game"))
            live["endTimestamp"] = iso(g["start_ms"] + g["length_ms"] if g else now_ms(), True)
        micro["liveBroadcastDetails"] = live
    out = {"playabilityStatus": {"status": "LIVE_STREAM_OFFLINE" if state == "upcoming" else "OK"},
           "videoDetails": details, "microformat": {"playerMicroformatRenderer": micro}}
    if state == "now" and v.get("stream"):
        out["streamingData"] = {"hlsManifestUrl": "%s/live/%s/index.m3u8" % (ORIGIN, v["stream"])}
    elif state is None:  # an upload plays from the origin's VOD (Tube.play takes its HLS address)
        out["streamingData"] = {"hlsManifestUrl": "%s/vod/%s/index.m3u8" % (ORIGIN, v["id"])}
    return out


def feed(games, channel):
    mine = [v for v in games.videos_of("youtube") if v.get("channel") == channel][:15]
    if not mine:
        return None
    entries = "".join(
        "<entry><id>yt:video:%s</id><yt:videoId>%s</yt:videoId><yt:channelId>%s</yt:channelId><title>%s</title>"
        "<link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=%s\"/><author><name>%s</name></author>"
        "<published>%s</published><updated>%s</updated></entry>\n"
        % (v["id"], v["id"], channel, escape(v["title"]), v["id"], escape(v.get("channel_name", "")),
           iso(v["published_ms"], True), iso(v["published_ms"], True)) for v in mine)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" '
            'xmlns="http://www.w3.org/2005/Atom">\n<title>%s</title>\n%s</feed>\n'
            % (escape(mine[0].get("channel_name", "")), entries))


def handle(games, req):
    if req.path.startswith("/youtubei/v1/") and req.method == "POST":
        try:
            body = json.loads(req.body.decode("utf-8") or "{}")
        except ValueError:
            return 400, "application/json", {"error": {"code": 400, "message": "Invalid JSON payload"}}
        call = req.path[len("/youtubei/v1/"):]
        if call == "search":
            return 200, "application/json", search(games, body.get("query", ""))
        if call == "player":
            return 200, "application/json", player(games, body.get("videoId", ""))
        if call == "browse":
            if body.get("continuation"):
                try:
                    state = json.loads(base64.urlsafe_b64decode(body["continuation"].encode()))
                except ValueError:
                    return 400, "application/json", {"error": {"code": 400, "message": "Invalid continuation"}}
                offset = state.pop("offset")
                return 200, "application/json", page(browse_items(games, state["b"], state["p"]), state, offset, False)
            browse_id, params = body.get("browseId", ""), unquote(body.get("params", ""))
            params = params.rstrip("=") if params.startswith(STREAMS_TAB) else params
            return 200, "application/json", page(browse_items(games, browse_id, params), {"b": browse_id, "p": params}, 0, True)
        return 404, "application/json", {"error": {"code": 404, "message": "Not found"}}
    if req.path == "/watch":
        response = json.dumps(player(games, req.query.get("v", "")), separators=(",", ":"))
        return 200, "text/html; charset=utf-8", (
            "<!DOCTYPE html><html><head><title>YouTube</title></head><body><script nonce=\"x\">"
            "var ytInitialPlayerResponse = %s;var meta = document.createElement('meta');</script></body></html>\n"
            % response.replace("</", "<\\/"))
    if req.path == "/feeds/videos.xml":
        atom = feed(games, req.query.get("channel_id", ""))
        return (200, "application/atom+xml; charset=UTF-8", atom) if atom else (404, "text/html", "Not Found\n")
    return 404, "text/html", "Not Found\n"
