#!/usr/bin/env python3
"""Stand-in for the music server that the playlists' track URLs name: a small static HTTP server
on localhost serving the placeholder tones in stubs/music (audio/x-wav).

Usage: python3 stubs/music_server.py        (port from MUSIC_SERVER_PORT, default 8765)
"""
import functools
import http.server
import os

port = int(os.environ.get("MUSIC_SERVER_PORT", "8765"))
folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "music")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
with http.server.ThreadingHTTPServer(("127.0.0.1", port), handler) as server:
    print(f"Serving {folder} on http://localhost:{port}/")
    server.serve_forever()
