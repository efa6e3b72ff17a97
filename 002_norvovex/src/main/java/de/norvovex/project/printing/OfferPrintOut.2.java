package de.norvovex.project.printing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;
import de.norvovex.views.offer.PrintEffort_Realtech;
import de.norvovex.views.offer.PrintOffer_HOB;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_Lauer;
import de.norvovex.views.offer.PrintOffer_NetCologne;
import de.norvovex.views.offer.PrintOffer_OEW;
import de.norvovex.views.offer.PrintOffer_Previon;
import de.norvovex.views.offer.PrintOffer_Sigma;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class OfferPrintOut {

	public static void writeData( TemplateReplacer printOut, Document offer,
			byte orderType, String groupingMode, boolean isOpenOffice ) {

		Application app = offer.getApplication();
		Projectile p = (Projectile) app.getComponentOfType(Projectile.class);
		PrintingSettings ppSettings = p.getPrintingSettings();
		DecimalFormat decForm = ppSettings.createDecimalFormat();
		Document desk = p.getCustomization( "Projectile" );

		OfferHeader invUtil = new OfferHeader( offer );
		CollectionDocument positions = invUtil.getLines();

		int digits = 2;

		SystemDocument systemDocument = p.getSystemDocument();
		String lineBreak = "";
		// The display option decides which line break goes into multi-line texts: an RTF paragraph
		// mark or an HTML break.
		if (systemDocument.getDisplayOption().equals("RTF")) {
			lineBreak = "\\par ";
		} else {
			lineBreak = "<br>";
		}


		// OpenOffice output overrides the display option and uses a plain newline.
		if (isOpenOffice) {
			lineBreak = "\n";
		}


		double workingDays = 0;

		Document occ = null;
		Currency primaryCurrency = null;
		boolean bOfferInAlternateCurrency = false;
		Double alternateCurrencyFactor = null;

		// The branch customization value picks the calendar. With no branch set, the 8-hour
		// default applies.
		Value val_Branch = desk.hasValue( "Filiale" ) ? desk.get( "Filiale" ) : null;

		Calendar calendar = null;

		if ( val_Branch != null ) {
			calendar = p.getCalendar( val_Branch.stringValue() );
		}


		// Hours per working day. Without a branch calendar it defaults to 8. It turns hours into
		// days: 20 hours at 8 hours a day print as 2.5 days.
		double workingHoursDay = 8;
		if ( calendar != null ) workingHoursDay = calendar.getWorkingHoursDay();

		// The linked project supplies the offer currency and a default exchange rate. Access and
		// datastore errors are reported, and printing goes on in the default currency.
		if (offer.hasValue("Project") && !offer.get("Project").isNull()) {

			try {
				occ = app.getDocument(offer.documentLinkValue("Project"));
				if (occ != null) {
					if (occ.hasValue("Currency") && !occ.get("Currency").isNull()){
						primaryCurrency = p.getCurrencyByLink(occ.documentLinkValue("Currency"));
					}

					if ( !occ.getValue( "Rate" ).isNull() ) {
						alternateCurrencyFactor = new Double( occ.doubleValue( "Rate" ) );
					}
				}
			} catch (AccessException e) {
				app.handleException(e);
			} catch (DatastoreException e){
				app.handleException(e);
			}

		}

		// A rate stored on the offer itself wins over the rate read from the project, because it
		// is read second and overwrites it.
		if ( offer.hasValue( "Rate" ) && !offer.getValue( "Rate" ).isNull() ) {
			alternateCurrencyFactor = new Double( offer.doubleValue( "Rate" ) );
		}

		// The offer counts as foreign currency only when the project names a currency that differs
		// from the system default. With no project or no project currency it is always printed in
		// the default currency.
		bOfferInAlternateCurrency = ((primaryCurrency != null) && !primaryCurrency.equals( p.getDefaultCurrency() ) );

		double dTotalNetto = offer.doubleValue("Amount");
		double totalNetto_Normal = 0.0;
		double totalNetto_Minimum = 0.0;
		double nettoOptional = 0.0;
		double dTotal = offer.doubleValue("OfferTotal");
		double totalOptional = 0.0;
		Document tax = null;

		// Without a tax record the tax rate is 0, so gross equals net for the optional and
		// surcharge amounts computed here.
		if (!offer.getValue("ValueAddedTax").isNull()) {
			DocumentLink link = offer.documentLinkValue("ValueAddedTax");
			try {
				tax = app.getDocument( link );
			} catch (AccessException e) {
				app.handleException(e);
			} catch (DataNotFoundException e) {
				app.handleException(e);
			}
		}

		double dTaxPercent = 0.0;
		if (tax != null) {
			dTaxPercent = tax.doubleValue("TaxAmount");
		}


		int precision = 2;
		String currency = "";
		String currencyPZW = "";

		// Precision and print symbol of the main currency. They come from the project currency
		// only when the offer is in a foreign currency.
		if ( !bOfferInAlternateCurrency ) {
			precision = p.getDefaultCurrency().getPrecision();
			currency = p.getDefaultCurrency().getPrintConstant();
			currencyPZW = currency;
		}
		else {
			precision = primaryCurrency.getPrecision();
			currency = primaryCurrency.getPrintConstant();
			currencyPZW = currency;
		}

		int precisionCurr = 2;
		String currencyZW = "";
		String secondCurrencyPrint = "";

		MoneyExchange moneyExchange = p.getMoneyExchange();

		// The second currency is the system secondary currency for default-currency offers. For
		// foreign-currency offers it is the default currency, so the second block always shows the
		// "other" currency.
		if ( !bOfferInAlternateCurrency ) {
			precisionCurr = p.getSecondaryCurrency().getPrecision();
			currencyZW = p.getSecondaryCurrency().getPrintConstant();
			secondCurrencyPrint = currencyZW;

			// In the default-currency case, a missing rate means no conversion, so all amounts
			// multiplied by the factor below stay unchanged.
			if ( alternateCurrencyFactor == null ) alternateCurrencyFactor = 1.0d;
		}
		else {
			precisionCurr = p.getDefaultCurrency().getPrecision();
			currencyZW = p.getDefaultCurrency().getPrintConstant();
			secondCurrencyPrint = currencyZW;

			// In the foreign-currency case with no stored rate, the factor is the value of one
			// unit of the default currency in the offer currency, at today's rate. If no rate
			// exists the error is only logged and the factor stays null. Every later
			// multiplication by it then throws.
			if ( alternateCurrencyFactor == null ) {
				try{
					// Today's date is used here, while the second-currency block further down
					// converts at the offer date.
					alternateCurrencyFactor = new Double(moneyExchange.convert(1.0d, currencyZW,currency, new DateTime()) );
				}
				catch(NoExchangeRateException e){
					app.log(e);
				}
			}
		}

		// The euro sign replaces the currency code only when the customization asks for it and the
		// code is literally EUR.
		currencyPZW = currency;
		if(desk != null && desk.hasValue("PrintEuroSymbol") && desk.booleanValue("PrintEuroSymbol") && currency.equals("EUR")){
			currencyPZW = PrintOutUtils.EURO_SYMBOL_RTF;
		}
		printOut.replace("Waehrung",currencyPZW);

		// these output types print the offer lines one by one or grouped by the grouping mode
		if ( orderType == 0 || orderType == 7 || orderType == 20 || orderType == 11 ||
				orderType == 24 || orderType == 25 || orderType == 12 || orderType == 22 ) {

			// Only the ungrouped modes print line by line here. Every other mode goes to
			// groupPositions, which takes the exchange factor as a plain double.
			if ( groupingMode.equals( "Undefined" ) || groupingMode.equals( "No grouping" )  ) {

				// Position numbers, hour sums and the running optional totals are kept separately
				// for regular and optional lines.
				CollectionDocument allPositions2 = positions;

				int offPos = 0;
				int jOfferPos = 0;
				double nStundenInsg = 0.0;
				double nStundenInsgNormal = 0.0;
				double nStundenInsgMinimum = 0.0;
				double nStundenInsgOptional = 0.0;

				for ( int j = 0; j < allPositions2.getDocumentCount(); j++ ) {

					// A line's hours are its quantity. For job lines they also count toward the
					// working days total printed as GesamtTage.
					Document offerLine = allPositions2.getDocument( j );
					double dAnzahl = offerLine.doubleValue( "Hours" );
					boolean bPrintItemNormal = offerLine.hasValue( "FlagNormal" ) && offerLine.booleanValue( "FlagNormal" );
					boolean bPrintItemMinimum = offerLine.hasValue( "FlagMinimum" ) && offerLine.booleanValue( "FlagMinimum" );
					String positionUnit = "pcs"; // by default

					// The source document decides whether the line is a job, an item or a budget.
					// A missing source is silently ignored, and the line is then treated as
					// neither.
					Document source = null;
					try {
						source = app.getDocument( offerLine.get( "Source" ).documentLinkValue() );
					} catch (DataNotFoundException e) {
					} catch (AccessException e) {
						app.log(e);
					}

					String section;
					section = "Positionen";
					
					// Only OpenOffice templates have a separate optional section. Elsewhere every
					// line, optional or not, goes to the regular section and to the net total.
					if (isOpenOffice) {
						// A line is optional either through the option value "3 optional" or
						// through the Optional flag.
						if ( ( offerLine.hasValue( "OfferLineOption" ) && !offerLine.getValue( "OfferLineOption" ).isNull() &&
							   offerLine.stringValue( "OfferLineOption" ).equals( "3 optional" ) ) ||
							 ( offerLine.hasValue( "Optional" ) && offerLine.booleanValue( "Optional" ) ) ) {

							section = "PositionenOptional";

							// For optional lines, AmountExternal2 takes precedence over
							// AmountExternal when present. The gross adds the tax rate, for
							// example 100 at 19 % becomes 119.
							if (offerLine.hasValue("AmountExternal2")){
								nettoOptional = nettoOptional + offerLine.doubleValue("AmountExternal2");
								totalOptional = totalOptional + (offerLine.doubleValue("AmountExternal2") * (100 + dTaxPercent) / 100);
							}
							else{
								nettoOptional = nettoOptional + offerLine.doubleValue("AmountExternal");
								totalOptional = totalOptional + (offerLine.doubleValue("AmountExternal") * (100 + dTaxPercent) / 100);
							}

							if ( source != null && source.getType().equals( "Job" ) ) {
								positionUnit = "h";
								nStundenInsgOptional = nStundenInsgOptional + dAnzahl;
							}


							// Optional lines have their own numbering, so regular lines stay
							// numbered 1, 2, 3 without gaps.
							jOfferPos++;
							printOut.replacePosition(section,"PositionOptional",StringUtils.writeDigits(jOfferPos, digits));
						}
						else {
							if ( source != null && source.getType().equals( "Job" ) ) {
								positionUnit = "h";
								nStundenInsg = nStundenInsg + dAnzahl;

								if ( bPrintItemNormal && offerLine.hasValue( "HoursNormal" ) ) {
									nStundenInsgNormal = nStundenInsgNormal + offerLine.doubleValue( "HoursNormal" );
								}

								if ( bPrintItemMinimum && offerLine.hasValue( "HoursMinimum" ) ) {
									nStundenInsgMinimum = nStundenInsgMinimum + offerLine.doubleValue( "HoursMinimum" );
								}
							}

							offPos++;
							printOut.replacePosition(section,"Position",StringUtils.writeDigits(offPos,digits));
						}
					}
					else {
						offPos++;
						printOut.replacePosition(section,"Position",StringUtils.writeDigits(offPos,digits));
					}


					double singlePrice;
					// The stored unit price is used when its field is enabled, or when the offer
					// has the maintenance fields. Otherwise the unit price is derived as amount
					// per hour, and zero hours give 0 instead of a division by zero.
					if ( offerLine.getField( "UnitPrice" ).isEnabled() || ( offer.hasValue( "MaintenanceCostsP" ) && offer.hasValue( "TSSupport" ) ) )
						singlePrice = offerLine.doubleValue( "UnitPrice" );
					else
						singlePrice = dAnzahl != 0.0d ? offerLine.doubleValue( "AmountExternal" ) / dAnzahl : 0.0d;
					Value.round( singlePrice, precision );

					// The quantity is printed with two decimals and is reused as the day count for
					// lines that are not jobs.
					String singlePriceStr = StringUtils.printPrecision( dAnzahl, 2, decForm );
					printOut.replacePosition( section, "Anzahl", singlePriceStr );

					String hoursNormal = "";
					if ( bPrintItemNormal && offerLine.hasValue( "HoursNormal" ) )
						hoursNormal = StringUtils.printPrecision( offerLine.doubleValue( "HoursNormal" ), 2, decForm );
					printOut.replacePosition( section, "AnzahlNormal", hoursNormal );

					String hoursMinimum = "";
					if ( bPrintItemMinimum && offerLine.hasValue( "HoursMinimum" ) )
						hoursMinimum = StringUtils.printPrecision( offerLine.doubleValue( "HoursMinimum" ), 2, decForm );
					printOut.replacePosition( section, "AnzahlMinimum", hoursMinimum );

					// Job lines show days as hours per working day with three decimals, for
					// example 12 hours at 8 give 1.500.
					if ( source != null && source.getType().equals( "Job" ) )
						printOut.replacePosition( section,"AnzahlTage",StringUtils.printPrecision(dAnzahl / workingHoursDay,3,decForm));
					else
						printOut.replacePosition( section, "AnzahlTage", singlePriceStr );

					String bezeichnung = "";
					if (offerLine.hasValue("Description") && !offerLine.get("Description").isNull()){
						bezeichnung = offerLine.stringValue("Description");
					}

					String bemerkung = "";
					if (offerLine.hasValue("Note") && !offerLine.get("Note").isNull()){
						bemerkung = offerLine.stringValue("Note");
					}

					// The extra note for job lines comes from the first filled source, in order:
					// offer line, job, then the job's occupation.
					String zusatzBem = "";
					if (source != null && source.getType().equals("Job") ){
						workingDays = workingDays + dAnzahl;
						if (!offerLine.getValue("Note").isNull()){
							zusatzBem = offerLine.stringValue("Note");
						} else if (!source.getValue("Note").isNull()){
							zusatzBem = source.stringValue("Note");
						} else if (!source.getValue("Occupation").isNull()) {
							try {
								Document occ2 = source.followLink("Occupation",false);
								if (!occ2.getValue("Note").isNull()){
									zusatzBem = occ2.stringValue("Note");
								}
							} catch (DatastoreException e) {
								app.log(e);
							} catch (AccessException e) {
							}
						}
						
					}
					printOut.replacePosition(section,"ZusatzBemerkung",zusatzBem);

					// These output types replace the line texts with the job's own note and
					// description.
					if ( ( orderType == 11 || orderType == 12 )  && source != null && source.getType().equals( "Job" ) ) {
						if ( !source.get( "Note" ).isNull() )
							bemerkung = source.stringValue( "Note" );
						if ( !source.get( "Description" ).isNull() )
							bezeichnung = source.stringValue( "Description" );
					}
					// Stored newlines are turned into the line break of the target format before
					// insertion.
					bemerkung = StringUtils.change( "\n", lineBreak, bemerkung );
					printOut.replacePosition( section, "Bemerkung", bemerkung );

					// This output type adds project dates, place of performance and, for
					// effort-based projects, the employee of the job line.
					if ( orderType == 7 ) {

						String projektBeginn = "";
						String projektEnde = "";
						String erfOrt = "";
						String posMA = "";

						if ( source != null ) {

							Document project = null;
							if ( source.hasValue( "Project" ) && !source.get( "Project" ).isNull() ) {
								try {
									project = app.getDocument( source.documentLinkValue( "Project" ) );
								} catch ( DatastoreException e ) {
									app.handleException( e );
								} catch ( AccessException e ) {
									app.handleException( e );
								}
								if ( project != null && project.hasValue( "Description" ) && !project.get( "Description" ).isNull() )
									bezeichnung = project.stringValue( "Description" );

								if ( project.hasValue( "ProjectBeginDatePlanning" ) && !project.get( "ProjectBeginDatePlanning" ).isNull() )
									projektBeginn = project.stringValue( "ProjectBeginDatePlanning" );
								if ( project.hasValue( "ProjectEndDatePlanning" ) && !project.get( "ProjectEndDatePlanning" ).isNull() )
									projektEnde = project.stringValue( "ProjectEndDatePlanning" );

								if ( !project.getValue( "TypeCommision" ).isNull() && project.stringValue( "TypeCommision" ).equals( "Aufwand" ) && source.getType().equals( "Job" ) ) {
									posMA = app.getCaption( source.documentLinkValue( "Employee" ), false );
								}

							}


							if ( source.hasValue( "Erfuellungsort" ) && !source.getValue( "Erfuellungsort" ).isNull() )
							erfOrt = source.stringValue( "Erfuellungsort" );

						}

						printOut.replacePosition( section,"ProjektBeginn",projektBeginn );
						printOut.replacePosition( section,"ProjektEnde",projektEnde );
						printOut.replacePosition( section,"ErfuellungsOrt",erfOrt );
						printOut.replacePosition( section,"PositionMA",posMA );
					}


					bezeichnung = StringUtils.change("\n", lineBreak, bezeichnung);

					// This replacement happens after the line-break conversion, so newlines in the
					// job description stay unconverted here.
					if ( orderType == 20 && source != null && source.getType().equals( "Job" ) )
						bezeichnung = source.stringValue( "Description" );

					// A discount text is added to the description unless the customization turns
					// it off. Positive values read as a discount and negative values as a
					// surcharge, for example -5 prints "plus 5.0 % surcharge".
					if ( ( !desk.hasValue( "NoDiscountInPositionDescription" ) || !desk.booleanValue( "NoDiscountInPositionDescription" ) ) &&
							offerLine.hasValue( "TradeDiscount" ) && !offerLine.getValue( "TradeDiscount" ).isNull() ) {

						double discount = offerLine.doubleValue( "TradeDiscount" );
						if ( discount != 0.0d ) {
							LocalizedString discountStr = new LocalizedString( "", "" );
							String discountPrint = StringUtils.printPrecision( discount, 1, decForm );
							String addPrint = StringUtils.printPrecision( 0.0d - discount, 1, decForm );

							if ( discount > 0 ) {
								discountStr = new LocalizedString( "Printing", "minus $0 % trade discount", discountPrint );
							}
							else {
								discountStr = new LocalizedString( "Printing", "plus $0 % surcharge", addPrint );
							}

							bezeichnung += ( " " + discountStr.toString( app ) );
						}
					}

					printOut.replacePosition( section, "Bezeichnung", bezeichnung );

					// The unit price is converted by the exchange factor. A stored AmountExternal2
					// replaces it with its own per-hour value, unconverted.
					String singleStr = StringUtils.printPrecision( singlePrice * alternateCurrencyFactor.doubleValue(), precision, decForm );

					if ( offerLine.hasValue( "AmountExternal2" ) && ! offerLine.getValue( "AmountExternal2" ).isNull() ) {
						// This division is not guarded, so zero hours with an AmountExternal2 give
						// an infinite or NaN price.
						singlePrice = offerLine.doubleValue( "AmountExternal2" ) / dAnzahl;
						singleStr = StringUtils.printPrecision( singlePrice, precision, decForm );
					}

					printOut.replacePosition( section, "Preis/Einheit", singleStr );

					String itemUnit = "";
					String budgetUnit = "";
					String budgetNote = "";
					// Item sources supply their unit directly. Budget sources supply unit and
					// note, and the unit of their linked item if there is one.
					if ( source != null && ( source.getType().equals( "Item" ) || source.getType().equals( "Budget" ) ) ) {
						if ( source.getType().equals( "Item" ) && source.hasValue( "Unit" ) ) {
							itemUnit = source.getLocalizedValue( "Unit" );
						}
						else {
							if ( source.hasValue( "Unit" ) ) {
								budgetUnit = source.getLocalizedValue( "Unit" );
							}

							if ( source.hasValue( "Note" ) ) {
								budgetNote = source.getLocalizedValue( "Note" );
							}

							Document itemDoc = null;

							try {
								itemDoc = source.followLink( "Item", false );
							} catch ( DataNotFoundException e ) {
								app.log( e );
							} catch ( AccessException e ) {
								// just skip
							}

							if ( itemDoc != null && itemDoc.hasValue( "Unit" ) ) {
								itemUnit = itemDoc.getLocalizedValue( "Unit" );
							}
						}
					}
					printOut.replacePosition( section, "ItemUnit", itemUnit );
					printOut.replacePosition( section, "BudgetUnit", budgetUnit );
					printOut.replacePosition( section, "BudgetNote", budgetNote );

					// The day rate is the hourly price times hours per day, for example 100 per
					// hour times 8 gives 800. Only job lines print it.
					String tagesStr = StringUtils.printPrecision( singlePrice * alternateCurrencyFactor.doubleValue() * workingHoursDay, precision, decForm );
					if ( source != null && source.getType().equals( "Job" ) ) {
						printOut.replacePosition( section, "Tagessatz", tagesStr );
					}
					else {
						printOut.replacePosition( section, "Tagessatz", "" );
					}

					singleStr = StringUtils.printPrecision( offerLine.doubleValue( "AmountExternal" ) * alternateCurrencyFactor.doubleValue(), precision, decForm );

					String singleStrNormal = "";
					if ( bPrintItemNormal && offerLine.hasValue( "HoursNormal" ) ) {
						// Normal and minimum amounts are priced at the line's unit price and
						// summed for the Normal and Minimum net totals.
						double dEinzelpreisNormal = singlePrice * offerLine.doubleValue( "HoursNormal" ) * alternateCurrencyFactor;
						singleStrNormal = StringUtils.printPrecision(dEinzelpreisNormal , precision, decForm);
						totalNetto_Normal += dEinzelpreisNormal;
					}

					String singleStrMinimum = "";
					if ( bPrintItemMinimum && offerLine.hasValue( "HoursMinimum" ) ) {
						double dEinzelpreisMinimum = singlePrice * offerLine.doubleValue( "HoursMinimum" ) * alternateCurrencyFactor;
						singleStrMinimum = StringUtils.printPrecision( dEinzelpreisMinimum, precision, decForm );
						totalNetto_Minimum += dEinzelpreisMinimum;
					}


					if ( offerLine.hasValue( "AmountExternal2" ) && ! offerLine.getValue( "AmountExternal2" ).isNull() ) {
						singleStr = StringUtils.printPrecision( offerLine.doubleValue( "AmountExternal2" ), precision, decForm );
					}


					printOut.replacePosition( section, "Gesamt-Betrag", singleStr );
					if (offerLine.hasValue("TypeIndication")){
						String typeIndication = offerLine.getLocalizedValue("TypeIndication");
						printOut.replacePosition(section,"TypeIndication",typeIndication);
					}

					// The discount is the original amount minus the actual net. It is shown
					// negated and only when positive, so surcharges print no discount.
					double dNetPrice = offerLine.doubleValue( "AmountExternal" );

					if ( offerLine.hasValue( "AmountExternal2" ) && ! offerLine.getValue( "AmountExternal2" ).isNull() ) {
						dNetPrice = offerLine.doubleValue( "AmountExternal2" );
					}

					double dNetPriceOriginal = offerLine.doubleValue( "AmountExternalOriginal" );
					String strNetPriceOriginal = StringUtils.printPrecision( dNetPriceOriginal * alternateCurrencyFactor.doubleValue(), precision, decForm );

					double dDiscount = dNetPriceOriginal - dNetPrice;
					String strDiscount = "";
					String strDiscountText = "";

					if ( dDiscount > 0.0d ) {
						strDiscount = StringUtils.printPrecision( dDiscount * alternateCurrencyFactor.doubleValue() * -1.0d, precision, decForm );
						strDiscountText = app.getCaption( "Printing", "minus trade discount" );
					}

					// With no hours, the whole original amount counts as the unit price.
					double dSinglePriceOriginal = dAnzahl > 0.0d ? dNetPriceOriginal / dAnzahl : dNetPriceOriginal;
					String strSinglePriceOriginal = StringUtils.printPrecision( dSinglePriceOriginal * alternateCurrencyFactor.doubleValue(), precision, decForm );
					String strDayRateOriginal = strSinglePriceOriginal;

					if ( source != null && source.getType().equals( "Job" ) ) {
						strDayRateOriginal = StringUtils.printPrecision( dSinglePriceOriginal * workingHoursDay * alternateCurrencyFactor.doubleValue(), precision, decForm );
					}

					printOut.replacePosition( section, "OriginalEinzelpreis", strSinglePriceOriginal );
					printOut.replacePosition( section, "OriginalTagessatz", strDayRateOriginal );
					printOut.replacePosition( section, "OriginalBetrag", strNetPriceOriginal );

					printOut.replacePosition( section, "Rabatt", strDiscount );
					printOut.replacePosition( section, "RabattText", strDiscountText );


					printOut.replacePosition( section, "Gesamt-BetragNormal", singleStrNormal );
					printOut.replacePosition( section, "Gesamt-BetragMinimum", singleStrMinimum );

					Document positionDetailsDoc = offerLine.getAdditionalInformation(false);
					String additionalText = "";
					if (positionDetailsDoc != null){
						// Additional texts Text01 to Text09 and then Text10 are joined in order,
						// each followed by an RTF paragraph mark regardless of the output format.
						for (int m=1; m < 10; m++){
							if (positionDetailsDoc.hasValue("Text0" + new Value(m).stringValue()) && !positionDetailsDoc.get("Text0" + new Value(m).stringValue()).isNull()){
								additionalText = additionalText + positionDetailsDoc.get("Text0" + new Value(m).stringValue()).stringValue() + " \\par ";
							}
						}

						if (positionDetailsDoc.hasValue("Text10") && !positionDetailsDoc.get("Text10").isNull()){
							additionalText = additionalText + positionDetailsDoc.get("Text10").stringValue() + " \\par ";
						}
					}
					printOut.replacePosition(section,"AdditionalText",additionalText);

					// An explicit position unit wins. If that field exists but is empty, the
					// default from above stays, and QuantityUnit is read only when the field is
					// missing entirely.
					if ( offerLine.hasValue( "PositionUnit" ) ) {
						if ( !offerLine.getValue( "PositionUnit" ).isNull() ) {
							positionUnit = offerLine.stringValue( "PositionUnit" );
						}
					}
					else if ( offerLine.hasValue( "QuantityUnit" ) && !offerLine.getValue( "QuantityUnit" ).isNull() ) {
						positionUnit = offerLine.stringValue( "QuantityUnit" );
					}

					String positionUnitMD = positionUnit;

					if ( source != null && source.getType().equals( "Job" ) ) {
						positionUnitMD = ( positionUnit.equals( "h" ) ) ? "Pd" : positionUnit;
						positionUnitMD = ( positionUnit.equals( "Hours" ) ) ? "Person days" : positionUnit;
					}

					// Units are printed through the caption table, so stored keys like "h" come
					// out localized.
					positionUnit = app.getCaption( "Printing", positionUnit );
					positionUnitMD = app.getCaption( "Printing", positionUnitMD );
					printOut.replacePosition( section, "Einheit", positionUnit );
					printOut.replacePosition( section, "EinheitPT", positionUnitMD  );

					// Lines carrying the bracelet fields also fill the figure fields of the
					// OfferLines section.
					if (offerLine.hasValue("BraceletAttachmentBDD")){
						replaceFigures(lineBreak,offerLine,printOut,"OfferLines","UpperLeather","UpperLeatherNumber","CustArtNoUppLeath",
								"LiningLeather","LiningLeathNumber","CustArtNoLiLeath","BraceletAttachmentBDD","Buckle",
								"BraceletExecutionBDD","LenHolePartBDD","LenBuckPartBDD","TBPBDD","BuckleAppendBDD",
								"Material","Cutting","LoopNumLooBDD","LoopNumFixBDD","TypeSeamBDD","UpperThreadCol");
					}
				}

				printOut.replace( "SummeStunden", StringUtils.printPrecision( nStundenInsg, 2, decForm ) );
				printOut.replace( "SummeStundenNormal", StringUtils.printPrecision( nStundenInsgNormal, 2, decForm ) );
				printOut.replace( "SummeStundenMinimum", StringUtils.printPrecision( nStundenInsgMinimum, 2, decForm ) );
				// The day totals divide the summed job hours by the hours per day.
				printOut.replace( "SummeTagen", StringUtils.printPrecision( nStundenInsg / workingHoursDay, 2, decForm ) );

				printOut.replace( "SummeStundenOptional", StringUtils.printPrecision( nStundenInsgOptional, 2, decForm ) );
				printOut.replace( "SummeTagenOptional", StringUtils.printPrecision( nStundenInsgOptional / workingHoursDay, 2, decForm ) );

			}
			else {
				PrintOutUtils.groupPositions( offer, groupingMode, printOut, alternateCurrencyFactor.doubleValue() );
			}
		}
		else if ( orderType == 1 ) {

			// Index 0 maps a project key to its description and index 1 to a price Value. A
			// project without a price prints 0.
			TreeMap[] projectsPositionsResult = OfferHeader.groupPositionByProjects( offer, app );

			TreeMap projectsPositions = projectsPositionsResult[0];
			TreeMap projectsPrices = projectsPositionsResult[1];

			int offPos = 0;
			final Iterator itProjects = projectsPositions.keySet().iterator();

			while ( itProjects.hasNext() ) {
				final String projectDocName = (String) itProjects.next();

				String projectDescription = "";
				String projectPrice = "";

				projectDescription = (String) projectsPositions.get( projectDocName );

				double projectPricevalue = 0.0d;
				final Value projetcPriceValue = (Value) projectsPrices.get( projectDocName );

				if ( projetcPriceValue != null ) projectPricevalue = projetcPriceValue.doubleValue();

				projectPrice = StringUtils.printPrecision( projectPricevalue, 2, decForm );


				printOut.replacePosition( "Positionen", "Position", StringUtils.writeDigits(offPos + 1, digits ) );
				printOut.replacePosition( "Positionen", "Bezeichnung", projectDescription  );
				printOut.replacePosition( "Positionen", "Gesamt-Betrag", projectPrice );

				offPos++;

			}


			// The result number is the one after the last project position, for example 3 projects
			// give "4.".
			printOut.replace( "NummerErgebnis", new Value(offPos + 1).stringValue() + "." );
		}

		// This output type groups job lines by project description, or by job description when
		// there is no project or it cannot be loaded. Each group sums the line amounts, and all
		// other lines are listed one by one.
		if ( orderType == 9 ) {

			final TreeMap<String,Value> jobPositions = new TreeMap<String,Value>();
			final TreeMap<String,String> jobInvoiceTexts = new TreeMap<String,String>();
			final Vector<Document> miscPositions = new Vector<Document>();

			double dJobSum = 0.0d;
			double dMiscSum = 0.0d;

			for ( int i = 0; i < positions.getDocumentCount(); i++ ) {
				final Document InvoiceLine = positions.getDocument( i );

				Document source = null;
				Document positionRelevant = InvoiceLine;
				String infoTextSum = "";
				try {
					source = app.getDocument( InvoiceLine.get( "Source" ).documentLinkValue() );
				} catch (DatastoreException e) {
					app.handleException(e);
				} catch (AccessException e) {
					app.handleException(e);
				}

				if ( source != null ) {
					if ( source.getType().equals( "Job" ) ) {
						String sourceGrouping = "";
						if ( source.get( "Project" ).isNull() ) {
							sourceGrouping = source.stringValue( "Description" );
							positionRelevant = source;
						}
						else {
							Document project = null;
							try {
								final DocumentLink projLn = source.documentLinkValue( "Project" );
								// Access control is switched off on this link, so the project is
								// loaded even when the current user may not open it.
								projLn.setAccessControl( false );
								project = app.getDocument( projLn );
							} catch (DataNotFoundException e) {
								app.handleException(e);
							} catch (AccessException e) {
								app.handleException(e);
							}

							if ( project != null ) {
								sourceGrouping = project.stringValue( "Description" );
								positionRelevant = project;
							}
							else {
								sourceGrouping = source.stringValue( "Description" );
								positionRelevant = source;
							}

						}

						Document positionDetailsDoc = positionRelevant.getAdditionalInformation(false);
						if (positionDetailsDoc != null){
							for (int m=1; m < 10; m++){
								if (positionDetailsDoc.hasValue("Text0" + new Value(m).stringValue()) && !positionDetailsDoc.get("Text0" + new Value(m).stringValue()).isNull()){
									infoTextSum = infoTextSum + positionDetailsDoc.get("Text0" + new Value(m).stringValue()).stringValue() + " \\par ";
								}
							}

							if (positionDetailsDoc.hasValue("Text10") && !positionDetailsDoc.get("Text10").isNull()){
								infoTextSum = infoTextSum + positionDetailsDoc.get("Text10").stringValue() + " \\par ";
							}
						}


						// The info text is taken from the first line of each group. Later lines
						// only add their amount.
						if (!jobPositions.containsKey(sourceGrouping)){
							jobPositions.put(sourceGrouping, new Value(InvoiceLine.get("AmountExternal")));
							jobInvoiceTexts.put(sourceGrouping,infoTextSum);
						} else {
							double jobSum = jobPositions.get(sourceGrouping).doubleValue();
							jobSum = jobSum + InvoiceLine.doubleValue("AmountExternal");
							jobPositions.put(sourceGrouping,new Value(jobSum));
						}
					}
					else {
						miscPositions.add( InvoiceLine );
					}
				}
				else {
					miscPositions.add( InvoiceLine );

				}
			}

			// One running letter index is shared by job groups and other lines, so the lettering
			// goes on across both blocks.
			int j = 0;
			if ( jobPositions.size() > 0 ) {
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", "\\b HONORAR" );
				printOut.replacePosition( "Positionen", "Preis", " " );

			}

			// The TreeMap gives job groups in alphabetical order of their names.
			final Iterator<String> itJobs = jobPositions.keySet().iterator();

			while ( itJobs.hasNext() ) {
				final String jobDocName = itJobs.next();

				final Value dPosValue = jobPositions.get( jobDocName );

				final String infoText = jobInvoiceTexts.get(jobDocName);

				String strName = jobDocName;

				if (infoText != null){
					strName = strName + " " + infoText;
				}

				strName = StringUtils.change( "\n", lineBreak, strName );

				double dPos = dPosValue.doubleValue();
				dJobSum = dJobSum + dPos;
				printOut.replacePosition( "Positionen", "Nummer", letterForNumber( j ) + "." );
				printOut.replacePosition( "Positionen", "Text", strName );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dPos, 2, decForm ) + " " + currencyPZW );

				j++;

			}

			if ( jobPositions.size() > 0 ) {
				final String name = "Honorar gesamt ";
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", name );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dJobSum, 2, decForm ) + " " + currencyPZW );
			}

			if ( miscPositions.size() > 0 && jobPositions.size() > 0 ) {
			}

			if ( miscPositions.size() > 0 ) {
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", "\\b PRODUKTIONSKOSTEN" );
				printOut.replacePosition( "Positionen", "Preis", " " );
			}

			for ( int m = 0; m < miscPositions.size(); m++ ) {
				final Document InvoiceLine = miscPositions.elementAt( m );

				String strName = InvoiceLine.stringValue( "Description" );

				strName = StringUtils.change( "\n", lineBreak, strName );

				final double dPosition = InvoiceLine.doubleValue( "AmountExternal" );
				dMiscSum = dMiscSum + dPosition;
				printOut.replacePosition( "Positionen", "Nummer", letterForNumber( j ) + "." );
				printOut.replacePosition( "Positionen", "Text", strName );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dPosition, 2, decForm ) + " " + currencyPZW );

				j++;
			}

			if ( miscPositions.size() > 0 ) {
				printOut.replacePosition( "Positionen", "Nummer", " " );
				printOut.replacePosition( "Positionen", "Text", "Produktionskosten gesamt " );
				printOut.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( dMiscSum, 2, decForm ) + " " + currencyPZW );
			}

		}
		else if ( orderType != 11 && orderType != 12 ) {
			if ( orderType == 13 ) {
				PrintOffer_HOB.writeData( printOut, offer );
			} else if ( orderType == 14 ) {
				PrintOffer_Previon.writeData( printOut, offer );
			} else if ( orderType == 8 ) {
				PrintOffer_Lauer.writeData( printOut, offer, p.getComputationCache(), isOpenOffice );
			} else if ( orderType == 15 ) {
				PrintOffer_IHF.writeData( printOut, offer, p.getComputationCache() );
			} else if ( orderType == 6 ) {
				PrintOffer_OEW.writeData( printOut, offer );
			} else if ( orderType == 16 ) {
				PrintOffer_Sigma.writeData( printOut, offer, true, isOpenOffice );
			} else if ( orderType == 17 ) {
				PrintOffer_Sigma.writeData( printOut, offer, false, isOpenOffice );
			} else if ( orderType == 18 ) {
				PrintOffer_NetCologne.writeData( printOut, offer );
			}
		}

		// Optional lines were added to nettoOptional and totalOptional only in the OpenOffice
		// branch of the line loop. Here they are taken out of the stored offer amounts, so the
		// main totals cover only the binding positions.
		dTotalNetto = dTotalNetto - nettoOptional; // remove sum of optional positions
		dTotal = dTotal - totalOptional;

		// The project is loaded again here for the header fields. If it is missing, the error is
		// logged and all project fields stay empty.
		Document projectDocument = null;
		if ( !offer.getValue( "Project" ).isNull() ) {
			try {
			  projectDocument = app.load( offer.documentLinkValue("Project") );
			}
			catch(DataNotFoundException e){
				app.log(e);
			}
		}

		String strPozentSurchProjManagement = "";
		String strSurchProjManagement = "";
		if ( ppSettings.getConsiderSurchProjManagementInOffer()
				&& projectDocument != null
				&& projectDocument.hasValue("SurchargeProjectManagement")
				&& projectDocument.doubleValue("SurchargeProjectManagement") > 0 ) {

			double dPercent = projectDocument.doubleValue("SurchargeProjectManagement");
			// The project management surcharge is a percentage of the net that is already reduced
			// by the optional lines. Example: net 1000 and surcharge 5 give 50 more net, and with
			// 19 % tax the gross grows by 59.50.
			double dValueSurchProjManagement = ( dTotalNetto * dPercent ) / 100 ;

			dTotalNetto = dTotalNetto + dValueSurchProjManagement;
			dTotal = dTotal + ( dValueSurchProjManagement * ( 100 + dTaxPercent)/100 );
			strPozentSurchProjManagement = Loc.name( "SurchargeManagement" ).toString( app ) + " " + StringUtils.printPrecision( dPercent, 2, decForm ) + " %";
			strSurchProjManagement = StringUtils.printPrecision( dValueSurchProjManagement, precision, decForm );
		}

		printOut.replace( "SurchProjManagementDescr", strPozentSurchProjManagement );
		printOut.replace( "SurchProjManagement", strSurchProjManagement );


		String strdTotalNetto = StringUtils.printPrecision( dTotalNetto * alternateCurrencyFactor.doubleValue(), precision, decForm );
		String strdTotalNetto_Normal = StringUtils.printPrecision( totalNetto_Normal * alternateCurrencyFactor.doubleValue(), precision, decForm );
		String strdTotalNetto_Minimum = StringUtils.printPrecision( totalNetto_Minimum * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// A stored Amount2 is already in the print currency. It is printed without the exchange
		// factor, with only the optional net taken off.
		if (offer.hasValue("Amount2") && !offer.getValue("Amount2").isNull()){
			strdTotalNetto = StringUtils.printPrecision( offer.doubleValue("Amount2") - nettoOptional, precision, decForm );
		}

		printOut.replace("Nettobetrag",strdTotalNetto);
		printOut.replace("NettobetragNormal",strdTotalNetto_Normal);
		printOut.replace("NettobetragMinimum",strdTotalNetto_Minimum);

		String strNettoOptional = StringUtils.printPrecision( nettoOptional * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// The same rule as for Amount2 above: when Amount2 exists, the optional net is printed
		// unconverted.
		if (offer.hasValue("Amount2") && !offer.getValue("Amount2").isNull()){
			strNettoOptional = StringUtils.printPrecision( nettoOptional, precision, decForm );
		}

		printOut.replace("NettobetragOptional",strNettoOptional);

		String strSinglePriceNetto = StringUtils.printPrecision( dTotalNetto * alternateCurrencyFactor.doubleValue() * workingHoursDay, precision, decForm );

		if (offer.hasValue("Amount2") && !offer.getValue("Amount2").isNull()){
			strSinglePriceNetto = StringUtils.printPrecision( offer.doubleValue("Amount2") * alternateCurrencyFactor.doubleValue() * workingHoursDay, precision, decForm );
		}

		printOut.replace("TagessatzNetto",strSinglePriceNetto);
		printOut.replace("MwSt", (new Value(dTaxPercent)).stringValue() );

		// Tax is taken as the difference of the rounded gross and net totals, not as net times
		// rate, so the printed net, tax and gross always add up at the shown precision. Example
		// with precision 2: gross 119.004 and net 100.004 round to 119.00 and 100.00, giving tax
		// 19.00.
		double dApplicableValueAddedTax = Value.round( dTotal, precision ) - Value.round( dTotalNetto, precision );
		double dApplicableValueAddedTaxOptional = Value.round( totalOptional, precision ) - Value.round( nettoOptional, precision );
		String strdApplicableValueAddedTax = StringUtils.printPrecision( dApplicableValueAddedTax * alternateCurrencyFactor.doubleValue(), precision, decForm );
		String strdApplicableValueAddedTaxOptional = StringUtils.printPrecision( dApplicableValueAddedTaxOptional * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// Stored invoice amounts replace the computed tax. They are printed without the factor,
		// while the optional tax keeps the computed value.
		if (offer.hasValue("InvoiceAmount2") && offer.hasValue("InvoiceTotal2")
			&& !offer.getValue("InvoiceAmount2").isNull() && !offer.getValue("InvoiceTotal2").isNull()){
			double netto2 = offer.doubleValue("InvoiceAmount2");
			double total2 = offer.doubleValue("InvoiceTotal2");
			dApplicableValueAddedTax = (Value.round(total2,precision) - Value.round(netto2,precision));
			strdApplicableValueAddedTax = StringUtils.printPrecision( dApplicableValueAddedTax, precision, decForm );
		}

		printOut.replace( "Mehrwertsteueraufschlag", strdApplicableValueAddedTax );
		printOut.replace( "MehrwertsteueraufschlagOptional", strdApplicableValueAddedTaxOptional );

		String strdTotal = StringUtils.printPrecision( dTotal * alternateCurrencyFactor.doubleValue(), precision, decForm );

		// A stored OfferTotal2 is already in the print currency. Only the optional gross is taken
		// off.
		if (offer.hasValue("OfferTotal2") && !offer.getValue("OfferTotal2").isNull()){
			strdTotal = StringUtils.printPrecision( ( offer.doubleValue("OfferTotal2") - totalOptional ), precision, decForm );
		}

		printOut.replace("Gesamtbetrag",strdTotal);

		String strTotalOptional = StringUtils.printPrecision( totalOptional * alternateCurrencyFactor.doubleValue(), precision, decForm );

		if (offer.hasValue("OfferTotal2") && !offer.getValue("OfferTotal2").isNull()){
			strTotalOptional = StringUtils.printPrecision( totalOptional, precision, decForm );
		}

		printOut.replace("GesamtbetragOptional",strTotalOptional);

		if(desk != null && desk.hasValue("PrintEuroSymbol") && desk.booleanValue("PrintEuroSymbol") && currencyZW.equals("EUR")){
			secondCurrencyPrint = PrintOutUtils.EURO_SYMBOL_RTF;
		}

		// Second-currency amounts use the rate of the offer date, or of today when no date is set.
		DateTime conversionDate = new DateTime();
		if ( !offer.getValue( "OfferDate" ).isNull() ) {
			conversionDate = offer.dateTimeValue( "OfferDate" );
		}
		// These defaults are printed in the second-currency fields when conversion fails before
		// they are reassigned.
		double newAmountNetto = dTotalNetto;
		double newAmountTotal = dTotal;
		double newAmountTax = dApplicableValueAddedTax;
		double exchangeFactor = 0.0d;
		// Each convert call can fail on its own. On failure, the amounts already converted keep
		// their new values and the rest keep the unconverted defaults.
		try{
			newAmountNetto = moneyExchange.convert(dTotalNetto,currency,currencyZW,conversionDate);
			newAmountTax = moneyExchange.convert(dApplicableValueAddedTax,currency,currencyZW,conversionDate);
			newAmountTotal = moneyExchange.convert(dTotal,currency,currencyZW,conversionDate);
			exchangeFactor = moneyExchange.convert(1.0d, currencyZW, currency, conversionDate);
		}
		catch(NoExchangeRateException e){
			// These "n/a" texts are placed first. The unconditional replace calls right after the
			// catch run as well, and replace only fills the first match of each field, so the
			// "n/a" texts win for those fields.
			printOut.replace( "Zweitwaehrung", secondCurrencyPrint );
			printOut.replace("Umrechnungskurs","n/a");
			printOut.replace("ZW-Nettobetrag","n/a");
			printOut.replace("ZW-Mehrwertsteueraufschlag","n/a");
			printOut.replace("ZW-Gesamtbetrag","n/a");

			app.log(e);
		}

		Value exchangeFactorValue = new Value(exchangeFactor);
		// The exchange rate is printed with six decimals. When no rate exists it prints as 0.
		exchangeFactorValue.round(6);
		printOut.replace( "Zweitwaehrung", secondCurrencyPrint );
		printOut.replace("Umrechnungskurs",exchangeFactorValue.stringValue());
		printOut.replace("ZW-Nettobetrag",StringUtils.printPrecision(newAmountNetto,precisionCurr,decForm));
		printOut.replace("ZW-Mehrwertsteueraufschlag",StringUtils.printPrecision(newAmountTax,precisionCurr,decForm));
		printOut.replace("ZW-Gesamtbetrag",StringUtils.printPrecision(newAmountTotal,precisionCurr,decForm));

		String sProjektNummer = "";
		String sProjektNummerNeu = "";
		String sProjektBezeichnung = "";
		String sProjektBeginn = "";
		String sProjektEnde = "";
		String sKostenstelle = "";
		String sCostCenter = "";
		String sAngebotsNummer = "";
		String sAngebotsDescription = "";
		String sKundenNummer = "";
		String sKundenNummerEigen = "";
		String sKundeKurz = "";
		String sProjektMName = "";
		String sProjektMNameTitle = "";
		String sProjektMTelefon = "";
		String sProjektMEmail = "";
		String sFunctionManager = "";
		String sFirstNameManager = "";
		String sLastNameManager = "";
		String sProjektMName2 = "";
		String sProjektMNameTitle2 = "";
		String sPartnerContact = "";
		String sPartnerContactDepartment = "";
		String sGueltigBis = "";
		String sBestellNummer = "";
		String sLeistungsBeschreibung = "";
		String sAnschreibenText = app.getCaption("Printing","ProposalText");
		String sAngebotsgegenstand = "";
		String sLiefertermin = "";
		String sResponsibleEmployee1 = "<Name>";
		String sResponsibleEmployee2 = "<Name>";
		String sResponsibleEmployeeFunction1 = "<Funktion>";
		String sResponsibleEmployeeFunction2 = "<Funktion>";
		String bankName = "";
		String iban = "";
		String bic = "";
		String sBankDetails = "";

		String currentUserName = "";
		String currentUserFirstName = "";
		Document mySelf = p.getUser();
		if (mySelf != null){
			currentUserName = mySelf.getLocalizedValue("Name");
			currentUserFirstName = mySelf.getLocalizedValue("FirstName");
		}

		sAngebotsNummer = offer.stringValue("Offer");

		if (offer.hasValue("Description") && !offer.get("Description").isNull()){
			sAngebotsDescription = offer.stringValue("Description");
		}


		// An access or not-found error anywhere in this block ends it quietly. The fields filled
		// so far are printed, and the rest keep their defaults.
		try {
			if ( projectDocument != null ) {
				if ( !projectDocument.getValue("Customer").isNull() ) {
					Document cust = app.load( projectDocument.documentLinkValue("Customer") );
					if ( !cust.getValue("ContactNumber").isNull() ) {
						sKundenNummer = cust.stringValue("ContactNumber");
					}
					if ( !cust.getValue( "CustomerNumber" ).isNull() ) {
						sKundenNummerEigen = cust.stringValue( "CustomerNumber" );
					}
					if ( cust.hasValue( "Short" ) && !cust.getValue("Short").isNull() ) {
						sKundeKurz = cust.stringValue("Short");
					}

					printOfferOccupations(printOut, app, workingHoursDay, decForm, offer, projectDocument, cust);
				}

				sProjektNummer = projectDocument.stringValue("Project");
				sProjektNummerNeu = projectDocument.stringValue("Number");
				sProjektBezeichnung = projectDocument.stringValue("Description");
				sProjektBeginn = projectDocument.dateValue("ProjectBeginDatePlanning").getDateString();
				sProjektEnde = projectDocument.dateValue("ProjectEndDatePlanning").getDateString();
				sKostenstelle = projectDocument.stringValue("CostUnit");
				sCostCenter = projectDocument.stringValue("CostCenter");

				// The first and second project managers fill separate field sets. Access control
				// is switched off so their names print even without read rights.
				Project projUtil = new Project( projectDocument );
				ValueList projManagers = projUtil.getProjectManagers();
				if (projManagers.size() > 0){
					DocumentLink projManagerLink = projManagers.get(0).documentLinkValue();
					Document projManager = null;
					projManagerLink.setAccessControl(false);
					try {
						projManager = app.getDocument(projManagerLink);
					} catch (AccessException e1) {
					} catch (DatastoreException e) {
						app.handleException(e);
					}
					if (projManager != null){

						if (projManager.hasValue("Title") && !projManager.get("Title").isNull()){
							sProjektMNameTitle = app.getCaption("Value.Title", projManager.stringValue("Title")) + " ";
						}

						// The gender value "None" adds no salutation.
						if (!projManager.getValue("Gender").isNull() && !J.equal(projManager.stringValue("Gender"), "None")) {
							sProjektMName = sProjektMName + app.getCaption("Value.Gender", projManager.stringValue("Gender")) + " ";
						}
						if (projManager.hasValue("FirstName") && !projManager.get("FirstName").isNull()){
							sProjektMName = sProjektMName + projManager.stringValue("FirstName");
							sProjektMNameTitle = sProjektMNameTitle + projManager.stringValue("FirstName") + " ";
							sFirstNameManager = projManager.stringValue("FirstName");
						}
						if (projManager.hasValue("Name") && !projManager.get("Name").isNull()){
							sProjektMName = sProjektMName + " " + projManager.stringValue("Name");
							sProjektMNameTitle = sProjektMNameTitle + projManager.stringValue("Name");
							sLastNameManager = projManager.stringValue("Name");
						}
						if (!projManager.getValue("WorkPhone").isNull()){
							sProjektMTelefon = projManager.stringValue("WorkPhone");
						}
						if (!projManager.getValue("Email").isNull()){
							sProjektMEmail = projManager.stringValue("Email");
						}
						Employee employeeUtil = new Employee(projManager);
						sFunctionManager = employeeUtil.getFunction(conversionDate);
					}
				}

				if (projManagers.size() > 1){
					DocumentLink projManagerLink = projManagers.get(1).documentLinkValue();
					Document projManager = null;
					projManagerLink.setAccessControl(false);
					try {
						projManager = app.getDocument(projManagerLink);
					} catch (AccessException e1) {
					} catch (DatastoreException e) {
						app.handleException(e);
					}
					if (projManager != null){

						if (projManager.hasValue("Title") && !projManager.get("Title").isNull()){
							sProjektMNameTitle2 = app.getCaption("Value.Title", projManager.stringValue("Title")) + " ";
						}

						if (!projManager.getValue("Gender").isNull() && !J.equal(projManager.stringValue("Gender"), "None")) {
							sProjektMName2 = sProjektMName2 + app.getCaption("Value.Gender", projManager.stringValue("Gender")) + " ";
						}
						if (projManager.hasValue("FirstName") && !projManager.get("FirstName").isNull()){
							sProjektMName2 = sProjektMName2 + projManager.stringValue("FirstName");
							sProjektMNameTitle2 = sProjektMNameTitle2 + projManager.stringValue("FirstName") + " ";
						}
						if (projManager.hasValue("Name") && !projManager.get("Name").isNull()){
							sProjektMName2 = sProjektMName2 + " " + projManager.stringValue("Name");
							sProjektMNameTitle2 = sProjektMNameTitle2 + projManager.stringValue("Name");
						}
					}
				}

				// The travel cost clause is printed when the field is set.
				if (projectDocument.hasValue("TravelCostAssumption") && (!projectDocument.get("TravelCostAssumption").isNull() || projectDocument.booleanValue("TravelCostAssumption"))){
					printOut.replace("ReisekostenKlausel","Für diesen Auftrag werden die Reisekosten und sonstige Auslagen von Mitarbeitern der Musterberatung zusätzlich in Rechnung gestellt.");
				}


				if(projectDocument.hasValue("OrderNumber") && projectDocument.hasValue("OrderNumber") && !projectDocument.get("OrderNumber").isNull()){
					sBestellNummer = projectDocument.stringValue("OrderNumber");
				}

				if (projectDocument.hasValue("PartnerContact") && !projectDocument.getValue("PartnerContact").isNull()){
					try {
						Document partnerContactDoc = projectDocument.followLink("PartnerContact",false);
						if (partnerContactDoc != null){
							if (!partnerContactDoc.get("Gender").isNull() && !J.equal(partnerContactDoc.stringValue("Gender"), "None")) {
								sPartnerContact = app.getCaption("Value.Gender", partnerContactDoc.stringValue("Gender")) + " ";
							}
							if (!partnerContactDoc.get("ContactFirstName").isNull()){
								sPartnerContact = sPartnerContact + partnerContactDoc.stringValue("ContactFirstName") + " ";
							}
							if (!partnerContactDoc.get("ContactName").isNull()){
								sPartnerContact = sPartnerContact + partnerContactDoc.stringValue("ContactName");
							}
							if (!partnerContactDoc.get("Department").isNull()){
								sPartnerContactDepartment = partnerContactDoc.stringValue("Department");
							}
						}
					} catch (DatastoreException e) {
						app.log(e);
					}
				}

				// print milestones
				printMilestones(projectDocument,printOut);

				printContracts(offer,projectDocument,printOut);

				printProcesses(projectDocument,printOut,decForm);

				if (orderType == 19) {
					printOccupationTable(offer, projectDocument, printOut, orderType);
					setVATCheckBoxes(offer, printOut);
				}

				if (orderType == 21 || orderType == 23) {
					printOccupationTable(offer, projectDocument, printOut, orderType);
				}

				if ( orderType == 22 || orderType == 20 ) {
					PrintEffort_Realtech.writeData( printOut, offer, projectDocument, isOpenOffice );
				}


				// The fixed price is always printed with two decimals, whatever the currency
				// precision.
				if ( !projectDocument.getValue( "Budget" ).isNull() ) {
					final double fpreis = projectDocument.doubleValue( "Budget" );
					printOut.replace( "Festpreis", StringUtils.printPrecision( fpreis, 2, decForm ) );
				}

				if(projectDocument.hasValue("BusinessDevelopmentManager") && !projectDocument.getValue("BusinessDevelopmentManager").isNull()){
					DocumentLink bdm = projectDocument.documentLinkValue("BusinessDevelopmentManager");
					bdm.setAccessControl(false);
					try {
						Document bdmEmployee = app.getDocument(bdm);
						String bdmName = "";
						String zusatzHerrBDM = "";
						if (!bdmEmployee.get("Gender").isNull() && !J.equal(bdmEmployee.stringValue("Gender"), "None")) {
							bdmName = app.getCaption("Value.Gender", bdmEmployee.stringValue("Gender")) + " ";
						}
						if (!bdmEmployee.getValue("FirstName").isNull()){
							bdmName = bdmName + bdmEmployee.stringValue("FirstName") + " ";
						}
						bdmName = bdmName + bdmEmployee.stringValue("Name");
						printOut.replace("BDM",bdmName);
						// The extra "r" is added only for male business development managers.
						if(bdmEmployee.hasValue("Gender") && !bdmEmployee.get("Gender").isNull()
								&& !J.equal(bdmEmployee.stringValue("Gender"), "None") && bdmEmployee.stringValue("Gender").equals("Male")){
							zusatzHerrBDM = "r";
						}
						printOut.replace("ZusatzHerrBDM",zusatzHerrBDM);
						if (!bdmEmployee.getValue("Handy").isNull()){
							printOut.replace("BDMMobil",bdmEmployee.stringValue("Handy"));
						}
						else if (!bdmEmployee.getValue("WorkPhone").isNull()){
							printOut.replace("BDMMobil",bdmEmployee.stringValue("WorkPhone"));
						}
					} catch (AccessException e) {
					} catch (DatastoreException e) {
						app.log(e);
					}
				}


				// Terms text is printed only when the project has both the standard terms field
				// and a special terms value. The special flag then picks the project's own text
				// over the standard text.
				if ( projectDocument.hasValue("StandardAGBs") && !projectDocument.getValue("SpecialAGB").isNull() ) {

					String agbText = "";
					String agbTextArt = "";
					if ( projectDocument.hasValue( "StandardAGBs" ) ) {
						agbTextArt = app.getCaption( "Value.StandardAGBs", projectDocument.stringValue( "StandardAGBs" ) );
					}

					if ( isOpenOffice ) {

						agbText += "\nDie Grundlage dieses Angebotes sind die " + agbTextArt;
						agbText += "\n";
						agbText += "\nDiese sind auf unserer Homepage unter folgenden Adressen zu finden: ";
						agbText +=  "http://agb.firma-de.example/consulting bzw. ";
						agbText +=  "http://agb.firma-com.example/consulting ";
						agbText += "(englische Version).";
						agbText += "\n";

					}
					else {

						agbText += "\\par Die Grundlage dieses Angebotes sind die " + agbTextArt;
						agbText += "\\par";
						agbText += "\\par Diese sind auf unserer Homepage unter folgenden Adressen zu finden: ";
						agbText += "}{\\field\\flddirty{\\*\\fldinst { HYPERLINK \"http://agb.firma-de.example/consulting\" }{{\\*\\datafield";
						agbText += "00d0c9ea79f9bace118c8200aa004ba90b0200000003000000e0c9ea79f9bace118c8200aa004ba90b3000000068007400740070003a002f002f006100670062002e007200650061006c0074006500630068002e00640065002f000000}}}{\\fldrslt {\\cs17\\ul\\cf2 http://agb.firma-de.example}}}{ bzw }";
						agbText += "{\\field\\flddirty{\\*\\fldinst { HYPERLINK \"http://agb.firma-com.example/consulting\" }{{\\*\\datafield";
						agbText += "00d0c9ea79f9bace118c8200aa004ba90b0200000003000000e0c9ea79f9bace118c8200aa004ba90b3000000068007400740070003a002f002f007400610063002e007200650061006c0074006500630068002e00640065002f000000}}}{\\fldrslt {\\cs17\\ul\\cf2 http://tac.firma-de.example}}}{";
						agbText += "(englische Version).";
						agbText += "\\par";
					}

					String specialAgbText = "";
					if (!projectDocument.getValue("AGBText").isNull()){
						specialAgbText = projectDocument.stringValue("AGBText");
					}

					if (projectDocument.booleanValue("SpecialAGB")) {
						printOut.replace("AGBText",specialAgbText);
						printOut.replace("Anerkennung","Die vertragliche Grundlage des Angebotes haben wir zur Kenntnis genommen und erkennen diese an.");
					} else {
						printOut.replace("AGBText",agbText);
						printOut.replace("Anerkennung","Die Allgemeinen Geschäftsbedingungen haben wir zur Kenntnis genommen und erkennen diese an.");
					}

				}

				if (projectDocument.hasValue("TaskDefinition") && !projectDocument.getValue("TaskDefinition").isNull() ){
					printOut.replace("Aufgabe",projectDocument.stringValue("TaskDefinition"));
				}

				String Einsatzort = "";
				if (projectDocument.hasValue("Location") && !projectDocument.getValue("Location").isNull() ){
					Einsatzort = projectDocument.stringValue("Location");
					printOut.replace("Einsatzort",Einsatzort);
				}
				String rkAbrechnung = "";
				if (projectDocument.hasValue("BillingType") && !projectDocument.getValue("BillingType").isNull()){
					rkAbrechnung = projectDocument.stringValue("BillingType");
				}
				boolean reiseZeitenAbrechenbar = false;
				if (projectDocument.hasValue("TravelTimeBillable")){
					reiseZeitenAbrechenbar = projectDocument.booleanValue("TravelTimeBillable");
				}
				double pauschalPreis = 0;
				if (projectDocument.hasValue("BillingFlatAmount") && !projectDocument.getValue("BillingFlatAmount").isNull()){
					pauschalPreis = projectDocument.doubleValue("BillingFlatAmount");
				}
				String rkAbrechnungKeine =
					"Für den Einsatzort " + Einsatzort + " sind bereits sämtliche Spesen und Reisekosten " +
						"im Honorar enthalten. Sollten Reisen zu anderen Einsatzorten im Projektauftrag notwendig werden, " +
						"so werden Reisezeiten mit dem halben Stundensatz und Reisekosten gemäß den steuerlichen Richtlinien " +
						"zusätzlich in Rechnung gestellt.\n";
				String rkAbrechnungAufwand = "Anfallende Reisekosten werden mit dem tatsächlichen Aufwand zusätzlich in Rechnung gestellt.";
				String rkAbrechnungPasch = "An fallende Reisekosten werden pauschal in Höhe von " + StringUtils.printPrecision(pauschalPreis,2,decForm) + " abgerechnet.";
				String reiseZeiten = "Reisezeiten werden mit dem halben Stundensatz zusätzlich in Rechnung gestellt.";

				// An empty billing type counts as no separate travel billing. Unknown types leave
				// the field unfilled.
				if (rkAbrechnung.equals(TravelUtils.BILLING_NONE) || rkAbrechnung.equals("")){
					printOut.replace("Reisekosten",rkAbrechnungKeine);
				} else if (rkAbrechnung.equals(TravelUtils.BILLING_ACCORDING_EFFORT)) {
					printOut.replace("Reisekosten",rkAbrechnungAufwand);
				} else if (rkAbrechnung.equals(TravelUtils.BILLING_FLAT)) {
					printOut.replace("Reisekosten",rkAbrechnungPasch);
				}

				if (reiseZeitenAbrechenbar){
					printOut.replace("Reisezeiten",reiseZeiten);
				}

			}
			if (projectDocument != null && projectDocument.hasValue("ShortDescription") && !projectDocument.getValue("ShortDescription").isNull()) {
				printOut.replace("Kurzbeschreibung", projectDocument.stringValue("ShortDescription"));
			} else {
				printOut.replace("Kurzbeschreibung", sAngebotsDescription);
			}
			if (projectDocument != null && projectDocument.hasValue("EffortDescription") && !projectDocument.getValue("EffortDescription").isNull()) {
				sLeistungsBeschreibung = projectDocument.stringValue("EffortDescription");
			}
		} catch (AccessException e) {
			// Silently kill in case of access exception
		} catch (DataNotFoundException e1) {
			// absorb exceptions
		}

		// The responsible employees keep their placeholder texts unless a linked employee loads.
		// Their function is read as of the conversion date.
		if (offer.hasValue("ResponsibleEmployee1")){

			if (!offer.getValue("ResponsibleEmployee1").isNull()) {
				DocumentLink employeeLink1 = offer.documentLinkValue("ResponsibleEmployee1");
				employeeLink1.setAccessControl(false);
				try {
					Document employeeDoc1 = app.getDocument(employeeLink1);
					if (employeeDoc1 != null){
						String empName = "";
						String empFunction = "";
						if (!employeeDoc1.getValue("FirstName").isNull()){
							empName = employeeDoc1.stringValue("FirstName");
						}
						if (!employeeDoc1.getValue("Name").isNull()){
							empName = empName + " " + employeeDoc1.stringValue("Name");
						}
						Employee employeeUtil = new Employee(employeeDoc1);
						String function = employeeUtil.getFunction(conversionDate);
						if (!J.isEmpty(function)){
							empFunction = empFunction + " " + function;
						}

						sResponsibleEmployee1 = empName;
						sResponsibleEmployeeFunction1 = empFunction;
					}
				} catch (AccessException e) {
				} catch (DatastoreException e) {
					app.log(e);
				}
			}

			if (!offer.getValue("ResponsibleEmployee2").isNull()) {
				DocumentLink employeeLink2 = offer.documentLinkValue("ResponsibleEmployee2");
				employeeLink2.setAccessControl(false);
				try {
					Document employeeDoc2 = app.getDocument(employeeLink2);
					if (employeeDoc2 != null){
						String empName = "";
						String empFunction = "";
						if (!employeeDoc2.getValue("FirstName").isNull()){
							empName = employeeDoc2.stringValue("FirstName");
						}
						if (!employeeDoc2.getValue("Name").isNull()){
							empName = empName + " " + employeeDoc2.stringValue("Name");
						}
						Employee employeeUtil = new Employee(employeeDoc2);
						String function = employeeUtil.getFunction(conversionDate);
						if (!J.isEmpty(function)){
							empFunction = empFunction + " " + function;
						}

						sResponsibleEmployee2 = empName;
						sResponsibleEmployeeFunction2 = empFunction;
					}
				} catch (AccessException e) {
				} catch (DatastoreException e) {
					app.log(e);
				}
			}

		}

		printOut.replace("ProjektNummer",sProjektNummer);
		printOut.replace("ProjektNummerNeu",sProjektNummerNeu);
		printOut.replace("ProjektBezeichnung",sProjektBezeichnung);
		printOut.replace("ProjektBeginn",sProjektBeginn);
		printOut.replace("ProjektEnde",sProjektEnde);
		printOut.replace("AngebotsNummer",sAngebotsNummer);
		printOut.replace("AngebotsDescription",sAngebotsDescription);
		printOut.replace("KundenNummer",sKundenNummer);
		printOut.replace("KundenNummerEigen",sKundenNummerEigen);
		printOut.replace("KundeKurz",sKundeKurz);
		printOut.replace("ManagerName",sProjektMName);
		printOut.replace("ManagerNameTitel",sProjektMNameTitle);
		printOut.replace("ManagerTelefon",sProjektMTelefon);
		printOut.replace("ManagerEmail",sProjektMEmail);
		printOut.replace("ManagerFunktion",sFunctionManager);
		printOut.replace("ManagerVorname",sFirstNameManager);
		printOut.replace("ManagerNachname",sLastNameManager);
		printOut.replace("ManagerName2",sProjektMName2);
		printOut.replace("ManagerNameTitel2",sProjektMNameTitle2);
		printOut.replace("LeiterAuftraggeber",sPartnerContact);
		printOut.replace("LeiterAuftraggeberAbteilung",sPartnerContactDepartment);
		printOut.replace("Kostenstelle",sKostenstelle);
		printOut.replace("CostCenter",sCostCenter);
		printOut.replace("BestellNummer",sBestellNummer);
		printOut.replace("LeistungsBeschreibung",sLeistungsBeschreibung);

		if (offer.hasValue("Note") && !offer.get("Note").isNull()){
			sAnschreibenText = offer.stringValue("Note");
		}

		printOut.replace("AnschreibenText",sAnschreibenText);

		if (offer.hasValue("ValidUntilDate") && !offer.get("ValidUntilDate").isNull()){
			sGueltigBis = offer.stringValue("ValidUntilDate");
		}

		printOut.replace("GueltigBis",sGueltigBis);
		printOut.replace("Verantwortlicher1",sResponsibleEmployee1);
		printOut.replace("VerantwortlicherFunktion1",sResponsibleEmployeeFunction1);
		printOut.replace("Verantwortlicher2",sResponsibleEmployee2);
		printOut.replace("VerantwortlicherFunktion2",sResponsibleEmployeeFunction2);
		printOut.replace("CurrentUserName",currentUserName);
		printOut.replace("CurrentUserFirstName",currentUserFirstName);
		// Each involved employee fills one row of the Mitarbeiter section. With none, one empty
		// row is filled so the placeholders do not show.
		Set<Document> involvedEmployees = countEmployeesInvolved(offer);
		printOut.replace("AnzahlMitarbeiter","" + involvedEmployees.size());
		printOut.replace("GesamtTage",StringUtils.printPrecision(workingDays / workingHoursDay,2,decForm));

		String empListe = "";
		Iterator<Document> it = involvedEmployees.iterator();
		Document workingEmp;

		while (it.hasNext()){
			workingEmp = it.next();
			// The name list keeps a trailing comma and space after the last name.
			empListe = empListe + workingEmp.getDisplayName() + ", ";
			String tAnrede = "";
			String tVorname = "";
			String tNachname = "";
			if (!workingEmp.getValue("Gender").isNull() && !J.equal(workingEmp.stringValue("Gender"), "None")) {
				tAnrede = app.getCaption("Value.Gender", workingEmp.stringValue("Gender")) + " ";
			}
			if (workingEmp.hasValue("FirstName") && !workingEmp.get("FirstName").isNull()){
				tVorname = workingEmp.stringValue("FirstName");
			}
			if (workingEmp.hasValue("Name") && !workingEmp.get("Name").isNull()){
				tNachname = " " + workingEmp.stringValue("Name");
			}
			printOut.replacePosition("Mitarbeiter","TeamAnrede",tAnrede);
			printOut.replacePosition("Mitarbeiter","TeamVorname",tVorname);
			printOut.replacePosition("Mitarbeiter","TeamName",tNachname);
		}
		if (involvedEmployees.size() < 1){
			printOut.replacePosition("Mitarbeiter","TeamAnrede", "");
			printOut.replacePosition("Mitarbeiter","TeamVorname", "");
			printOut.replacePosition("Mitarbeiter","TeamName", "");
		}

		printOut.replace("NamenMitarbeiter",empListe);

		String beginnText = ppSettings.getOpeningTextOffer();
		String endeText = ppSettings.getClosingTextOffer();
		printOut.replace("BeginnText",beginnText);
		printOut.replace("EndeText",endeText);
		String offerStatus = OfferStatus.NO_OFFER.toString();
		if (!offer.getValue("OfferStatus").isNull()){
			offerStatus = offer.stringValue("OfferStatus");
		}

		// Offers without a status, or only applied for, are marked as draft.
		if (offerStatus.equals(OfferStatus.NO_OFFER.toString()) || offerStatus.equals(OfferStatus.APPLIED_FOR.toString() ) ){
			printOut.replace("Entwurf"," (Draft)");
		}
		if (offer.hasValue("OfferSubject") && !offer.get("OfferSubject").isNull()){
			sAngebotsgegenstand = offer.stringValue("OfferSubject");
		}
		printOut.replace("Angebotsgegenstand",sAngebotsgegenstand);

		if (offer.hasValue("DeliveryDate") && !offer.get("DeliveryDate").isNull()){
			sLiefertermin = offer.stringValue("DeliveryDate");
		}
		printOut.replace("Liefertermin",sLiefertermin);

		if (offer.hasValue("BankDetail") && !offer.getValue("BankDetail").isNull()){
			Document bankRecord = null;
			try {
				bankRecord = offer.followLink("BankDetail",false);
			} catch (DataNotFoundException e) {
				app.log(e);
			} catch (AccessException e) {
				app.log(e);
			}

			// Bank details are printed only when name, IBAN and BIC fields all exist.
			if (bankRecord != null && bankRecord.hasValue("BankName") && bankRecord.hasValue("IBAN") && bankRecord.hasValue("BIC")){
				bankName = bankRecord.stringValue("BankName");
				iban = bankRecord.stringValue("IBAN");
				bic = bankRecord.stringValue("BIC");
				sBankDetails = bankName + " " + iban + " " + bic;
				printOut.replace("BankDetails",sBankDetails);
			}
		}

	}

}
