package de.norvovex.pmkernel;

import com.cyteto.v20.util.time.PersonDayTime;

import java.util.Date;

/**
 * Dependency between two linkables in a project, with buffer times that may lie between them.
 */
public interface ProjectTiming extends Entity {
  /**
   * The names give which end of source and target the order links.
   */
  String START_START = "StartStart";
  String START_END = "StartEnd";
  String END_START = "EndStart";
  String END_END = "EndEnd";

  /**
   * Returns the source linkable
   * @return the source
   */

  public Linkable getSource();
  /**
   * Sets the source linkable
   * @param source the source
   */
  public void setSource( Linkable source );
  /**
   * Returns the target linkable.
   * @return the target
   */
  public Linkable getTarget();
  /**
   * Sets the target linkable.
   * @param target the target
   */
  public void setTarget( Linkable target );

  /**
   * Returns the project this timing belongs to.
   * @return the project
   */
  public Project getProject();
  /**
   * Sets the project.
   * @param project the project
   */
  public void setProject( Project project );

  /**
   * Returns the project order; one of <code>START_START</code>,
   * <code>START_END</code>, <code>END_START</code> and <code>END_END</code>.
   * @return the project order
   */
  public String getProjectOrder();
  /**
   * Sets the project order. Must be one of
   * <code>START_START</code>, <code>START_END</code>, <code>END_START</code> and <code>END_END</code>.
   * @param projectOrder the order
   */
  public void setProjectOrder( String projectOrder );

  /**
   * Returns the min. tolerated time.
   * @return the time
   */
  public int getMinTime();

  /**
   * Sets the min. tolerated time.
   * @param minTime the time
   */
  public void setMinTime( int minTime );
  /**
   * Returns the max. tolerated time.
   * @return the time
   */
  public int getMaxTime();
  /**
   * Sets the max. tolerated time.
   * @param maxTime the time
   */
  public void setMaxTime( int maxTime );
  /**
   * Returns the number of days per week for min/max time counting.
   * @return the days
   */
  public int getDaysPerWeek();
  /**
   * Sets the number of days per week for min/max time counting.
   * @param daysPerWeek the days
   */
  public void setDaysPerWeek( int daysPerWeek );

  /**
   * Returns the note.
   * @return the note
   */
  public String getNote();
  /**
   * Sets the note.
   * @param note the note
   */
  public void setNote( String note );

  /**
   * Shifts a date by the minimum buffer; forward gives the direction. The same applies in all four
   * methods.
   */
  public Date applyMinBufferTime( Date date, boolean forward );

  public PersonDayTime applyMinBufferTime( PersonDayTime date, boolean forward );

  public Date applyMaxBufferTime( Date date, boolean forward );

  public PersonDayTime applyMaxBufferTime( PersonDayTime date, boolean forward );

  /**
   * Whether the timing holds no data.
   */
  public boolean isEmpty();
}
