/*
 * Maps an id to a list of project timings. get and put are synchronized on the instance; size is
 * not.
 */
package de.norvovex.pmkernel.cache;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ProjectTiming;

import java.util.HashMap;
import java.util.Map;

public class TimingCache
{


    /**
     * Package-private, so code in the same package can reach the map without the lock.
     */
    Map<String,EntityList<ProjectTiming>> cache = new HashMap();


    public synchronized EntityList<ProjectTiming> get(String id)
    {
        return cache.get(id);
    }


    public synchronized void put(
        String id, EntityList<ProjectTiming> timings)
    {
        cache.put(id, timings);
    }


    public int size()
    {
        return cache.size();
    }


}
