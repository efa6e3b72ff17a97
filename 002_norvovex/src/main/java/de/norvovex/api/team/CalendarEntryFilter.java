/*
 * Filter for listing calendar entries, filled from request query parameters: a date range, a
 * date-time window on last modification, an employee id and the showMine flag. The resource-based
 * constructor parses each parameter once and throws an unchecked exception on a malformed date.
 * The no-argument constructor and the setters let code build the same filter directly. The getters
 * carry the API notes and samples that describe each criterion.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.api.DefaultFilter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for absences" )
public class CalendarEntryFilter
       extends DefaultFilter
{


  /**
   * SimpleDateFormat instances are not thread-safe, so each filter holds its own.
   */
  private DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

  /**
   * Parses lastModified values as local date-times without a zone, so they are read in the JVM's
   * default time zone.
   */
  private DateFormat dateTimeFormat =
      new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

  private PureDate startDate;
  private PureDate endDate;
  private String employeeId;
  /**
   * Defaults to true, so a filter built without parameters selects only the authenticated user's
   * entries.
   */
  private boolean showMine = true;

  private Date lastModifiedStart;
  private Date lastModifiedEnd;



  @ApiNote( "Find only entities of authenticated user" )
  @ApiSample( "true" )
  public boolean getShowMine()
  {
    return showMine;
  }

  @ApiNote( "Show time entities of employee with this id" )
  @ApiSample( "100" )
  public String getEmployeeId()
  {
    return employeeId;
  }

  @ApiNote( "Start date of result" )
  @ApiSample( "2013-01-01" )
  public PureDate getStartDate()
  {
    return startDate;
  }



  @ApiNote( "End date of result" )
  @ApiSample( "2013-12-31" )
  public PureDate getEndDate()
  {
    return endDate;
  }



  @ApiNote( "Modified after this time" )
  @ApiSample( "2013-01-01T10:10:10" )
  public Date getLastModifiedStart()
  {
    return lastModifiedStart;
  }



  @ApiNote( "Modified before this time" )
  @ApiSample( "2013-03-01T10:10:10" )
  public Date getLastModifiedEnd()
  {
    return lastModifiedEnd;
  }



  /**
   * Leaves every criterion null except showMine, which keeps its default of true.
   */
  public CalendarEntryFilter()
  {
  }



  public CalendarEntryFilter( ServerResource resource )
  {
    super( resource );

    // Records whether showMine was given explicitly, so that an employeeId can turn showMine off
    // only when the caller left it unset.
    boolean hasMyTimeTrackingsParameter = false;

    String parameter = resource.getQueryValue( "showMine" );
    if( J.notNull( parameter ) )
    {
      showMine = Value.toBoolean( parameter );
      hasMyTimeTrackingsParameter = true;
    }

    // Only employeeId passes through decode before use; the other parameters are used as given.
    parameter = decode( resource.getQueryValue( "employeeId" ) );
    if( J.notNull( parameter ) )
    {
      employeeId = parameter;
      // Example: ?employeeId=100 ends with showMine=false, while ?employeeId=100&showMine=true
      // keeps it true.
      if( !hasMyTimeTrackingsParameter )
      {
        showMine = false;
      }
    }

    parameter = resource.getQueryValue( "startDate" );
    if( J.notNull( parameter ) )
    {
      try
      {
        // DateFormat.parse(String) reads from the start of the text and may ignore trailing
        // characters, and SimpleDateFormat is lenient by default. So 2013-01-01T08:00 parses as
        // 2013-01-01, and 2013-13-01 rolls over to January 2014. Text that does not begin with a
        // date throws.
        startDate = new PureDate( dateFormat.parse( parameter ) );
      }
      catch( ParseException ex )
      {
        // A parse failure is rethrown unchecked, so one bad date aborts construction of the whole
        // filter rather than being skipped.
        throw new RuntimeException( ex );
      }
    }

    parameter = resource.getQueryValue( "endDate" );
    if( J.notNull( parameter ) )
    {
      try
      {
        endDate = new PureDate( dateFormat.parse( parameter ) );
      }
      catch( ParseException ex )
      {
        throw new RuntimeException( ex );
      }
    }

    parameter = resource.getQueryValue( "lastModifiedStart" );
    if( J.notNull( parameter ) )
    {
      try
      {
        lastModifiedStart = dateTimeFormat.parse( parameter );
      }
      catch( ParseException ex )
      {
        throw new RuntimeException( ex );
      }
    }

    parameter = resource.getQueryValue( "lastModifiedEnd" );
    if( J.notNull( parameter ) )
    {
      try
      {
        lastModifiedEnd = dateTimeFormat.parse( parameter );
      }
      catch( ParseException ex )
      {
        throw new RuntimeException( ex );
      }
    }
  }



  @Override
  public String toString()
  {
    return "CalendarEntryFilter [startDate=" + startDate + ", endDate="
           + endDate + ", employeeId=" + employeeId + ", showMine=" + showMine
           + ", lastModifiedStart=" + lastModifiedStart + ", lastModifiedEnd="
           + lastModifiedEnd + "]";
  }



  public void setStartDate( PureDate startDate )
  {
    this.startDate = startDate;
  }



  public void setEndDate( PureDate endDate )
  {
    this.endDate = endDate;
  }



  public void setEmployeeId( String employeeId )
  {
    this.employeeId = employeeId;
  }



  public void setShowMine( boolean showMine )
  {
    this.showMine = showMine;
  }



  public void setLastModifiedStart( Date lastModifiedStart )
  {
    this.lastModifiedStart = lastModifiedStart;
  }



  public void setLastModifiedEnd( Date lastModifiedEnd )
  {
    this.lastModifiedEnd = lastModifiedEnd;
  }


}
