package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles the credit note actions: book to DATEV, cancel a booking, delete, and print to an RTF
 * download. The action is chosen by the event's action command.
 */
public class ActionListener_Credit implements ExtendedActionListener
{
	
	//*******************************************************************************
	/**
	 * Druckmodus für die Adressausgabe beim Drucken der Gutschrift.
	 */
	//*******************************************************************************
	public static final byte PRINT_INVOICE = 0;


	@Override
	public void actionPerformed(ActionEvent e) throws Exception
	{
		// View holen:
		View view = (View)e.getSource();
		
		// Applikation holen:
		Application application = view.getApplication();
		
		// Gutschriftdokument ziehen:
		Document credit = view.getDocument();
		
		// The status computed in this block is local and is discarded. Each branch below reads
		// "Status" again.
		if (credit.hasValue("Status"))
		{
			String status = "";
			status = credit.stringValue("Status");
			
			// Leerer Status gilt als nicht gebucht:
			if (status == null)
			{
				status = ExportedDocumentStatus.NOT_INCLUDED.toString();
			}
		}
		
		//*******************************************************************************
		// Buchen nach Datev:
		//*******************************************************************************
		if (e.getActionCommand().equals("BookToDatev"))
		{
			// Projectile holen:
			Projectile projectile = application.getComponentOfType(Projectile.class);
			
			// Prüfen, ob Datev überhaupt verwendet wird:
			if (DatevUtils.useDatev(projectile))
			{
				// Ungespeicherte Dokumente werden nicht gebucht:
				if (credit.getState() == 0)
				{
					// State 0 is treated as unsaved. Booking, cancelling, deleting and printing
					// are all refused in that state.
					view.showDialog(new ViewDialog((byte)1, application.getCaption("System","Please save the Document before performing Actions with it"),null));
					return;
				}
				
				if (credit.hasValue("Status"))
				{
					String status = "";
					
					// Status holen:
					if (!credit.getValue("Status").isNull())
					{
						status = credit.stringValue("Status");
					}
					else
					{
						status = ExportedDocumentStatus.NOT_INCLUDED.toString();
					}
					
					// Wenn hier ein Status außer NotIncluded steht, 
					// darf das Dokument nicht mehr geändert werden:
					if (!status.equals(ExportedDocumentStatus.NOT_INCLUDED.toString()))
					{
						// Dokument ist verbraucht, darf nicht mehr auf Datev gebucht werden:
						String message = application.getCaption("Warning","Included or cancelled documents may not be modified");
						
						// Mitteilen:
						view.showDialog(new ViewDialog((byte)1,message,null));
					}
					else
					{
						// Wenn Gutschriftbetrag 0 ist, gibt's keine Buchung:
						if (credit.getValue("CreditAmount").isNull() 
						|| credit.doubleValue("CreditAmount") <= 0)
						{
							// Only a strictly positive CreditAmount is booked. A null, zero or
							// negative amount is rejected.
							view.showDialog(new ViewDialog((byte)2,application.getCaption("Error","Export of credits without any amount not possible"),null));
							return;
						}
						
						// Testen ob kein Mwst. Satz gewählt wurde,
						// keine Buchung dann
						if (credit.hasValue("ValueAddedTax") 
						&& credit.getValue("ValueAddedTax").isNull()) 
						{
							// If the credit has a tax field, it must be set before booking.
							view.showDialog(new ViewDialog((byte)2,application.getCaption("Error","Value added tax field has to set for a complete transaction"),null));
							return;
						}
						
						// Nur buchen, wenn das Feld Mwst-Satz vorhanden ist:
						if (credit.hasValue("ValueAddedTax"))
						{
							String message = "";
							
							// Without a "Datev" customization no export runs, but message stays
							// empty, so the credit is still marked INCLUDED.
							Document datevConfig = projectile.getCustomization("Datev");
							if (datevConfig != null)
							{
								try
								{
									// Gutschrift buchen:
									DatevExport.dokumentBuchen(credit,false,true);									
									
								}
								catch(DatevException ex)
								{
									message = ex.toString(application);
								}
							}

							// An empty message means the export succeeded or was skipped. Only
							// then is the credit locked by setting INCLUDED and refreshing its
							// rights.
							if (message.equals(""))
							{
								// Einfach Status auf gebucht schalten, damit ist das Dokument für alle
								// weiteren Buchungen gesperrt:
								credit.setValue("Status",new Value(ExportedDocumentStatus.INCLUDED.toString()));
								
								// Dokument speichern:
								credit.save(true);

								// Rechte neu berechnen lassen:
								credit.rightsChanged();
							}
							else
							{
								// Es ist ein Problem aufgetreten, Meldung ausgeben:
								view.showDialog(new ViewDialog((byte)2,application.getCaption("Error",message),null));
								return;
							}
						}
					}
				}
			}
		}
		
		//*******************************************************************************
		// Storno der Buchung bei Datev:
		//*******************************************************************************
		if (e.getActionCommand().equals("CancelToDatev"))
		{
			// Projectile holen:
			Projectile projectile = application.getComponentOfType(Projectile.class);
			
			// Prüfen, ob Datev überhaupt verwendet wird:
			if (DatevUtils.useDatev(projectile))
			{
				// Ungespeicherte Dokumente werden nicht storniert:
				if (credit.getState() == 0)
				{
					view.showDialog(new ViewDialog((byte)1, application.getCaption("System","Please save the Document before performing Actions with it"),null));
					return;
				}
				
				// Cancelling requires a status other than NOT_INCLUDED or CANCELLED. A null Status
				// here counts as NOT_INCLUDED.
				if (credit.hasValue("Status"))
				{
					// Nur gebuchte Dokumente dürfen storniert werden:
					if (credit.stringValue("Status") == null
					|| credit.stringValue("Status").equals(ExportedDocumentStatus.NOT_INCLUDED.toString())) 
					{
						String message = application.getCaption("Warning", "Only Included documents may be cancelled");
						
						// Meldung anzeigen:
						view.showDialog(new ViewDialog((byte)1,message,null));
					}
					else if (credit.stringValue("Status").equals(ExportedDocumentStatus.CANCELLED.toString())) 
					{
						// Bereits stornierte Dokumente nicht nochmal stornieren:
						String message = application.getCaption("Warning", "Document has already been cancelled");
						
						// Meldung anzeigen:
						view.showDialog(new ViewDialog((byte)1,message,null));
					}
					else if (!credit.hasValue("ValueAddedTax") 
					|| credit.getValue("ValueAddedTax").isNull())
					{
						// Ohne Mwst-Satz keine Buchung
					}
					else 
					{
						// As with booking, a missing DATEV customization skips the export but
						// still sets CANCELLED. Exceptions from dokumentBuchen are not caught here
						// and abort before the status change.
						Document datevConfig = projectile.getCustomization("Datev");
						if (datevConfig != null)
						{
							// Gutschrift bei Datev stornieren:
							DatevExport.dokumentBuchen(credit,true,true);
						}
						
						// Status auf storniert schalten:
						credit.setValue("Status",new Value(ExportedDocumentStatus.CANCELLED.toString()));
						
						// Dokument speichern:
						credit.save(true);
					}
				}
			}
		}
		
		//*******************************************************************************
		// Löschen des Dokuments:
		//*******************************************************************************
		if (e.getActionCommand().equals("DeleteDocument"))
		{
			// Wenn das Dokument noch nicht gespeichert wurde,
			// kein Löschen zulassen, dann Warnung an den Anwender ausgeben:
			if (credit.getState() == 0)
			{				
				view.showDialog(new ViewDialog((byte)1, application.getCaption("System","Please save the Document before performing Actions with it"),null));
				return;
			}
			
			// Testen, ob das Dokument gebucht wurde und nicht mehr gelöscht
			// werden darf:
			if (ExportedDocumentStatus.INCLUDED.toString().equals(credit.stringValue("Status"))) 
			{
				// Gebuchte Dokumente dürfen nicht gelöscht werden:
				String message = application.getCaption("Warning", "Included documents may not be deleted");
				
				// Meldung anzeigen:
				view.showDialog(new ViewDialog((byte)1,message,null));
			}
			else
			{
				// Neuen Dialog bauen:
				view.showDialog(new ViewDialog((byte)4,application.getCaption("Application", "Really delete the document"),
						"actionEvent:DeleteDocument",ViewDialog.yesNoOptions(),ViewDialog.yesNoCaptions(application)));
			}
		}
		// The confirmation dialog opened for "DeleteDocument" sends this command when Yes is
		// chosen. The saved check is repeated because the state could change in between.
		if (e.getActionCommand().equals("DeleteDocumentYes"))
		{
			// Wenn das Dokument noch nicht gespeichert wurde,
			// kein Löschen zulassen, dann Warnung an den Anwender ausgeben:
			if (credit.getState() == 0)
			{
				view.showDialog(new ViewDialog((byte)1, application.getCaption("System","Please save the Document before performing Actions with it"),null));
			}
			else
			{
				try
				{
					// Dokument löschen:
					credit.delete(true,true, ArchiveManagerContainer.DEFAULT);
							
					// View schließen:
					application.close(view);
				}
				catch (DatastoreException ex)
				{
					application.handleException(ex);
				}
				catch (AccessException ex)
				{
					application.handleException(ex);
				}
			}
		}
		
		// Printing only works in a servlet application, because the result is offered as a file
		// download.
		if (e.getActionCommand().equals("Print"))
		{
			// Wenn das Dokument noch nicht gespeichert wurde,
			// kein Drucken zulassen, dann Warnung an den Anwender ausgeben:
			if (credit.getState() == 0)
			{				
				view.showDialog(new ViewDialog((byte)1, application.getCaption("System","Please save the Document before performing Actions with it"),null));
				return;
			}
			
			// Projectile holen:
			Projectile projectile = application.getComponentOfType(Projectile.class);
			
			// Nur in Servlet-Anwendungen drucken:
			if (!(application instanceof ServletApplication))
			{
				return;
			}
			
			// Gutschriftnummer:
			String name = credit.stringValue("Credit");
			
			// Pfad für die Ausgabedatei:
			String printFileName = projectile.getInvoicePath();
			
			// URL bauen, über die die Gutschrift-Daten bezogen werden:
			String fileServlet = FileUtils.getUrlBase(application,true);
			
			// Datei mit Pfad zu diesem Dokument bauen:
			new java.io.File(printFileName).mkdirs();
			// The file name comes from the credit number, for example "Credit_" + name + ".rtf".
			// The download set refers to the same name under "$invoices/".
			printFileName = printFileName + java.io.File.separator+"Credit_"+name+".rtf";
			
			// Dokument in Datei drucken:
			print(printFileName,view.getDocument(),fileServlet+"?f="+"$invoices/"+"Credit_"+name);
			
			// Download-Fileset anlegen:
			DownloadableFileset fileset = new DownloadableFileset("$invoices/",(ServletApplication)application,false);

			// Der Name der Datei:
			fileset.add("Credit_"+name+".rtf");			
			
			// Download-Seite bauen, Ausgabe in eine eigene Seite:
			FilesetView filesetView = new FilesetView(
					(ServletApplication)application,application.getCaption("Document", "Credit"), fileset,"_new");
			
			// Download-Seite anzeigen:
			application.show(filesetView);
		}
	}
	
