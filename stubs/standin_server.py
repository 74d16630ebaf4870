#!/usr/bin/env python3
"""Stand-in server for the app's remote addresses, which can't be had here.

It plays two parts on http://localhost:8000 (another port as the first argument):
- a SHOUTcast-style stream server: /stream sends live WAV audio to each connected listener, cycling
  through the WAV files below, and /7.html shows the status line
  "current,status,peak,max,unique,bitrate,song title", computed from the live connections;
- the podcast feed host: every other path serves the file of that name from stubs/files (the feed
  podcast.xml and the audio that url tracks and the feed's enclosures name).
"""
import glob
import html
import os
import struct
import sys
import threading
import time
import wave
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
MAX_LISTENERS = 32
RATE = 8000  # the files are 8 kHz, 8-bit mono

lock = threading.Lock()
listeners = 0
peak = 0
unique = set()
now_playing = ""


def songs():
    """(title, samples) for each WAV file, the title taken from the file name."""
    for path in sorted(glob.glob(os.path.join(FILES, "*.wav"))):
        with wave.open(path) as w:
            title = os.path.splitext(os.path.basename(path))[0].replace("_", " ").title()
            yield title, w.readframes(w.getnframes())


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=FILES, **kwargs)

    def do_GET(self):
        if self.path == "/7.html":
            self.status_page()
        elif self.path == "/stream":
            self.stream()
        else:
            super().do_GET()

    def status_page(self):
        with lock:
            fields = [listeners, 1, peak, MAX_LISTENERS, len(unique), RATE * 8 // 1000, now_playing]
        body = ("<html><body>%s</body></html>" % html.escape(",".join(map(str, fields)))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        global listeners, peak, now_playing
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", "Stand-in radio")
        self.send_header("icy-br", str(RATE * 8 // 1000))
        self.end_headers()
        with lock:
            listeners += 1
            peak = max(peak, listeners)
            unique.add(self.client_address[0])
        try:
            # A WAV header whose length never ends, then the songs in turn at the real-time rate.
            size = 0x7FFFFFF0
            self.wfile.write(b"RIFF" + struct.pack("<I", size + 36) + b"WAVEfmt "
                             + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
                             + b"data" + struct.pack("<I", size))
            while True:
                for title, samples in songs():
                    with lock:
                        now_playing = title
                    for start in range(0, len(samples), RATE // 4):
                        self.wfile.write(samples[start:start + RATE // 4])
                        time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners -= 1


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print("Stand-in server on http://localhost:%d" % port)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
