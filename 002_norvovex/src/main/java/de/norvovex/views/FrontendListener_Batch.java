/*
 * Toggles the "Blocked" flag of the open batch document. It saves the document and refreshes its
 * rights so the new state takes effect.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Batch extends DefaultViewActionListener{

	/** Blockiere den Beleg bzw. beende die Blockierung. */
	public void toggleBlocked( ActionEvent actionEvent,
		View view  )
		throws Exception {

		// Does nothing unless checkSaved reports the view as saved. A batch without a "Blocked"
		// field is also left unchanged.
		if( checkSaved( view ) ) {
			Document batch = view.getDocument();
			if( batch.hasValue( "Blocked" ) ) {
				batch.setValue("Blocked", new Value(!batch.booleanValue("Blocked")));
				// rightsChanged runs after the save, so rights are recomputed against the stored
				// blocked state.
				batch.save(true);
				batch.rightsChanged();
			}

		}
	}

}
