# Starts the stand-in GotoTest bot (see GotoTest.java).
exec java GotoTest.java
