#!/usr/bin/env python3
"""
collector_stub.py: a stand-in for the two outside servers of the Collector app, for runs and
tests on this machine. It is this project's own code, written from the app's callers
(sync/ApiClient, BatchJson, TaskJson, SyncWorker, TaskRepository; update/AppUpdater,
UpdateManifest), not from any real server.

Collector API (plain http, loopback, --port):
  POST /api/v1/devices/pair        {code, name, model} -> {device_id, tenant_id, token}; the
                                   pairing code is made at start (or --code) and printed; a
                                   wrong code gives 401. The code stays valid while it runs.
  POST /api/v1/scan-batches        sessions, events and bindings are stored in memory; answers
                                   accepted ids, rejections (task_not_found, task_closed,
                                   session_not_found, line_not_found) and warnings (duplicate)
                                   computed from what it holds.
  GET  /api/v1/device/tasks        open tasks from the data file (--tasks, default tasks.json
                                   beside this file; edits are picked up on the next request).
  GET  /api/v1/device/tasks/{id}   the task with its lines and keys (device bindings become keys
                                   with source "binding"; other devices' КМ scans become
                                   picked_cis), with an ETag; 304 on If-None-Match, 404 unknown.
  Every call but pairing needs "Authorization: Bearer <token>" (401 otherwise).

Update server (https, --update-port, default 443, on --update-ip, a loopback address):
  GET /download/collector.json     manifest of the file given by --apk (size and SHA-256 computed
                                   from the file on each request); without --apk it writes a small
                                   zip file <out>/collector.apk once and serves that.
  GET /download/<file name>        the file itself.
  For the app's fixed URL https://api.vendor.example/download/collector.json it makes (or reuses)
  a self-signed certificate for api.vendor.example in --out, a Java trust store of it, and a hosts
  file mapping that name to --update-ip; a JVM run with the printed -D settings reaches it.

Python 3 standard library only; openssl and keytool make the certificate and trust store.
Start: python3 stubs/collector_stub.py [--port 8765] [--out stubs/out] [--apk FILE]
"""

import argparse
import hashlib
import ipaddress
import json
import os
import secrets
import shutil
import socket
import ssl
import subprocess
import sys
import threading
import uuid
import zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

UPDATE_HOST = "api.vendor.example"
TRUSTSTORE_PASSWORD = "changeit"
OPEN_STATUSES = ("open", "in_progress")
GS = "\u001d"


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def parse_time(s):
    return datetime.fromisoformat(s.replace("Z", "+00:00"))


def scan_key(event):
    """The key a scan is matched to task keys by, as the app's Scan.key: the GTIN of a unit КМ,
    else the GTIN-14 of a linear barcode, else the typed text."""
    code = event.get("code") or ""
    if code.startswith("01") and len(code) >= 16 and code[2:16].isdigit():
        return code[2:16]
    if code.startswith("00"):
        return None  # SSCC box: no item key
    raw = (event.get("raw") or "").strip()
    if raw.isdigit() and len(raw) in (8, 12, 13, 14):
        return raw.zfill(14)
    return raw or None


def code_identity(event):
    """Identity of a marking code for duplicate checks: its first GS-separated part
    (01+GTIN+21+serial, or 00+SSCC); None for plain barcodes, which may repeat."""
    code = event.get("code")
    if not code:
        return None
    return code.split(GS, 1)[0]


class Problem(Exception):
    def __init__(self, status, title, detail=""):
        super().__init__(detail or title)
        self.status, self.title, self.detail = status, title, detail


class TaskFile:
    """tasks.json, read again whenever its modification time changes."""

    def __init__(self, path):
        self.path = path
        self.stamp = None
        self.tasks = {}

    def load(self):
        st = os.stat(self.path)
        stamp = (st.st_mtime_ns, st.st_size)
        if stamp != self.stamp:
            with open(self.path, encoding="utf-8") as f:
                data = json.load(f)
            tasks = {}
            for t in data["tasks"]:
                for field in ("id", "title", "status", "updated_at", "lines"):
                    if field not in t:
                        raise Problem(500, "Bad tasks file", f"task without {field}: {t.get('id')}")
                parse_time(t["updated_at"])
                tasks[t["id"].lower()] = t
            self.tasks, self.stamp = tasks, stamp
        return self.tasks


