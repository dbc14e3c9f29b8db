#!/usr/bin/env python3
"""Stand-in for the content server: makes the sample content and serves it over HTTP.

It replaces the product's content server, which can't be had here. The sample content is made
from the text sources in stubs/sample/ into stubs/content/ (not committed):
  <car>.zip          the car's folder <car>/ with drawables/ (placeholder PNGs) and m2_epub/ with
                     the five English epubs
  <car>_<lang>.zip   the five epubs of one language, for en, de, fr and pl
for the cars q30, qx30 and q60 (the folders of Values). Anything else answers 404.

  python3 stubs/content_server.py [port]      (port 8642, Values.server's default)
"""
import http.server
import os
import struct
import sys
import zipfile
import zlib
from functools import partial

HERE = os.path.dirname(os.path.abspath(__file__))
SAMPLE = os.path.join(HERE, "sample")
OUT = os.path.join(HERE, "content")
LANGS = ["en", "de", "fr", "pl"]
CARS = {"q30": 20, "qx30": 20, "q60": 26}
# warning-light icons by colour: the numbers that CombimeterActivity1/2 and 3 load
COLOURS = {
    "q30": {"r": [2, 5, 6, 7, 8, 9], "y": [1, 3, 4, 6, 10, 13, 15, 16, 18, 20], "grn": [11, 12, 14, 19], "b": [17]},
    "q60": {"r": [2, 3, 10, 11, 22], "y": [1, 4, 5, 6, 7, 8, 9, 12, 14, 17, 18, 20, 21, 24, 26],
            "grn": [13, 15, 16, 23, 25], "b": [19]},
}
COLOURS["qx30"] = COLOURS["q30"]
RGB = {"r": (211, 47, 47), "y": (251, 192, 45), "grn": (56, 142, 60), "b": (25, 118, 210), "grey": (120, 144, 156)}
POPUPS = ["ac_radio", "ac_radio_left", "ac_radio_middle", "ac_radio_right", "combimeter", "drive_mode",
          "infiniti_control", "interior_lights", "start_stop", "steering_wheel_left", "steering_wheel_right",
          "switch_panel", "trip"]


def png(width, height, rgb, circle):
    """A PNG of one solid shape (a disc or a rectangle) on a transparent ground."""
    rows = b""
    for y in range(height):
        row = b"\0"
        for x in range(width):
            dx, dy = (x - width / 2 + 0.5) / (width / 2), (y - height / 2 + 0.5) / (height / 2)
            row += bytes(rgb) + (b"\xff" if not circle or dx * dx + dy * dy <= 1 else b"\0")
        rows += row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def titles(name):
    colour, grey, part = [], [], None
    with open(os.path.join(SAMPLE, name + ".txt"), encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line.startswith("#"):
                part = grey if "grey" in line else colour
            elif line:
                (part if part is not None else colour).append(line)
    return colour, grey


def epub(name, car, lang):
    """The bytes of <name>_<lang>.epub for a car: OEBPS/toc.ncx and a page per entry."""
    colour, grey = titles(name)
    entries = colour[:CARS[car]] + grey if name == "combimeter" else colour
    if lang != "en":
        entries = ["%s %s" % (lang.upper(), t) for t in entries]
    points, pages = "", {}
    for i, title in enumerate(entries):
        page = "page_%d.xhtml" % (i + 1)
        points += ('<navPoint id="p%d" playOrder="%d"><navLabel><text>%s</text></navLabel>'
                   '<content src="%s"/></navPoint>\n' % (i + 1, i + 1, title, page))
        pages[page] = ('<?xml version="1.0" encoding="utf-8"?>\n<html xmlns="http://www.w3.org/1999/xhtml">'
                       '<head><title>%s</title></head><body><h1>%s</h1><p>%s, %s, entry %d of the %s pages.</p>'
                       '</body></html>\n' % (title, title, car.upper(), lang, i, name))
    toc = ('<?xml version="1.0" encoding="utf-8"?>\n<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1">'
           '<docTitle><text>%s</text></docTitle><navMap>\n%s</navMap></ncx>\n' % (name, points))
    path = os.path.join(OUT, "tmp.epub")
    with zipfile.ZipFile(path, "w") as z:
        z.writestr("mimetype", "application/epub+zip")
        z.writestr("OEBPS/toc.ncx", toc)
        for page, html in pages.items():
            z.writestr("OEBPS/" + page, html)
    with open(path, "rb") as f:
        data = f.read()
    os.remove(path)
    return data


def make():
    os.makedirs(OUT, exist_ok=True)
    names = ["homepage", "info", "combimeter", "button", "tyre"]
    for car, count in CARS.items():
        for lang in LANGS:
            with zipfile.ZipFile(os.path.join(OUT, "%s_%s.zip" % (car, lang)), "w") as z:
                for name in names:
                    z.writestr("%s_%s.epub" % (name, lang), epub(name, car, lang))
        with zipfile.ZipFile(os.path.join(OUT, car + ".zip"), "w") as z:
            for name in names:
                z.writestr("%s/m2_epub/%s_en.epub" % (car, name), epub(name, car, "en"))
            for colour, numbers in COLOURS[car].items():
                for n in numbers:
                    z.writestr("%s/drawables/combimeter_%d_%s.png" % (car, n, colour), png(40, 32, RGB[colour], True))
            for n in range(count + 1, count + len(titles("combimeter")[1]) + 1):
                z.writestr("%s/drawables/combimeter_%d_grey.png" % (car, n), png(40, 32, RGB["grey"], True))
            if car == "q60":
                for i, popup in enumerate(POPUPS):
                    shade = (30 + 12 * i, 60 + 8 * i, 90 + 5 * i)
                    z.writestr("%s/drawables/q60_popup_%s.png" % (car, popup), png(300, 180, shade, False))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    make()
    handler = partial(http.server.SimpleHTTPRequestHandler, directory=OUT)
    print("content server stand-in on http://127.0.0.1:%d/ serving %s" % (port, OUT), flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