	//*******************************************************************************
	/**
	 * Organisiert das Drucken der Gutschrift in eine Datei.
	 * 
	 * @param file
	 * @see ActionListener_Credit#PRINT_INVOICE
	 * @see PrintInvoice_Address 
	 */
	//*******************************************************************************
	protected void print(String file,Document document,String link)
	{
		// Applikation holen:
		Application application = document.getApplication();
		
		// Template aus der Systemeinstellung holen:
		String creditTemplate = Fullname.fullname(".") + java.io.File.separatorChar + application.getSystemProperty("CreditTemplate").stringValue();

		// Angebotswriter aufmachen:
		OfferHeader offUtil = new OfferHeader(document);
		
		// Projekt-Dokument ziehen:
		Document project = offUtil.getProjectDocument();
		
		// Projekt-Verwaltung anlegen:
		Project projectUtil = new Project(project);

		// Template-Ersetzer anlegen:
		TemplateReplacer template = new TemplateReplacer(creditTemplate);

		// Adressmap ziehen:
		Map addressFieldMap = PrintInvoice_Address.writeAddress(document,projectUtil,application,PRINT_INVOICE,false);
		// Each key from the address map is replaced in the template by its value.
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		
		// Feldernamen wandern, danach die Schlüssel-Werte-Paare in das
		// Druckformat einfüllen:
		while (addressFieldIterator.hasNext())
		{
			// Aktueller Feldname:
			String addressFieldKey = (String)addressFieldIterator.next();
			
			// Feld-Inhalt über den Feldnamen holen:
			String addressField = (String)addressFieldMap.get(addressFieldKey);
			
			// Dieses Feld jetzt im Template mit Daten füttern:
			template.replace(addressFieldKey,addressField);
		}
		
		// Zusätzlich Infozeile mit den wichtigsten Daten zur
		// Gutschrift einfüllen:
		writeInfoLine(template,document);

		// Template drucken:
		template.print(file,link);

		// Fertig, vernichten:
		template.finalize();
	}

