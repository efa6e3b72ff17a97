/*
 * Lets the user split an invoice's net amount among employees as percentages or money amounts,
 * then saves or deletes the matching EmployeeShare documents. The constructor turns the invoice's
 * existing shares into in-memory part documents, adds blank rows, and builds the grid. install()
 * redraws the grid from the parts each time, binding fields such as "Percentage_3" in the view
 * document. setValues() must copy those indexed fields back into the parts before any rebuild or
 * confirm, so part index i and field suffix i must stay aligned. On Confirm, the invoice amount
 * minus travel and foreign-invoice line costs is the base used to derive whichever of percentage
 * or amount is missing, and nothing is written unless every row passes validation.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.util.Log;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EnterEmployeeShares_Dialog extends BasicView implements
		ExtendedActionListener {
	/**
	 * Links to in-memory part documents, one per grid row; the fields of row i in the view
	 * document carry the suffix "_i".
	 */
	private ValueList parts;
	/**
	 * Links to the EmployeeShare documents already attached to the invoice; Confirm uses it to
	 * decide whether a row loads an existing share or creates a new one.
	 */
	private ValueList invoiceEmployeeShares;
	private Document invoiceHeader;
	private DocumentLink invoiceLink;
	/**
	 * The constructor adds this many blank rows, and each "More" action adds addLines more.
	 */
	private int initialLines = 5;
	private int addLines = 3;

	public EnterEmployeeShares_Dialog(Application application, Document invoiceHeaderDoc) {
		super(application);
		invoiceHeader = invoiceHeaderDoc;
		invoiceLink = new DocumentLink(invoiceHeader);
		parts = new ValueListImpl(application);
		invoiceEmployeeShares = new ValueListImpl(application);
		getDocument(true);

		// Existing shares are added before the blank rows, so they occupy the top of the grid.
		if (invoiceHeaderDoc.collectionValue("EmployeeShare").size() > 0) {
			invoiceEmployeeShares = invoiceHeaderDoc.collectionValue("EmployeeShare");
			addEmployeeShareParts();
		}

		for (int i = 0; i < initialLines; i++)
			addPart();

		install();
		setActionListener(this);
	}

	/**
	 * Rebuilds the whole view from scratch: clear() and document.clear() drop every previous field
	 * and value, so any edits are lost unless setValues() ran first.
	 */
	private void install() {
		clear();
		document.clear();
		removeLog();

		RapidView rapidView = null;

		try {
			// A layout that cannot be loaded is fatal: the error is logged and rethrown as a
			// RuntimeException.
			rapidView = new RapidView(application, this, "EnterEmployeeShareData.rav");
		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: EnterEmployeeShareData.rav. Reason: " + ex.getMessage());
		}

		rapidView.install(this);

		// Choice list for the Employee fields, built from the project's managers and team; it
		// stays empty when the invoice has no project or the project cannot be loaded.
		ValueList invoiceEmployees = new ValueListImpl(application);

		if (!invoiceHeader.getValue("Project").isNull()) {
			DocumentLink projectLink = invoiceHeader.documentLinkValue("Project");
			Document project = null;

			try {
				project = application.getDocument(projectLink);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			if (project != null) {
				if (project.collectionValue("ProjectManagers").size() > 0) {
					invoiceEmployees.add(project.collectionValue("ProjectManagers"), false, (byte) 1);
				}
				if (project.collectionValue("ProjectTeam").size() > 0) {
					invoiceEmployees.add(project.collectionValue("ProjectTeam"), false, (byte) 1);
				}
			}
		}

		// Registered as "InvoiceEmployees", the name each Employee_i field uses as its Collection
		// property.
		application.getCollectionManager().setCollection("InvoiceEmployees", invoiceEmployees);
		
		//ListHeader
		int listHeaderColor = application.getSystemProperty("ListHeader").intValue();
		// The header sits in grid row 0 with nine cells, columns 0 to 8. Data rows start at column
		// 1, so "Invoice" at column 2, "Employee" at 4, "Percentage" at 6 and "AmountShare" at 8
		// line up with the data fields. Columns 3, 5, 7 and 9 hold spacers.
		int col = 0;
		addLabel(new Geometry(1,1,col++,0)," ","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0)," ","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0),"Invoice","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0)," ","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0),"Employee","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0)," ","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0),"Percentage","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0)," ","EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1,1,col++,0),"AmountShare","EmployeeShareList").setBackgroundColor(listHeaderColor);
		
		//Values
		boolean colored=true;
		int bgColor;
		
		// Data starts at grid row 2, which leaves row 1 empty between the header and the rows.
		int line = 2;	
		//Form einlesen
		for (int i = 0; i < parts.size(); i++) {
			try {
				colored=!colored;
				bgColor = application.getSystemProperty("Shaded1").intValue();
				if (colored) bgColor = application.getSystemProperty("Shaded2").intValue();
				int column = 1;

				Document part = parts.get(i).documentLinkValue().getDocument();
				
				// DoInclude is read from the part here, and setValues() writes it back, so a
				// row keeps its current checkbox state.
				document.addValue("DoInclude_" + i, part.get("DoInclude"), false);
				addField(new Geometry(1, 1, column++, line),"DoInclude_" + i, "EmployeeShareList")
						.setBackgroundColor(bgColor);
				
				document.addValue("Invoice_" + i, part.getValue("Invoice"), false);
				// The invoice column is always read-only, because every part belongs to this
				// dialog's invoice.
				document.setProperty("Invoice_" + i, "Enabled", new Value("0"));
				
				addField(new Geometry(1, 1, column++, line),
						"Invoice_" + i, "EmployeeShareList").setBackgroundColor(bgColor);
				addSpace(new Geometry(1, 1, column++, line), "EmployeeShareList").setBackgroundColor(bgColor);
				
				document.addValue("Employee_" + i, part.getValue("Employee"), false);
				document.setProperty("Employee_" + i, "Collection", new Value("InvoiceEmployees"));
				document.setProperty("Employee_" + i, "ShowRemove", new Value("0"));
				// Once a row has an employee its Employee field is locked. Rows loaded from
				// existing shares, and rows whose employee was picked before a "More" rebuild, can
				// no longer be reassigned.
				if (!part.getValue("Employee").isNull())
					document.setProperty("Employee_" + i, "Enabled", new Value("0"));
				
				addField(new Geometry(1, 1, column++, line),
						"Employee_" + i, "EmployeeShareList").setBackgroundColor(bgColor);
				addSpace(new Geometry(1, 1, column++, line), "EmployeeShareList").setBackgroundColor(bgColor);
				
				// Percentage input is limited to 0 to 100 with two decimals.
				document.addValue("Percentage_" + i, new Value(part
						.getValue("Percentage")), false);
				document.setProperty("Percentage_" + i, "Precision", new Value(
						"2"));
				document.setProperty("Percentage_" + i, "Min", new Value("0"));
				document.setProperty("Percentage_" + i, "Max", new Value("100"));
				document.setProperty("Percentage_" + i, "Unit", new Value("%"));
				
				addField(new Geometry(1, 1, column++, line),
						"Percentage_" + i, "EmployeeShareList").setBackgroundColor(bgColor);
				addSpace(new Geometry(1, 1, column++, line), "EmployeeShareList").setBackgroundColor(bgColor);
				
				document.addValue("AmountShare_" + i, new Value(part
						.getValue("AmountShare")), false);
				document.setProperty("AmountShare_" + i, "SubType", new Value(
						"MONEY"));

				addField(new Geometry(1, 1, column++, line),
						"AmountShare_" + i, "EmployeeShareList").setBackgroundColor(bgColor);
				addSpace(new Geometry(1, 1, column++, line), "EmployeeShareList").setBackgroundColor(bgColor);
				

				line++;
			} catch (DuplicateValueException ex) {
			}
		}
		redisplay();
	}

	/**
	 * Handles three commands from the layout: "Cancel" closes the dialog, "Confirm" validates and
	 * stores, and "More" adds rows.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		if (e.getActionCommand().equals("Cancel")) {
			application.close(this);
		} else if (e.getActionCommand().equals("Confirm")) {
			// Copies the grid into the parts first, because both passes below read only the parts.
			setValues();
			List employeeShareList = new ArrayList();
			List employeeShareDeleteList = new ArrayList();
			Projectile projectile = application
					.getComponentOfType(Projectile.class);
			double totalPercentage = 0;
			double totalAmount = 0;
			// The base amount is InvoiceAmount minus travel and foreign-invoice costs. Example:
			// 1000 - 150 - 50 = 800, so 25% becomes 200.00.
			double invoiceAmount = invoiceHeader.doubleValue("InvoiceAmount");
				
			double travelCosts = this.getTravelCosts(invoiceHeader);

			invoiceAmount-=travelCosts;
			
			double foreignInvoiceCosts = this.getForeignInvoiceCosts(invoiceHeader);
			invoiceAmount-=foreignInvoiceCosts;
			//calculating total amount & percentage
			for (int i = 0; i < parts.size(); i++) {
				Document part = parts.get(i).documentLinkValue().getDocument();
				if (!this.checkEmpty(part) && part.get("DoInclude").booleanValue()
					&& part.documentLinkValue("Employee") != null
					&& part.documentLinkValue("Invoice") != null) {
					if (!part.getValue("Percentage").isNull() && part.getValue("AmountShare").isNull()) {
						double newAmountShare = (part.doubleValue("Percentage") / 100) * invoiceAmount;
						newAmountShare = Value.round(newAmountShare, 2);
						totalPercentage = totalPercentage + part.doubleValue("Percentage");
						totalAmount = totalAmount + newAmountShare;
					}
					else if (!part.getValue("AmountShare").isNull() && part.getValue("Percentage").isNull()) {
						double newPercentage = ((part.doubleValue("AmountShare") * 100) / invoiceAmount);
						newPercentage = Value.round(newPercentage, 2);
						totalPercentage = totalPercentage + newPercentage;
						totalAmount = totalAmount + part.doubleValue("AmountShare");
					}
					else if (!part.getValue("Percentage").isNull() && !part.getValue("AmountShare").isNull()) {
						totalPercentage = totalPercentage + part.doubleValue("Percentage");
						totalAmount = totalAmount + part.doubleValue("AmountShare");
					}
				}
			}
			//enter parts
			Log currentLog = new Log();
			boolean showMessage1 = true;
			boolean showMessage2 = true;
			// Second pass handles every non-empty row, ticked or not, because unticked rows go to
			// the delete list.
			for (int i = 0; i < parts.size(); i++) {
				Document part = parts.get(i).documentLinkValue().getDocument();
				DocumentLink checkPartLink = null;
				if (!this.checkEmpty(part)) {
					if (part.documentLinkValue("Employee") != null
						&& part.documentLinkValue("Invoice") != null) {

						Value[] keys = new Value[2];
						keys[0] = part.getValue("Invoice");
						keys[1] = part.getValue("Employee");
						// A share is identified by the key pair (Invoice, Employee). If the
						// invoice already lists that link the share is loaded, otherwise a new one
						// is created.
						checkPartLink = new DocumentLink("Default", "EmployeeShare", keys);
						Document employeeShareDoc = null;

						if (invoiceEmployeeShares.contains(new Value(checkPartLink)))
							employeeShareDoc = application.getDocument(checkPartLink);
						else
							employeeShareDoc = application.createDocument("EmployeeShare");

						employeeShareDoc.setValue("Invoice", part.getValue("Invoice"));
						employeeShareDoc.setValue("Employee", part.getValue("Employee"));

						double newAmountShare = 0;
						double newPercentage = 0;

						// Fills in the missing value using the same rounding as the first pass, so
						// the saved figures match the totals.
						if (!part.getValue("Percentage").isNull() && part.getValue("AmountShare").isNull()) {
							employeeShareDoc.setValue("Percentage", part.getValue("Percentage"));
							newAmountShare = (part.doubleValue("Percentage") / 100) * invoiceAmount;
							newAmountShare = Value.round(newAmountShare, 2);
							employeeShareDoc.setValue("AmountShare", new Value(newAmountShare));
						}
						else if (!part.getValue("AmountShare").isNull() && part.getValue("Percentage").isNull()) {
							employeeShareDoc.setValue("AmountShare", part.getValue("AmountShare"));
							newPercentage = ((part.doubleValue("AmountShare") * 100) / invoiceAmount);
							newPercentage = Value.round(newPercentage, 2);
							employeeShareDoc.setValue("Percentage", new Value(newPercentage));
						}
						else if (!part.getValue("Percentage").isNull() && !part.getValue("AmountShare").isNull()) {
							employeeShareDoc.setValue("Percentage", part.getValue("Percentage"));
							employeeShareDoc.setValue("AmountShare", part.getValue("AmountShare"));
						}

						// Runs the ValidityChecking action before validate(). getValidity() may
						// return null, so each check below creates a DocumentValidity when needed.
						application.performDocumentAction(employeeShareDoc, "actionEvent:ValidityChecking");
						employeeShareDoc.validate();

						DocumentValidity validity = employeeShareDoc.getValidity();

						// When both values were entered, the percentage must equal the
						// amount-derived percentage rounded to two decimals. Example: 200 of 800
						// gives 25.00, so 25 passes and 24.99 fails.
						if (!part.getValue("Percentage").isNull() && !part.getValue("AmountShare").isNull()) {
							double correctPercentage = (part.doubleValue("AmountShare") * 100) / invoiceAmount;
							correctPercentage = Value.round(correctPercentage, 2);

							if (part.doubleValue("Percentage") != correctPercentage) {
								String message = application.getCaption("Error", "Percentage and AmountShare are not in the correct relation");
								if (validity == null)
									validity = new DocumentValidity(employeeShareDoc, (byte) 2, null);
								else
									validity.add(document.getValidity());
								validity.invalidateField("Percentage", (byte) 2, message);
							}
						}

						// At most one of the following checks fires per row, in this order: amount
						// above base, percentage above 100, total amount above base, total
						// percentage above 100. The totals come only from ticked rows but are
						// checked against every row.
						if (!part.getValue("AmountShare").isNull() && part.doubleValue("AmountShare") > invoiceAmount) {
							String message = application.getCaption("Error", "AmountShare couldn't be greater as InvoiceAmount");
							if (validity == null)
								validity = new DocumentValidity(employeeShareDoc, (byte) 2, null);
							else
								validity.add(document.getValidity());
							validity.invalidateField("AmountShare", (byte) 2, message);
						}
						else if (!part.getValue("Percentage").isNull() && part.doubleValue("Percentage") > 100) {
							String message = application.getCaption("Error", "Percentage couldn't be greater as 100 Percent");
							if (validity == null)
								validity = new DocumentValidity(employeeShareDoc, (byte) 2, null);
							else
								validity.add(document.getValidity());
							validity.invalidateField("Percentage", (byte) 2, message);
						}
						else if (totalAmount > invoiceAmount) {
							if (showMessage1) {
								String message = application.getCaption("Error", "TotalAmountShare couldn't be greater as InvoiceAmount");
								if (validity == null)
									validity = new DocumentValidity(employeeShareDoc, (byte) 2, null);
								else
									validity.add(document.getValidity());
								validity.invalidateField("AmountShare", (byte) 2, message);
								showMessage1 = false;
							}
						}
						else if (totalPercentage > 100 && showMessage2) {
							String message = application.getCaption("Error", "TotalPercentage couldn't be greater as 100 Percent");
							if (validity == null)
								validity = new DocumentValidity(employeeShareDoc, (byte) 2, null);
							else
								validity.add(document.getValidity());
							validity.invalidateField("Percentage", (byte) 2, message);
							showMessage2 = false;
						}

						// Rows with errors are logged against their part. Error-free rows are
						// queued for saving if ticked, or for deletion if unticked.
						if (validity != null && validity.getValidity() != 0) {
							currentLog.logAll(validity.createLog(part));
						}
						else {
							if (part.get("DoInclude").booleanValue())
								employeeShareList.add(employeeShareDoc);
							else
								employeeShareDeleteList.add(employeeShareDoc);
						}
					}
				}
			}

			// Storing is all-or-nothing: a single logged error keeps the dialog open and nothing
			// is saved or deleted.
			if (currentLog != null && currentLog.size() > 0)
				showLog(currentLog, false);
			else {
				application.close(this);
				for (int i = 0; i < employeeShareList.size(); i++) {
					Document employeeShare = (Document) employeeShareList.get(i);
					employeeShare.save(true);
				}
				for (int i = 0; i < employeeShareDeleteList.size(); i++) {
					Document employeeShare = (Document) employeeShareDeleteList.get(i);
					employeeShare.delete(ArchiveManagerContainer.DEFAULT);
				}
			}
		} else if (e.getActionCommand().equals("More")) {
			setValues();
			for (int i = 0; i < addLines; i++)
				addPart();
			install();
		}
	}

	/**
	 * Creates one ticked part per existing share, copying its invoice, employee, percentage and
	 * amount. A share that cannot be loaded is reported through handleException and skipped, so
	 * there may be fewer rows than listed shares.
	 */
	private void addEmployeeShareParts() {
		Document document = new DocumentImpl(application);

		for (int i = 0; i < invoiceEmployeeShares.size(); i++) {
			DocumentLink otherEmployeeShareBackLink = invoiceEmployeeShares.get(i).documentLinkValue();
			Document otherEmployeeShare = null;

			try {
				otherEmployeeShare = application.getDocument(otherEmployeeShareBackLink);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			document = new DocumentImpl(application);
			if (otherEmployeeShare != null) {
				try {
					document.addValue("DoInclude", new Value(true), false);
					document.addValue("Invoice", otherEmployeeShare.getValue("Invoice"), true);
					document.addValue("Employee", otherEmployeeShare.getValue("Employee"), true);
					document.addValue("Percentage", otherEmployeeShare.getValue("Percentage"), false);
					document.addValue("AmountShare", otherEmployeeShare.getValue("AmountShare"), false);
				} catch (DuplicateValueException ex) {
				}
				parts.add(new Value(new DocumentLink(document)));
			}
		}
	}

	/**
	 * Appends a blank, ticked row already linked to this invoice. Its other values are typed but
	 * null, so checkEmpty() treats it as empty until the user enters something.
	 */
	private void addPart() {
		Document document = new DocumentImpl(application);

		try {
			document.addValue("DoInclude", new Value(true), false);
			document.addValue("Invoice", new Value(invoiceLink), true);
			document.addValue("Employee", new Value(Value.TYPE_DOCUMENT_LINK), true);
			document.addValue("Percentage", new Value(Value.TYPE_DOUBLE), false);
			document.addValue("AmountShare", new Value(Value.TYPE_DOUBLE), false);
		} catch (DuplicateValueException ex) {
		}

		parts.add(new Value(new DocumentLink(document)));
	}

	/**
	 * Copies each view field _i back into part i and resets Invoice to this dialog's invoice link.
	 * This relies on install() having created fields for every current part.
	 */
	private void setValues() {
		for (int i = 0; i < parts.size(); i++) {
			Document part = parts.get(i).documentLinkValue().getDocument();
			part.setValue("Invoice", invoiceLink);
			part.setValue("DoInclude", document.getValue("DoInclude_" + i));
			part.setValue("Employee", document.getValue("Employee_" + i));
			part.setValue("Percentage", document.getValue("Percentage_" + i));
			part.setValue("AmountShare", document.getValue("AmountShare_" + i));
		}
	}
	
	/**
	 * A row counts as empty only when employee, percentage and amount are all null. DoInclude and
	 * Invoice are ignored, so untouched blank rows are skipped by both Confirm passes.
	 */
	private boolean checkEmpty(Document part) {
		boolean isEmpty = false;
		
		if (part.getValue("Employee").isNull() && part.getValue("Percentage").isNull() && part.getValue("AmountShare").isNull())
			isEmpty = true;
		
		return isEmpty;
	}
	
	
	/**
	 * Sums the AmountExternal of invoice lines whose Source is a Travel or Drive document, or a
	 * Receipt whose Cost appears in the TravelCost list of the Projectile customization. Without a
	 * TravelCost setting that list is empty, so no receipt counts. A line or receipt that cannot
	 * be loaded is skipped; access errors are silent and datastore errors are logged.
	 */
	private double getTravelCosts(Document invoiceHeader) {
		double travelCosts = 0;
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document defaultConfig = projectile.getCustomization("Projectile");
		ValueList travelCostLinks = new ValueListImpl(application);
		
		if (defaultConfig.hasValue("TravelCost")) {
			travelCostLinks = defaultConfig.collectionValue("TravelCost");
		}
		
		ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
		for (int lineIndex=0; lineIndex < invoiceLines.size(); lineIndex++) {
			
			DocumentLink link = invoiceLines.get(lineIndex).documentLinkValue();
			// The link is switched with setAccessControl(false) before loading the line.
			link.setAccessControl(false);
			Document lineDoc = null;
			try {
				lineDoc = application.getDocument(link);
			} catch (com.cyteto.v20.access.AccessException ex) {
			} catch (com.cyteto.v20.datastore.DatastoreException ex) {
				application.log(ex);
			}
			
			if (lineDoc!=null && !lineDoc.getValue("Source").isNull()) {
				DocumentLink foreignLink = lineDoc.documentLinkValue("Source");
				
				foreignLink.setAccessControl(false);
				
				if (foreignLink.getType().equals("Travel") || foreignLink.getType().equals("Drive")) {
					travelCosts+=lineDoc.doubleValue("AmountExternal");
				}
				else if (foreignLink.getType().equals("Receipt")){
					Document receiptDoc = null;
					
					try {receiptDoc = application.getDocument(foreignLink);}
					catch (com.cyteto.v20.access.AccessException ex) {}
					catch (com.cyteto.v20.datastore.DatastoreException ex) {application.log(ex);}
					
					if (receiptDoc!=null 
							&& !receiptDoc.getValue("Cost").isNull()
							&& travelCostLinks.contains(receiptDoc.getValue("Cost"))) {
						travelCosts += lineDoc.doubleValue("AmountExternal");
					}
				}
					
			}
		}	
		return travelCosts;
	}

	/**
	 * Same loop as getTravelCosts(), but sums the AmountExternal of lines whose Source type is
	 * ForeignInvoiceLine.
	 */
	private double getForeignInvoiceCosts(Document invoiceHeader) {
		double forCosts = 0;
		ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
		for (int lineIndex=0; lineIndex < invoiceLines.size(); lineIndex++) {
			
			DocumentLink link = invoiceLines.get(lineIndex).documentLinkValue();
			link.setAccessControl(false);
			Document lineDoc = null;
			try {
				lineDoc = application.getDocument(link);
			} catch (com.cyteto.v20.access.AccessException ex) {
			} catch (com.cyteto.v20.datastore.DatastoreException ex) {
				application.log(ex);
			}
			
			if (lineDoc!=null && !lineDoc.getValue("Source").isNull()) {
				DocumentLink foreignLink = lineDoc.documentLinkValue("Source");
				
				foreignLink.setAccessControl(false);
				
				if (foreignLink.getType().equals("ForeignInvoiceLine")) {
					forCosts+=lineDoc.doubleValue("AmountExternal");
				}
			}
		}
		
		return forCosts;
	}
}
