#!/usr/bin/env bash
# Builds the engine stand-in (mm_engine_stub.c) for this machine into the folder given, under
# every library name that the app loads: the stand-in itself as libmm_native_impl.so, and an empty
# library for each name that mm_flake_activity.load_depend_library() loads.
set -euo pipefail
out=$1
java_home=$2
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libmm_native_impl.so" "$here/mm_engine_stub.c" -lpthread
echo 'int mm_engine_stub_empty;' > "$out/empty.c"
gcc -shared -fPIC -o "$out/libempty.so" "$out/empty.c"
for name in $(grep -o 'load_library("[^"]*")' "$here/../../src/main/java/org/mm/flake/mm_flake_activity.java" | cut -d'"' -f2); do
    cp "$out/libempty.so" "$out/lib$name.so"
done
