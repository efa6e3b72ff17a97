/*
 * Lets a user snapshot a project's cost and time figures into stored history documents.
 * saveProjectHistory builds a dialog that asks which of three data sets to record (target, plan,
 * actual). When its button fires, the dialog reloads the project and passes the three flags to
 * savePlan. savePlan saves one ProjectHistory header, then one ProjectHistoryEntry per dated
 * budget limit, or a single entry over the project's planned dates when there are no budget
 * limits. Each entry sums job effort, budgets and bookings into internal and external shares.
 * getActualCosts gathers booked misc costs for a period, and isExternalEffort decides a booking's
 * share from its employee's status.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stuff around project history.
 *
 */
public class ProjectHistory {


	/**
	 * Opens an option dialog with the plan options like target, plan and
	 * actual. The plan is saved to the database depending on the user
	 * selection.
	 */
	public static void saveProjectHistory( final Document project ) {

		// A null project returns before any view is built, so no dialog appears.
		if ( project == null ) {
			return;
		}

		final Application application = project.getApplication();

		// The dialog is a generic view whose document holds the option values, and the listener
		// below reads them back by the same names.
		View view = application.getViewManager().createView();
		view.setCaption( application
				.getCaption( "Application", "Options project history" ) );

		try {
			// Seeds the view document: Target and Actual with a byte value, Plan with true, and
			// Project as a link back to the project, which the listener reloads when it runs.
			Document document = view.getDocument( true );
			document.addValue( "Target", new Value( (byte) 3 ), false );
			document.addValue( "Plan", new Value( true ), false );
			document.addValue( "Actual", new Value( (byte) 3 ), false );
			document.addValue( "Project", new Value( new DocumentLink(
					project ) ), false );
		}
		catch ( DuplicateValueException ex ) {
			// no way
		}

		// Each option gets a label at column 0 and its field at column 2 on its own row, so rows 0
		// to 2 hold Target, Plan and Actual.
		int row = 0;

		// The cast to LabelComponent relies on the component created with kind 1 being a label;
		// its caption comes from the application's Document captions.
		ViewComponent c = view.createViewComponent(
				(byte) 1,
				"TargetLabel", 0, row, 1, 1 );
		( (LabelComponent) c ).setCaption( application
				.getCaption( "Document", "Target data" ) );
		// The field component is given the same name as the document value Target set above.
		c = view.createViewComponent(
				(byte) 3,
				"Target", 2, row, 1, 1 );

		++row;

		c = view.createViewComponent(
				(byte) 1,
				"PlanLabel", 0, row, 1, 1 );
		( (LabelComponent) c ).setCaption( application
				.getCaption( "Document", "Plan data" ) );
		c = view.createViewComponent(
				(byte) 3,
				"Plan", 2, row, 1, 1 );

		++row;

		c = view.createViewComponent(
				(byte) 1,
				"ActualLabel", 0, row, 1, 1 );
		( (LabelComponent) c ).setCaption( application
				.getCaption( "Document", "Actual data" ) );
		c = view.createViewComponent(
				(byte) 3,
				"Actual", 2, row, 1, 1 );

		// The two increments leave row 3 empty, so the button lands on row 4.
		++row;

		++row;

		// The kind 2 component is cast both to LabelComponent for its caption and to
		// ButtonComponent for its action string.
		c = view.createViewComponent(
				(byte) 2,
				"Perform", 0, row, 1, 1 );
		( (LabelComponent) c ).setCaption( application
				.getCaption( "Perform" ) );
		( (ButtonComponent) c ).setOnAction( "actionEvent:perform" );

		// Nothing is saved here; saving happens inside the listener attached below, once the view
		// reports an action.
		application.showView( view );

		// On the action, reads the three flags back from the view document; with none selected it
		// shows an error dialog, otherwise it reloads the project and writes the history.
		view.setActionListener( new ExtendedActionListener() {
			public void actionPerformed( ActionEvent e )
					throws Exception {
				View v = (View) e.getSource();
				Application application = v.getApplication();

				Document doc = v.getDocument();
				boolean target = doc.booleanValue( "Target" );
				boolean plan = doc.booleanValue( "Plan" );
				boolean actual = doc.booleanValue( "Actual" );

				// With all three flags false there is nothing to record, so an error dialog is
				// shown and the view is not closed, leaving the user free to change the selection.
				if ( !target && !plan && !actual ) {
					v.showDialog( new ViewDialog(
							(byte) 1,
							application.getCaption(
									"Error", "At least one option must be selected" ),
							null ) );
				}
				else {
					Document project = null;
					// The project is reached through the link stored in the view document, with
					// access control on that link switched off before loading.
					DocumentLink link = doc.documentLinkValue( "Project" );
					link.setAccessControl( false );
					// An AccessException is dropped silently and a datastore failure is only
					// logged; either leaves project null, so no history is written.
					try {
						project = application.getDocument( link );
					}
					catch ( AccessException ex1 ) {
					}
					catch ( DatastoreException ex1 ) {
						application.log( ex1 );
					}

					if ( project != null ) {
						savePlan( project, target, plan, actual );
					}

					// Runs whether or not savePlan was called, so a failed project load still
					// closes the dialog.
					application.close( v );
				}
			}
		} );
	}


