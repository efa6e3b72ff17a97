/*
 * Fills an RTF offer template from an offer document: currency, net, tax and total amounts, offer
 * and project data, and dates first, then two position blocks. The static tables are reset in
 * writeData, and structurePositions fills them. It sorts every offer line either under the project
 * container its Job or Budget source belongs to, or into the orphan list. The Positionen block
 * then lists the top and first-tier containers with their summed amounts. The Detail block repeats
 * them with second-tier containers and each job line, and both blocks end with the orphan lines.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Offer printout whose only state is the static tables shared by writeData and structurePositions.
 */
public class PrintOffer_HOB {

	/**
	 * These tables are static and rebuilt at the start of every writeData call, so writeData is
	 * synchronized to keep two offers printed at once from sharing them.
	 */
	protected static Vector containerOrderVector;
	/**
	 * Container links in print order: the offer project, then each first-tier subproject followed
	 * directly by its own subprojects.
	 */
	protected static Hashtable namesHashtable;
	/**
	 * Maps each container link to the Vector of offer line documents whose Job or Budget source
	 * points at that project.
	 */
	protected static Hashtable jobsHashtable;
	/**
	 * Maps a project link to a Value holding the summed AmountExternal of the lines booked on it
	 * or on any of its descendants; a container without an entry is not printed.
	 */
	protected static Hashtable amountsHashtable;
	/**
	 * Used as a set; the "w" values carry no meaning, only the presence of a first-tier subproject
	 * link as key.
	 */
	protected static Hashtable firstTier;
	protected static Hashtable secondTier;
	/**
	 * Offer lines whose source is missing, cannot be loaded, or is neither a Job nor a Budget.
	 */
	protected static Vector miscPositions;

