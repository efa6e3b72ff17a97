/*
 * Combines several time nodes with the AND compound and takes the greatest under the direction's
 * order, which is the later time forwards and the earlier backwards. toString labels it from the
 * direction flag.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.net.base.AbstractCompoundResolvable;
import com.cyteto.v20.util.net.base.MaximumResolvable;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.ResolvableTime;

public class LatestTime extends MaximumResolvable<PersonDayTime>
                        implements ResolvableTime {

    public LatestTime (ProjectPlanningDirection direction) {
        super (AbstractCompoundResolvable.Compound.AND, direction);
    }

    
    @Override
    public String toString () {
        return (((ProjectPlanningDirection) comparator).getForward ()
               ? "Earliest" : "Latest")
               + " of " + nodes;
    }
    
}
