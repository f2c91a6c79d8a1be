#!/usr/bin/env bash
# Runs a command (e.g. mvn -B test) beside a loopback Samba server that serves src/test/share as the share
# "photos", and stops the server afterwards. Settings, read by the tests from the environment:
# SMB_PORT (default 4450), SMB_USER (default: this unix user) and SMB_PASSWORD (default smb-test-password).
set -euo pipefail
export SMB_HOST=127.0.0.1 SMB_SHARE=photos SMB_PORT=${SMB_PORT:-4450}
export SMB_USER=${SMB_USER:-$(id -un)} SMB_PASSWORD=${SMB_PASSWORD:-smb-test-password}
dir=$(mktemp -d); export SMB_ROOT=$dir/share
trap 'rm -rf "$dir"' EXIT
mkdir -p "$dir"/{private,lock,state,cache,pid,ncalrpc}
cp -r src/test/share "$SMB_ROOT"
# A file of more than three 64 KiB chunks, for the range reads of the advanced test.
seq 1 40000 > "$SMB_ROOT/docs/numbers.txt"
chmod -R a+rX "$dir"
cat > "$dir/smb.conf" <<CONF
[global]
  smb ports = $SMB_PORT
  interfaces = 127.0.0.1
  bind interfaces only = yes
  disable netbios = yes
  private dir = $dir/private
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  pid directory = $dir/pid
  ncalrpc dir = $dir/ncalrpc
  log file = $dir/smbd.log
  map to guest = Bad User
  # smbj fails on a blank (guest) username against SMB 3 dialects.
  server max protocol = SMB2_10
[$SMB_SHARE]
  path = $SMB_ROOT
  read only = yes
  guest ok = yes
CONF
printf '%s\n%s\n' "$SMB_PASSWORD" "$SMB_PASSWORD" | smbpasswd -c "$dir/smb.conf" -s -a "$SMB_USER" > /dev/null
# In its own session: smbd signals its whole process group when it stops.
setsid smbd --foreground --no-process-group -s "$dir/smb.conf" &
server=$!
trap 'kill "$server" 2>/dev/null || true; wait "$server" 2>/dev/null || true; rm -rf "$dir"' EXIT
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$SMB_PORT") 2>/dev/null && break; sleep 0.2; done
"$@"
