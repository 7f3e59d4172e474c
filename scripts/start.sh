#!/bin/bash
# Starts the app as its host does (see AppStart): Robolectric launches the launcher activity,
# follows it to Home, prints the screen's texts and writes target/home.png.
exec bash "$(dirname "$0")/test.sh" -Dtest=AppStart -DfailIfNoTests=false
