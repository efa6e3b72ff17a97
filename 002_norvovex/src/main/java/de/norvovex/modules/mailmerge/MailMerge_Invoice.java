/*
 * Builds an invoice spreadsheet by mail merge from an invoice header document and shows it to the
 * user. createLetterSourceCSV stores the action choice, the header and the view in fields, then
 * shows a MailMerge_View that is handed this instance. saveLetterData copies sorting, grouping and
 * cost-labelling options from a configuration document into fields, rejects unsaved headers and
 * credits on billed invoices, and then calls print. print fills a TemplateReplacer through
 * writeAddress, writeInfoLine and writeData. It then builds one document per position, adds an
 * averaged hourly price per group, sorts and renumbers the rows, and renders them as an XLS report
 * whose view is shown.
 */
package de.norvovex.modules.mailmerge;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps its options and call context in fields, so one instance carries state from
 * createLetterSourceCSV through saveLetterData into print and writeData. createLetterSourceCSV
 * must run before saveLetterData, because saveLetterData dereferences choice and invoiceHeader and
 * print reads view.
 */
public class MailMerge_Invoice implements MailMerge{

/**
 * Null means no sorting. The values "Project", "Occupation" and "Employee" each choose one sort
 * column in print. Any other value still builds a Sorting, but no key is added to it.
 */
protected String sortingClause;
/**
 * Holds localized captions, not the raw configuration keys, so that print can compare them
 * directly with the field names of the position documents. Only element 0 drives the averaged
 * hourly price, while every entry marks a report column. Only saveLetterData adds to it, and
 * nothing here removes entries.
 */
protected Vector groupingVector;
/**
 * print passes the inverse to setSumsOnly, so false makes the report show sums only.
 * saveLetterData changes it only when at least one grouping entry was configured.
 */
protected boolean showSinglePositions;
/**
 * In writeData, false labels cost-type sources with their project caption and their own caption.
 * True gives them labels of their own, chosen by groupCostDocuments.
 */
protected boolean separateJobsAndCosts;
/**
 * Read only when separateJobsAndCosts is true. It then replaces each cost document's own caption
 * with one fixed caption per cost type.
 */
protected boolean groupCostDocuments;

/**
 * Looked up once from the application. It supplies the invoice path, the currencies, the money
 * exchange, the payment period and the current user.
 */
protected Projectile projectile;
protected Application application;
/**
 * choice, invoiceHeader and view stay null until createLetterSourceCSV sets them.
 */
protected String choice;
protected Document invoiceHeader;
protected View view;

/**
 * Defaults are no sorting, no grouping, single positions shown, and cost documents neither
 * separated nor grouped.
 */
public MailMerge_Invoice(Application application) {
	this.application = application;
	projectile = application.getComponentOfType(Projectile.class);
	
	sortingClause = null;
	groupingVector = new Vector();
	showSinglePositions = true;
	separateJobsAndCosts = false;
	groupCostDocuments = false;
}

/**
 * Writes no file itself. It records the three arguments for the later saveLetterData call and
 * shows a view built with this instance.
 */
public void createLetterSourceCSV(String choice, Document invoiceHeader, View view) {
	this.choice = choice;
	this.invoiceHeader = invoiceHeader;
	this.view = view;

	// Dokument(e) und CSV-Vorlage angezeigt, Mailmerge kann aufgerufen werden
	MailMerge_View mailMergeView = new MailMerge_View(invoiceHeader, this);
	application.show(mailMergeView);
}

/**
 * Returns a message for the user: a caption when the request is refused, otherwise an empty
 * string. The empty string is also returned when the application is not a ServletApplication, in
 * which case nothing is printed.
 */
@Override
public String saveLetterData(Document mailMergeConfig) {
	// A null configuration leaves every option at its current value and goes straight to the
	// checks below.
	if (mailMergeConfig != null) {
		if (!mailMergeConfig.getValue("InvoicePositionSorting").isNull()) {
			sortingClause = mailMergeConfig.stringValue("InvoicePositionSorting");
		}
		if (!mailMergeConfig.getValue("InvoicePositionGrouping").isNull()) {
			// Each known key appends its caption and unknown keys are skipped. For example,
			// ["Employee", "Project"] appends the EmployeePosition caption and then the
			// ProjectPosition caption, so print averages prices per employee only.
			ValueList groupings = mailMergeConfig.collectionValue("InvoicePositionGrouping");
			for (int i = 0; i < groupings.size(); i++) {
				String string = groupings.get(i).stringValue();
				if (string.equals("Project")) {
					groupingVector.addElement(application.getCaption("MailMerge", "ProjectPosition"));
				}
				if (string.equals("Occupation")) {
					groupingVector.addElement(application.getCaption("MailMerge", "OccupationPosition"));
				}
				if (string.equals("Employee")) {
					groupingVector.addElement(application.getCaption("MailMerge", "EmployeePosition"));
				}	
			}
			// ShowSinglePositions is honoured only alongside at least one grouping entry. With an
			// empty grouping list the report keeps its previous sums-only setting.
			if (groupings.size() > 0) {
				if (!mailMergeConfig.getValue("ShowSinglePositions").isNull()) {
					showSinglePositions = mailMergeConfig.booleanValue("ShowSinglePositions");
				}											
			}
		}
		
		if (!mailMergeConfig.getValue("SeparateJobsAndCosts").isNull()) {
			separateJobsAndCosts = mailMergeConfig.booleanValue("SeparateJobsAndCosts");
		}
		if (!mailMergeConfig.getValue("GroupCostDocuments").isNull()) {
			groupCostDocuments = mailMergeConfig.booleanValue("GroupCostDocuments");
		}		
	}

		
	// A missing status is treated as NO_INVOICE, so the equals call in the credit check below
	// never runs on null.
	String invoiceStatus = "";
	invoiceStatus = invoiceHeader.stringValue("InvoiceStatus");
	if(invoiceStatus == null)invoiceStatus = InvoiceStatus.NO_INVOICE.toString();
	
	// A header whose getState() is 0 is refused with the 'save first' caption before any directory
	// or report work is done.
	if(invoiceHeader.getState() == 0)
	  return application.getCaption("System","Please save the Document before performing Actions with it");

	// Only the PrintCredit choice is checked. A credit is refused only when the status is exactly
	// BILLED, so every other status, including a missing one, passes.
	if(choice.equals("PrintCredit") && invoiceStatus.equals(InvoiceStatus.BILLED.toString())) {
		return application.getCaption("System", "Credits can only be created for invoice which have not been billed or have been cancelled");
  }
  
	if(!(application instanceof ServletApplication)) return "";
    String name = "";
    
    name = invoiceHeader.stringValue("Invoice");

    name = StringUtils.purifyFileName(name);
    
    // create invoices folder to make sure that it exists
    String printFileName = projectile.getInvoicePath();
    
    String fileServlet = FileUtils.getUrlBase(application, true);

    // mkdirs creates any missing parent folders and returns false if the folder already exists.
    // That result is not checked.
    new File(printFileName).mkdirs();
    
    printFileName = printFileName + File.separator + "invoice.xls";

    String raw = fileServlet + "?f=" + "$invoices/invoice.xls";
    raw = ((URLRewriter)application).rewrite(raw);

    // print reads the document currently held by the view rather than the stored invoiceHeader.
    // The two only match if the view shows that same header.
    print(printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/invoice");
    
    return "";
  }

	/**
	 * The order of steps matters here. The three writers fill header placeholders and register
	 * position rows under "Positionen" before buildLetterData turns those rows into documents.
	 * Grouping runs before sorting, and renumbering runs after sorting so that position numbers
	 * follow the final order. The template is finalized only after the report has been attempted.
	 */
	protected void print(String file, Document document, String link) {
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);
		Document project = invUtil.getProjectDocument();
		Project projectUtil = new Project(project);
	
		String invoiceTemplate = "";
		// The template path is the result of Fullname.fullname(".") joined by the platform
		// separator to the InvoiceTemplate system property.
		invoiceTemplate = Fullname.fullname(".") + File.separatorChar + application.getSystemProperty("InvoiceTemplate").stringValue();
		TemplateReplacer template = new TemplateReplacer(invoiceTemplate);


		writeAddress(document, template, projectUtil, application);
		writeInfoLine(template, document);
		writeData(template, document);

		
		String documentType = "InvoicePositions";
		// writeData registers each position under the same "Positionen" name that is read here.
		// The resulting documents have the InvoicePositions type and use the localized captions as
		// field names.
		CollectionDocument data = template.buildLetterData(application, "Positionen", documentType);

		// Only position documents that carry the first grouping field take part. Documents without
		// it get no GroupedHourlyPrice value.
		if(groupingVector.size() > 0) {
			Hashtable groupDocumentHT = new Hashtable();
			// Annahme: nur das erste Grouping-Field wird verwendet
			String groupingField = (String) groupingVector.elementAt(0);
			for(int i = 0; i < data.getDocumentCount(); i++) {
				Document doc = data.getDocument(i);
				if(doc.hasValue(groupingField)) {
					String groupingExpression = doc.stringValue(groupingField);
					if(!groupDocumentHT.containsKey(groupingExpression)) {
						Vector v = new Vector();
						v.addElement(doc);
						groupDocumentHT.put(groupingExpression, v);
					} else {
						Vector v = (Vector) groupDocumentHT.get(groupingExpression);
						v.addElement(doc);
						groupDocumentHT.put(groupingExpression, v);
					}
				}
			}
			Document doc;
			// Hashtable key order is unspecified, but each group is computed on its own, so the
			// order does not change any result.
			Enumeration keys = groupDocumentHT.keys();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Vector v = (Vector) groupDocumentHT.get(key);
				// gemittelten Stundensatz berechnen
				double sumTotal = 0.0;
				double sumHours = 0.0;
				
				for(int i = 0; i < v.size(); i++) {
					doc = (Document) v.elementAt(i);
					// Both sums read fields named by the localized captions, because those
					// captions are the field names of the position documents.
					sumTotal = sumTotal + doc.doubleValue(application.getCaption("MailMerge", "TotalAmountPosition"));
					sumHours = sumHours + doc.doubleValue(application.getCaption("MailMerge", "NumberPosition"));
				}
					
				// Average hourly rate per group is the summed total amount over the summed
				// quantity, rounded to two places, e.g. totals 300.0 and 150.0 over 2 and 4 hours
				// give 450.0 / 6 = 75.0. If the quantities sum to zero the price is set to 0.
				double price = sumHours != 0.0 ? sumTotal /sumHours : 0.0;
				// Value.round(2) rounds the average to two places. For example, 1000.0 / 3 becomes
				// 333.33.
				Value value = new Value(price);
				value.round(2);
				price = value.doubleValue();
				// Every member of a group receives the same rounded average, so all rows for one
				// employee, for example, show one shared price.
				for(int i = 0; i < v.size(); i++) {
					doc = (Document) v.elementAt(i);
					doc.setValue(application.getCaption("MailMerge", "GroupedHourlyPrice"), new Value(price));
				}
			}
		}
		
