package de.norvovex.pmkernel;

import de.norvovex.pmkernel.cache.EntityCache;

import java.util.Map;

/**
 * Entities that can be linked in some kind by timings. See also
 * ProjectTiming.
 */
public interface Linkable extends Entity {

    /**
     * All timings pointing to this entity.
     */
    public EntityList<ProjectTiming> getIncomingTimings( EntityCache referrer );

    /**
     * All timings pointing from this entity to another.
     */
    public EntityList<ProjectTiming> getOutgoingTimings( EntityCache referrer );

    /**
     * Return the number of milestones which are dependent on this milestone.
     */
    int findNumberOfWaitingMilestones( Map visited );

}
