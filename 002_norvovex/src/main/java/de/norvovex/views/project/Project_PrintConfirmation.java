/*
 * Produces order confirmation printouts and a simpler order sheet from a confirmation header
 * document by collecting values from the header, its project, customer, contact, offer, managers
 * and lines, and writing them into named German placeholders of a TemplateReplacer.
 * printConfirmation looks for office templates and either lets the user pick one or runs
 * PrintAction directly. PrintAction forwards the chosen file to printConfirmationImpl, which fills
 * the replacer and writes the output in one of three ways: as RTF, through a synchronous office
 * merge, or through a queued PrintTask. The RTF and synchronous paths call printFinished and then
 * showResult. The queued path hands equivalent work to the task as callbacks. designTemplate
 * reuses the same template lookup but opens a template designer through DesignAction, with a
 * PrintAction attached for printing from there.
 */
package de.norvovex.views.project;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.gui.TemplateDesigning;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.AfterExecutionAction;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.printing.OfferPrintOut;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintTask;
import de.norvovex.project.printing.PrintingContext;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Holds only static entry points, two callback classes and constants; no instance state is shared
 * between calls, so every print run rebuilds its data from the documents.
 */
public class Project_PrintConfirmation {


	/**
	 * Suffix of the action string "actionEvent:PrintConfirmation" that DesignAction hands to the
	 * template designer.
	 */
	private static final String STANDARD_PRINT_ACTION = "PrintConfirmation";

	/**
	 * Output type selectors for printConfirmationImpl; PrintAction always passes
	 * PRINT_CONFIRMATION, while PRINT_1667 makes the RTF path use the template named by the
	 * ConfirmationTemplateNew system property.
	 */
	public static final byte PRINT_CONFIRMATION = 0;
	public static final byte PRINT_1667 = 3;


	/**
	 * Entry point for printing a confirmation; the sum flag and sort criterion are stored
	 * unchanged in a PrintAction as its sum-only flag and grouping mode.
	 */
	public static void printConfirmation( View view, Document confirmationHeader,
			boolean print_sumOfAllServices_confirmation, String sortCriterion )
			throws LockException {

		Application application = confirmationHeader.getApplication();

		Projectile projectile = application.getComponentOfType(
				Projectile.class );

		PrintingSettings settings = projectile.getPrintingSettings();
		settings.createDecimalFormat();

		// The action captures every input so that it can run either right away or later, when the
		// template selection dialog reports the user's choice.
		PrintAction printAction = new PrintAction( application, projectile,
				settings, confirmationHeader, print_sumOfAllServices_confirmation,
				sortCriterion );

		boolean enableOpenOffice = settings.getEnableOpenOffice();

		// An empty list keeps the else branch reachable when office output is disabled, so the
		// action is then called with a null template and printConfirmationImpl chooses the output
		// path itself.
		List<File> templates = Collections.emptyList();

		if( enableOpenOffice ) {
			String templateName = settings.getOOConfirmationTemplate();
			// Candidates for the configured confirmation template name are searched in the
			// template directory, resolved through Fullname.fullname, with the header document
			// passed along to the lookup.
			templates = PrintOutUtils.findTemplates( new File( Fullname.fullname(
					settings.getOOTemplateDir() ) ), templateName, confirmationHeader );
		}

		// With several candidates the user chooses and the dialog calls printAction; with exactly
		// one it is used directly; with none a null file is passed on.
		if( templates.size() > 1 ) {
			PrintOutUtils.selectOfficeTemplate( view, templates, printAction );
		} else {
			File selectedTemplate = null;
			if( templates.size() > 0 ) {
				selectedTemplate = templates.iterator().next();
			}
			printAction.call( selectedTemplate );
		}
	}


