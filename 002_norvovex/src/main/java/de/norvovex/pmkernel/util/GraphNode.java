package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimingCache;

import java.util.Collection;

/**
 * A node of a directed graph walked by GraphUtils: its outgoing edges, and the node an edge leads
 * to. Nodes are told apart by equals and hashCode.
 */
public interface GraphNode {

    /**
     * The result is only iterated, and each element is handed to followEdge.
     */
    Collection getEdges( EntityCache entityCache, TimingCache timingCache );

    GraphNode followEdge( Object edge );

}
