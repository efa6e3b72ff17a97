/*
 * Splits one day's time among jobs, given each job's person-time, per-job limits observed against
 * a Context, and a planning direction; returns one number per job.
 */
package de.norvovex.projectPlanning.net;

import com.cyteto.v20.util.net.Observable;
import com.cyteto.v20.util.time.PersonTime;

import de.norvovex.projectPlanning.net.impl.ProjectPlanningDirection;

import java.util.Date;
import java.util.Map;

public interface JobTimeDistributor {

  Map<Job, Double> distribute( Date day, Map<Job, PersonTime> jobTimes, Map<Job, Observable<Double, Context>> limits, ProjectPlanningDirection direction );

  double getPersonDayHours();

}
