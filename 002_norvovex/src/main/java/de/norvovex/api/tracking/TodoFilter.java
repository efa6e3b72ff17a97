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

@ApiNote(

		"Filter criteria for todos"

)
public class TodoFilter extends DefaultFilter {


	/**
	 * One shared, not thread-safe formatter used by every request; parse only while holding its lock.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

	
	private boolean showMine = true;

	private String employeeId;

	private PureDate date;	

	/**
	 * Off unless the request sends showRunning, e.g. "?showRunning=true".
	 */
	private boolean showRunning = false;
	
	
	
	@ApiNote(

			"Find only todos of authenticated user"

	)
	@ApiSample( "true" )
	public boolean getShowMine() {
		
		return showMine;
	}

	
	
	@ApiNote(

			"Show entities of employee with this id"

	)
	@ApiSample( "100" )
	public String getEmployeeId() {
		
		return employeeId;
	}


	
	@ApiNote(

			"Date of time tracking"

	)
	@ApiSample( "2013-01-01" )
	public PureDate getDate() {
		
		return date;
	}


	
	@ApiNote(

			"Show only the running job (stop watch)"

	)
	@ApiSample( "false" )
	public boolean getShowRunning() {
		
		return showRunning;
	}



	
	public TodoFilter( ServerResource resource ) {
		
		super( resource );

		boolean hasMyJobsParameter = false;
		String parameter = resource.getQueryValue( "showMine" );
		if ( J.notNull( parameter ) ) {
			showMine = Value.toBoolean( parameter );
			hasMyJobsParameter = true;
		}
		parameter = decode( resource.getQueryValue( "employeeId" ) );
		if ( J.notNull( parameter ) ) {
			employeeId = parameter;
			// Example: "?employeeId=100" alone yields showMine false, whereas adding showMine=true
			// keeps it true.
			if ( !hasMyJobsParameter ) {
				showMine = false;
			}
		}
		parameter = resource.getQueryValue( "date" );
		if ( J.notNull( parameter ) ) {
			try {
				synchronized ( dateFormat ) {
					date = new PureDate( dateFormat.parse( parameter ) );
				}
			} catch ( ParseException ex ) {
				// An unparsable date ends construction with this unchecked exception, so list
				// never reaches the backend.
				throw new RuntimeException( ex );
			}
		}
		parameter = resource.getQueryValue( "showRunning" );
		if ( J.notNull( parameter ) ) {
			// Value.toBoolean converts the raw text; a missing parameter leaves the false default.
			showRunning = Value.toBoolean( parameter );
		}
	}
	
	

}
