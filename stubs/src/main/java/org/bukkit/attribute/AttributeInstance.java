// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.attribute;

/** Implemented by the stand-in runtime in org.bukkit.craftbukkit. */
public interface AttributeInstance {
    double getValue();
    double getBaseValue();
    void setBaseValue(double value);
    double getDefaultValue();
}
