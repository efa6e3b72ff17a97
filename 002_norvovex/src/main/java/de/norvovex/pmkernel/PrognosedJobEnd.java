package de.norvovex.pmkernel;

import java.util.Date;

/**
 * Prognosed job end, with an earliest and a planned end date.
 */
public interface PrognosedJobEnd {
    /**
     * The earliest possible end; the planned end may fall later.
     */
    Date getEarliestJobEnd();
    Date getPlannedJobEnd();
    void setEarliestJobEnd(Date date);
    void setPlannedJobEnd(Date date);
}
