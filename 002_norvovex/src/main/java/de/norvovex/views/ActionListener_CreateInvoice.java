package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.modules.invoiceCreation.InvoiceCreationUtils;

import java.awt.event.ActionEvent;

/**
 * Creates an invoice from the offer header whose view was stored under "CurrentOfferHeader", using
 * only the entries ticked in the selection view.
 */
public class ActionListener_CreateInvoice implements ExtendedActionListener
{
	
	/**
	 * Only a calling document of type "OfferHeader" is handled. Any other type leaves the
	 * selection view open and does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) throws Exception 
	{
		// View der Auswahl aufmachen:
		View view = (View)e.getSource();

		// Applikationsobjekt aus der View holen:
		Application application = view.getApplication();

		// View des aufrufenden Angebotskopfs herausziehen:
		View original = ((View)application.getData("CurrentOfferHeader"));

		// Aufrufendes Dokument holen:
		Document callingDocument = original.getDocument();
		
		// Dokument, mit dem die aktuelle Auswahl getroffen wurde,
		// herausziehen:
		Document selectDocument = view.getDocument();
		
		// Liste mit allen Elementen herausziehen:
		ValueList entries = selectDocument.collectionValue("Entries");
		// Positions come from entries.isSelected(pos). With nothing selected, an empty list is
		// passed to CreateInvoiceFromOffer.
		ValueList selected = new ValueList();
		
		// Prüfen, ob's sich um einen Angebotskopf handelt:
		String headerType = callingDocument.getType();
		
		// Ist es ein Angebotskopf?
		if (headerType.equals("OfferHeader"))
		{
			// Jedes einzelne Element durchgehen und im selektierten
			// Fall eintragen:
			for (int pos = 0;pos < entries.size();pos++)
			{
				// Eintragen, nur wenn ausgewählt:
				if (entries.isSelected(pos))
				{
					// In die aktuelle Liste der ausgewählten Elemente einfügen:
					selected.add(entries.get(pos));
				}
			}
			
			// Neue Rechnung anlegen lassen:
			Document newInvoice = InvoiceCreationUtils.CreateInvoiceFromOffer(application,callingDocument,selected);
			
			// View schließen:
			view.close();

			// Dokument direkt anzeigen:
			application.showDocument(newInvoice);
		}
	}
	
}
