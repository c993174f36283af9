#!/usr/bin/env bash
# The example, from model to running program: builds the library, generates
# the model's sources and schema, loads the schema into PostgreSQL, compiles
# the generated sources with the example's own code and runs it.
set -euo pipefail
cd "$(dirname "$0")"
(cd .. && mvn -B -q compile && mvn -B -q dependency:build-classpath -Dmdep.outputFile=example/build/classpath.txt)
CP="../target/classes:$(cat build/classpath.txt)"
rm -rf build/src build/ui build/classes
java -cp "$CP" persist.generate.Generator build/src build/ui
java -cp "$CP" persist.generate.sql.PostgresGenerator example > build/schema.sql
psql -q -h localhost -U postgres -d test -v ON_ERROR_STOP=1 -c "CREATE SCHEMA IF NOT EXISTS example" -f build/schema.sql
javac -d build/classes -cp "$CP" $(find src build/src -name '*.java')
# PersistenceUtil prints every query it sends; the example shows its own lines only
java -cp "build/classes:$CP" example.Main | grep -v -e '^QUERY: ' -e '^$'
