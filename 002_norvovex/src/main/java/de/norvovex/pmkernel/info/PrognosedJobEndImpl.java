/*
 * Plain holder for an earliest and a planned job end date; both start as null, and the
 * package-private fields let classes in this package set them directly.
 */
package de.norvovex.pmkernel.info;

import de.norvovex.pmkernel.PrognosedJobEnd;

import java.util.Date;

public class PrognosedJobEndImpl implements PrognosedJobEnd {

    Date earliestJobEnd;
    Date plannedJobEnd;

    @Override
    public Date getEarliestJobEnd() {
        return earliestJobEnd;
    }

    @Override
    public Date getPlannedJobEnd() {
        return plannedJobEnd;
    }

    @Override
    public void setEarliestJobEnd( Date date ) {
        earliestJobEnd = date;
    }

    @Override
    public void setPlannedJobEnd( Date date ) {
        plannedJobEnd = date;
    }
}