	// sort data
	if(sortingClause != null) {
		// The chosen column is sorted with the flag true. setNullsFirst(false) places positions
		// that lack the key after all the others.
		Sorting s = new Sorting(application);
		if (sortingClause.equals("Project")) {
			s.sort(application.getCaption("MailMerge", "ProjectPosition"), true);
		}
		if (sortingClause.equals("Occupation")) {
			s.sort(application.getCaption("MailMerge", "OccupationPosition"), true);
		}
		if (sortingClause.equals("Employee")) {
			s.sort(application.getCaption("MailMerge", "EmployeePosition"), true);
		}
		s.setNullsFirst(false);
		data.sort(s.getComparator(application));
	}


	// Linienzählung
	for(int i = 0; i < data.getDocumentCount(); i++) {
		// Numbers are taken from the loop index, so a document without a Position field still uses
		// up a number. For example, if the second document lacks the field, the third one is
		// numbered 3.
		Document doc = data.getDocument(i);
		if(doc.hasValue("Position")) {
			doc.setValue("Position",  new Value(i+1));
		}
	}
		
	// A single continuous sheet is produced: no page counter, 0 lines per page, no authoring
	// information and no report totals.
	BasicReportDefinition reportDefinition = new BasicReportDefinition("Invoice", application);
	reportDefinition.setPageCounter(false);
	reportDefinition.setLinesPerPage(0);
	reportDefinition.setShowAutoringInformation(false);

	reportDefinition.setShowTotals(ShowSums.NONE);

