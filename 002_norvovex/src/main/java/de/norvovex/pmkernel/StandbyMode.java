package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * This class represents the type of the standby calendar entry.
 */
public class StandbyMode implements Comparable, Serializable {
    private final String name;

    /**
     * Counter for the ordinals; it must be declared before the constants so it is initialised to
     * zero before they are built.
     */
    private static int nextOrdinal = 0;

    /**
     * The ordinal comes from the static counter at construction, so it follows the declaration
     * order of the constants below; readResolve and compareTo both rely on it.
     */
    private final int ordinal = nextOrdinal++;

    private StandbyMode(String name) {
        this.name = name;
    }

    /**
     * Return the name of the type.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the name of the type.
     */
    public String toString() {
        return getName();
    }

    /**
     * Compares the types by their order of declaration.
     * 
     * @param object
     *            the object to compare with
     * @return the result of the comparison
     */
    public int compareTo(Object object) {
        // Plain subtraction is enough because ordinals stay in 0..2; a non-StandbyMode argument
        // throws ClassCastException and null throws NullPointerException.
        return ordinal - ((StandbyMode) object).ordinal;
    }

    /**
     * A static field holding the NONE (no standby) type.
     */
    public final static StandbyMode NONE = new StandbyMode("NONE");

    /**
     * A static field holding the standby only type.
     */
    public final static StandbyMode STANDBY = new StandbyMode("STANDBY");

    /**
     * A static field holding the standby action type.
     */
    public final static StandbyMode STANDBY_ACTION = new StandbyMode("STANDBY_ACTION");

    /**
     * Must list the constants in declaration order, because readResolve indexes it by ordinal;
     * adding a constant means adding it here at the matching position.
     */
    private final static StandbyMode[] VALS = new StandbyMode[] { NONE, STANDBY,
            STANDBY_ACTION };

    // Keeps deserialized instances identical to the constants.
    private Object readResolve() throws ObjectStreamException {
        // A deserialized copy carries its ordinal, for example STANDBY has 1, so VALS[1] hands
        // back the shared constant and == comparisons keep working.
        return VALS[ordinal];
    }

    /**
     * Return the StandbyMode with the given name, or NONE for a null or blank
     * name.
     * 
     * @throws ClassNotFoundException
     *             If the name is not found.
     */
    public static StandbyMode forName(String name)
            throws ClassNotFoundException {
        if (name == null) {
            return NONE;
        }
        // Whitespace-only names count as blank and also map to NONE, but a non-blank name is
        // matched without trimming, so " STANDBY" fails.
        if (name.trim().length() == 0) {
            return NONE;
        }
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        // The checked ClassNotFoundException is reused to signal an unknown name; callers must
        // catch or declare it.
        throw new ClassNotFoundException("Invalid standby job type: '" + name + "'");
    }
}
