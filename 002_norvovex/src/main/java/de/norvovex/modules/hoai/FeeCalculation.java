/*
 * Computes HOAI fees by linear interpolation in CSV fee tables and rolls the results up through a
 * project tree. The constructor reads the fee table named by the linked fee configuration and
 * picks the zone columns from FeeRange. It then writes one field + Fee value per area field into
 * the given document, trying the enhancements table only when an area runs past the main table.
 * The static hoaiCalculations entry point walks the project tree bottom-up with datastore events
 * stopped, applying the custom fee, the surcharges and discounts, and then the field sums to each
 * project. The instance fields zoneFrom, zoneTo, hoaiConfig and recordsFromEnhancementsTable carry
 * state between the constructor and its helpers, so setFeeZone must run before any lookup.
 */
package de.norvovex.modules.hoai;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.List;
import java.util.Map;

public class FeeCalculation {

	private Application application;
	/**
	 * Column keys of the lower and upper fee for the chosen zone in each CSV row; set by
	 * setFeeZone and read in every record lookup.
	 */
	private String zoneFrom = ""; //$NON-NLS-1$
	private String zoneTo = ""; //$NON-NLS-1$
	/**
	 * True once the enhancements table's records are in use; it stops
	 * catchRightRecordAndCalculateField from recursing a second time, and the constructor resets
	 * it for each field.
	 */
	boolean recordsFromEnhancementsTable = false;
	/**
	 * Module config document, loaded in the constructor and read again by
	 * getRecordsFromEnhancementsTable for the table path.
	 */
	Document hoaiConfig;

	public FeeCalculation( Application application, Document ct,
			String field ) {

		this.application = application;

		// Nothing is computed unless the fee configuration link, the fee rate and the fee range
		// are all set; otherwise the constructor leaves ct untouched.
		if ( J.notNull( ct.stringValue( "FeeConfiguration" ) ) //$NON-NLS-1$
				&& J.notNull( ct.stringValue( "FeeRatePercent" ) ) //$NON-NLS-1$
				&& J.notNull( ct.stringValue( "FeeRange" ) ) ) { //$NON-NLS-1$

			List<Map<String, Value>> records = null;
			try {

				ConfigDatastore configDatastore =
						application
								.getComponentOfType( ConfigDatastore.class );
				hoaiConfig =
						configDatastore.getConfigDocument( "Module", "Hoai" ); //$NON-NLS-1$ //$NON-NLS-2$

				Document feeConfiguration = ct
						.followLink( "FeeConfiguration", false ); //$NON-NLS-1$

				// The table file is named from the linked configuration as
				// HOAIVersion-PerformanceImage.csv.
				String fileName =
						feeConfiguration.stringValue( "HOAIVersion" ) + "-" //$NON-NLS-1$ //$NON-NLS-2$
								+ feeConfiguration.stringValue( "PerformanceImage" )
								+ ".csv"; //$NON-NLS-1$ //$NON-NLS-2$

				String csvPath = null;
				if ( hoaiConfig.hasValue( "FeeTablesPath" ) //$NON-NLS-1$
						&& J.notNull( hoaiConfig.getValue( "FeeTablesPath" ) ) ) { //$NON-NLS-1$
					csvPath = hoaiConfig.stringValue( "FeeTablesPath" ); //$NON-NLS-1$
				} else {
					// Without a configured FeeTablesPath, the tables are read from this path
					// relative to the working directory.
					csvPath = "./config/hoai/FeeTables"; //$NON-NLS-1$
				}

				records =
						HOAIUtils.getCSVRecords( application, fileName, csvPath );

			} catch (DataNotFoundException e) {
				// A link that cannot be followed or access that is denied is only logged; records
				// stays null, and the check below reports that no table was found.
				application.log( e );
			} catch (AccessException e) {
				application.log( e );
			}

			// A missing or empty table shows a message and ends the constructor before any fee is
			// written.
			if ( records == null ) {
				application.bubble(
						application.getCaption( "HOAI", "No HOAI fee table found" //$NON-NLS-1$ //$NON-NLS-2$
				) );
				return;
			}

			if ( records.size() == 0 ) {
				application.bubble(
						application.getCaption( "HOAI", "HOAI fee table is empty" //$NON-NLS-1$ //$NON-NLS-2$
				) );
				return;
			}

			// Zone keys must be set before any record lookup, since each lookup reads
			// record.get(zoneFrom) and record.get(zoneTo).
			setFeeZone( ct );

			ValueList allFields = new ValueList();
			// All computes the five phase fields, or only Hectare when a Hectare value is set; any
			// other name computes just that one field.
			if ( field.equals( "All" ) ) { //$NON-NLS-1$
				if ( J.isNull( ct.getValue( "Hectare" ) ) ) { //$NON-NLS-1$
					allFields.add( "Adoption" ); //$NON-NLS-1$
					allFields.add( "Estimation" ); //$NON-NLS-1$
					allFields.add( "Calculation" ); //$NON-NLS-1$
					allFields.add( "Agreement" ); //$NON-NLS-1$
					allFields.add( "Determining" ); //$NON-NLS-1$
				} else {
					allFields.add( "Hectare" ); //$NON-NLS-1$
				}

			} else {
				allFields.add( field );
			}

			for ( Value fieldValue : allFields ) {

				field = fieldValue.toString();

				// Reset so that each field may fall back to the enhancements table once.
				recordsFromEnhancementsTable = false;
				catchRightRecordAndCalculateField( records, ct, field );
			}
		}
	}

