#!/usr/bin/env python3
# Stands in for every outside host the app calls, none of which is reachable from a test or a run:
# one process on 127.0.0.1 ports 443 (HTTPS, one certificate naming every host served) and 80
# (plain HTTP), answering by the Host header with work computed from a games file (games.py):
# ESPN's site API (espn.py), the app's own server with the sync server (own.py, sync.py), the
# CDNLive listing source (cdnlive.py), the stream origin and its M3U channel list (media.py),
# YouTube (youtube.py), the league and replay sites (leagues.py) and the image hosts (images.py).
# The JVM is pointed at it by settings only: a hosts file naming these hosts (every other name then
# fails to resolve) and a trust store holding the certificate, both made here under target/.
#
#   python3 stubs/server/hosts.py start [games.json] [--dir DIR] [--watch PID] [--wait S]
#   python3 stubs/server/hosts.py stop [--dir DIR]
#
# start makes DIR/cert.pem, DIR/truststore.p12 (password "stand-in") and DIR/hosts when missing,
# then starts the server unless it already runs from DIR; the server ends itself when the process
# that ran start (Maven, or the shell) ends (--watch 0: only on stop). While another stand-in holds
# the ports, start waits for them (--wait seconds, default 900). Log: DIR/server.log.
import argparse
import json
import os
import signal
import socket
import ssl
import subprocess
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

sys.dont_write_bytecode = True  # no __pycache__ beside the sources
HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
sys.path.insert(0, HERE)

import cdnlive  # noqa: E402
import espn  # noqa: E402
import games as model  # noqa: E402
import images  # noqa: E402
import leagues  # noqa: E402
import media  # noqa: E402
import own  # noqa: E402
import youtube  # noqa: E402

PASSWORD = "stand-in"


def handlers(app):
    """Which host answers what; app is None when only the names are wanted."""
    return {
        "site.api.espn.com": espn.handle,
        "sports-control.example": lambda g, r: app.own.handle(g, r),
        "api.cdnlivetv.tv": cdnlive.handle,
        "api.cdnlivetv.is": cdnlive.handle,
        "hls.stand-in.example": lambda g, r: media.handle(g, r, app.started),
        "www.youtube.com": youtube.handle,
        "statsapi.mlb.com": leagues.mlb,
        "api-web.nhle.com": leagues.nhl,
        "forge-dapi.d3.nhle.com": leagues.forge,
        "www.nfl.com": leagues.nfl,
        "nfl-video.com": leagues.nfl_video,
        "ok.ru": leagues.ok,
        "a.espncdn.com": images.handle,
        "i.ytimg.com": images.handle,
        "connectivitycheck.gstatic.com": lambda g, r: (204, "text/plain", b""),
    }


SERVED = sorted(handlers(None))


class App:
    """The games file, the app's own server state, and the host handlers."""

    def __init__(self, args):
        self.games = model.Games(args.games)
        self.own = own.Own(args.control, args.web)
        self.started = time.time()
        self.log_lock = threading.Lock()
        self.hosts = handlers(self)

    def route(self, req):
        answer = self.hosts.get(req.host)
        if answer is None:
            return 421, "text/plain", "this stand-in does not serve %s\n" % req.host
        return answer(self.games.fresh(), req)

    def log(self, line):
        with self.log_lock:
            sys.stdout.write(time.strftime("%H:%M:%S ") + line + "\n")
            sys.stdout.flush()


