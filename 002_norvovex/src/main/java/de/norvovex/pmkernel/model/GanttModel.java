/*
 * Computes the Gantt depth of a process or milestone by recursively following its incoming
 * timings. EndStart predecessors add one level, StartStart predecessors share their level, and
 * other link orders are ignored. An optional cache maps entities to depths already computed, and a
 * set of the entities on the current path raises CircleException on a cycle. An optional relevance
 * filter makes entities it rejects report -1. Both public overloads start the walk with an empty
 * path set.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.CircleException;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.GanttRelevantEntities;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.ProjectTiming;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GanttModel {


    public int getDepth( de.norvovex.pmkernel.Process entity, Map cache,
                          GanttRelevantEntities relevantEntities ) throws CircleException {
        Set loopCheck = new HashSet();
        return getDepthImpl( (Entity) entity, cache, loopCheck, relevantEntities );
    }

    public int getDepth( Milestone entity, Map cache, GanttRelevantEntities relevantEntities )
            throws CircleException {
        Set loopCheck = new HashSet();
        return getDepthImpl( (Entity) entity, cache, loopCheck, relevantEntities );
    }

    /**
     * Works depth first; example: A linked EndStart to B and B linked StartStart to C give A depth
     * 0, B depth 1 and C depth 1.
     */
    private int getDepthImpl( Entity entity, Map cache, Set loopCheck,
                              GanttRelevantEntities relevantEntities ) throws CircleException {
        // The path check comes before the cache lookup, so reentering an entity on the current
        // path always throws.
        if ( loopCheck.contains( entity ) ) {
            throw new CircleException(
                    "Loop detected: " + entity.getCaption( true ) );
        }
        loopCheck.add( entity );

        if ( cache != null ) {
            Integer cachedDepth = (Integer) cache.get( entity );
            if ( cachedDepth != null ) {
                return cachedDepth;
            }
        }

        // Irrelevant entities return -1 without being cached; as an EndStart predecessor this
        // becomes 0, so it never lifts a successor above depth 0.
        if ( relevantEntities != null && ! relevantEntities.isRelevant( entity ) ) {
            return -1;
        }

        // Any entity that is not a process is cast to Milestone, so only these two types may reach
        // this point.
        EntityList incoming = null;
        if ( entity.getEntityType() == EntityType.PROCESS ) {
            incoming = ((de.norvovex.pmkernel.Process)entity).getIncomingTimings( null );
        } else {
            incoming = ((Milestone)entity).getIncomingTimings( null );
        }

        int depth = 0;
        for ( int i = 0; i < incoming.size(); ++i ) {
            ProjectTiming timing = (ProjectTiming) incoming.getEntity( i );
            if ( timing.getProjectOrder().equals( "EndStart" ) ||
                 timing.getProjectOrder().equals( "StartStart" ) ) {
                // Each branch gets its own copy of the path set, so two routes reaching the same
                // predecessor are not mistaken for a loop.
                int predecessorDepth = getDepthImpl( timing.getSource(), cache,
                        new HashSet( loopCheck ), relevantEntities );
                if ( timing.getProjectOrder().equals( "EndStart" ) ) {
                    ++predecessorDepth;
                }
                if ( predecessorDepth > depth ) {
                    depth = predecessorDepth;
                }
            }
        }

        // Depth 0 is stored too, so entities without qualifying incoming links are also served
        // from the cache on later calls.
        if ( cache != null ) {
            cache.put( entity, new Integer( depth ) );
        }

        return depth;
    }
}
