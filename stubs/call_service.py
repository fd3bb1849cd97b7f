#!/usr/bin/env python3
"""STAND-IN for the school's call service, which can't be had here (not the real server).

It answers every endpoint that the app's data/CallApiClient.kt calls, with the same JSON field names
and error codes, from state it keeps in memory: the schools of a seed file (classes, duty groups,
board PIN, day hours), the boards (devices) unlocked on it with their access and push tokens, the
parents' calls, each board's watch scope and the published release. Two routes the app never
calls are the parents' side: POST /parent/calls makes a call, POST /parent/release publishes a
release; GET /parent/devices lists the boards.

Usage: python3 stubs/call_service.py PORT [SEED_JSON]   (listens on 127.0.0.1:PORT)
"""
import datetime
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

API = "/api/minikadimlar/board"
ISTANBUL = datetime.timezone(datetime.timedelta(hours=3))


class ApiError(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


class State:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.schools = {s["code"].lower(): s for s in seed["schools"]}
        self.devices = {}      # device id -> {id, school, class_id, fcm_token, watch_kind, watch_id}
        self.tokens = {}       # access token -> device id (kept after the device is dropped)
        self.calls = []        # {id, school, student_id, class_id, student_name, photo_url, gender_code, status}
        self.release = None    # {version_code, version_name, apk_url, notes}
        self.next_id = 1

    def new_id(self, prefix):
        self.next_id += 1
        return f"{prefix}{self.next_id}"

    def school(self, code):
        school = self.schools.get((code or "").strip().lower())
        if school is None:
            raise ApiError(404, "SCHOOL_NOT_FOUND")
        return school

    def school_with_pin(self, code, pin):
        school = self.school(code)
        if not school.get("pin"):
            raise ApiError(409, "BOARD_PIN_NOT_SET")
        if (pin or "").strip() != school["pin"]:
            raise ApiError(403, "INVALID_PIN")
        return school

    @staticmethod
    def class_of(school, class_id):
        for c in school["classes"]:
            if c["id"] == class_id:
                return c
        raise ApiError(404, "CLASS_NOT_FOUND")

    def holder(self, class_id):
        return next((d for d in self.devices.values() if d["class_id"] == class_id), None)

    def device(self, headers):
        auth = headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        if token not in self.tokens:
            raise ApiError(401, "UNAUTHORIZED")
        device = self.devices.get(self.tokens[token])
        if device is None or headers.get("X-Board-Device-ID", device["id"]) != device["id"]:
            raise ApiError(404, "BOARD_NOT_FOUND")
        return device

    def scope_classes(self, device):
        if device["watch_kind"] == "group":
            group = next(g for g in device["school"]["groups"] if g["id"] == device["watch_id"])
            return set(group["class_ids"])
        return {device["class_id"]}

    def class_name(self, school, class_id):
        return next((c["name"] for c in school["classes"] if c["id"] == class_id), "")


def hours_of(school):
    h = school["hours"]
    now = datetime.datetime.now(ISTANBUL).strftime("%H:%M")
    return dict(h, in_window=bool(h["is_active"]) and h["open_time"] <= now <= h["close_time"])


def handle(state, method, path, query, body, headers):
    q = lambda name: query.get(name, [""])[0]
    if method == "GET" and path == "/health":
        return {"ok": True}
    if method == "GET" and path == API + "/resolve":
        s = state.school(q("code"))
        return {"school": {"id": s["id"], "name": s["name"], "code": s["code"]}}
    if method == "GET" and path == API + "/classes":
        s = state.school_with_pin(q("school_code"), q("pin"))
        return {"classes": [{"id": c["id"], "name": c["name"], "occupied": state.holder(c["id"]) is not None}
                            for c in s["classes"]]}
    if method == "GET" and path == API + "/day-hours":
        return {"hours": hours_of(state.school(q("school_code")))}
    if method == "POST" and path == API + "/unlock":
        s = state.school_with_pin(body.get("school_code"), body.get("pin"))
        c = state.class_of(s, body.get("class_id"))
        taken = state.holder(c["id"])
        if taken is not None:
            del state.devices[taken["id"]]
        device = {"id": state.new_id("d"), "school": s, "class_id": c["id"], "fcm_token": body.get("fcm_token", ""),
                  "watch_kind": "class", "watch_id": c["id"]}
        token = secrets.token_hex(16)
        state.devices[device["id"]] = device
        state.tokens[token] = device["id"]
        return {"device": {"id": device["id"], "school_id": s["id"], "class_id": c["id"]}, "access_token": token}
    if method == "GET" and path == API + "/release":
        r = state.release
        newer = r is not None and r["version_code"] > int(q("version_code") or 0)
        return dict(r or {}, update=newer)
    if method == "POST" and path == "/parent/calls":
        s = state.school(body.get("school_code"))
        c = state.class_of(s, body.get("class_id"))
        call = {"id": state.new_id("k"), "school": s, "student_id": body.get("student_id") or state.new_id("st"),
                "class_id": c["id"], "student_name": body.get("student_name", ""), "photo_url": body.get("photo_url", ""),
                "gender_code": body.get("gender_code", ""), "status": body.get("status", "CAGRILDI")}
        state.calls.append(call)
        return {"call": {"id": call["id"], "status": call["status"]}}
    if method == "POST" and path == "/parent/release":
        state.release = {"version_code": int(body["version_code"]), "version_name": body.get("version_name", ""),
                         "apk_url": body.get("apk_url", ""), "notes": body.get("notes", "")}
        return {"release": state.release}
    if method == "GET" and path == "/parent/devices":
        return {"devices": [{"id": d["id"], "school_id": d["school"]["id"], "class_id": d["class_id"],
                             "fcm_token": d["fcm_token"]} for d in state.devices.values()]}

    # Everything below is the board's own, behind its access token.
    device = state.device(headers)
    school = device["school"]
    if method == "GET" and path == API + "/calls/active":
        scope = state.scope_classes(device)
        h = school["hours"]
        return {
            "calls": [{"id": k["id"], "student_id": k["student_id"], "class_id": k["class_id"], "status": k["status"],
                       "student_name": k["student_name"], "class_name": state.class_name(school, k["class_id"]),
                       "photo_url": k["photo_url"], "gender_code": k["gender_code"]}
                      for k in state.calls if k["school"] is school and k["class_id"] in scope
                      and k["status"] != "DISPATCHED"],
            "board_release_code": state.release["version_code"] if state.release else 0,
            "call_start": h["open_time"],
            "call_end": h["close_time"],
        }
    if method == "PUT" and path.startswith(API + "/calls/") and path.endswith("/dispatch"):
        call_id = path[len(API + "/calls/"):-len("/dispatch")]
        call = next((k for k in state.calls if k["id"] == call_id and k["school"] is school), None)
        if call is None:
            raise ApiError(404, "CALL_NOT_FOUND")
        call["status"] = "DISPATCHED"
        return {"ok": True}
    if method == "GET" and path == API + "/watch":
        group = next((g for g in school["groups"] if g["id"] == device["watch_id"]), None)
        own = state.class_name(school, device["class_id"])
        return {"watch": {
            "class_id": device["class_id"], "class_name": own, "watch_kind": device["watch_kind"],
            "watch_id": device["watch_id"], "watch_name": group["name"] if device["watch_kind"] == "group" else own,
            "groups": [{"id": g["id"], "name": g["name"]} for g in school["groups"] if device["class_id"] in g["class_ids"]],
        }}
    if method == "PUT" and path == API + "/watch":
        kind, scope_id = body.get("scope_kind"), body.get("scope_id")
        if kind == "class" and scope_id == device["class_id"]:
            pass
        elif kind == "group" and any(g["id"] == scope_id and device["class_id"] in g["class_ids"] for g in school["groups"]):
            pass
        else:
            raise ApiError(400, "INVALID_SCOPE")
        device["watch_kind"], device["watch_id"] = kind, scope_id
        return {"ok": True}
    if method == "PUT" and path == API + "/fcm-token":
        device["fcm_token"] = body.get("fcm_token", "")
        return {"ok": True}
    if method == "DELETE" and path == API + "/me":
        del state.devices[device["id"]]
        return {"ok": True}
    raise ApiError(404, "NOT_FOUND")


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, method):
            url = urlparse(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if length else {}
                with state.lock:
                    status, payload = 200, handle(state, method, url.path, parse_qs(url.query), body, self.headers)
            except ApiError as e:
                status, payload = e.status, {"error": e.code, "detail": e.code}
            except (ValueError, KeyError) as e:
                status, payload = 400, {"error": "BAD_REQUEST", "detail": str(e)}
            data = json.dumps(payload, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.answer("GET")

        def do_POST(self):
            self.answer("POST")

        def do_PUT(self):
            self.answer("PUT")

        def do_DELETE(self):
            self.answer("DELETE")

    return Handler


def main():
    port = int(sys.argv[1])
    seed_path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
    with open(seed_path, encoding="utf-8") as f:
        state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(state))
    print(f"call service stand-in on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
