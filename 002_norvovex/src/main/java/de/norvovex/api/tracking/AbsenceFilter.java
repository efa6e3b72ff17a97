/*
 * Reads absence criteria from the request's query: showMine, employeeId, startDate and endDate,
 * each keeping its default when its parameter is absent. showMine starts as true, but an
 * employeeId given without an explicit showMine switches it off. Dates must use the yyyy-MM-dd
 * pattern, and a parse failure is rethrown unchecked, which aborts construction.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.api.DefaultFilter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for absences" )
public class AbsenceFilter extends DefaultFilter {

  /**
   * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
   * filter, so each parse below locks on it.
   */
  private static DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

  private PureDate startDate;
  private PureDate endDate;
  private String employeeId;
  private boolean showMine = true;


  @ApiNote( "Find only entities of authenticated user" )
  @ApiSample( "true" )
  public boolean getShowMine() {
    return showMine;
  }


  @ApiNote( "Show time entities of employee with this id" )
  @ApiSample( "100" )
  public String getEmployeeId() {
    return employeeId;
  }


  @ApiNote( "Start date of result" )
  @ApiSample( "2013-01-01" )
  public PureDate getStartDate() {
    return startDate;
  }


  @ApiNote( "End date of result" )
  @ApiSample( "2013-12-31" )
  public PureDate getEndDate() {
    return endDate;
  }


  public AbsenceFilter( ServerResource resource ) {

    super( resource );

    // Remembers whether the caller set showMine, so that a later employeeId does not override an
    // explicit choice.
    boolean onlyShowMineIsGiven = false;

    String param;
    param = resource.getQueryValue( "showMine" );
    if ( J.notNull( param ) ) {
      showMine = Value.toBoolean( param );
      onlyShowMineIsGiven = true;
    }

    // Only this parameter passes through decode. For example, ?employeeId=100 alone yields
    // showMine false, while ?employeeId=100&showMine=true keeps showMine true.
    param = decode( resource.getQueryValue( "employeeId" ) );
    if ( J.notNull( param ) ) {
      employeeId = param;
      if ( !onlyShowMineIsGiven ) {
        showMine = false;
      }
    }

    param = resource.getQueryValue( "startDate" );
    if ( J.notNull( param ) ) {
      try {
        synchronized ( dateFormat ) {
          startDate = new PureDate( dateFormat.parse( param ) );
        }
      } catch ( ParseException px ) {
        // Wrapping lets the checked ParseException escape the constructor, so text such as "abc"
        // for startDate fails the whole filter.
        throw new RuntimeException( px );
      }
    }

    param = resource.getQueryValue( "endDate" );
    if ( J.notNull( param ) ) {
      try {
        synchronized ( dateFormat ) {
          endDate = new PureDate( dateFormat.parse( param ) );
        }
      } catch ( ParseException px ) {
        throw new RuntimeException( px );
      }
    }

  }


}
