package de.norvovex.project.printing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

public class InvoicePrintOut {

	public static Set<String> standardPrintActions = new HashSet<String>();
	public static Set<String> specialPrintActions  = new HashSet<String>();

	/**
	 * For each previous invoice we write a line in the output text.
	 * The line contains
	 * <ul>
	 *   <li> A position number
	 *   <li> The invoice number 
	 *   <li> The name of the invoice
	 *   <li> The date of the invoice
	 *   <li> The net amount of the invoice
	 *   <li> The tax amount
	 *   <li> The total amount
	 *   <li> and the percentage of the invoice
	 * </ul>
	 */
	public static void writeClosingInvoiceData( TemplateReplacer template, Document document, double projectCurrencyRate, DecimalFormat currencyFormat ) {

		Application application = document.getApplication();

		double totalFixedPriceNet  = InvoiceHeader.getProjectBudget( document );
		double totalFixedPriceGros = 0;
		double totalFixedPriceVat  = 0;
		
		double confirmationAmountNet  = InvoiceHeader.getConfirmationAmount( document );
		double confirmationAmountGros = 0;
		double confirmationAmountVat  = 0;

		DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
		taxLink.setAccessControl( false );
		Document taxDocument = null;

		try { 
			taxDocument = application.getDocument( taxLink );
		} catch( AccessException e ) {
			application.log( e ) ;
		} catch( DataNotFoundException e ) {
			application.log( e );
		}		

		double tax = 0;
		
		if ( taxDocument != null ) {
			tax = taxDocument.doubleValue( "TaxAmount" );
		}

		// Gross is net scaled by the tax rate in percent: a net of 1000 at 19 gives 1000 * 119 /
		// 100 = 1190, so VAT is 190. When the tax document cannot be loaded, tax stays 0 and gross
		// equals net.
		totalFixedPriceGros = totalFixedPriceNet * ( ( 100.0 + tax ) / 100.0 ); 
		totalFixedPriceVat = totalFixedPriceGros - totalFixedPriceNet;

		// The totals here are converted with projectCurrencyRate, but the per-invoice lines and
		// the sums further down are printed without it.
		template.replace( "Nettobetrag", StringUtils.printPrecision( totalFixedPriceNet * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( totalFixedPriceVat * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "Gesamtbetrag", StringUtils.printPrecision( totalFixedPriceGros * projectCurrencyRate, 2, currencyFormat ) );

		// make calculation for confirmation fees
		confirmationAmountGros = confirmationAmountNet * ( ( 100.0 + tax ) / 100.0 ); 
		confirmationAmountVat  = confirmationAmountGros - confirmationAmountNet;
		
		template.replace( "AuftragNettobetrag", StringUtils.printPrecision( confirmationAmountNet * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "AuftragMehrwertsteueraufschlag", StringUtils.printPrecision( confirmationAmountVat * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "AuftragGesamtbetrag", StringUtils.printPrecision( confirmationAmountGros * projectCurrencyRate, 2, currencyFormat ) );

		double sumNet  = 0;
		double sumVat  = 0;
		double sumGros = 0;		

		double restPercent = 100;

		// Previous invoices are billed invoices of the same project, excluding this one, in
		// ascending invoice-date order.
		CollectionDocument previousInvoices = getPreviousInvoices( document );

		for( int i = 0; i < previousInvoices.getCollection().size(); i++ ) {

			Document prevInvoice       = previousInvoices.getDocument( i );

			String position          = "" + ( i + 1 );
			// Pads positions 1 to 9 to two digits ("01" to "09"); from the tenth invoice on the
			// number is printed as is.
			if ( i < 9 ) {
				position = "0" + position;
			}
			String invoiceNumber     = prevInvoice.stringValue( "Invoice" );
			String invoiceDescription = "";
			if ( !prevInvoice.getValue( "Description" ).isNull() ) {
				invoiceDescription = prevInvoice.stringValue( "Description" );
			}
			String invoiceDate       = "";
			if ( !prevInvoice.getValue( "InvoiceDate" ).isNull() ) {
				invoiceDate = prevInvoice.stringValue( "InvoiceDate" );
			}

			double netAmount = prevInvoice.doubleValue( "InvoiceAmount" );			
			double grosAmount  = prevInvoice.doubleValue( "InvoiceTotal" );
			double vatAmount = grosAmount - netAmount;
			double percent = 0;
			if ( !prevInvoice.getValue( "Percent" ).isNull() ) {
				percent = prevInvoice.doubleValue( "Percent" );
			} else if ( totalFixedPriceNet != 0 ) {
				percent = ( netAmount / totalFixedPriceNet ) * 100;
			}

			// The remaining percentage can turn negative when previous invoices add up to more
			// than 100.
			restPercent -= percent;

			// sum up the previous invoices
			sumNet  += netAmount;
			sumVat  += vatAmount;
			sumGros += grosAmount;

			String net  = StringUtils.printPrecision( netAmount , 2, currencyFormat );
			String vat  = StringUtils.printPrecision( vatAmount, 2, currencyFormat );
			String gros = StringUtils.printPrecision( grosAmount, 2, currencyFormat );
			String perc = StringUtils.printPrecision( percent, 2, currencyFormat );

			// Each call fills one field of the current row in the "Anzahlungen" position block.
			// All eight fields are written once for every previous invoice.
			template.replacePosition( "Anzahlungen", "APosition"     , position );
			template.replacePosition( "Anzahlungen", "ARechnung"     , invoiceNumber );
			template.replacePosition( "Anzahlungen", "ARechnungsName", invoiceDescription );
			template.replacePosition( "Anzahlungen", "ADatum"        , invoiceDate );
			template.replacePosition( "Anzahlungen", "ANetto"        , net );
			template.replacePosition( "Anzahlungen", "AUmSt"         , vat );
			template.replacePosition( "Anzahlungen", "ABrutto"       , gros );
			template.replacePosition( "Anzahlungen", "AProzent"      , perc );

		}

		template.replace( "SummeNetto", StringUtils.printPrecision( sumNet, 2, currencyFormat ) );
		template.replace( "SummeUmSt", StringUtils.printPrecision( sumVat, 2, currencyFormat ) );
		template.replace( "SummeBrutto", StringUtils.printPrecision( sumGros, 2, currencyFormat ) );
		// The remaining amounts are the budget or the confirmation amount minus everything already
		// billed. They can be negative.
		template.replace( "SummeRestNetto", StringUtils.printPrecision( totalFixedPriceNet - sumNet, 2, currencyFormat ) );
		template.replace( "SummeRestMwSt", StringUtils.printPrecision( totalFixedPriceVat - sumVat, 2, currencyFormat ) );
		template.replace( "SummeRest", StringUtils.printPrecision( totalFixedPriceGros - sumGros, 2, currencyFormat ) );

		template.replace( "AuftragSummeRestNetto", StringUtils.printPrecision( confirmationAmountNet - sumNet, 2, currencyFormat ) );
		template.replace( "AuftragSummeRestMwSt", StringUtils.printPrecision( confirmationAmountVat - sumVat, 2, currencyFormat ) );
		template.replace( "AuftragSummeRest", StringUtils.printPrecision( confirmationAmountGros - sumGros, 2, currencyFormat ) );

		template.replace( "AbschlussProzent", StringUtils.printPrecision( restPercent, 2, currencyFormat ) );

	}

	/**
	 * Matches every billed invoice of the project except the given one, whatever its date, so
	 * invoices dated later than this one are included too.
	 */
	protected static CollectionDocument getPreviousInvoices( Document document ) {

		Application application  = document.getApplication();

		Query query = new Query();

		query.setDocumentType( "InvoiceHeader" );
		query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
		query.add( Query.exp( "Invoice", "!=", document.getValue( "Invoice" ) ) );
		query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
		Sorting sorting = new Sorting( application );
		sorting.sort( "InvoiceDate", true );
		query.setSorting( sorting );

		return application.performQuery( query );

	}	

	/**
	 * Same as getPreviousInvoices, but limited to invoices dated on or before this invoice's date.
	 */
	protected static CollectionDocument getPreviousPartialInvoices( Document document ) {

		Application application  = document.getApplication();

		Query query = new Query();

		query.setDocumentType( "InvoiceHeader" );
		query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
		query.add( Query.exp( "Invoice", "!=", document.getValue( "Invoice" ) ) );
		query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
		query.add( Query.exp( "InvoiceDate", "<=", document.getValue( "InvoiceDate" ) ) );
		Sorting sorting = new Sorting( application );
		sorting.sort( "InvoiceDate", true );
		query.setSorting( sorting );

		return application.performQuery( query );
	}

	/**
	 * Returns true if at least one invoice line sourced from a Job differs from its recomputed
	 * external price (hourly price times hours) by more than the scaled tolerance. Lines or jobs
	 * that cannot be loaded are logged and skipped.
	 */
	public static boolean jobPositionAltered( Application application, Document invoice, ComputationCache recalculateCache ) {

		// Default rounding tolerance; replaced by a non-null "RoundingTolerance" value from the
		// "Projectile" customization when one exists.
		double checkDiff  = 0.02;
		boolean positionAltered = false;
		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
		Document config = projectile.getCustomization( "Projectile" );
		if ( config != null && config.hasValue( "RoundingTolerance" ) && ( !config.getValue( "RoundingTolerance" ).isNull() ) ) {
			checkDiff = config.doubleValue( "RoundingTolerance" );
		}

		// Invoices without a date are priced at the current local time, so the result for an
		// undated invoice can change from day to day.
		DateTime invoiceDate = application.getLocalTime().now();
		if ( !invoice.getValue( "InvoiceDate" ).isNull() ) {
			invoiceDate = invoice.dateTimeValue( "InvoiceDate" );
		}

		ValueList invoiceLines = invoice.collectionValue( "InvoiceLines" );
		for ( int i = 0; i < invoiceLines.size(); i++ ) {
			Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );

			DocumentLink link = lineKey.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try {
				invoiceLineDoc = application.getDocument( link );
			} catch( DatastoreException e ) {
				application.log( e );
			} catch( AccessException e ) {
				application.log( e );
			}
			if ( ( invoiceLineDoc != null ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
				sourceLink.setAccessControl( false );
				if ( sourceLink.getType().equals( "Job" ) ) {
					Document jobDoc = null;
					try {
						jobDoc = application.getDocument( sourceLink );
					} catch( DatastoreException e ) {
						application.log( e );
					} catch( AccessException e ) {
						application.log( e );
					}
					if ( jobDoc != null ) {
						double hours = invoiceLineDoc.doubleValue( "Hours" );
						// Lines with zero or negative hours are skipped and never mark the invoice
						// as altered.
						if ( hours > 0 ) {
							double hourlyPriceExternal = 0;
							try {
								// If pricing fails the price stays 0, so any line with a nonzero
								// external amount is then compared against zero.
								hourlyPriceExternal = ExternalJobPricing.getExternalPrice( jobDoc, projectile.getSettings(), invoiceDate, recalculateCache, false );
							} catch( DatastoreException e ) {
								application.log( e );
							}
							double amountExternal = invoiceLineDoc.doubleValue( "AmountExternal" );
							double checkAmount = hourlyPriceExternal * hours;
							double diff = Math.abs( checkAmount - amountExternal );
							// scale the difference before comparing it with the rounding tolerance
							diff = diff * 0.2;
							if ( diff > checkDiff ) {
								positionAltered = true;
							}							
						}
					}
				}
			}

		}
		return positionAltered;
	}	

	/**
	 * Returns the contract number or the empty String if there is none.
	 */
	public static String getContractNumber( Document invoiceHeader ) {

		String contractNumber = "";

		if ( invoiceHeader == null ) {
			return contractNumber;
		}

		Application application = invoiceHeader.getApplication();

		// find out if this is a contract invoice:
		ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
		if ( invoiceLines.size() > 0 ) {
			// look only at the first InvoiceLine. If it's part of a contract then everything is:
			Value lineValue = invoiceLines.get( 0 );

			DocumentLink link = lineValue.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try {
				invoiceLineDoc = application.getDocument( link );
			} catch( DatastoreException e ) {
				application.log( e );
			} catch( AccessException e ) {
				application.log( e );
			}

			if ( ( invoiceLineDoc != null ) && ( invoiceLineDoc.hasValue( "Source" ) ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
				if ( sourceLink != null ) {
					sourceLink.setAccessControl( false );	
				}

				Document sourceDoc = null;

				try {
					sourceDoc = application.getDocument( sourceLink );
				} catch( DatastoreException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}
				if ( sourceDoc != null ) {												
					if ( sourceDoc.getType().equals( "ContractPosition" ) ) {		
						if ( sourceDoc.hasValue( "Contract" ) ) {
							if ( !sourceDoc.getValue( "Contract" ).isNull() ) {
								DocumentLink contractLink = sourceDoc.documentLinkValue( "Contract" );
								contractLink.setAccessControl( false );
								try {
									contractNumber = Links.getFirstKey( application, contractLink );
								} catch( DataNotFoundException e ) {
									application.log( e );
								}
							}
						}
					}
					else if ( sourceDoc.getType().equals( "Contract" ) ) {
						// if this happened then the InvoiceLine has been directly applied to the Contract as source
						if ( sourceDoc.hasValue( "Contract" ) ) {
							if ( !sourceDoc.getValue( "Contract" ).isNull() ) {
								contractNumber = sourceDoc.stringValue( "Contract" );
							}
						}
					}
				}
			}

		}

		return contractNumber;
	}

	/**
	 * Returns the contract document or null if there is none.
	 */
	public static Document getContract( Document invoiceHeader ) {

		Document contractDoc = null;

		if ( invoiceHeader == null ) {
			return contractDoc;
		}

		Application application = invoiceHeader.getApplication();

		// find out if this is a contract invoice:
		ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
		if ( invoiceLines.size() > 0 ) {
			// look only at the first InvoiceLine. If it's part of a contract then everything is:
			Value lineValue = invoiceLines.get( 0 );

			DocumentLink link = lineValue.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try {
				invoiceLineDoc = application.getDocument( link );
			} catch( DatastoreException e ) {
				application.log( e );
			} catch( AccessException e ) {
				application.log( e );
			}

			if ( ( invoiceLineDoc != null ) && ( invoiceLineDoc.hasValue( "Source" ) ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
				if ( sourceLink != null ) {
					sourceLink.setAccessControl( false );	
				}

				Document sourceDoc = null;

				try {
					sourceDoc = application.getDocument( sourceLink );
				} catch( DatastoreException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}
				if ( sourceDoc != null ) {												
					if ( sourceDoc.getType().equals( "ContractPosition" ) ) {		
						if ( sourceDoc.hasValue( "Contract" ) ) {
							if ( !sourceDoc.getValue( "Contract" ).isNull() ) {
								DocumentLink contractLink = sourceDoc.documentLinkValue( "Contract" );
								contractLink.setAccessControl( false );
								try {
									contractDoc = application.getDocument( contractLink );
								} catch( DatastoreException e ) {
									application.log( e );
								} catch( AccessException e ) {									
								}
							}
						}
					}
					else if ( sourceDoc.getType().equals( "Contract" ) ) {
						// if this happened then the InvoiceLine has been directly applied to the Contract as source
						contractDoc = sourceDoc;
					}
				}
			}

		}

		return contractDoc;
	}

	/**
	 * Calculates the letter for a number. I. e. 0 gives A, 1 gives B, etc.
	 */
	public static String letterForNumber( int i ) {
		String letter = "";

		// 65 is 'A'. The modulo wraps 26 back to 'A', so 27 gives 'B'. A negative i gives a
		// remainder below zero and so a character before 'A'.
		int j = ( i % 26 ) + 65; // assigned number (for letter) starts A = 65

		char[] c = { (char) j };
		letter = new String( c );

		return letter;
	}

	/**
	 * @return Returns true if the given action command is one of the print invoices actions,
	 * i.e. either "Print" or one of the registered standard or special print actions.
	 */
	public static boolean isPrintInvoiceAction( final String actionCommand ) {
		// actionCommand must not be null, since equals is called on it.
		return actionCommand.equals( "Print" ) || standardPrintActions.contains( actionCommand ) || specialPrintActions.contains( actionCommand );
	}

	/**
	 * @return The action command for print action, depending on the template in design mode.
	 * It defaults to {@code Print}.
	 */
	public static String getPrintActionCommand( final Application application, final String designActionCommand ) {

		DocumentTemplate template = application.getTemplate( "Default", "InvoiceHeader" );

		String propertyName = "Action_PrintInvoice";
		// Credit and delivery-note templates read their own template property. The credit check
		// comes first, so a command containing both names maps to the credit action.
		if ( 0 <= designActionCommand.indexOf( "CreditTemplate" ) ) {
			propertyName = "Action_PrintCredit";
		}
		else if ( 0 <= designActionCommand.indexOf( "DeliveryNoteTemplate" ) ) {
			propertyName = "Action_PrintDeliveryNote";
		}
		
		Value action = template.getProperty( propertyName );

		// Only property values starting with "actionEvent:" give a custom command; the text after
		// that prefix is returned, and any other value falls back to "Print".
		if ( J.notNull( action ) && action.stringValue().startsWith( "actionEvent:" ) ) {
			return J.after( action.stringValue(), "actionEvent:" );
		} else {
			return "Print";
		}

	}

	/**
	 * Chooses the template file. Contract billing (BillingPeriod "Service") takes precedence over
	 * a non-German customer language. Within each group a TemplateType starting with "Consulting"
	 * or "Vertrieb" selects the matching variant. Without a project, or without a TemplateType
	 * value, the default template is kept.
	 */
	public static String getTemplate( Document invoice, PrintingSettings settings ) {

		InvoiceHeader invUtil = new InvoiceHeader( invoice );
		Document project = invUtil.getProjectDocument();

		boolean consult = false;
		boolean vertrieb = false;
		boolean english = false;
		boolean contract = false;

		String openOfficeTemplateFileName = settings.getOOInvoiceTemplate();

		if ( project != null ) {

			Project projectUtil = new Project( project );
			Document customer = projectUtil.getCustomer();

			if ( project.hasValue( "TemplateType" ) ) {

				if ( ( !invoice.getValue( "BillingPeriod" ).isNull() ) && ( invoice.stringValue( "BillingPeriod" ).equals( "Service" ) ) ) {
					contract = true;
				}
				if ( !project.getValue( "TemplateType" ).isNull() ) {

					if ( customer != null && customer.hasValue( "Language" ) ) {
						// A customer that has a Language field but no value is treated as German.
						String language = "German";
						if ( !customer.getValue( "Language" ).isNull() ) {
							language = customer.stringValue( "Language" );
						}

						if ( !language.equals( "German" ) ) {
							english = true;
						}
					}

					String temp = project.stringValue( "TemplateType" );
					if ( temp.startsWith( "Vertrieb" ) ) {
						vertrieb = true;
					} else if ( temp.startsWith( "Consulting" ) ) {
						consult = true;
					}
					// The plain Consulting or Vertrieb template is used only when the invoice is
					// neither a contract invoice nor for a non-German customer.
					if ( !( contract || english ) ) {

						if ( consult ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_CONS();
						} else if ( vertrieb ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_VERT();
						}

					} else {
						if ( contract ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Contract();
							if ( consult ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Contract_CONS();
							} else if ( vertrieb ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Contract_VERT();
							}
						} else if ( english ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Engl();
							if ( consult ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Engl_CONS();
							} else if ( vertrieb ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Engl_VERT();
							}
						}
					} // endif contract or english

				}
			}
		}

		return openOfficeTemplateFileName;

	}

	/**
	 * Callback that prints the invoice with the template chosen by the user.
	 */
	static class PrintAction implements TemplateSelectedCallback {

		private View view;
		private Application application;
		private Projectile projectile;
		private PrintingSettings settings;
		private Document document;
		private String actionCommand;
		private boolean useSelectionDialog = false;

		public String getActionCommand() {
			return actionCommand;
		}

		public void useSelectionDialog( boolean useSelectionDialog ) {
			this.useSelectionDialog = useSelectionDialog;
		}

		public PrintAction( View view, Application application, Projectile projectile, PrintingSettings settings, Document document, String actionCommand ) {
			this.view = view;
			this.application = application;
			this.projectile = projectile;
			this.settings = settings;
			this.document = document;
			this.actionCommand = actionCommand;
		}

		@Override
		public void call( File selectedTemplate ) throws LockException {
			InvoicePrintOut.printInvoiceImpl( view, application, projectile, settings, document, actionCommand, selectedTemplate, useSelectionDialog );
		}
	}
}
