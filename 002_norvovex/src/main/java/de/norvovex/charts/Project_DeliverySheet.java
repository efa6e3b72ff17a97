/*
 * Builds a printable RTF delivery list for one project from a file template and offers it for
 * download. The template path comes from the "OrderSheet" system property. Header placeholders are
 * filled with the project number, the description and the contact data. The project's invoice
 * headers are then queried, and each one fills the "Bestellungen" position fields: delivery note,
 * dates, billed amount and a running remaining budget. Order fields are filled only on the first
 * invoice of each order. The result is printed into a per-user charts directory and shown as a
 * downloadable fileset.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Objects;

/**	Lieferliste
 * 	Druckt die Liste der Bestellungen, Lieferscheine, Rechnungen zu einem Projekt für die Phase (Status der) Lieferung 
 * 
 */
public class Project_DeliverySheet {
	
	/**
	 * Static entry point with no own state. The project document must carry "Number",
	 * "Description" and "Contact", because their values are dereferenced without a null check;
	 * "Project" names the output file.
	 */
	public static void printDeliveryTable(Application application, Document project) {
		// 1. template anfordern
		String orderTemplate = 	Fullname.fullname(".") 	+	java.io.File.separatorChar + 
									application.getSystemProperty("OrderSheet").stringValue();
		
		// 2. TemplateReplacer mit Auftragsvorlage instanzieren
			
		
		TemplateReplacer template = new TemplateReplacer(orderTemplate);
	
		
		// 3. Werte für folgende Felder der Vorlage ermitteln:
		//		ProjektNummer, 
		//		ProjektBezeichnung,
		//		Kontakt, Abteilung, Telefon
		String projectNumber = project.stringValue("Number");
		String projectDescription = "";
		if (!project.getValue("Description").isNull())
			projectDescription = project.stringValue("Description");
		
		String contactDepartment = "";
		String contactName = "";
		String contactPhone = "";
		// The contact link is read with access control switched off. If loading fails, the
		// exception is only reported, contactDoc stays null and all three contact placeholders are
		// replaced with empty strings.
		if (!project.getValue("Contact").isNull()) {
			Document contactDoc = null;
			DocumentLink contactLink = project.documentLinkValue("Contact");
			contactLink.setAccessControl(false);
			try {
				contactDoc = application.getDocument(contactLink);
			} catch (com.cyteto.v20.datastore.DataNotFoundException ex) {
				application.handleException(ex);
			} catch (com.cyteto.v20.access.AccessException ex) {
				application.handleException(ex);
			}
			if (contactDoc != null) {
				if (!contactDoc.getValue("Department").isNull())
					contactDepartment = contactDoc.stringValue("Department");
				// The first name gets a trailing space so that it joins the last name. With only a
				// first name, the result keeps that trailing space.
				if (!contactDoc.getValue("ContactFirstName").isNull())
					contactName = contactDoc.stringValue("ContactFirstName") + " ";
				if (!contactDoc.getValue("ContactName").isNull())
					contactName += contactDoc.stringValue("ContactName");
				if (!contactDoc.getValue("PhoneNumber").isNull())
					contactPhone = contactDoc.stringValue("PhoneNumber");
			} 		
		}
		
		// 4. Werte ersetzen
		template.replace("ProjektNummer", projectNumber);
		template.replace("ProjektBezeichnung", projectDescription);
		
		template.replace("Abteilung", contactDepartment);
		template.replace("Kontakt", contactName);
		template.replace("Telefon", contactPhone);
		
		// 5. Tabelle(n) anfordern und mit Spalten belegen
		
		// 5. (1) Modell der Quelltabelle erstellen
		Query query = new Query();
		// Invoices of the project are queried, excluding NO_INVOICE and CANCELLED states. They are
		// sorted by order, then delivery note date, then invoice date, so that rows of the same
		// order stay together.
		query.setAccessControl(false);
		query.setDocumentType("InvoiceHeader");
		// Both "InvoiceStatus" expressions are added to the same query. The "Order" sort key comes
		// first so that the loop below sees the invoices of one order one after another.
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 1, new Value(InvoiceStatus.NO_INVOICE.toString())));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 1, new Value(InvoiceStatus.CANCELLED.toString())));
		Sorting sorting = new Sorting(application);
		sorting.sort("Order", true);
		sorting.sort("DeliveryNoteDate", true);
		sorting.sort("InvoiceDate", true);
		query.setSorting(sorting);
		
		
		// 5. (2) Werte aus der Quelltabelle extrahieren, 
		CollectionDocument result = application.performQuery(query);
		
		// These two values carry state across loop iterations. lastOrder starts empty, so a first
		// invoice without an order (orderKey "") is not treated as a new order and adds no budget.
		String lastOrder = "";
		double lastOrderBudget = 0;
		
		for (int invoiceIndex = 0; invoiceIndex < result.getDocumentCount(); ++invoiceIndex) {
			Document currentInvoice = result.getDocument(invoiceIndex);
			
			// 5. (3) Werte für Zeileneintrag ermitteln
			String invoiceKey = currentInvoice.stringValue("Invoice");
			
			// Missing dates stay null and are later printed as a single space; a missing amount
			// counts as 0.
			DateTime deliveryNoteDate = null;
			if (!currentInvoice.getValue("DeliveryNoteDate").isNull())
				deliveryNoteDate = currentInvoice.dateValue("DeliveryNoteDate");
			
			DateTime invoiceDate = null;
			if (!currentInvoice.getValue("InvoiceDate").isNull())
				invoiceDate = currentInvoice.dateValue("InvoiceDate");
			
			double billedAmount = 0;
			if (!currentInvoice.getValue("InvoiceAmount").isNull())
				billedAmount = currentInvoice.doubleValue("InvoiceAmount");
			
			// 5. (4) Werte für Bestelldaten lesen
			double orderBudget = 0;
			String orderKey = "";
			String requestNumber = "";
			DateTime orderDate = null;
			
			Document orderDoc = null;
			// The order is loaded without access control. When the link is empty or loading fails,
			// budget 0, an empty key, an empty request number and a null date are used.
			if (!currentInvoice.getValue("Order").isNull()) {
				DocumentLink orderLink =  currentInvoice.documentLinkValue("Order");
				orderLink.setAccessControl(false);
				try {
					orderDoc = application.getDocument(orderLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}
			if (orderDoc != null) {
				if (!orderDoc.getValue("Budget").isNull())
					orderBudget = orderDoc.doubleValue("Budget");
				// The key defaults to "OrderID" and is overridden by "Number" when that is set.
				orderKey = orderDoc.stringValue("OrderID");
				if (!orderDoc.getValue("Number").isNull())
					orderKey = orderDoc.stringValue("Number");
				// "RequestNumber" is checked with hasValue first, so order documents without that
				// field are accepted.
				if (orderDoc.hasValue("RequestNumber") && !orderDoc.getValue("RequestNumber").isNull())
					requestNumber = orderDoc.stringValue("RequestNumber");
				if (!orderDoc.getValue("OrderDate").isNull())
					orderDate = orderDoc.dateValue("OrderDate");
			}
			
			// 5. (5) Gegebenenfalls neue Summen setzen
			boolean newOrder = false;
			// The budget is carried over between orders and reset to 0 only when it has gone
			// negative. Example: order A has budget 1000, with invoices of 300 and 200, giving 700
			// and then 500. Order B has budget 400 and an invoice of 100, giving 500 + 400 - 100 =
			// 800. Had the balance been -50 before B, it would become 0 + 400 - 100 = 300.
			if (!Objects.equals(lastOrder, orderKey)) {
				lastOrder = orderKey;
				if (lastOrderBudget < 0)
					lastOrderBudget = 0;
				lastOrderBudget += orderBudget;					// Bestellung erhöht das Kontingent
				newOrder = true;
			} else newOrder = false;
			
			// Each invoice lowers the balance, including the first invoice of an order, which is
			// subtracted right after that order's budget is added.
			lastOrderBudget -= billedAmount;					 // Rechung senkt das Restkontingent
			
			// All position fields are blanked before the first row of a new order is filled, so
			// values left from the previous order do not reach the new row.
			if (newOrder) {
				// 5. (X1) Änderbare Felder löschen
				template.replacePosition("Bestellungen", "Lieferschein", 	" ");
				template.replacePosition("Bestellungen", "LieferDatum", 	" ");
				template.replacePosition("Bestellungen", "Rechnung", 		" ");
				template.replacePosition("Bestellungen", "RechnungsDatum", 	" ");
				template.replacePosition("Bestellungen", "Abrechnung", 		" ");
				template.replacePosition("Bestellungen", "RestKontingent", 	" ");
				
				// 5. (X2) Änderbare Bestellfelder löschen
				template.replacePosition("Bestellungen", "Bestellung", 		" ");
				template.replacePosition("Bestellungen", "Anforderung", 	" ");
				template.replacePosition("Bestellungen", "BestellDatum", " ");
				template.replacePosition("Bestellungen", "BestellBudget", 	" ");
			}
				
			// 5. (6.1) Lieferschein einsetzen
			String deliveryKey = "";
			// The delivery note key is the invoice key with its first character replaced by "L".
			// For example, "X0815" becomes "L0815". The invoice key must not be empty here.
			deliveryKey = "L" + invoiceKey.substring(1);
			template.replacePosition("Bestellungen", "Lieferschein", deliveryKey);
			
			// 5. (6.2) Lieferdatum einsetzen
			if (deliveryNoteDate != null)
				template.replacePosition("Bestellungen", "LieferDatum", deliveryNoteDate.getDateString());
			else 
				template.replacePosition("Bestellungen", "LieferDatum", " ");
			
			// 5. (6.3) Rechnungsnummer setzen
			template.replacePosition("Bestellungen", "Rechnung", invoiceKey);
			
			// 5. (6.4) Rechnungsdatum einsetzen
			if (invoiceDate != null)
				template.replacePosition("Bestellungen", "RechnungsDatum", invoiceDate.getDateString());
			else
				template.replacePosition("Bestellungen", "RechnungsDatum", " ");
			
			// 5. (6.5) Abrechnungsbetrag einsetzen
			template.replacePosition("Bestellungen", "Abrechnung", StringUtils.printPrecision(billedAmount, 2));
			
			// 5. (6.6) Restkontingent einsetzen
			template.replacePosition("Bestellungen", "RestKontingent", StringUtils.printPrecision(lastOrderBudget, 2));
			
			
			// The Java literal "\\b " puts the RTF bold control word before the order values, so
			// only the first row of each order shows them, in bold.
			if (newOrder) {
				// 5. (7.1) Daten der Bestellung einsetzen
				template.replacePosition("Bestellungen", "Bestellung", 		"\\b " + orderKey);
				template.replacePosition("Bestellungen", "Anforderung", 	"\\b " + requestNumber);
				if (orderDate != null)
					template.replacePosition("Bestellungen", "BestellDatum", "\\b " + orderDate.getDateString());
				else
					template.replacePosition("Bestellungen", "BestellDatum", " ");
				
				// 5. (7.2) Auftragsbudget einsetzen
				template.replacePosition("Bestellungen", "BestellBudget", 	"\\b " + StringUtils.printPrecision(orderBudget, 2));
			}
			else {
				// auch wenn keine neue Bestellung vorliegt müssen die ersetzbaren Bestellfelder gelöscht werden
				template.replacePosition("Bestellungen", "Bestellung", 	" ");
				template.replacePosition("Bestellungen", "Anforderung", " ");
				template.replacePosition("Bestellungen", "BestellDatum", " ");
				template.replacePosition("Bestellungen", "BestellBudget", " ");
			}
		}
		// 6. Dokument drucken 
		
		// Eventuell leere Bestelldaten löschen
		if (result.getDocumentCount() < 1) {
			template.replacePosition("Bestellungen", "Lieferschein", 	" ");
			template.replacePosition("Bestellungen", "LieferDatum", 	" ");
			template.replacePosition("Bestellungen", "Rechnung", 		" ");
			template.replacePosition("Bestellungen", "RechnungsDatum", 	" ");
			template.replacePosition("Bestellungen", "Abrechnung", 		" ");
			template.replacePosition("Bestellungen", "RestKontingent", 	" ");
			template.replacePosition("Bestellungen", "Bestellung", 		" ");
			template.replacePosition("Bestellungen", "Anforderung", 	" ");
			template.replacePosition("Bestellungen", "BestellDatum", 	" ");
			template.replacePosition("Bestellungen", "BestellBudget", 	" ");	
		}
					
		
		// Finally create Report...
		String userName = application.getComponentOfType(Projectile.class).getUser().stringValue("Employee");
		// Spaces in the employee name become underscores before the name is purified. The
		// resulting name is used both as the directory name and in the "$charts/" fileset path, so
		// both must come from this same value.
		if(userName.indexOf(" ") > -1)
			userName = userName.replace(' ', '_');
		userName = StringUtils.purifyFileName(userName);
		// The per-user directory is created before printing, because the RTF file is written into
		// it.
		String pathName = Fullname.fullname(".") + File.separatorChar + "charts" + File.separatorChar + userName; 
		(new File(pathName)).mkdirs();
		String printName = StringUtils.purifyFileName(project.stringValue("Project"));
		String printFileName = "";
		printFileName = Fullname.fullname(".") + "/charts/" + userName + "/Bestellungen_" + printName + ".rtf";
		
		// The application must be a WebBasedApplication, otherwise this cast throws a
		// ClassCastException. The download path uses the same file name as printFileName.
		String path = FileServlet.getChartDownloadPath((WebBasedApplication) application, "Bestellungen_" + printName + ".rtf");
		template.print(printFileName, path); 
		// finalize is called only after print has written the file, and the template is not used
		// again afterwards.
		template.finalize();
		DownloadableFileset fileset = new DownloadableFileset("$charts/" + userName, 
				application, false);
			
		// This name must match the file printed above, so that the fileset lists the new RTF file.
		fileset.add("Bestellungen_" + printName + ".rtf");
		// The view is captioned from the "Document"/"Orders" caption and is opened with the "_new"
		// target.
		FilesetView filesetView = new FilesetView(application, application.getCaption("Document", "Orders"), fileset, "_new");
		application.show(filesetView);	
	}
}
