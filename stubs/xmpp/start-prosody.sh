#!/bin/bash
# Starts Debian's prosody (apt-get install prosody) in the background with stubs/xmpp/prosody.cfg.lua:
# the chat server for tests and local runs (127.0.0.1:15222, virtual host "localhost").
# Data and log go to <project>/target/xmpp (or $TTT_XMPP_DIR); the pid is written to
# <dir>/prosody.pid. $TTT_XMPP_PORT overrides the port (the same variables go to prosodyctl). Stop: kill "$(cat target/xmpp/prosody.pid)".
# Usage: stubs/xmpp/start-prosody.sh        (waits until the port accepts connections)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${TTT_XMPP_DIR:-$HERE/../../target/xmpp}
mkdir -p "$DIR/data"
DIR=$(cd "$DIR" && pwd)
export TTT_XMPP_DIR="$DIR"
PORT=${TTT_XMPP_PORT:-15222}
prosody -F --config "$HERE/prosody.cfg.lua" > "$DIR/stdout.log" 2>&1 &
echo $! > "$DIR/prosody.pid"
# wait up to 10 s for the client port
i=0
while [ $i -lt 100 ]; do
	if (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then
		echo "prosody started, pid $(cat "$DIR/prosody.pid")"
		exit 0
	fi
	if ! kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
		echo "prosody exited:" >&2; cat "$DIR/stdout.log" "$DIR/prosody.err" >&2 2>/dev/null; exit 1
	fi
	i=$((i + 1)); sleep 0.1
done
echo "prosody did not open port $PORT" >&2
exit 1
