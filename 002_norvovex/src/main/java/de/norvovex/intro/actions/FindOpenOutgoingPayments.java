/*
 * Shows every ForeignPayment document whose Difference is above 0.0. It runs a single query and
 * passes the resulting collection straight to application.show.
 */
package de.norvovex.intro.actions;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;

public class FindOpenOutgoingPayments extends Action {


	/**
	 * Objekt wird gebaut!
	 */
	public FindOpenOutgoingPayments() {
		// Unlike the other intro actions, it passes neither a name nor a caption.
		super( null, null, null, true, true, null, null, null, null, null, null, ( byte ) 5 );
	}


	/**
	 * @see com.cyteto.v20.application.Action#perform(com.cyteto.v20.application.Application)
	 */
	public void perform( Application application ) throws Exception {
		perform( application, null );
	}


	/**
	 * @see com.cyteto.v20.application.Action#perform(com.cyteto.v20.application.Application, java.lang.Object)
	 */
	public void perform( Application application, Object context ) throws Exception {
		
		// The first argument is true here, while the project queries in the other intro actions
		// pass false.
		Query query = Query.create( true, "ForeignPayment" );
		query.add( Query.exp( "Difference", ">", new Value( 0.0 ) ) );
		application.show( application.perform( query ) );
	}

}
