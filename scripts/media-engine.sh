#!/bin/bash
# Installs the programs the media engine runs (Debian's exiftool, ghostscript, mupdf-tools, dcraw,
# ffmpeg, imagemagick) if needed, and lays out <server home>/applications/media-engine/Bin (server
# home: the argument, else run/) as the code looks for them: the Debian programs, and
# stubs/media-engine/media-engine-tools for the native programs no registry serves.
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
BIN=${1:-$ROOT/run}/applications/media-engine/Bin

# installed unless each package is (a program of the same name elsewhere on PATH does not count)
PACKAGES="libimage-exiftool-perl ghostscript mupdf-tools dcraw ffmpeg imagemagick file"
if dpkg-query -W -f='${db:Status-Status}\n' $PACKAGES 2>&1 | grep -qvx installed; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PACKAGES >/dev/null
fi

TOOLS=$ROOT/stubs/media-engine/media-engine-tools
mkdir -p "$BIN"/{gs,dcraw,dalveza,portfolio-file-processor,quicktime-imager,dng-writer}
ln -sfn /usr/bin/gs "$BIN/gs/gs"
ln -sfn /usr/bin/dcraw "$BIN/dcraw/dcraw"
ln -sfn "$TOOLS" "$BIN/mudraw"
for program in dalveza/native-media-processor portfolio-file-processor/portfolio-file-processor \
    quicktime-imager/quicktime-imager dng-writer/dng-writer; do
  ln -sfn "$TOOLS" "$BIN/$program"
done
cp data/media-engine/*.properties "$BIN/"
