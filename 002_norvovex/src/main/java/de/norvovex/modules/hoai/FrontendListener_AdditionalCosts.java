/*
 * Handles the additional-costs transfer action: when checkSaved passes for the view, it constructs
 * TransferredAdditionalCosts from the view's document and that document's application.
 */
package de.norvovex.modules.hoai;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.views.AbstractFrontendListener;

import java.awt.event.ActionEvent;

public class FrontendListener_AdditionalCosts
		extends AbstractFrontendListener {

	public void transferredAdditionalCosts( ActionEvent e,
			View view ) throws Exception {

		if ( !checkSaved( view ) ) {
			return;
		}

		Document doc = view.getDocument();
		Application application = doc.getApplication();

		new TransferredAdditionalCosts( application, doc );
	}
}
