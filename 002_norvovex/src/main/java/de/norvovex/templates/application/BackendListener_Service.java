/*
 * Handles the Phase of a service document. Deletion is refused with a localized reason while Phase
 * is active. Switching Phase to disabled collects the parent documents from ServiceCostUtils and
 * shows them in a read-only list dialog. They are cancelled only if the user confirms with OK, and
 * the dialog closes either way.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.util.ServiceCostUtils;

import java.awt.event.ActionEvent;

public class BackendListener_Service extends DefaultTemplateActionListener
{

    public void beforeDelete(ActionEvent e, Document document)
	    throws ApplicationException
    {
	final String statusField = "Phase";
	final String status = document.stringValue(statusField);

	// An empty Phase counts as not active.
	if("active".equals(status)) {
	    LocalizedString reason = Loc.name("Reason");
	    // The message reads as a line break, then "Reason: ", the Phase caption and its localized
	    // value.
	    reason.append(": ", document.getCaption(statusField));
	    reason.append(" ", document.getLocalizedValue(statusField));
	    reason.prepend("\n");
	    throw new ApplicationException(reason.toString(document.getApplication()));
	}
    }

    public void onChange_Phase(ActionEvent e, final Document document)
    {
	if (document.stringValue("Phase").equals("disabled")) {
	    final Application application = document.getApplication();

	    final ValueList products = ServiceCostUtils.getParents(document);

	    // With no parents there is nothing to cancel, so no dialog is shown.
	    if (products.size() == 0) {
		return;
	    }

	    // display dialog
	    final Document data = new Document(application);

	    // set document propeties
	    data.addValue("Documents", new Value ((byte) 7), false);
	    // Every list action is hidden and the field disabled, so the user can only review which
	    // documents will be cancelled.
	    data.setProperty("Documents", "ShowListTag", new Value(true));
	    data.setProperty("Documents", "Caption", new Value(""));
	    data.setProperty("Documents", "ShowRemove", new Value(false));
	    data.setProperty("Documents", "Enabled", new Value(false));
	    data.setProperty("Documents", "ShowNew", new Value(false));
	    data.setProperty("Documents", "ShowFind", new Value(false));
	    data.setProperty("Documents", "ShowCopy", new Value(false));
	    data.setProperty("Documents", "ShowPaste", new Value(false));
	    data.setProperty("Documents", "ShowCut", new Value(false));
	    data.setProperty("Documents", "ShowReport", new Value(false));
	    data.setProperty("Documents", "ShowInvert", new Value(false));

	    // Fills the list with every parent found above.
	    data.collectionValue("Documents").addAll(products);

	    final String message = application.getCaption(
		"Application", "Shall linked documents be canceled?");

	    final SimpleInputDialog dialog = new SimpleInputDialog(message, data,
		new ExtendedActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e)
			throws Exception
		    {
			// Inside the callback, document and application are those of the dialog view, not the
			// service, and cancelDocuments receives the list shown in the dialog.
			final View view = (View)e.getSource();
			final Document document = view.getDocument();
			final Application application = view.getApplication();

			// OK selected ?
			if (e.getActionCommand().equals("OK")) {
			    ServiceCostUtils.cancelDocuments(
			    	application, document.collectionValue("Documents"));
			}

			// close dialog
			application.close(view);
		    }
		});

	    application.show(dialog);
	}
    }
}
