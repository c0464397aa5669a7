#!/bin/bash
# Starts the EA Bridge IDE built by `mvn verify` on the workspace folder given as first argument.
# usage: ./ide.sh <workspace-dir> [more Eclipse arguments]
set -e
case "$(uname -m)" in aarch64|arm64) ARCH=aarch64 ;; *) ARCH=x86_64 ;; esac
PROD="$(cd "$(dirname "$0")" && pwd)/releng/com.syvilia.bridges.ea.product/target/products/ea.bridge.ide/linux/gtk/$ARCH"
WS="${1:?usage: $0 <workspace-dir>}"; shift
exec java -Xmx1g -jar "$PROD"/plugins/org.eclipse.equinox.launcher_*.jar -data "$WS" "$@"
