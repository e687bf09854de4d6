// Stand-in for Paper's API: a player's game profile.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile {

    String getName();

    UUID getId();
}
