/*
 * Fills an offer template's placeholders with German and English clauses on effort description,
 * billing mode, special work times, travel times, travel costs and the cover letter. writeData
 * reads flags and amounts from the project document and takes the matching clause texts from the
 * Projectile component's PrintingSettings. It substitutes the <Datenfeld> markers in those texts,
 * then writes every result into the TemplateReplacer. Travel-cost items are prefixed with a dash
 * and ended with \par, or with a newline for OpenOffice. jobDoc is used only to reach the
 * application.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

public class PrintEffort_Realtech {

	/**
	 * Every branch only assigns local strings; the template is touched solely at the end, and each
	 * placeholder name is replaced once, possibly with an empty string.
	 */
	public static void writeData(TemplateReplacer template, Document jobDoc, Document projectDoc,
			boolean useOpenOffice) {

		Application app = jobDoc.getApplication();
		Projectile pmc = app.getComponentOfType(Projectile.class);
		PrintingSettings printingSettings = pmc.getPrintingSettings();

		// Each clause starts empty, so a section whose flags are absent or false is written to the
		// template as an empty string.
		String leistungsbeschreibung = "";
		String leistungsabrechnung = "";
		String sonderarbeitszeiten = "";
		String reisezeiten = "";
		String pauschaleProTag = "";
		String pauschaleProReise = "";
		String fahrtkostenPKW = "";
		String fluege = "";
		String fahrtkostenBahn = "";
		String taxi = "";
		String hotel = "";
		String spesenpauschale = "";
		String keineErstattung = "";
		// The travel-cost heading is the only clause with a non-empty default; it survives unless
		// BillingType is "none", so with no BillingType at all it is still written, with a colon,
		// above an empty item list.
		String erstattungRK = "Reisekosten werden wie folgt in Rechnung gestellt";
		String anschreiben = "";

		String leistungsbeschreibungEngl = "";
		String leistungsabrechnungEngl = "";
		String sonderarbeitszeitenEngl = "";
		String reisezeitenEngl = "";
		String pauschaleProTagEngl = "";
		String pauschaleProReiseEngl = "";
		String fahrtkostenPKWEngl = "";
		String fluegeEngl = "";
		String fahrtkostenBahnEngl = "";
		String taxiEngl = "";
		String hotelEngl = "";
		String spesenpauschaleEngl = "";
		String keineErstattungEngl = "";
		String erstattungRKEngl = "Travel costs will be billed as follows";
		String anschreibenEngl = "";

		// The integrated flag wins over the separate one: integrated copies the project's own
		// DescriptionEffort into both languages, separate takes the settings' texts, and with
		// neither flag both stay empty.
		if (projectDoc.hasValue("EffortDescriptionIntegrated") &&
			projectDoc.booleanValue("EffortDescriptionIntegrated")) {
			if (projectDoc.hasValue("DescriptionEffort") &&
				!projectDoc.getValue("DescriptionEffort").isNull()) {
				leistungsbeschreibung = projectDoc.stringValue("DescriptionEffort");
				leistungsbeschreibungEngl = projectDoc.stringValue("DescriptionEffort");
			}
		}
		else if (projectDoc.hasValue("EffortDescriptionSeparate") &&
			projectDoc.booleanValue("EffortDescriptionSeparate")) {
			leistungsbeschreibung = printingSettings.getDescEffort();
			leistungsbeschreibungEngl = printingSettings.getDescEffortEngl();
		}

		String typeCommission = "";
		// A null TypeCommision leaves the empty string, which falls to the effort-based texts like
		// any value other than "Festpreis".
		if (!projectDoc.getValue("TypeCommision").isNull())
			typeCommission = projectDoc.stringValue("TypeCommision");
		if (typeCommission.equals("Festpreis")) {
			leistungsabrechnung = printingSettings.getChargingServicesFix();
			leistungsabrechnungEngl = printingSettings.getChargingServicesFixEngl();
		}
		else {
			leistungsabrechnung = printingSettings.getChargingServicesEffort();
			leistungsabrechnungEngl = printingSettings.getChargingServicesEffortEngl();
		}

		// This block runs whenever the flag has a value, true or false; false selects the No
		// texts, which still get the two date fields filled in.
		if (projectDoc.hasValue("SpecialWorkTimeYes")) {
			String datefield1 = "";
			String datefield2 = "";

			if (projectDoc.hasValue("SpecialWorkTimeBegin") &&
				!projectDoc.getValue("SpecialWorkTimeBegin").isNull())
				datefield1 = projectDoc.stringValue("SpecialWorkTimeBegin");

			if (projectDoc.hasValue("SpecialWorkTimeEnd") &&
				!projectDoc.getValue("SpecialWorkTimeEnd").isNull())
				datefield2 = projectDoc.stringValue("SpecialWorkTimeEnd");

			if (projectDoc.booleanValue("SpecialWorkTimeYes")) {
				sonderarbeitszeiten = printingSettings.getSpecialWorktimeYes();
				sonderarbeitszeitenEngl = printingSettings.getSpecialWorktimeYesEngl();

				double percent = 0;
				// Only the Yes text gets the percentage, printed with zero decimal places and a
				// trailing % sign.
				if (projectDoc.hasValue("SpecialWorkTimePercent")) {
					percent = projectDoc.doubleValue("SpecialWorkTimePercent");
					sonderarbeitszeiten = StringUtils.replace(sonderarbeitszeiten,
						"<Datenfeld>", StringUtils.printPrecision(percent, 0) + "%");
					sonderarbeitszeitenEngl = StringUtils.replace(sonderarbeitszeitenEngl,
						"<Datenfeld>", StringUtils.printPrecision(percent, 0) + "%");
				}
			}
			else {
				sonderarbeitszeiten = printingSettings.getSpecialWorktimeNo();
				sonderarbeitszeitenEngl = printingSettings.getSpecialWorktimeNoEngl();
			}
			// "<Datenfeld>" is not a substring of "<Datenfeld1>" or "<Datenfeld2>", so replacing
			// it first cannot disturb the date markers; dates go in as their raw string values,
			// empty when missing or null.
			sonderarbeitszeiten = StringUtils.replace(sonderarbeitszeiten, "<Datenfeld1>", datefield1);
			sonderarbeitszeiten = StringUtils.replace(sonderarbeitszeiten, "<Datenfeld2>", datefield2);
			sonderarbeitszeitenEngl = StringUtils.replace(sonderarbeitszeitenEngl, "<Datenfeld1>", datefield1);
			sonderarbeitszeitenEngl = StringUtils.replace(sonderarbeitszeitenEngl, "<Datenfeld2>", datefield2);
		}

		if (projectDoc.hasValue("TravelTimeYes")) {
			if (projectDoc.booleanValue("TravelTimeYes")) {
				reisezeiten = printingSettings.getTravelTimeYes();
				reisezeitenEngl = printingSettings.getTravelTimeYesEngl();
				double percent = 0;

				// Unlike special work times, the travel-time percentage is inserted without a %
				// sign, so a percent sign can come only from the settings text.
				if (projectDoc.hasValue("TravelTimePercent")) {
					percent = projectDoc.doubleValue("TravelTimePercent");
					reisezeiten = StringUtils.replace(reisezeiten, "<Datenfeld>",
						StringUtils.printPrecision(percent, 0));
					reisezeitenEngl = StringUtils.replace(reisezeitenEngl, "<Datenfeld>",
						StringUtils.printPrecision(percent, 0));
				}
			}
			else {
				reisezeiten = printingSettings.getTravelTimeNo();
				reisezeitenEngl = printingSettings.getTravelTimeNoEngl();
			}
		}

// travelCost
		if (projectDoc.hasValue("BillingType")) {
			// A BillingType of "none" writes only the no-reimbursement text and blanks both
			// headings; every other value, including null, goes on to the individual cost items.
			if (!projectDoc.get("BillingType").isNull() &&
				projectDoc.stringValue("BillingType").equals("none")) {
				keineErstattung = printingSettings.getTravelCostNone();
				erstattungRK = "";
				keineErstattungEngl = printingSettings.getTravelCostNoneEngl();
				erstattungRKEngl = "";
			}
			else {
				if (projectDoc.hasValue("TravelCostPerDayYes")) {
					if (projectDoc.booleanValue("TravelCostPerDayYes")) {
						pauschaleProTag = printingSettings.getTravelCostPerDay();
						pauschaleProTagEngl = printingSettings.getTravelCostPerDayEngl();
					}
					double betrag = 0;

					// The amount is substituted even when the per-day flag is false, but the
					// clause is then still empty, so nothing appears; EUR is appended only to the
					// German amount, while the English one gets the bare number with two decimals.
					if (projectDoc.hasValue("DailyFlatAmount")) {
						betrag = projectDoc.doubleValue("DailyFlatAmount");
						pauschaleProTag = StringUtils.replace(pauschaleProTag, "<Datenfeld>",
							StringUtils.printPrecision(betrag, 2) + " EUR");
						pauschaleProTagEngl = StringUtils.replace(pauschaleProTagEngl, "<Datenfeld>",
							StringUtils.printPrecision(betrag, 2));
					}
				}

				if (projectDoc.hasValue("TravelCostPerTravelYes")) {
					if (projectDoc.booleanValue("TravelCostPerTravelYes")) {
						pauschaleProReise = printingSettings.getTravelCostPerTravel();
						pauschaleProReiseEngl = printingSettings.getTravelCostPerTravelEngl();
					}
					double betrag = 0;

					if (projectDoc.hasValue("BillingFlatAmount")) {
						betrag = projectDoc.doubleValue("BillingFlatAmount");
						pauschaleProReise = StringUtils.replace(pauschaleProReise, "<Datenfeld>",
							StringUtils.printPrecision(betrag, 2) + " EUR");
						pauschaleProReiseEngl = StringUtils.replace(pauschaleProReiseEngl, "<Datenfeld>",
							StringUtils.printPrecision(betrag, 2));
					}
				}

				// Here the flag and the amount are checked together, so the amount is read only
				// for an enabled vehicle clause.
				if (projectDoc.hasValue("TravelCostVehicleYes") &&
					projectDoc.booleanValue("TravelCostVehicleYes")) {
					fahrtkostenPKW = printingSettings.getTravelCostVehicle();
					fahrtkostenPKWEngl = printingSettings.getTravelCostVehicleEngl();
					double betrag = 0;

					if (projectDoc.hasValue("TravelCostVehicleAmount")) {
						betrag = projectDoc.doubleValue("TravelCostVehicleAmount");
						fahrtkostenPKW = StringUtils.replace(fahrtkostenPKW, "<Datenfeld>",
							StringUtils.printPrecision(betrag, 2) + " EUR");
						fahrtkostenPKWEngl = StringUtils.replace(fahrtkostenPKWEngl, "<Datenfeld>",
							StringUtils.printPrecision(betrag, 2));
					}
				}

				if (projectDoc.hasValue("TravelCostFlightYes") &&
					projectDoc.booleanValue("TravelCostFlightYes")) {
					fluege = printingSettings.getTravelCostFlight();
					fluegeEngl = printingSettings.getTravelCostFlightEngl();

					String was = "";

					// The flight class goes in verbatim for both languages, whereas the train
					// class below is first mapped through the Value.TravelCostTrainClass caption.
					if (projectDoc.hasValue("TravelCostFlightClass")) {
						String wert = projectDoc.stringValue("TravelCostFlightClass");
						was = wert;

						fluege = StringUtils.replace(fluege, "<Datenfeld>", was);
						fluegeEngl = StringUtils.replace(fluegeEngl, "<Datenfeld>", was);
					}
				}

				if (projectDoc.hasValue("TravelCostTrainYes") &&
					projectDoc.booleanValue("TravelCostTrainYes")) {
					fahrtkostenBahn = printingSettings.getTravelCostTrain();
					fahrtkostenBahnEngl = printingSettings.getTravelCostTrainEngl();
					String was = "";
					if (projectDoc.hasValue("TravelCostTrainClass")) {
						String wert = projectDoc.stringValue("TravelCostTrainClass");
						was = wert;

						// Both languages receive the same caption string for the train class.
						fahrtkostenBahn = StringUtils.replace(fahrtkostenBahn, "<Datenfeld>",
							app.getCaption("Value.TravelCostTrainClass", was));
						fahrtkostenBahnEngl = StringUtils.replace(fahrtkostenBahnEngl, "<Datenfeld>",
							app.getCaption("Value.TravelCostTrainClass", was));
					}
				}

				if (projectDoc.hasValue("TravelCostTaxiYes") &&
					projectDoc.booleanValue("TravelCostTaxiYes")) {
					taxi = printingSettings.getTravelCostTaxi();
					taxiEngl = printingSettings.getTravelCostTaxiEngl();
				}

				if (projectDoc.hasValue("TravelCostHotelYes") &&
					projectDoc.booleanValue("TravelCostHotelYes")) {
					hotel = printingSettings.getTravelCostHotel();
					hotelEngl = printingSettings.getTravelCostHotelEngl();
				}

				if (projectDoc.hasValue("TravelCostExpensesYes") &&
					projectDoc.booleanValue("TravelCostExpensesYes")) {
					spesenpauschale = printingSettings.getTravelCostExpenses();
					spesenpauschaleEngl = printingSettings.getTravelCostExpensesEngl();
				}
				// Appends a bilingual note to the headings; for BillingType "none" this is never
				// reached, so the cleared headings stay empty.
				if (projectDoc.hasValue("InclArrAndDepDay") &&
					projectDoc.booleanValue("InclArrAndDepDay")) {
					erstattungRK = erstattungRK + " (inkl. An-/Abreisetag)";
					erstattungRKEngl = erstattungRKEngl + " (incl. day of arrival/departure)";
				}
			}
		}

		// The settings' cover letter is the default; a non-null LetterText replaces it, and the
		// same project text is then used for both languages.
		anschreiben = printingSettings.getLetterCover();
		anschreibenEngl = printingSettings.getLetterCoverEngl();
		if (projectDoc.hasValue("LetterText") &&
			!projectDoc.getValue("LetterText").isNull()) {
			anschreiben = projectDoc.stringValue("LetterText");
			anschreibenEngl = projectDoc.stringValue("LetterText");
		}

		template.replace("Leistungsbeschreibung", leistungsbeschreibung);
		template.replace("Leistungsabrechnung", leistungsabrechnung);
		template.replace("Sonderarbeitszeiten", sonderarbeitszeiten);
		template.replace("Reisezeiten", reisezeiten);
		template.replace("LeistungsbeschreibungEngl", leistungsbeschreibungEngl);
		template.replace("LeistungsabrechnungEngl", leistungsabrechnungEngl);
		template.replace("SonderarbeitszeitenEngl", sonderarbeitszeitenEngl);
		template.replace("ReisezeitenEngl", reisezeitenEngl);

		// Travel items become list lines: with useOpenOffice false a non-empty item X becomes "-
		// X\par", with true "- X" plus a newline; empty items stay empty, so they leave no blank
		// line.
		String vorrueck = "- ";
		String neuezei = "\\par";
		if (useOpenOffice)
			neuezei = "\n";
		if (!pauschaleProTag.equals(""))
			pauschaleProTag = vorrueck + pauschaleProTag + neuezei;
		if (!pauschaleProReise.equals(""))
			pauschaleProReise = vorrueck + pauschaleProReise + neuezei;
		if (!fahrtkostenPKW.equals(""))
			fahrtkostenPKW = vorrueck + fahrtkostenPKW + neuezei;
		if (!fluege.equals(""))
			fluege = vorrueck + fluege + neuezei;
		if (!fahrtkostenBahn.equals(""))
			fahrtkostenBahn = vorrueck + fahrtkostenBahn + neuezei;
		if (!taxi.equals(""))
			taxi = vorrueck + taxi + neuezei;
		if (!hotel.equals(""))
			hotel = vorrueck + hotel + neuezei;
		if (!spesenpauschale.equals(""))
			spesenpauschale = vorrueck + spesenpauschale + neuezei;
		if (!pauschaleProTagEngl.equals(""))
			pauschaleProTagEngl = vorrueck + pauschaleProTagEngl + neuezei;
		if (!pauschaleProReiseEngl.equals(""))
			pauschaleProReiseEngl = vorrueck + pauschaleProReiseEngl + neuezei;
		if (!fahrtkostenPKWEngl.equals(""))
			fahrtkostenPKWEngl = vorrueck + fahrtkostenPKWEngl + neuezei;
		if (!fluegeEngl.equals(""))
			fluegeEngl = vorrueck + fluegeEngl + neuezei;
		if (!fahrtkostenBahnEngl.equals(""))
			fahrtkostenBahnEngl = vorrueck + fahrtkostenBahnEngl + neuezei;
		if (!taxiEngl.equals(""))
			taxiEngl = vorrueck + taxiEngl + neuezei;
		if (!hotelEngl.equals(""))
			hotelEngl = vorrueck + hotelEngl + neuezei;
		if (!spesenpauschaleEngl.equals(""))
			spesenpauschaleEngl = vorrueck + spesenpauschaleEngl + neuezei;

		template.replace("PauschaleProTag", pauschaleProTag);
		template.replace("PauschaleProReise", pauschaleProReise);
		template.replace("FahrtkostenPKW", fahrtkostenPKW);
		template.replace("Fluege", fluege);
		template.replace("FahrtkostenBahn", fahrtkostenBahn);
		template.replace("Taxi", taxi);
		template.replace("Hotel", hotel);
		template.replace("Spesenpauschale", spesenpauschale);
		template.replace("KeineErstattung", keineErstattung);
		// The colon is added only when the heading is non-empty, so a cleared heading leaves no
		// lone colon.
		if (J.notEmpty(erstattungRK))
			template.replace("ErstattungRK", erstattungRK + ":");
		else
			template.replace("ErstattungRK", "");
		template.replace("Anschreiben", anschreiben);

		template.replace("PauschaleProTagEngl", pauschaleProTagEngl);
		template.replace("PauschaleProReiseEngl", pauschaleProReiseEngl);
		template.replace("FahrtkostenPKWEngl", fahrtkostenPKWEngl);
		template.replace("FluegeEngl", fluegeEngl);
		template.replace("FahrtkostenBahnEngl", fahrtkostenBahnEngl);
		template.replace("TaxiEngl", taxiEngl);
		template.replace("HotelEngl", hotelEngl);
		template.replace("SpesenpauschaleEngl", spesenpauschaleEngl);
		template.replace("KeineErstattungEngl", keineErstattungEngl);
		// erstattungRK and erstattungRKEngl are only ever cleared together, so testing the German
		// heading also decides the English one.
		if (J.notEmpty(erstattungRK))
		    template.replace("ErstattungRKEngl", erstattungRKEngl + ":");
		else
			template.replace("ErstattungRKEngl", "");
		template.replace("AnschreibenEngl", anschreibenEngl);
	}

}
