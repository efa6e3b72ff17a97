/*
 * Turns an offer header document into filled RTF templates through TemplateReplacer. printFAX
 * loads the fax template named by a system property, collects values from the linked project, its
 * top project, customer, contact and employee, and replaces placeholders. It then writes the file
 * into the invoice directory and shows it as a download. writeData fills a template that the
 * caller supplies with currency-adjusted totals, project dates and a Taetigkeiten table of grouped
 * rows, and leaves printing to the caller. The two static methods share no state and rely only on
 * the document and the components of its application.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Customer;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds only static helpers. Each call gets the Application and the Projectile component from the
 * document it is given.
 */
public class PrintOffer_IHF {

	/**
	 * Needs an application that is a ServletApplication, because the servlet URL and the download
	 * view both cast to it. The output file name is built from the project number, so printing
	 * again for the same project writes to the same file name.
	 */
	public static void printFAX( Document offerHeader ) {

		Application application = offerHeader.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);

		// read the needed data

		String letterTemplate = Fullname.fullname(".") + File.separatorChar
				+ application.getSystemProperty("FaxTemplate").stringValue();
		TemplateReplacer template = new TemplateReplacer(letterTemplate);
		String offer = offerHeader.stringValue("Offer");
		String offerDescription = "";
		// Falls back to the current time when the offer has no OfferDate, so the Datum placeholder
		// always gets a date.
		DateTime offerDate = new DateTime();
		if (!offerHeader.getValue("Description").isNull()) {
			offerDescription = offerHeader.stringValue("Description");
		}
		if (!offerHeader.getValue("OfferDate").isNull()) {
			offerDate = new DateTime(offerHeader.dateValue("OfferDate"));
		}
		String printFileName = projectile.getInvoicePath();
		String fileServlet = ((ServletApplication) application).getServletURL() + "File";

		// make sure invoice dir exists
		(new File(printFileName)).mkdirs();

		// Every placeholder value starts as an empty string, so a missing project, customer,
		// contact or employee leaves blank text in the template instead of null.
		String firmLine = "";
		String nameLine = "";
		String nameLine2 = "";
		String function = "";
		String department = "";
		String zusatzHerr = "";
		String zusatzHerr2 = "";
		String postalCode = "";
		String city = "";
		String phoneNumber = "";
		String faxNumber = "";
		String email = "";
		String projectKey = "";
		String projectNumber = "";
		String projectDescription = "";
		String topProjectNumber = projectNumber;
		String topProjectDescription = projectDescription;
		String employeeTitle = "";
		String employeeLine = "";
		// This default text stays in TelefonMitarbeiter unless the employee has a WorkPhone.
		String employeePhone = "01234 / 56789 -";
		String employeeFunction = "";
		String employeeEmail = "";

