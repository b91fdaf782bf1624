# Stands in for the stream origins the listing sources point at (hls.stand-in.example, a name of
# our own): every stream of the games file as a live HLS stream (a master playlist with RESOLUTION,
# media playlists whose media sequence advances with the clock, #EXT-X-TARGETDURATION, and the
# stream's breaks marked with #EXT-X-CUE-OUT / -CUE-OUT-CONT / -CUE-IN) and every clip as a VOD
# playlist. The segments are real MPEG-TS: PAT, PMT and one PES per segment carrying
# an H.264 access unit whose SPS gives the variant's size. Nothing is encoded beyond that: the
# pictures are filler, but the transport stream and the parameter sets are true.
# It also serves the games file's channels as an M3U playlist (/lists/channels.m3u), the form
# Control.playlists() lists are read in. The real origins are not reachable from here.
import struct
import time

ORIGIN = "https://hls.stand-in.example"
SEGMENT = 4          # seconds per live segment
WINDOW = 6           # segments in a live playlist
VOD_SEGMENT = 6


# ---- MPEG-TS

def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc


def section(table_id, body):
    """A PSI section (syntax indicator set) with its CRC, behind a zero pointer field."""
    length = len(body) + 4
    head = bytes([table_id, 0xB0 | (length >> 8), length & 0xFF])
    crc = crc32_mpeg(head + body)
    return b"\x00" + head + body + struct.pack(">I", crc)


PMT_PID, VIDEO_PID = 0x1000, 0x100
PAT = section(0x00, bytes([0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xE0 | (PMT_PID >> 8), PMT_PID & 0xFF]))
PMT = section(0x02, bytes([0x00, 0x01, 0xC1, 0x00, 0x00, 0xE0 | (VIDEO_PID >> 8), VIDEO_PID & 0xFF, 0xF0, 0x00,
                           0x1B, 0xE0 | (VIDEO_PID >> 8), VIDEO_PID & 0xFF, 0xF0, 0x00]))


def packets(pid, payload, counter):
    """Splits payload into 188-byte packets; the last is padded with adaptation-field stuffing."""
    out = bytearray()
    first = True
    while payload:
        chunk, payload = payload[:184], payload[184:]
        header = bytes([0x47, (0x40 if first else 0) | (pid >> 8), pid & 0xFF])
        if len(chunk) == 184:
            out += header + bytes([0x10 | counter]) + chunk
        else:
            stuff = 184 - len(chunk)          # adaptation field: length byte (+ flags + 0xFF fill)
            field = bytes([stuff - 1]) + (bytes([0x00]) + b"\xff" * (stuff - 2) if stuff > 1 else b"")
            out += header + bytes([0x30 | counter]) + field + chunk
        counter = (counter + 1) & 0x0F
        first = False
    return bytes(out)


def psi_packet(pid, sec):
    return bytes([0x47, 0x40 | (pid >> 8), pid & 0xFF, 0x10]) + sec + b"\xff" * (184 - len(sec))


class Bits:
    def __init__(self):
        self.bits = []

    def u(self, n, v):
        self.bits += [(v >> i) & 1 for i in range(n - 1, -1, -1)]

    def ue(self, v):
        v += 1
        n = v.bit_length()
        self.u(n - 1, 0)
        self.u(n, v)

    def rbsp(self):
        self.bits.append(1)
        while len(self.bits) % 8:
            self.bits.append(0)
        raw = bytes(int("".join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))
        out, zeros = bytearray(), 0
        for b in raw:                          # emulation prevention
            if zeros >= 2 and b <= 3:
                out.append(3)
                zeros = 0
            out.append(b)
            zeros = zeros + 1 if b == 0 else 0
        return bytes(out)


def sps(width, height):
    """A baseline-profile sequence parameter set for width x height (cropped from whole macroblocks)."""
    mbw, mbh = (width + 15) // 16, (height + 15) // 16
    b = Bits()
    b.u(8, 66); b.u(8, 0xC0); b.u(8, 40)          # profile_idc, constraint flags, level_idc
    b.ue(0); b.ue(0); b.ue(2); b.ue(1); b.u(1, 0)  # sps id, log2_max_frame_num-4, poc type 2, refs, gaps
    b.ue(mbw - 1); b.ue(mbh - 1)
    b.u(1, 1); b.u(1, 1)                           # frame_mbs_only, direct_8x8_inference
    crop_r, crop_b = (mbw * 16 - width) // 2, (mbh * 16 - height) // 2
    b.u(1, 1 if crop_r or crop_b else 0)
    if crop_r or crop_b:
        b.ue(0); b.ue(crop_r); b.ue(0); b.ue(crop_b)
    b.u(1, 0)                                      # no VUI
    return b"\x67" + b.rbsp()


def pts_bytes(pts):
    return bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, ((pts >> 14) & 0xFE) | 1,
                  (pts >> 7) & 0xFF, ((pts << 1) & 0xFE) | 1])


