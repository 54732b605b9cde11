#!/usr/bin/env bash
# テスト一式: 足りないDebianパッケージを入れ、ローカルのparse-serverを起動し、ビルドして全テストを実行する
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
for p in aapt android-framework-res unzip; do dpkg -s "$p" >/dev/null 2>&1 || need+=("$p"); done
if [ ${#need[@]} -gt 0 ]; then apt-get update -qq && apt-get install -y -qq "${need[@]}"; fi
bash backend/start.sh
mvn -B test