class Req:
    def __init__(self, handler, body):
        url = urlsplit(handler.path)
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        self.path = url.path
        self.query = dict(parse_qsl(url.query, keep_blank_values=True))
        self.headers = handler.headers
        self.body = body


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def version_string(self):
        return "stand-in"

    def do_GET(self):
        self.answer(False)

    do_POST = do_PUT = do_DELETE = do_GET

    def do_HEAD(self):
        self.answer(True)

    def answer(self, head):
        length = int(self.headers.get("Content-Length") or 0)
        req = Req(self, self.rfile.read(length) if length else b"")
        app = self.server.app
        try:
            status, kind, payload = app.route(req)
        except Exception:
            app.log(traceback.format_exc())
            status, kind, payload = 500, "text/plain", "stand-in failure\n"
        if isinstance(payload, (dict, list)):
            payload = json.dumps(payload, separators=(",", ":"))
        data = payload.encode("utf-8") if isinstance(payload, str) else payload
        extra = {}
        ranged = self.headers.get("Range", "")
        if status == 200 and ranged.startswith("bytes=") and "," not in ranged:
            first, _, last = ranged[6:].partition("-")
            try:
                a = int(first) if first else max(0, len(data) - int(last))
                b = min(int(last), len(data) - 1) if first and last else len(data) - 1
                if a < len(data) and a <= b:
                    extra["Content-Range"] = "bytes %d-%d/%d" % (a, b, len(data))
                    status, data = 206, data[a:b + 1]
            except ValueError:
                pass
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(data)
        app.log("%s %s %s%s %d %d" % (req.host, req.method, req.path, "?" + urlsplit(self.path).query
                                      if urlsplit(self.path).query else "", status, len(data)))

    def log_message(self, fmt, *args):
        pass

    def handle(self):
        try:
            super().handle()
        except (ConnectionError, TimeoutError, ssl.SSLError, OSError):
            pass


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True
    request_queue_size = 64

    def __init__(self, port, tls, app):
        self.tls, self.app = tls, app
        super().__init__(("127.0.0.1", port), Handler)

    def finish_request(self, request, client_address):
        request.settimeout(30)
        if self.tls is None:
            return super().finish_request(request, client_address)
        try:
            conn = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return  # e.g. a plain-text probe of port 443, or a client that doesn't trust us
        try:
            super().finish_request(conn, client_address)
        finally:
            try:
                conn.close()
            except OSError:
                pass

    def handle_error(self, request, client_address):
        pass


# ---- files the JVM settings point at

def prepare(d):
    os.makedirs(d, exist_ok=True)
    cert, key, store, names = (os.path.join(d, n) for n in ("cert.pem", "key.pem", "truststore.p12", "names"))
    wanted = "\n".join(SERVED) + "\n"
    current = os.path.exists(store) and os.path.exists(key) and os.path.exists(names) \
        and open(names).read() == wanted \
        and subprocess.run(["openssl", "x509", "-checkend", "86400", "-noout", "-in", cert],
                           stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL).returncode == 0
    if not current:
        for f in (cert, key, store, names):
            if os.path.exists(f):
                os.remove(f)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                        "-nodes", "-keyout", key, "-out", cert, "-days", "30", "-subj", "/CN=Dalnevia stand-in servers",
                        "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in SERVED),
                        "-addext", "basicConstraints=critical,CA:FALSE",
                        "-addext", "keyUsage=critical,digitalSignature",
                        "-addext", "extendedKeyUsage=serverAuth"],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", PASSWORD],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        with open(names, "w") as f:
            f.write(wanted)
    with open(os.path.join(d, "hosts"), "w") as f:
        f.write("# made by stubs/server/hosts.py: the hosts its stand-in serves, all on this machine\n")
        f.write("127.0.0.1 localhost\n127.0.0.1 %s\n" % socket.gethostname())
        f.writelines("127.0.0.1 %s\n" % n for n in SERVED)


# ---- process

def alive(pid):
    try:
        os.kill(pid, 0)
        return True
    except ProcessLookupError:
        return False
    except PermissionError:
        return True


def running(d):
    """The pid of the server started from d, if it still runs."""
    try:
        pid = int(open(os.path.join(d, "server.pid")).read().split()[0])
        with open("/proc/%d/cmdline" % pid, "rb") as f:
            cmd = f.read().split(b"\0")
        return pid if b"serve" in cmd and os.path.abspath(d).encode() in cmd else None
    except (OSError, ValueError, IndexError):
        return None


