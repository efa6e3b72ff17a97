/*
 * Handles actions on product views. Two actions hand the saved document to
 * ServiceCostUtils.createModifiedFromExisting or removeLinkToOriginal. The third opens a second
 * view on the same document that hosts the ProductStructureViewer plugin. Each action first calls
 * checkSaved and does nothing when it returns false.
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

/**
 * FrontendListener Product.
 */
@SuppressWarnings("serial")
public class FrontendListener_Product extends AbstractFrontendListener
{

	public void createModifiedFromExisting (ActionEvent e, View view) throws DatastoreException, ApplicationException
	{
		if (! checkSaved (view))
			return;

		ServiceCostUtils.createModifiedFromExisting (view.getDocument ());
	}

	public void removeLinkToOriginal (ActionEvent e, View view) throws DatastoreException, ApplicationException
	{
		if (! checkSaved (view))
			return;

		ServiceCostUtils.removeLinkToOriginal (view.getDocument ());
	}

    /**
     * Shows the structure viewer for the current document.
     */
	public void showStructure (ActionEvent e, View view) throws DatastoreException, ApplicationException
	{
	    if (!checkSaved (view)) 
	        return;
	    
        // show structure viewer
	    Application application = view.getApplication ();
	    Document document = view.getDocument ();
        // The new view wraps the same document object, not a copy loaded again.
        View dialogView = new View (document);
        // The view name comes from the document type; for example, type "Product" gives
        // "Product_ExtPlugin_View".
        dialogView.setName (document.getType () + "_ExtPlugin_View");
        dialogView.setCaption (Loc.name (document.getType ()));
        dialogView.setExtPlugin (ProductStructureViewer.PLUGIN_NAME);
        application.show (dialogView);	     
	}

}
