#!/usr/bin/env bash
# アプリの起動: ローカルのparse-serverを起動し、ランチャーの画面をRobolectricで開いてtarget/start.pngに書き出す
set -euo pipefail
cd "$(dirname "$0")/.."
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || bash backend/start.sh
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