class Collector:
    """What the collector server holds: devices, sessions, events, bindings."""

    def __init__(self, code, tasks_path):
        self.code = code
        self.tenant_id = str(uuid.uuid4())
        self.task_file = TaskFile(tasks_path)
        self.lock = threading.Lock()
        self.devices = {}   # token -> {id, name, model}
        self.sessions = {}  # id -> session dict + device_id
        self.events = {}    # id -> event dict + device_id
        self.bindings = {}  # id -> binding dict + device_id
        self.changed = {}   # task id -> ISO time of the last scan/binding stored for it

    # --- pairing ---

    def pair(self, body):
        code = str(body.get("code") or "").strip()
        if not code:
            raise Problem(400, "Bad request", "code is required")
        if not secrets.compare_digest(code.upper(), self.code.upper()):
            raise Problem(401, "Unauthorized", "wrong pairing code")
        token = secrets.token_urlsafe(32)
        device = {"id": str(uuid.uuid4()), "name": str(body.get("name") or ""),
                  "model": str(body.get("model") or "")}
        with self.lock:
            self.devices[token] = device
        return {"device_id": device["id"], "tenant_id": self.tenant_id, "token": token}

    def device(self, authorization):
        scheme, _, token = (authorization or "").partition(" ")
        device = self.devices.get(token.strip()) if scheme.lower() == "bearer" else None
        if device is None:
            raise Problem(401, "Unauthorized", "device token missing or not valid")
        return device

    # --- scan batches ---

    def task_refusal(self, task_id):
        """Why scans and bindings of this task can't be taken now, or None."""
        if task_id is None:
            return None
        task = self.task_file.load().get(str(task_id).lower())
        if task is None:
            return "task_not_found"
        if task["status"] not in OPEN_STATUSES:
            return "task_closed"
        return None

    def batch(self, device, body):
        sessions = body.get("sessions") or []
        events = body.get("events") or []
        bindings = body.get("bindings") or []
        out = {"accepted": [], "rejected": [], "sessions_rejected": [],
               "bindings_accepted": [], "bindings_rejected": [], "warnings": []}
        with self.lock:
            refused_sessions = {}
            for s in sessions:
                reason = self.task_refusal(s.get("task_id"))
                if reason:
                    refused_sessions[s["id"]] = reason
                    out["sessions_rejected"].append({"id": s["id"], "reason": reason})
                else:
                    self.sessions[s["id"]] = dict(s, device_id=device["id"])

            for e in events:
                sid = e.get("session_id")
                session = self.sessions.get(sid)
                if sid in refused_sessions:
                    reason = refused_sessions[sid]
                elif session is None:
                    reason = "session_not_found"
                else:
                    reason = self.task_refusal(session.get("task_id"))
                if reason:
                    out["rejected"].append({"id": e["id"], "reason": reason})
                    continue
                if e["id"] not in self.events and not e.get("voided_at"):
                    warning = self.duplicate_warning(e)
                    if warning:
                        out["warnings"].append(warning)
                stored = dict(e, device_id=device["id"])
                if self.events.get(e["id"]) != stored and session.get("task_id"):
                    self.changed[session["task_id"].lower()] = now_iso()
                self.events[e["id"]] = stored
                out["accepted"].append(e["id"])

            tasks = self.task_file.load()
            for b in bindings:
                reason = self.task_refusal(b.get("task_id"))
                task = tasks.get(str(b.get("task_id")).lower())
                if not reason and b.get("line_no") not in [l["line_no"] for l in task["lines"]]:
                    reason = "line_not_found"
                if reason:
                    out["bindings_rejected"].append({"id": b["id"], "reason": reason})
                    continue
                stored = dict(b, device_id=device["id"], device_name=device["name"])
                if self.bindings.get(b["id"]) != stored:
                    self.changed[b["task_id"].lower()] = now_iso()
                self.bindings[b["id"]] = stored
                out["bindings_accepted"].append(b["id"])
        return out

    def duplicate_warning(self, e):
        ident = code_identity(e)
        if ident is None:
            return None
        for other in self.events.values():
            if other["id"] != e["id"] and not other.get("voided_at") \
                    and (other.get("quantity") or 0) > 0 and code_identity(other) == ident:
                session = self.sessions.get(other["session_id"], {})
                return {"event_id": e["id"], "code": "duplicate",
                        "message": f"Код уже отсканирован в сессии «{session.get('name', '')}»"}
        return None

    # --- tasks ---

    def live_scans(self, task_id):
        for e in self.events.values():
            s = self.sessions.get(e["session_id"])
            if s and (s.get("task_id") or "").lower() == task_id and not e.get("voided_at") \
                    and (e.get("quantity") or 0) > 0:
                yield e

    def task_detail(self, task, device):
        """The task as the device sees it: the file's lines plus what devices have sent."""
        tid = task["id"].lower()
        bound = [b for b in self.bindings.values()
                 if b["task_id"].lower() == tid and not b.get("voided_at")]
        others_cis = [e for e in self.live_scans(tid)
                      if e["device_id"] != device["id"] and code_identity(e)
                      and code_identity(e).startswith("01")]
        lines = []
        for line in task["lines"]:
            line = dict(line)
            keys = [dict(k) for k in line.get("keys", [])]
            for b in sorted(bound, key=lambda b: b.get("bound_at", "")):
                if b["line_no"] == line["line_no"]:
                    keys.append({"key": b["key"], "barcode": None,
                                 "units_per_pack": b.get("units_per_pack"),
                                 "source": "binding", "device": b["device_name"] or None})
            line["keys"] = keys
            line_keys = {k["key"] for k in keys}
            picked = list(line.get("picked_cis", []))
            for e in others_cis:
                ident = code_identity(e)
                if scan_key(e) in line_keys and ident not in picked:
                    picked.append(ident)
            if picked:
                line["picked_cis"] = picked
            lines.append(line)
        detail = {k: v for k, v in task.items() if k != "lines"}
        detail["id"] = tid
        detail["updated_at"] = self.updated_at(task)
        detail["lines"] = lines
        return detail

    def updated_at(self, task):
        changed = self.changed.get(task["id"].lower())
        if changed and parse_time(changed) > parse_time(task["updated_at"]):
            return changed
        return task["updated_at"]

    def lines_counted(self, task):
        """Lines with anything counted: picked codes or quantity, or a live scan of their keys."""
        tid = task["id"].lower()
        scanned = {scan_key(e) for e in self.live_scans(tid)}
        bound = {}
        for b in self.bindings.values():
            if b["task_id"].lower() == tid and not b.get("voided_at"):
                bound.setdefault(b["line_no"], set()).add(b["key"])
        n = 0
        for line in task["lines"]:
            keys = {k["key"] for k in line.get("keys", [])} | bound.get(line["line_no"], set())
            if line.get("picked_cis") or (line.get("picked_barcodes_qty") or 0) > 0 or keys & scanned:
                n += 1
        return n

    def task_list(self):
        with self.lock:
            items = []
            for task in self.task_file.load().values():
                if task["status"] not in OPEN_STATUSES:
                    continue
                item = {k: task[k] for k in ("title", "status", "kind", "warehouse_name",
                                             "source_title", "source_barcodes") if k in task}
                item.update(id=task["id"].lower(), updated_at=self.updated_at(task),
                            lines_total=len(task["lines"]), lines_counted=self.lines_counted(task))
                items.append(item)
            return {"items": items}

    def task(self, task_id, device):
        with self.lock:
            task = self.task_file.load().get(task_id.lower())
            if task is None:
                raise Problem(404, "Not found", f"task {task_id} is unknown")
            body = json.dumps(self.task_detail(task, device), ensure_ascii=False, sort_keys=True)
            return body.encode("utf-8"), '"' + hashlib.sha256(body.encode("utf-8")).hexdigest()[:32] + '"'


