// Stand-in for Paper's API: an entity's value of one attribute.
package org.bukkit.attribute;

public interface AttributeInstance {

    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