	//*******************************************************************************
	/**
	 * Schlägt die Daten in der Zusatzzeile nach und füllt sie in das
	 * Druckformat:
	 * 
	 * @param template
	 */
	//*******************************************************************************
	protected void writeInfoLine(TemplateReplacer template,Document document)
	{
		// Applikation holen:
		Application application = document.getApplication();
		
		// Projectile holen:
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		// Angemeldeten User holen:
		Document employee = projectile.getUser();
		
		// Nachkommastellen der aktuellen Währung holen:
		int printPrecision = projectile.getDefaultCurrency().getPrecision();
		
		// printConstant is a currency code such as "EUR". The euro sign is inserted only for that
		// code and only when PrintEuroSymbol is enabled. Otherwise "Waehrung" is replaced with an
		// empty string.
		String printConstant = "";
		String symbol1 = "";
		
		// Nachkommastellen der aktuellen Währung holen:
		printPrecision = projectile.getDefaultCurrency().getPrecision();
		
		// Druckkonstante der Währung holen:
		printConstant = projectile.getDefaultCurrency().getPrintConstant();

		// Bei EUR und passender Einstellung das Euro-Zeichen einfügen:
		Document config = projectile.getCustomization("Projectile");
		if (config != null
		&& config.hasValue("PrintEuroSymbol")
		&& config.booleanValue("PrintEuroSymbol")
		&& (printConstant.equals("EUR")))
		{
			symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
		}

		template.replace("Waehrung",symbol1);
		
		{
			// Leerer Name:
			String name = "";
			
			//*******************************************************************************
			// Daten des angemeldeten Mitarbeiters:
			//*******************************************************************************
			if (employee != null)
			{
				// The first name and a trailing space are added only when present, so the result
				// is either "First Last" or just "Last".
				if (!employee.getValue("FirstName").isNull())
				{
					name += employee.stringValue("FirstName") + " ";
				}
				
				name += employee.stringValue("Name");
				
				template.replace("Mitarbeiter",name);
				
				// Geschäftliche Telefonnummer des Mitarbeiters:
				if (!employee.getValue("WorkPhone").isNull())
				{
					template.replace("Telefon",employee.stringValue("WorkPhone"));
				}
				else
				{
					template.replace("Telefon","");
				}
				
				// Email-Adresse, wenn Feld nicht null:
				if (!employee.getValue("Email").isNull())
				{
					template.replace("Email",employee.stringValue("Email"));
				}
				else
				{
					template.replace("Email","");
				}
				
				// Mitarbeiterkürzel:
				if (!employee.getValue("ShortSign").isNull())
				{
					template.replace("MitarbeiterKuerzel",employee.stringValue("ShortSign"));
				}
				else
				{
					template.replace("MitarbeiterKuerzel","");
				}
				
				// Filialname:
				if (!employee.getValue("Filiale").isNull())
				{
					template.replace("MitarbeiterStandort",employee.stringValue("Filiale"));
				}
				else
				{
					template.replace("MitarbeiterStandort","");
				}
			}
			
			//*******************************************************************************
			// Mehrwertsteuer:
			//*******************************************************************************
			// Mehrwertsteuereintrag holen:
			DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
			// Access control is turned off on the link, so the tax rate can be read even without
			// rights to the tax document.
			taxLink.setAccessControl(false);
			Document taxDocument = null;
			
			try
			{
				// Versuchen, das Dokument zu laden:
				taxDocument = application.getDocument(taxLink);
			}
			catch (AccessException ex)
			{
				application.handleException(ex);
			}
			catch (DataNotFoundException ex)
			{
				application.handleException(ex);
			}
			
			// Standardsteuersatz:
			double tax = 0;
			
			// Wenn Dokument gefüllt ist, dann ziehen:
			if (taxDocument != null)
			{
				// Steuersatz holen:
				tax = taxDocument.doubleValue("TaxAmount");
			}
			
			// Steuersatz einbauen:
			template.replace("MwSt",new Value(tax).stringValue());

			//*******************************************************************************
			// Gutschrift:
			//*******************************************************************************
			// Mitteilung:
			template.replace("Gutschrift",document.stringValue("Description"));
			
			// Nettobetrag:
			double nettoBetrag = 0;
			
			// Betrag holen:
			if (!document.getValue("CreditAmount").isNull())
			{
				// The net amount is printed with 2 decimals. The tax surcharge below uses the
				// currency precision instead.
				nettoBetrag = document.doubleValue("CreditAmount");
			}
			
			// Und Einbauen:
			template.replace("Nettobetrag",StringUtils.printPrecision(nettoBetrag,2));
			
			//*******************************************************************************
			// Gesamtbetrag:
			//*******************************************************************************
			// Standardinhalt:
			double gesamtBetrag = 0;
			
			// Prüfen, ob einer vorhanden ist:
			if (!document.getValue("AmountTotal").isNull())
			{
				// Gesamtbetrag holen:
				gesamtBetrag = document.doubleValue("AmountTotal");
			}
			
			// Und Einbauen:
			template.replace("Gesamtbetrag",StringUtils.printPrecision(gesamtBetrag,2));
			
			//*******************************************************************************
			// Mehrwertsteueraufschlag:
			//*******************************************************************************
			// Differenz aus Gesamt- und Nettobetrag:
			double Mwaufschlag = Value.round(gesamtBetrag,printPrecision) - Value.round(nettoBetrag,printPrecision);

			// Einbauen:
			template.replace("Mehrwertsteueraufschlag",StringUtils.printPrecision(Mwaufschlag,printPrecision));
			
			//*******************************************************************************
			// Datum:
			//*******************************************************************************
			// Gutschriftdatum:
			if (!document.getValue("ReceiptDate").isNull()) 
			{
				// Datum aus dem Dokument:
				template.replace("Datum",document.stringValue("ReceiptDate"));
			
				// Formatiertes Datum:
				template.replace("DatumFormatiert",InvoiceHeader.formatDate(document.dateValue("ReceiptDate"),true));
			}
			else
			{
				// Wenn kein Datum angegeben wurde, Datum der Anwendung nehmen:
				template.replace("Datum",(new Value(application.now(),Value.TYPE_DATE)).toString());
				
				// Formatiertes Datum:
				template.replace("DatumFormatiert",InvoiceHeader.formatDate(application.now(),true));
			}
			
			// Heutiges Datum:
			template.replace("Heute",application.now().getDateString());
			
			// Aktuelles Jahr:
			template.replace("JahrHeute",new Value(application.now().get(Calendar.YEAR)).stringValue());
		}
	}
}
