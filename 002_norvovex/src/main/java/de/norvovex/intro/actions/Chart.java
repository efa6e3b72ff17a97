/*
 * An action that creates a new document of a configured type, stores the chart action in its
 * "ChartAction" field and shows it. Access is checked against a DocumentActionKey built from the
 * same type and action.
 */
package de.norvovex.intro.actions;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.locale.LocalizedString;

public class Chart extends Action {

	private String chartDocumentType;
	private String chartAction;

	public Chart( String chartDocumentType, String chartAction ) {
		// The caption is the chart action localised from the "Action" bundle; the name argument is
		// null.
		super( null, new LocalizedString( "Action", chartAction ), null, true, true, null, null, null, null, null, null, ( byte ) 5 );
		this.chartDocumentType = chartDocumentType;
		this.chartAction = chartAction;
	}

	public void perform( Application application ) throws Exception {
		// Delegates with a null context; the two-argument form ignores the context anyway.
		perform( application, null );
	}

	public void perform( Application application, Object context ) throws Exception {
		Document document = application.create( chartDocumentType );
		document.setValue( "ChartAction", chartAction );
		application.show( document );
	}

	public AccessControlKey getAccessKey() {
		// Returns a new key on each call, built from the same two strings passed to the
		// constructor.
		return new DocumentActionKey( chartDocumentType, chartAction );
	}
}