	/**
	 * Catch the matching record from the list of records, after that the field
	 * will be calculated.
	 * 
	 * @param records
	 * @param ct
	 * @param field
	 */
	private void catchRightRecordAndCalculateField(
			List<Map<String, Value>> records, final Document ct,
			String field ) {

		// Finds the two table rows around the area held in ct under field and writes the
		// interpolated fee to field + Fee; a null area or an empty record list writes 0.0 instead.
		if ( J.notNull( ct.getValue( field ) ) && records != null
				&& records.size() != 0 ) {

			boolean found = false;
			boolean calculate = true;

			// The area being priced is compared with each row's Anrechenbare_Flaeche column, with
			// rows taken in their file order.
			double creditableAreaField = ct.doubleValue( field );
			double creditableAreaMin = 0.0;
			double creditableAreaMax = 0.0;

			double fromMin = 0.0;
			double fromMax = 0.0;
			double toMin = 0.0;
			double toMax = 0.0;

			try {
				// The scan stops as soon as found is set; with rows in ascending area order, the
				// bracketing pair is the first row whose area is at most the value and whose
				// successor's area is at least the value.
				for ( int ii = 0; ii < records.size() && !found; ii++ ) {


					Map<String, Value> record = records.get( ii );

					// checking if the creditable area is smaller than the minimum creditable area of the fee table.
					if ( ii == 0 && creditableAreaField < record
							.get( "Anrechenbare_Flaeche" ).doubleValue() ) { //$NON-NLS-1$

						// An area below the first row's area gets a fee of 0.0 and no
						// interpolation.
						ct.setValue( field + "Fee", 0.0 ); //$NON-NLS-1$
						found = true;
						calculate = false;
					}

					// finding right creditable area in CSV data
					if ( !found && ii + 1 < records.size()
							&& creditableAreaField >= record
									.get( "Anrechenbare_Flaeche" ).doubleValue() ) { //$NON-NLS-1$

						Map<String, Value> recordTo = records.get( ii + 1 );

						// Example: rows at 100 and 200 bracket an area of 150, so both rows' zone
						// values are kept for interpolation.
						if ( creditableAreaField >= record
								.get( "Anrechenbare_Flaeche" ).doubleValue() //$NON-NLS-1$
								&& creditableAreaField <= recordTo
										.get( "Anrechenbare_Flaeche" ) //$NON-NLS-1$
										.doubleValue() ) {

							creditableAreaMin = record //
									.get( "Anrechenbare_Flaeche" ).doubleValue(); //$NON-NLS-1$
							fromMin = record.get( zoneFrom ).doubleValue();
							fromMax = record.get( zoneTo ).doubleValue();
							creditableAreaMax = recordTo //
									.get( "Anrechenbare_Flaeche" ).doubleValue(); //$NON-NLS-1$
							toMin = recordTo.get( zoneFrom ).doubleValue();
							toMax = recordTo.get( zoneTo ).doubleValue();
							found = true;
						}

					} else if ( !found ) {

						// With ascending rows this branch is reached only at the last row, when
						// the area is larger than every row's area; setting found ends the scan
						// either way.
						found = true;
						calculate = false;
						// If an enhancements table is named and not yet in use, the same field is
						// priced again from it; calculate stays false so this call writes nothing,
						// and a null record list there yields a fee of 0.0.
						if ( !recordsFromEnhancementsTable && J.notNull(
								ct.getValue( "EnhancementsTable" ) ) ) { //$NON-NLS-1$

							catchRightRecordAndCalculateField(
									getRecordsFromEnhancementsTable( ct ), ct,
									field );
						} else {
							makeMessage(
									"The interpolation is extrapolated linearly on the final climb" ); //$NON-NLS-1$
							calculate = true;
							// Extrapolation uses the last two rows: record is the second to last
							// and recordTo the last, so the line through them is extended past the
							// table's end.
							record = records.get( ii - 1 );

							if ( ii < records.size() && creditableAreaField >= record
									.get( "Anrechenbare_Flaeche" ) //$NON-NLS-1$
									.doubleValue() ) {

								Map<String, Value> recordTo =
										records.get( ii );

								creditableAreaMin = record //
										.get( "Anrechenbare_Flaeche" ) //$NON-NLS-1$
										.doubleValue();
								fromMin = record.get( zoneFrom ).doubleValue();
								fromMax = record.get( zoneTo ).doubleValue();
								creditableAreaMax = recordTo //
										.get( "Anrechenbare_Flaeche" ) //$NON-NLS-1$
										.doubleValue();
								toMin = recordTo.get( zoneFrom ).doubleValue();
								toMax = recordTo.get( zoneTo ).doubleValue();
							}

						}
					}
				}

				// calculate is false when the fee was already written as 0.0 or was handed to the
				// enhancements table.
				if ( calculate ) {
					double fee = calculateField( ct, fromMin, fromMax,
							creditableAreaField, creditableAreaMin,
							creditableAreaMax, toMin, toMax );
					ct.setValue( field + "Fee", fee ); //$NON-NLS-1$
				}
			} catch (Exception e) {
				// Any exception during the lookup is logged, and the field's fee is then not
				// written.
				application.log( e );
			}

		} else {
			ct.setValue( field + "Fee", 0.0 ); //$NON-NLS-1$
		}
	}

