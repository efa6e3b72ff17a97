/*
 * Contract for a calendar entry: identity, naming, type, a start and end date, the employee ids it
 * covers, a timestamp and two time-entry labels, each exposed as a getter and setter pair.
 */
package de.norvovex.api.team;

import java.util.Date;
import java.util.List;

public interface CalendarEntry
{


  public String getId() ;

  public void setId( String value ) ;

  public String getName() ;

  public void setName( String value ) ;

  public String getDescription() ;

  public void setDescription( String value ) ;

  public String getType() ;

  public void setType( String value ) ;

  public Date getStart() ;

  public void setStart( Date value ) ;

  public Date getEnd() ;

  public void setEnd( Date value ) ;

  public List<String> getEmployees() ;

  public void setEmployees( List<String> value ) ;

  /**
   * The timestamp is a primitive long, so an implementation must return a value even when none was
   * stored.
   */
  public long getTimestamp() ;

  public void setTimestamp( long value ) ;

  public String getTimeEntry_Category() ;

  public void setTimeEntry_Category( String value ) ;

  public String getTimeEntry_Name() ;

  public void setTimeEntry_Name( String value ) ;

}
