# Starts the stand-in Target bot (see Target.java).
exec java Target.java
