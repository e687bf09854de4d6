// Stand-in for Paper's API: marker for lifecycle events.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
