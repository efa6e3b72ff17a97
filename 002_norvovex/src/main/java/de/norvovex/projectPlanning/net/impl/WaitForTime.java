/*
 * A time node for a job's entry in a shared map; Data builds it over realStart for START_END and
 * START_START predecessors.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.net.base.MapResolvable;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.projectPlanning.net.Job;
import de.norvovex.projectPlanning.net.ResolvableTime;

import java.util.Map;

public class WaitForTime
		extends MapResolvable<Job, PersonDayTime>
		implements ResolvableTime {

	public WaitForTime (Map<Job, PersonDayTime> map, Job key) {
		super (map, key);
	}
	
}