	/**
	 * Calculates individual values.
	 * 
	 * @param ct
	 * @param fromMin
	 * @param fromMax
	 * @param creditableAreaField
	 * @param creditableAreaMin
	 * @param creditableAreaMax
	 * @param toMin
	 * @param toMax
	 * @return
	 */
	private double calculateField( Document ct, double fromMin, double fromMax,
			double creditableAreaField, double creditableAreaMin,
			double creditableAreaMax, double toMin, double toMax ) {

		// Both bounds are interpolated linearly between the two rows. Example: rows at 100 (zone
		// 1000 to 1200) and 200 (zone 1800 to 2100) with area 150 give minFee 1000 + 50 * 800 /
		// 100 = 1400 and maxFee 1200 + 50 * 900 / 100 = 1650.
		double minFee = fromMin
				+ ( creditableAreaField - creditableAreaMin )
						* ( toMin - fromMin )
						/ ( creditableAreaMax - creditableAreaMin );

		double maxFee = fromMax
				+ ( creditableAreaField - creditableAreaMin )
						* ( toMax - fromMax )
						/ ( creditableAreaMax - creditableAreaMin );

		return calculateFee( ct, minFee, maxFee );
	}

	/**
	 * Calculates the CSV fee base on the fee rate.
	 * 
	 * @param ct
	 * @param minFee
	 * @param maxFee
	 * @return
	 */
	private double calculateFee( Document ct, double minFee, double maxFee ) {

		double result = 0.0;

		if ( J.notNull( ct.stringValue( "FeeRatePercent" ) ) ) { //$NON-NLS-1$

			double feeRatePercent = ct.doubleValue( "FeeRatePercent" ); //$NON-NLS-1$
			// The rate places the fee between the bounds, with 0 giving minFee and 100 giving
			// maxFee; with the numbers above and 20 percent, 1400 + 250 * 0.2 = 1450. A null rate
			// returns 0.0.
			result = minFee + ( maxFee - minFee ) * ( feeRatePercent / 100 );
		}

		return result;
	}

