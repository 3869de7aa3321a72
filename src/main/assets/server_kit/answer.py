#!/usr/bin/env python3
"""answer.py SESSION — the forced command of the phone's watch key: no input; prints the session's
recent messages as JSON: {"running": bool, "messages": [{"n", "text", "mine"}]}, n growing.
The messages are written by ask_hook.py from Claude's hooks."""
import json
import os
import re
import subprocess
import sys

KEEP = 60


def main():
    s = sys.argv[1] if len(sys.argv) > 1 else ""
    if not re.fullmatch(r"[A-Za-z0-9_.-]+", s):
        print("bad session name", file=sys.stderr)
        return 2
    log = os.path.expanduser("~/.jarvis/sessions/%s.jsonl" % s)
    messages = []
    try:
        with open(log, encoding="utf-8") as f:
            for line in f:
                try:
                    messages.append(json.loads(line))
                except ValueError:
                    pass
    except FileNotFoundError:
        pass
    running = subprocess.run(["tmux", "has-session", "-t", "=" + s],
                             stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL).returncode == 0
    json.dump({"running": running, "messages": messages[-KEEP:]}, sys.stdout, ensure_ascii=False)
    return 0


if __name__ == "__main__":
    sys.exit(main())
