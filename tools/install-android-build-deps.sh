#!/usr/bin/env bash
# System packages the Maven build needs (Debian bookworm): aapt v1 (Android 10) and the
# API-29 framework resources it links against; unzip/perl are used by tools/android-res.sh.
# src/main/assets/poiret.ttf is a committed copy of DejaVuSans.ttf.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip perl >/dev/null
aapt version
test -f /usr/share/android-framework-res/framework-res.apk