	/**
	 * Sets the fee zone.
	 * 
	 * @param ct
	 */
	private void setFeeZone( final Document ct ) {

		// FeeRange values 1 to 5 select the Zone_I to Zone_V von/bis columns; any other value
		// leaves both keys as they were.
		int feeRange = ct.intValue( "FeeRange" ); //$NON-NLS-1$
		if ( feeRange == 1 ) {
			zoneFrom = "Zone_I_von"; //$NON-NLS-1$
			zoneTo = "Zone_I_bis"; //$NON-NLS-1$
		} else if ( feeRange == 2 ) {
			zoneFrom = "Zone_II_von"; //$NON-NLS-1$
			zoneTo = "Zone_II_bis"; //$NON-NLS-1$
		} else if ( feeRange == 3 ) {
			zoneFrom = "Zone_III_von"; //$NON-NLS-1$
			zoneTo = "Zone_III_bis"; //$NON-NLS-1$
		} else if ( feeRange == 4 ) {
			zoneFrom = "Zone_IV_von"; //$NON-NLS-1$
			zoneTo = "Zone_IV_bis"; //$NON-NLS-1$
		} else if ( feeRange == 5 ) {
			zoneFrom = "Zone_V_von"; //$NON-NLS-1$
			zoneTo = "Zone_V_bis"; //$NON-NLS-1$
		}
	}

	/**
	 * Generates the message.
	 * 
	 * @param message
	 */
	private void makeMessage( final String message ) {

		String language = application.getLanguage();

		// The message is localized in the HOAI context and shown as info only when a language is
		// known, the text is non-empty and a GUI exists; otherwise nothing happens.
		if ( language != null && message != null ) {
			String messageText =
					new LocalizedString( "HOAI", message ).toStringThis( //$NON-NLS-1$
							language );

			if ( !messageText.isEmpty() && application.hasGui() ) {
				application.getCurrentView().showInfo( messageText );
			}

		}

	}

	/**
	 * Retrieves the configured reference tables within the enhancements table.
	 * 
	 * @param ct
	 * @return
	 */
	private List<Map<String, Value>> getRecordsFromEnhancementsTable(
			final Document ct ) {

		// Returns null when either link field is null or the fee configuration cannot be followed,
		// and the recursive caller then writes a fee of 0.0.
		String csvPath = ""; //$NON-NLS-1$
		String fileName = ""; //$NON-NLS-1$

		if ( J.notNull( ct.getValue( "FeeConfiguration" ) ) //$NON-NLS-1$
				&& J.notNull( ct.getValue( "EnhancementsTable" ) ) ) { //$NON-NLS-1$

			Document feeConfiguration = null;
			try {
				feeConfiguration = ct.followLink( "FeeConfiguration", false ); //$NON-NLS-1$
			} catch (DataNotFoundException e) {
				application.log( e );
			} catch (AccessException e) {
				application.log( e );
			}

			if ( feeConfiguration != null ) {

				// Enhancement files add the EnhancementsTable value after an underscore, as
				// HOAIVersion-PerformanceImage_EnhancementsTable.csv.
				fileName = feeConfiguration.stringValue( "HOAIVersion" ) + "-" //$NON-NLS-1$ //$NON-NLS-2$
						+ feeConfiguration.stringValue( "PerformanceImage" ) + "_" //$NON-NLS-1$ //$NON-NLS-2$
						+ ct.stringValue( "EnhancementsTable" ) + ".csv"; //$NON-NLS-1$ //$NON-NLS-2$
			}

			if ( hoaiConfig.hasValue( "FeeTablesPath" ) //$NON-NLS-1$
					&& J.notNull( hoaiConfig.getValue( "FeeTablesPath" ) ) ) { //$NON-NLS-1$
				csvPath = hoaiConfig.stringValue( "FeeTablesPath" ); //$NON-NLS-1$
			} else {
				csvPath = "./config/hoai/FeeTables"; //$NON-NLS-1$
			}
			// Set before loading, so that the recursive pricing call extrapolates within this
			// table instead of recursing again.
			recordsFromEnhancementsTable = true;

			return ( csvPath.equals( "" ) || fileName.equals( "" ) ) ? null //$NON-NLS-1$ //$NON-NLS-2$
					: HOAIUtils.getCSVRecords( application, fileName, csvPath );
		} else {
			return null;
		}
	}

