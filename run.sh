#!/usr/bin/env bash
# Builds one module with what it needs and starts one of its main classes:
#   ./run.sh MODULE MAIN_CLASS [ARGS...]
set -e
cd "$(dirname "$0")"
jdk=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)
[ -n "$jdk" ] && export JAVA_HOME=$jdk PATH=$jdk/bin:$PATH
module=$1 main=$2
shift 2
mvn -q -B -DskipTests -pl "$module" -am package >&2
exec java -cp "$module/target/classes:$(cat "$module/target/classpath.txt")" "$main" "$@"