		Document project = null;
		if ( ! offerHeader.getValue( "Project" ).isNull() ) {
			DocumentLink projectLink = offerHeader.documentLinkValue( "Project");
			// Access control is turned off on the link before the project is read. If the read
			// fails, the exception is handed to the application and project stays null.
			projectLink.setAccessControl(false);
			try {
				project = application.getDocument(projectLink);
			}
			catch (AccessException ex) {
				application.handleException( ex );
			}
			catch (DataNotFoundException ex) {
				application.handleException( ex );
			}
			if ( project != null ) {
				projectKey = project.stringValue( "Project");
				if ( ! project.getValue( "Number" ).isNull() ) {
					projectNumber = project.stringValue( "Number");
				}
				else {
					// A project without a Number is shown by its key, for example key P17 with no
					// Number prints as P17.
					projectNumber = projectKey;
				}
				if ( ! project.getValue( "Description" ).isNull() ) {
					projectDescription = project.stringValue( "Description");
				}

				Project projectUtil = new Project(project);

				Document customer = projectUtil.getCustomer();

				Document contact = projectUtil.getContact();

				// The top project fields start as copies of the project's own values, so a project
				// without a top project prints its own number and description in the TopProjekt
				// placeholders.
				topProjectNumber = projectNumber;
				topProjectDescription = projectDescription;

				Document topProject = projectUtil.getTopProject();
				if ( topProject != null ) {
					String topProjektSchluessel = topProject.stringValue( "Project");
					topProjectNumber = topProjektSchluessel;
					if ( ! topProject.getValue( "Number" ).isNull() ) {
						topProjectNumber = topProject.stringValue( "Number");
					}
					if ( ! topProject.getValue( "Description" ).isNull() ) {
						topProjectDescription = topProject.stringValue( "Description");
					}
				}

				if ( customer != null ) {
					if ( ! customer.getValue("Customer1" ).isNull()) {
						firmLine = customer.stringValue("Customer1");
					}
					// ShortDescription, when the customer has it and it is not null, replaces
					// Customer1 as the firm line.
					if( customer.hasValue("ShortDescription") ) {
						if ( ! customer.getValue("ShortDescription" ).isNull()) {
							firmLine = customer.stringValue( "ShortDescription");
						}						
					}
					if ( ! customer.getValue("City" ).isNull()) {
					city = customer.stringValue("City");
					}
					if ( ! customer.getValue("PostalCode" ).isNull()) {
					postalCode = customer.stringValue("PostalCode");
					}
					if ( ! customer.getValue("PhoneNumber" ).isNull()) {
					phoneNumber = customer.stringValue("PhoneNumber");
					}
					if ( ! customer.getValue("FaxNumber" ).isNull()) {
					faxNumber = customer.stringValue("FaxNumber");
					}
				}
				// Contact values are read after the customer values, so a non-null contact City,
				// PostalCode, PhoneNumber or FaxNumber overrides the customer's value.
				if ( contact != null ) {
					// gender / Herr / Frau oder Title
					if ( ( ! contact.getValue("Gender" ).isNull() ) && ( ! J.equal( contact.stringValue("Gender"), "None" ) ) ) {
						// nameLine gets the gender caption followed by a space. nameLine2 gets the
						// caption with no space, so the suffix added below can attach straight to
						// it.
						nameLine = application.getCaption("Value.Gender", contact.stringValue("Gender")) + " ";
						nameLine2 = application.getCaption("Value.Gender", contact.stringValue("Gender"));
					}

					// The suffixes r and n are set when Gender is Male or starts with Herr. If no
					// usable Gender is present, they are set when Title starts with Mister. In
					// every other case both stay empty.
					if ( contact.hasValue("Gender") && ( ! contact.getValue("Gender" ).isNull() ) && ( ! J.equal( contact.stringValue("Gender"), "None" ) ) ) {
						if(contact.stringValue("Gender").equals("Male")) {
							zusatzHerr = "r";
							zusatzHerr2 = "n";
						}
						if(contact.stringValue("Gender").startsWith("Herr")) {
							zusatzHerr = "r";
							zusatzHerr2 = "n";
						}
					} else {						
						if ( contact.hasValue("Title") && ( ! contact.getValue("Title" ).isNull() ) ) {
							if(contact.stringValue("Title").startsWith("Mister")) {								
								zusatzHerr = "r";
								zusatzHerr2 = "n";
							}
						}					
					}	
					// A male contact gets "n" added straight after the caption in nameLine2; for
					// anyone else only the space is added.
					nameLine2 += zusatzHerr2 + " ";

					if ( ! contact.getValue("ContactFirstName" ).isNull() ) {
						// nameLine ends with the last name and no trailing space, while nameLine2
						// keeps a trailing space after each part.
						nameLine +=		contact.stringValue( "ContactFirstName") + " ";
						nameLine2 +=	contact.stringValue("ContactFirstName") + " ";
					}
					if ( ! contact.getValue("ContactName" ).isNull() ) {
						nameLine +=	contact.stringValue( "ContactName") ;
						nameLine2 +=	contact.stringValue("ContactName") + " ";						
						}

					if ( ! contact.getValue("City" ).isNull()) {
					city = contact.stringValue("City");
					}
					if ( ! contact.getValue("PostalCode" ).isNull()) {
					postalCode = contact.stringValue("PostalCode");
					}
					if ( ! contact.getValue("PhoneNumber" ).isNull()) {
					phoneNumber = contact.stringValue("PhoneNumber");
					}
					if ( ! contact.getValue("FaxNumber" ).isNull()) {
					faxNumber = contact.stringValue("FaxNumber");
					}
					if ( ! contact.getValue("Function" ).isNull()) {
					function = contact.stringValue("Function");
					}
					if ( ! contact.getValue("Department" ).isNull()) {
					department = contact.stringValue("Department");
					}
					if ( ! contact.getValue("Email" ).isNull()) {
					email = contact.stringValue("Email");
					}										
				}
			}
		}