	/**
	 * This method calls the methods of the HOAI structure and the method of
	 * calculation for HOAI projects.
	 * 
	 * @param doc
	 *            A given project from de.norvovex.project.Project.
	 */
	public static void hoaiCalculations( final Document doc ) {

		if ( doc != null ) {

			Application application = doc.getApplication();

			// Documents that are not HOAI projects are ignored.
			if ( HOAIUtils.isHOAIProject( application, doc ) ) {
				// Datastore events are stopped for the whole tree update and restarted in finally,
				// so they resume even if the calculation throws.
				StopEvents events = doc.getDatastore().stopEvents();
				try {
					calculateHOAIProjectStructure( application, doc );
				} finally {
					events.restart();
				}

			}

		}
	}

	/**
	 * Calculates the HOAI project structure starting with the subprojects of a
	 * service / work according to HOAI (LP, LB...).
	 * 
	 * @param application
	 * @param doc
	 */
	private static void calculateHOAIProjectStructure( Application application,
			final Document doc ) {

		try {

			Projectile projectile =
					application.getComponentOfType(
							Projectile.class );
			// The currency precision used for rounding the LP sums is read once and passed down.
			int currencyPrecision =
					projectile.getDefaultCurrency().getPrecision();

			Document topProject = HOAIUtils.getHOAITopProject( application,
					doc );

			if ( topProject != null ) {

				boolean treeStagesProject = true;
				// Unless the top project is a scope-of-service project, the tree has three stages,
				// so the children's own subprojects are computed first.
				treeStagesProject = !HOAIUtils
						.isScopeOfServiceProject( application, topProject );
				Project projectUtil = new Project( topProject );
				CollectionDocument subProjects = projectUtil
						.getSubprojects( false, false );

				// Order matters: each level is computed and saved before its parent, because the
				// LB and HP totals read CostsAmount and related fields from their subprojects.
				for ( Document ct : subProjects ) {

					if ( treeStagesProject ) {
						for ( Value subProjectsSub : ct
								.collectionValue( "Subprojects" ) ) { //$NON-NLS-1$

							Document subProjectsSubDoc = application.load(
									subProjectsSub.documentLinkValue() );
							calculate( application, subProjectsSubDoc,
									currencyPrecision );
							subProjectsSubDoc.save( true, false );
						}
					}

					calculate( application, ct, currencyPrecision );
					ct.save( true, false );
				}

				calculate( application, topProject, currencyPrecision );
				topProject.save( true, false );

			}

		} catch (DataNotFoundException e) {
			application.log( e );
		} catch (DatastoreException e) {
			application.log( e );
		} catch (ApplicationException e) {
			application.log( e );
		}
	}

	/**
	 * The control center of the calculation. It calls the methods for the
	 * calculation of the individual fields.
	 * 
	 * @param application
	 * @param doc
	 */
	private static void calculate( Application application, final Document doc,
			int currencyPrecision ) {

		// Documents without a recognized project type are skipped.
		String projectType = HOAIUtils.getTypeOfProject( application, doc );

		if ( projectType != null ) {

			// Order matters: customFeeCalculation writes CustomFee, and for LP projects
			// calculationProjectFields reads it after the surcharges and discounts step.
			customFeeCalculation( application, doc, projectType );

			SurchargesDiscountsCalculations.surchargesDiscountsCalculation(
					application, doc, projectType );

			calculationProjectFields( application, doc, projectType,
					currencyPrecision );
		}
	}

