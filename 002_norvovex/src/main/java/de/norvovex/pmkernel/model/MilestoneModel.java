/*
 * Scheduling logic for a milestone: its Gantt depth via GanttModel, its earliest possible date,
 * how many milestones follow it at most, and whether its predecessors have progressed far enough
 * for it to count as reached. findEarliest and findNumberOfWaitingMilestones memoise per entity in
 * a map supplied by the caller, and findEarliest hands the same map to predecessor milestones and
 * processes. findMilestoneReached walks incoming links and raises CircleException when a milestone
 * recurs on the current path.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.CircleException;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.GanttRelevantEntities;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.data.MilestoneData;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MilestoneModel extends MilestoneData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }


    /**
     * Delegates to a fresh GanttModel, which accepts a null cache and a null relevance filter.
     */
    public int getGanttDepth( Map cache, GanttRelevantEntities relevantEntities )
            throws CircleException {
        GanttModel gantt = new GanttModel();
        return gantt.getDepth( this, cache, relevantEntities );
    }

    public DocumentValidity checkValid() {
        return null;
    }


    /**
     * The result is the latest of limit and every predecessor-derived date; example, ignoring
     * buffers: limit at day 10, a milestone predecessor at day 12 and a process predecessor linked
     * EndStart ending at day 15 give day 15. The cache must not be null.
     */
    public Date findEarliest( Date limit, Map cache, boolean ignoreEmployeeRestrictions, boolean ignoreBuffers ) {
        Date dateNotEarlierThan = limit;

        // A cached date is returned as is, even when a later call passes a different limit or
        // different flags.
        Date result = (Date) cache.get( this );
        if ( result != null ) {
            return result;
        }

        // A fixed milestone takes its own date regardless of limit and predecessors.
        if ( getFixed() ) {
            dateNotEarlierThan = getDate();
            cache.put( this, dateNotEarlierThan );
            return dateNotEarlierThan;
        }

        EntityList incoming = getIncomingTimings( null );
        for ( int i = 0; i < incoming.size(); ++i ) {
            ProjectTiming timing = (ProjectTiming) incoming.getEntity( i );

            Entity predecessor = timing.getSource();

            Date date = null;
            if ( predecessor.getEntityType() == EntityType.MILESTONE ) {
                date = ((Milestone) predecessor).findEarliest( limit, cache,
                        ignoreEmployeeRestrictions, ignoreBuffers );
            } else {
                TimePeriod predecessorPeriod = ((de.norvovex.pmkernel.Process)predecessor)
                        .findEarliest( limit, cache, ignoreEmployeeRestrictions, ignoreBuffers );
                String projectOrder = timing.getProjectOrder();
                // StartStart and StartEnd links take the predecessor process's start; any other
                // order takes its end.
                if ( projectOrder.equals( "StartStart" ) ||
                        projectOrder.equals( "StartEnd" ) ) {
                    date = predecessorPeriod.getStart().getTime();
                } else {
                    date = predecessorPeriod.getEnd().getTime();
                }

            }

            // Unless buffers are ignored, the link's minimum buffer time is applied to the
            // predecessor date before it is compared.
            if ( ! ignoreBuffers ) {
                date = timing.applyMinBufferTime( date, true );
            }
            // Starts from limit and keeps the latest date seen, so the result is never earlier
            // than limit.
            if ( date.after( dateNotEarlierThan ) ) {
                dateNotEarlierThan = date;
            }
        }

        cache.put( this, dateNotEarlierThan );

        return dateNotEarlierThan;
    }


    /**
     * Returns 1 plus the largest value any direct successor reports, so a milestone without
     * outgoing links gives 1 and the first of three chained milestones gives 3. The cache must not
     * be null and holds Integer results per entity.
     */
    public int findNumberOfWaitingMilestones( Map cache ) {
        Integer result = (Integer)cache.get( this );

        if ( result == null ) {
            int subResult = 0;

            EntityList outgoingTimings = getOutgoingTimings( null );
            for ( int i = 0; i < outgoingTimings.size(); ++ i ) {
                ProjectTiming timing = (ProjectTiming) outgoingTimings.getEntity( i );
                Linkable successor = timing.getTarget();
                subResult = Math.max( subResult, successor.findNumberOfWaitingMilestones( cache ) );
            }

            result = new Integer( 1 + subResult );

            cache.put( this, result );
        }

        return result;
    }

    /**
     * Starts with an empty path set; a milestone with no incoming links counts as reached.
     */
    public boolean findMilestoneReached() throws CircleException {
        return findMilestoneReachedImpl( new HashSet() );
    }

    private boolean findMilestoneReachedImpl( Set loopCheck ) throws CircleException {
        if ( loopCheck.contains( this ) ) {
            throw new CircleException( "Loop detected: " + getCaption( true ) );
        }
        loopCheck.add( this );

        EntityList incomingTimings = getIncomingTimings( null );
        for ( int i = 0; i < incomingTimings.size(); ++ i ) {
            ProjectTiming link = (ProjectTiming) incomingTimings.getEntity( i );
            String order = link.getProjectOrder();

            Linkable predecessor = link.getSource();
            if ( predecessor.getEntityType() == EntityType.MILESTONE ) {
                MilestoneModel milestonePredecessor = (MilestoneModel) predecessor;
                // Returns false as soon as one link is unmet; predecessors that are neither
                // milestones nor processes are not checked.
                if ( ! milestonePredecessor.findMilestoneReachedImpl( new HashSet( loopCheck ) ) ) {
                    return false;
                }
            } else if (predecessor.getEntityType() == EntityType.PROCESS ) {
                de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) predecessor;
                // Start-based links need only some tracking on the process; end-based links need
                // the process closed.
                if ( order.equals( "StartStart" ) ||
                     order.equals( "StartEnd" ) ) {

                    // check whether any tracking exists
                    if ( process.findFirstTracking() == null ) {
                        return false;
                    }

                } else {
                    if ( ! process.getIsClosed() ) {
                        return false;
                    }
                }
            }
        }

        return true;
    }


}