	/**
	 * Writes a fixed RTF order sheet from the template named by the ConfirmationOrderTemplate
	 * system property. If the header has no project or the project cannot be loaded, nothing is
	 * written and no message appears.
	 */
	public static void printOrderSheet( Document confirmationHeader ) {

		Application application = confirmationHeader.getApplication();

		Document project = null;
		if( !confirmationHeader.getValue( "Project" ).isNull() ) {
			DocumentLink projectLink = confirmationHeader.documentLinkValue(
					"Project" );
			// Access control is switched off on this link only. An AccessException is swallowed
			// silently while a DatastoreException is logged; both leave project null and skip the
			// whole sheet.
			projectLink.setAccessControl( false );
			try {
				project = application.getDocument( projectLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
				application.log( ex );
			}
		}

		if( project != null ) {

			Projectile projectile = application.getComponentOfType(
					Projectile.class );
			// The template path is the current directory resolved by Fullname.fullname, followed
			// by the file name stored in the system property.
			String confirmationTemplate = Fullname.fullname( "." )
					+ File.separatorChar
					+ application.getSystemProperty( "ConfirmationOrderTemplate" )
							.stringValue();

			TemplateReplacer template = new TemplateReplacer( confirmationTemplate );

			// Every placeholder value starts as an empty string, so a source that is missing or
			// null prints as blank rather than leaving the placeholder text.
			String address = "";
			String postalCode = "";
			String city = "";
			String projectNumber = "";
			String printDate = ( new DateTime() ).getDateString();
			String employeeName = "";
			String telephone = "";
			String orderNumber = "";
			String orderDate = "";
			String zusatzHerr = "";
			String name = "";
			String customerNumber = "";
			String customerName = "";
			String ownSupplierNumber = "";
			String abteilung = "";
			String projectName = "";
			String bdmName = "";
			String projectBegin = "";
			String land = "";
			String landGross = "";
			// The RTF paragraph control word, used to join multi-line customer names and to put
			// the country on its own line.
			String newLine = "\\par ";
			// Default payment text. Customer PaymentTerms, else customer PaymentPeriod days,
			// replaces it, and project PaymentTerms wins over both further down.
			String paymentPeriod = "innerhalb 14 Tagen";

			String confirmationDescription = "";
			String confirmationDate = "";
			if( !confirmationHeader.getValue( "Description" ).isNull() ) {
				confirmationDescription = confirmationHeader.stringValue( "Description" );
			}
			if( !confirmationHeader.getValue( "ConfirmationDate" ).isNull() ) {
				confirmationDate = confirmationHeader.stringValue( "ConfirmationDate" );
			}

			String offerNumber = "";
			String offerDescription = "";
			String offerDate = "";

			// The offer supplies number, description and date; a failed follow is logged or
			// ignored and leaves all three empty.
			if( confirmationHeader.hasValue( "OriginalOffer" )
					&& !confirmationHeader.getValue( "OriginalOffer" ).isNull() ) {
				try {
					Document offerDoc = confirmationHeader.followLink( "OriginalOffer",
							false );
					offerNumber = offerDoc.stringValue( "Offer" );
					if( offerDoc != null ) {

						if( !offerDoc.getValue( "Description" ).isNull() ) {
							offerDescription = offerDoc.stringValue( "Description" );
						}
						if( !offerDoc.getValue( "OfferDate" ).isNull() ) {
							offerDate = offerDoc.stringValue( "OfferDate" );
						}
					}
				} catch( AccessException ex ) {
				} catch( DatastoreException ex ) {
					application.log( ex );
				}
			}

			// The project number defaults to the "Project" field and is replaced by "Number"
			// whenever that is set.
			projectNumber = project.stringValue( "Project" );
			if( !project.getValue( "Number" ).isNull() ) {
				projectNumber = project.stringValue( "Number" );
			}

			if( !project.getValue( "Description" ).isNull() ) {
				projectName = project.stringValue( "Description" );
			}

			if( !project.getValue( "OrderNumber" ).isNull() ) {
				orderNumber = project.stringValue( "OrderNumber" );
			}
			if( !project.getValue( "OrderDate" ).isNull() ) {
				orderDate = project.stringValue( "OrderDate" );
			}

			// The business development manager's name is built as "<gender caption> <first name>
			// <name>", omitting the caption for a missing or "None" gender and the first name when
			// it is null.
			if( project.hasValue( "BusinessDevelopmentManager" )
					&& !project.getValue( "BusinessDevelopmentManager" ).isNull() ) {
				try {
					Document bdmDoc = project.followLink( "BusinessDevelopmentManager",
							false );
					if( bdmDoc != null ) {
						if( bdmDoc.hasValue( "Gender" )
								&& !bdmDoc.getValue( "Gender" ).isNull()
								&& !J.equal( bdmDoc.stringValue( "Gender" ), "None" ) ) {
							bdmName = application.getCaption( "Value.Gender",
									bdmDoc.stringValue( "Gender" ) ) + " ";
							// A male manager sets the ZusatzHerr value to "r"; the contact checks
							// below can set it again but never clear it, so a male manager keeps
							// "r" whatever the contact's gender.
							if( bdmDoc.stringValue( "Gender" ).equals( "Male" ) ) {
								zusatzHerr = "r";
							}
						}
						if( !bdmDoc.getValue( "FirstName" ).isNull() ) {
							bdmName = bdmName + bdmDoc.stringValue( "FirstName" ) + " ";
						}
						bdmName = bdmName + bdmDoc.stringValue( "Name" );
					}
				} catch( AccessException ex ) {
				} catch( DatastoreException ex ) {
					application.log( ex );
				}
			}

			// The planned begin date is formatted through DateTime.getDateString here, while
			// printConfirmationImpl prints the stored string of the same field.
			if( !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
				projectBegin = project.dateValue( "ProjectBeginDatePlanning" )
						.getDateString();
			}

			// The logged-in user supplies employee name and phone, each part followed by a space,
			// so "Anna" and "Berg" give "Anna Berg ".
			Document user = projectile.getUser();
			if( user != null && user != null ) {
				if( !user.getValue( "FirstName" ).isNull() ) {
					employeeName = user.stringValue( "FirstName" ) + " ";
				}
				if( !user.getValue( "Name" ).isNull() ) {
					employeeName = employeeName + user.stringValue( "Name" )
							+ " ";
				}

				if( !user.getValue( "WorkPhone" ).isNull() ) {
					telephone = telephone + user.stringValue( "WorkPhone" )
							+ " ";
				}
			}

			// The customer is fetched with access control off on the link; both failure kinds go
			// to handleException here rather than only being logged.
			Document customerDoc = null;
			if( !project.getValue( "Customer" ).isNull() ) {
				DocumentLink customerLink = project.documentLinkValue( "Customer" );
				customerLink.setAccessControl( false );
				try {
					customerDoc = application.getDocument( customerLink );
				} catch( DatastoreException ex ) {
					application.handleException( ex );
				} catch( AccessException ex ) {
					application.handleException( ex );
				}
			}

			// Customer1 to Customer3 are joined with the RTF break, so "A GmbH", null, "Sales"
			// gives "A GmbH\par Sales"; a null Customer1 makes the name start with a break.
			if( customerDoc != null ) {
				customerNumber = customerDoc.stringValue( "ContactNumber" );
				if( !customerDoc.getValue( "Customer1" ).isNull() ) {
					customerName = customerDoc.stringValue( "Customer1" );
				}
				if( !customerDoc.getValue( "Customer2" ).isNull() ) {
					customerName = customerName + newLine
							+ customerDoc.stringValue( "Customer2" );
				}
				if( !customerDoc.getValue( "Customer3" ).isNull() ) {
					customerName = customerName + newLine
							+ customerDoc.stringValue( "Customer3" );
				}

				if( !customerDoc.getValue( "Address" ).isNull() ) {
					address = customerDoc.stringValue( "Address" );
				}
				if( !customerDoc.getValue( "City" ).isNull() ) {
					city = customerDoc.stringValue( "City" );
				}
				if( !customerDoc.getValue( "PostalCode" ).isNull() ) {
					postalCode = customerDoc.stringValue( "PostalCode" );
				}
				// German countries, in either spelling, leave land empty so domestic addresses
				// print no country. Any other value becomes its Value.Country caption plus an
				// uppercase copy for LandGross.
				if( !customerDoc.getValue( "Country" ).isNull() ) {
					String country = customerDoc.stringValue( "Country" );
					if( !country.equals( "Germany" ) && !country.equals( "Deutschland" ) ) {
						land = country;
						land = application.getCaption("Value.Country",country);
						landGross = land.toUpperCase();
					}
				}

				if( !customerDoc.getValue( "OwnSupplierNumber" ).isNull() ) {
					ownSupplierNumber = customerDoc.stringValue( "OwnSupplierNumber" );
				}
				// PaymentTerms is used in localized form; otherwise a PaymentPeriod of 30 gives
				// "innerhalb 30 Tagen".
				if( !customerDoc.getValue( "PaymentTerms" ).isNull() ) {
					paymentPeriod = customerDoc.getLocalizedValue( "PaymentTerms" );
				} else if( !customerDoc.getValue( "PaymentPeriod" ).isNull() ) {
					paymentPeriod = "innerhalb " + customerDoc.intValue( "PaymentPeriod" )
							+ " Tagen";
				}
			}

			// The contact, when present, overrides the customer's address, city, postal code and
			// country field by field, and only for fields it actually has set.
			Document contactDoc = null;
			if( !project.getValue( "Contact" ).isNull() ) {
				DocumentLink contactLink = project.documentLinkValue( "Contact" );
				contactLink.setAccessControl( false );
				try {
					contactDoc = application.getDocument( contactLink );
				} catch( DatastoreException ex ) {
					application.handleException( ex );
				} catch( AccessException ex ) {
					application.handleException( ex );
				}
			}

			if( contactDoc != null ) {
				if( !contactDoc.getValue( "Address" ).isNull() ) {
					address = contactDoc.stringValue( "Address" );
				}
				if( !contactDoc.getValue( "City" ).isNull() ) {
					city = contactDoc.stringValue( "City" );
				}
				if( !contactDoc.getValue( "PostalCode" ).isNull() ) {
					postalCode = contactDoc.stringValue( "PostalCode" );
				}
				if( !contactDoc.getValue( "Country" ).isNull() ) {
					String country = contactDoc.stringValue( "Country" );
					if( !country.equals( "Germany" ) && !country.equals( "Deutschland" ) ) {
						land = country;
						land = application.getCaption("Value.Country",country);
						landGross = land.toUpperCase();
					}
				}
				if( contactDoc.hasValue( "Department" )
						&& !contactDoc.getValue( "Department" ).isNull() ) {
					abteilung = contactDoc.stringValue( "Department" );
				}
				if( !contactDoc.getValue( "ContactFirstName" ).isNull() ) {
					name = contactDoc.stringValue( "ContactFirstName" ) + " ";
				}
				if( !contactDoc.getValue( "ContactName" ).isNull() ) {
					name = name + contactDoc.stringValue( "ContactName" );
				}

				// A male gender sets "r"; any other non-"None" gender leaves the value as it is; a
				// missing gender falls back to a Title that starts with "Mister".
				if( contactDoc.hasValue( "Gender" )
						&& !contactDoc.getValue( "Gender" ).isNull()
						&& !J.equal( contactDoc.stringValue( "Gender" ), "None" ) ) {
					if( contactDoc.stringValue( "Gender" ).equals( "Male" ) ) {
						zusatzHerr = "r";
					}
				} else if( contactDoc.hasValue( "Title" )
						&& !contactDoc.getValue( "Title" ).isNull()
						&& contactDoc.stringValue( "Title" ).startsWith( "Mister" ) ) {
					zusatzHerr = "r";
				}

			}

			// Project payment terms override whatever the customer supplied.
			if( project.hasValue( "PaymentTerms" )
					&& !project.getValue( "PaymentTerms" ).isNull() ) {
				paymentPeriod = project.getLocalizedValue( "PaymentTerms" );
			}

			template.replace( "AuftragsNummer", confirmationDescription );
			template.replace( "AuftragsDatum", confirmationDate );
			template.replace( "AngebotsNummer", offerNumber );
			template.replace( "AngebotsTitel", offerDescription );
			template.replace( "AngebotsDatum", offerDate );
			template.replace( "ProjektNummer", projectNumber );
			template.replace( "ProjektBezeichnung", projectName );
			template.replace( "ProjektBeginn", projectBegin );
			template.replace( "Datum", printDate );
			template.replace( "Mitarbeiter", employeeName );
			template.replace( "Telefon", telephone );

			// Both inner branches write customerName, so Kunde always receives the joined customer
			// name, which is at least an empty string.
			if( customerName != null ) {
				if( !customerName.equals( "" ) && !name.equals( "" ) ) {
					template.replace( "Kunde", customerName );
				} else {
					template.replace( "Kunde", customerName );
				}
			} else {
				template.replace( "Kunde", "" );
			}

			// When a department follows, the name gets a trailing space and break, so "Anna Berg"
			// with department "IT" writes "Anna Berg \par ".
			if( name != null ) {
				if( !name.equals( "" ) && !abteilung.equals( "" ) ) {
					template.replace( "Name", name + " " + newLine );
				} else {
					template.replace( "Name", name );
				}
			} else {
				template.replace( "Name", "" );
			}

			template.replace( "NameBDM", bdmName );

			template.replace( "NameAP", name );

			template.replace( "ZusatzHerr", zusatzHerr );
			template.replace( "Abteilung", abteilung );
			template.replace( "Strasse", address );
			template.replace( "Ort", city );
			template.replace( "PLZ", postalCode );
			// Land and LandGross always get a leading break, so a domestic address still writes a
			// lone "\par ".
			template.replace( "Land", newLine + land );
			template.replace( "LandGross", newLine + landGross );
			template.replace( "LieferantenNummer", customerNumber );
			template.replace( "BestellNummer", orderNumber );
			template.replace( "BestellDatum", orderDate );
			template.replace( "UnsereLieferantenNummer", ownSupplierNumber );
			template.replace( "ZahlungsModalitaeten", paymentPeriod );

			// The output name is fixed, so each run writes the same file in the invoice path and
			// replaces the previous sheet.
			String outputName = "Bestellformular.rtf";
			String printFileName = Fullname.fullname( projectile.getInvoicePath()
					+ File.separator + outputName );
			String fileServlet = FileUtils.getUrlBase( application, true );

			// The replacer receives the target file path and a download URL built as "<servlet
			// base>?f=$invoices/Bestellformular.rtf".
			template.print( printFileName,
					fileServlet + "?f=$invoices/" + outputName );
			// finalize is called explicitly once the file is written, the same order printFinished
			// keeps for confirmations.
			template.finalize();


			// The written file is offered for download in a fileset view opened in the "_new"
			// target.
			DownloadableFileset fileset = new DownloadableFileset( "$invoices/",
					application, false );
			String fileName = outputName;
			fileset.add( fileName );

			FilesetView filesetView = new FilesetView( application, "Confirmation",
					fileset, "_new" );
			application.show( filesetView );
		}
	}

	/**
	 * Callback given to the template selection dialog, or called directly; it binds all print
	 * inputs so that only the chosen template file arrives later.
	 */
	static class PrintAction implements TemplateSelectedCallback {

		private Application application;
		private Projectile projectile;
		private PrintingSettings settings;
		private Document document;
		private boolean sumOnly;
		private String groupingMode;

		public PrintAction(
			Application application,
			Projectile projectile,
			PrintingSettings settings,
			Document document,
			boolean sumOnly,
			String groupingMode ) {

			this.application = application;
			this.projectile = projectile;
			this.settings = settings;
			this.document = document;
			this.sumOnly = sumOnly;
			this.groupingMode = groupingMode;
		}

		/**
		 * Always prints as PRINT_CONFIRMATION with the stored sum flag and grouping mode.
		 */
		@Override
		public void call( File selectedTemplate ) throws LockException {
			printConfirmationImpl( application, projectile, settings, document,
					selectedTemplate, sumOnly, groupingMode, PRINT_CONFIRMATION );
		}

	}

	/**
	 * Builds and writes one confirmation. The passed document is only used to make a link; the
	 * data comes from the document loaded through it. A DataNotFoundException becomes an unchecked
	 * RuntimeException, and all other load failures below are logged or handled and leave their
	 * values empty.
	 */
	public static void printConfirmationImpl(
		Application application,
		Projectile projectile,
		PrintingSettings settings,
		Document _document,
		File openOfficeTemplate,
		boolean sumOnly,
		String groupingMode,
		byte outputType ) {

		Document document;


		try {
			document = application.load( new DocumentLink( _document ) );
		} catch( DataNotFoundException ex ) {
			throw new RuntimeException( ex );
		}

		// Hours per day convert hours into days. The branch calendar of the configured branch
		// replaces the default of 8, and any non-positive value falls back to 8 so the divisions
		// below stay finite; 20 hours at 8 per day gives 2.5 days.
		double workingHoursDay = 8;

		// All money values and hour counts are printed with two decimals through the settings'
		// decimal format.
		int printPrecisionMoney = 2;

		ConfigDocument configDoc = projectile.getConfig();
		String branch = configDoc.getFiliale();
		Calendar calendar = projectile.getCalendar( branch );
		if( calendar != null ) {
			workingHoursDay = calendar.getWorkingHoursDay();
		}

		if( workingHoursDay <= 0 ) {
			workingHoursDay = 8;
		}

		// This customization may be null; every use below checks it first.
		Document config = projectile.getCustomization( "Projectile" );

		Document project = null;
		if( !document.getValue( "Project" ).isNull() ) {
			DocumentLink projectLink = document.documentLinkValue( "Project" );
			projectLink.setAccessControl( false );
			try {
				project = application.getDocument( projectLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
				application.log( ex );
			}
		}

		// The rate that multiplies every printed amount. The project's Rate is overridden by the
		// header's Rate; without either, it is 1 for the default currency and today's conversion
		// of one default unit for a foreign project currency. A total of 1000 with rate 1.1 prints
		// 1100 at two decimals.
		Double printCurrencyRate = null;

		Currency projectCurrency = null;
		if( project != null ) {
			if( project.hasValue( "Currency" )
					&& !project.get( "Currency" ).isNull() ) {
				projectCurrency = projectile.getCurrencyByLink( project
						.documentLinkValue( "Currency" ) );
			}
			if( !project.getValue( "Rate" ).isNull() ) {
				printCurrencyRate = new Double( project.doubleValue( "Rate" ) );
			}
		}

		if( document.hasValue( "Rate" )
				&& !document.getValue( "Rate" ).isNull() ) {
			printCurrencyRate = new Double( document.doubleValue( "Rate" ) );
		}

		// The project currency applies only when it is set and differs from the default currency;
		// otherwise the default currency's print constant is used.
		boolean setProjectCurrency = false;
		if( ( projectCurrency != null )
				&& !projectCurrency.equals( projectile.getDefaultCurrency() ) ) {
			setProjectCurrency = true;
		}

		String printConstant = "";
		String symbol1 = "";
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		if( !setProjectCurrency ) {
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol1 = printConstant;

			if( printCurrencyRate == null ) {
				printCurrencyRate = 1d;
			}
		} else {
			printConstant = projectCurrency.getPrintConstant();
			String printConstant2 = projectile.getDefaultCurrency()
					.getPrintConstant();

			symbol1 = printConstant;
			// The exchange rate is looked up for today, converting one unit of the default
			// currency into the project currency. If no rate exists the exception is shown and
			// nothing is printed.
			if( printCurrencyRate == null ) {
				try {
					printCurrencyRate = new Double( moneyExchange.convert( 1d,
							printConstant2, printConstant, new DateTime() ) );
				} catch( NoExchangeRateException ex ) {
					application.show( ex );
					return;
				}
			}
		}

		// The symbol is reset to the chosen print constant on both paths. It becomes the RTF euro
		// sign only when the customization's PrintEuroSymbol is true and the constant is "EUR";
		// the result fills Waehrung.
		symbol1 = printConstant;
		if( ( config != null ) && config.hasValue( "PrintEuroSymbol" )
				&& config.booleanValue( "PrintEuroSymbol" )
				&& printConstant.equals( "EUR" ) ) {
			symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
		}
		// Office output needs the setting enabled and a template: either the passed file or, when
		// none was passed, the configured confirmation template in the template directory. An
		// empty configured name falls back to RTF.
		boolean useOpenOffice = settings.getEnableOpenOffice();
		DecimalFormat currencyFormat = settings.createDecimalFormat();

		if( useOpenOffice ) {
			if( openOfficeTemplate != null ) {
				useOpenOffice = true;
			} else {
				String openOfficeTemplateFileName = settings
						.getOOConfirmationTemplate();
				if( !StringUtils.isEmpty( openOfficeTemplateFileName ) ) {
					openOfficeTemplate = new File( Fullname.fullname( settings
							.getOOTemplateDir() + "/" + openOfficeTemplateFileName ) );
					useOpenOffice = true;
				} else {
					useOpenOffice = false;
				}
			}
		}

		// Line breaks inside values must match the output format: the RTF control word for RTF
		// templates and a plain newline for office templates.
		String newLine = "\\par ";
		if( useOpenOffice ) {
			newLine = "\n";
		}

		// Without a loadable project nothing below runs, so no file is written and no message is
		// shown.
		if( project != null ) {

			String confirmationTemplate = "";

			// Sum printing swaps the office template for the configured sum template and drops to
			// RTF when that file does not exist. The RTF path comes from ConfirmationSumTemplate,
			// and PRINT_1667 replaces it afterwards whether or not sumOnly is set.
			if( sumOnly ) {
				if( useOpenOffice ) {
					String openOfficeTemplateFileName = settings
							.getOOConfirmationSumTemplate();
					openOfficeTemplate = new File( Fullname.fullname( settings
							.getOOTemplateDir() + "/" + openOfficeTemplateFileName ) );

					if( !openOfficeTemplate.exists() ) {
						useOpenOffice = false;
					}

				}
				confirmationTemplate = Fullname.fullname( "." ) + File.separatorChar
						+ application.getSystemProperty( "ConfirmationSumTemplate" )
								.stringValue();
			} else {
				confirmationTemplate = Fullname.fullname( "." ) + File.separatorChar
						+ application.getSystemProperty( "ConfirmationTemplate" )
								.stringValue();
			}
			if( outputType == PRINT_1667 ) {
				confirmationTemplate = Fullname.fullname( "." ) + File.separatorChar
						+ application.getSystemProperty( "ConfirmationTemplateNew" )
								.stringValue();
			}

			TemplateReplacer template = null;

			// In office mode the replacer is created from the document instead of an RTF file
			// path; its collected values are later merged into openOfficeTemplate.
			if( useOpenOffice ) {
				template = new TemplateReplacer( document );
			} else {
				template = new TemplateReplacer( confirmationTemplate );
			}
			String address = "";
			String postalCode = "";
			String city = "";
			String projectNumber = "";
			String printDate = ( new DateTime() ).getDateString();
			String employeeName = "";
			String telephone = "";
			String orderNumber = "";
			String orderDate = "";
			String zusatzHerr = "";
			String name = "";
			String firstName = "";
			String surName = "";
			String title = "";
			// The salutation defaults to "Damen und Herren" and is replaced only by a contact's
			// localized gender.
			String anrede = "Damen und Herren";
			String genderEng = "";
			String customerNumber = "";
			String customerNumberOwn = "";
			String customerName = "";
			String ownSupplierNumber = "";
			String abteilung = "";
			String projectName = "";
			String land = "";
			String landGross = "";
			String engCountry = "";
			String paymentPeriod = "innerhalb 14 Tagen";

			String confirmationDescription = "";
			String confirmationDate = "";
			String confirmationNote = "";
			String bankDetails = "";
			String bankName = "";
			String iban = "";
			String bic = "";
			if( !document.getValue( "Description" ).isNull() ) {
				confirmationDescription = document.stringValue( "Description" );
			}

			// The confirmation date is kept as a DateTime so that the functions of the manager and
			// the responsible employees are looked up as of that date; it stays null when the
			// field is unset.
			DateTime confirmDate = null;
			if( !document.getValue( "ConfirmationDate" ).isNull() ) {
				confirmationDate = document.stringValue( "ConfirmationDate" );
				confirmDate = document.dateValue( "ConfirmationDate" );
			}

			if( !document.getValue( "Note" ).isNull() ) {
				confirmationNote = document.stringValue( "Note" );
			}

			String offerNumber = "";
			String offerDescription = "";
			String offerDate = "";

			if( document.hasValue( "OriginalOffer" )
					&& !document.getValue( "OriginalOffer" ).isNull() ) {
				try {
					Document offerDoc = document.followLink( "OriginalOffer", false );
					offerNumber = offerDoc.stringValue( "Offer" );
					if( offerDoc != null ) {

						if( !offerDoc.getValue( "Description" ).isNull() ) {
							offerDescription = offerDoc.stringValue( "Description" );
						}
						if( !offerDoc.getValue( "OfferDate" ).isNull() ) {
							offerDate = offerDoc.stringValue( "OfferDate" );
						}
					}
				} catch( AccessException ex ) {
				} catch( DatastoreException ex ) {
					application.log( ex );
				}
			}

			projectNumber = project.stringValue( "Project" );

			if( !project.getValue( "Number" ).isNull() ) {
				projectNumber = project.stringValue( "Number" );
			}

			if( !project.getValue( "Description" ).isNull() ) {
				projectName = project.stringValue( "Description" );
			}

			// The project's order number and date are used only when the header lacks these fields
			// altogether; a set header value wins. A header that has the field but holds null
			// leaves it empty without asking the project.
			if( !document.hasValue( "OrderNumber" ) ) {
				if( project.hasValue( "OrderNumber" )
						&& !project.getValue( "OrderNumber" ).isNull() ) {
					orderNumber = project.stringValue( "OrderNumber" );
				}
			}
			if( !document.hasValue( "OrderDate" ) ) {
				if( project.hasValue( "OrderDate" )
						&& !project.getValue( "OrderDate" ).isNull() ) {
					orderDate = project.stringValue( "OrderDate" );
				}
			}
			if( document.hasValue( "OrderNumber" )
					&& !document.getValue( "OrderNumber" ).isNull() ) {
				orderNumber = document.stringValue( "OrderNumber" );
			}
			if( document.hasValue( "OrderDate" )
					&& !document.getValue( "OrderDate" ).isNull() ) {
				orderDate = document.stringValue( "OrderDate" );
			}

			// BestellDatumIkarus depends on the header's OrderNumber. A null number takes the
			// project's OrderDate, a set number takes the header's OrderDate string, and a header
			// without the field leaves it empty.
			String bestellDatum = "";
			if( document.hasValue( "OrderNumber" ) ) {
				if( document.getValue( "OrderNumber" ).isNull() ) {
					if( !project.getValue( "OrderDate" ).isNull() ) {
						bestellDatum = project.stringValue( "OrderDate" );
					}
				} else {
					bestellDatum = document.stringValue( "OrderDate" );
				}
			}

			// The short description comes from the project and falls back to the offer
			// description.
			if( project.hasValue( "ShortDescription" )
					&& !project.getValue( "ShortDescription" ).isNull() ) {
				template.replace( "Kurzbeschreibung",
						project.stringValue( "ShortDescription" ) );
			} else {
				template.replace( "Kurzbeschreibung", offerDescription );
			}

			// AGBText is replaced only when the header has all three fields. StandardAGB wins over
			// SpecialAGB, and SpecialAGB without text writes an empty string.
			if( document.hasValue( "StandardAGB" )
					&& document.hasValue( "SpecialAGB" )
					&& document.hasValue( "AGBText" ) ) {
				String agbText = "";
				if( document.booleanValue( "StandardAGB" ) ) {
					agbText = "Ihren Auftrag bestätigen wir Ihnen gerne auf Basis unserer Allgemeinen Geschäftsbedingungen.";
				} else if( document.booleanValue( "SpecialAGB" )
						&& !document.getValue( "AGBText" ).isNull() ) {
					agbText = document.stringValue( "AGBText" );
				}
				template.replace( "AGBText", agbText );
			}

			// Heute uses the application's local time, while Datum below uses a new DateTime; both
			// print today's date.
			DateTime today = application.getLocalTime().now();
			template.replace( "Heute", today.getDateString() );

			Document user = projectile.getUser();
			if( user != null && user != null ) {

				if( !user.getValue( "FirstName" ).isNull() ) {
					employeeName = user.stringValue( "FirstName" ) + " ";
				}
				if( !user.getValue( "Name" ).isNull() ) {
					employeeName = employeeName + user.stringValue( "Name" )
							+ " ";
				}

				if( !user.getValue( "WorkPhone" ).isNull() ) {
					telephone = telephone + user.stringValue( "WorkPhone" )
							+ " ";
				}

				// Email and Funktion are replaced only when present, so templates without a user
				// keep these placeholders untouched.
				if( !user.getValue( "Email" ).isNull() ) {
					template.replace( "Email", user.stringValue( "Email" ) );
				}

				// The current user's function is looked up with a null date, unlike the manager
				// and responsible employees, who use confirmDate.
				String fct = new Employee( user ).getFunction( null );
				if( !J.isEmpty( fct ) ) {
					template.replace( "Funktion", fct );
				}

			}

			Document customerDoc = null;

			Document contactDoc = null;

			// The customer is fetched with access control off on its link, while the contact is
			// loaded through application.load without touching access control.
			if( !project.getValue( "Customer" ).isNull() ) {
				DocumentLink customerLink = project.documentLinkValue( "Customer" );
				customerLink.setAccessControl( false );
				try {
					customerDoc = application.getDocument( customerLink );
				} catch( DatastoreException ex ) {
					application.handleException( ex );
				} catch( AccessException ex ) {
					application.handleException( ex );
				}
			}

			if( !project.getValue( "Contact" ).isNull() ) {
				DocumentLink contactLink = project.documentLinkValue( "Contact" );
				try {
					contactDoc = application.load( contactLink );
				} catch( DatastoreException ex ) {
					application.handleException( ex );
				}
			}

			// When the project has both invoice recipient fields and the recipient is set, the
			// customer and contact are replaced from them. A failed follow is logged and keeps the
			// document loaded before.
			String otherCustomerFieldName = "InvoiceRecipient";
			String otherContactFieldName = "InvoiceReciContact";

			if( project.hasValue( otherCustomerFieldName )
					&& project.hasValue( otherContactFieldName )
					&& !project.getValue( otherCustomerFieldName ).isNull() ) {

				try {
					customerDoc = project.followLink( otherCustomerFieldName, false );
				} catch( DataNotFoundException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}

				try {
					contactDoc = project.followLink( otherContactFieldName, false );
				} catch( DataNotFoundException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}
			}

			if( customerDoc != null ) {
				customerNumber = customerDoc.stringValue( "ContactNumber" );
				if( !customerDoc.getValue( "CustomerNumber" ).isNull() ) {
					customerNumberOwn = customerDoc.stringValue( "CustomerNumber" );
				}
				if( !customerDoc.getValue( "Customer1" ).isNull() ) {
					customerName = customerDoc.stringValue( "Customer1" );
				}
				if( !customerDoc.getValue( "Customer2" ).isNull() ) {
					customerName = customerName + newLine
							+ customerDoc.stringValue( "Customer2" );
				}
				if( !customerDoc.getValue( "Customer3" ).isNull() ) {
					customerName = customerName + newLine
							+ customerDoc.stringValue( "Customer3" );
				}

				if( !customerDoc.getValue( "Address" ).isNull() ) {
					address = customerDoc.stringValue( "Address" );
				}
				if( !customerDoc.getValue( "City" ).isNull() ) {
					city = customerDoc.stringValue( "City" );
				}
				if( !customerDoc.getValue( "PostalCode" ).isNull() ) {
					postalCode = customerDoc.stringValue( "PostalCode" );
				}
				// The country caption logic matches printOrderSheet; additionally the English
				// caption is read by switching the application language to English and back. When
				// the language already is English, LandEng stays empty.
				if( !customerDoc.getValue( "Country" ).isNull() ) {
					String country = customerDoc.stringValue( "Country" );
					if( !country.equals( "Germany" ) && !country.equals( "Deutschland" ) ) {
						land = country;

						land = application.getCaption("Value.Country",country);
						landGross = land.toUpperCase();
					}
					String currentLanguage = application.getLanguage();
					if( !currentLanguage.equals( "English" ) ) {
						application.setLanguage( "English" );

						engCountry = application.getCaption("Value.Country",country);
						application.setLanguage( currentLanguage );
					}

				}

				if( !customerDoc.getValue( "OwnSupplierNumber" ).isNull() ) {
					ownSupplierNumber = customerDoc.stringValue( "OwnSupplierNumber" );
				}
				if( customerDoc.hasValue( "PaymentTerms" )
						&& !customerDoc.getValue( "PaymentTerms" ).isNull() ) {
					// Same payment text rule as the order sheet: localized terms, else "innerhalb
					// <days> Tagen".
					paymentPeriod = customerDoc.getLocalizedValue( "PaymentTerms" );
				} else if( !customerDoc.getValue( "PaymentPeriod" ).isNull() ) {
					paymentPeriod = "innerhalb " + customerDoc.intValue( "PaymentPeriod" )
							+ " Tagen";
				}

				if( customerDoc.hasValue( "Debtor" )
						&& !customerDoc.getValue( "Debtor" ).isNull() ) {
					template.replace( "DebitorenNummer",
							customerDoc.stringValue( "Debtor" ) );
				}
				if( customerDoc.hasValue( "Creditor" )
						&& !customerDoc.getValue( "Creditor" ).isNull() ) {
					template.replace( "CreditorenNummer",
							customerDoc.stringValue( "Creditor" ) );
				}

				// OEShort and Customer3 are replaced whenever the field exists, even if its value
				// is null.
				if( customerDoc.hasValue( "OEShort" ) ) {
					template.replace( "OEShort", customerDoc.getLocalizedValue( "OEShort" ) );
				}

				if( customerDoc.hasValue( "Customer3" ) ) {
					template.replace( "Customer3",
							customerDoc.getLocalizedValue( "Customer3" ) );
				}
			}

			// The bank line "<bank name> <IBAN> <BIC>" is written only when the linked document
			// has all three fields; otherwise BankDetails stays empty.
			if( document.hasValue( "BankDetail" )
					&& !document.getValue( "BankDetail" ).isNull() ) {
				Document bankDetailDoc = null;
				try {
					bankDetailDoc = document.followLink( "BankDetail", false );
				} catch( DataNotFoundException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}

				if( bankDetailDoc != null && bankDetailDoc.hasValue( "BankName" )
						&& bankDetailDoc.hasValue( "IBAN" )
						&& bankDetailDoc.hasValue( "BIC" ) ) {

					bankName = bankDetailDoc.stringValue( "BankName" );
					iban = bankDetailDoc.stringValue( "IBAN" );
					bic = bankDetailDoc.stringValue( "BIC" );

					bankDetails = bankName + " " + iban + " " + bic;
				}
			}

			// A configured contact field on the project overrides every contact found earlier.
			// contactDoc is reset first, so a project without that field prints no contact data at
			// all.
			if( ( config != null )
					&& config.hasValue( "ConsideredContactForPrintConfirmation" )
					&& !config.getValue( "ConsideredContactForPrintConfirmation" )
							.isNull() ) {
				contactDoc = null;
				String consideredContactFieldName = config.stringValue(
						"ConsideredContactForPrintConfirmation" );

				if( project.hasValue( consideredContactFieldName ) ) {
					try {
						contactDoc = project.followLink( consideredContactFieldName, false );
					} catch( DataNotFoundException e ) {
						application.log( e );
					} catch( AccessException e ) {
						application.log( e );
					}
				}
			}

			if( contactDoc != null ) {

				if( !contactDoc.getValue( "Address" ).isNull() ) {
					address = contactDoc.stringValue( "Address" );
				}
				if( !contactDoc.getValue( "City" ).isNull() ) {
					city = contactDoc.stringValue( "City" );
				}
				if( !contactDoc.getValue( "PostalCode" ).isNull() ) {
					postalCode = contactDoc.stringValue( "PostalCode" );
				}
				if( !contactDoc.getValue( "Country" ).isNull() ) {
					String country = contactDoc.stringValue( "Country" );
					if( !country.equals( "Germany" ) && !country.equals( "Deutschland" ) ) {
						land = country;
						land = application.getCaption("Value.Country",country);
						landGross = land.toUpperCase();
					}
				}

				if( contactDoc.hasValue( "Department" )
						&& !contactDoc.getValue( "Department" ).isNull() ) {
					abteilung = contactDoc.stringValue( "Department" );
				}

				if( contactDoc.hasValue( "Gender" )
						&& !contactDoc.getValue( "Gender" ).isNull()
						&& !J.equal( contactDoc.stringValue( "Gender" ), "None" ) ) {
					if( contactDoc.stringValue( "Gender" ).equals( "Male" ) ) {
						zusatzHerr = "r";
					}
				} else if( contactDoc.hasValue( "Title" )
						&& !contactDoc.getValue( "Title" ).isNull()
						&& contactDoc.stringValue( "Title" ).startsWith( "Mister" ) ) {
					zusatzHerr = "r";
				}

				// The title is read in localized form without a null check and fills Titel.
				title = contactDoc.getLocalizedValue( "Title" );

				// With a usable gender, Anrede gets the localized gender and the name starts with
				// its Value.Gender caption, so Anna Berg becomes "<caption> Anna Berg". AnredeEng
				// is filled only when the current language is not English.
				if( !contactDoc.getValue( "Gender" ).isNull()
						&& !J.equal( contactDoc.stringValue( "Gender" ), "None" ) ) {
					anrede = contactDoc.getLocalizedValue( "Gender" );
					name = application.getCaption("Value.Gender",
							contactDoc.stringValue( "Gender" ) ) + " ";

					String currentLanguage = application.getLanguage();
					if( !currentLanguage.equals( "English" ) ) {
						application.setLanguage( "English" );
						genderEng = application.getCaption("Value.Gender",
								contactDoc.stringValue( "Gender" ) );
						application.setLanguage( currentLanguage );
					}
				}

				if( !contactDoc.getValue( "ContactFirstName" ).isNull() ) {
					name = name + contactDoc.stringValue( "ContactFirstName" )
							+ " ";
					firstName = contactDoc.stringValue( "ContactFirstName" );
				}
				if( !contactDoc.getValue( "ContactName" ).isNull() ) {
					name = name + contactDoc.stringValue( "ContactName" );
				}

				// The surname is read without a null check, unlike the first name above.
				surName = contactDoc.stringValue( "ContactName" );

			}

			if( project.hasValue( "PaymentTerms" )
					&& !project.getValue( "PaymentTerms" ).isNull() ) {
				paymentPeriod = project.getLocalizedValue( "PaymentTerms" );
			}

			String managerName = "";
			String managerNameTitle = "";
			String managerTelephone = "";
			String managerEmail = "";
			String managerFunction = "";
			String managerFirstName = "";
			String managerSurName = "";

			// Only the first project manager is printed. ManagerName is "<gender caption> First
			// Name", ManagerNameTitel is "<title caption> First Name", and the function is taken
			// as of the confirmation date.
			Project projectUtil = new Project( project );
			ValueList managers = projectUtil.getProjectManagers();
			if( managers.size() > 0 ) {
				DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
				Document manager = null;
				managerLink.setAccessControl( false );
				try {
					manager = application.getDocument( managerLink );
				} catch( AccessException e ) {
				} catch( DatastoreException e ) {
					application.handleException( e );
				}

				if( manager != null ) {

					if( manager.hasValue( "Title" )
							&& !manager.get( "Title" ).isNull() ) {
						managerNameTitle = application.getCaption("Value.Title", manager
								.stringValue( "Title" ) ) + " ";
					}

					if( !manager.getValue( "Gender" ).isNull()
							&& !J.equal( manager.stringValue( "Gender" ), "None" ) ) {
						managerName = managerName
								+ application.getCaption("Value.Gender",
										manager.stringValue( "Gender" ) )
								+ " ";
					}

					if( manager.hasValue( "FirstName" )
							&& !manager.get( "FirstName" ).isNull() ) {
						managerName = managerName
								+ manager.stringValue( "FirstName" );
						managerFirstName = manager.stringValue( "FirstName" );

						managerNameTitle = managerNameTitle
								+ manager.stringValue( "FirstName" );
					}

					if( manager.hasValue( "Name" )
							&& !manager.get( "Name" ).isNull() ) {
						managerName = managerName + " "
								+ manager.stringValue( "Name" );
						managerSurName = manager.stringValue( "Name" );

						managerNameTitle = managerNameTitle + " "
								+ manager.stringValue( "Name" );

					}

					if( !manager.getValue( "WorkPhone" ).isNull() ) {
						managerTelephone = manager.stringValue( "WorkPhone" );
					}

					if( !manager.getValue( "Email" ).isNull() ) {
						managerEmail = manager.stringValue( "Email" );
					}

					managerFunction = new Employee( manager ).getFunction( confirmDate );

				}
			}

			// Here AngebotsSchluessel receives the offer number and AngebotsNummer the offer
			// description, a mapping that differs from printOrderSheet.
			template.replace( "AuftragsNummer", confirmationDescription );
			template.replace( "AuftragsDatum", confirmationDate );
			template.replace( "AngebotsSchluessel", offerNumber );
			template.replace( "AngebotsNummer", offerDescription );
			template.replace( "AngebotsDatum", offerDate );
			template.replace( "ProjektNummer", projectNumber );
			template.replace( "ProjektBezeichnung", projectName );
			template.replace( "Datum", printDate );
			template.replace( "Mitarbeiter", employeeName );
			template.replace( "Telefon", telephone );

			// As in the order sheet, both branches write customerName, so Kunde always gets it.
			if( customerName != null ) {
				if( !customerName.equals( "" ) && !name.equals( "" ) ) {
					template.replace( "Kunde", customerName );
				} else {
					template.replace( "Kunde", customerName );
				}
			} else {
				template.replace( "Kunde", "" );
			}

			if( name != null ) {
				if( !name.equals( "" ) && !abteilung.equals( "" ) ) {
					template.replace( "Name", name + " " + newLine );
				} else {
					template.replace( "Name", name );
				}
			} else {
				template.replace( "Name", "" );
			}

			template.replace( "NameAP", name );

			template.replace( "ZusatzHerr", zusatzHerr );
			template.replace( "Titel", title );
			template.replace( "Nachname", surName );
			template.replace( "Vorname", firstName );
			template.replace( "Anrede", anrede );
			template.replace( "AnredeEng", genderEng );
			template.replace( "Abteilung", abteilung );
			template.replace( "Strasse", address );
			template.replace( "Ort", city );
			template.replace( "PLZ", postalCode );
			template.replace( "Land", newLine + land );
			template.replace( "LandGross", newLine + landGross );
			template.replace( "LandEng", engCountry );
			template.replace( "LieferantenNummer", customerNumber );
			template.replace( "KundenNummerEigen", customerNumberOwn );
			template.replace( "BestellNummer", orderNumber );
			template.replace( "BestellDatum", orderDate );
			template.replace( "BestellDatumIkarus", bestellDatum );
			template.replace( "UnsereLieferantenNummer", ownSupplierNumber );
			template.replace( "ZahlungsModalitaeten", paymentPeriod );
			template.replace( "Bemerkung", confirmationNote );
			template.replace( "BankDetails", bankDetails );

			// Responsible employee placeholders default to the literal texts "<Name>" and
			// "<Funktion>", which appear in the output when no employee is set.
			String responsibleEmployee1 = "<Name>";
			String responsibleEmployee2 = "<Name>";
			String responsibleEmployeeFunction1 = "<Funktion>";
			String responsibleEmployeeFunction2 = "<Funktion>";

			double hoursTotal = 0;
			double total = 0;

			ValueList lines = document.collectionValue( "ConfirmationLines" );

			// "Undefined" and "No grouping" print one position per line. Any other mode leaves
			// grouping to PrintOutUtils.groupPositions and takes the total from Amount, or Amount2
			// when set; hoursTotal then stays 0, so SummeAnzahl prints zero and the sum row price
			// is 0.
			if( groupingMode.equals( "Undefined" )
					|| groupingMode.equals( "No grouping" ) ) {

				// A line that cannot be loaded is skipped but still uses up its number, so a
				// failing second line gives positions 01 and 03.
				for( int lineIndex = 0; lineIndex < lines.size(); lineIndex++ ) {
					Document lineDoc = null;
					DocumentLink link = lines.get( lineIndex ).documentLinkValue();
					link.setAccessControl( false );
					try {
						lineDoc = application.getDocument( link );
					} catch( AccessException ex ) {
					} catch( DatastoreException ex ) {
						application.log( ex );
					}

					if( lineDoc != null ) {

						// Position numbers are zero-padded to two digits: 1 gives "01", 12 gives
						// "12", 100 gives "100".
						String position = "" + ( lineIndex + 1 );
						if( position.length() < 2 ) {
							position = "0" + position;
						}
						DocumentLink sourceLink = null;
						Document sourceDoc = null;

						if( !lineDoc.getValue( "Source" ).isNull() ) {
							sourceLink = lineDoc.documentLinkValue( "Source" );
							sourceLink.setAccessControl( false );
							try {
								sourceDoc = application.getDocument( sourceLink );
							} catch( AccessException ex ) {
							} catch( DataNotFoundException ex ) {
								application.handleException( ex );
							}
						}

						String description = "";
						String unit = "h";
						double hours = 0;
						double hourlyPrice = 0;
						double jobPrice = 0;

						String zusatzBem = "";

						// Job lines take their description from the job, provided the line's own
						// Description is set, and add their hours to hoursTotal. All other lines
						// use unit "Stk." and add only their amount to the total.
						if( ( sourceDoc != null ) && sourceDoc.getType().equals( "Job" ) ) {

							if( !lineDoc.getValue( "Description" ).isNull() ) {
								description = sourceDoc.stringValue( "Description" );
							}
							if( !lineDoc.getValue( "Hours" ).isNull() ) {
								hours = lineDoc.doubleValue( "Hours" );
							}
							// AmountExternal2 replaces AmountExternal, but only when
							// AmountExternal itself is set.
							if( !lineDoc.getValue( "AmountExternal" ).isNull() ) {
								jobPrice = lineDoc.doubleValue( "AmountExternal" );
								if( lineDoc.hasValue( "AmountExternal2" )
										&& !lineDoc.getValue( "AmountExternal2" )
												.isNull() ) {
									jobPrice = lineDoc.doubleValue( "AmountExternal2" );
								}
							}
							// Unit price is amount divided by hours, so 1200 over 16 hours gives
							// 75; zero hours leaves the price at 0 to avoid division by zero.
							if( hours > 0 ) {
								hourlyPrice = jobPrice / hours;
							}
							total = total + jobPrice;
							hoursTotal = hoursTotal + hours;

							// The extra remark comes from the job's Note, else from the linked
							// occupation's Note; occupation access failures are ignored.
							if( !sourceDoc.getValue( "Note" ).isNull() ) {
								zusatzBem = sourceDoc.stringValue( "Note" );
							} else if( !sourceDoc.getValue( "Occupation" ).isNull() ) {

								try {
									Document occDoc = sourceDoc.followLink( "Occupation",
											false );
									if( !occDoc.getValue( "Note" ).isNull() ) {
										zusatzBem = occDoc.stringValue( "Note" );
									}
								} catch( DatastoreException ex ) {
									application.log( ex );
								} catch( AccessException ex ) {
								}
							}

						} else {
							description = lineDoc.stringValue( "Description" );
							unit = "Stk.";
							if( !lineDoc.getValue( "Hours" ).isNull() ) {
								hours = lineDoc.doubleValue( "Hours" );
							}
							if( !lineDoc.getValue( "Hours" ).isNull() ) {
								hours = lineDoc.doubleValue( "Hours" );
							}
							if( !lineDoc.getValue( "AmountExternal" ).isNull() ) {
								jobPrice = lineDoc.doubleValue( "AmountExternal" );
								if( lineDoc.hasValue( "AmountExternal2" )
										&& !lineDoc.getValue( "AmountExternal2" )
												.isNull() ) {
									jobPrice = lineDoc.doubleValue( "AmountExternal2" );
								}
							}

							if( hours > 0 ) {
								hourlyPrice = jobPrice / hours;
							}
							total = total + jobPrice;
						}

						String itemUnit = "";
						// Item sources add their Value.Unit caption for the ItemUnit column.
						if( ( sourceDoc != null ) && sourceDoc.getType().equals( "Item" ) ) {

							if( sourceDoc.hasValue( "Unit" )
									&& !sourceDoc.getValue( "Unit" ).isNull() ) {
								itemUnit = application.getCaption("Value.Unit",sourceDoc
										.stringValue( "Unit" ) );
							}
						}

						// The quantity is printed with money precision; for non-job lines
						// AnzahlTage repeats it and Tagessatz stays empty.
						String number = StringUtils.printPrecision( hours,
								printPrecisionMoney, currencyFormat );
						String numberDays = number;
						String dayRateString = "";

						if( ( sourceDoc != null ) && sourceDoc.getType().equals( "Job" ) ) {

							// For jobs, 16 hours at 8 per day gives 2 days, printed with
							// MANDAYS_PRECISION, and a 75 hourly price gives a 600 day rate times
							// the currency rate.
							double manDays = hours / workingHoursDay;
							numberDays = StringUtils.printPrecision( manDays, PrintOutUtils.MANDAYS_PRECISION,
									currencyFormat );

							double dayRate = ( hourlyPrice * workingHoursDay );
							dayRateString = StringUtils.printPrecision(
									dayRate * printCurrencyRate, printPrecisionMoney,
									currencyFormat );

						}

						// Each printed line writes one set of column values into the repeating
						// Positionen block; sum printing writes its single row further down
						// instead.
						if( !sumOnly ) {
							template.replacePosition( "Positionen", "Position", position );
							template.replacePosition( "Positionen", "Bezeichnung",
									description );
							template.replacePosition( "Positionen", "Anzahl", number );
							template.replacePosition( "Positionen", "AnzahlTage",
									numberDays );
							template.replacePosition( "Positionen", "Einheit", unit );

							template.replacePosition( "Positionen", "Preis/Einheit",
									StringUtils.printPrecision(
											hourlyPrice * printCurrencyRate,
											printPrecisionMoney, currencyFormat ) );

							template.replacePosition( "Positionen", "Tagessatz",
									dayRateString );

							template.replacePosition( "Positionen", "Gesamt-Betrag",
									StringUtils.printPrecision(
											jobPrice * printCurrencyRate,
											printPrecisionMoney, currencyFormat ) );

							template.replacePosition( "Positionen", "ArtNummer", " " );

							template.replacePosition( "Positionen", "ZusatzBemerkung",
									zusatzBem );

							template.replacePosition( "Positionen", "WHR", " " );

							template.replacePosition( "Positionen", "ItemUnit", itemUnit );

						}
					}
				}
			} else {
				PrintOutUtils.groupPositions( document, groupingMode, template,
						printCurrencyRate );
				total = document.doubleValue( "Amount" );
				if( document.hasValue( "Amount2" )
						&& !document.getValue( "Amount2" ).isNull() ) {
					total = document.doubleValue( "Amount2" );
				}
			}

			// Both responsible employees are handled only when the header has the
			// ResponsibleEmployee1 field. A found function gets a leading space, so "Lead" is
			// written as " Lead".
			if( document.hasValue( "ResponsibleEmployee1" ) ) {

				if( !document.getValue( "ResponsibleEmployee1" ).isNull() ) {

					DocumentLink resLink = document.documentLinkValue(
							"ResponsibleEmployee1" );
					resLink.setAccessControl( false );
					try {
						Document resDoc = application.getDocument( resLink );
						if( resDoc != null ) {
							String respName = "";
							String function = "";

							if( !resDoc.getValue( "FirstName" ).isNull() ) {
								respName = resDoc.stringValue( "FirstName" );
							}
							if( !resDoc.getValue( "Name" ).isNull() ) {
								respName = respName + " "
										+ resDoc.stringValue( "Name" );
							}
							String fct = new Employee( resDoc ).getFunction( confirmDate );
							if( !J.isEmpty( fct ) ) {
								function = function + " " + fct;
							}
							responsibleEmployee1 = respName;
							responsibleEmployeeFunction1 = function;
						}
					} catch( AccessException ex ) {
					} catch( DatastoreException ex ) {
						application.log( ex );
					}
				}

				if( !document.getValue( "ResponsibleEmployee2" ).isNull() ) {
					DocumentLink resLink = document.documentLinkValue(
							"ResponsibleEmployee2" );
					resLink.setAccessControl( false );
					try {
						Document resDoc = application.getDocument( resLink );
						if( resDoc != null ) {
							String respName = "";
							String function = "";

							if( !resDoc.getValue( "FirstName" ).isNull() ) {
								respName = resDoc.stringValue( "FirstName" );
							}
							if( !resDoc.getValue( "Name" ).isNull() ) {
								respName = respName + " "
										+ resDoc.stringValue( "Name" );
							}
							String fct = new Employee( resDoc ).getFunction( confirmDate );
							if( !J.isEmpty( fct ) ) {
								function = function + " " + fct;
							}

							responsibleEmployee2 = respName;
							responsibleEmployeeFunction2 = function;
						}
					} catch( AccessException ex ) {
					} catch( DatastoreException ex ) {
						application.log( ex );
					}
				}
			}

			// The sum row divides the total by hoursTotal: 2400 over 32 hours gives 75, a day rate
			// of 600 at 8 hours, and 4 days printed with money precision rather than the man-day
			// precision used per line.
			if( sumOnly ) {

				double price = 0;
				if( hoursTotal > 0 ) {
					price = total / hoursTotal;
				}

				template.replacePosition( "Positionen", "Position", "01" );
				template.replacePosition( "Positionen", "ArtNummer", " " );
				template.replacePosition( "Positionen", "Bezeichnung",
						"Summe der Leistungen" );
				template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( hoursTotal, printPrecisionMoney, currencyFormat ) );
				template.replacePosition( "Positionen", "AnzahlTage",StringUtils.printPrecision( hoursTotal / workingHoursDay, printPrecisionMoney, currencyFormat ) );
				template.replacePosition( "Positionen", "Preis/Einheit",
						StringUtils.printPrecision( price * printCurrencyRate,
								printPrecisionMoney, currencyFormat ) );

				template.replacePosition( "Positionen", "Tagessatz",
						StringUtils.printPrecision(
								( price * workingHoursDay * printCurrencyRate ),
								printPrecisionMoney, currencyFormat ) );

				template.replacePosition( "Positionen", "Gesamt-Betrag",
						StringUtils.printPrecision( total * printCurrencyRate,
								printPrecisionMoney, currencyFormat ) );
				template.replacePosition( "Positionen", "Einheit", " " );

				template.replacePosition( "Positionen", "ZusatzBemerkung", " " );

				template.replacePosition( "Positionen", "WHR", " " );

				template.replacePosition( "Positionen", "ItemUnit", " " );

			}

			// Hour and day totals are always written, also after grouping, where hoursTotal is 0.
			template.replace( "SummeAnzahl", StringUtils.printPrecision( hoursTotal, printPrecisionMoney, currencyFormat ) );

			template.replace( "SummeTage", StringUtils.printPrecision( hoursTotal / workingHoursDay, printPrecisionMoney, currencyFormat ) );

			// Without lines a blank row is written so the Positionen block is still filled; in sum
			// mode the summary row above already did this.
			if( lines.size() < 1 ) {

				if( !sumOnly ) {
					template.replacePosition( "Positionen", "Position", " " );
					template.replacePosition( "Positionen", "ArtNummer", " " );
					template.replacePosition( "Positionen", "Bezeichnung", " " );
					template.replacePosition( "Positionen", "Anzahl", " " );
					template.replacePosition( "Positionen", "AnzahlTage", " " );
					template.replacePosition( "Positionen", "Preis/Einheit", " " );
					template.replacePosition( "Positionen", "Tagessatz", " " );
					template.replacePosition( "Positionen", "Gesamt-Betrag", " " );
					template.replacePosition( "Positionen", "Einheit", " " );
					template.replacePosition( "Positionen", "ZusatzBemerkung", " " );
					template.replacePosition( "Positionen", "WHR", " " );
					template.replacePosition( "Positionen", "ItemUnit", " " );
				}

			}

			// The tax document is fetched without switching off access control, and failures go to
			// handleException, leaving the rate at 0.
			Document taxDocument = null;
			if( !document.getValue( "ValueAddedTax" ).isNull() ) {
				DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );

				try {
					taxDocument = application.getDocument( taxLink );
				} catch( AccessException ex ) {
					application.handleException( ex );
				} catch( DataNotFoundException ex ) {
					application.handleException( ex );
				}
			}

			// TaxAmount is a percentage: a total of 1000 at 19 gives gross 1190 and a charge of
			// 190, each times the currency rate. MwSt receives the raw percentage text.
			double vatAmount = 0;
			if( taxDocument != null ) {
				vatAmount = taxDocument.doubleValue( "TaxAmount" );
			}

			template.replace( "MwSt", ( new Value( vatAmount ) ).stringValue() );

			String netAmount = "";
			String vatCharge = "";
			String grosAmount = "";

			double net = total;
			netAmount = StringUtils.printPrecision( net * printCurrencyRate,
					printPrecisionMoney, currencyFormat );

			double gros = total * ( vatAmount + 100 ) / 100;
			grosAmount = StringUtils.printPrecision( gros * printCurrencyRate,
					printPrecisionMoney, currencyFormat );

			double diff = gros - net;
			vatCharge = StringUtils.printPrecision( diff * printCurrencyRate,
					printPrecisionMoney, currencyFormat );

			template.replace( "Nettobetrag", netAmount );
			template.replace( "Mehrwertsteueraufschlag", vatCharge );
			template.replace( "Bruttobetrag", grosAmount );

			template.replace( "Verantwortlicher1", responsibleEmployee1 );
			template.replace( "VerantwortlicherFunktion1", responsibleEmployeeFunction1 );
			template.replace( "Verantwortlicher2", responsibleEmployee2 );
			template.replace( "VerantwortlicherFunktion2", responsibleEmployeeFunction2 );

			template.replace( "Waehrung", symbol1 );

			String confOpenningText = settings.getOpeningTextConfirmation();
			String confClosingText = settings.getClosingTextConfirmation();

			template.replace( "BeginnText", confOpenningText );
			template.replace( "EndeText", confClosingText );

			template.replace( "ManagerNameTitel", managerNameTitle );
			template.replace( "ManagerName", managerName );
			template.replace( "ManagerVorname", managerFirstName );
			template.replace( "ManagerNachname", managerSurName );
			template.replace( "ManagerTelefon", managerTelephone );
			template.replace( "ManagerEmail", managerEmail );
			template.replace( "ManagerFunktion", managerFunction );

			// Aufgabe and Einsatzort are replaced only when set; the location also goes into the
			// travel text for included costs.
			if( project.hasValue( "TaskDefinition" )
					&& !project.getValue( "TaskDefinition" ).isNull() ) {
				template.replace( "Aufgabe",
						project.stringValue( "TaskDefinition" ) );
			}

			String einsatzOrt = "";
			if( project.hasValue( "Location" )
					&& !project.getValue( "Location" ).isNull() ) {
				einsatzOrt = project.stringValue( "Location" );

				template.replace( "Einsatzort", einsatzOrt );
			}

			String projectBegin = "";
			String projectEnd = "";

			// Planned begin and end dates are printed as their stored strings.
			if( project.hasValue( "ProjectBeginDatePlanning" )
					&& !project.get( "ProjectBeginDatePlanning" ).isNull() ) {
				projectBegin = project.stringValue( "ProjectBeginDatePlanning" );
			}

			if( project.hasValue( "ProjectEndDatePlanning" )
					&& !project.get( "ProjectEndDatePlanning" ).isNull() ) {
				projectEnd = project.stringValue( "ProjectEndDatePlanning" );
			}

			template.replace( "ProjektBeginn", projectBegin );
			template.replace( "ProjektEnde", projectEnd );

			// The travel cost text follows BillingType. Empty or BILLING_NONE gives the included
			// text naming the location, BILLING_ACCORDING_EFFORT gives the effort text, and
			// BILLING_FLAT gives the flat amount times the rate. Any other value leaves
			// Reisekosten unreplaced, and Reisezeiten is written only when TravelTimeBillable is
			// true.
			boolean reiseZeitenAbrechenbar = false;

			if( project.hasValue( "TravelTimeBillable" ) ) {
				reiseZeitenAbrechenbar = project.booleanValue( "TravelTimeBillable" );
			}
			String rkAbrechnung = "";
			if( project.hasValue( "BillingType" )
					&& !project.getValue( "BillingType" ).isNull() ) {
				rkAbrechnung = project.stringValue( "BillingType" );
			}
			double pauschalPreis = 0.0;
			if( project.hasValue( "BillingFlatAmount" )
					&& !project.getValue( "BillingFlatAmount" ).isNull() ) {
				pauschalPreis = project.doubleValue( "BillingFlatAmount" );
			}
			String rkAbrechnungKeine = "Für den Einsatzort " + einsatzOrt
					+ " sind bereits sämtliche Spesen und Reisekosten "
					+ "im Honorar enthalten. Sollten Reisen zu anderen Einsatzorten im Projektauftrag notwendig werden, "
					+ "so werden Reisezeiten mit dem halben Stundensatz und Reisekosten gemäß den steuerlichen Richtlinien "
					+ "zusätzlich in Rechnung gestellt.\n";
			String rkAbrechnungAufwand = "Anfallende Reisekosten werden mit dem tatsächlichen Aufwand zusätzlich in Rechnung gestellt.";
			String rkAbrechnungPasch = "An fallende Reisekosten werden pauschal in Höhe von "
					+ StringUtils.printPrecision( pauschalPreis * printCurrencyRate,
							printPrecisionMoney, currencyFormat ) + " abgerechnet.";
			String reiseZeiten = "Reisezeiten werden mit dem halben Stundensatz zusätzlich in Rechnung gestellt.";

			if( rkAbrechnung.equals( TravelUtils.BILLING_NONE )
					|| rkAbrechnung.equals( "" ) ) {
				template.replace( "Reisekosten", rkAbrechnungKeine );
			} else {
				if( rkAbrechnung.equals( TravelUtils.BILLING_ACCORDING_EFFORT ) ) {
					template.replace( "Reisekosten", rkAbrechnungAufwand );
				} else if( rkAbrechnung.equals( TravelUtils.BILLING_FLAT ) ) {
					template.replace( "Reisekosten", rkAbrechnungPasch );
				}
			}
			if( reiseZeitenAbrechenbar ) {
				template.replace( "Reisezeiten", reiseZeiten );
			}

			// Employees counted from the document fill AnzahlMitarbeiter and a comma list that
			// keeps a trailing separator, for example "A, B, ".
			Set<Document> employees = OfferPrintOut.countEmployeesInvolved(
					document );
			template.replace( "AnzahlMitarbeiter", "" + employees.size() );

			String en = "";

			for( Document empDoc : employees ) {
				en = en + empDoc.getDisplayName() + ", ";

				String anredeMA = "";
				String vorname = "";
				String surname = "";

				if( !empDoc.getValue( "Gender" ).isNull()
						&& !J.equal( empDoc.stringValue( "Gender" ), "None" ) ) {
					anredeMA = application.getCaption("Value.Gender",
							empDoc.stringValue( "Gender" ) ) + " ";
				}

				if( empDoc.hasValue( "FirstName" )
						&& !empDoc.get( "FirstName" ).isNull() ) {
					vorname = empDoc.stringValue( "FirstName" );
				}

				if( empDoc.hasValue( "Name" ) && !empDoc.get( "Name" ).isNull() ) {
					surname = " " + empDoc.stringValue( "Name" );
				}

				// Each employee adds one row to the Mitarbeiter block, with the surname carrying a
				// leading space; without employees one empty row is written.
				template.replacePosition( "Mitarbeiter", "TeamAnrede", anredeMA );
				template.replacePosition( "Mitarbeiter", "TeamVorname", vorname );
				template.replacePosition( "Mitarbeiter", "TeamName", surname );
			}
			if( employees.size() < 1 ) {
				template.replacePosition( "Mitarbeiter", "TeamAnrede", "" );
				template.replacePosition( "Mitarbeiter", "TeamVorname", "" );
				template.replacePosition( "Mitarbeiter", "TeamName", "" );
			}

			template.replace( "NamenMitarbeiter", en );

			// A confirmation address writes Strasse, PLZ, Ort, Land and Kunde again with its own
			// values and adds Hauspostcode. Any exception here is only logged.
			if( document.hasValue( "ConfirmationAddress" )
					&& !document.getValue( "ConfirmationAddress" ).isNull() ) {
				try {
					Document addressDoc = document.followLink( "ConfirmationAddress",
							false );
					if( addressDoc != null ) {
						if( !addressDoc.getValue( "Street" ).isNull() ) {
							template.replace( "Strasse", addressDoc.stringValue( "Street" ) );
						}

						if( !addressDoc.getValue( "PostalCode" ).isNull() ) {
							template.replace( "PLZ",
									addressDoc.stringValue( "PostalCode" ) );
						}

						if( !addressDoc.getValue( "City" ).isNull() ) {
							template.replace( "Ort", addressDoc.stringValue( "City" ) );
						}

						if( !addressDoc.getValue( "Country" ).isNull() ) {
							template.replace( "Land", addressDoc.stringValue( "Country" ) );
						}

						if( !addressDoc.getValue( "OtherCustomerName" ).isNull() ) {
							template.replace( "Kunde",
									addressDoc.stringValue( "OtherCustomerName" ) );
						}

						if( !addressDoc.getValue( "AddressCode" ).isNull() ) {
							template.replace( "Hauspostcode",
									addressDoc.stringValue( "AddressCode" ) );
						}
					}

				} catch( Exception ex ) {
					application.log( ex );
				}
			}

			// The file name is the "Printing"/"Confirmation" caption unless office output is
			// enabled in the settings and a confirmation file pattern is set. In that case it is
			// derived from the pattern with a context for this document, even when this run falls
			// back to RTF.
			PrintingContext.Type type = PrintingContext.Type.Confirmation;

			String pattern = null;
			if( settings.getEnableOpenOffice() ) {
				pattern = settings.getFilePatternConfirmation();
			}

			String outputName = application.getCaption( "Printing", "Confirmation" );
			if( StringUtils.isNotEmpty( pattern ) ) {
				PrintingContext context = new PrintingContext( application, type,
						document );
				outputName = PrintOutUtils.getFileName( pattern, context );
			}

			// The file goes into the invoice path with an "rtf" extension, which the office path
			// replaces with the extension of its output format.
			EasyFile printFile = new EasyFile( new File( projectile.getInvoicePath() ),
					outputName, "rtf" );

			String fileServlet = FileUtils.getUrlBase( application, true );

			boolean realtechVersion = false;

			// When the header template's ConfirmationStatus field has BlockAccess set to true,
			// headers with an offer are named "Auftragsbestaetigung_PT<project number>_<offer
			// description>_<offer date>".
			DocumentTemplate conTempl = application.getTemplate( "ConfirmationHeader" );
			Value blockAccess = conTempl.getField( "ConfirmationStatus" )
					.getProperty( "BlockAccess" );
			if( blockAccess != null ) {
				if( blockAccess.booleanValue() ) {
					realtechVersion = true;
				}
			}

			if( realtechVersion ) {
				String date = "";
				Document offerHeader = null;
				if( !document.getValue( "OriginalOffer" ).isNull() ) {
					try {
						offerHeader = document.followLink( "OriginalOffer", false );
					} catch( DatastoreException ex ) {
					} catch( AccessException ex ) {
					}
					if( offerHeader != null
							&& !offerHeader.getValue( "OfferDate" ).isNull() ) {
						DateTime temp = offerHeader.dateValue( "OfferDate" );

						// offer date formatted as yyyy-MM-dd for the file name
						int day = temp.get( java.util.Calendar.DATE );
						int month = temp.get( java.util.Calendar.MONTH );
						String dayStr = "" + day;
						if( day < 10 ) {
							dayStr = "0" + dayStr;
						}
						String monthStr = "" + ( month + 1 );

						if( month < 9 ) {
							monthStr = "0" + monthStr;
						}
						date = "" + temp.get( java.util.Calendar.YEAR ) + "-" + monthStr + "-"
								+ dayStr;
					}
					printFile.setNameNoExt( "Auftragsbestaetigung_PT" + projectNumber
							+ "_" + offerDescription + "_" + date );
				}
			}

			// Script-based replacements run after all built-in placeholders have been set and just
			// before output.
			PrintOutUtils.replaceFromScript( document, template, null );

			if( useOpenOffice ) {

				// A confirmation-specific output format takes precedence over the general one, and
				// the file extension follows the chosen format.
				OOFilters.Format outputFormat;
				if( settings.getOutputFormatConfirmation() != null ) {
					outputFormat = settings.getOutputFormatConfirmation();
				} else {
					outputFormat = settings.getOutputFormat();
				}
				printFile.setExtension( OOFilters.getExtension( outputFormat ) );

				// Queued printing is enabled by the system property bsm.openoffice.queue and is
				// off by default.
				boolean useQueue = Value.toBoolean( System.getProperty(
						"bsm.openoffice.queue", "false" ) );

				if( useQueue ) {

					// The user's language is captured for the task before the application switches
					// to DefaultLanguage; this method does not switch it back.
					final String language = application.getLanguage();
					final String defaultLanguage = (String)application.getData(
							"DefaultLanguage" );
					if( defaultLanguage != null ) {
						application.setLanguage( defaultLanguage );
					}

					// Carries the finishing work into the queue: perform runs printFinished, while
					// unlink and link detach the project from its datastore and reattach it to the
					// store of the same name in the application given.
					class AfterPrintExecution implements AfterExecutionAction {

						private TemplateReplacer template;
						private EasyFile printFile;
						private PrintingSettings settings;
						private Document project;

						public AfterPrintExecution(
							TemplateReplacer template,
							EasyFile printFile,
							PrintingSettings settings,
							Document project ) {
							this.template = template;
							this.printFile = printFile;
							this.settings = settings;
							this.project = project;
						}

						@Override
						public void perform( Application application ) {
							printFinished( application, template, printFile, settings, project );
						}

						@Override
						public void unlink() {
							project.unlink();
						}

						@Override
						public void link( Application application ) {
							project.link( application.getDatastore(
									project.getDatastoreName() ) );
						}

					};

					AfterExecutionAction afterExecutionAction = new AfterPrintExecution(
							template, printFile, settings, project );

					// Shows the produced file through showResult once the queue presents its
					// result.
					class PresentPrintResult extends SimplePresentResultAction {

						private static final long serialVersionUID = 1L;
						private EasyFile printFile;

						public PresentPrintResult( EasyFile printFile ) {
							super( Loc.untranslated( "Print CreditNote" ) );
							this.printFile = printFile;
						}

						public void perform( Application application ) {
							showResult( application, printFile );
						}
					};

					PresentResultAction presentResultAction = new PresentPrintResult(
							printFile );

					// The task receives client and user ids, both callbacks, the filled replacer,
					// the office template, the target file, the output format and the captured
					// language.
					PrintTask printTask = new PrintTask( application.getClientId(),
							application.getUserId(), afterExecutionAction,
							presentResultAction, template, openOfficeTemplate, printFile,
							outputFormat, language, false );

					try {
						// The cast assumes a web based application; any exception, including a
						// failed cast, is shown to the user instead of being thrown.
						QueueUtils.performTask( (WebBasedApplication)application, printTask,
								new Execution() );
					} catch( Exception ex ) {
						application.show( ex );
					}

				} else {

					// Without the queue, the office merge runs at once on a pooled connection, and
					// then the file is finished and offered for download.
					OOConnectionPool connectionPool = application
							.getComponentOfType( OOConnectionPool.class );

					TemplateProcessor ooTemplate = new TemplateProcessor();
					ooTemplate.replace( application, connectionPool, template,
							openOfficeTemplate, printFile, outputFormat );

					printFinished( application, template, printFile, settings, project );
					showResult( application, printFile );
				}

			} else {
				// RTF output writes to the file's absolute path with a download URL below
				// $invoices/, then finishes and shows the file.
				template.print( printFile.getFile().getAbsolutePath(),
						fileServlet + "?f=$invoices/" + printFile.getFileName() );

				printFinished( application, template, printFile, settings, project );
				showResult( application, printFile );
			}

		}

	}