	/**
	 * Performs the summarization and calculation of the project fields.
	 * 
	 * @param application
	 * @param doc
	 * @param projectType
	 */
	private static void calculationProjectFields( Application application,
			Document doc, String projectType, int currencyPrecision ) {

		try {
			double specialBenefit = 0.0;
			double costsAmount = 0.0;
			double feeChSurchargeSum = 0.0;
			double additionalCostsSum = 0.0;
			double customFeeCostsSum = 0.0;

			if ( projectType.equals( "LP" ) ) { //$NON-NLS-1$

				Document processDoc = null;
				Project projectUtil = new Project( doc );
				CollectionDocument projects = projectUtil.getSubprojects( true, //
						false );
				// The LP's own processes are scanned along with those of every subproject from
				// getSubprojects(true, false).
				projects.addDocument( doc );

				// get project fields
				double sum11 = doc.doubleValue( "Surcharge11" ); //$NON-NLS-1$
				double sum36 = doc.doubleValue( "Surcharge36" ); //$NON-NLS-1$
				double freeSurcharge = doc.doubleValue( "FreeSurcharge" ); //$NON-NLS-1$

				double customFee = doc.doubleValue( "CustomFee" ); //$NON-NLS-1$
				double feeBudget = doc.doubleValue( "FeeBudget" ); //$NON-NLS-1$

				for ( Document projectDoc : projects ) {

					ValueList processes =
							projectDoc.collectionValue( "Processes" ); //$NON-NLS-1$

					for ( Value processValue : processes ) {

						processDoc = application
								.load( processValue.documentLinkValue() );

						// A process with PercentLP gets its Amount as that share of FeeBudget: a
						// budget of 10000 and 15 percent give 1500.
						if ( J.notNull( processDoc.getValue( "PercentLP" ) ) ) { //$NON-NLS-1$

							processDoc.setValue( "Amount", //$NON-NLS-1$
									feeBudget
											* ( processDoc
													.doubleValue( "PercentLP" ) //$NON-NLS-1$
											/ 100 ) );
						}

						// Calculation of processDoc cost amount
						if ( processDoc.getValue( "SpecialService" ) //$NON-NLS-1$
								.booleanValue() ) {
							// Special-service amounts, including ones just recomputed above, add
							// up to SpecialBenefit.
							specialBenefit += processDoc.doubleValue( //
									"Amount" ); //$NON-NLS-1$
						}
						processDoc.setValue( "FeeBudget", feeBudget ); //$NON-NLS-1$

						// save process document
						processDoc.save( true, false );
					}
				}

				// feeChSurchargeSum stays unrounded, while the fee with surcharge, the additional
				// costs and the special benefit are rounded to the currency precision before
				// CostsAmount is formed from them.
				feeChSurchargeSum = sum11 + sum36 + freeSurcharge;
				double feeWithSurcharge = feeChSurchargeSum + customFee;
				// Additional costs are computed from the unrounded fee with surcharge.
				double additionalCosts = sumAdditionalCosts( application, doc,
						feeWithSurcharge, customFee );

				feeWithSurcharge =
						Value.round( feeWithSurcharge, currencyPrecision );
				additionalCosts =
						Value.round( additionalCosts, currencyPrecision );
				specialBenefit =
						Value.round( specialBenefit, currencyPrecision );

				// set project fields
				doc.setValue( "FeeSurcharge1", feeWithSurcharge ); //$NON-NLS-1$
				doc.setValue( "AdditionalCostsSum", additionalCosts ); //$NON-NLS-1$
				doc.setValue( "AdditionalCostsSumView", additionalCosts ); //$NON-NLS-1$
				doc.setValue( "CostsAmount", //$NON-NLS-1$
						specialBenefit + feeWithSurcharge + additionalCosts );

				doc.setValue( "FeeChSurchargeSum", feeChSurchargeSum ); //$NON-NLS-1$
				doc.setValue( "FeeChSurchargeSumView", feeChSurchargeSum ); //$NON-NLS-1$
				doc.setValue( "CustomFee", customFee ); //$NON-NLS-1$
				doc.setValue( "SpecialBenefit", specialBenefit ); //$NON-NLS-1$

				doc.setValue( "CustomFeeView", customFee ); //$NON-NLS-1$

				// The stored version from before this run supplies the old FeeSurcharge1, so cost
				// documents are recomputed only when it changed.
				Document beforeNewCalculations =
						HOAIUtils.loadOldVersion( doc );

				updateCostDocuments( application, beforeNewCalculations, doc, //
						"FreeSurchargeDiscount", "FreeSurchargeDiscounts" ); //$NON-NLS-1$ //$NON-NLS-2$
				updateCostDocuments( application, beforeNewCalculations, doc, //
						"AdditionalCosts", "AdditionalCosts" ); //$NON-NLS-1$ //$NON-NLS-2$

			} else if ( projectType.equals( "LB" ) || projectType.equals( "HP" ) ) { //$NON-NLS-1$ //$NON-NLS-2$

				// LB and HP projects only sum figures already written on their subprojects; with
				// no Subprojects value, nothing is changed.
				if ( J.notNull( doc.getValue( "Subprojects" ) ) ) { //$NON-NLS-1$

					Document specialServiceDoc = null;
					Project projectUtil = new Project( doc );
					CollectionDocument subProjects = projectUtil
							.getSubprojects( true, false );

					// for HP only the deeper subprojects are summed up, the direct ones are removed
					if ( projectType.equals( "HP" ) ) { //$NON-NLS-1$

						CollectionDocument subProjectsHP = projectUtil
								.getSubprojects( false, false );

						for ( Document subProjectHP : subProjectsHP ) {
							subProjects.removeDocument( subProjectHP );
						}
					}

					for ( Document subProjectDoc : subProjects ) {

						for ( Value specialServiceValue : subProjectDoc
								.collectionValue( "Processes" ) ) { //$NON-NLS-1$

							specialServiceDoc = application.load(
									specialServiceValue.documentLinkValue() );

							if ( specialServiceDoc
									.getValue( "SpecialService" ) //$NON-NLS-1$
									.booleanValue() ) {

								specialBenefit = specialBenefit
										+ specialServiceDoc.doubleValue(
												"Amount" ); //$NON-NLS-1$
							}
						}

						// These sums are read from each subproject, which
						// calculateHOAIProjectStructure has already computed and saved.
						customFeeCostsSum += subProjectDoc
								.doubleValue( "CustomFee" ); //$NON-NLS-1$
						additionalCostsSum += subProjectDoc
								.doubleValue( "AdditionalCostsSum" ); //$NON-NLS-1$
						feeChSurchargeSum += subProjectDoc
								.doubleValue( "FeeChSurchargeSumView" ); //$NON-NLS-1$
						costsAmount += subProjectDoc
								.doubleValue( "CostsAmount" ); //$NON-NLS-1$
					}

					doc.setValue( "CustomFeeView", customFeeCostsSum ); //$NON-NLS-1$
					doc.setValue( "AdditionalCostsSumView", additionalCostsSum ); //$NON-NLS-1$
					doc.setValue( "CostsAmount", costsAmount ); //$NON-NLS-1$
					doc.setValue( "SpecialBenefit", specialBenefit ); //$NON-NLS-1$
					doc.setValue( "FeeChSurchargeSumView", feeChSurchargeSum ); //$NON-NLS-1$
				}
			}
		} catch (DataNotFoundException e) {
			application.log( e );
		} catch (DatastoreException e) {
			application.log( e );
		} catch (ApplicationException e) {
			application.log( e );
		}
	}

