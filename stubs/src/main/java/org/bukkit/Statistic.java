// Stand-in for Paper's API: player statistics.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, PLAYER_KILLS, MOB_KILLS, JUMP, WALK_ONE_CM, LEAVE_GAME, TIME_SINCE_DEATH
}
