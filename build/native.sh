#!/usr/bin/env bash
# Compiles the show mode renderer stand-in (stubs/native) into target/native/libshowmode-lib.so
set -euo pipefail
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    stubs/native/showmode.c -o target/native/libshowmode-lib.so
