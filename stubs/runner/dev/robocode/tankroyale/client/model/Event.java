// Stand-in for the battle runner library, which no registry serves: base class of the events in a tick.
package dev.robocode.tankroyale.client.model;

public abstract class Event {
}
