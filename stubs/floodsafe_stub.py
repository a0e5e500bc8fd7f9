#!/usr/bin/env python3
"""Stand-in for FloodSafe Nepal's data servers: the data API and Open-Meteo's forecast endpoint.

Not the real services. Every answer is taken from a JSON data file (see sample-data.json):
    python3 stubs/floodsafe_stub.py PORT DATA.json
then run the app with -Dfloodsafe.api=http://127.0.0.1:PORT/api/
and -Dfloodsafe.weather=http://127.0.0.1:PORT/v1/forecast.
"""
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def nearest(rows, lat, lon):
    """The row whose lat/lon lies closest to the point, by distance on the ground."""
    def km(r):
        dx = (r["lon"] - lon) * math.cos(math.radians(lat))
        return math.hypot(dx, r["lat"] - lat)
    return min(rows, key=km) if rows else None


def floats(text):
    return [float(x) for x in text.split(",") if x.strip()]


def answer(data, path, query):
    """(status, body) for one request; None body means 404."""
    one = lambda k: query.get(k, [""])[0]
    if path == "/api/floodsafe-station-details":
        if one("kind") == "stations":
            return {"stations": data.get("stations", [])}
        if one("kind") == "hero":
            point = nearest(data.get("forecasts", []), float(one("lat")), float(one("lon")))
            return {"rainfall": point["rainfall"], "flow": point["flow"]} if point else {"rainfall": [], "flow": []}
    if path == "/api/floodsafe-dhm-stations" and one("kind") == "rain":
        return {"items": data.get("rain", [])}
    if path == "/api/floodsafe-official-weather":
        return {"items": data.get("notices", [])}
    if path == "/api/floodsafe-live-feeds" and one("kind") in ("quake", "news"):
        return {"items": data.get("quakes" if one("kind") == "quake" else "news", [])}
    if path == "/api/floodsafe-remote-config":
        return {"faq": data.get("faq", [])}
    if path == "/v1/forecast":
        lats, lons = floats(one("latitude")), floats(one("longitude"))
        if not lats or len(lats) != len(lons):
            return None
        rows = []
        for lat, lon in zip(lats, lons):
            sample = nearest(data.get("weather", []), lat, lon)
            rows.append({"latitude": lat, "longitude": lon, "timezone": "Asia/Kathmandu",
                         "current": dict(sample["current"]) if sample else {}})
        return rows[0] if len(rows) == 1 else rows
    return None


def main():
    port, data_file = int(sys.argv[1]), sys.argv[2]
    with open(data_file, encoding="utf-8") as f:
        data = json.load(f)

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def do_GET(self):
            url = urlparse(self.path)
            try:
                body = answer(data, url.path, parse_qs(url.query))
            except (ValueError, KeyError):
                body = None
            raw = json.dumps(body if body is not None else {"error": "not found"}, ensure_ascii=False).encode("utf-8")
            self.send_response(200 if body is not None else 404)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("FloodSafe stub on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
