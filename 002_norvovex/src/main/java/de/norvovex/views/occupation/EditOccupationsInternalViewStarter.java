/*
 * Action that builds an EditDocumentwiseOccupationsView on a new Document with its boolean flag
 * false, calls setup, then shows it.
 */
package de.norvovex.views.occupation;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;

public class EditOccupationsInternalViewStarter extends GeneralAction {
	
	public void perform(Object source) {
		
		EditDocumentwiseOccupationsView view = new EditDocumentwiseOccupationsView (
			new Document(application), false);
		view.setup();
		application.show(view);
		
		
	}

}