	reportDefinition.setDocumentType(documentType);
	reportDefinition.setSumsOnly(!showSinglePositions);
	// The report template comes from the first position, or is derived from it when that position
	// has none. With no positions, neither a template nor any columns are set.
	if(data.getDocumentCount() > 0) {
		Document example = data.getDocument(0);
		DocumentTemplate exampleTemplate = example.getTemplate();
		if(exampleTemplate == null) {
			exampleTemplate = AbstractReportBasedChart.createChartTemplate(example);
		}
		reportDefinition.setTemplate(exampleTemplate);
	}
	if(data.getDocumentCount() > 0) {
		Document doc = data.getDocument(0);
		// Columns follow the field order of the first position. LineType gets mode 0, and grouping
		// fields get mode 2 with the flag true. With grouping active, the total and quantity
		// fields get mode 1, price, position and description get mode 0, and any other field gets
		// mode 2. Without grouping, every other field gets mode 0.
		for(int i = 0; i < doc.size(); i++) {
			String fieldName = doc.getName(i);

			if(fieldName.equals(application.getCaption("MailMerge", "LineType"))) {
				reportDefinition.add(fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);

			} else if(groupingVector.contains(fieldName)) {
   				reportDefinition.add(fieldName, true, (byte) 2, true, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);

			} else if(groupingVector.size() > 0) {
					// restliche Aggregate werden summiert
				if (fieldName.equals(application.getCaption("MailMerge", "TotalAmountPosition")) || fieldName.equals(application.getCaption("MailMerge", "NumberPosition"))) {
					reportDefinition.add(fieldName, true, (byte) 1, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
				} else if (fieldName.equals(application.getCaption("MailMerge", "Price/UnitPosition")) 
					|| fieldName.equals(application.getCaption("MailMerge", "Position")) 
					|| fieldName.equals(application.getCaption("MailMerge", "DescriptionPosition"))){	
					reportDefinition.add(fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
				} else {
					reportDefinition.add(fieldName, true, (byte) 2, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
				}
			} else {
					reportDefinition.add(fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
			}
		}
	}

	// Element 0 of the returned pair is the directory the report is written to, and element 1 is
	// the matching download path handed to Report.perform.
	String[] fileNames = application.getDownloadableDirectories("./invoices", "$invoices", true);
	String outputDirectory = fileNames[0];
	String downloadDirectory = fileNames[1];
	try {
		// On a ParseException, ApplicationException or IOException the error is logged, no result
		// view is shown, and execution still reaches finalize.
		ReportResult result = Report.perform(reportDefinition, data, OutputFormat.XLS, outputDirectory, downloadDirectory, null); 
		application.showView(result.getView());
	} catch (ParseException ex) {
		application.log(ex);
	} catch (ApplicationException ex) {
		application.log(ex);
	} 
	catch (IOException ex) {
		application.log(ex);
	}
	
	
	template.finalize();
	}	


	/**
	 * Picks the customer and contact in three steps, each able to override the one before. The
	 * project's customer and contact come first, then the contract behind a "Service" invoice,
	 * then an InvoiceRecipient matching the project and customer. It then builds the address
	 * lines, falling back from the customer's billing address to the customer's own fields.
	 * Finally it writes the address placeholders, the split percentage and the full amount before
	 * the split.
	 */
	protected void writeAddress(Document document, TemplateReplacer template, Project projectUtil, Application application){
		Document customer = projectUtil.getCustomer();
		Document contact = projectUtil.getContact();
		
		Document address = null;
		Document invoiceRecipient = null;
	
		// handle exception for contract invoices	
		if(document.hasValue("BillingPeriod")
			&& !document.getValue("BillingPeriod").isNull()
			&& document.stringValue("BillingPeriod").equals("Service")) {
			// Only the source of the first invoice line decides which contract supplies the
			// customer and contact.
			ValueList invoiceLines = document.collectionValue("InvoiceLines");
			if(invoiceLines.size() > 0) {
				Value lineKey = new Value(invoiceLines.get(0).documentLinkValue());
				DocumentLink link = lineKey.documentLinkValue();
				Document invoiceLineDoc = null;
				try {
					invoiceLineDoc  = application.getDocument(link);
				}
				catch(DatastoreException ex) {
					application.log(ex);
				} 
				catch(AccessException ex) {
					application.log(ex);
				}
				// A lookup failure leaves invoiceLineDoc null and keeps the project's customer and
				// contact. A missing source document is ignored without logging.
				if(invoiceLineDoc != null) {
					Document sourceDoc = null;
					try {
						sourceDoc = application.getDocument(invoiceLineDoc.getValue("Source").documentLinkValue());
					}
					catch (DataNotFoundException ex) {
					}
					catch (AccessException ex) {
						application.log(ex);
					}
					if(sourceDoc != null) {
						// A Contract source supplies its own Customer and Contact fields. A
						// ContractPosition source is first resolved to its Contract, which then
						// supplies them.
						if(sourceDoc.getType().equals("Contract")) {
							Value customerValue = sourceDoc.getValue("Customer");
							if (customerValue != null && !customerValue.isNull()) {
								DocumentLink customerLink = customerValue.documentLinkValue();
								// Access control is switched off on each link before loading. If a
								// lookup fails, the variable keeps the value it already had,
								// usually the project's.
								customerLink.setAccessControl(false);
								try {
									customer = application.getDocument(customerLink);
								} catch(AccessException ex) {
									application.log(ex);
								} catch(DataNotFoundException ex) {
									application.log(ex);
								}
							}
							Value contactValue = sourceDoc.getValue("Contact");
							if (contactValue != null && !contactValue.isNull()) {
								DocumentLink contactLink = contactValue.documentLinkValue();
								contactLink.setAccessControl(false);
								try{
									contact = application.getDocument(contactLink);
								} catch(AccessException ex) {
									application.log(ex);
								} catch(DataNotFoundException ex) {
									application.log(ex);
								}		
							}
						}
						else if(sourceDoc.getType().equals("ContractPosition")) {
							Document contract = null;
							Value contractValue = sourceDoc.getValue("Contract");
							if(contractValue != null && !contractValue.isNull()) {
								DocumentLink contractLink = contractValue.documentLinkValue();
								contractLink.setAccessControl(false);
								try{
									contract = application.getDocument(contractLink);
								} catch(AccessException ex) {
									application.log(ex);
								} catch(DataNotFoundException ex) {
									application.log(ex);
								}
							}
							if(contract != null) {
								Value customerValue = contract.getValue("Customer");
								if (customerValue != null && !customerValue.isNull()) {
									DocumentLink customerLink = customerValue.documentLinkValue();
									customerLink.setAccessControl(false);
									try{
										customer = application.getDocument(customerLink);
									} catch(AccessException ex) {
										application.log(ex);
									} 
									catch(DataNotFoundException ex) {
										application.log(ex);
									}
								}
								Value contactValue = contract.getValue("Contact");
								if (contactValue != null && !contactValue.isNull()) {
									DocumentLink contactLink = contactValue.documentLinkValue();
									contactLink.setAccessControl(false);
									try{
										contact = application.getDocument(contactLink);
									} catch(AccessException ex) {
										application.log(ex);
									} catch(DataNotFoundException ex) {
										application.log(ex);
									}		
								}
							}
						}
					}
				}		
			}		
		}
		
		// check for invoice recipient...
		if(document.hasValue("Customer")
			&& !document.getValue("Customer").isNull()){
				// Access control is off for this query. InvoiceRecipient documents are filtered on
				// the header's Project and Customer values.
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType("InvoiceRecipient");
				query.addQueryExpression(new QueryExpression("Project", (byte) 0, document.getValue("Project")));
				query.addQueryExpression(new QueryExpression("Customer", (byte) 0, document.getValue("Customer")));
				CollectionDocument result = application.performQuery(query);
				// Only the first match is used. It is remembered as the recipient even when its
				// own Customer field is empty, so its Percentage still applies further down.
				if(result.getDocumentCount() > 0) {
					Document recipient = result.getDocument(0);
					invoiceRecipient = recipient;
					if(recipient.hasValue("Customer") && !recipient.getValue("Customer").isNull()) {
						Document custDoc = null;
						try {
							DocumentLink custLink = recipient.documentLinkValue("Customer");
							custLink.setAccessControl(false);
							custDoc = application.getDocument(custLink);
							if(custDoc != null) {
								// The recipient's contact replaces the current one only when the
								// recipient's customer was loaded and the recipient names a
								// contact. Otherwise the contact found earlier, possibly the
								// contract's, stays in use.
								customer = custDoc;
								if(recipient.hasValue("Contact") && !recipient.getValue("Contact").isNull()) {
									Document contDoc = null;
									DocumentLink contLink = recipient.documentLinkValue("Contact");
									contLink.setAccessControl(false);
									contDoc = application.getDocument(contLink);
									if(contDoc != null) {
										contact = contDoc;
									}
								}
							}
						}
						catch(DatastoreException ex) {
							application.log(ex);
							customer = projectUtil.getCustomer();
							contact = projectUtil.getContact();
						} catch(AccessException ex) {
							application.log(ex);
							customer = projectUtil.getCustomer();
							contact = projectUtil.getContact();
						}
					}
				}
		}
	
		// These are the values written to the template. Those still null at the end become a
		// single space, while the country and the two numbers default to an empty string.
		String firmLine = null;
		String nameLine = null;
		String streetLine = null;
		String cityLine = null;
		String postalLine = null;
		String zusatzHerr = " ";
		String land = "";
		String abteilung = " ";
		String kundenZusatzNummer = "";
		String unsereLieferantenNummer = "";
		// Without an InvoiceRecipient that has a Percentage, the invoice counts as 100 percent of
		// the full amount.
		double invoiceSplitPercentage = 100.0;

		// Every linked address is loaded, and the last one whose AddressType equals
		// "Fakturaanschrift" wins. Addresses that fail to load are logged and skipped.
		if(customer != null && customer.hasValue("Addresses") && !customer.getValue("Addresses").isNull()) {
			ValueList addresses = customer.collectionValue("Addresses");			
			for(int addressIndex = 0; addressIndex < addresses.size(); addressIndex++) {
				Value addressValue = addresses.get(addressIndex);
				DocumentLink link = addressValue.documentLinkValue();
				link.setAccessControl(false);
				Document currentAddressDoc = null;
				try{
					currentAddressDoc = application.getDocument(link);
				} catch(DatastoreException ex) {
					application.log(ex);
				}
				catch(AccessException ex) {
					application.log(ex);
				}				
				if(currentAddressDoc != null
					&& currentAddressDoc.hasValue("AddressType")
					&& !currentAddressDoc.getValue("AddressType").isNull()
					&& currentAddressDoc.stringValue("AddressType").equals("Fakturaanschrift")) {
					address = currentAddressDoc;
				}
			}
		}
		// The billing address fills street, postal code and city first. The customer's fields
		// below fill only lines that are still null. Postal codes are trimmed in both places.
		if(address != null) {
			Value temp = null;
			if(streetLine == null) {
				temp = address.hasValue("Street") ? address.getValue("Street") : null;
				if(temp != null && !temp.isNull())
				streetLine = temp.stringValue();
			}
			
			if(postalLine == null) {
				temp = address.hasValue("PostalCode") ? address.getValue("PostalCode") : null;
				if(temp != null && !temp.isNull())
					 postalLine = temp.stringValue().trim();
			}
			
			if(cityLine == null) {
				temp = address.hasValue("City") ? address.getValue("City") : null;
				if(temp != null && !temp.isNull())
					cityLine = temp.stringValue();
				else
					cityLine = null;
			}

			// The country code is turned into a display name through the Value.Country captions. A
			// Country on the customer later overwrites this value without any null check on land.
			temp = address.hasValue("Country") ? address.getValue("Country") : null;
				if(temp != null && !temp.isNull()) {
					land = temp.stringValue();
					land = application.getCaption("Value.Country", land);
				}
		}

		
		
		// nameLine is the localized title, a space, then ContactName. A set Gender decides the
		// title supplement on its own, "r" only for Male. Only when Gender is empty is a title
		// starting with "Mister" checked instead.
		if(contact != null) {
			nameLine = application.getCaption("Value.Title", contact.stringValue("Title"));
			if(contact.hasValue("Gender") && !contact.getValue("Gender").isNull()) {
				if(contact.stringValue("Gender").equals("Male"))
					zusatzHerr = "r";
			} else if(contact.hasValue("Title") && !contact.getValue("Title").isNull()) {
				if(contact.stringValue("Title").startsWith("Mister")) {
					zusatzHerr = "r";
				}
			}
			if(contact.hasValue("Department") && !contact.getValue("Department").isNull()) {
				abteilung = contact.stringValue("Department");
			}
			nameLine = nameLine + " " + contact.stringValue("ContactName");
		}
		
			String newLine = "\n";
		
		// Company lines are built only when Customer1 is present. Non-blank Customer2 and
		// Customer3 values are appended after a newline, so "A", "B" and a blank third line give
		// "A\nB".
		if(customer != null) {
			Value temp = null;
			temp = customer.hasValue("Customer1") ? customer.getValue("Customer1") : null;
			if(temp != null && !temp.isNull()) {
				if(!temp.stringValue().trim().equals("")) {
					firmLine = temp.stringValue();
				}
				temp = customer.hasValue("Customer2") ? customer.getValue("Customer2") : null;
				if(temp != null && !temp.isNull()) {
					if(!temp.stringValue().trim().equals("")) {
						firmLine += newLine + temp.stringValue();
					}
				}
				temp = customer.hasValue("Customer3") ? customer.getValue("Customer3") : null;
				if(temp != null && !temp.isNull()) {
					if(!temp.stringValue().trim().equals("")) {
						firmLine += newLine + temp.stringValue();
					}
				}
			}

			// The customer's street comes from its Address field and is used only when no billing
			// address supplied a street.
			if(streetLine == null) {
				temp = customer.hasValue("Address") ? customer.getValue("Address") : null;
				if(temp != null && !temp.isNull())
					streetLine = temp.stringValue();
			}

			if(postalLine == null) {
				temp = customer.hasValue("PostalCode") ? customer.getValue("PostalCode") : null;
				if(temp != null && !temp.isNull())
					 postalLine = temp.stringValue().trim();
			}

			if(cityLine == null) {
				temp = customer.hasValue("City") ? customer.getValue("City") : null;
				if(temp != null && !temp.isNull())
					cityLine = temp.stringValue();
				else
					cityLine = null;
			}

			temp = customer.hasValue("Country") ? customer.getValue("Country") : null;
			if(temp != null && !temp.isNull()) {
				land = temp.stringValue();
				land = application.getCaption("Value.Country", land);
			}

		}
		// Both numbers stay empty strings when the customer is missing or the fields are not set.
		if(customer != null && customer.hasValue("OwnSupplierNumber") && !customer.getValue("OwnSupplierNumber").isNull()) {
			unsereLieferantenNummer = customer.stringValue("OwnSupplierNumber");
		}

		if(customer != null && customer.hasValue("CustomerNumber") && !customer.getValue("CustomerNumber").isNull()) {
			kundenZusatzNummer = customer.stringValue("CustomerNumber");
		}

		// replace nulls
		if(firmLine == null) firmLine = " ";
		if(nameLine == null) nameLine = " ";
		if(streetLine == null) streetLine = " ";
		if(cityLine == null) cityLine = " ";
		if(postalLine == null) postalLine = " ";

		// A recipient's Percentage replaces the default 100 only when it is set.
		if(invoiceRecipient != null && !invoiceRecipient.getValue("Percentage").isNull()) {
			invoiceSplitPercentage = invoiceRecipient.doubleValue("Percentage");
		}

		// replace template
		template.replace(application.getCaption("MailMerge", "Customer"), new Value(firmLine));
		template.replace(application.getCaption("MailMerge", "Name"), new Value(nameLine));
		template.replace(application.getCaption("MailMerge", "Street"), new Value(streetLine));
		template.replace(application.getCaption("MailMerge", "PostalCode"), new Value(postalLine));
		template.replace(application.getCaption("MailMerge", "City"), new Value(cityLine));
		template.replace(application.getCaption("MailMerge", "Country"), new Value(land));
		template.replace(application.getCaption("MailMerge", "TitleSupplement"), new Value(zusatzHerr));
		template.replace(application.getCaption("MailMerge", "CustomerNumber"), new Value(kundenZusatzNummer));
		template.replace(application.getCaption("MailMerge", "OwnSupplierNumber"), new Value(unsereLieferantenNummer));
		template.replace(application.getCaption("MailMerge", "Department"), new Value(abteilung));
		
		// The full amount reverses the split. For example, a net of 300.0 at 30 percent gives
		// 300.0 * 100 / 30 = 1000.0. A percentage of 0 or less leaves the full amount equal to the
		// net.
		double net = document.doubleValue("InvoiceAmount");
		double completeAmount = net;
		if(invoiceSplitPercentage > 0.0) {
			completeAmount = net*100.0 / invoiceSplitPercentage;		
		}
		template.replace(application.getCaption("MailMerge", "Percentage"), new Value (invoiceSplitPercentage));
		template.replace(application.getCaption("MailMerge", "CompleteAmount"), new Value(completeAmount));

		// Marks the header-level LineType as "normal", the same field that print maps to a report
		// column.
		template.replace(application.getCaption("MailMerge", "LineType"), new Value("normal"));
	}
	
	/**
	 * Fills the placeholders for the responsible employee, the current user, the invoice
	 * description and the dates. Without an employee on the invoice, the Employee, Phone, Email
	 * and EmployeeShortSign placeholders are not replaced at all.
	 */
	protected void writeInfoLine(TemplateReplacer template, Document document) {
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);
		String name = "";
		Document employee = invUtil.getEmployee();
	
		if(employee != null)  {
			if(!employee.getValue("FirstName").isNull()) {
				name = employee.stringValue("FirstName");
			}
			// FirstName, when set, is concatenated directly before Name without any separator.
			name = name + employee.stringValue("Name");
			template.replace(application.getCaption("MailMerge", "Employee"), new Value(name));
		
			String telefon = "";
				if(!employee.getValue("WorkPhone").isNull()) {
					telefon = employee.stringValue("WorkPhone");
				}
			template.replace(application.getCaption("MailMerge", "Phone"), new Value(telefon));
			
			String email = "";
				if(!employee.getValue("Email").isNull()) {
					email = employee.stringValue("Email");
				}
			template.replace(application.getCaption("MailMerge", "Email"), new Value(email));
			String mitarbeiterKuerzel = "";

			// The short-sign placeholder is replaced only when the employee document has a
			// ShortSign field. A null value is written as an empty string.
			if(employee.hasValue("ShortSign")){
				if(!employee.getValue("ShortSign").isNull()) { 
					mitarbeiterKuerzel = employee.stringValue("ShortSign");
				}
				template.replace(application.getCaption("MailMerge", "EmployeeShortSign"), new Value(mitarbeiterKuerzel));
			}
		}
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// Takes the current user from Projectile and writes the user's Employee field as text. It
		// stays empty when the user or that field is missing.
		Document user = projectile.getUser();
		String userName = "";
		if(user != null && user.hasValue("Employee") && !user.getValue("Employee").isNull()){
			userName =  user.stringValue("Employee");
		}
		template.replace(application.getCaption("MailMerge", "CurrentUser"), new Value(userName));
		template.replace(application.getCaption("MailMerge", "InvoiceDescription"), document.getValue("Description"));
		// An invoice date is written as its string form. Without one, the current date is written
		// as a date-typed value instead.
		Value temp = document.hasValue("InvoiceDate") ? document.getValue("InvoiceDate") : null;
		if(temp != null && !temp.isNull())
			template.replace(application.getCaption("MailMerge", "DateInvoice"), new Value(temp.stringValue()));
		else
			template.replace(application.getCaption("MailMerge", "DateInvoice"), new Value(new DateTime(), Value.TYPE_DATE));
		template.replace(application.getCaption("MailMerge", "DateToday"), new Value(new DateTime().getDateString()));
		
		// current year as string
		template.replace(application.getCaption("MailMerge", "YearToday"), new Value(new Value(new DateTime().get(Calendar.YEAR)).stringValue()));
		
	}

	/**
	 * Determines the primary and alternative currencies and writes one position row per invoice
	 * line with prices in both. It then writes net, VAT and total amounts in both currencies,
	 * followed by project, customer, contract, order, manager and offer fields. Position rows are
	 * registered under "Positionen" through replacePosition and header values through replace.
	 */
	protected void writeData(TemplateReplacer template, Document document) {
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);

		CollectionDocument allLines = invUtil.getLines();
		int nr = allLines.getDocumentCount();
		// Passed to writeDigits as the digit count for position numbers.
		int precision = 2;
		projectile.getCustomization("Projectile");

		double sum;
		double total;
		Document invoiceProject = null;

		
	// The conversion rate stays 1.0 unless a project currency different from the default currency
	// is found and an exchange rate for it exists.
	Currency projectCurrency = null;
	boolean setProjectCurrency = false;
	double projectCurrencyRate = 1.0;
	// Project or currency lookup failures are logged and leave projectCurrency null, so the
	// default currencies are used.
	if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
		try {
			invoiceProject = application.getDocument(document.documentLinkValue("Project"));
			if (invoiceProject != null && invoiceProject.hasValue("Currency") && !invoiceProject.getValue("Currency").isNull()) {
				projectCurrency = projectile.getCurrencyByLink(invoiceProject.documentLinkValue("Currency"));
			}
		} catch (AccessException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		}
	}
	if (projectCurrency != null && !projectCurrency.equals(projectile.getDefaultCurrency())) {
		setProjectCurrency = true;
	}

	int printPrecision = 2;
  String printConstant = "";
  String symbol1 = "";
	// Without a project currency, the primary currency is the default one and the alternative is
	// the secondary one. With a project currency, the primary is the project currency and the
	// alternative is the default currency.
	if (!setProjectCurrency) {
		printPrecision = projectile.getDefaultCurrency().getPrecision();
		printConstant = projectile.getDefaultCurrency().getPrintConstant();
		symbol1 = printConstant;
	} else {
		printPrecision = projectCurrency.getPrecision();
		printConstant = projectCurrency.getPrintConstant();
		symbol1 = printConstant;
	}
  
  int printPrecision2 = 2;
  String printConstant2 = "";
  String symbol2 = "";
  MoneyExchange moneyExchange = projectile.getMoneyExchange();
	if (!setProjectCurrency) {
		printPrecision2 = projectile.getSecondaryCurrency().getPrecision();
		printConstant2 = projectile.getSecondaryCurrency().getPrintConstant();
		symbol2 = printConstant2;
	} else {
		printPrecision2 = projectile.getDefaultCurrency().getPrecision();
		printConstant2 = projectile.getDefaultCurrency().getPrintConstant();
		symbol2 = printConstant2;
		try {
			// The rate is how many project-currency units one default unit buys today, and line
			// amounts are multiplied by it. For example, a rate of 1.1 turns an amount of 100.0
			// into 110.0. Without an exchange rate it stays 1.0.
			projectCurrencyRate = moneyExchange.convert(1.0, printConstant2, printConstant, new DateTime());
		} catch (NoExchangeRateException ex) {
			application.log(ex);
		}
	}
	
  // Later conversions use the invoice date, or the current time when the invoice has no date.
  DateTime date = null;
  Value temp = document.hasValue("InvoiceDate") ? document.getValue("InvoiceDate") : null;
  if(temp != null && !temp.isNull())
    date = temp.dateTimeValue();
  else
    date = new DateTime();
	double rate = 0.0;
  
  sum = document.doubleValue("InvoiceAmount");
  total = document.doubleValue("InvoiceTotal");

	template.replace(application.getCaption("MailMerge", "Currency"), new Value(symbol1));
	
	// Line breaks in notes are replaced by this carriage return, while descriptions have their
	// line breaks removed instead.
	String newLine = "\r";
		
	// Maps each occupation caption to a comma-joined list of employee captions taken from every
	// Job line, so each row can show everyone who worked on its occupation. For example, the lines
	// (Dev, A), (Dev, B) and (Dev, A) give "A, B".
	Hashtable occupationEmployees = new Hashtable();
	for(int i = 0; i < allLines.getDocumentCount(); i++) {
		Document line = allLines.getDocument(i);
		Document sourceDoc = null;
		try {
			sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
		} catch (DataNotFoundException ex) {
		} catch (AccessException ex2) {
			application.log(ex2);	
		}
		if(sourceDoc != null) {
			if(sourceDoc.getType().equals("Job")) {
			// Mitarbeiter-Tätigkeitspaaren ermitteln		
				String occupationName = null;
				if(!sourceDoc.getValue("Occupation").isNull()){
					occupationName = application.getCaption(sourceDoc.documentLinkValue("Occupation"), false);
				}
				String employeeName = null;
				if(!sourceDoc.getValue("Employee").isNull()){
					employeeName = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
				}
				// Jobs missing an occupation or an employee do not contribute to the map.
				if(occupationName == null || employeeName == null) {
					// Jobs without occupation or employee are not listed.
				} else if(!occupationEmployees.containsKey(occupationName)) {
					occupationEmployees.put(occupationName, employeeName);
				} else {
					String names = (String) occupationEmployees.get(occupationName);
					if(names.indexOf(employeeName) < 0) {
						names = names + ", " + employeeName;
					}
					occupationEmployees.put(occupationName, names);
				}
			}
		}
	}
	
    // With no lines, a single row of blanks and zeros is written so that every position
    // placeholder still has a value.
    if(nr < 1) {
		// alle Felder auf leeren String setzen
		template.replacePosition("Positionen", application.getCaption("MailMerge", "Position"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "DescriptionPosition"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "NumberPosition"), new Value(0));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "Price/UnitPosition"), new Value(0.0));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(0.0));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "NotePosition"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "AdditionalTextPosition"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-Price/UnitPosition"), new Value(0.0));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-TotalAmountPosition"), new Value(0.0));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "Unit"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "HourStatement"), new Value(" "));

		template.replacePosition("Positionen", application.getCaption("MailMerge", "ProjectPosition"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPosition"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPrice"), new Value(0.0));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeePosition"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeeNumber"), new Value(" "));
		template.replacePosition("Positionen", application.getCaption("MailMerge", "Names"), new Value(" "));
      }

	// Each row is written one column at a time, all under "Positionen". The columns of one row
	// must be written together before the loop moves on to the next line.
	for(int i = 0; i < nr; i++) {
		String positionNumber = "";
		positionNumber = StringUtils.writeDigits(i + 1, precision);
		template.replacePosition("Positionen", application.getCaption("MailMerge", "Position"), new Value(positionNumber));
	
		Document line = allLines.getDocument(i);
		Document sourceDoc = null;
		try {
			sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
		} catch (DataNotFoundException ex) {
		} catch (AccessException ex2) {
			application.log(ex2);
		}
		// The unit price is the external amount divided by the hours. For example, 300.0 over 4
		// hours gives 75.0. Zero hours yields Infinity or NaN, which the next check replaces with
		// 0.
		double einzelPreis = line.doubleValue("AmountExternal") / line.doubleValue("Hours");
		if(line.doubleValue("Hours") == 0.0) {
			einzelPreis = 0.0;
		}
		Value.round(einzelPreis, printPrecision);

		// The quantity defaults to 1.0 when Hours is missing. It is rounded to the primary
		// currency's precision.
		double quant = 1.0;
		if(line.hasValue("Hours") && !line.getValue("Hours").isNull())
				quant = line.doubleValue("Hours");

		String bezeichnung = "";
		if(line.hasValue("Description")
			&& !line.getValue("Description").isNull()) {
			bezeichnung =  line.stringValue("Description");
			bezeichnung = StringUtils.change("\n", "", bezeichnung);
		}

		template.replacePosition("Positionen", application.getCaption("MailMerge", "DescriptionPosition"), new Value(bezeichnung));

		quant = Value.round(quant, printPrecision);
		template.replacePosition("Positionen", application.getCaption("MailMerge", "NumberPosition"), new Value(quant));
		
		// Unit price and line total are scaled by the project currency rate and rounded. For
		// example, 75.0 at a rate of 1.1 becomes 82.5.
		double priceUnit = Value.round(einzelPreis * projectCurrencyRate, printPrecision);
		template.replacePosition("Positionen", application.getCaption("MailMerge", "Price/UnitPosition"), new Value(priceUnit));
	
		double amountTotalPosition = Value.round(line.doubleValue("AmountExternal") * projectCurrencyRate, printPrecision);
		template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(amountTotalPosition));

		String bemerk = "";
		if(line.hasValue("Note") && !line.getValue("Note").isNull()) {
			bemerk = line.stringValue("Note");
			bemerk = StringUtils.change("\n", newLine, bemerk);
		}
		template.replacePosition("Positionen", application.getCaption("MailMerge", "NotePosition"), new Value(bemerk));

		// Collects Text01 to Text09 and then Text10 from the line's additional information, each
		// followed by " \r". Empty fields are skipped.
		Document detail = line.getAdditionalInformation(false);
		String additionalText = "";
		if(detail != null) {
			for(int addIndex = 1; addIndex < 10; addIndex++) {
				if(detail.hasValue("Text0" + new Value(addIndex).stringValue())
					&& !detail.getValue("Text0" + new Value(addIndex).stringValue()).isNull())
				additionalText = additionalText + detail.getValue("Text0" + new Value(addIndex).stringValue()).stringValue() + " \r";
			}
			if(detail.hasValue("Text10") && !detail.getValue("Text10").isNull()) {
				additionalText = additionalText + detail.getValue("Text10").stringValue() + " \r";
			}
		}
		template.replacePosition("Positionen", application.getCaption("MailMerge", "AdditionalTextPosition"), new Value(additionalText));

    // With a project currency active, the alternative columns show the unconverted line values.
    // Otherwise the values are converted from the primary to the alternative currency on the
    // invoice date. A missing rate leaves a still-unset value at 0.0. Both results are rounded to
    // the primary precision.
    double singlePriceConv = 0.0;
    double totalPriceConv = 0.0;
    try{
      singlePriceConv = setProjectCurrency ? einzelPreis : moneyExchange.convert(einzelPreis, printConstant, printConstant2, date);
      totalPriceConv = setProjectCurrency ? line.doubleValue("AmountExternal") : moneyExchange.convert(line.doubleValue("AmountExternal"), printConstant, printConstant2, date);
    } catch(NoExchangeRateException ex) {
    	application.log(ex);
    }
    
    
    singlePriceConv = Value.round(singlePriceConv, printPrecision);
    template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-Price/UnitPosition"), new Value(singlePriceConv));
      
    totalPriceConv = Value.round(totalPriceConv, printPrecision);
    template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-TotalAmountPosition"), new Value(totalPriceConv));

		// These defaults apply to sources that are missing or not recognized. The unit is "St.",
		// no hour statement or project is shown, the 'no employee' caption is used, and the
		// occupation price equals the line amount.
		String hoursType = "St.";
		String stundenAngabe = "";
		
		String projectPosition = " ";
		String occupationPosition = " ";
		String employeePosition = application.getCaption("MailMerge", "No employee assigned");
		String names = "";
		double occupationPrice = line.doubleValue("AmountExternal");
		DocumentLink employeeLink = null;
		
		if(sourceDoc != null) {

			if(sourceDoc.getType().equals("Job")) {
				// Job lines show a text made of the hours, the unit price at the primary precision
				// and the primary currency symbol, and use the unit "h".
				stundenAngabe = line.stringValue("Hours") + " Stunden à " +StringUtils.printPrecision(einzelPreis, printPrecision) + " " + printConstant;
				hoursType = "h";

				if(!sourceDoc.getValue("Project").isNull()){					 
					projectPosition = application.getCaption(sourceDoc.documentLinkValue("Project"), false);
				}
				if(!sourceDoc.getValue("Occupation").isNull()){
					occupationPosition = application.getCaption(sourceDoc.documentLinkValue("Occupation"), false);
					
					String namesOfOccupationEmployees = null;
					// Names are looked up by the same occupation caption used as the key when the
					// map was built above.
					namesOfOccupationEmployees = (String)occupationEmployees.get(occupationPosition);
					if(namesOfOccupationEmployees != null) {
						names = namesOfOccupationEmployees;
					}
					Document occupationDoc = null;
					try{
						occupationDoc = application.getDocument(sourceDoc.getValue("Occupation").documentLinkValue());
					} catch (DataNotFoundException ex) {
					} catch (AccessException ex) {
						application.log(ex);
					}

					// The occupation's HourlyPrice replaces the line amount only when the
					// occupation document loads and has that price set.
					if(occupationDoc != null && !occupationDoc.getValue("HourlyPrice").isNull()) {
						occupationPrice = occupationDoc.doubleValue("HourlyPrice");		
					}
				}
				
				if(!sourceDoc.getValue("Employee").isNull()){
					employeePosition = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
					employeeLink = sourceDoc.documentLinkValue("Employee");
				}
			} else {
				// For ItemSheet, Drive, Receipt and Travel sources the labels depend on the
				// options. Without separation, the project caption and the document's own caption
				// are used, and only when a Project is set. With separation, both labels show the
				// document's own caption, or one fixed cost-type caption when groupCostDocuments
				// is true.
				if(sourceDoc.getType().equals("ItemSheet") || sourceDoc.getType().equals("Drive")
					|| sourceDoc.getType().equals("Receipt") || sourceDoc.getType().equals("Travel")){		

					if (!separateJobsAndCosts) {
						
						if(!sourceDoc.getValue("Project").isNull()){
							projectPosition = application.getCaption(sourceDoc.documentLinkValue("Project"), false);
							occupationPosition = application.getCaption(new DocumentLink(sourceDoc));
						}						
					} else {	
														
						if (!groupCostDocuments) {						
							projectPosition = application.getCaption(new DocumentLink(sourceDoc));
							occupationPosition = application.getCaption(new DocumentLink(sourceDoc));
						} 
						else {				
							if(sourceDoc.getType().equals("ItemSheet")){
							projectPosition = application.getCaption("MailMerge", "Item costs");
							occupationPosition = application.getCaption("MailMerge", "Item costs");
							}
							if(sourceDoc.getType().equals("Drive")){
							projectPosition = application.getCaption("MailMerge", "Drive costs");
							occupationPosition = application.getCaption("MailMerge", "Drive costs");
							}
							if(sourceDoc.getType().equals("Receipt")){
							projectPosition = application.getCaption("MailMerge", "Receipt costs");
							occupationPosition = application.getCaption("MailMerge", "Receipt costs");
							}
							if(sourceDoc.getType().equals("Travel")){
							projectPosition = application.getCaption("MailMerge", "Travel costs");
							occupationPosition = application.getCaption("MailMerge", "Travel costs");
							}
						}
					}
					if(!sourceDoc.getValue("Employee").isNull()){
						employeePosition = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
						employeeLink = sourceDoc.documentLinkValue("Employee");
					}				
				}
				else if(sourceDoc.getType().equals("ForeignInvoiceLine")){
					
					if (!separateJobsAndCosts) {
						if(!sourceDoc.getValue("Project").isNull()){
							projectPosition = application.getCaption(sourceDoc.documentLinkValue("Project"), false);
							occupationPosition = application.getCaption(new DocumentLink(sourceDoc));	
						}
					} else {		
														
						if (!groupCostDocuments) {						
							projectPosition = application.getCaption(new DocumentLink(sourceDoc));
							occupationPosition = application.getCaption(new DocumentLink(sourceDoc));
						} 
						else {		
							projectPosition = application.getCaption("MailMerge", "ForeignInvoice costs");
							occupationPosition = application.getCaption("MailMerge", "ForeignInvoice costs");
						}
					}
				}
			}
		}

	template.replacePosition("Positionen", application.getCaption("MailMerge", "Unit"), new Value(hoursType));
	
	template.replacePosition("Positionen", application.getCaption("MailMerge", "HourStatement"), new Value(stundenAngabe));

	// Projekt, Tätigkeit, Mitarbeiter, Mitarbeiternummer, Name
	template.replacePosition("Positionen", application.getCaption("MailMerge", "ProjectPosition"), new Value(projectPosition));
	
	template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPosition"), new Value(occupationPosition));
	
	template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPrice"), new Value(occupationPrice));			
	
	template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeePosition"), new Value(employeePosition));
		
	// The customer-specific employee number is looked up only when an employee link was found and
	// the invoice has a customer. Otherwise a single space is written.
	String employeeNumber = " ";
		if(employeeLink != null){
			Document customer = null;
			customer = invUtil.getCustomer();
			if(customer != null) {
				employeeNumber = Employee.getCustomerEmployeeNumber(application, employeeLink, new DocumentLink(customer));
			}
		}
	template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeeNumber"), new Value(employeeNumber));
		
	// Mitarbeiter je Tätigkeit kommasepariert => in eigenes Feld, nicht in "Mitarbeiter" schreiben
	
	template.replacePosition("Positionen", application.getCaption("MailMerge", "Names"), new Value(names));
	}

	// The net amount is converted to the primary currency and rounded. The VAT line further down
	// reuses this rounded net amount.
	sum = Value.round(sum * projectCurrencyRate, printPrecision);
	template.replace(application.getCaption("MailMerge", "NetAmount"), new Value(sum));

	// The VAT percentage written is the TaxAmount of the linked tax document, or 0.0 when that
	// document cannot be loaded.
	DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
	Document taxDocument = null;
	try{
	  taxDocument = application.getDocument(taxLink);
	} catch(AccessException ex) {
		application.log(ex);
	} 
	catch(DataNotFoundException ex) {
		application.log(ex);
	}
	double tax = 0.0;
	if (taxDocument != null) {
		tax = taxDocument.doubleValue("TaxAmount");
	}
	
	template.replace(application.getCaption("MailMerge", "VatPercent"), new Value(tax));

	// VAT is the converted, rounded total minus the converted net amount.
	tax = Value.round(total * projectCurrencyRate, printPrecision) - sum;
	tax = Value.round(tax, printPrecision);
	
	template.replace(application.getCaption("MailMerge", "VatSurcharge"), new Value(tax));
	
	total = Value.round(total * projectCurrencyRate, printPrecision);
	template.replace(application.getCaption("MailMerge", "TotalAmount"), new Value(total));
  // Converts the already-rounded primary amounts into the alternative currency on the invoice
  // date. It also computes how many primary units one alternative unit is worth.
  boolean rateFound = true;
  try {
    sum = moneyExchange.convert(sum, printConstant, printConstant2, date);
    tax = moneyExchange.convert(tax, printConstant, printConstant2, date);
    total = moneyExchange.convert(total, printConstant, printConstant2, date);
	  rate = moneyExchange.convert(1.0, printConstant2, printConstant,date);
  }  
  catch(NoExchangeRateException ex) {
    // These "n/a" values are kept, since the replacements below are then skipped.
    rateFound = false;
    template.replace(application.getCaption("MailMerge", "AlternativeCurrency"), new Value(symbol2));
	  template.replace(application.getCaption("MailMerge", "Rate"), new Value("n/a"));
	  template.replace(application.getCaption("MailMerge", "AC-NetAmount"), new Value("n/a"));
		template.replace(application.getCaption("MailMerge", "AC-VatSurcharge"), new Value("n/a"));
		template.replace(application.getCaption("MailMerge", "AC-TotalAmount"), new Value("n/a"));
		application.log(ex);
  }

	// The rate is the number of primary units per alternative unit, rounded to six places. It
	// is written only when a rate exists.
	if(rateFound) {
	Value v = new Value(rate);
	v.round(6);
	template.replace(application.getCaption("MailMerge", "AlternativeCurrency"), new Value(symbol2));
	template.replace(application.getCaption("MailMerge", "Rate"), new Value(v));

	// Alternative-currency amounts are rounded to the alternative currency's own precision, not
	// the primary one.
	sum = Value.round(sum, printPrecision2);
	template.replace(application.getCaption("MailMerge", "AC-NetAmount"), new Value(sum));
		
	tax = Value.round(tax, printPrecision2);
	template.replace(application.getCaption("MailMerge", "AC-VatSurcharge"), new Value(tax));
		
	total = Value.round(total, printPrecision2);
	template.replace(application.getCaption("MailMerge", "AC-TotalAmount"), new Value(total));
	}

	// All of these stay empty strings when the project is missing or its lookup fails.
	String projektNummer = "";
	String projektBezeichnung = "";
	String kundenNummer = "";
	String kostenstelle = "";
	String projektBeginn = "";
	String projektEnde = "";
	String costCenter = "";
	String kundenNummerEigen = "";
	String vertragsNummer = "";
	String startDatum = "";
	String endDatum = "";

	String bestellNummer = "";
	String besteller = "";
	String auftragsNummer = "";
	String auftragsDatum = "";
	String managerName = "";

	// The configured payment period is the default. A customer's PaymentPeriod replaces it only
	// when it is greater than 0.
	int time = projectile.getConfig().getPaymentPeriod().intValue();
	
	temp = document.hasValue("Project") ? document.getValue("Project") : null;
	if(temp != null && !temp.isNull()) {
		try {
			DocumentLink projectLink = temp.documentLinkValue();
			projectLink.setAccessControl(false);
			Document project = application.getDocument(projectLink);
			// The header's own Customer takes precedence over the project's customer for the
			// payment period and the customer numbers.
			temp = project.hasValue("Customer") ? project.getValue("Customer") : null;
			if(document.hasValue("Customer") && !document.getValue("Customer").isNull()) {
				temp = document.getValue("Customer");
			}
			if(temp != null && !temp.isNull()){
				DocumentLink customerLink = temp.documentLinkValue();
				customerLink.setAccessControl(false);
				Document customer = application.getDocument(customerLink);
				temp = customer.hasValue("PaymentPeriod") ? customer.getValue("PaymentPeriod") : null;
				if(temp != null && !temp.isNull() && temp.intValue() > 0) {
					time = temp.intValue();
				}
				temp = customer.hasValue("ContactNumber") ? customer.getValue("ContactNumber") : null;
				if(temp != null && !temp.isNull()) {
					kundenNummer = temp.stringValue();
				}
				temp = customer.hasValue("CustomerNumber") ? customer.getValue("CustomerNumber") : null;
				if(temp != null && !temp.isNull()){
					kundenNummerEigen = temp.stringValue();
				}
			}
			projektNummer = project.stringValue("Project");
			projektBezeichnung = project.stringValue("Description");
			kostenstelle = project.stringValue("CostUnit");
				costCenter = project.stringValue("CostCenter");
			projektBeginn = project.stringValue("ProjectBeginDatePlanning");
			projektEnde = project.stringValue("ProjectEndDatePlanning");
			
			// The contract number is fetched only for "Service" invoices. The begin and end dates
			// are written for any invoice that has a BillingPeriod.
			if (document.hasValue("BillingPeriod") && !document.getValue("BillingPeriod").isNull()) {
				if(document.stringValue("BillingPeriod").equals("Service")) {
					vertragsNummer = getContractNumber(document, application);
				}
				if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull()) {
					startDatum = document.dateValue("DateBegin").getDateString();
				}
				if (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()) {
					endDatum = document.dateValue("DateEnd").getDateString();
				}
			}

			if(project.hasValue("OrderNumber") && project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull()) {
				bestellNummer = project.stringValue("OrderNumber");
			}

			if(project.hasValue("OrderContact") && !project.getValue("OrderContact").isNull()){
				DocumentLink link = project.documentLinkValue("OrderContact");
				link.setAccessControl(false);
				Document contactDoc = null;
				try{
					contactDoc = application.getDocument(link);
				} catch(DatastoreException ex) {
					application.log(ex);
				}
				catch(AccessException ex) {
					application.log(ex);
				}
				if (contactDoc != null){
					if(!contactDoc.getValue("ContactFirstName").isNull()){
						besteller = contactDoc.stringValue("ContactFirstName");
					}
					// The ContactName always follows a space. Without a first name the result
					// therefore begins with a space.
					besteller = besteller + " " + contactDoc.stringValue("ContactName");
				}	
			}

			if(project.hasValue("CommissionNumber") && !project.getValue("CommissionNumber").isNull()) {
				auftragsNummer = project.stringValue("CommissionNumber");
			}
		
			if(project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull()) {
				auftragsDatum = project.stringValue("CommissionDate");
			}

			Project projectUtil = new Project(project);
			ValueList managers = projectUtil.getProjectManagers();
			// Only the first project manager is used. FirstName and Name are each added when set,
			// with a space before Name.
			if(managers.size() > 0){
				DocumentLink managerLink = managers.get(0).documentLinkValue();
				Document manager = null;
				managerLink.setAccessControl(false);
				try{
					manager = application.getDocument(managerLink);
				} catch (AccessException ex) {
				} catch (DatastoreException ex2) {
					application.log(ex2);
				}
				if(manager != null){
					if(manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()){
						managerName = managerName + manager.stringValue("FirstName");
					}
					if(manager.hasValue("Name") && !manager.getValue("Name").isNull()){
						managerName = managerName + " " + manager.stringValue("Name");
					}
				}
			}

		} catch (AccessException ex3) {
		} catch (DataNotFoundException ex4) {	
		}	
	}
	
	// zusätzliche Informationen zum Vertrag in die Vorlage
	
	template.replace(application.getCaption("MailMerge", "ContractNumber"), new Value(vertragsNummer));
	template.replace(application.getCaption("MailMerge", "InvoiceBegin"), new Value(startDatum));
	template.replace(application.getCaption("MailMerge", "InvoiceEnd"), new Value(endDatum));
	template.replace(application.getCaption("MailMerge", "PurchaseNumber"), new Value(bestellNummer));
	template.replace(application.getCaption("MailMerge", "OrderContact"), new Value(besteller));	
	template.replace(application.getCaption("MailMerge", "CommissionNumber"), new Value(auftragsNummer));
	template.replace(application.getCaption("MailMerge", "CommissionDate"), new Value(auftragsDatum));

	template.replace(application.getCaption("MailMerge", "ManagerName"), new Value(managerName));

	// The invoice's Description fills InvoiceDescription and its Invoice field fills
	// InvoiceNumber.
	String rechnungsNummer = "";
	rechnungsNummer = document.stringValue("Description");
	String rechnungsSchluessel = "";
	rechnungsSchluessel = document.stringValue("Invoice");
	
	template.replace(application.getCaption("MailMerge", "PaymentPeriod"), new Value(time));
	template.replace(application.getCaption("MailMerge", "ProjectNumber"), new Value(projektNummer));
	template.replace(application.getCaption("MailMerge", "ProjectDescription"), new Value(projektBezeichnung));
	template.replace(application.getCaption("MailMerge", "InvoiceDescription"), new Value(rechnungsNummer));
	template.replace(application.getCaption("MailMerge", "InvoiceNumber"), new Value(rechnungsSchluessel));
	template.replace(application.getCaption("MailMerge", "ContactNumber"), new Value(kundenNummer));
	template.replace(application.getCaption("MailMerge", "OwnCustomerNumber"), new Value(kundenNummerEigen));
	template.replace(application.getCaption("MailMerge", "CostCentre"), new Value(costCenter));
	template.replace(application.getCaption("MailMerge", "CostUnit"), new Value(kostenstelle));
	template.replace(application.getCaption("MailMerge", "ProjectBegin"), new Value(projektBeginn));
	template.replace(application.getCaption("MailMerge", "ProjectEnd"), new Value(projektEnde));
	
	String angebotsNummer = "";
	// The offer number is the linked offer's own Offer field. Access or lookup failures leave it
	// empty without logging.
	temp = document.hasValue("Offer") ? document.getValue("Offer") : null;
	if(temp != null && !temp.isNull()) {
		try {
			Document offer = application.getDocument(temp.documentLinkValue());
			temp = offer.hasValue("Offer") ? offer.getValue("Offer") : null;
			if(temp != null && !temp.isNull()) {
				angebotsNummer = temp.stringValue(); 
			}
		} catch (AccessException ex) {
			// no access rights, fine
		} catch (DataNotFoundException ex) {
		}
	}
	template.replace(application.getCaption("MailMerge", "OfferNumber"), new Value(angebotsNummer));
	
	// The header-level GroupedHourlyPrice is always 0.0. print writes the real averaged prices
	// onto the grouped position documents.
	template.replace(application.getCaption("MailMerge", "GroupedHourlyPrice"), new Value(0.0));
}