		// The employee is loaded the same way as the project, with access control off and
		// exceptions passed to the application, and only fields that are not null are copied.
		if ( ! offerHeader.getValue( "Employee" ).isNull() ) {
			DocumentLink empLink = offerHeader.documentLinkValue( "Employee");
			empLink.setAccessControl(false);
			Document employee = null;
			try {
				employee = application.getDocument(empLink);
			}
			catch (AccessException ex) {
				application.handleException( ex );
			}
			catch (DataNotFoundException ex) {
				application.handleException( ex );
			}
			if ( employee != null ) {
				if ( ( ! employee.getValue("Gender" ).isNull() ) && ( ! J.equal( employee.stringValue("Gender"), "None" ) ) ) {
					employeeTitle = application.getCaption("Value.Gender", employee.stringValue("Gender"));
										
					// For a male employee an n is added to the gender caption. Both checks can
					// match, so a Gender value of "Male" ends up with a single n.
					if(employee.stringValue("Gender").equals("Male")) {
						employeeTitle += "n";
					}
					if(employee.stringValue("Gender").startsWith("Herr")) {
						employeeTitle += "n";
					}					
				}
				if ( employee.hasValue("Title") && ! employee.getValue("Title" ).isNull() ) {
					// The title is shown through its Value.Title caption, not as the raw stored
					// value.
					employeeLine += application.getCaption( "Value.Title", employee.stringValue( "Title") ) + " ";
				}
				if ( ! employee.getValue("FirstName" ).isNull() ) {
					employeeLine +=		employee.stringValue( "FirstName") + " ";
				}
				if ( ! employee.getValue("Name" ).isNull() ) {
					employeeLine +=		employee.stringValue( "Name") ;
				}
				if ( ! employee.getValue("WorkPhone" ).isNull() ) {
					employeePhone = 	employee.stringValue( "WorkPhone");
				}
				if ( ! employee.getValue("Function" ).isNull() ) {
					employeeFunction =	employee.stringValue( "Function");
				}
				if ( ! employee.getValue("Email" ).isNull() ) {
					employeeEmail =		employee.stringValue( "Email");
				}										
			}
		}

		template.replace("ProjektNummer", projectNumber);
		template.replace("ProjektBezeichnung", projectDescription);
		template.replace("TopProjektNummer", topProjectNumber);
		template.replace("TopProjektBezeichnung", topProjectDescription);
		template.replace("AngebotsNummer", offer);
		template.replace("AngebotsBezeichnung", offerDescription);
		template.replace("Kunde", firmLine);
		template.replace("Name", nameLine);
		template.replace("Name2", nameLine2);
		template.replace("Funktion", function);
		template.replace("Abteilung", department);
		template.replace("Email", email);
		template.replace("ZusatzHerr", zusatzHerr);		
		template.replace("Telefon", phoneNumber);
		template.replace("Fax", faxNumber);
		template.replace("Ort", city);
		template.replace("PLZ", postalCode);
		// Heute always uses the print time, while Datum uses the offer date or the fallback from
		// above.
		template.replace("Heute", new DateTime().getDateString());
		template.replace("Datum", offerDate.getDateString());
		template.replace("AnredeMitarbeiter", employeeTitle);
		template.replace("Mitarbeiter", employeeLine);
		template.replace("TelefonMitarbeiter", employeePhone);
		template.replace("MitarbeiterFunktion", employeeFunction);
		template.replace("MitarbeiterEmail", employeeEmail);


