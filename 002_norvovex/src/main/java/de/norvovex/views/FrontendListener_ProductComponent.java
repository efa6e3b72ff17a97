/*
 * Handles actions on product component views. Two actions pass the document to ServiceCostUtils
 * once checkSaved returns true, and a confirm handler redisplays the view.
 */
package de.norvovex.views;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel.util.ServiceCostUtils;

import java.awt.event.ActionEvent;

/**
 * FrontendListener ProductComponent.
 */
@SuppressWarnings("serial")
public class FrontendListener_ProductComponent extends AbstractFrontendListener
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
     * Redisplaying the view after UnitContacts is confirmed refreshes the view's display.
     */
    public void onConfirm_UnitContacts (ActionEvent e, View view)
    {
        // force redisplay
        view.redisplay ();
    }

}
