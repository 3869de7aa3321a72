#!/bin/sh
# start.sh SESSION — starts Claude for SESSION in tmux, from ~/.jarvis/sessions/SESSION.conf
# (WORKDIR, CLAUDE, CLAUDE_ARGS). A session already running is left as it is.
S="$1"
case "$S" in ''|*[!A-Za-z0-9_.-]*) echo "bad session name" >&2; exit 2;; esac
CONF="$HOME/.jarvis/sessions/$S.conf"
[ -f "$CONF" ] || { echo "no $CONF" >&2; exit 2; }
. "$CONF"
export PATH="$HOME/.local/bin:$HOME/.npm-global/bin:$PATH"
tmux has-session -t "=$S" 2>/dev/null && exit 0
# JARVIS_SESSION tells ask_hook.py, run by Claude's hooks, which session it writes to.
tmux new-session -d -s "$S" -x 120 -y 40 -c "$WORKDIR" "JARVIS_SESSION=$S exec '$CLAUDE' $CLAUDE_ARGS"
sleep 1
tmux has-session -t "=$S" 2>/dev/null || { echo "Claude exited at once" >&2; exit 1; }
