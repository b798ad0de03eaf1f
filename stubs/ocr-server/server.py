# Stand-in for the text-recognition web service the app's OcrTask calls (R.string.ocr_service_url):
# answers POST .../images:annotate with the text Debian's tesseract reads from each request's image.
import base64
import json
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def recognise(request):
    image = base64.b64decode(request["image"]["content"])
    with tempfile.NamedTemporaryFile(suffix=".jpg") as f:
        f.write(image)
        f.flush()
        run = subprocess.run(["tesseract", f.name, "stdout"], capture_output=True)
    if run.returncode != 0:
        return {"error": {"code": 3, "message": run.stderr.decode(errors="replace").strip()}}
    text = run.stdout.decode().strip()
    if not text:
        return {}
    text += "\n"
    return {"textAnnotations": [{"description": text}], "fullTextAnnotation": {"text": text}}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.split("?")[0].endswith("/images:annotate"):
            return self.reply(404, {"error": {"code": 404, "message": "not found"}})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            responses = [recognise(r) for r in body["requests"]]
        except (ValueError, KeyError, TypeError) as e:
            return self.reply(400, {"error": {"code": 400, "message": "bad request: %s" % e}})
        self.reply(200, {"responses": responses})

    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8732
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
