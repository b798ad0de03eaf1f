#!/bin/sh
# Stand-in for the app's text-recognition service: recognises text with tesseract (apt package
# tesseract-ocr) on 127.0.0.1:8732 (the app's ocr_service_url setting).
exec /usr/bin/python3 "$(dirname "$0")/server.py" 8732