	/**
	 * Offers the written file, which lies in the invoice path, for download from "$invoices/" in a
	 * new window.
	 */
	private static void showResult( Application application, EasyFile printFile ) {
		DownloadableFileset fileset = new DownloadableFileset( "$invoices/",
				application, false );
		String fileName = printFile.getFileName();
		fileset.add( fileName );

		FilesetView filesetView = new FilesetView( application, "Confirmation",
				fileset, "_new" );
		application.show( filesetView );

	}

	/**
	 * Finalizes the replacer and, when an offer folder name is configured, copies the output into
	 * that subfolder of the project's Flyer folder under the user's name. Failures during the copy
	 * are only logged, so the print itself still counts as done.
	 */
	private static void printFinished(
		Application application,
		TemplateReplacer template,
		EasyFile printFile,
		PrintingSettings settings,
		Document project ) {
		template.finalize();


		String offerFolderName = settings.getOfferFolder();
		if( !offerFolderName.trim().equals( "" ) ) {
			try {
				Flyer flyer = (Flyer)application.getModule( "Flyer" );
				if( flyer != null ) {
					Folder folder = flyer.getFolder( project );
					if( folder != null ) {
						if( folder.getFolders( false ) != null ) {
							Folder offerFolder = folder.getFolder( offerFolderName, true );
							offerFolder.addFile( printFile.getFileName(),
									new FileInputStream( printFile.getFile() ),
									application.getUser(), null );
						}
					}
				}
			} catch( Exception ex ) {
				application.log( ex );
			}
		}
	}

