package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * This class defines the mode of a working time.
 */

public class WorkingTimeMode implements Comparable, Serializable {

    private final String name;

    private static int nextOrdinal = 0;

    /**
     * The sequential ordinal number of the mode, used for comparison and serialization.
     */
    private final int ordinal = nextOrdinal++;

    private WorkingTimeMode(String aName) {
        name = aName;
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
     * Compares the modes by their order of declaration.
     *
     * @param aObject the object to compare with
     * @return the result of the comparison
     */
    public int compareTo(Object aObject) {
        return ordinal - ((WorkingTimeMode) aObject).ordinal;
    }

    /**
     * A static field holds the working time mode for type: FULL_DAY.
     */
    public final static WorkingTimeMode FULL_DAY = new WorkingTimeMode("FULL_DAY");

    /**
     * A static field holds the working time mode for type: HALF_DAY.
     */
    public final static WorkingTimeMode HALF_DAY = new WorkingTimeMode("HALF_DAY");

    /**
     * A static field holds the working time mode for type: HOURS.
     */
    public final static WorkingTimeMode HOURS = new WorkingTimeMode("HOURS");

    /**
     * Must match declaration order; readResolve indexes it by ordinal.
     */
    private final static WorkingTimeMode[] VALS = new WorkingTimeMode[] { FULL_DAY, HALF_DAY, HOURS };

    /**
     * Returns the shared constant for a deserialized copy, so identity comparisons such as those
     * in toInt stay valid.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Return the WorkingTimeMode with the given name.
     * @throws ClassNotFoundException If the name is not found.
     */
    public static WorkingTimeMode forName(String aName) throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(aName)) {
                return VALS[i];
            }
        }
        // A null name also ends here because equals on null is false.
        throw new ClassNotFoundException("Invalid entity type name: '" + aName + "'");
    }

    /**
     * Return the WorkingTimeMode according to its representation as int:
     * 1 -> WorkingTimeMode.HALF_DAY, 2 -> WorkingTimeMode.FULL_DAY and else WorkingTimeMode.HOURS.
     * @param aMode the WorkingTimeMode as int
     * @return the WorkingTimeMode
     */
    public static WorkingTimeMode forInt(int aMode) {
        // Every unknown value, including 0 and negatives, falls back to HOURS, so toInt(forInt(x))
        // returns 0 for any x other than 1 or 2.
        if (aMode == 1)
            return WorkingTimeMode.HALF_DAY;
        else if (aMode == 2)
            return WorkingTimeMode.FULL_DAY;
        else
            return WorkingTimeMode.HOURS;
    }

    /**
     * Return the WorkingTimeMode as int:
     * HALF_DAY -> 1, FULL_DAY -> 2 and else 0.
     * @param aMode the WorkingTimeMode
     * @return the int representation of the mode
     */
    public static int toInt(WorkingTimeMode aMode) {
        // Compares by identity, which relies on readResolve; a null mode yields 0, the same as
        // HOURS.
        if (aMode == WorkingTimeMode.HALF_DAY)
            return 1;
        else if (aMode == WorkingTimeMode.FULL_DAY)
            return 2;
        else
            return 0;
    }

}