	/**
	 * Save the plan with the given options.
	 *
	 * @param plan
	 *            Save planning data.
	 * @param actual
	 *            Save effort data.
	 * @param target
	 *            Save target data.
	 */
	private static void savePlan( final Document project, final boolean target,
			final boolean plan, final boolean actual ) {

		final Application application = project.getApplication();

		// The computation cache from the Projectile component is handed to every hourly salary
		// lookup below.
		Projectile projectile = application
				.getComponentOfType( Projectile.class );
		ComputationCache recalculateCache = projectile.getComputationCache();

		// The Project wrapper supplies jobs, milestones and bookings to both the budget-limit
		// branch and the no-limit branch.
		final Project projectUtil = new Project( project );
		Document projectHistoryDoc = null;

		// All three conditions must hold or the method ends without writing anything: both
		// templates must exist and the project must carry a BudgetLimits value, though that list
		// may still be empty.
		if ( application.hasTemplate( "ProjectHistory" )
				&& application.hasTemplate( "ProjectHistoryEntry" )
				&& project.hasValue( "BudgetLimits" ) ) {
			// calculation of costs

			projectHistoryDoc = application.createDocument( "ProjectHistory" );
			// The header links back to the project and is stamped with the current date and time;
			// every entry written below links to this header.
			projectHistoryDoc.setValue(
					"Project",
					new Value( new DocumentLink( project ) ) );
			projectHistoryDoc.setValue(
					"Date",
					new Value( new DateTime() ) );

			// The header is saved before any entry so that entries link to a stored document; if
			// this save fails, the error is handled and the method returns with no entries
			// written.
			try {
				projectHistoryDoc.save( true );
			}
			catch ( DatastoreException ex ) {
				projectHistoryDoc = null;
				application.handleException( ex );
			}
			catch ( ApplicationException ex ) {
				projectHistoryDoc = null;
				application.handleException( ex );
			}

			if ( projectHistoryDoc == null ) {
				return;
			}

			// Each budget limit becomes at most one entry, covering its DateBegin to DateEnd
			// period.
			ValueList budgetLimits = project.collectionValue( "BudgetLimits" );
			for ( int i = 0; i < budgetLimits.size(); ++i ) {
				DocumentLink bl = budgetLimits.get( i ).documentLinkValue();
				// Access control is switched off on the link before loading; a failed load is
				// reported and that limit is skipped.
				bl.setAccessControl( false );

				Document budgetLimit = null;
				try {
					budgetLimit = application.getDocument( bl );
				}
				catch ( AccessException ex1 ) {
					application.handleException( ex1 );
				}
				catch ( DatastoreException ex1 ) {
					application.handleException( ex1 );
				}

				if ( budgetLimit != null ) {
					DateTime start = null;
					DateTime end = null;

					if ( !budgetLimit.getValue( "DateBegin" ).isNull() ) {
						start = budgetLimit.dateValue( "DateBegin" );
					}

					if ( !budgetLimit.getValue( "DateEnd" ).isNull() ) {
						end = budgetLimit.dateValue( "DateEnd" );
					}

					// A limit missing either date produces no entry; the same range is the period
					// used for job working times and actual costs below.
					if ( start != null && end != null ) {

						Document projectHistoryEntry = application
								.createDocument( "ProjectHistoryEntry" );
						projectHistoryEntry.setValue(
								"ProjectHistory",
								new Value( new DocumentLink( projectHistoryDoc ) ) );
						projectHistoryEntry.setValue(
								"Start",
								new Value( start ) );
						projectHistoryEntry.setValue(
								"End",
								new Value( end ) );

						// Planned dates come from the project, not the budget limit, so every
						// entry of one save carries the same planned dates.
						projectHistoryEntry.setValue(
								"PlannedBeginDate",
								project.getValue( "ProjectBeginDatePlanning" ) );
						projectHistoryEntry.setValue(
								"PlannedEndDate",
								project.getValue( "ProjectEndDatePlanning" ) );
						Date actualBeginDate = null;
						Date actualEndDate = null;

						// The first and last tracking dates of the whole project become the actual
						// begin and end; they are not limited to the budget-limit period.
						ProjectDocument pmProjectUtil = new ProjectDocument(
								project );
						actualBeginDate = pmProjectUtil.findFirstTracking();
						actualEndDate = pmProjectUtil.findLastTracking();

						// A null tracking date is stored as an empty date-typed Value rather than
						// left unset.
						if ( actualBeginDate == null ) {
							projectHistoryEntry.setValue(
									"ActualBeginDate",
									new Value( Value.TYPE_DATE ) );
						}
						else {
							projectHistoryEntry.setValue(
									"ActualBeginDate",
									new DateTime( actualBeginDate ) );
						}

						if ( actualEndDate == null ) {
							projectHistoryEntry.setValue(
									"ActualEndDate",
									new Value( Value.TYPE_DATE ) );
						}
						else {
							projectHistoryEntry.setValue(
									"ActualEndDate",
									new DateTime( actualEndDate ) );
						}

						CollectionDocument milestones = projectUtil
								.getMilestones( true, false );

						// Milestones are sorted by the application's descriptive sorting before
						// their collection is stored on the entry.
						milestones.sort( application.getDescriptiveSorting() );
						projectHistoryEntry.setValue(
								"Milestones",
								milestones.getCollection() );

						// Target data is copied field by field from the budget limit, and only
						// where the limit's field is not null, so null fields stay unset on the
						// entry; primary and secondary sets use the same field names on both
						// documents.
						if ( target ) {
							if ( !budgetLimit.getValue( "InternalJobCosts" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"InternalJobCosts",
										budgetLimit.getValue( "InternalJobCosts" ) );
							}
							if ( !budgetLimit.getValue( "ExternalJobCosts" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"ExternalJobCosts",
										budgetLimit.getValue( "ExternalJobCosts" ) );
							}
							if ( !budgetLimit.getValue( "InternalMiscCosts" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"InternalMiscCosts",
										budgetLimit.getValue( "InternalMiscCosts" ) );
							}
							if ( !budgetLimit.getValue( "ExternalMiscCosts" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"ExternalMiscCosts",
										budgetLimit.getValue( "ExternalMiscCosts" ) );
							}
							if ( !budgetLimit.getValue( "InternalTargetTime" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"InternalTargetTime",
										budgetLimit.getValue( "InternalTargetTime" ) );
							}
							if ( !budgetLimit.getValue( "ExternalTargetTime" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"ExternalTargetTime",
										budgetLimit.getValue( "ExternalTargetTime" ) );
							}
							if ( !budgetLimit.getValue( "DatePrimary" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"DatePrimary",
										budgetLimit.getValue( "DatePrimary" ) );
							}
							if ( !budgetLimit.getValue( "EmployeePrimary" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"EmployeePrimary",
										budgetLimit.getValue( "EmployeePrimary" ) );
							}
							if ( !budgetLimit.getValue(
									"InternalJobCostsSecondary" ).isNull() ) {
								projectHistoryEntry.setValue(
										"InternalJobCostsSecondary",
										budgetLimit.getValue( "InternalJobCostsSecondary" ) );
							}
							if ( !budgetLimit.getValue(
									"ExternalJobCostsSecondary" ).isNull() ) {
								projectHistoryEntry.setValue(
										"ExternalJobCostsSecondary",
										budgetLimit.getValue( "ExternalJobCostsSecondary" ) );
							}
							if ( !budgetLimit.getValue(
									"InternalMiscCostsSecondary" ).isNull() ) {
								projectHistoryEntry.setValue(
										"InternalMiscCostsSecondary",
										budgetLimit.getValue( "InternalMiscCostsSecondary" ) );
							}
							if ( !budgetLimit.getValue(
									"ExternalMiscCostsSecondary" ).isNull() ) {
								projectHistoryEntry.setValue(
										"ExternalMiscCostsSecondary",
										budgetLimit.getValue( "ExternalMiscCostsSecondary" ) );
							}
							if ( !budgetLimit.getValue(
									"InternalTargetTimeSecondary" ).isNull() ) {
								projectHistoryEntry.setValue(
										"InternalTargetTimeSecondary",
										budgetLimit.getValue( "InternalTargetTimeSecondary" ) );
							}
							if ( !budgetLimit.getValue(
									"ExternalTargetTimeSecondary" ).isNull() ) {
								projectHistoryEntry.setValue(
										"ExternalTargetTimeSecondary",
										budgetLimit.getValue( "ExternalTargetTimeSecondary" ) );
							}
							if ( !budgetLimit.getValue( "DateSecondary" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"DateSecondary",
										budgetLimit.getValue( "DateSecondary" ) );
							}
							if ( !budgetLimit.getValue( "EmployeeSecondary" )
									.isNull() ) {
								projectHistoryEntry.setValue(
										"EmployeeSecondary",
										budgetLimit.getValue( "EmployeeSecondary" ) );
							}
						}

						// These are the planned and actual totals for each share; a figure whose
						// option is off stays 0 and is still written to the entry.
						double internalPlannedJobCost = 0;
						double externalPlannedJobCost = 0;
						double internalPlannedMiscCost = 0;
						double externalPlannedMiscCost = 0;
						double internalPlannedTime = 0;
						double externalPlannedTime = 0;

						double internalJobCost = 0;
						double externalJobCost = 0;
						double internalMiscCost = 0;
						double externalMiscCost = 0;
						double internalActualTime = 0;
						double externalActualTime = 0;

						// Each job adds its hours, and its hours times an hourly salary, to one
						// share. Example: 10 estimated hours at a planned salary of 80 add 10 to
						// planned time and 800 to planned job cost; 4 worked hours at an actual
						// salary of 90 add 4 and 360.
						CollectionDocument jobs = projectUtil.getJobs( true, false );
						for ( int j = 0; j < jobs.getDocumentCount(); ++j ) {
							Document job = jobs.getDocument( j );

							Job jobUtil = new Job( job );

							double salary = 0;
							double actualSalary = 0;
							double time = 0;
							double helper = 0;

							// Planned time is priced with the planned hourly salary and actual
							// time with the actual hourly salary. A datastore failure leaves the
							// values read so far and the job still adds to the totals.
							try {
								if ( plan ) {
									// Both salary lookups use the current date rather than the
									// recorded period; they differ only in the final flag.
									salary = JobPricing.getHourlySalary(
											application,
											job, new DateTime(), recalculateCache,
											true ).doubleValue();
									time = jobUtil.getEstimatedWorkingTime(
											start, end );
								}
								if ( actual ) {
									actualSalary = JobPricing.getHourlySalary(
											application,
											job, new DateTime(), recalculateCache,
											false ).doubleValue();
									// Actual working time is requested for the budget-limit
									// period, with a fresh Hashtable for each job.
									helper = jobUtil.getWorkingTime(
											start,
											true,
											end,
											true,
											new Hashtable(), false );
								}
							}
							catch ( DatastoreException ex ) {
								application.handleException( ex );
							}

							// Job.isExternalEffort decides the share for job effort; the bookings
							// in getActualCosts use this class's own isExternalEffort instead.
							if ( !Job.isExternalEffort( job ) ) {
								internalPlannedTime += time;
								internalActualTime += helper;
								internalPlannedJobCost += time * salary;
								internalJobCost += helper * actualSalary;
							}
							else {
								externalPlannedTime += time;
								externalActualTime += helper;
								externalPlannedJobCost += time * salary;
								externalJobCost += helper * actualSalary;
							}
						}

						// Planned misc cost is the BudgetIntern sum over the project's Budget
						// documents, fetched with no date filter, so every entry gets the same
						// totals whatever its period. A null BudgetIntern counts as 0, Extern true
						// sends a budget to the external share, and a missing or false Extern
						// sends it to the internal share.
						if ( plan ) {
							CollectionDocument budgets = projectUtil.getActualOfType(
									true, false, "Budget", new Vector(),
									new Vector() );

							for ( int j = 0; j < budgets.getDocumentCount(); ++j ) {
								Document budget = budgets.getDocument( j );

								double b = 0;
								if ( !budget.getValue( "BudgetIntern" ).isNull() ) {
									b = budget.doubleValue( "BudgetIntern" );
								}

								if ( budget.hasValue( "Extern" )
										&& budget.booleanValue( "Extern" ) ) {
									externalPlannedMiscCost += b;
								}
								else {
									internalPlannedMiscCost += b;
								}
							}
						}

						// Stays {0, 0} when actual data is off, so the additions below leave the
						// misc costs at zero; otherwise index 0 is the internal and index 1 the
						// external share.
						double[] costs = new double[2];

						if ( actual ) {
							costs = getActualCosts( application, projectUtil,
									start, end );
						}

						internalMiscCost += costs[0];
						externalMiscCost += costs[1];

						// All twelve totals are written whether or not their option was selected.
						projectHistoryEntry.setValue(
								"InternalPlannedTime",
								internalPlannedTime );
						projectHistoryEntry.setValue(
								"ExternalPlannedTime",
								externalPlannedTime );
						projectHistoryEntry.setValue(
								"InternalPlannedJobCost",
								internalPlannedJobCost );
						projectHistoryEntry.setValue(
								"ExternalPlannedJobCost",
								externalPlannedJobCost );
						projectHistoryEntry.setValue(
								"InternalPlannedMiscCost",
								internalPlannedMiscCost );
						projectHistoryEntry.setValue(
								"ExternalPlannedMiscCost",
								externalPlannedMiscCost );

						projectHistoryEntry.setValue(
								"InternalActualTime",
								internalActualTime );
						projectHistoryEntry.setValue(
								"ExternalActualTime",
								externalActualTime );
						projectHistoryEntry.setValue(
								"InternalActualJobCost",
								internalJobCost );
						projectHistoryEntry.setValue(
								"ExternalActualJobCost",
								externalJobCost );
						projectHistoryEntry.setValue(
								"InternalActualMiscCost",
								internalMiscCost );
						projectHistoryEntry.setValue(
								"ExternalActualMiscCost",
								externalMiscCost );

						// A failed entry save is reported and clears projectHistoryDoc, and the
						// loop then moves on to the next budget limit.
						try {
							projectHistoryEntry.save( true );
						}
						catch ( DatastoreException ex1 ) {
							projectHistoryDoc = null;
							application.handleException( ex1 );
						}
						catch ( ApplicationException ex1 ) {
							projectHistoryDoc = null;
							application.handleException( ex1 );
						}
					}
				}
			}

			// Without budget limits a single entry is written for the project's planned begin and
			// end dates, provided both are set.
			if ( budgetLimits.size() < 1 ) {
				DateTime start = null;
				DateTime end = null;

				if ( !project.getValue( "ProjectBeginDatePlanning" )
						.isNull() ) {
					start = project.dateValue( "ProjectBeginDatePlanning" );
				}

				if ( !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
					end = project.dateValue( "ProjectEndDatePlanning" );
				}

				if ( start != null && end != null ) {

					Document projectHistoryEntry = application
							.createDocument( "ProjectHistoryEntry" );
					projectHistoryEntry.setValue(
							"ProjectHistory",
							new Value( new DocumentLink( projectHistoryDoc ) ) );
					projectHistoryEntry.setValue(
							"Start",
							new Value( start ) );
					projectHistoryEntry.setValue(
							"End",
							new Value( end ) );

					// In this branch the target fields are always written as 0.0, whatever the
					// Target flag.
					projectHistoryEntry.setValue(
							"InternalJobCosts",
							0.0 );
					projectHistoryEntry.setValue(
							"ExternalJobCosts",
							0.0 );
					projectHistoryEntry.setValue(
							"InternalMiscCosts",
							0.0 );
					projectHistoryEntry.setValue(
							"ExternalMiscCosts",
							0.0 );
					projectHistoryEntry.setValue(
							"InternalTargetTime",
							0.0 );
					projectHistoryEntry.setValue(
							"ExternalTargetTime",
							0.0 );
					projectHistoryEntry.setValue(
							"InternalJobCostsSecondary",
							0.0 );
					projectHistoryEntry.setValue(
							"ExternalJobCostsSecondary",
							0.0 );
					projectHistoryEntry.setValue(
							"InternalMiscCostsSecondary",
							0.0 );
					projectHistoryEntry.setValue(
							"ExternalMiscCostsSecondary",
							0.0 );
					projectHistoryEntry.setValue(
							"InternalTargetTimeSecondary",
							0.0 );
					projectHistoryEntry.setValue(
							"ExternalTargetTimeSecondary",
							0.0 );

					double internalPlannedJobCost = 0;
					double externalPlannedJobCost = 0;
					double internalPlannedMiscCost = 0;
					double externalPlannedMiscCost = 0;
					double internalPlannedTime = 0;
					double externalPlannedTime = 0;

					double internalJobCost = 0;
					double externalJobCost = 0;
					double internalMiscCost = 0;
					double externalMiscCost = 0;
					double internalActualTime = 0;
					double externalActualTime = 0;

					CollectionDocument jobs = projectUtil.getJobs( true, false );
					for ( int j = 0; j < jobs.getDocumentCount(); ++j ) {
						Document job = jobs.getDocument( j );

						Job jobUtil = new Job( job );

						double salary = 0;
						double actualSalary = 0;
						double time = 0;
						double helper = 0;

						try {
							if ( plan ) {
								salary = JobPricing.getHourlySalary(
										application, job, new DateTime(), recalculateCache,
										true ).doubleValue();
								time = jobUtil.getEstimatedWorkingTime(
										start, end );
							}
							if ( actual ) {
								actualSalary = JobPricing.getHourlySalary(
										application, job, new DateTime(), recalculateCache,
										false ).doubleValue();
								// Unlike the budget-limit branch, null is passed for both bounds
								// instead of start and end.
								helper = jobUtil.getWorkingTime(
										null,
										true,
										null,
										true,
										new Hashtable(), false );
							}
						}
						catch ( DatastoreException ex ) {
							application.handleException( ex );
						}

						if ( !Job.isExternalEffort( job ) ) {
							internalPlannedTime += time;
							internalActualTime += helper;
							internalPlannedJobCost += time * salary;
							internalJobCost += helper * actualSalary;
						}
						else {
							externalPlannedTime += time;
							externalActualTime += helper;
							externalPlannedJobCost += time * salary;
							externalJobCost += helper * actualSalary;
						}
					}

					if ( plan ) {
						CollectionDocument budgets = projectUtil.getActualOfType(
								true, false, "Budget", new Vector(),
								new Vector() );

						for ( int j = 0; j < budgets.getDocumentCount(); ++j ) {
							Document budget = budgets.getDocument( j );

							double b = 0;
							if ( !budget.getValue( "BudgetIntern" ).isNull() ) {
								b = budget.doubleValue( "BudgetIntern" );
							}

							if ( budget.hasValue( "Extern" )
									&& budget.booleanValue( "Extern" ) ) {
								externalPlannedMiscCost += b;
							}
							else {
								internalPlannedMiscCost += b;
							}
						}
					}

					double[] costs = new double[2];

					// As in the budget-limit branch, misc costs stay zero unless actual data was
					// selected.
					if ( actual ) {
						costs = getActualCosts( application, projectUtil,
								start, end );
					}

					internalMiscCost += costs[0];
					externalMiscCost += costs[1];

					projectHistoryEntry.setValue(
							"InternalPlannedTime",
							internalPlannedTime );
					projectHistoryEntry.setValue(
							"ExternalPlannedTime",
							externalPlannedTime );
					projectHistoryEntry.setValue(
							"InternalPlannedJobCost",
							internalPlannedJobCost );
					projectHistoryEntry.setValue(
							"ExternalPlannedJobCost",
							externalPlannedJobCost );
					projectHistoryEntry.setValue(
							"InternalPlannedMiscCost",
							internalPlannedMiscCost );
					projectHistoryEntry.setValue(
							"ExternalPlannedMiscCost",
							externalPlannedMiscCost );

					projectHistoryEntry.setValue(
							"InternalActualTime",
							internalActualTime );
					projectHistoryEntry.setValue(
							"ExternalActualTime",
							externalActualTime );
					projectHistoryEntry.setValue(
							"InternalActualJobCost",
							internalJobCost );
					projectHistoryEntry.setValue(
							"ExternalActualJobCost",
							externalJobCost );
					projectHistoryEntry.setValue(
							"InternalActualMiscCost",
							internalMiscCost );
					projectHistoryEntry.setValue(
							"ExternalActualMiscCost",
							externalMiscCost );

					Date actualBeginDate = null;
					Date actualEndDate = null;

					ProjectDocument pmProjectUtil = new ProjectDocument( project );
					actualBeginDate = pmProjectUtil.findFirstTracking();
					actualEndDate = pmProjectUtil.findLastTracking();

					projectHistoryEntry.setValue(
							"PlannedBeginDate",
							project.getValue( "ProjectBeginDatePlanning" ) );
					projectHistoryEntry.setValue(
							"PlannedEndDate",
							project.getValue( "ProjectEndDatePlanning" ) );
					if ( actualBeginDate == null ) {
						projectHistoryEntry.setValue(
								"ActualBeginDate",
								new Value( Value.TYPE_DATE ) );
					}
					else {
						projectHistoryEntry.setValue(
								"ActualBeginDate",
								new DateTime( actualBeginDate ) );
					}

					if ( actualEndDate == null ) {
						projectHistoryEntry.setValue(
								"ActualEndDate",
								new Value( Value.TYPE_DATE ) );
					}
					else {
						projectHistoryEntry.setValue(
								"ActualEndDate",
								new DateTime( actualEndDate ) );
					}

					CollectionDocument milestones = projectUtil.getMilestones(
							true, false );
					milestones.sort( application.getDescriptiveSorting() );
					projectHistoryEntry.setValue(
							"Milestones",
							milestones.getCollection() );

					// Failure handling mirrors the per-limit entry save above.
					try {
						projectHistoryEntry.save( true );
					}
					catch ( DatastoreException ex1 ) {
						projectHistoryDoc = null;
						application.handleException( ex1 );
					}
					catch ( ApplicationException ex1 ) {
						projectHistoryDoc = null;
						application.handleException( ex1 );
					}
				}
			}
		}
	}

