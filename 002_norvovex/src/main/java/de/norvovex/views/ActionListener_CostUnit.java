package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;

/**
 * Dialog listener for cost units. setState opens a small view to pick a new status, and oK writes
 * that status back to the document the dialog was opened from.
 */
public class ActionListener_CostUnit extends DefaultViewActionListener
{
	
	/**
	 * These strings must match the entries of the "CostUnitState" collection, because entries are
	 * compared by exact string equality.
	 */
	final static String ACTIVE = "active";
	final static String BLOCKED = "blocked";
	final static String FINISHED = "finished";


	/**
	 * Builds a throwaway document holding "Status" and a hidden link back to the original, so the
	 * original is only changed when OK is pressed. A missing status counts as active.
	 */
	public void setState(ActionEvent actionEvent,View view) throws Exception
	{
		// Aktuelles Dokument holen:
		Document document = view.getDocument();
		
		// Applikation holen:
		Application application = document.getApplication();
		
		// Bisheriger Status, Vorgabe ist aktiv:
		String stateOriginal = ACTIVE;
		
		// Prüfen, ob Status gefüllt ist:
		if (!document.getValue("Status").isNull())
		{
			// Status daraus holen: 
			stateOriginal = document.stringValue("Status");
		}
		
		// Dialog-Dokument anlegen:
		Document dialogData = new DocumentImpl(application);

		// Eigenschaften hinzufügen:
		try
		{
			// Neuer Eintragstatus:
			dialogData.addValue("Status", new Value(Value.TYPE_STRING),false);
			
			// Enthält den Link zum Ausgangsdokument:
			dialogData.addValue("Document", new Value(Value.TYPE_DOCUMENT_LINK),false);
			
			// Dieses Feld unsichtbar machen:
			dialogData.setProperty("Document","Visible",new Value("0"));
			
			// Dieses Feld mit dem Link auf das Ausgangsdokument belegen:
			dialogData.setValue("Document",document.createDocumentLink());
		}
		catch (DuplicateValueException ex)
		{
			// Kann ignoriert werden.
		}
		
		// Auswahl-Collection holen:
		ValueList state = application.getCollectionManager().getCollection("CostUnitState");
		
		// Liste der Status, in die gewechselt werden darf:
		ValueList stateNew = new ValueListImpl(application);
				
		// Liste vom Anfang bis zum Ende durchgehen und alle Einträge herausfiltern,
		// die nicht zum aktuellen Eintrag passen:
		for (int i=0;i<state.size();i++)
		{
			// Nächsten Eintrag holen:
			Value entry = state.get(i);
			
			// Eintrag muss vorhanden sein:
			if (entry != null)
			{
				// Eintrag darf nicht leer sein:
				if (!entry.isNull())
				{
					// Only transitions to a different state are offered. The current state never
					// appears in the list. A status outside the three constants yields an empty
					// choice list.
					if (stateOriginal.equals(ACTIVE))
					{
						// Wenn aktiv und Eintrag finished oder
						// blocked ist, nehmen:
						if (entry.stringValue().equals(FINISHED)
						|| entry.stringValue().equals(BLOCKED))
						{
							// Keeps collection order, so the choice list shows entries in the same
							// order as "CostUnitState".
							stateNew.add(entry);
						}
					}
					else if (stateOriginal.equals(FINISHED))
					{
						// Wenn finished und Eintrag active oder
						// blocked ist, nehmen:
						if (entry.stringValue().equals(ACTIVE)
						|| entry.stringValue().equals(BLOCKED))
						{
							stateNew.add(entry);
						}
					}
					else if (stateOriginal.equals(BLOCKED))
					{
						// Wenn blocked und Eintrag active oder
						// finished ist, nehmen:
						if (entry.stringValue().equals(ACTIVE)
						|| entry.stringValue().equals(FINISHED))
						{
							stateNew.add(entry);
						}
					}
				}
			}
		}
		
		// Liste als temporäre Collection applikationsweit speichern:
		application.getCollectionManager().setCollection("StateNew",stateNew);
		
		// Neue Collection für das Status-Feld einstellen:
		dialogData.setProperty("Status","Collection",new Value("StateNew"));
		
		// Captions aus Kategorie abrufen:
		dialogData.setProperty("Status","CaptionsCategory",new Value("Value.CostUnitStatus"));
		
		// Neue View bauen:
		View activeView = application.getViewManager().createView();
		
		// Dokument darein kippen:
		activeView.setDocument(dialogData);
		
		// Titel darf nicht fehlen:
		activeView.setCaption(application.getCaption("Application","Set state"));
		
		// Spaltengröße berechnen:
		int row = 1;
		// Column span depends on the GUI generation: 1 under gui5, otherwise 2. Both columns at
		// x=0 and x=1 use this same width.
		int width = application.gui5()?1:2;

		// Alten Status anzeigen:
		ViewComponent component = activeView.createViewComponent((byte)1,"Label_StatusOld",0,row,width,1);
		((LabelComponent)component).setCaption(application.getCaption("Application","Old State")+": ");
		
		// Status über Caption anzeigen:
		component = activeView.createViewComponent((byte)1,"Label_StatusOld2",1,row,width,1);
		((LabelComponent)component).setCaption(application.getCaption("Value.CostUnitStatus",stateOriginal));
		
		// Row 1 shows the old state, row 2 the new-state chooser, and row 3 the OK button in
		// column 1.
		row++;
		
		// Beschriftung neuer Status:
		component = activeView.createViewComponent((byte)1,"Label_Status",0,row,width,1);
		((LabelComponent)component).setCaption(application.getCaption("Application","New State")+": ");

		// Auswahlfeld neuer Status:
		component = activeView.createViewComponent((byte)3,"Status",1,row,width,1);

		row++;
		
		// Button einbauen:
		component = activeView.createViewComponent((byte)2,"OK",1,row,width,1);
		((LabelComponent)component).setCaption("OK");
		((ButtonComponent)component).setOnAction("actionEvent:OK");

		// Listener in View setzen:
		activeView.setActionListener(this);
		
		// Neue View anzeigen:
		application.showView(activeView);
	}
	
