/*
 * Deletes a booking period in two steps. delete only asks for confirmation in a yes/no dialog.
 * nowRemove performs the removal and closes the view without an unsaved-data warning.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;

public class FrontendListener_BookingPeriod extends DefaultViewActionListener{

	/**
	 * Requires a saved view. The answer strings name the action events the dialog fires, so
	 * nothing is removed here.
	 */
	public void delete ( ActionEvent actionEvent, View view )
	throws Exception {

		if (checkSaved( view )){
			Document document = view.getDocument();
			Application application = document.getApplication();

			// Nachfrage stellen
			view.showDialog(
				new ViewDialog(
					(byte) 4,
					application.getCaption( "Question", "REALLY_DELETE" ),
					null,
					new String[] {
						"actionEvent:NowRemove",
						"actionEvent:DontRemove"
					},
					ViewDialog.yesNoCaptions( application ) ) );
		}

	}


	public void nowRemove (ActionEvent actionEvent, View view)
	throws Exception {

		// A null document leaves the view open and untouched.
		Document document = view.getDocument( true );


		if (document != null){
			Application application = view.getApplication();
			// Marking the document unchanged first stops pending edits from being treated as
			// unsaved work during deletion.
			document.setUnchanged();
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
			// The warning is switched off because the document no longer exists, so closing must
			// not offer to save it.
			view.setWarnUnsavedData( false );
			application.close( view );
		}
	}

}
