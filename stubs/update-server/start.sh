#!/bin/sh
# Stand-in for the app's update server: serves lastVersion.json and the files it lists as
# static files on 127.0.0.1:8731 (the app's update_server_url setting).
exec /usr/bin/python3 -m http.server 8731 --bind 127.0.0.1 --directory "$(dirname "$0")/files"
