/*
 * Splits a day's hours among the jobs active on that date. Each job gets a full person day of
 * hours scaled by the share of the day left after its start time, as the direction computes it,
 * and capped by the job's remaining time. The direction and date come from the caller.
 */
package de.norvovex.projectPlanning.net.sample;

import com.cyteto.v20.util.net.Observable;
import com.cyteto.v20.util.time.PersonTime;

import de.norvovex.projectPlanning.net.Context;
import de.norvovex.projectPlanning.net.Job;
import de.norvovex.projectPlanning.net.JobTimeDistributor;
import de.norvovex.projectPlanning.net.impl.ProjectPlanningDirection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SampleJobTimeDistributor
  implements JobTimeDistributor
{


  /**
   * Hours in one person day, the factor that turns a day fraction into hours.
   */
  private double personDayHours;


  public SampleJobTimeDistributor( double personDayHours )
  {
    this.personDayHours = personDayHours;
  }


  @Override
  public Map<Job, Double> distribute( Date date,
                                      Map<Job, PersonTime> jobsForDay,
                                      Map<Job, Observable<Double, Context>> remainingTimes,
                                      ProjectPlanningDirection direction )
  {
    Map<Job, Double> result = new HashMap<Job, Double>();

    for ( Map.Entry<Job, PersonTime> entry : jobsForDay.entrySet() )
    {
      Job job = entry.getKey();
      PersonTime startTime = entry.getValue();
      
      // Example: with 8 hours per person day and half the day remaining after the start time, the
      // job may get 4 hours before the cap below is applied.
      double time = personDayHours * direction.getRemainingForDay( startTime )
                                              .getTime();
      // Jobs with no entry in remainingTimes are left out of the result map entirely, not given
      // zero.
      if ( remainingTimes.containsKey( job ) )
      {
        // Example: 4 hours available but 3 hours left on the job gives 3 hours.
        time = Math.min( time,
                         remainingTimes.get( job ).getValue() );
        result.put( job,
                    time );
      }
    }

    return result;
  }


  @Override
  public double getPersonDayHours()
  {
    return personDayHours;
  }

}