	/**
	 * Handler for the "actionEvent:OK" button registered in setState. Its view holds the helper
	 * document, not the cost unit itself.
	 */
	public void oK(ActionEvent actionEvent,View view)
	{
		// Dokument aus View ziehen, das die Informationen enthält. Es ist nämlich
		// nicht das Ausgangsdokument, sondern ein Hilfsdokument, das den neuen
		// Status und den Link auf das Ausgangsdokument enthält.
		Document dialogData = view.getDocument();
		
		// Applikation holen:
		Application application = dialogData.getApplication();
		
		// Ausgangsdokument:
		Document original = null;
		
		// Prüfen, ob der Verweis für das Feld enhalten ist:
		if (!dialogData.getValue("Document").isNull())
		{
			// Link holen:
			DocumentLink link = dialogData.documentLinkValue("Document");
			
			// Versuchen, das Ausgangsdokument mit diesem Verweis zu laden.
			// Das kann schiefgehen, wenn der Anwender kein Recht auf
			// dieses Dokument hat.
			try
			{
				// Versuchen, das Dokument zu laden:
				original = application.getDocument(link);
			}
			catch (DatastoreException ex)
			{
				// Das Dokument existiert nicht, ignorieren.
			}
			catch (AccessException ex)
			{
				// Kein Zugriff auf das Dokument, ignorieren.
			}
		}
		
		// Status, der gespeichert werden soll:
		String state = null;
		
		// Ohne Ausgangsdokument wird nichts gespeichert:
		if (original == null)
		{
			// The dialog stays open here when the original is missing or not accessible, because
			// close is only reached below.
			return;
		}
		
		// Neuen Status ziehen:
		if (!dialogData.getValue("Status").isNull())
		{
			// Status ist nun auswählbar:
			state = dialogData.stringValue("Status");
		}
		
		// Änderungen speichern:
		try
		{
			// Wenn ein neuer Status vergeben wurde, diesen dem Dokument
			// zuweisen:
			if (state != null)
			{
				// Nur wenn das Dokument eine Status-Eigenschaft hat:
				if (original.hasValue("Status"))
				{
					// Neuen Status dem Basisdokument geben:
					original.setValue("Status",state);
			
					// Dokument direkt speichern:
					original.save(true);
				}
			}
		}
		catch (DatastoreException ex)
		{
			// Fehler protokollieren:
			application.log(ex);
		}
		catch (ApplicationException ex)
		{
			// Fehler protokollieren:
			application.log(ex);
		}
		
		// Das war's: Dialog-View schließen:
		application.close(view);
	}

}
