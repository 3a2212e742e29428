# Starts the stand-in PPO_Bot bot (see PPO_Bot.java).
exec java PPO_Bot.java
