#!/usr/bin/env python3
"""ask_hook.py — run by Claude Code's hooks, it writes the session's messages for answer.py:
the user's prompts (UserPromptSubmit), Claude's replies (Stop, read from the transcript) and its
questions (PreToolUse of AskUserQuestion, as ##VA_ASK## + JSON). Claude is started by start.sh with
JARVIS_SESSION set; other Claude sessions are left alone.
ask_hook.py --install registers it in ~/.claude/settings.json."""
import fcntl
import json
import os
import sys

HOOKS = {"UserPromptSubmit": None, "Stop": None, "PreToolUse": "AskUserQuestion"}
MARK = "##VA_ASK##"


def install():
    path = os.path.expanduser("~/.claude/settings.json")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    try:
        with open(path, encoding="utf-8") as f:
            settings = json.load(f)
    except (FileNotFoundError, ValueError):
        settings = {}
    command = "python3 " + os.path.abspath(__file__)
    hooks = settings.setdefault("hooks", {})
    for event, matcher in HOOKS.items():
        groups = hooks.setdefault(event, [])
        if any(h.get("command") == command for g in groups for h in g.get("hooks", [])):
            continue
        group = {"hooks": [{"type": "command", "command": command}]}
        if matcher:
            group["matcher"] = matcher
        groups.append(group)
    with open(path + ".new", "w", encoding="utf-8") as f:
        json.dump(settings, f, indent=2, ensure_ascii=False)
    os.replace(path + ".new", path)


def write(session, text, mine):
    path = os.path.expanduser("~/.jarvis/sessions/%s.jsonl" % session)
    with open(path, "a+", encoding="utf-8") as f:
        fcntl.flock(f, fcntl.LOCK_EX)
        f.seek(0)
        n = sum(1 for _ in f) + 1
        f.write(json.dumps({"n": n, "text": text, "mine": mine}, ensure_ascii=False) + "\n")


def last_reply(transcript):
    """The text of Claude's messages after the last prompt of the user."""
    parts = []
    try:
        with open(transcript, encoding="utf-8") as f:
            for line in f:
                try:
                    entry = json.loads(line)
                except ValueError:
                    continue
                message = entry.get("message") or {}
                content = message.get("content")
                if entry.get("type") == "user" and (isinstance(content, str) or any(
                        c.get("type") == "text" for c in content or [] if isinstance(c, dict))):
                    parts = []
                elif entry.get("type") == "assistant" and isinstance(content, list):
                    parts += [c.get("text", "") for c in content if isinstance(c, dict) and c.get("type") == "text"]
    except OSError:
        return ""
    return "\n\n".join(p.strip() for p in parts if p.strip())


def ask(tool_input):
    qs = [{"question": q.get("question", ""),
           "options": [{"label": o.get("label", "")} for o in q.get("options", [])],
           "multi": bool(q.get("multiSelect"))} for q in tool_input.get("questions", [])]
    return MARK + json.dumps({"questions": qs}, ensure_ascii=False)


def main():
    if sys.argv[1:] == ["--install"]:
        install()
        return 0
    session = os.environ.get("JARVIS_SESSION", "")
    if not session:
        return 0
    event = json.load(sys.stdin)
    name = event.get("hook_event_name")
    if name == "UserPromptSubmit":
        write(session, event.get("prompt", ""), True)
    elif name == "PreToolUse" and event.get("tool_name") == "AskUserQuestion":
        write(session, ask(event.get("tool_input") or {}), False)
    elif name == "Stop":
        text = last_reply(event.get("transcript_path", ""))
        if text:
            write(session, text, False)
    return 0


if __name__ == "__main__":
    sys.exit(main())
