/*
 * Works out HOAI fee values on project documents and keeps object-group membership in step with
 * them. getInvoiceableProjects collects the projects an invoice can bill, either from the lines of
 * a linked confirmation or offer, or from the work stages of a linked project.
 * feeCostFieldsCalculation is the main entry on project change: it compares the project with its
 * stored old version and then either reruns feeBudgetCalculation or adds or removes the project in
 * its object group's project list. feeBudgetCalculation writes BillableCosts and FeeBudget to each
 * work stage and then hands the cost-basis project to FeeCalculation. calculateFeeRateAndZone and
 * calculateCustomFeeFields derive zone, rate and surcharge fields from values already on the
 * project.
 */
package de.norvovex.modules.hoai;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class HOAIProjectUtils
implements HOAIConstants {


	/**
	 * Data-not-found and access errors are logged and the partly filled collection is still
	 * returned.
	 */
	public static CollectionDocument getInvoiceableProjects( Document aInvoice ) {

		Application db = aInvoice.getApplication();

		CollectionDocument result = new CollectionDocument( db,
			db.getCaption("Document", "AddHOAIProject"), false );

		try {

			// Invoice headers linked to a confirmation or an offer take projects from those lines.
			// Any other invoice, including an InvoiceHeader with neither link, falls to the
			// Project link below.
			if ( aInvoice.getType().equals("InvoiceHeader")
				&& ( J.notNull( aInvoice.getValue( "ConfirmationHeader")) || J.notNull( aInvoice.getValue( "Offer"))) ) {

				// A confirmation wins when both links are set; the offer is only read when no
				// confirmation is linked.
				if(J.notNull( aInvoice.getValue("ConfirmationHeader"))) {

					Document confirmationHeaderDocument =
						aInvoice.followLink("ConfirmationHeader", false);

					if (confirmationHeaderDocument != null) {

						ValueList lines =
							confirmationHeaderDocument.collectionValue("ConfirmationLines");

						if (lines != null && lines.size() > 0) {

							for (Value line : lines) {

								Document lineDocument = db.load(line.documentLinkValue());

								// Only lines whose Source links a document of type Project count,
								// and only if HOAIUtils reports that project as HOAI.
								if ( J.notNull( lineDocument.getValue( "Source")) &&
									lineDocument.documentLinkValue( "Source").getType().equals("Project")) {

									Document projectDocument = lineDocument.followLink("Source");

									if (HOAIUtils.isHOAIProject(db, projectDocument) ) {
										result.addDocument(projectDocument);
									}

								}

							}

						}

					}

				} else if ( J.notNull( aInvoice.getValue( "Offer"))) {

					Document offerHeaderDocument =
						aInvoice.followLink("Offer", false);

					if (offerHeaderDocument != null) {

						ValueList lines =
							offerHeaderDocument.collectionValue("OfferLines");

						if (lines != null && lines.size() > 0) {

							for (Value line : lines) {

								Document lineDocument = db.load(line.documentLinkValue());

								if ( J.notNull( lineDocument.getValue( "Source")) &&
									lineDocument.documentLinkValue( "Source").getType().equals("Project")) {

									Document projectDocument = lineDocument.followLink("Source");

									if (HOAIUtils.isHOAIProject(db, projectDocument) ) {
										result.addDocument(projectDocument);
									}

								}

							}

						}

					}

				}

			} else {

				Document projectDocument = null;

				if ( aInvoice.hasValue( "Project") &&
					J.notNull( aInvoice.getValue( "Project"))) {

					projectDocument = aInvoice.followLink( "Project", false);

				}

				if ( projectDocument != null ) {

					// The linked project itself is not added, only its work stages as returned by
					// HOAIUtils.getWorkStages.
					result.add( HOAIUtils.getWorkStages( projectDocument, true, false), false);

				}

			}

		} catch( DataNotFoundException dnfx ) {
			db.log( dnfx);
		} catch( AccessException ax ) {
			db.log( ax);
		}

		return result;
	}
	
	public static void hoaiCalculations( Document aProject ) {
		
		FeeCalculation.hoaiCalculations( aProject );

	}


	/**
	 * Projects typed HP, or with no type, are left untouched.
	 */
	public static void feeBudgetCalculation( Application aApplication, Document aProject, boolean saveProject ) {

		/** Wenn die bearbeitende Projekt HP ist dann wird nichts getan */
		String typeProject = HOAIUtils.getTypeOfProject( aApplication, aProject );
		if ( typeProject == null || typeProject.equals( "HP" )) {
			return;
		}

		Datastore datastore	= aProject.getDatastore();

		CollectionDocument projectCollection = HOAIUtils.getWorkStages( aProject, false, false );
		Document workingProject	= null;
		double price				= 0, fee;
		// For an LB project the project itself supplies the cost basis. Any other type reads it
		// from its ParentProject, and returns if that cannot be followed.
		boolean isScopeOfService	= typeProject.equals( "LB" );

		// Project from where to take the Cost Basis
		if ( isScopeOfService ) {
			workingProject = aProject;
		} else {
			try {
				workingProject = aProject.followLink( "ParentProject");
			} catch( DataNotFoundException dnfx ) {
				aApplication.log( dnfx );
			} catch( AccessException ax ) {
				aApplication.log( ax );
			}
		}

		if ( workingProject == null ) {
			return;
		}

		boolean useTogether			= workingProject.booleanValue( "FlatRateFee" );
		boolean useInOtherProjects	= J.notNull( workingProject.getValue( "ObjectGroup" ));

		// Flat rate takes priority over object group, and interpolation is the fallback. Only the
		// interpolation case computes a cost basis per stage, through HOAIUtils.getFeeCostBasis.
		if ( useTogether ) {
			price = workingProject.doubleValue( "FeeCalculationAmount" );
			workingProject.setValue( "HOAICalculationLogic", "Flat rate" );
		} else if ( useInOtherProjects ) {
			price = workingProject.doubleValue( "ObjectGroupAmount" );
			workingProject.setValue( "HOAICalculationLogic", "Object group" );
		} else {
			workingProject.setValue( "HOAICalculationLogic", "Interpolation" );
		}

		for ( Document project : projectCollection ) {

			// Under a flat rate every stage is processed. Otherwise a stage is skipped unless its
			// own CostBasis is set.
			if (( workingProject != null && J.notNull( project.getValue( "CostBasis" )))
				|| ( workingProject != null && useTogether )) {

				double category4 = 0.0, costBasis = 0.0;

				category4 = project.doubleValue( "Category4" );

				if ( useTogether ) {

					costBasis = price;

				} else if ( useInOtherProjects ) {

					costBasis = price;

				} else {

					costBasis = HOAIUtils.getFeeCostBasis( aApplication, project, workingProject );

				}
				
				// Category4 is read as a percentage of the cost basis. For example, a cost basis
				// of 100000 and a Category4 of 12 give a fee of 12000. A zero Category4 gives a
				// fee of 0.
				if ( category4 != 0 ) {

					fee = costBasis * ( category4 / 100 );

				} else {

					fee = 0;

				}

				project.setValue( "BillableCosts", costBasis );
				project.setValue( "FeeBudget", fee);

				// Events are stopped only around each stage save and restarted in finally, so a
				// failed save still turns them back on. Save errors are logged and the loop goes
				// on.
				StopEvents se = datastore.stopEvents();
		
				try {

					project.save( true, false );

				} catch( DatastoreException dsx ) {

					aApplication.log( dsx );

				} catch( ApplicationException ax ) {

					aApplication.log( ax );

				} finally {

					se.restart();

				}

			}

		}

		// Runs after all stages are written, on the cost-basis project rather than on aProject.
		HOAIProjectUtils.hoaiCalculations( workingProject );

	}


	/**
	 * Keeps the surcharge percent and the surcharge amount consistent by comparing the old and new
	 * project. Only the value that changed drives the other.
	 */
	public static void calculateCustomFeeFields( Document oldProject, Document aProject ) {
		
		boolean Fee2Changed = false;
		if ( oldProject.doubleValue( "Fee2" ) != aProject.doubleValue( "Fee2" ) ) Fee2Changed = true;
		
		// Because && binds tighter than ||, this reads as: Fee2 changed with a nonzero FeeBudget,
		// or the surcharge amount changed. If the amount and the percent change together, the
		// amount wins.
		if ( Fee2Changed && aProject.doubleValue( "FeeBudget" ) != 0 
			|| oldProject.doubleValue( "FeeChSurchargeMoney" ) != aProject.doubleValue( "FeeChSurchargeMoney" )) {
			
			if ( J.notNull( aProject.doubleValue( "FeeBudget" ))
				&& aProject.doubleValue( "FeeChSurchargeMoney" ) != 0 
				&& aProject.doubleValue( "FeeBudget" ) != 0 ) {
				
				double feeBudget = aProject.doubleValue( "FeeBudget" );
				double feeChSurchargeMoney = aProject.doubleValue( "FeeChSurchargeMoney" );
				// For example, a FeeBudget of 20000 and a surcharge amount of 1000 give 0.05,
				// which becomes 5 percent. A zero amount or budget resets the percent to 0.
				double feeChSurcharge = feeChSurchargeMoney / feeBudget;
				feeChSurcharge = feeChSurcharge*100;

				if ( aProject.doubleValue( "FeeChSurcharge" ) != feeChSurcharge ) {
					
					aProject.setValue( "FeeChSurcharge", feeChSurcharge );
					
				}
				
			} else {
				
				aProject.setValue( "FeeChSurcharge", 0.0);
				
			}
			
		} else if ( oldProject.doubleValue( "FeeChSurcharge" ) != aProject.doubleValue( "FeeChSurcharge" )) {
			
			if ( J.notNull( aProject.doubleValue( "FeeBudget" )) && aProject.doubleValue( "FeeChSurcharge" ) != 0) {
				
				double feeBudget = aProject.doubleValue( "FeeBudget" );
				double feeChSurchargePercent = aProject.doubleValue( "FeeChSurcharge" );
				// This is the reverse direction: a FeeBudget of 20000 at 5 percent gives an amount
				// of 1000. A zero percent resets the amount to 0.
				double feeChSurchargeMoney = feeBudget * ( feeChSurchargePercent/100 );
				
				if ( aProject.doubleValue( "FeeChSurchargeMoney" ) != feeChSurchargeMoney ) {
					
					aProject.setValue( "FeeChSurchargeMoney", feeChSurchargeMoney );
					
				}
				
			} else {
				
				aProject.setValue( "FeeChSurchargeMoney", 0.0 );
				
			}
			
		}

	}


	/**
	 * Sums the ten question scores and places the sum in a fee zone using the thresholds on the
	 * linked FeeConfiguration. It writes FeeRange, SumOfPoints and FeeRatePercent. Nothing happens
	 * when either argument is null.
	 */
	public static void calculateFeeRateAndZone( Application aApplication, Document aProject ) {
		
		/** Prüffragen */
		int sumOfPoints = 0;
		if ( aApplication != null && aProject != null) {
			try {
				// A question with no score adds nothing to the sum.
				if ( J.notNull( aProject.intValue( "PointsQuestion1" ))) { sumOfPoints += aProject.intValue( "PointsQuestion1" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion2" ))) { sumOfPoints += aProject.intValue( "PointsQuestion2" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion3" ))) { sumOfPoints += aProject.intValue( "PointsQuestion3" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion4" ))) { sumOfPoints += aProject.intValue( "PointsQuestion4" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion5" ))) { sumOfPoints += aProject.intValue( "PointsQuestion5" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion6" ))) { sumOfPoints += aProject.intValue( "PointsQuestion6" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion7" ))) { sumOfPoints += aProject.intValue( "PointsQuestion7" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion8" ))) { sumOfPoints += aProject.intValue( "PointsQuestion8" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion9" ))) { sumOfPoints += aProject.intValue( "PointsQuestion9" ); }
				if ( J.notNull( aProject.intValue( "PointsQuestion10" ))) { sumOfPoints += aProject.intValue( "PointsQuestion10" ); }

				/**  Prüfpunkte */
				Document feeConfigurationDocument = aProject.followLink( "FeeConfiguration" );
				int pointsSumFeeZoneI		= feeConfigurationDocument.intValue( "PointsSumFeeZoneI" );
				int pointsSumFeeZoneII		= feeConfigurationDocument.intValue( "PointsSumFeeZoneII" );
				int pointsSumFeeZoneIII		= feeConfigurationDocument.intValue( "PointsSumFeeZoneIII" );
				int pointsSumFeeZoneIV		= feeConfigurationDocument.intValue( "PointsSumFeeZoneIV" );
				int pointsSumFeeZoneV		= feeConfigurationDocument.intValue( "PointsSumFeeZoneV" );

				/** honorarzone ermitteln */
				int honorarzone = 0;
				if ( J.notNull( feeConfigurationDocument.getValue( "PointsSumFeeZoneI" )) && sumOfPoints <= pointsSumFeeZoneI ) {
					aProject.setValue( "FeeRange", "1");
					honorarzone = 1;
				} else if ( J.notNull( feeConfigurationDocument.getValue( "PointsSumFeeZoneII" )) && sumOfPoints <= pointsSumFeeZoneII ) {
					aProject.setValue( "FeeRange", "2");
					honorarzone = 2;
				} else if ( J.notNull( feeConfigurationDocument.getValue( "PointsSumFeeZoneIII" )) && sumOfPoints <= pointsSumFeeZoneIII ) {
					aProject.setValue( "FeeRange", "3");
					honorarzone = 3;
				} else if ( J.notNull( feeConfigurationDocument.getValue( "PointsSumFeeZoneIV" )) && sumOfPoints <= pointsSumFeeZoneIV ) {
					aProject.setValue( "FeeRange", "4");
					honorarzone = 4;
				} else if ( J.notNull( feeConfigurationDocument.getValue( "PointsSumFeeZoneV" )) && sumOfPoints <= pointsSumFeeZoneV ) {
					aProject.setValue( "FeeRange", "5" );
					honorarzone = 5;
				} else {
					aProject.setValue( "FeeRange", "" );
				}

				/** Honorarfoderungsrate ermitteln */
				if ( sumOfPoints == 0 || honorarzone == 0 ) {
					aProject.setValue( "SumOfPoints", new Value(Value.TYPE_DOUBLE));
				} else {
					aProject.setValue( "SumOfPoints", sumOfPoints );
					double feeRate = calculateFeeRate( feeConfigurationDocument, honorarzone, sumOfPoints );
					// Fee is cleared to an empty string value at the same time the percent rate is
					// set.
					aProject.setValue( "Fee", new Value(Value.TYPE_STRING));
					aProject.setValue( "FeeRatePercent", feeRate );
				}
			} catch( DatastoreException dsx ) {

				aApplication.log( dsx );

			} catch( AccessException ax ) {

				aApplication.log( ax );

			}

		}

	}


	/**
	 * Gives the position of the sum inside its zone as a percentage. The zone runs from the
	 * threshold of the zone below (0 for zone I) up to its own threshold.
	 */
	private static double calculateFeeRate( Document aFeeConfigurationDocument, int aHonorarzone, int aSumOfPoints ) {

		double result = 0, pointsOfZone = 0, startPoint = 0, endPoint = 0;

		/** Berechnen über welche punktspanne die zone gehen soll */
		if ( aHonorarzone == 1 ) {
			endPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneI" );
		} else if ( aHonorarzone == 2 ) {
			startPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneI" );
			endPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneII" );
		} else if ( aHonorarzone == 3 ) {
			startPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneII" );
			endPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneIII" );
		} else if ( aHonorarzone == 4 ) {
			startPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneIII" );
			endPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneIV" );
		} else if ( aHonorarzone == 5 ) {
			startPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneIV" );
			endPoint = aFeeConfigurationDocument.intValue( "PointsSumFeeZoneV" );
		}

		// A zero end threshold or an empty span yields 0, which also avoids dividing by zero.
		if ( endPoint != 0 ){

			/** Punktzahl pro zone */
			pointsOfZone = endPoint - startPoint;

			if ( pointsOfZone != 0 ) {
				/** Punktzahl das Projekt in der Honorarzone */
				double projectPointsOfZone = aSumOfPoints - startPoint;
				result = projectPointsOfZone / pointsOfZone * 100;
			}
		}

		return result;

	}
	
	public static void onlyObjectGroupCalculation(Document aProject){
		// With a null key no FeeCalculation is constructed; only the budget and object-group
		// handling runs.
		feeCostFieldsCalculation( aProject, null );
	}


	public static void feeCostFieldsCalculation( Document aProject, String aSysKey) {

		// Only projects that are already stored get past here; the comparisons below read the old
		// version through HOAIUtils.loadOldVersion.
		if (	aProject.getChangeState() == ChangeState.New
			|| aProject.getChangeState() == ChangeState.NeedInsert ) {

			return;

		}

		Application aApplication	= aProject.getApplication();
		Document oldProject		= HOAIUtils.loadOldVersion( aProject );
		boolean useTogether			= aProject.booleanValue( "FlatRateFee" );
		// True only when the project has just joined an object group: the old version had none and
		// the current one has one.
		boolean useOtherProjects	= J.isNull( oldProject.getValue( "ObjectGroup" )) && J.notNull( aProject.getValue( "ObjectGroup" ));
		
		try {
			
			
			if ( aSysKey != null ) {
				// Only the constructor's work is used; the instance is not kept.
				new FeeCalculation( aApplication, aProject, aSysKey );
			}
			
			// A flat-rate project that is not newly joining a group leaves any group it is in and
			// is budgeted on its own. A flat-rate project that has just joined a group goes to the
			// next branch instead, where FlatRateFee is cleared.
			if ( useTogether && !useOtherProjects) {
				
				if ( J.notNull( aProject.getValue( "ObjectGroup" ))) {
					removeProjectInObjectGroup(aApplication,aProject,null);
				}
				HOAIProjectUtils.feeBudgetCalculation( aApplication, aProject, false );
				
			} else if ( J.notNull( aProject.getValue( "ObjectGroup" ))) {
				
				// Group membership is only rewritten when the top fee cost changed, the group was
				// newly set, or the flat-rate flag was toggled. In any other case a project that
				// stays in its group gets no recalculation here.
				if ( HOAIUtils.getTopFeeCost(aApplication,oldProject) != HOAIUtils.getTopFeeCost( aApplication, aProject) || 
					J.isNull( oldProject.getValue( "ObjectGroup" )) || useTogether != oldProject.booleanValue( "FlatRateFee")) {
					
					if( J.isNull( oldProject.getValue( "ObjectGroup" )) && useTogether ){
						aProject.setValue( "FlatRateFee", new Value(false));
					}
					
					Datastore datastore = aProject.getDatastore();
					Document objectGroup;
					// Events stay stopped while the project is saved and are restarted before the
					// object group is saved, so only the group save runs with events.
					StopEvents se = datastore.stopEvents();
					
					try {
						/** Set value on Object group */
						objectGroup = aProject.followLink( "ObjectGroup", false);
						ValueList vlObjectGroups = objectGroup.collectionValue( "ObjectGroupProjects");
						vlObjectGroups.add(new Value( aProject.createDocumentLink()), (byte) 1);
						objectGroup.setValue( "ObjectGroupProjects", vlObjectGroups);
						
						aProject.save( true, false);
					} finally {
						se.restart();
					}
					
					objectGroup.save( true, false);
					
					
				}
				
				
				
				
			} else {
				
				HOAIProjectUtils.feeBudgetCalculation( aApplication, aProject, false );
				
			}
			
			
			
			// Handles leaving a group: the old version's group is used, because the current
			// project no longer links one.
			if ( J.isNull( aProject.getValue( "ObjectGroup" )) && J.notNull( oldProject.getValue( "ObjectGroup" )) ) {
				removeProjectInObjectGroup( aApplication, aProject, oldProject );
			}
			
		} catch( DataNotFoundException dnfx ) {

			aApplication.log( dnfx );

		} catch( AccessException ax ) {

			aApplication.log( ax );

		} catch( DatastoreException dsx ) {

			aApplication.log( dsx );

		} catch( ApplicationException ax ) {

			aApplication.log( ax );

		}
		
	}

	
	/**
	 * Takes the group from the old version when one is given, and otherwise from the project's
	 * current link. It removes the project's link from that group, clears ObjectGroupAmount, saves
	 * the group, and then rebudgets the project.
	 */
	private static void removeProjectInObjectGroup( Application aApplication, Document aProject, Document aOldProject) {
		
		Document objectGroup	= null;
		
		try {
			if ( J.isNull( aOldProject) || aOldProject == null) {
				objectGroup = aProject.followLink( "ObjectGroup", false);	
			} else {
				objectGroup	= aOldProject.followLink( "ObjectGroup", false);
			}
			
			if ( objectGroup != null ) {
				
				ValueList vlObjectGroups = objectGroup.collectionValue( "ObjectGroupProjects");
				vlObjectGroups.remove( new Value(aProject.createDocumentLink()));
				objectGroup.setValue("ObjectGroupProjects", vlObjectGroups);
				aProject.setValue( "ObjectGroupAmount", new Value(Value.TYPE_DOUBLE));
				objectGroup.save( true, false);
				// Runs after ObjectGroupAmount is cleared, so the object-group price is no longer
				// available to this recalculation.
				HOAIProjectUtils.feeBudgetCalculation( aApplication, aProject, true);
				
			}
			
			
		} catch( DataNotFoundException dnfx ) {
			aApplication.log( dnfx );
		} catch( AccessException ax ) {
			aApplication.log( ax );
		} catch( DatastoreException dsx ) {
			aApplication.log( dsx );
		} catch( ApplicationException ax ) {
			aApplication.log( ax );
		}
		
	}


}
