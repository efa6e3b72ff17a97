/*
 * Same steps as EditOccupationsInternalViewStarter but passes true as the view's flag: build,
 * setup, then show.
 */
package de.norvovex.views.occupation;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;

public class EditOccupationsViewStarter extends GeneralAction {
	
	public void perform(Object source) {
		
		EditDocumentwiseOccupationsView view = new EditDocumentwiseOccupationsView (
			new Document(application), true);
		view.setup();
		application.show(view);
		
		
	}

}