	/**
	 * Summarizes the additional costs.
	 * 
	 * @param application
	 * @param doc
	 * @param feeWithSurcharge
	 * @param customFee
	 * @return
	 */
	private static double sumAdditionalCosts( Application application,
			Document doc, double feeWithSurcharge, double customFee ) {

		// Each linked additional cost adds its percentage of either the fee with surcharge, when
		// FeeSurchargeBoolean is set, or the custom fee. Example: 5 percent flagged on 12000 gives
		// 600 and 3 percent unflagged on 11000 gives 330, a total of 930.
		double amountSurcharge = 0.0;
		double amountcustom = 0.0;

		try {

			if ( J.notNull( doc.getValue( "AdditionalCosts" ) ) ) { //$NON-NLS-1$

				for ( Value additionalCostsValue : doc
						.collectionValue( "AdditionalCosts" ) ) { //$NON-NLS-1$

					Document additionalCostsDoc = application
							.load( additionalCostsValue.documentLinkValue() );

					// Costs without a percentage are first passed to calculateCostsFields and
					// saved, then read again for the sum below.
					if ( J.isNull( additionalCostsDoc
							.getValue( "AdditionalCostsPercent" ) ) ) { //$NON-NLS-1$

						HOAIUtils.calculateCostsFields( additionalCostsDoc, //
								doc, "AdditionalCosts" ); //$NON-NLS-1$
						try {
							additionalCostsDoc.save( true, false );
						} catch (DatastoreException e) {
							application.log( e );
						} catch (ApplicationException e) {
							application.log( e );
						}
					}

					boolean feeSurchargeBoolean = additionalCostsDoc
							.booleanValue( "FeeSurchargeBoolean" ); //$NON-NLS-1$

					if ( feeSurchargeBoolean ) {
						amountSurcharge += feeWithSurcharge
								* ( additionalCostsDoc
										.doubleValue(
												"AdditionalCostsPercent" ) //$NON-NLS-1$
								/ 100 );
					} else {
						amountcustom += customFee * ( additionalCostsDoc
								.doubleValue( "AdditionalCostsPercent" ) //$NON-NLS-1$
								/ 100 );
					}
				}
			}
		} catch (DataNotFoundException e) {
			// A missing document stops the loop, and the amounts summed so far are still returned.
			application.log( e );
		}

		return amountSurcharge + amountcustom;
	}

