/*
 * Frontend actions for a service document, each allowed only after checkSaved returns true. Two of
 * them hand the document to ServiceCostUtils, either to create a modified copy or to drop its link
 * to an original. The third opens a new view that renders the same document through the
 * ProductStructureViewer plugin.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;

import de.norvovex.gui.ajax.ProductStructureViewer;
import de.norvovex.pmkernel.util.ServiceCostUtils;

import java.awt.event.ActionEvent;

public class FrontendListener_Service extends AbstractFrontendListener {

	public void createModifiedFromExisting ( ActionEvent aActionEvent, View aSource ) throws DatastoreException, ApplicationException {

		if ( !checkSaved( aSource ) ) {
			return;
		}

		ServiceCostUtils.createModifiedFromExisting( aSource.getDocument() );

	}

	public void removeLinkToOriginal ( ActionEvent aActionEvent, View aSource ) throws DatastoreException, ApplicationException {

		if ( !checkSaved( aSource ) ) {
			return;
		}

		ServiceCostUtils.removeLinkToOriginal( aSource.getDocument() );
	}

	public void showStructure ( ActionEvent aActionEvent, View aSource ) throws DatastoreException, ApplicationException {

		if ( !checkSaved( aSource ) ) {
			return;
		}

		Application iApp = aSource.getApplication();
		Document iDoc = aSource.getDocument();

		// The new view wraps the same document rather than a copy, and its name is derived from
		// the document type so each type gets its own plugin view name.
		View iView = new View( iDoc );
		iView.setName( iDoc.getType() + "_ExtPlugin_View" );
		iView.setCaption( Loc.name( iDoc.getType() ) );
		iView.setExtPlugin( ProductStructureViewer.PLUGIN_NAME );

		iApp.show( iView );
	}
}