def etag_matches(header, etag):
    if not header:
        return False
    tags = [t.strip() for t in header.split(",")]
    return "*" in tags or any(t.removeprefix("W/") == etag for t in tags)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_body(self, status, body, content_type="application/json; charset=utf-8", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def problem(self, p):
        self.send_body(p.status, {"title": p.title, "detail": p.detail},
                       "application/problem+json; charset=utf-8")

    def read_json(self):
        try:
            body = json.loads(self.body.decode("utf-8") or "{}")
        except (ValueError, UnicodeDecodeError) as e:
            raise Problem(400, "Bad request", f"body is not JSON: {e}")
        if not isinstance(body, dict):
            raise Problem(400, "Bad request", "body must be a JSON object")
        return body

    def dispatch(self, routes):
        # The body comes off the connection first, so that a refusal leaves none of it unread.
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?", 1)[0]
        try:
            for method, prefix, exact, fn in routes:
                if self.command == method and (path == prefix if exact else path.startswith(prefix)):
                    return fn(path)
            raise Problem(404, "Not found", f"{self.command} {path}")
        except Problem as p:
            self.problem(p)
        except (KeyError, TypeError, AttributeError) as e:
            self.problem(Problem(400, "Bad request", f"missing or bad field: {e}"))


class ApiHandler(Handler):
    collector = None  # set in main

    def do_GET(self):
        self.dispatch([("GET", "/api/v1/device/tasks", True, self.tasks),
                       ("GET", "/api/v1/device/tasks/", False, self.task)])

    def do_POST(self):
        self.dispatch([("POST", "/api/v1/devices/pair", True, self.pair),
                       ("POST", "/api/v1/scan-batches", True, self.batch)])

    def pair(self, _):
        self.send_body(200, self.collector.pair(self.read_json()))

    def batch(self, _):
        device = self.collector.device(self.headers.get("Authorization"))
        self.send_body(200, self.collector.batch(device, self.read_json()))

    def tasks(self, _):
        self.collector.device(self.headers.get("Authorization"))
        self.send_body(200, self.collector.task_list())

    def task(self, path):
        device = self.collector.device(self.headers.get("Authorization"))
        body, etag = self.collector.task(path.rsplit("/", 1)[1], device)
        if etag_matches(self.headers.get("If-None-Match"), etag):
            self.send_response(304)
            self.send_header("ETag", etag)
            self.end_headers()
            return
        self.send_body(200, body, headers=[("ETag", etag)])


class Update:
    """The offered file and its manifest; the checksum is computed again when the file changes."""

    def __init__(self, apk, version_code, version_name, min_version_code, release_notes):
        self.apk = apk
        self.version_code, self.version_name = version_code, version_name
        self.min_version_code, self.release_notes = min_version_code, release_notes
        self.stamp, self.sha256 = None, None

    def manifest(self):
        st = os.stat(self.apk)
        stamp = (st.st_mtime_ns, st.st_size)
        if stamp != self.stamp:
            digest = hashlib.sha256()
            with open(self.apk, "rb") as f:
                for chunk in iter(lambda: f.read(1 << 16), b""):
                    digest.update(chunk)
            self.stamp, self.sha256 = stamp, digest.hexdigest()
        return {"version_code": self.version_code, "version_name": self.version_name,
                "min_version_code": self.min_version_code,
                "apk": os.path.basename(self.apk), "size": st.st_size, "sha256": self.sha256,
                "release_notes": self.release_notes}


class UpdateHandler(Handler):
    update = None  # set in main

    def do_GET(self):
        self.dispatch([("GET", "/download/collector.json", True, self.manifest),
                       ("GET", "/download/" + os.path.basename(self.update.apk), True, self.file)])

    do_HEAD = do_GET

    def manifest(self, _):
        self.send_body(200, self.update.manifest(), headers=[("Cache-Control", "no-store")])

    def file(self, _):
        size = os.path.getsize(self.update.apk)
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        if self.command != "HEAD":
            with open(self.update.apk, "rb") as f:
                shutil.copyfileobj(f, self.wfile)


def run(cmd):
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def make_tls_files(out, update_ip):
    """Certificate and key for api.vendor.example (reused if present), a PKCS12 trust store of
    the certificate, and a hosts file mapping the name to update_ip."""
    cert, key = os.path.join(out, "cert.pem"), os.path.join(out, "key.pem")
    store, hosts = os.path.join(out, "truststore.p12"), os.path.join(out, "hosts")
    if not (os.path.exists(cert) and os.path.exists(key)):
        run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
             "-subj", "/CN=" + UPDATE_HOST, "-addext", "subjectAltName=DNS:" + UPDATE_HOST,
             "-keyout", key, "-out", cert])
    if not os.path.exists(store) or os.path.getmtime(store) < os.path.getmtime(cert):
        if os.path.exists(store):
            os.remove(store)
        run(["keytool", "-importcert", "-noprompt", "-alias", UPDATE_HOST, "-file", cert,
             "-keystore", store, "-storetype", "PKCS12", "-storepass", TRUSTSTORE_PASSWORD])
    # The JVM then resolves every name from this file alone, so localhost and this machine's
    # own name are kept in it too.
    with open(hosts, "w", encoding="ascii") as f:
        f.write(f"{update_ip} {UPDATE_HOST}\n127.0.0.1 localhost\n127.0.0.1 {socket.gethostname()}\n")
    return cert, key, store, hosts


