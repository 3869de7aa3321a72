#!/bin/sh
# Sets up the test server for the phone's own-server jobs: Debian's real OpenSSH server on
# 127.0.0.1 port 2222, the user jarvis (password jarvis-test) with tmux and python3, and the
# Claude Code stand-in (stubs/claude) as that user's ~/.local/bin/claude; the user's own key in
# target/jarvis_key. Run as root.
set -e
cd "$(dirname "$0")"
command -v sshd >/dev/null && command -v tmux >/dev/null && [ -x /usr/bin/python3 ] ||
    { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server tmux python3 >/dev/null; }
id jarvis >/dev/null 2>&1 || useradd -m -s /bin/bash jarvis
echo 'jarvis:jarvis-test' | chpasswd
install -d -o jarvis -g jarvis /home/jarvis/.local /home/jarvis/.local/bin
install -o jarvis -g jarvis -m 755 claude /home/jarvis/.local/bin/claude
ssh-keygen -A >/dev/null
# the user's own key, protected by the phrase "secret", for logging in by key: target/jarvis_key
mkdir -p ../target
[ -f ../target/jarvis_key ] || ssh-keygen -q -t ed25519 -N secret -C jarvis-test -f ../target/jarvis_key
install -d -o jarvis -g jarvis -m 700 /home/jarvis/.ssh
touch /home/jarvis/.ssh/authorized_keys
grep -qF "$(cat ../target/jarvis_key.pub)" /home/jarvis/.ssh/authorized_keys || cat ../target/jarvis_key.pub >> /home/jarvis/.ssh/authorized_keys
chown jarvis:jarvis /home/jarvis/.ssh/authorized_keys
chmod 600 /home/jarvis/.ssh/authorized_keys
mkdir -p /run/sshd
cat > /etc/ssh/sshd_config_jarvis <<'CONF'
Port 2222
ListenAddress 127.0.0.1
HostKey /etc/ssh/ssh_host_ed25519_key
HostKey /etc/ssh/ssh_host_rsa_key
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
UsePAM yes
PidFile /run/sshd-jarvis.pid
CONF
[ -f /run/sshd-jarvis.pid ] && kill "$(cat /run/sshd-jarvis.pid)" 2>/dev/null && sleep 0.5 || true
/usr/sbin/sshd -f /etc/ssh/sshd_config_jarvis
echo "sshd: jarvis@127.0.0.1:2222 (password jarvis-test)"