	/**
	 * Must reset every table before structurePositions runs, because the print loops read only
	 * what that call stored for this document.
	 */
	public static synchronized void writeData(TemplateReplacer template, Document document) {
		containerOrderVector = new Vector();
		namesHashtable = new Hashtable();
		jobsHashtable = new Hashtable();
		amountsHashtable = new Hashtable();
		firstTier = new Hashtable();
		secondTier = new Hashtable();
		miscPositions = new Vector();

		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// May be null; the euro-symbol check below tests for that before reading PrintEuroSymbol.
		Document config = projectile.getCustomization("Projectile");

		OfferHeader offerUtil = new OfferHeader(document);
		CollectionDocument allLines = offerUtil.getLines();

		/* get offer project */
		Document offerProject = null;
		Currency projectCurrency = null;
		boolean setProjectCurrency = false;
		// Never changed in this method, so the amounts below print with the factor 1.0.
		double projectCurrencyRate = 1.0;

		// Loads the offer project so that a non-default currency can be used; load failures go to
		// handleException and leave the project null, so printing falls back to the default
		// currency and prints no containers.
		if (!document.getValue("Project").isNull()) {
			try {
				offerProject = application.getDocument(document.documentLinkValue("Project"));

				if (offerProject != null && offerProject.hasValue("Currency")
					&& !offerProject.getValue("Currency").isNull()) {
					DocumentLink currencyLink = offerProject.documentLinkValue("Currency");

					projectCurrency = projectile.getCurrencyByLink(currencyLink);
				}
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}

		// The project currency is only used when it differs from the default currency; an equal or
		// missing currency keeps the default path.
		if (projectCurrency != null && !projectCurrency.equals(projectile.getDefaultCurrency())) {
			setProjectCurrency = true;
		}


		/*
		 *
		 * Print basics
		 *
		 */

		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
		int printPrecision = 2;
		String printConstant = "";
		String symbol = "";

		// The initial precision of 2 is always replaced here by the chosen currency's precision.
		if (!setProjectCurrency) {
			printPrecision = projectile.getDefaultCurrency().getPrecision();
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol = printConstant;
		} else {
			printPrecision = projectCurrency.getPrecision();
			printConstant = projectCurrency.getPrintConstant();
			symbol = printConstant;
		}
		symbol = printConstant;

		// Only an "EUR" print constant is swapped for the RTF euro symbol, and only when the
		// customization exists and its PrintEuroSymbol flag is true.
		if(config != null
			&& config.hasValue("PrintEuroSymbol")
			&& config.booleanValue("PrintEuroSymbol")
			&& printConstant.equals("EUR")) {
			symbol = PrintOutUtils.EURO_SYMBOL_RTF;
		}

		template.replace("Waehrung", symbol);
		template.replace("Nettobetrag", StringUtils.printPrecision(sum*projectCurrencyRate, printPrecision));

		DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
		Document taxDocument = null;

		// A tax document that fails to load leaves the printed MwSt rate at 0, but the tax amount
		// below does not depend on it.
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

		template.replace("MwSt", new Value(tax).stringValue());

		// The printed tax amount is the difference of the rounded totals, not rate times net; for
		// example, total 119.004 and net 100.004 at precision 2 give 119.00 - 100.00 = 19.00.
		tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);

		template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax*projectCurrencyRate, printPrecision));
		template.replace("Gesamtbetrag", StringUtils.printPrecision(total*projectCurrencyRate, printPrecision));

		DateTime date = new DateTime();
		// Without an OfferDate no replace call is made for DatumFormatiert; the date created above
		// is not used for it.
		if (!document.getValue("OfferDate").isNull()) {
			date = document.dateValue("OfferDate");
			template.replace("DatumFormatiert", formatDate(date));
		}

		String projektNummer = "";
		String projektBezeichnung = "";
		String angebotsNummer = "";
		String angebotsDescription = "";

		angebotsNummer = document.stringValue("Offer");
		if (!document.getValue("Description").isNull()) {
			angebotsDescription = document.stringValue("Description");
		}
		// Loads the project a second time; access or not-found failures are swallowed here and
		// leave the project number and description empty.
		if (!document.getValue("Project").isNull()) {
			try {
				Document project = application.getDocument(document.documentLinkValue("Project"));

				if (project != null) {
					projektNummer = project.stringValue("Project");
					projektBezeichnung = project.stringValue("Description");
				}
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			}
		}

		template.replace("ProjektNummer", projektNummer);
		template.replace("ProjektBezeichnung", projektBezeichnung);
		template.replace("AngebotsNummer", angebotsNummer);
		template.replace("AngebotsBezeichnung", angebotsDescription);

		DateTime gueltigBis = null;
		if (document.hasValue("ValidUntilDate") && !document.getValue("ValidUntilDate").isNull()) {
			gueltigBis = document.dateValue("ValidUntilDate");
		}

		if (gueltigBis != null) {
			template.replace("GueltigBisFormatiert", formatDate(gueltigBis));
		}

		// Groups the lines into containers and orphans; both loops below read only the tables this
		// call fills.
		structurePositions(offerProject, allLines, application);

		// Bubbled-up sums always reach the offer project, so its amount is dropped unless lines
		// are booked on it directly; its row then shows only its own lines, and it is skipped when
		// there are none.
		DocumentLink topLink = offerProject != null ? new DocumentLink(offerProject) : null;
		if (topLink != null && !jobsHashtable.containsKey(topLink)) {
		    amountsHashtable.remove(topLink);
		}

		/* *
		 *
		 * Positionen erster Teil ohne Unterpositionen
		 *
		 * */

		template.replacePosition("Positionen","Position"," ");
		template.replacePosition("Positionen","Name"," ");
		template.replacePosition("Positionen","Preis"," ");


		int counter = 0;
		int counterIndex = 0;
		int lastHierarchy = 1;

		// First view: containers without an amount are skipped, and second-tier containers are
		// skipped too. A first-tier row is numbered counter.0 in bold, and the offer project row
		// keeps an empty number.
		for (int containerIndex=0; containerIndex < containerOrderVector.size(); containerIndex++) {
			DocumentLink link = (DocumentLink)containerOrderVector.elementAt(containerIndex);
			String name = (String)namesHashtable.get(link);
			double price = 0.0;
			String hierarchy = "";
			String bold = "";

			if (!amountsHashtable.containsKey(link)) {
				continue;
			}

			if (amountsHashtable.containsKey(link)) {
				price = ((Value)amountsHashtable.get(link)).doubleValue();
			}


			// The row for the offer project itself only prints, in bold, when lines are booked
			// directly on that project.
			if (new Value(link).compareTo((byte) 0, new Value(topLink))) {
				if (!jobsHashtable.containsKey(topLink)) {
					continue;
				}
				bold = "\\b ";
			}

			if (firstTier.containsKey(link)) {
				counter ++;
				counterIndex = 0;
				hierarchy = new Value(counter).stringValue() + "." + new Value(counterIndex).stringValue();
				bold = "\\b ";
			} else if (secondTier.containsKey(link)) {
				continue;
			}

			lastHierarchy = counter;

			template.replacePosition("Positionen", "Position", bold + hierarchy);
			template.replacePosition("Positionen", "Name", bold + name);
			// Row prices always print with two decimals, independent of the currency precision
			// chosen above.
			template.replacePosition("Positionen", "Preis", bold + StringUtils.printPrecision(price, 2));
		}

		/* *
		 *
		 * Positionendetail, 2. Ansicht
		 *
		 * */

		counter = 0;
		counterIndex = 0;
		lastHierarchy = 1;

		// Second view: each printed container row gets a blank spacer row first and is then
		// followed by its own job lines. For example, first-tier A with children A1 (with lines)
		// and A2 (without) and then B prints 1.0 A, 1.1 A1, 2.0 B.
		for (int containerIndex=0; containerIndex < containerOrderVector.size(); containerIndex++) {
			DocumentLink link = (DocumentLink)containerOrderVector.elementAt(containerIndex);
			String name = (String)namesHashtable.get(link);
			double price = 0.0;
			String hierarchy = "";
			String bold = "";
			String font = "18";
			Vector jobLines = new Vector();

			if (!amountsHashtable.containsKey(link)) {
				continue;
			}

			// Containers whose amount comes only from descendants have no entry here and print
			// without line rows.
			if (jobsHashtable.containsKey(link)) {
				jobLines = (Vector)jobsHashtable.get(link);
			}

			if (amountsHashtable.containsKey(link)) {
				price = ((Value)amountsHashtable.get(link)).doubleValue();
			}


			if (new Value(link).compareTo((byte) 0, new Value(topLink))) {
				if (!jobsHashtable.containsKey(topLink)) {
					continue;
				}
				bold = "\\b ";
				font = "22";

				template.replacePosition("Detail", "Position", " ");
				template.replacePosition("Detail", "Name", " ");
				template.replacePosition("Detail", "Font", "22");
				template.replacePosition("Detail", "Stunden", " ");
				template.replacePosition("Detail", "PreisEinheit", " ");
				template.replacePosition("Detail", "Preis", " ");
			}

			if (firstTier.containsKey(link)) {
				counter ++;
				counterIndex = 0;
				hierarchy = new Value(counter).stringValue() + "." + new Value(counterIndex).stringValue();
				bold = "\\b ";
				font = "22";

				template.replacePosition("Detail", "Position", " ");
				template.replacePosition("Detail", "Name", " ");
				template.replacePosition("Detail", "Font", "22");
				template.replacePosition("Detail", "Stunden", " ");
				template.replacePosition("Detail", "PreisEinheit", " ");
				template.replacePosition("Detail", "Preis", " ");
			} else if (secondTier.containsKey(link)) {
				counterIndex ++;
				hierarchy = new Value(counter).stringValue() + "." + new Value(counterIndex).stringValue();
				bold = "\\b ";
				font = "18";

				template.replacePosition("Detail", "Position", " ");
				template.replacePosition("Detail", "Name", " ");
				template.replacePosition("Detail", "Font", "22");
				template.replacePosition("Detail", "Stunden", " ");
				template.replacePosition("Detail", "PreisEinheit", " ");
				template.replacePosition("Detail", "Preis", " ");
			}

			lastHierarchy = counter;

			template.replacePosition("Detail", "Position", bold + hierarchy);
			template.replacePosition("Detail", "Name", bold + name);
			template.replacePosition("Detail", "Font", font);
			template.replacePosition("Detail", "Stunden", " ");
			template.replacePosition("Detail", "PreisEinheit", " ");
			template.replacePosition("Detail", "Preis", bold + StringUtils.printPrecision(price, 2));


				// print container's collection lines

				for (int j=0; j < jobLines.size(); j++) {
				Document line = (Document)jobLines.elementAt(j);

				String description = line.stringValue("Description");
				double hours = 0;
				double amount2 = 0;
				double hourlyPrice = 0;

				if (!line.getValue("Hours").isNull()) {
					hours = line.doubleValue("Hours");
				}

				if (!line.getValue("AmountExternal").isNull()) {
					amount2 = line.doubleValue("AmountExternal");
				}

				String unit = "h";
				Document item = null;
				double itemPrice = 0;

				if (!line.getValue("Source").isNull()) {
					//
					// set hourly price => check budget for hourly fee
					//
					DocumentLink sourceLink = line.documentLinkValue("Source");
					sourceLink.setAccessControl(false);
					// Only a Budget source is followed to its Item for unit and selling price; a
					// Job source keeps the unit "h" and no item price.
					if (sourceLink.getType().equals("Budget")) {
						// source is a budget, not item
						// = > dig deeper to find budget item with hourly fee
						Document budget = null;

						try {
							budget = application.getDocument(sourceLink);
						} catch (DataNotFoundException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}

						if (budget != null) {
							if (!budget.getValue("Item").isNull()) {
								DocumentLink itemLink = budget.documentLinkValue("Item");
								itemLink.setAccessControl(false);
								try {
									// try to load item
									item = application.getDocument(itemLink);
								} catch (DataNotFoundException ex) {
									application.handleException(ex);
								} catch (AccessException ex) {
									application.handleException(ex);
								}

								if (item != null) {
									if (!item.getValue("Unit").isNull()) {
										unit = item.stringValue("Unit");
									}
									if (!item.getValue("SellingPrice").isNull()) {
										itemPrice = item.doubleValue("SellingPrice");
									}
								}
							} else {
								// A Budget without an Item clears the hours, so the row prints no
								// quantity and, lacking an item, no unit price either.
								hours = 0;
							}
						}
					}
				}

				// With hours the unit price is the line amount divided by them, for example 800
				// over 8 h gives 100.00/h; otherwise the item's selling price is used if it is
				// positive.
				if(hours > 0) {
					hourlyPrice = amount2 / hours;
				} else if (item != null && itemPrice > 0) {
					hourlyPrice = itemPrice;
				}

				template.replacePosition("Detail", "Position", " ");
				template.replacePosition("Detail", "Name", ":: " + description);
				template.replacePosition("Detail", "Font", "18");
				// Zero or negative hours, amounts and unit prices print as blank cells rather than
				// as 0.00.
				if (hours > 0) {
					template.replacePosition("Detail", "Stunden", StringUtils.printPrecision(hours, 1) + " " + unit);
				} else {
					template.replacePosition("Detail", "Stunden", " ");
				}
				if (hourlyPrice > 0) {
					template.replacePosition("Detail", "PreisEinheit", StringUtils.printPrecision(hourlyPrice, 2) + "/" + unit);
				} else {
					template.replacePosition("Detail", "PreisEinheit", " ");
				}
				if (amount2 > 0) {
					template.replacePosition("Detail", "Preis", StringUtils.printPrecision(amount2, 2));
				} else {
					template.replacePosition("Detail", "Preis", " ");
				}


			}
		}

		/* print orphan collection items */


		for (int orphans = 0; orphans < miscPositions.size(); orphans++ ) {
			template.replacePosition("Detail", "Position", " ");
			template.replacePosition("Detail", "Font", "18");
			template.replacePosition("Detail", "Name", " ");
			template.replacePosition("Detail", "Stunden", " ");
			template.replacePosition("Detail", "PreisEinheit", " ");
			template.replacePosition("Detail", "Preis", " ");
			Document line = (Document)miscPositions.elementAt(orphans);
			String name = line.stringValue("Description");
			// The orphan's price is read without a null check on AmountExternal, unlike the
			// container lines above.
			double price = line.doubleValue("AmountExternal");
			counter ++;

			template.replacePosition("Positionen", "Position", "\\b " + counter + ".0");
			template.replacePosition("Positionen", "Name", "\\b " + name);
			template.replacePosition("Positionen", "Preis", "\\b " + StringUtils.printPrecision(price, 2));

			template.replacePosition("Detail", "Position", "\\b " + counter + ".0");
			template.replacePosition("Detail", "Font", "22");
			template.replacePosition("Detail", "Name", "\\b " + name);
			template.replacePosition("Detail", "Stunden", " ");
			template.replacePosition("Detail", "PreisEinheit", " ");
			template.replacePosition("Detail", "Preis", "\\b " + StringUtils.printPrecision(price, 2));

			// Starts the orphan's plain detail row; its quantity, unit price and price columns are
			// filled below.
			template.replacePosition("Detail", "Position", " ");
			template.replacePosition("Detail", "Name", name);
			template.replacePosition("Detail", "Font", "18");

			// get item link

			Document item = null;
			// Default unit when the source is not a loadable Item or the item has no Unit.
			String unit = "Stk.";

			if (!line.getValue("Source").isNull()) {
				DocumentLink sourceLink = line.documentLinkValue("Source");
				// Only an Item source is loaded here; other source types keep the default unit and
				// give no selling price.
				if (sourceLink.getType().equals("Item")) {
					// source is an item
					try {
						sourceLink.setAccessControl(false);
						item = application.getDocument(sourceLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
				}
			}

			if (item != null && !item.getValue("Unit").isNull()) {
				unit = item.stringValue("Unit");
			}

			double number = line.doubleValue("Hours");
			if (number > 0) {
				template.replacePosition("Detail", "Stunden", StringUtils.printPrecision(number, 1) + " " + unit);
			} else {
				template.replacePosition("Detail", "Stunden", " ");
			}

			// Without a quantity the unit price comes from the item selling price; if there is
			// none, the PreisEinheit cell of this row is left blank.
			if (number <= 0) {
				if (item != null) {
					double itemPrice = 0;
					if (!item.getValue("SellingPrice").isNull()) {
						itemPrice = item.doubleValue("SellingPrice");
						template.replacePosition("Detail", "PreisEinheit", StringUtils.printPrecision(itemPrice, 2) + "/" + unit);
					} else {
						template.replacePosition("Detail", "PreisEinheit", " ");
					}
				} else {
					template.replacePosition("Detail", "PreisEinheit", " ");
				}
			} else {
				// With a quantity, the unit price is the line price divided by it, for example 250
				// over 5 gives 50.00/Stk.
				double rate = price / number;
				template.replacePosition("Detail", "PreisEinheit", StringUtils.printPrecision(rate, 2) + "/" + unit);
			}

			if (price > 0) {
				template.replacePosition("Detail", "Preis", StringUtils.printPrecision(price, 2));
			} else {
				template.replacePosition("Detail", "Preis", " ");
			}
		}
	}

	/**
	 * Fills the static tables: first the container order and names from the offer project tree two
	 * levels deep, then each offer line either under the project of its Job or Budget source, with
	 * its amount added to every ancestor, or into miscPositions.
	 */
	private static void structurePositions(Document offerProject, CollectionDocument lines, Application application) {

		// Without an offer project there are no containers, and its lines are still sorted below,
		// so the orphans print.
		if (offerProject != null) {
			DocumentLink topLink = new DocumentLink(offerProject);
			topLink.setAccessControl(false);
			// The offer project always comes first in the print order and is placed in neither
			// tier set.
			containerOrderVector.addElement(topLink);
			namesHashtable.put(topLink, offerProject.stringValue("Description"));
		}

		/* get all projects first and second tier */

		ValueList directSubProjects = new ValueListImpl();
		if (offerProject != null)
			directSubProjects = offerProject.collectionValue("Subprojects");

		/* 1. Set of positions (direct subprojects) */

		for (int outer = 0; outer < directSubProjects.size(); outer++) {
			DocumentLink link = directSubProjects.get(outer).documentLinkValue();
			link.setAccessControl(false);
			containerOrderVector.addElement(link);
			// Container order and tier membership are recorded before loading, so a subproject
			// that fails to load still keeps its place but gets no name and no children.
			firstTier.put(link, "w");
			Document subProject = null;
			try {
				// A missing subproject is ignored silently; other failures go to handleException.
				subProject = application.getDocument(link);
			} catch (DataNotFoundException ex) {

			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (subProject != null) {
				// get description for each first tier position and put into hashtable
				namesHashtable.put(link, subProject.stringValue("Description"));
				ValueList subProjects = new ValueListImpl();
				subProjects = subProject.collectionValue("Subprojects");

				/* 2. Set of positions (subprojects of first tier projects) */

				for (int inner = 0; inner < subProjects.size(); inner++) {
					DocumentLink ulink = subProjects.get(inner).documentLinkValue();
					ulink.setAccessControl(false);
					containerOrderVector.addElement(ulink);
					secondTier.put(ulink, "w");
					Document subSubProject = null;
					try {
						subSubProject = application.getDocument(ulink);
					} catch (DataNotFoundException ex) {

					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					if (subSubProject != null) {
						namesHashtable.put(ulink, subSubProject.stringValue("Description"));
					}
				}
			}
		}

		// Classifies every offer line; any failure to load its source leaves sourceDoc null, and
		// the line becomes an orphan.
		for (int i=0; i < lines.getDocumentCount(); i++) {
			Document line = lines.getDocument(i);
			Document sourceDoc = null;

			try {
				DocumentLink link = line.getValue("Source").documentLinkValue();
				if (link != null) {
					link.setAccessControl(false);
					sourceDoc = application.getDocument(link);
				}
			} catch (DataNotFoundException ex) {

			} catch (DatastoreException ex) {
					application.handleException(ex);
			} catch (AccessException ex) {
    			application.handleException(ex);
			}

			if (sourceDoc != null) {

				Document project = null;

				if (sourceDoc.getType().equals("Job") ||
					sourceDoc.getType().equals("Budget")) {
					// A Job or Budget source without a Project lands in no table, so that line is
					// not printed in either view.
					if (!sourceDoc.getValue("Project").isNull()) {
						// add job amount to container
						try {
							DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();

							if (projectLink != null) {
								projectLink.setAccessControl(false);
								project = application.getDocument(projectLink);
							}

							if (project != null) {
								// The direct amount is only booked for projects that have a name
								// entry, that is the offer project and subprojects of the first
								// two tiers that could be loaded.
								if (namesHashtable.containsKey(projectLink)) {
									if (!amountsHashtable.containsKey(projectLink)) {
										amountsHashtable.put(projectLink, line.getValue("AmountExternal"));
									} else {
										Value amountSum = (Value)amountsHashtable.get(projectLink);
										double sum = amountSum.doubleValue();
										sum += line.doubleValue("AmountExternal");
										amountsHashtable.put(projectLink, new Value(sum));
									}
								}

								// Lines are grouped by project even for deeper projects that are
								// not containers; those groups are never printed.
								if (!jobsHashtable.containsKey(projectLink)) {
								    Vector vector = new Vector();
								    vector.addElement(line);
								    jobsHashtable.put(projectLink, vector);
								} else {
									Vector vector = (Vector)jobsHashtable.get(projectLink);
								    vector.addElement(line);
								    jobsHashtable.put(projectLink, vector);
								}


								// bubble up to parent project if available

								Document parent = project;

								Projectile projectile = application.getComponentOfType(Projectile.class);

								Project parentUtil = new Project(parent);

								// Adds the line amount to each ancestor up the parent chain,
								// regardless of whether that ancestor is a container. For example,
								// 300 on second-tier A1 adds 300 to A1, then to A, then to the
								// offer project and anything above it.
								while (parentUtil.getParent() != null) {
									parent = parentUtil.getParent(false);
									parentUtil = new Project(parent);

									DocumentLink parentLink = new DocumentLink(parent);
									parentLink.setAccessControl(false);


									if (!amountsHashtable.containsKey(parentLink)) {
									    amountsHashtable.put(parentLink, line.getValue("AmountExternal"));
								    } else {
										Value amountSum = (Value)amountsHashtable.get(parentLink);
									    double sum = amountSum.doubleValue();
									    sum += line.doubleValue("AmountExternal");
									    amountsHashtable.put(parentLink, new Value(sum));
								    }


								}
							}
						} catch (DataNotFoundException ex) {

						} catch (DatastoreException ex) {
		    					application.handleException(ex);
						} catch (AccessException ex) {
		    					application.handleException(ex);
						}
					}
				} else {
					// sourceDoc exists, but has unknown Type
					// so deal with it as orphan collection item
					miscPositions.addElement(line);
				}
			} else {
				// sourceDoc is null
				miscPositions.addElement(line);
			}
		}
	}

	/**
	 * Formats a date as day, German month name and year, for example month 2 gives "März" and the
	 * text "<day>. März <year>".
	 */
	private static String formatDate(DateTime date) {
		String formatedDate = "";

		// Works on a new DateTime built from the argument rather than on the argument directly.
		DateTime rawDate = new DateTime(date);

		// fields: 5 = day of month, 1 = year, 2 = month (0-based)
		String tag = new Value(rawDate.get(Calendar.DATE)).toString();
		String jahr = new Value(rawDate.get(Calendar.YEAR)).toString();
		String monat = "";
		int monatInt = rawDate.get(Calendar.MONTH);

		// format month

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

		formatedDate = tag + ". " + monat + " " + jahr;

		return formatedDate;
	}
}
