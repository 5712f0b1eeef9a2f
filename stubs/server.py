#!/usr/bin/env python3
"""Stand-in for the app's backend. Answers from data.json: /posts?page=N (10 posts a page), /more,
/detail?id=N (the posts after N), /youtube?id=V (a video's formats, for the YouTubeExtractor stand-in).
Paths become URLs on the address asked. Start: python3 stubs/server.py [port] (8080)."""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
PAGE = 10


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = dict(parse_qsl(url.query))
        host = "http://" + self.headers["Host"]
        posts = [{"id": i + 1, "post_title": title, "post_status": status,
                  "post_content": host + content if content.startswith("/") else content}
                 for i, (title, status, content) in enumerate(DATA["posts"])]
        try:
            if url.path == "/posts":
                page = int(query.get("page", 1))
                body = {"data": posts[(page - 1) * PAGE:page * PAGE] if page > 0 else []}
            elif url.path == "/more":
                body = {"data": DATA["more"]}
            elif url.path == "/detail" and 0 < int(query["id"]) <= len(posts):
                post_id = int(query["id"])
                body = {"item": (posts[post_id:] + posts[:post_id - 1])[:12]}
            elif url.path == "/youtube" and query.get("id") in DATA["youtube"]:
                video = query["id"]
                body = {"formats": [{"itag": itag, "url": f"{host}/media/{video}-{itag}.mp4"}
                                    for itag in DATA["youtube"][video]]}
            else:
                return self.send_error(404)
        except (KeyError, ValueError):
            return self.send_error(400)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"stub server on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
