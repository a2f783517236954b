#!/bin/bash
# Stand-in for the ubuntu-base root filesystem that the mirrors serve: a small image built
# from this machine's own bash, env, coreutils, grep and their libraries.
# Usage: build-image.sh OUT.tar.gz
set -euo pipefail
out=$1
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
mkdir -p "$dir"/usr/bin "$dir"/etc/apt/sources.list.d "$dir"/{root,tmp,dev,proc,sys}
ln -s usr/bin "$dir/bin"
for tool in bash env uname df tail head cat ls sleep grep; do
    bin=$(command -v "$tool")
    cp -L "$bin" "$dir/usr/bin/$tool"
    for lib in $(ldd "$bin" | grep -o '/[^ ]*'); do
        rel=${lib#/usr}
        top=${rel#/}; top=${top%%/*}
        mkdir -p "$dir/usr$(dirname "$rel")"
        cp -L "$lib" "$dir/usr$rel"
        [ -e "$dir/$top" ] || ln -s "usr/$top" "$dir/$top"
    done
done
ln "$dir/usr/bin/bash" "$dir/usr/bin/rbash"
long=usr/share/aria/a-directory-name-long-enough-that-the-whole-path/goes-past-the-hundred-characters-of-a-tar-header
mkdir -p "$dir/$long"
printf '#!/bin/bash\necho long path\n' > "$dir/$long/hello"
chmod 755 "$dir/$long/hello"
cat > "$dir/etc/os-release" <<'OS'
PRETTY_NAME="Ubuntu 26.04 LTS (stand-in image)"
NAME="Ubuntu"
VERSION_ID="26.04"
VERSION_CODENAME=resolute
ID=ubuntu
OS
cat > "$dir/etc/apt/sources.list.d/ubuntu.sources" <<'SRC'
Types: deb
URIs: http://ports.ubuntu.com/ubuntu-ports/
Suites: resolute resolute-updates resolute-backports
Components: main restricted universe multiverse
Signed-By: /usr/share/keyrings/ubuntu-archive-keyring.gpg
SRC
mkdir -p "$(dirname "$out")"
tar -C "$dir" -czf "$out" .
