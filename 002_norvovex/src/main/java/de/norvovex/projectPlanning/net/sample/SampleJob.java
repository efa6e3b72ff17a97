/*
 * Job with a string id and a total time in person days, used as a sample job in planning nets;
 * identity, hashing and text form all come from the id alone.
 */
package de.norvovex.projectPlanning.net.sample;

import de.norvovex.projectPlanning.net.Job;

public class SampleJob
  implements Job
{


  private double totalTime;
  private String id;


  public SampleJob( String id, double totalTime )
  {
    this.id = id;
    this.totalTime = totalTime;
  }


  @Override
  public double getTotalTime()
  {
    return totalTime;
  }


  public String toString()
  {
    return id;
  }


  public int hashCode()
  {
    return id.hashCode();
  }


  /**
   * Equality uses only the id, so two jobs with the same id but different total times are equal
   * and share a hash code.
   */
  public boolean equals( Object o )
  {
    if ( o instanceof SampleJob )
    {
      return id.equals( ( (SampleJob)o ).id );
    }

    return false;
  }


  @Override
  public Job invert()
  {
    // The inverse is a new job with the same id and time, so it is equal to this job.
    return new SampleJob( id, totalTime );
  }


  @Override
  public String getId()
  {
    return id;
  }

}
