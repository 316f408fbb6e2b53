#!/usr/bin/env python3
"""Stand-in for the Renvalin site's web server and its high-score cgi-bin scripts.

The real site serves the applet's codebase and runs two Perl scripts,
jeghitable.pl and jeghitablerollover.pl, which are not part of this project.
This replacement serves the files under a document root and does the work of
those two scripts on the score files there.

Usage: python3 stubs/hiscore_server.py [DOCUMENT_ROOT]   (default: htdocs)
It listens on 127.0.0.1 port 80, the port the engine's callServer always uses.
"""
import functools
import http.server
import os
import shutil
import sys
import time
from urllib.parse import unquote, urlsplit


def read_table(path):
    with open(path) as f:
        return [line.rstrip("\r\n") for line in f if line.strip()]


def insert_score(path, score, order, name):
    """jeghitable.pl: insert score and name into the table, keeping its length."""
    lines = read_table(path)
    score = int(score)
    index = 0
    for line in lines:
        other = int(line.split(",", 1)[0])
        if (score > other) if order == "desc" else (score < other):
            break
        index += 1
    lines.insert(index, "%d,%s" % (score, name))
    with open(path, "w") as f:
        f.write("".join(line + "\n" for line in lines[:-1]))


def rollover(stamp, hours, table, default):
    """jeghitablerollover.pl: reset the table to its default once the period is over."""
    now = time.time()
    try:
        with open(stamp) as f:
            last = float(f.read().strip() or 0)
    except OSError:
        last = None
    if last is None or now - last > float(hours) * 3600:
        shutil.copyfile(default, table)
        with open(stamp, "w") as f:
            f.write("%d\n" % now)


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        scripts = {"/cgi-bin/jeghitable.pl": (insert_score, (0,)),
                   "/cgi-bin/jeghitablerollover.pl": (rollover, (0, 2, 3))}
        if url.path not in scripts:
            return super().do_GET()
        action, paths = scripts[url.path]
        args = unquote(url.query).split(",")
        # file arguments are relative to cgi-bin, the document root's sibling
        cgi_bin = os.path.join(os.path.dirname(os.path.abspath(self.directory)), "cgi-bin")
        for i in paths:
            args[i] = os.path.normpath(os.path.join(cgi_bin, args[i]))
        try:
            action(*args)
            status, body = 200, b"OK\n"
        except (OSError, ValueError, TypeError) as error:
            status, body = 500, ("ERROR %s\n" % error).encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    root = sys.argv[1] if len(sys.argv) > 1 else "htdocs"
    handler = functools.partial(Handler, directory=root)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 80), handler)
    print("serving %s on http://localhost/" % os.path.abspath(root), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
