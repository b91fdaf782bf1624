# Stands in for ESPN's public site API (site.api.espn.com/apis/site/v2/sports/...) and its image
# host a.espncdn.com, which Schedule, Teams, Highlights and the game player's score poller call:
# scoreboards by league and day, one event, an event's summary (clips and recap), teams and rankings,
# all computed from the games file. The real API is not reachable from here.
import re

from games import day_in, iso, now_ms

BASE = "/apis/site/v2/sports/"
STATUS = {"pre": ("STATUS_SCHEDULED", "Scheduled"), "in": ("STATUS_IN_PROGRESS", "In Progress"),
          "post": ("STATUS_FINAL", "Final")}


def logo(league, team):
    return "https://a.espncdn.com/i/teamlogos/%s/500/%s.png" % (league["key"], team.get("abbreviation", team["id"]).lower())


def team_json(games, league, t):
    href = logo(league, t)
    return {"id": t["id"], "location": t.get("location", ""),
            "name": t.get("name", ""), "abbreviation": t.get("abbreviation", ""),
            "displayName": games.display(t), "shortDisplayName": t.get("short", t.get("name", "")),
            "color": t.get("color", "333333"),
            "isActive": t.get("active", True), "logo": href,
            "logos": [{"href": href, "width": 500, "height": 500}]}


def status(games, g):
    state = games.state(g)
    name, description = STATUS[state]
    name = g.get("status", name)
    detail = g.get("detail", description)
    return {"type": {"id": {"pre": "1", "in": "2", "post": "3"}[state], "name": name, "state": state,
                     "completed": state == "post", "description": description, "detail": detail,
                     "shortDetail": g.get("shortDetail", detail)}}


def clip(v):
    hls = "https://hls.stand-in.example/vod/%s/index.m3u8" % v["id"]
    return {"id": int(re.sub(r"\D", "", v["id"]) or 0), "headline": v["title"], "description": v.get("description", v["title"]),
            "duration": v.get("seconds", 60), "thumbnail": "https://a.espncdn.com/media/motion/%s.png" % v["id"],
            "links": {"source": {"HLS": {"href": hls}}}}


def event(games, g):
    league = games.league(g)
    state = games.state(g)
    home, away = games.team(g, "home"), games.team(g, "away")
    score = g.get("score", {})
    sides = []
    for side, t in (("home", home), ("away", away)):
        c = {"id": t["id"], "homeAway": side, "team": team_json(games, league, t)}
        if side in score and state != "pre":
            c["score"] = str(score[side])
        if t.get("record"):
            c["records"] = [{"name": "overall", "summary": t["record"]}]
        sides.append(c)
    st = status(games, g)
    competition = {"id": g["id"], "date": iso(g["start_ms"]), "competitors": sides, "status": st,
                   "broadcasts": [{"market": "national", "names": g.get("networks", [])}]
                   + ([{"market": "home", "names": g["local"]}] if g.get("local") else [])}
    if g.get("venue"):
        competition["venue"] = {"fullName": g["venue"]}
    clips = games.videos_of("espn", g["id"])
    if state == "post" and (g.get("recap") or clips):
        competition["headlines"] = [{"type": "Recap", "description": g.get("recap", ""),
                                     "video": [clip(v) for v in clips[:1]]}]
    e = {"id": g["id"], "date": iso(g["start_ms"]),
         "name": "%s at %s" % (games.display(away), games.display(home)),
         "shortName": "%s @ %s" % (away.get("abbreviation", ""), home.get("abbreviation", "")),
         "season": {"year": g.get("season", league.get("season", 2026)), "type": 3 if g.get("postseason") else 2},
         "competitions": [competition], "status": st}
    if g.get("week"):
        e["week"] = {"number": g["week"]}
    return e


def handle(games, req):
    if not req.path.startswith(BASE):
        return 404, "application/json", {"code": 404, "message": "Not found"}
    rest = req.path[len(BASE):].strip("/").split("/")
    if len(rest) < 3:
        return 404, "application/json", {"code": 404, "message": "Not found"}
    # A league the games file doesn't have is one without games or teams.
    league = games.by_path.get(rest[0] + "/" + rest[1]) or {"key": rest[1], "name": "", "teams": {}}
    what = rest[2:]
    if what == ["scoreboard"]:
        day = req.query.get("dates") or day_in(now_ms(), games.zone)
        if not re.fullmatch(r"\d{8}", day):
            return 400, "application/json", {"code": 400, "message": "Invalid dates"}
        return 200, "application/json", {
            "leagues": [{"id": league["key"], "name": league.get("name", ""), "abbreviation": league.get("name", "")}],
            "day": {"date": "%s-%s-%s" % (day[:4], day[4:6], day[6:])},
            "events": [event(games, g) for g in games.on_day(league["key"], day)]}
    if len(what) == 2 and what[0] == "scoreboard":
        g = games.game(what[1])
        if g is None or g["league"] != league["key"]:
            return 404, "application/json", {"code": 404, "message": "Event not found"}
        return 200, "application/json", event(games, g)
    if what == ["summary"]:
        g = games.game(req.query.get("event", ""))
        if g is None or g["league"] != league["key"]:
            return 404, "application/json", {"code": 404, "message": "Event not found"}
        out = {"videos": [clip(v) for v in games.videos_of("espn", g["id"])]}
        if g.get("recap") and games.state(g) == "post":
            out["article"] = {"headline": g.get("headline", g["recap"]), "description": g["recap"]}
        return 200, "application/json", out
    if what == ["teams"]:
        teams = [{"team": team_json(games, league, t)} for t in league["teams"].values()]
        return 200, "application/json", {"sports": [{"name": league.get("sport", ""), "leagues": [
            {"id": league["key"], "name": league.get("name", ""), "teams": teams}]}]}
    if what == ["rankings"]:
        ranked = sorted((t for t in league["teams"].values() if t.get("rank")), key=lambda t: t["rank"])
        polls = [{"name": "AP Top 25", "shortName": "AP Poll", "ranks": [
            {"current": t["rank"], "team": team_json(games, league, t)} for t in ranked]}] if ranked else []
        return 200, "application/json", {"rankings": polls}
    return 404, "application/json", {"code": 404, "message": "Not found"}
