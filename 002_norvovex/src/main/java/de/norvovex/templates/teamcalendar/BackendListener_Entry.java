/*
 * When an entry's Type changes, hands the document to the TeamCalendarDatastore instance obtained
 * for the document's application, which applies the change through changeEntryType. Exceptions
 * from that call propagate to the caller.
 */
package de.norvovex.templates.teamcalendar;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.calendar.gui5.TeamCalendarDatastore;

import java.awt.event.ActionEvent;

public class BackendListener_Entry extends DefaultTemplateActionListener {

	/* *****************************************************************************************************************
	 * 
	 * Type of entry changed.
	 * 
	 * @param	event				Triggered event
	 * @param	doc					Affected document
	 * *****************************************************************************************************************/
	public void onChange_Type( ActionEvent event, Document doc )
		throws Exception {
			
		TeamCalendarDatastore datastore = TeamCalendarDatastore.getInstance( doc.getApplication() );
		datastore.changeEntryType( doc );
	}
}
