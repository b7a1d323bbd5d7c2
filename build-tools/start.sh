#!/usr/bin/env bash
# Start commands, run from anywhere in the repository (as root: the stand-in servers bind 127.0.0.1:443).
#   bash build-tools/start.sh app [ru|uk|pl|en|de]  the app's MainActivity with the stand-in servers;
#                                                   PNG: 001_dratavio/target/start-app.png
#   bash build-tools/start.sh demo a|b              DemoActivity as demo package com.dratavio.plus.fixture.a / .b;
#                                                   PNG: 002_fixture/target/start-demo-a.png / -b.png
# Each builds what it needs, runs the Robolectric host (StartApp / StartDemo), prints the visible
# texts of the screen and the PNG's path.
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-} ${2:-}" in
app\ | app\ ru | app\ uk | app\ pl | app\ en | app\ de)
    mvn -B -q verify -pl 001_dratavio -am -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
        -Dstart.language="${2:-}" -Dstart.png="$PWD/001_dratavio/target/start-app.png" ;;
demo\ a | demo\ b)
    # The demo APK the build made is the manifest and resources Robolectric loads: its
    # test_config comes first on the class path, before the fixture's own.
    mvn -B -q -DskipTests package dependency:build-classpath -pl 002_fixture,001_dratavio -am \
        -Dmdep.outputFile=target/classpath.txt
    config=002_fixture/target/start-$2
    mkdir -p "$config/com/android/tools"
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dratavio.plus.fixture\n' \
        "$PWD/002_fixture/src/main/AndroidManifest.xml" "$PWD/001_dratavio/target/kit/dratavio-test-$2.apk" \
        > "$config/com/android/tools/test_config.properties"
    java -Drobolectric.usePreinstrumentedJars=false -Dstart.png="$PWD/002_fixture/target/start-demo-$2.png" \
        -cp "$config:002_fixture/target/test-classes:002_fixture/target/classes:002_fixture/target/monitor/classes.jar:$(cat 002_fixture/target/classpath.txt)" \
        org.junit.runner.JUnitCore com.dratavio.plus.fixture.StartDemo ;;
*)
    echo "usage: bash build-tools/start.sh app [ru|uk|pl|en|de] | demo a|b" >&2
    exit 2 ;;
esac