def default_apk(out, version_code, version_name):
    """A small zip file (the form of an APK) to offer when no --apk is given."""
    path = os.path.join(out, "collector.apk")
    if not os.path.exists(path):
        with zipfile.ZipFile(path, "w") as z:
            z.writestr("assets/update.txt", f"Collector {version_name} ({version_code})\n")
    return path


def loopback(value):
    if not ipaddress.ip_address(value).is_loopback:
        raise argparse.ArgumentTypeError(f"{value} is not a loopback address")
    return value


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in collector API and update server.")
    ap.add_argument("--port", type=int, default=8765, help="collector API port (0: any free)")
    ap.add_argument("--ip", type=loopback, default="127.0.0.1", help="collector API address")
    ap.add_argument("--tasks", default=os.path.join(here, "tasks.json"), help="tasks data file")
    ap.add_argument("--code", default=None, help="pairing code (default: a new random one)")
    ap.add_argument("--update-port", type=int, default=443, help="update server port (0: any free)")
    ap.add_argument("--update-ip", type=loopback, default="127.0.0.1",
                    help="loopback address of the update server, written to the hosts file")
    ap.add_argument("--out", default=os.path.join(here, "out"),
                    help="folder for certificate, trust store, hosts file (and default APK)")
    ap.add_argument("--apk", default=None, help="file offered as the update")
    ap.add_argument("--version-code", type=int, default=2)
    ap.add_argument("--version-name", default="1.1")
    ap.add_argument("--min-version-code", type=int, default=0)
    ap.add_argument("--release-notes", default="Исправления и улучшения")
    args = ap.parse_args()

    out = os.path.abspath(args.out)
    os.makedirs(out, exist_ok=True)
    TaskFile(args.tasks).load()  # a broken data file stops the start, not a later request
    code = args.code or "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
    ApiHandler.collector = Collector(code, os.path.abspath(args.tasks))
    apk = os.path.abspath(args.apk) if args.apk else default_apk(out, args.version_code, args.version_name)
    UpdateHandler.update = Update(apk, args.version_code, args.version_name,
                                  args.min_version_code, args.release_notes)
    cert, key, store, hosts = make_tls_files(out, args.update_ip)

    api = ThreadingHTTPServer((args.ip, args.port), ApiHandler)
    upd = ThreadingHTTPServer((args.update_ip, args.update_port), UpdateHandler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    upd.socket = ctx.wrap_socket(upd.socket, server_side=True)
    api_port, upd_port = api.server_address[1], upd.server_address[1]

    jvm = (f"-Djdk.net.hosts.file={hosts} -Djavax.net.ssl.trustStore={store} "
           f"-Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword={TRUSTSTORE_PASSWORD}")
    manifest_url = f"https://{UPDATE_HOST}" + ("" if upd_port == 443 else f":{upd_port}") + "/download/collector.json"
    print(f"Collector stub\n"
          f"  pairing code:   {code}\n"
          f"  server address: http://{args.ip}:{api_port}   (type it in Settings)\n"
          f"  tasks file:     {os.path.abspath(args.tasks)}\n"
          f"  update:         {manifest_url} on {args.update_ip}:{upd_port}, file {apk}\n"
          f"  JVM settings:   {jvm}\n"
          f"                  (under Robolectric also -Drobolectric.conscryptMode=OFF: its Conscrypt\n"
          f"                  provider breaks the JDK's own TLS)\n"
          f"READY api_port={api_port} update_port={upd_port} code={code}", flush=True)

    threading.Thread(target=upd.serve_forever, daemon=True).start()
    try:
        api.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