def segment(height, sequence, seconds):
    width = (height * 16 // 9 + 1) // 2 * 2
    pts = (sequence * seconds * 90000 + 90000) % (1 << 33)
    start = b"\x00\x00\x00\x01"
    au = (start + b"\x09\xf0" + start + sps(width, height) + start + b"\x68\xce\x3c\x80"
          + start + b"\x65\x88\x84" + bytes((0x21 + (i * 7 + sequence) % 200) for i in range(4200)))
    pes = b"\x00\x00\x01\xe0\x00\x00\x80\x80\x05" + pts_bytes(pts) + au
    return psi_packet(0, PAT) + psi_packet(PMT_PID, PMT) + packets(VIDEO_PID, pes, sequence & 0x0F)


# ---- playlists

def variants(stream):
    return sorted(stream.get("heights", [720]), reverse=True)


def master(stream, base):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3"]
    for h in variants(stream):
        w = (h * 16 // 9 + 1) // 2 * 2
        rate = h * 5000
        fps = stream.get("fps", 60 if h >= 720 else 30)
        lines.append('#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%dx%d,FRAME-RATE=%.3f,CODECS="avc1.42c028"'
                     % (rate, w, h, fps))
        lines.append("%s%dp.m3u8" % (base, h))
    return "\n".join(lines) + "\n"


def live(games, stream, height, started):
    """The live window: the sequence follows the clock (a frozen stream stops where it was at the start).
    A segment that starts within one of the stream's breaks ([minute, seconds]) is marked as in it."""
    now = started if stream.get("frozen") else time.time()
    last = int(now // SEGMENT) - 1            # the newest finished segment
    first = last - WINDOW + 1
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT,
             "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    breaks = [(games.when(minute) / 1000, float(seconds)) for minute, seconds in stream.get("breaks", [])]
    was = None
    for n in range(first, last + 1):
        at = next(((start, seconds) for start, seconds in breaks if start <= n * SEGMENT < start + seconds), None)
        if at and at != was and at[0] > (n - 1) * SEGMENT:
            lines.append("#EXT-X-CUE-OUT:DURATION=%.3f" % at[1])
        elif at:
            lines.append("#EXT-X-CUE-OUT-CONT:ElapsedTime=%.3f,Duration=%.3f" % (n * SEGMENT - at[0], at[1]))
        elif was:
            lines.append("#EXT-X-CUE-IN")
        was = at
        lines.append("#EXTINF:%d.000," % SEGMENT)
        lines.append("%dp/%d.ts" % (height, n))
    return "\n".join(lines) + "\n"


def vod(video):
    seconds = int(video.get("seconds", 60))
    count = min(max(1, -(-seconds // VOD_SEGMENT)), 1200)
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-TARGETDURATION:%d" % VOD_SEGMENT,
             "#EXT-X-MEDIA-SEQUENCE:0"]
    for n in range(count):
        length = min(VOD_SEGMENT, seconds - n * VOD_SEGMENT) if n == count - 1 else VOD_SEGMENT
        lines.append("#EXTINF:%.3f," % max(length, 1))
        lines.append("%d.ts" % n)
    lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n"


def m3u(games):
    lines = ["#EXTM3U"]
    for s in games.streams.values():
        if "playlist" not in s.get("listed", ["playlist", "cdnlive"]):
            continue
        lines.append('#EXTINF:-1 tvg-id="%s" group-title="Sports",%s (%dp)' % (s["id"], s["name"], variants(s)[0]))
        lines.append("%s/live/%s/index.m3u8" % (ORIGIN, s["id"]))
    return "\n".join(lines) + "\n"


HLS = "application/vnd.apple.mpegurl"


def handle(games, req, started):
    parts = req.path.strip("/").split("/")
    if req.path == "/lists/channels.m3u":
        return 200, "audio/x-mpegurl", m3u(games)
    if len(parts) >= 3 and parts[0] == "live":
        stream = games.streams.get(parts[1])
        if stream is None:
            return 404, "text/plain", "no such stream\n"
        if stream.get("status", 200) != 200:
            return stream["status"], "text/plain", "stream answers %d\n" % stream["status"]
        heights = variants(stream)
        if parts[2:] == ["index.m3u8"]:
            return 200, HLS, master(stream, "")
        if len(parts) == 3 and parts[2].endswith("p.m3u8") and int(parts[2][:-6] or 0) in heights:
            return 200, HLS, live(games, stream, int(parts[2][:-6]), started)
        if len(parts) == 4 and parts[2].endswith("p") and parts[3].endswith(".ts"):
            h, n = int(parts[2][:-1] or 0), int(parts[3][:-3] or -1)
            last = int((started if stream.get("frozen") else time.time()) // SEGMENT)
            if h in heights and last - 3 * WINDOW < n <= last:
                return 200, "video/mp2t", segment(h, n, SEGMENT)
        return 404, "text/plain", "not found\n"
    if len(parts) == 3 and parts[0] == "vod":
        video = games.video(parts[1])
        if video is None:
            return 404, "text/plain", "no such video\n"
        if parts[2] == "index.m3u8":
            return 200, HLS, vod(video)
        if parts[2].endswith(".ts") and parts[2][:-3].isdigit():
            return 200, "video/mp2t", segment(int(video.get("height", 720)), int(parts[2][:-3]), VOD_SEGMENT)
    return 404, "text/plain", "not found\n"
