#!/bin/bash
# Builds the valve and the SiteMinder stand-in, then runs Tomcat 8.5 with them in the foreground.
# PORT sets the HTTP port (8080 by default); Ctrl-C stops Tomcat.
set -e
cd "$(dirname "$0")/.."
mvn -q -f stubs install
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:8.5.100:tar.gz -DoutputDirectory=target
mvn -q dependency:copy-dependencies -DincludeArtifactIds=smagentapi,jaxb-api -DoutputDirectory=target/lib
export CATALINA_HOME="$PWD/target/apache-tomcat-8.5.100" CATALINA_BASE="$PWD/target/apache-tomcat-8.5.100"
rm -rf "$CATALINA_HOME" && tar -xzf target/tomcat-8.5.100.tar.gz -C target
cp target/siteminder-valve-1.0.jar target/lib/*.jar "$CATALINA_HOME/lib/"
sed -i "s/port=\"8005\"/port=\"-1\"/; s/port=\"8080\"/port=\"${PORT:-8080}\"/" "$CATALINA_HOME/conf/server.xml"
mkdir -p "$CATALINA_HOME/conf/Catalina/localhost"
cp tomcat/examples.xml "$CATALINA_HOME/conf/Catalina/localhost/"
exec "$CATALINA_HOME/bin/catalina.sh" run
