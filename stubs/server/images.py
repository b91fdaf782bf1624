# Stands in for the image hosts the app loads pictures from natively (a.espncdn.com team logos and
# clip thumbnails, i.ytimg.com video thumbnails): every path answers with a small PNG in a colour
# taken from the path (a team logo in the team's colour), so decoding works. The real hosts are not
# reachable from here.
import hashlib
import struct
import zlib


def png(rgb, size=64):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def handle(games, req):
    colour = hashlib.sha256(req.path.encode()).digest()[:3]
    parts = req.path.rsplit("/", 1)
    if req.path.startswith("/i/teamlogos/") and req.path.endswith(".png"):
        league = games.leagues.get(req.path.split("/")[3])
        abbr = parts[-1][:-4]
        for t in (league or {}).get("teams", {}).values():
            if t.get("abbreviation", t["id"]).lower() == abbr:
                colour = bytes.fromhex(t.get("color", "333333"))
                break
        else:
            return 404, "text/plain", "not found\n"
    return 200, "image/png", png(colour)
