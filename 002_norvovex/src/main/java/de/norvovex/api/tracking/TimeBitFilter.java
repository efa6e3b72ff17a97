/*
 * Turns the query parameters of a list request into time-entry filter criteria. fromResource reads
 * showMine, employeeId, startDate and endDate in that order; showMine must be read first because
 * an employeeId only switches showMine off when showMine was not given explicitly. Dates are
 * parsed as yyyy-MM-dd and a bad date aborts with a RuntimeException. The setters allow filling a
 * filter without a request.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.restlet.resource.ServerResource;

@ApiNote(

		"Filter criteria for time bits"

)
public class TimeBitFilter {


	/**
	 * SimpleDateFormat is not thread safe, and this static instance is shared by every request, so
	 * parse calls synchronize on it.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

	private PureDate startDate;
	
	private PureDate endDate;
	
	private String employeeId;

	/**
	 * Defaults to true, so a request without showMine or employeeId asks for the authenticated
	 * user's entries only.
	 */
	private boolean showMine = true;

	


	@ApiNote(

			"Find only time entities of authenticated user"

	)
	@ApiSample( "true" )
	public boolean getShowMine() {
		
		return showMine;
	}

	
	
	@ApiNote(

			"Show time entities of employee with this id"

	)
	@ApiSample( "100" )
	public String getEmployeeId() {
		
		return employeeId;
	}



	@ApiNote(

			"Start date of result"

	)
	@ApiSample( "2013-01-01" )
	public PureDate getStartDate() {
		
		return startDate;
	}

	
	
	@ApiNote(

			"End date of result"

	)
	@ApiSample( "2013-01-07" )
	public PureDate getEndDate() {
		
		return endDate;
	}



	public static TimeBitFilter fromResource( ServerResource resource ) {

		TimeBitFilter result = new TimeBitFilter();
		boolean hasMyTimeTrackingsParameter = false;
		String parameter = resource.getQueryValue( "showMine" );
		if ( J.notNull( parameter ) ) {
			result.showMine = Value.toBoolean( parameter );
			hasMyTimeTrackingsParameter = true;
		}
		// Example: "?employeeId=100" gives employeeId "100" and showMine false, while
		// "?showMine=true&employeeId=100" keeps showMine true because the explicit parameter wins.
		parameter = decode( resource.getQueryValue( "employeeId" ) );
		if ( J.notNull( parameter ) ) {
			result.employeeId = parameter;
			if ( !hasMyTimeTrackingsParameter ) {
				result.showMine = false;
			}
		}
		parameter = resource.getQueryValue( "startDate" );
		if ( J.notNull( parameter ) ) {
			try {
				synchronized ( dateFormat ) {
					result.startDate = new PureDate( dateFormat.parse( parameter ) );
				}
			} catch ( ParseException ex ) {
				// A value such as "07.01.2013" fails to parse and ends the request with this
				// unchecked exception wrapping the ParseException.
				throw new RuntimeException( ex );
			}
		}
		parameter = resource.getQueryValue( "endDate" );
		if ( J.notNull( parameter ) ) {
			try {
				synchronized ( dateFormat ) {
					result.endDate = new PureDate( dateFormat.parse( parameter ) );
				}
			} catch ( ParseException ex ) {
				throw new RuntimeException( ex );
			}
		}
		return result;
	}

	
	
	// URL-decodes the value as UTF-8; null stays null
	private static String decode( String id ) {
		
		if ( id != null ) {
			try {
				id = URLDecoder.decode( id, "UTF-8" );
			} catch ( UnsupportedEncodingException ex ) {
				// On failure the exception is only logged and the value is returned undecoded.
				BsmLogger.log( ex );
			}
		}
		return id;
	}

	
	
	public void setStartDate( PureDate startDate ) {
		
		this.startDate = startDate;
	}

	
	
	public void setEndDate( PureDate endDate ) {
		
		this.endDate = endDate;
	}

	
	
	public void setEmployeeId( String employeeId ) {
		
		this.employeeId = employeeId;
	}

	
	
	public void setShowMine( boolean showMine ) {
		
		this.showMine = showMine;
	}
	
	
}
