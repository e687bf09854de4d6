package net.lorletix.command.lib.mariadb.message;

/**
 * Marker interface with no members; implementers only share the type.
 */
public interface ServerMessage {
}
