#!/usr/bin/env python3
"""Content server stand-in: serves on localhost:8000 what the app's playlists point at.

It stands in for the remote hosts of the app's content: the remote audio files and the podcast
feed under stubs/content/, and a live audio stream (/live, an endless 8 kHz WAV tone) with its
stream server's status page (/7.html: currentlisteners,status,peaklisteners,maxlisteners,
uniquelisteners,bitrate,songtitle).

    python3 stubs/content_server.py [port]
"""
import functools
import http.server
import math
import os
import sys
import threading

RATE = 8000
SONG_TITLE = "Sine, 440 Hz"


class Handler(http.server.SimpleHTTPRequestHandler):
    listeners = 0
    peak = 0
    unique = 0
    lock = threading.Lock()

    def do_GET(self):
        if self.path == "/7.html":
            self.status_page()
        elif self.path == "/live":
            self.live_stream()
        else:
            super().do_GET()

    def status_page(self):
        with Handler.lock:
            line = "%d,1,%d,32,%d,64,%s" % (Handler.listeners, Handler.peak, Handler.unique, SONG_TITLE)
        body = ("<html><body>%s</body></html>" % line).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def live_stream(self):
        with Handler.lock:
            Handler.listeners += 1
            Handler.unique += 1
            Handler.peak = max(Handler.peak, Handler.listeners)
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/x-wav")
            self.end_headers()
            # A WAV header with the largest size, then the tone for as long as the client listens.
            header = (b"RIFF" + (0xFFFFFFFF - 8).to_bytes(4, "little") + b"WAVEfmt "
                      + (16).to_bytes(4, "little") + (1).to_bytes(2, "little") + (1).to_bytes(2, "little")
                      + RATE.to_bytes(4, "little") + RATE.to_bytes(4, "little") + (1).to_bytes(2, "little")
                      + (8).to_bytes(2, "little") + b"data" + (0xFFFFFFFF - 44).to_bytes(4, "little"))
            self.wfile.write(header)
            second = bytes(int(128 + 100 * math.sin(2 * math.pi * 440 * i / RATE)) for i in range(RATE))
            while True:
                self.wfile.write(second)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with Handler.lock:
                Handler.listeners -= 1


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "content")
    handler = functools.partial(Handler, directory=root)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("Serving %s on http://localhost:%d/" % (root, port))
    server.serve_forever()


if __name__ == "__main__":
    main()