	/**
	 * Calculates the custom fee sum of all totals and the FeeChSurcharge of the
	 * LP.
	 * 
	 * @param application
	 * @param doc
	 * @param projectType
	 */
	private static void customFeeCalculation( Application application,
			final Document doc, String projectType ) {

		if ( projectType.equals( "LP" ) ) { //$NON-NLS-1$

			// Example: FeeBudget 10000 and FeeChSurcharge 10 give FeeChSurchargeMoney 1000 and
			// CustomFee 11000; Fee2 receives the plain budget.
			double feeBudget = doc.doubleValue( "FeeBudget" ); //$NON-NLS-1$

			double feeChSurchargePercent = //
					doc.doubleValue( "FeeChSurcharge" ); //$NON-NLS-1$
			double feeChSurchargeMoney = //
					feeBudget * ( feeChSurchargePercent / 100 );

			if ( doc.doubleValue( "FeeChSurchargeMoney" ) != //$NON-NLS-1$
					feeChSurchargeMoney ) {

				doc.setValue( "FeeChSurchargeMoney", //$NON-NLS-1$
						feeChSurchargeMoney );
			}
			double customFee = feeBudget + feeChSurchargeMoney;

			doc.setValue( "FeeChSurchargeMoney", feeChSurchargeMoney ); //$NON-NLS-1$
			doc.setValue( "CustomFee", customFee ); //$NON-NLS-1$
			doc.setValue( "Fee2", feeBudget ); //$NON-NLS-1$
		}
	}

	/**
	 * Loads the surcharge/discount/additional cost documents and calls the
	 * calculation and save methods if there is a difference in the
	 * FeeSurcharge1.
	 * 
	 * @param application
	 * @param oldProject
	 * @param doc
	 * @param type
	 * @param collectionField
	 */
	private static void updateCostDocuments( Application application,
			Document oldProject, final Document doc, String type,
			String collectionField ) {

		// Value.equals compares the new FeeSurcharge1 with the old version's; when they match, no
		// cost document is loaded.
		if ( !doc.getValue( "FeeSurcharge1" ).equals( //$NON-NLS-1$
				oldProject.getValue( "FeeSurcharge1" ) ) ) { //$NON-NLS-1$

			// loads the surcharges/costs and updates them if there is a change.
			for ( Value collectionCost : doc.collectionValue( collectionField ) ) {

				// Each cost document is handled in its own try, so one failure is logged and the
				// remaining documents are still updated.
				try {
					Document costDoc = application
							.load( collectionCost.documentLinkValue() );

					HOAIUtils.calculateCostsFields( costDoc, doc, type );

					costDoc.save( true, false );
				} catch (DataNotFoundException e) {
					application.log( e );
				} catch (DatastoreException e) {
					application.log( e );
				} catch (ApplicationException e) {
					application.log( e );
				}
			}
		}
	}
}
