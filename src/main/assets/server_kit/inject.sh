#!/bin/sh
# inject.sh SESSION — the forced command of the phone's inject key. Standard input is text to type
# into Claude and send, or a control: ##VA_CTL##screen, ##VA_CTL##text:BASE64 (typed, not sent),
# ##VA_CTL##key:NAME, ##VA_CTL##restart.
S="$1"
case "$S" in ''|*[!A-Za-z0-9_.-]*) echo "bad session name" >&2; exit 2;; esac
T="=$S:"
IN=$(cat)
running() { tmux has-session -t "=$S" 2>/dev/null; }
case "$IN" in
    '##VA_CTL##screen')
        if running; then tmux capture-pane -p -t "$T"; else echo "Claude не запущен — нажмите «Перезапустить»."; fi ;;
    '##VA_CTL##restart')
        tmux kill-session -t "=$S" 2>/dev/null
        exec "$HOME/.jarvis/start.sh" "$S" ;;
    '##VA_CTL##text:'*)
        running || { echo "Claude не запущен" >&2; exit 1; }
        TEXT=$(printf '%s' "${IN#\#\#VA_CTL\#\#text:}" | base64 -d) || exit 2
        tmux send-keys -t "$T" -l -- "$TEXT" ;;
    '##VA_CTL##key:'*)
        running || { echo "Claude не запущен" >&2; exit 1; }
        K="${IN#\#\#VA_CTL\#\#key:}"
        case "$K" in Enter|Tab|BTab|Escape|Up|Down|Left|Right|Space|BSpace) ;; *) echo "unknown key $K" >&2; exit 2;; esac
        tmux send-keys -t "$T" "$K" ;;
    '##VA_CTL##'*)
        echo "unknown control" >&2; exit 2 ;;
    *)
        running || { echo "Claude не запущен" >&2; exit 1; }
        tmux send-keys -t "$T" -l -- "$IN"
        # a pause, so that Claude takes Enter as sending rather than as part of a paste
        sleep 0.3
        tmux send-keys -t "$T" Enter ;;
esac
