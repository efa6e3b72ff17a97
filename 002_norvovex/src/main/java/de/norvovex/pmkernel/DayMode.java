/*
 * Defines the four kinds of day in an employee calendar as a serializable typesafe enum. It has
 * ordinals from a static counter, comparison by ordinal, readResolve back to the constants and
 * lookup by name, plus a mapping from each day kind to a working-time percentage.
 */
package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class DayMode implements Comparable, Serializable {

	private static final long serialVersionUID = 1L;
	private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private DayMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public int compareTo(Object o) {
        return ordinal - ((DayMode) o).ordinal;
    }

    public static final DayMode FULL_WORKING_DAY = new DayMode("FULL_WORKING_DAY");
    public static final DayMode HALF_HOLIDAY = new DayMode("HALF_HOLIDAY");
    public static final DayMode FULL_HOLIDAY = new DayMode("FULL_HOLIDAY");
    public static final DayMode WEEKEND = new DayMode("WEEKEND");
    /**
     * The order must match declaration order, since readResolve picks a constant by its ordinal.
     */
    private static final DayMode[] VALS = { FULL_WORKING_DAY, HALF_HOLIDAY, FULL_HOLIDAY, WEEKEND };

    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * The lookup is case-sensitive; a null or unknown name throws ClassNotFoundException.
     */
    public static DayMode forName(String name) throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException("Invalid entity type name: '" + name + "'");
    }
    
    /**
     * Returns a percentage, not a fraction: 0 for a weekend or full holiday, 50 for a half holiday
     * and 100 for any other mode, including null. CriticalPathPlan divides the result by 100.
     */
    public static double getWorkingTime(DayMode mode) {
        if (mode == WEEKEND || mode == FULL_HOLIDAY) {
            return 0;
        }
        if (mode == HALF_HOLIDAY)
            return 50.0;
        else
            return 100.0;
    }
}
