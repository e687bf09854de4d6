// Stand-in for Paper's API: something that may be a server operator.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