	/**
	 * Opens the template designer for the view's document. Templates are looked up without
	 * checking whether office output is enabled; with none found nothing happens, with one it
	 * opens directly and with several the user chooses. The attached PrintAction prints unsummed
	 * with "Undefined" grouping.
	 */
	public static void designTemplate(
		Application application,
		Projectile projectile,
		View view )
			throws Exception {
		Document document = view.getDocument();

		PrintingSettings settings = projectile.getPrintingSettings();

		List<File> templates = Collections.emptyList();
		String templateName = settings.getOOConfirmationTemplate();
		templates = PrintOutUtils.findTemplates( new File( Fullname.fullname(
				settings.getOOTemplateDir() ) ), templateName, document );

		PrintAction printAction = new PrintAction( application, projectile, settings,
				document, false, "Undefined" );
		DesignAction designTemplate = new DesignAction( application, view, printAction,
				templateName );

		if( templates.size() == 1 ) {
			designTemplate.call( templates.get( 0 ) );
		} else if( templates.size() > 1 ) {
			PrintOutUtils.selectOfficeTemplate( view, templates, designTemplate );
		}
	}

	/**
	 * Callback that opens the designer for the chosen template, passing the print action and the
	 * base template name so the designer can print and tell template variants apart.
	 */
	static class DesignAction implements TemplateSelectedCallback {

		private Application application;
		private View view;
		private TemplateSelectedCallback printAction;
		private String baseTemplateName;

		public DesignAction(
			Application application,
			View view,
			TemplateSelectedCallback printAction,
			String baseTemplateName ) {
			this.application = application;
			this.view = view;
			this.printAction = printAction;
			this.baseTemplateName = baseTemplateName;
		}

		@Override
		public void call( File selectedTemplate ) throws Exception {
			// The action string sends "actionEvent:PrintConfirmation" back to the view when
			// printing is triggered from the designer.
			application.show( new TemplateDesigning( application, view,
					"actionEvent:" + STANDARD_PRINT_ACTION, selectedTemplate, printAction,
					baseTemplateName ) );
		}

	}

}
