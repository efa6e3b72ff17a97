package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.cache.EntityCache;
import de.norvovex.pmkernel.cache.TimingCache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Walks graphs of GraphNode.
 */
public class GraphUtils {


    /**
     * True if a cycle can be reached from the start node (depth-first: a cycle is an edge back
     * to a node on the current path).
     */
    public static boolean hasCircle( GraphNode start, EntityCache entityCache, TimingCache timingCache ) {
        // New sets on every call. The done set keeps a node from being walked twice, so a shared
        // subgraph is visited once.
        return hasCircle( start, new HashSet<GraphNode>(), new HashSet<GraphNode>(), entityCache, timingCache );
    }


    private static boolean hasCircle( GraphNode node, Set<GraphNode> path, Set<GraphNode> done,
                                      EntityCache entityCache, TimingCache timingCache ) {
        // A node still on the current path was reached again, which is a cycle; an edge from a
        // node to itself counts too.
        if ( path.contains( node ) ) {
            return true;
        }
        if ( done.contains( node ) ) {
            return false;
        }
        path.add( node );
        for ( Iterator i = node.getEdges( entityCache, timingCache ).iterator(); i.hasNext(); ) {
            if ( hasCircle( node.followEdge( i.next() ), path, done, entityCache, timingCache ) ) {
                return true;
            }
        }
        // A node leaves the path only after all its edges are walked. Once a cycle is found the
        // sets are left as they are, since they are dropped.
        path.remove( node );
        done.add( node );
        return false;
    }

}
