/*
 * Defines a fixed set of four checked statuses for a day as a serializable typesafe enum. The
 * private constructor means only the constants exist, and each gets an ordinal from a static
 * counter in declaration order. compareTo orders statuses by that ordinal, readResolve swaps a
 * deserialized copy for the matching constant, and forName finds a constant by its exact name.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class DayEmployeeCheckedStatus implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Ordinals 0 to 3 follow the order of the constant declarations, matching the positions in
     * VALS that readResolve indexes.
     */
    private final int ordinal = nextOrdinal++;

    private DayEmployeeCheckedStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Looks up a caption under the key prefix Value.DayCheckedStatus with the status name as the
     * entry.
     */
    public String toString(Translator translator) {
        return translator.getCaption("Value." + "DayCheckedStatus", getName());
    }

    public int compareTo(Object o) {
        return ordinal - ((DayEmployeeCheckedStatus) o).ordinal;
    }

    public static final DayEmployeeCheckedStatus UNCHECKED = new DayEmployeeCheckedStatus("unchecked");
    public static final DayEmployeeCheckedStatus CLEARED = new DayEmployeeCheckedStatus("cleared");
    public static final DayEmployeeCheckedStatus APPROVED = new DayEmployeeCheckedStatus("approved");
    public static final DayEmployeeCheckedStatus REJECTED = new DayEmployeeCheckedStatus("rejected");
    /**
     * Must list the constants in declaration order, since readResolve picks by ordinal.
     */
    private static final DayEmployeeCheckedStatus[] VALS = { UNCHECKED, CLEARED, APPROVED, REJECTED };

    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    public static DayEmployeeCheckedStatus forName(String name) throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        // The match is case-sensitive, and a null name matches nothing, so it also ends here.
        throw new ClassNotFoundException("Invalid day employee checked status: '" + name + "'");
    }
}