def serve(args):
    app = App(args)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(args.dir, "cert.pem"), os.path.join(args.dir, "key.pem"))
    deadline, told = time.time() + args.wait, False
    servers = []
    while True:
        try:
            servers = [Server(443, tls, app), Server(80, None, app)]
            break
        except PermissionError:
            sys.exit("ports 443 and 80 need root (or CAP_NET_BIND_SERVICE)")
        except OSError:
            for s in servers:
                s.server_close()
            servers = []
            if time.time() > deadline:
                sys.exit("127.0.0.1:443 or :80 stayed busy")
            if not told:
                app.log("127.0.0.1:443 or :80 is busy (another stand-in run?); waiting")
                told = True
            time.sleep(0.5)
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    pidfile = os.path.join(args.dir, "server.pid")
    with open(pidfile, "w") as f:
        f.write("%d\n" % os.getpid())
    app.log("serving %s from %s" % (", ".join(SERVED), args.games))
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *a: stop.set())
    signal.signal(signal.SIGINT, lambda *a: stop.set())
    while not stop.wait(1):
        if args.watch and not alive(args.watch):
            app.log("process %d ended; stopping" % args.watch)
            break
    for s in servers:
        s.shutdown()
        s.server_close()
    if running(args.dir) == os.getpid():
        os.remove(pidfile)


def start(args):
    prepare(args.dir)
    pid = running(args.dir)
    if pid:
        with open(os.path.join(args.dir, "server.args")) as f:
            before = json.load(f)
        if before.get("games") == args.games:
            print("stand-in servers already running (pid %d)" % pid)
            return
        stop(args)
    with open(os.path.join(args.dir, "server.args"), "w") as f:
        json.dump({"games": args.games}, f)
    log = open(os.path.join(args.dir, "server.log"), "a")
    child = subprocess.Popen([sys.executable, os.path.abspath(__file__), "serve", args.games, "--dir", os.path.abspath(args.dir),
                              "--control", args.control, "--web", args.web, "--watch", str(args.watch),
                              "--wait", str(args.wait)],
                             stdin=subprocess.DEVNULL, stdout=log, stderr=subprocess.STDOUT, start_new_session=True)
    deadline, told = time.time() + args.wait + 15, False
    while running(args.dir) != child.pid:
        if child.poll() is not None:
            sys.exit("stand-in servers did not start; see %s" % log.name)
        if time.time() > deadline:
            child.terminate()
            sys.exit("stand-in servers did not start in time; see %s" % log.name)
        if not told and time.time() > deadline - args.wait - 12:
            print("waiting for 127.0.0.1:443 and :80 (held by another stand-in run?)")
            told = True
        time.sleep(0.1)
    print("stand-in servers running (pid %d) for %d hosts; JVM settings: -Djdk.net.hosts.file=%s "
          "-Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=%s"
          % (child.pid, len(SERVED), os.path.join(args.dir, "hosts"), os.path.join(args.dir, "truststore.p12"), PASSWORD))


def stop(args):
    pid = running(args.dir)
    if not pid:
        print("stand-in servers not running")
        return
    os.kill(pid, signal.SIGTERM)
    for _ in range(50):
        if not alive(pid):
            break
        time.sleep(0.1)
    else:
        os.kill(pid, signal.SIGKILL)
    print("stand-in servers stopped (pid %d)" % pid)


def main():
    p = argparse.ArgumentParser(description="stand-in servers for the hosts the app calls")
    p.add_argument("command", choices=["start", "stop", "serve"])
    p.add_argument("games", nargs="?", default=os.path.join(HERE, "games.json"))
    p.add_argument("--dir", default=os.path.join(ROOT, "target", "stand-in"))
    p.add_argument("--control", default=os.path.join(HERE, "control.json"))
    p.add_argument("--web", default=os.path.join(ROOT, "src", "main", "assets", "web"))
    p.add_argument("--watch", type=int, default=os.getppid())
    p.add_argument("--wait", type=int, default=900)
    args = p.parse_args()
    args.dir, args.games = os.path.abspath(args.dir), os.path.abspath(args.games)
    args.control, args.web = os.path.abspath(args.control), os.path.abspath(args.web)
    {"start": start, "stop": stop, "serve": serve}[args.command](args)


if __name__ == "__main__":
    main()