		// The project number is cleaned only after the placeholders are filled, so the template
		// shows the raw number and only the file name uses the cleaned form.
		projectNumber = FileUtils.cleanFileName(projectNumber);

		// Both the written path and the fileset entry below use the same cleaned name, so the
		// download points at the file that print creates.
		printFileName = printFileName + File.separator + "Fax_Anschreiben_Angebot_" + projectNumber + ".rtf";
		String link = fileServlet + "?f=" + "$invoices/Fax_Anschreiben_Angebot_";


		template.print(printFileName, link);
		// Called only after print has written the file.
		template.finalize();

		// The fileset is rooted at the $invoices/ alias, and its single entry is the file just
		// written.
		DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
		fileset.add("Fax_Anschreiben_Angebot_" + projectNumber + ".rtf");

		FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption(
				"Application", "Fax"), fileset, "_new");
		application.show(filesetView);
	}	
	
	/**
	 * The printing happens mainly via the RTF template mechanism. This will
	 * insert the values into the rtf template files.
	 */
	public static void writeData(
			TemplateReplacer template, 
			Document document,
			ComputationCache recalculateCache ) {
		// Reads the project currency, offer lines, user calendar and Projectile customization.
		// Each value it finds is written into the given template with replace or replacePosition.
		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType( Projectile.class );
		Document config = projectile.getCustomization("Projectile");
		OfferHeader invUtil = new OfferHeader( document );
		CollectionDocument allLines = invUtil.getLines();

		Document pro = null;
		Currency projectCurrency = null;
		boolean setProjectCurrency = false;
		// The rate stays 1.0 unless a project currency other than the default is found and the
		// exchange lookup succeeds, so amounts are otherwise printed unchanged.
		double projectCurrencyRate = 1.0;
		// Job prices are looked up for this date, which is the offer's OfferDate when set and the
		// current local time otherwise.
		DateTime offerDate = application.getLocalTime().now(); 
		if( ! document.getValue( "OfferDate" ).isNull() ) {
			offerDate = document.dateValue( "OfferDate" );
		}
		if( document.hasValue( "Project" ) && ! document.getValue( "Project" ).isNull() ) {
			try {
				pro = application.getDocument( document.documentLinkValue( "Project") );

				if( pro != null ) {
					if( pro.hasValue( "Currency" ) && ! pro.getValue( "Currency" ).isNull() ) {
						projectCurrency = projectile.getCurrencyByLink( pro.documentLinkValue( "Currency") );
					}
				}
			}
			catch( AccessException ex ) {
				application.handleException( ex );
			}
			catch( DatastoreException ex ) {
				application.handleException( ex );
			}
		}

		/**
		 * Offer currency set?
		 */
		if( projectCurrency != null  ) {
			// A project currency equal to the default is handled the same way as having no project
			// currency.
			if( ! projectCurrency.equals( projectile.getDefaultCurrency() ) ) {

				setProjectCurrency = true;
			}
		}

		double sum = document.doubleValue( "Amount" );
		double total = document.doubleValue( "OfferTotal" );
		int printPrecision = 2;
		String printConstant = "";
		String symbol1 = "";

		// Precision and print constant come from the project currency when it differs from the
		// default, and from the default currency otherwise.
		if( ! setProjectCurrency ) {

			printPrecision = projectile.getDefaultCurrency().getPrecision();
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol1 = printConstant;
		}
		else {
			printPrecision = projectCurrency.getPrecision();
			printConstant = projectCurrency.getPrintConstant();
			symbol1 = printConstant;
		}

		String printConstant2 = "";		
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		if( ! setProjectCurrency ) {
			printConstant2 = projectile.getSecondaryCurrency().getPrintConstant();
		}
		else {
			printConstant2 = projectile.getDefaultCurrency().getPrintConstant();
			try {
				// Converts one unit between the default constant and the project constant as of
				// today. The result is then multiplied into the net, tax surcharge and total. If
				// no rate exists, the exception is logged and 1.0 is kept.
				projectCurrencyRate = moneyExchange.convert( 
										1,
										printConstant2,
										printConstant,
										new DateTime() );
			}
			catch( NoExchangeRateException ex ) {
				application.log( ex );
			}
		}

		symbol1 = printConstant;
		// The RTF euro symbol replaces the currency text only when the customization flag
		// PrintEuroSymbol is true and the chosen constant is exactly EUR.
		if( config != null && config.hasValue("PrintEuroSymbol")  &&  config.booleanValue("PrintEuroSymbol") ) {
			if( printConstant.equals( "EUR" ) ) {
				symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
			}
		}


		template.replace( "Waehrung", symbol1 );
		// Nettobetrag

		template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );

		// Mehrwertsteuer
		DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax");
		// Loading the tax document can fail. In that case tax stays null and MwSt prints as 0.
		Document tax = null;
		try {

			tax = application.getDocument( taxLink );
		}
		catch (AccessException ex) {
			application.handleException( ex );
		}
		catch (DataNotFoundException ex) {
			application.handleException( ex );
		}
		double tax1 = 0.0;
		if( tax != null ) {
			// Wert der Steuer
			tax1 = tax.doubleValue("TaxAmount");
		}
		template.replace( "MwSt", (new Value(tax1)).stringValue() );

		// The surcharge is the difference of the two rounded values, so the printed net and
		// surcharge add up to the printed total. For example, with total 119.004, sum 100.001 and
		// precision 2, the surcharge is 119.00 - 100.00 = 19.00.
		tax1 = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );
		template.replace( "Mehrwertsteueraufschlag", 
				StringUtils.printPrecision( tax1 * projectCurrencyRate, printPrecision ) );
		template.replace( "Gesamtbetrag", 
				StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );

		// Projektzeug
		String projektNummer = "";
		String projektBezeichnung = "";
		String topProjektNummer = "";
		String topProjektBezeichnung = "";
		String projektBeginn = "";
		String projektEnde = "";
		String projektDauerTage = "";
		String kwStart ="";
		String angebotsNummer = "";
		String angebotsDescription = "";

		angebotsNummer = document.stringValue("Offer");
		if( document.hasValue( "Description" ) && ! document.getValue( "Description" ).isNull() ) {
			angebotsDescription = document.stringValue( "Description");
		}


		Project projectUtil = null;
		Customer customerUtil = null;

		// temp is reused in turn for the project link, the customer link and the customer's
		// ContactNumber.
		Value temp = document.hasValue( "Project") ? document.getValue( "Project") : null;

		if ( temp != null && ! temp.isNull() ) {
			try {
				// Access and not-found failures here are dropped silently, which leaves all
				// project fields empty.
				Document project = application.getDocument ( temp.documentLinkValue() );
				if ( project != null ) {
					// Kunde anfragen
					temp = project.hasValue( "Customer") ? project.getValue( "Customer") : null;
					if ( temp != null && ! temp.isNull() ) {
						Document customer = application.getDocument( temp.documentLinkValue() );
						// customerUtil and projectUtil are set only when their documents load, and
						// they later decide where resource prices come from.
						customerUtil = new Customer ( customer );

						//get contact person from customer
						temp = customer.hasValue("ContactNumber" ) ? customer.getValue( "ContactNumber") : null;
					}

					projektNummer = project.stringValue( "Project" );
					if ( ! project.getValue( "Number").isNull() ) {
						projektNummer = project.stringValue( "Number" );
					}

					if ( ! project.getValue( "Description" ).isNull() ) {
						projektBezeichnung = project.stringValue( "Description");
					}
					projektBeginn = project.dateValue( "ProjectBeginDatePlanning").getDateString();
					projektEnde = project.dateValue( "ProjectEndDatePlanning").getDateString();

					// bei den Dauertagen den Tag korrigieren
					DateTime beginPro = project.dateValue( "ProjectBeginDatePlanning");
					DateTime endPro = project.dateValue( "ProjectEndDatePlanning");
					Document user = projectile.getUser();
					if( user != null ) {

						Calendar calendar = projectile.getCalendar(user.stringValue("Filiale" ));
						DateTime endCalculation = new DateTime( endPro );
						// The end is moved one day later before working days are counted, so the
						// planned end day itself falls inside the counted range.
						endCalculation.add( java.util.Calendar.DAY_OF_MONTH, 1 );
						double planDays = calendar.getWorkingDays( projectile, user, beginPro, endCalculation);
						projektDauerTage = (new Value( planDays )).stringValue();
						// Duration and start week are filled only when there is a current user,
						// because the calendar is chosen by the user's Filiale.
						kwStart = "" + beginPro.get( java.util.Calendar.WEEK_OF_YEAR );
					}

					// Standardmäßig auch das topProjekt DokumentNummer (aktuelle ID) setzen
					topProjektNummer = projektNummer;
					topProjektBezeichnung = projektBezeichnung;

					projectUtil = new Project( project );
					Document topProject = projectUtil.getTopProject();
					if ( topProject != null ) {
						String topProjektSchluessel = topProject.stringValue( "Project");
						topProjektNummer = topProjektSchluessel;
						if ( ! topProject.getValue( "Number" ).isNull() ) {
							topProjektNummer = topProject.stringValue( "Number");
						}
						if ( ! topProject.getValue( "Description" ).isNull() ) {
							topProjektBezeichnung = topProject.stringValue( "Description");
						}
					}
				}
			}
			catch( AccessException ex ) {
			}
			catch( DataNotFoundException ex ) {
			}
		}

		template.replace( "ProjekteNummer", projektNummer );
		template.replace( "ProjektBezeichnung", projektBezeichnung );
		template.replace( "TopProjekteNummer", topProjektNummer );
		template.replace( "TopProjektBezeichnung", topProjektBezeichnung );
		template.replace( "ProjektBeginn", projektBeginn );
		template.replace( "ProjektEnde", projektEnde );
		template.replace( "DauerTage", projektDauerTage );
		template.replace( "KWStart", kwStart );
		template.replace( "AngebotsNummer", angebotsNummer );
		template.replace( "AngebotsDescription", angebotsDescription );

		// Each map value is a pair {hourly price, summed hours}. Because TreeMap sorts its keys,
		// rows are printed in name order.
		TreeMap<String,double[]> offerOccupations = new TreeMap<String,double[]>();
		TreeMap<String,double[]> resources = new TreeMap<String,double[]>();
		Vector<Document> misc = new Vector<Document>();

		// get number of hours per day
		double workingHoursDay = 8;
		Document user = projectile.getUser();
		if( user != null ) {

			Calendar calendar = projectile.getCalendar(user.stringValue("Filiale" ));
			workingHoursDay = calendar.getWorkingHoursDay();
			// A calendar that reports zero or negative hours per day falls back to 8, which keeps
			// the divisions below from dividing by zero.
			if( workingHoursDay <= 0 ) {
				workingHoursDay = 8;
			}
		}

		//Tätigkeiten zusammenlegen
		for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {
			Document line = allLines.getDocument( i );
			Document job = null;

			// check the source
			try {
				// An offer line becomes an occupation row only if its Source is a Job with an
				// Occupation whose key can be read. Every other line goes into misc and is printed
				// with its own amount.
				job = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
			}
			catch( DataNotFoundException ex ) {
			}
			catch( AccessException ex ) {
				application.log( ex );
			}
			if ( job != null && job.getType().equals( "Job" ) ) {
				if ( ! job.getValue( "Occupation").isNull() ) {
					String occupation = null;
					try {
						occupation = Links.getFirstKey( application, job.documentLinkValue( "Occupation"));
					} catch (DataNotFoundException ex) {
						application.log( ex );
					}
					if ( occupation == null ) {
						misc.addElement( line );
						continue;
					}
					double hourlyPriceExternal = 0.0;
					try {
						// A pricing failure is logged and leaves the hourly price at 0.
						hourlyPriceExternal = ExternalJobPricing.getExternalPrice( job, projectile.getSettings(), offerDate, recalculateCache, false );
					} catch (DatastoreException ex) {
						application.log( ex );
					}

					double hours = 0;
					if( ! line.getValue( "Hours").isNull() ) {
						hours = line.doubleValue( "Hours");
					}
					// Resourcen dazurechnen (hourly prices)
					ValueList jobResources = job.collectionValue( "ResourceItems" );
					for( int resourceIndex = 0; resourceIndex < jobResources.size(); resourceIndex++ ) {
						DocumentLink resourceLink = jobResources.get( resourceIndex ).documentLinkValue();
						if( resourceLink != null ) {
							Document resource = null;
							resourceLink.setAccessControl( false );
							try {
								resource = application.getDocument( resourceLink );
							}
							catch( DataNotFoundException ex ) {
							}
							catch( AccessException ex ) {
								application.handleException( ex );
							}
							if( resource != null ) {
								Document itemCustomer = null;
								Document item = null;
								if( projectUtil != null ) {
									item = projectUtil.getProjectWiseResourceItem( resource.stringValue( "Resource"), recalculateCache );
								}
								if( customerUtil != null ) {
									itemCustomer = customerUtil.getCustomerWiseResourceItem( resource.stringValue( "Resource"), recalculateCache );
								}
								// The price comes from the project-wise resource item if there is
								// one, otherwise from the customer-wise item, otherwise from the
								// resource itself. An item that exists but has no PriceExternal
								// gives 0 and does not fall back to the next source.
								double externPrice = 0;
								if( item != null ) {
									if( item.hasValue( "PriceExternal" ) && ! item.getValue( "PriceExternal" ).isNull() ) {
										externPrice = item.doubleValue( "PriceExternal" );
									}
								}
								else if( itemCustomer != null ) {
									if( itemCustomer.hasValue( "PriceExternal" ) && ! itemCustomer.getValue( "PriceExternal" ).isNull() ) {
										externPrice = itemCustomer.doubleValue( "PriceExternal" );
									}									
								}
								else if( resource.hasValue( "PriceExternal" ) && ! resource.getValue( "PriceExternal" ).isNull() ) {
										externPrice = resource.doubleValue( "PriceExternal" );
								}
								
								// The resource price is listed separately and taken off the occupation's hourly price
								double resourcePrice = externPrice;
								// Each resource price is subtracted from the job's hourly price,
								// so the occupation and resource rows together keep the job rate.
								// For example, a job at 100 with a resource at 30 prints the
								// occupation at 70 and the resource at 30.
								hourlyPriceExternal -= resourcePrice;
								
								String resourceKey = application.getCaption( resourceLink, false );

								// Put them into a collection with the texts
								if( ! resources.containsKey( resourceKey ) ) {
									double[] array = new double[ 2 ];
									array[ 0 ] = resourcePrice;
									array[ 1 ] = hours;
									resources.put( resourceKey, array );
								}
								else {
									// When a resource name repeats, its price is replaced by the
									// latest one found and its hours are added up.
									double[] array = resources.get( resourceKey );
									array[ 0 ] = resourcePrice;
									array[ 1 ] += hours ;
									resources.put( resourceKey, array );
								}
							}
						}
					}

					double[] array = new double[ 2 ];
					array[ 0 ] = hourlyPriceExternal;
					array[ 1 ] = hours;

					// When an occupation repeats, the hourly price of the first line is kept and
					// only the hours are added.
					if ( ! offerOccupations.containsKey( occupation ) ) {
						offerOccupations.put( occupation, array );
					}
					else {
						double[] tempArray = offerOccupations.get( occupation );
						tempArray[ 1 ] += hours ;
						offerOccupations.put( occupation, tempArray );
					}					
				}
			}
			else {
				misc.addElement( line );
			}
		}

		String euroStatement = " Tage à " + PrintOutUtils.EURO_SYMBOL_RTF;

		// Position numbers run on across occupations, resources and misc lines, in that order.
		int position = 1;
		double occupationSum = 0;

		Iterator iteratorOccupation = offerOccupations.keySet().iterator();
		while ( iteratorOccupation.hasNext() ) {
			String occupationName = (String) iteratorOccupation.next();
			double[] array = offerOccupations.get( occupationName );

			// Hourly values are turned into per-day values. For example, 100 per hour over 20
			// hours with 8 hours a day gives 800 per day for 2.5 days, so the row price is 2000.
			double hourlyPrice = array[ 0 ] * workingHoursDay;
			double hours = array[ 1 ] / workingHoursDay;

			occupationSum += hours * hourlyPrice;

			// Each row makes five replacePosition calls into the Taetigkeiten block. The Stunden
			// column shows days followed by the euro statement text.
			template.replacePosition( "Taetigkeiten", "Position", "" + position );
			template.replacePosition( "Taetigkeiten", "Taetigkeit", occupationName );
			template.replacePosition( "Taetigkeiten", "Stunden", StringUtils.printPrecision( hours, printPrecision ) + euroStatement );
			template.replacePosition( "Taetigkeiten", "Satz", StringUtils.printPrecision( hourlyPrice, printPrecision ) );
			template.replacePosition( "Taetigkeiten", "Preis", StringUtils.printPrecision( hours * hourlyPrice, printPrecision ) );
			position++;
		}

		Iterator iteratorResource = resources.keySet().iterator();
		while ( iteratorResource.hasNext() ) {
			String resourceName = (String) iteratorResource.next();
			double[] array = resources.get( resourceName );

			double hourlyPrice = array[ 0 ] * workingHoursDay;
			double hours = array[ 1 ] / workingHoursDay;

			occupationSum += hours * hourlyPrice;

			template.replacePosition( "Taetigkeiten", "Position", "" + position );
			template.replacePosition( "Taetigkeiten", "Taetigkeit", resourceName );
			template.replacePosition( "Taetigkeiten", "Stunden", StringUtils.printPrecision( hours, printPrecision ) + euroStatement );
			template.replacePosition( "Taetigkeiten", "Satz", StringUtils.printPrecision( hourlyPrice, printPrecision ) );
			template.replacePosition( "Taetigkeiten", "Preis", StringUtils.printPrecision( hours * hourlyPrice, printPrecision ) );
			position++;
		}

		for ( int i = 0; i < misc.size(); i++ ) {
			Document line = misc.elementAt( i );

			// Misc lines contribute their stored AmountExternal. They show an empty Stunden column
			// and show the amount under Satz with the currency symbol.
			double amount = line.doubleValue( "AmountExternal" );
			occupationSum += amount;

			template.replacePosition( "Taetigkeiten", "Position", "" + position  );
			template.replacePosition( "Taetigkeiten", "Taetigkeit", line.stringValue( "Description" ) );
			template.replacePosition( "Taetigkeiten", "Stunden", "" );
			template.replacePosition( "Taetigkeiten", "Satz", symbol1 + " " + StringUtils.printPrecision( amount, printPrecision ) );
			template.replacePosition( "Taetigkeiten", "Preis", StringUtils.printPrecision( amount, printPrecision ) );

			position++;
		}

		// The sum covers every printed row, meaning occupations, resources and misc lines. It is
		// computed separately from the header Amount used for Nettobetrag.
		template.replace( "TaetigkeitenSumme", StringUtils.printPrecision( occupationSum, printPrecision ) );
	}

}
