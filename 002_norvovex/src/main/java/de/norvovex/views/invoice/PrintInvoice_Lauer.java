/*
 * Fills a text template with the printable data of one invoice document: currency and tax totals,
 * project, customer and manager details, the billing period, one row per activity, resource or
 * other line, hour totals, offer and order numbers, and the amounts billed before and still open.
 * The single entry point, writeData, reads the invoice and the documents it links to, then groups
 * the invoice lines before it writes the rows. The invoice date chooses between two grouping rules
 * for the lines. The private helper formatDate turns each date of the billing period into a German
 * month name.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.ConfirmationHeader;
import de.norvovex.project.Customer;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Stateless holder of the print routine; everything is passed in per call and kept in locals.
 */
public class PrintInvoice_Lauer {

	/**
	 * Replaces the named placeholders in template with invoice data. It reads the values Project,
	 * InvoiceDate, DateBegin, DateEnd, Offer and ConfirmationHeader of document without a hasValue
	 * check, so the document must carry them. Resource rows are written only when isInvoice is
	 * true. recalculateCache is handed to every price lookup so that repeated resources and jobs
	 * reuse earlier results. Failed reads are mostly passed to handleException, logged or ignored,
	 * and the affected placeholders keep their empty or zero defaults.
	 */
	public static void writeData(TemplateReplacer template, Document document,
			boolean isInvoice, ComputationCache recalculateCache) {

		Application application = document.getApplication();

		InvoiceHeader invUtil = new InvoiceHeader(document);

		CollectionDocument allLines = invUtil.getLines();

		Projectile projectile = application
				.getComponentOfType(Projectile.class);

		// Set only in the currency step below; every later project query and the planned-time
		// lookup depend on it.
		Document invoiceProject = null;

		Currency projectCurrency = null;
		boolean setProjectCurrency = false;
		boolean useNewJobResources = false;

		// Stays 1.0 in this method, so every amount multiplied by it prints unchanged.
		double projectCurrencyRate = 1.0;

		// Die Währung vom Projekt ermitteln
		if (!document.getValue("Project").isNull()) {
			try {
				DocumentLink projectLink = document
						.documentLinkValue("Project");

				// Access control is switched off on the link so the project can be read even when
				// the user has no rights on it.
				projectLink.setAccessControl(false);
				invoiceProject = application.getDocument(projectLink);

				if (invoiceProject != null && invoiceProject.hasValue("Currency")
						&& !invoiceProject.getValue("Currency").isNull()) {
					projectCurrency = projectile.getCurrencyByLink(invoiceProject
							.documentLinkValue("Currency"));
				}

			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}

		// A project currency counts only when it differs from the default currency; a missing or
		// equal currency falls back to the default.
		if (projectCurrency != null
				&& !projectCurrency.equals(projectile.getDefaultCurrency())) {
			setProjectCurrency = true;
		}

		
		int printPrecision = 2;
		String printConstant = "";
		String symbol1 = "";

		if (!setProjectCurrency) {
			printPrecision = projectile.getDefaultCurrency().getPrecision();
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol1 = printConstant;
		} else {
			printPrecision = projectCurrency.getPrecision();
			printConstant = projectCurrency.getPrintConstant();
			symbol1 = printConstant;
		}

		// The print constant still drives the EUR comparison below; only the symbol shown for
		// Waehrung can change to the RTF euro sign.
		Document config = projectile.getCustomization("Projectile");
		if (config != null && config.hasValue("PrintEuroSymbol")
				&& config.booleanValue("PrintEuroSymbol")
				&& printConstant.equals("EUR")) {

			symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;

		}

		DateTime invoiceDate = null;

		// Unterscheiden, welches Stundensätze man bei der Re-Kalkulation nehmen
		// soll, neu oder alt
		DateTime checkDate = new DateTime();
		// Without this setting, the check date is the moment of printing.
		if (config != null && config.hasValue("InvoiceOfferCheckDate")
				&& !config.getValue("InvoiceOfferCheckDate").isNull()) {
			checkDate = config.dateTimeValue("InvoiceOfferCheckDate");
		}

		if (!document.getValue("InvoiceDate").isNull()) {
			invoiceDate = document.dateValue("InvoiceDate");
		}

		// A missing invoice date keeps the old rule; a date that compares equal to or after the
		// check date switches to the new rule, which takes rates and amounts straight from the
		// invoice lines.
		if (invoiceDate != null && invoiceDate.compare(checkDate) >= 0) {
			useNewJobResources = true;
		}

		double sum = document.doubleValue("InvoiceAmount");
		double total = document.doubleValue("InvoiceTotal");
		double orderAmount = 0;

		template.replace("Waehrung", symbol1);
		
		// Access control is only switched off when the link exists.
		DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
		if (taxLink != null)
			taxLink.setAccessControl(false);

		Document taxDocument = null;
		
		try {
			taxDocument = application.getDocument(taxLink);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}

		double tax = 0;
		
		if (taxDocument != null) {
			tax = taxDocument.doubleValue("TaxAmount");
		}

		// MwSt shows the rate from the tax document; the same variable is then reused for the tax
		// amount. For example, with a total of 119.004 and a net sum of 100.001 at precision 2, it
		// becomes 119.00 - 100.00 = 19.00.
		template.replace("MwSt", new Value(tax).stringValue());
		tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
		template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax * projectCurrencyRate, printPrecision));
		template.replace("Nettobetrag", StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));
		template.replace("Gesamtbetrag", StringUtils.printPrecision(total * projectCurrencyRate, printPrecision));

		// Variablen für Projekt-Informationen
		String projektNummer = "";
		String projektNummer2 = "";
		String projektBezeichnung = "";

		String managerName = "";

		String bestellNummer = "";
		DateTime bestellDatum = new DateTime();

		String projektBeginn = "";
		String projektEnde = "";

		String lieferantenNummer = "";
		String eigeneLieferantenNummer = "";

		// Variable für den Leistungszeitraum
		String leistungszeitraum = "";

		Project projectUtil = null;
		Customer customerUtil = null;
		// Initial value only; it is reassigned to the project's customer link before it is read.
		Value temp = document.hasValue("Project") ? document.getValue("Project")
				: null;

		// The project is read again here for the text fields. An access or not-found error leaves
		// all of these fields at their defaults without any message.
		if (!document.getValue("Project").isNull()) {
			try {
				DocumentLink projectLink = document
						.documentLinkValue("Project");

				projectLink.setAccessControl(false);

				Document project = null;

				project = application.getDocument(projectLink);

				if (project != null) {
					// Daten des Projektes aus der Rechnung für die Vorlage
					// ennitteln
					// + Projekt-Informationen
					// + Auftrags-Informationen

					projektNummer = project.stringValue("Project");
					// Starts as the project key and is replaced by the Number value when that
					// value is set.
					projektNummer2 = project.stringValue("Project");
					projektBezeichnung = project.stringValue("Description");

					if (project.hasValue("OrderNumber")
							&& project.hasValue("OrderNumber")
							&& !project.getValue("OrderNumber").isNull()) {
						// An absent order date keeps the current date from the declaration, so
						// BestellDatum is never empty.
						bestellNummer = project.stringValue("OrderNumber");
					}

					if (project.hasValue("OrderDate")
							&& !project.getValue("OrderDate").isNull()) {
						bestellDatum = project.dateValue("OrderDate");
					}
					
					if (project.hasValue("Number")
							&& !project.getValue("Number").isNull()) {
						projektNummer2 = project.stringValue("Number");
					}

					if (project.hasValue("Budget")
							&& !project.getValue("Budget").isNull()) {
						orderAmount = project.doubleValue("Budget");
					}

					// projectUtil and customerUtil are kept for the resource price lookups in both
					// line loops.
					projectUtil = new de.norvovex.project.Project(project);

					temp = project.hasValue("Customer") ? project
							.getValue("Customer") : null;

					if (temp != null && !temp.isNull()) {
						Document customer = application.getDocument(temp
								.documentLinkValue());
						if (customer != null) {

							customerUtil = new Customer(customer);

							// Lieferantennummer besorgen
							if (!customer.getValue("CustomerNumber").isNull()) {
								lieferantenNummer = customer
										.stringValue("CustomerNumber");
							}
							if (!customer.getValue("OwnSupplierNumber")
									.isNull()) {
								eigeneLieferantenNummer = customer
										.stringValue("OwnSupplierNumber");
							}
						}
					}

					// Only the first listed manager is printed. When only Name is set, the result
					// starts with a space.
					ValueList managers = projectUtil.getProjectManagers();
					if (managers.size() > 0) {
						DocumentLink managerLink = managers.get(0)
								.documentLinkValue();
						Document manager = null;

						managerLink.setAccessControl(false);
						try {
							// An access error is ignored silently, while other datastore errors
							// are reported.
							manager = application.getDocument(managerLink);
						} catch (AccessException e) {
						} catch (DatastoreException e) {
							application.handleException(e);
						}

						if (manager != null) {
							if (manager.hasValue("FirstName")
									&& !manager.getValue("FirstName").isNull()) {
								managerName += manager
										.stringValue("FirstName");
							}
							if (manager.hasValue("Name")
									&& !manager.getValue("Name").isNull()) {
								managerName += " " + manager.stringValue("Name");
							}
						}
					}

					projektBeginn = InvoiceHeader.formatDate(project
							.dateValue("ProjectBeginDatePlanning"), false);
					projektEnde = InvoiceHeader.formatDate(project
							.dateValue("ProjectEndDatePlanning"), false);

				}
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {

			}
		}

		// Leistungszeiträume extrahieren
		DateTime start = null;
		DateTime end = null;

		// The period is built as "start/end". For example, March to May gives "März/Mai"; with
		// only an end date it starts with "/".
		if (!document.getValue("DateBegin").isNull()) {
			start = document.dateValue("DateBegin");
		}
		if (!document.getValue("DateEnd").isNull()) {
			end = document.dateValue("DateEnd");
		}

		if (start != null) {
			leistungszeitraum += formatDate(start);
		}
		if (end != null) {
			leistungszeitraum += "/" + formatDate(end);
		}

		String rechnungsNummer = "";
		rechnungsNummer = document.stringValue("Description");
		
		String rechnungsSchluessel = "";
		rechnungsSchluessel = document.stringValue("Invoice");

		// Projekt-Informationen ohne Offer und Auftrag in der Rechnung anzeigen
		template.replace("ProjektNummer", projektNummer);
		template.replace("ProjektNummer2", projektNummer2);
		template.replace("ProjektBezeichnung", projektBezeichnung);
		template.replace("RechnungsNummer", rechnungsNummer);
		template.replace("RechnungsSchluessel", rechnungsSchluessel);
		template.replace("BestellNummer", bestellNummer);
		template.replace("BestellDatum", bestellDatum.getDateString());
		template.replace("BestellWert", StringUtils.printPrecision(orderAmount, 2));
		template.replace("ManagerName", managerName);
		template.replace("ProjektBeginn", projektBeginn);
		template.replace("ProjektEnde", projektEnde);
		template.replace("LieferantenNummer", lieferantenNummer);
		template.replace("EigeneLieferantenNummer", eigeneLieferantenNummer);
		template.replace("Leistungszeitraum", leistungszeitraum);
		

		// Keys are sorted by name, so the activity rows print in alphabetical order. Values hold
		// the hourly rate and hours, plus the amount under the new rule.
		TreeMap<String/* tätigkeit */, double[] /* S+St+Pr */> invoiceOccupations = new TreeMap<String, double[]>();

		// mit Hilfe der Item-Position Resource sollen alle Hardware-Equipment geordnet
		// Diese TreeMap ordnet: Key -> SatzP + Hours
		TreeMap<String,double[]> resources 		  = new TreeMap<String,double[]>();

		// Lines whose source is neither a job nor, under the new rule, a resource item; they are
		// printed after the activity and resource rows.
		Vector<Document> misc = new Vector<Document>();

		// Hours billed on job lines and on resource lines; how they are counted differs between
		// the two rules.
		double jobHoursInvoice = 0;
		double hardwareHoursInvoice = 0;

		String mitarbeiter = "";
		
		// Infos aus InvoiceLines zusammenstellen
		SortedSet<String> employees = new TreeSet<String>();
		
		// Neue Rechnungen
		if (useNewJobResources) {
			for (int i = 0; i < allLines.getDocumentCount(); ++i) {
				Document doc = allLines.getDocument(i);

				double hours = 0.0;

				if (!doc.getValue("Hours").isNull())
					hours = doc.doubleValue("Hours");

				// Amount taken as stored on the line, even when Hours is empty.
				double externalAmount = doc.doubleValue("AmountExternal");

				Document sourceDoc = null;
				try {
					// A source that cannot be found leaves sourceDoc null and the line goes to
					// misc.
					sourceDoc = application.getDocument(doc.getValue("Source").documentLinkValue());
				} catch (DataNotFoundException ex) {
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				
				if (sourceDoc != null && sourceDoc.getType().equals("Job")) {

					if (!sourceDoc.getValue("Occupation").isNull()) {

						String occupation = null;

						try {
							occupation = Links.getFirstKey(application,
									sourceDoc.documentLinkValue("Occupation"));
						} catch (DataNotFoundException ex) {
							application.log(ex);
						}

						double hourlyPriceExternal = 0.00;

						// The rate is UnitPrice when set, else amount divided by hours, else 0.
						// For example, 450.00 over 6 hours with no unit price gives 75.00.
						if (!doc.getValue("UnitPrice").isNull())
							hourlyPriceExternal = doc
									.doubleValue("UnitPrice");
						else if (hours != 0.0)
							hourlyPriceExternal = externalAmount / hours;

						// Name der Mitarbeiter heraus finden
						String employee = "";
						try
						{
							Document emp = sourceDoc.followLink("Employee", false);

							if (emp != null) {
								if (!emp.getValue("FirstName").isNull())
									employee += emp.stringValue("FirstName") + " ";
								if (!emp.getValue("Name").isNull())
									employee += emp.stringValue("Name");


							}
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (AccessException ex) {
							application.log(ex);
						}

						employees.add(employee);
						
						//Das: double array[0] : hourlyPriceExternal
						//		array[1] : hours
						//		array[2] : externalAmount
						double[] array = new double[3];
						array[0] = hourlyPriceExternal;
						array[1] = hours;
						array[2] = externalAmount;

						// The first line of an occupation fixes its rate; later lines only add
						// hours and amount. Two lines of 4 h / 300 and 2 h / 180 give rate 75, 6 h
						// and amount 480.
						if (!invoiceOccupations.containsKey(occupation)) {
							invoiceOccupations.put(occupation, array);
						} else {
							double[] tempArray = invoiceOccupations.get(occupation);

							tempArray[1] += hours;
							tempArray[2] += externalAmount;

							invoiceOccupations.put(occupation, tempArray);
						}
					}
					
					// Counted for every job line, including jobs without an occupation, which get
					// no row of their own.
					jobHoursInvoice += hours;

				} else if (sourceDoc != null && sourceDoc.getType().equals("ResourceItem")) {

					double externalPrice = 0.0;
					Document customerWiseResourceItem = null;
					Document projectWiseResourceItem = null;
					
					//Routine um den Preis von customerWiseResourceItem oder projectWiseResourceItem zu nehmen statt von der Attribute
					if (projectUtil != null)
						projectWiseResourceItem = projectUtil.getProjectWiseResourceItem(sourceDoc.stringValue("Resource"), recalculateCache);

					if (customerUtil != null)
						customerWiseResourceItem = customerUtil.getCustomerWiseResourceItem(sourceDoc.stringValue("Resource"), recalculateCache);

					

					if (projectWiseResourceItem != null) {
						if (projectWiseResourceItem.hasValue("PriceExternal") && !projectWiseResourceItem.getValue("PriceExternal").isNull())
							externalPrice = projectWiseResourceItem.doubleValue("PriceExternal");
	
					} else if (customerWiseResourceItem != null) {
						if (customerWiseResourceItem.hasValue("PriceExternal") && !customerWiseResourceItem.getValue("PriceExternal").isNull())
							externalPrice = customerWiseResourceItem.doubleValue("PriceExternal");
	
					} else {
						if (sourceDoc.hasValue("PriceExternal") && !sourceDoc.getValue("PriceExternal").isNull())
							externalPrice = sourceDoc.doubleValue("PriceExternal");
					}

					double resourcePrice = externalPrice;

					// Rows are grouped by caption. A repeated resource adds hours, and its price
					// is overwritten by the last line read.
					String resourceKey = application.getCaption(new DocumentLink(sourceDoc), false);

					if (!resources.containsKey(resourceKey)) {
						double[] array = new double[2];
						array[0] = resourcePrice;
						array[1] = hours;
						
						resources.put(resourceKey, array);
					} else {
						double[] array = resources.get(resourceKey);
						array[0] = resourcePrice;
						array[1] += hours;

						resources.put(resourceKey, array);
					}
					
					hardwareHoursInvoice += hours;
					
				} else {
					misc.addElement(doc);
				}
			}
			
			// Alte Rechnungen
		} else {
			// Old rule: job rates are recalculated from pricing at the invoice date, and the price
			// of each resource of a job is split off into its own row. Lines of any other source
			// type, including resource items, go to misc. No employee names are collected, so
			// Mitarbeiter stays empty.
			for (int i = 0; i < allLines.getDocumentCount(); ++i) {
				Document doc = allLines.getDocument(i);

				double hours = 0.0;

				Document sourceDoc = null;
				try {
					sourceDoc = application.getDocument(doc.getValue("Source").documentLinkValue());
				} catch (DataNotFoundException ex) {
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				
				if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
					if (!sourceDoc.getValue("Occupation").isNull()) {

						String occupation = null;

						try {
							occupation = Links.getFirstKey(application,
									sourceDoc.documentLinkValue("Occupation"));
						} catch (DataNotFoundException ex) {
							application.log(ex);
						}

						double hourlyPriceExternal = 0.00;
						
						try {
							// The full external job rate at the invoice date; the resource prices
							// are subtracted from it below.
							hourlyPriceExternal = ExternalJobPricing
									.getExternalPrice(sourceDoc, projectile
											.getSettings(), invoiceDate,
											recalculateCache, false);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						}
												
						if (!doc.getValue("Hours").isNull())
							hours = doc.doubleValue("Hours");

						// Only jobs with an occupation are counted here, as this sits inside the
						// occupation check.
						jobHoursInvoice += hours;

						// Subtract external price of resource items from external
						// job price
						ValueList jobResources = sourceDoc
								.collectionValue("ResourceItems");
						boolean hasResource = false;
						// Each readable resource of the job takes its price off the job rate and
						// gets the job's full hours. For example, a job rate of 120 and one
						// resource at 40 over 5 h give an activity row of 80 × 5 = 400 and a
						// resource row of 40 × 5 = 200, which together make 120 × 5.
						for (int k = 0; k < jobResources.size(); ++k) {
							DocumentLink resourceLink = jobResources.get(k)
									.documentLinkValue();

							if (resourceLink != null) {

								Document resourceDoc = null;

								resourceLink.setAccessControl(false);
								try {
									resourceDoc = application
											.getDocument(resourceLink);
								} catch (DataNotFoundException ex) {
								} catch (AccessException ex) {
									application.handleException(ex);
								}

								if (resourceDoc != null) {
									hasResource = true;

									double externalPrice = 0.0;
									Document customerWiseResourceItem = null;
									Document projectWiseResourceItem = null;

									//Routine um den Preis von customerWiseResourceItem oder projectWiseResourceItem zu nehmen statt von der Attribute
									if (projectUtil != null)
										projectWiseResourceItem = projectUtil.getProjectWiseResourceItem(resourceDoc.stringValue("Resource"), recalculateCache);

									if (customerUtil != null)
										customerWiseResourceItem = customerUtil.getCustomerWiseResourceItem(resourceDoc.stringValue("Resource"), recalculateCache);

									

									if (projectWiseResourceItem != null) {
										if (projectWiseResourceItem.hasValue("PriceExternal") && !projectWiseResourceItem.getValue("PriceExternal").isNull())
											externalPrice = projectWiseResourceItem.doubleValue("PriceExternal");

									} else if (customerWiseResourceItem != null) {
										if (customerWiseResourceItem.hasValue("PriceExternal") && !customerWiseResourceItem.getValue("PriceExternal").isNull())
											externalPrice = customerWiseResourceItem.doubleValue("PriceExternal");

									} else {
										if (resourceDoc.hasValue("PriceExternal") && !resourceDoc.getValue("PriceExternal").isNull())
											externalPrice = resourceDoc.doubleValue("PriceExternal");
									}

									double resourcePrice = externalPrice;

									hourlyPriceExternal -= resourcePrice;

									String resourceKey = application.getCaption(resourceLink, false);

									if (!resources.containsKey(resourceKey)) {
										double[] array = new double[2];
										array[0] = resourcePrice;
										array[1] = hours;
										
										resources.put(resourceKey, array);
									} else {
										double[] array = resources.get(resourceKey);
										array[0] = resourcePrice;
										array[1] += hours;

										resources.put(resourceKey, array);
									}
								}
							}

						}

						// A job's hours count once as hardware hours when at least one of its
						// resource items could be read.
						if (hasResource)
							hardwareHoursInvoice += hours;

						// Only two entries are stored, so the row loop below derives the amount as
						// rate times hours.
						double[] array = new double[2];
						array[0] = hourlyPriceExternal;
						array[1] = hours;
						
						if (!invoiceOccupations.containsKey(occupation)) {
							invoiceOccupations.put(occupation, array);
						} else {
							// As under the new rule, the first job of an occupation fixes the rate
							// and later jobs only add hours.
							double[] tempArray = invoiceOccupations.get(occupation);

							tempArray[1] += hours;

							invoiceOccupations.put(occupation, tempArray);
						}
					}
				} else {
					misc.addElement(doc);
				}
			}
		}
		
		
		Iterator<String> iteratorEmp = employees.iterator();
		
		while (iteratorEmp.hasNext())
		{
			// Every name, the last included, is followed by ", "; one employee "X" prints as "X,
			// ".
			mitarbeiter += iteratorEmp.next() + ", ";
		}
		
		template.replace("Mitarbeiter", mitarbeiter);

		String euroStatement = "";

		// Summe wird errechnet
		double occupationSum = 0;
		
		// invoiceOccupations wurde nun gefüllt und soll jetzt an die verschiedenen Positionen verteilt werden
		Iterator iteratorOccupation = invoiceOccupations.keySet().iterator();

		// Each pass fills Taetigkeit, Stunde, Stunden, Satz and Preis for one activity. Stunde and
		// Stunden get the same hours text because euroStatement stays empty.
		while (iteratorOccupation.hasNext()) {
			String occupationName = (String) iteratorOccupation.next();

			double[] array = invoiceOccupations.get(occupationName);

			double hourlyPrice = array[0];
			double hours = array[1];
			// old invoices store no amount, so it is derived from rate and hours
			double cost = array.length > 2 ? array[2] : hourlyPrice * hours;
			
			occupationSum += cost;
			
			template.replacePosition("Taetigkeiten", "Taetigkeit", occupationName);
			template.replacePosition("Taetigkeiten", "Stunde", StringUtils.printPrecision(hours, printPrecision));
			template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision(hours, printPrecision) + euroStatement);
			template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision(hourlyPrice, printPrecision));
			template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision(cost, printPrecision));
		}

		
		// Hardware-Nutzungen
		if (isInvoice) {
			// Every resource row is labelled "CAE-System"; the caption only groups and orders the
			// rows.
			Iterator iteratorResource = resources.keySet().iterator();

			while (iteratorResource.hasNext()) {
				// resourceName = caption of the resource
				String resourceName = (String) iteratorResource.next();

				// hourlyPrice = double[0], hours=double[1]
				double[] array = resources.get(resourceName);

				double hourlyPrice = array[0];
				double hours = array[1];
				
				occupationSum += hours * hourlyPrice;

				// set hours on template
				template.replacePosition("Taetigkeiten", "Taetigkeit",  "CAE-System");
				template.replacePosition("Taetigkeiten", "Stunde", StringUtils.printPrecision(hours, printPrecision));
				template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision(hours, printPrecision) + euroStatement);
				template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision(hourlyPrice, printPrecision));
				template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision(hours *hourlyPrice, printPrecision));
			}

		}
		
		// Misc
		for (int i=0; i<misc.size(); i++)
		{
			Document offerLine = misc.elementAt(i);

			double amount = offerLine.doubleValue("AmountExternal");
			occupationSum += amount;

			double hours = offerLine.doubleValue("Hours");

			double hourlyPrice = 0;
			
			if(hours>1)
				hourlyPrice = amount/hours;

			template.replacePosition("Taetigkeiten", "Taetigkeit", offerLine.stringValue("Description"));
			
			if(hours>1)
			{
				template.replacePosition("Taetigkeiten", "Stunde", StringUtils.printPrecision(hours, printPrecision));
				template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision(hours, printPrecision) + euroStatement);
				template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision(hourlyPrice, printPrecision));
			}
			else
			{
				template.replacePosition("Taetigkeiten", "Stunde", "");
				template.replacePosition("Taetigkeiten", "Stunden", "");
				template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision(amount, printPrecision));
			}
			template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision(amount, printPrecision));
		}


		Document budgetConfirmation = null;
		
		double jobHours 	 = 0.0;
		double hardwareHours = 0.0;
		
		// Calulate hardware / job hours
		Query query = Query.create(false, "ConfirmationHeader");

		query.add(Query.exp("Project", "=", new Value(new DocumentLink(invoiceProject))));
		query.add(Query.exp("ConfirmationStatus", "=", new Value(
				ConfirmationStatus.BILLED.toString())));

		CollectionDocument result = application.performQuery(query);

		// The project check also covers a missing project, since the query above is built even
		// when invoiceProject is null.
		if (invoiceProject != null && result.getDocumentCount() > 0) {
			budgetConfirmation = result.getDocument(0);
			
			if (budgetConfirmation != null) {
				
				ConfirmationHeader confirmationUtil = new ConfirmationHeader(budgetConfirmation);
				
				CollectionDocument allConfirmationLines = confirmationUtil.getLines();

				for (int i = 0; i < allConfirmationLines.getDocumentCount(); ++i) {
					Document doc = allConfirmationLines.getDocument(i);
								
					Document sourceDoc = null;
					
					try
					{
						// A not-found source is logged; an access error is ignored, and the line
						// is skipped.
						sourceDoc = doc.followLink("Source", false);
					} catch (DataNotFoundException e)
					{
						application.log(e);
					} catch (AccessException e)
					{
					}
					
					if (sourceDoc != null && sourceDoc.getType().equals("Job"))
					{
						double hours = doc.doubleValue("Hours");
						
						if (!sourceDoc.getValue("ResourceItem").isNull())
						{
							hardwareHours += hours;
						} else
						{
							jobHours += hours;
						}
					}
				}
			}
		}
		
		// invoiceProject is loaded in the currency step above and may be null.
		Value projectTimePlanningV = invoiceProject == null ? null : invoiceProject.getValueForView(invoiceProject.getIndex("ProjectTimePlanning"));
		
		// JobStunden prints the project's planned time, 0 when it is absent.
		double projectTimePlanning = projectTimePlanningV == null || J.isNull(projectTimePlanningV) ? 0.0: projectTimePlanningV.doubleValue();
		
		template.replace("JobStunden", StringUtils.printPrecision(projectTimePlanning, 2));
		template.replace("HardwareStunden", StringUtils.printPrecision(hardwareHours, 2));
		if(useNewJobResources) {
			template.replace("JobStundenRechnung", StringUtils.printPrecision(jobHoursInvoice, 2));
			template.replace("HardwareStundenRechnung", StringUtils.printPrecision(hardwareHoursInvoice, 2));
		} else {
			// Under the old rule, job hours include the hours of jobs with resources, so these are
			// taken off. For example, a 10 h job with a resource and a 5 h job without one give 15
			// - 10 = 5.
			template.replace("JobStundenRechnung", StringUtils.printPrecision(jobHoursInvoice-hardwareHoursInvoice, 2));
			template.replace("HardwareStundenRechnung", StringUtils.printPrecision(hardwareHoursInvoice, 2));			
		}
	

		// Angebotsnummer
		String angebotsNummer = "";
		String angebotsBezeichnung = "";
		Document offer = null;
		
		// Read and access errors leave offer null, so the query fallback below runs.
		if (!document.getValue("Offer").isNull())
		{
			try
			{
				offer = application.getDocument(document.documentLinkValue("Offer"));
			} catch (AccessException ex)
			{
			} catch (DataNotFoundException ex)
			{
			}
		}
		
		// Wenn über die Verknüpfung kein Offer gefunden, dann über andere Methode versuchen
		if (offer == null && invoiceProject != null)
		{
			// Fallback: the first offer of the project with status INCLUDED.
			Query queryOffer = Query.create(false, "OfferHeader");

			queryOffer.add(Query.exp("Project", "=", new Value(invoiceProject)));
			queryOffer.add(Query.exp("OfferStatus", "=", new Value(
					OfferStatus.INCLUDED.toString())));

			CollectionDocument queryResult = application.performQuery(queryOffer);

			if (queryResult.getDocumentCount() > 0) {
				offer = queryResult.getDocument(0);
			}
		}
		
		if (offer != null)
		{
			angebotsNummer = offer.stringValue("Offer");

			if (!offer.getValue("Description").isNull())
				angebotsBezeichnung = offer.stringValue("Description");
		}

		template.replace("AngebotsNummer", angebotsNummer);
		template.replace("AngebotsBezeichnung", angebotsBezeichnung);
		
		// Auftragsnummer
		String auftragsNummer = "";
		Document confirmation = null;
		// The order number is the Description of the linked confirmation. Read errors leave it
		// empty.
		if (!document.getValue("ConfirmationHeader").isNull())
		{
			try
			{
				confirmation = application.getDocument(document.documentLinkValue("ConfirmationHeader"));
				if (confirmation != null)
				{
					if (!confirmation.getValue("Description").isNull())
					{
						auftragsNummer = confirmation.stringValue("Description");
					}
				}
				
				
			} catch (AccessException ex)
			{
			} catch (DataNotFoundException ex)
			{
			}
		}
		
		template.replace("AuftragsNummer", auftragsNummer);
		
		// Bisher berechnet
		double amountInvoiced = 0;
		
		// Query billed InvoiceHeaders of this project, compared by the Invoice key
		query = new Query();
		query.setDocumentType("InvoiceHeader");
		
		query.setAccessControl(false);

		query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(
				new DocumentLink(invoiceProject))));

		query.addQueryExpression(new QueryExpression("InvoiceStatus",
				(byte) 0, new Value(InvoiceStatus.BILLED
						.toString())));

		query.addQueryExpression(new QueryExpression("Invoice", (byte) 1, document.getValue("Invoice")));
		
		result = application.performQuery(query);
		
		// Adds up the net amounts of all matching invoices; with no match the total stays 0.
		for (int i=0; i<result.getDocumentCount(); i++)
		{
			Document currentInvoice = result.getDocument(i);
			
			amountInvoiced += currentInvoice.doubleValue("InvoiceAmount");
		}
		
		template.replace("BisherBerechnet", StringUtils.printPrecision(amountInvoiced, 2));
		
		// The amount still open on the order after earlier invoices and this one, never below
		// zero. For example, a budget of 10000 with 6000 billed before and a net of 3000 now gives
		// 1000; a net of 5000 would give -1000, which prints as 0.00.
		double rest = orderAmount - amountInvoiced - sum;
		
		if(rest<0.0)
			rest = 0.0;
		
		template.replace("RestAuftrag", StringUtils.printPrecision(rest, 2));
	}

	/**
	 * Returns only the German name of the month, with no day or year. Calendar.MONTH counts from
	 * 0, so 0 is January and 11 is December. The date is copied before it is read, and a month
	 * index outside 0 to 11 would return an empty string.
	 */
	private static String formatDate(DateTime date) {
		String formatedDate = "";
		DateTime rawDate = new DateTime(date);

		String monat = "";
		int monatInt = rawDate.get(Calendar.MONTH);
		
		if (monatInt == 0) {
			monat = "Januar";
		} else if (monatInt == 1) {
			monat = "Februar";
		} else if (monatInt == 2) {
			monat = "März";
		} else if (monatInt == 3) {
			monat = "April";
		} else if (monatInt == 4) {
			monat = "Mai";
		} else if (monatInt == 5) {
			monat = "Juni";
		} else if (monatInt == 6) {
			monat = "Juli";
		} else if (monatInt == 7) {
			monat = "August";
		} else if (monatInt == 8) {
			monat = "September";
		} else if (monatInt == 9) {
			monat = "Oktober";
		} else if (monatInt == 10) {
			monat = "November";
		} else if (monatInt == 11) {
			monat = "Dezember";
		}

		formatedDate = monat;

		return formatedDate;
	}
}
