#!/bin/sh
# Stand-in launcher: runs the API explorer generator (the .py file given first) with the endpoint's arguments.
exec python3 "$@"