/**
 * Follows the first invoice line to its source. A ContractPosition yields the first key of its
 * Contract link, and a Contract yields its own Contract field. Any other source type, a missing
 * line or a failed lookup returns an empty string. Failures are logged.
 */
public String getContractNumber(Document invoiceHeader, Application application){
	String contractNumber = "";
	ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
	// Only the first invoice line is examined, matching the contract handling in writeAddress.
	if(invoiceLines.size() > 0) {
		Value lineValue = invoiceLines.get(0);
		DocumentLink link = lineValue.documentLinkValue();
		link.setAccessControl(false);
		Document invoiceLineDoc = null;
		try{
			invoiceLineDoc = application.getDocument(link);
		} catch(DatastoreException ex) {
			application.log(ex);
		} catch(AccessException ex){
			application.log(ex);
		}
		if(invoiceLineDoc != null && invoiceLineDoc.hasValue("Source") && !invoiceLineDoc.getValue("Source").isNull()){
			DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
			sourceLink.setAccessControl(false);
			Document sourceDoc = null;
			try{
				sourceDoc = application.getDocument(sourceLink);
			} catch(DatastoreException ex) {
				application.log(ex);
			} catch(AccessException ex){
				application.log(ex);
			}
			if(sourceDoc != null) {
				if(sourceDoc.getType().equals("ContractPosition")){
					if(sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull()){
						DocumentLink contractLink = sourceDoc.documentLinkValue("Contract");
						contractLink.setAccessControl(false);
						try {
							// Access control is off on the contract link. A missing contract is
							// logged and leaves the number empty.
							contractNumber = Links.getFirstKey(application, contractLink);
						} catch (DataNotFoundException ex) {
							application.log(ex);
						}	
					}
				} else if(sourceDoc.getType().equals("Contract") && sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull()){
					contractNumber = sourceDoc.stringValue("Contract");
				}
			}
		}
	}
	return contractNumber;
}

}
