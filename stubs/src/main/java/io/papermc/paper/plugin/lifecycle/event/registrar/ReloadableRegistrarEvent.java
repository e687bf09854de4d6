// Stand-in for Paper's API: a lifecycle event that hands out a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {

    R registrar();

    Cause cause();

    enum Cause {
        INITIAL, RELOAD
    }
}