	/**
	 * Sums actual misc costs booked on the project within the optional period from start to end
	 * and returns them as {internal, external}. Receipts, drives, travels, item sheets and direct
	 * costs are each queried with one condition per non-null bound and split by isExternalEffort.
	 * Foreign invoice lines are filtered in code through their invoice and always counted as
	 * external. A null start or end simply drops that bound from the queries.
	 */
	protected static double[] getActualCosts(
			Application application,
			Project projectUtil,
			DateTime start,
			DateTime end ) {

		// calculation of costs
		double internalMisc = 0;
		double externalMisc = 0;

		QueryExpression expr;
		Vector queries;

		queries = new Vector();
		// Receipts are also filtered on Travel, compared using operator 0 with an empty
		// document-link value; travels themselves are summed separately further down by their Sum
		// field.
		expr = new QueryExpression(
				"Travel", (byte) 0,
				new Value( Value.TYPE_DOCUMENT_LINK ) );
		queries.addElement( expr );

		// fetching list of receipts from this project within the period
		if ( start != null ) {
			// Each bound adds its own condition on Date, start with operator 5 and end with
			// operator 3, and all conditions in the vector go to one query.
			queries.addElement( new QueryExpression( "Date",
					(byte) 5,
					new Value( start ) ) );
		}

		if ( end != null ) {
			queries.addElement( new QueryExpression( "Date",
					(byte) 3,
					new Value( end ) ) );
		}

		CollectionDocument receipts = projectUtil.getActualOfType(
				true, false, "Receipt", new Vector(), queries );

		for ( int j = 0; j < receipts.getDocumentCount(); ++j ) {
			Document receipt = receipts.getDocument( j );

			double r = 0;

			// A null Amount counts as 0 but the receipt is still classified.
			if ( !receipt.getValue( "Amount" ).isNull() ) {
				r = receipt.doubleValue( "Amount" );
			}

			// The receipt's Employee decides the share; an employee that cannot be loaded makes it
			// count as internal.
			if ( !isExternalEffort( receipt ) ) {
				internalMisc += r;
			}
			else {
				externalMisc += r;
			}
		}

		// Drives use the same Travel condition but bound the period on DriveBegin instead of Date.
		queries = new Vector();
		expr = new QueryExpression(
				"Travel", (byte) 0,
				new Value( Value.TYPE_DOCUMENT_LINK ) );
		queries.addElement( expr );

		if ( start != null ) {
			queries.addElement( new QueryExpression( "DriveBegin",
					(byte) 5,
					new Value( start ) ) );
		}

		if ( end != null ) {
			queries.addElement( new QueryExpression( "DriveBegin",
					(byte) 3,
					new Value( end ) ) );
		}

		// fetching list of drives from this project within the period
		CollectionDocument drives = projectUtil.getActualOfType(
				true, false, "Drive", new Vector(), queries );

		for ( int j = 0; j < drives.getDocumentCount(); ++j ) {
			Document drive = drives.getDocument( j );

			double d = 0;

			if ( !drive.getValue( "Amount" ).isNull() ) {
				d = drive.doubleValue( "Amount" );
			}

			if ( !isExternalEffort( drive ) ) {
				internalMisc += d;
			}
			else {
				externalMisc += d;
			}
		}

		// Travels carry no Travel condition, are bounded on TimeBegin, and take their cost from
		// Sum rather than Amount.
		queries = new Vector();

		if ( start != null ) {
			queries.addElement( new QueryExpression( "TimeBegin",
					(byte) 5,
					new Value( start ) ) );
		}

		if ( end != null ) {
			queries.addElement( new QueryExpression( "TimeBegin",
					(byte) 3,
					new Value( end ) ) );
		}

		// fetching list of travels within the period
		CollectionDocument travels = projectUtil.getActualOfType(
				true, false, "Travel", new Vector(), queries );

		for ( int j = 0; j < travels.getDocumentCount(); ++j ) {
			Document travel = travels.getDocument( j );

			double t = 0;

			if ( !travel.getValue( "Sum" ).isNull() ) {
				t = travel.doubleValue( "Sum" );
			}

			if ( !isExternalEffort( travel ) ) {
				internalMisc += t;
			}
			else {
				externalMisc += t;
			}
		}

		// Item sheets, and direct costs below, are bounded on Date and summed from AmountTotal.
		queries = new Vector();
		if ( start != null ) {
			queries.addElement( new QueryExpression( "Date",
					(byte) 5,
					new Value( start ) ) );
		}

		if ( end != null ) {
			queries.addElement( new QueryExpression( "Date",
					(byte) 3,
					new Value( end ) ) );
		}

		// fetching list of itemsheets within the period
		CollectionDocument itemSheets = projectUtil
				.getActualOfType( true, false, "ItemSheet", new Vector(), queries );

		for ( int j = 0; j < itemSheets.getDocumentCount(); ++j ) {
			Document itemSheet = itemSheets.getDocument( j );
			double is = 0;

			if ( !itemSheet.getValue( "AmountTotal" ).isNull() ) {
				is = itemSheet.doubleValue( "AmountTotal" );
			}

			if ( !isExternalEffort( itemSheet ) ) {
				internalMisc += is;
			}
			else {
				externalMisc += is;
			}
		}

		queries = new Vector();
		if ( start != null ) {
			queries.addElement( new QueryExpression( "Date",
					(byte) 5,
					new Value( start ) ) );
		}

		if ( end != null ) {
			queries.addElement( new QueryExpression( "Date",
					(byte) 3,
					new Value( end ) ) );
		}

		CollectionDocument directCosts = projectUtil.getActualOfType(
				true, false, "DirectCost", new Vector(), queries );

		for ( int j = 0; j < directCosts.getDocumentCount(); ++j ) {
			Document directCost = directCosts.getDocument( j );
			double dc = 0;

			if ( !directCost.getValue( "AmountTotal" ).isNull() ) {
				dc = directCost.doubleValue( "AmountTotal" );
			}

			if ( !isExternalEffort( directCost ) ) {
				internalMisc += dc;
			}
			else {
				externalMisc += dc;
			}
		}

		// Foreign invoice lines are fetched with no query conditions; the period test is applied
		// in code through the linked invoice.
		CollectionDocument foreignInvoiceLines = projectUtil.getActualOfType(
				true, false, "ForeignInvoiceLine", new Vector(),
				new Vector() );
		for ( int j = 0; j < foreignInvoiceLines.getDocumentCount(); ++j ) {
			Document foreignInvoiceLine = foreignInvoiceLines.getDocument( j );

			Document invoice = null;
			// A line without an Invoice link, or whose invoice fails to load, leaves invoice null
			// and adds nothing.
			try {

				if ( foreignInvoiceLine.hasValue( "Invoice" )
						&& !foreignInvoiceLine.getValue( "Invoice" ).isNull() ) {

					DocumentLink link = foreignInvoiceLine
							.documentLinkValue( "Invoice" );
					link.setAccessControl( false );
					invoice = application.getDocument( link );
				}
			}
			catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			catch ( AccessException ex ) {
				application.handleException( ex );
			}

			boolean take = false;

			// The invoice needs a non-null InvoiceStatus to be considered at all, because the take
			// check sits inside this block.
			if ( invoice != null
					&& invoice.hasValue( "InvoiceStatus" )
					&& !invoice.getValue( "InvoiceStatus" ).isNull() ) {

				// The status is compared as a string with the toString of InvoiceStatus.CANCELLED,
				// and a cancelled invoice is never taken.
				if ( !invoice.stringValue( "InvoiceStatus" ).equals(
						InvoiceStatus.CANCELLED.toString() ) ) {

					// All three invoice dates are read up front; the branch chosen depends on
					// which are null, with the begin/end pair taking precedence over the invoice
					// date.
					DateTime s = null;
					DateTime e = null;
					DateTime de = null;
					s = invoice.dateValue( "DateBegin" );
					e = invoice.dateValue( "DateEnd" );
					de = invoice.dateValue( "InvoiceDate" );

					// An invoice with no begin, end or invoice date is always taken, whatever the
					// period.
					if ( s == null && e == null && de == null ) {
						take = true;
					}
					else if ( s != null && e != null ) {
						// With both a begin and an end date, any one of three compare tests sets
						// take: start against e and s, end against e and s, or end against e
						// together with start against s. No test resets take, so together they act
						// as an OR.
						if ( start.compare( e ) <= 0
								&& start.compare( s ) >= 0 ) {
							take = true;
						}
						if ( end.compare( e ) <= 0 && end.compare( s ) >= 0 ) {
							take = true;
						}
						if ( end.compare( e ) >= 0
								&& start.compare( s ) <= 0 ) {
							take = true;
						}
					}
					else if ( de != null ) {
						// With only an invoice date, each non-null bound is checked against it,
						// both when both are set; with neither bound set the line is not taken.
						if ( start != null && end != null ) {
							if ( start.compare( de ) <= 0
									&& end.compare( de ) >= 0 ) {
								take = true;
							}
						}
						else if ( start != null ) {
							if ( start.compare( de ) <= 0 ) {
								take = true;
							}
						}
						else if ( end != null ) {
							if ( end.compare( de ) >= 0 ) {
								take = true;
							}
						}
					}

				}

				if ( take ) {
					double i = 0;
					if ( !foreignInvoiceLine.getValue( "AmountInternal" )
							.isNull() ) {
						i = foreignInvoiceLine
								.doubleValue( "AmountInternal" );
					}
					// A taken line always adds AmountInternal to the external share, with no
					// employee check; a null AmountInternal adds 0.
					externalMisc += i;

				}
			}
		}

		// Index 0 holds the internal total and index 1 the external total, the order savePlan
		// reads them in.
		double[] result = new double[2];
		result[0] = internalMisc;
		result[1] = externalMisc;

		return result;
	}


	/**
	 * Classifies a booking as external when its Employee link, loaded with access control off,
	 * resolves to an employee whose Status is Freelancer, External or AbstractExternal. Any other
	 * status, a null employee, or a handled AccessException or DataNotFoundException yields false,
	 * so the booking counts as internal.
	 */
	protected static boolean isExternalEffort( Document effort ) {

		boolean external = false;
		Application application = effort.getApplication();
		Document employee = null;

		DocumentLink link = effort.documentLinkValue( "Employee" );
		link.setAccessControl( false );
		try {
			employee = application.getDocument( link );
			if ( employee != null
					&& ( employee.stringValue( "Status" ).equals(
							"Freelancer" ) || employee
							.stringValue( "Status" ).equals( "External" ) || employee
							.stringValue( "Status" ).equals(
									"AbstractExternal" ) ) ) {
				external = true;
			}
		}
		catch ( AccessException ex ) {
			application.handleException( ex );
		}
		catch ( DataNotFoundException ex ) {
			application.handleException( ex );
		}

		return external;
	}
}
