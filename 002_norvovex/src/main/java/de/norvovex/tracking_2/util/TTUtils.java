/*
 * Static helpers for the time tracker. createJob builds an unsaved Job document from the
 * TimeTracker config flags (hidden or disabled fields, priority, occupation), sets up how its
 * Project field offers projects, and may rebuild the shared "TimeTrackerNewJobProjects"
 * collection. showUnitProjects opens a two-step dialog: the user picks a top project from the
 * employee's units, then sub projects, and one job is created and saved per chosen sub project
 * through createJob. getTopProject walks ParentProject links upwards. The remaining helpers parse
 * option strings into enums, load a configured plausibility check, and warn when tracked time in a
 * month exceeds the estimated working time.
 */
package de.norvovex.tracking_2.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.CustomerPlausiCheck;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.UseAssessableTimeOptions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A set of static utility methods for the new time tracker
 *
 */
public class TTUtils {

	/**
	 * Logger named "bsm", written at fatal level by the option parsers and by
	 * getCustomerPlausiCheck when a value or class cannot be resolved.
	 */
	private static final Logger logger = Logger
		.getLogger ( "bsm" );


	/**
	 * Create a new job. Set basic attributes for better creation
	 * experience
	 *
	 * @param application
	 *        the current application object
	 * @param config
	 *        the time tracker config
	 * @param employee
	 *        the current employee
	 * @param project
	 *        the preset project
	 * @return
	 *         the new job
	 * @throws ApplicationException
	 *         on error
	 */
	public static Document createJob (
			Application application,
			TimeTracker config,
			Document employee,
			Document project )
			throws ApplicationException {

		// Used only to fetch the default occupation when the config asks for it.
		var pmKernel = application
				.getComponentOfType (
						Projectile.class );

		var projectWorkflowConfig = application
				.getComponentOfType (
						ProjectWorkflowConfig.class );
		// Closed and active project states feed every "Active" filter built below; which set is
		// used depends on getCreateJob_OnlyActiveProjects.
		var closedStates = projectWorkflowConfig
				.getClosedStates ();
		var activeStates = projectWorkflowConfig
					.getActiveStates ();

		// The job is created here but never saved in this method; callers such as the dialog in
		// showUnitProjects save it themselves.
		Document job = application.createDocument ( "Job" );

		// Guarded so that a Job type without a FromTimeTracker value does not get one set.
		if ( job.hasValue( "FromTimeTracker" ) ) {
		    job.setValue ( "FromTimeTracker", new Value( true ) );
		}

		// BeginDatePlanning
		job.setValue ( "BeginDatePlanning", new DateTime () );

		// Employee
		job.setValue ( "Employee", new DocumentLink ( employee ) );
		// Disabled so the job always stays bound to the employee passed in.
		job.setProperty ( job.getIndex ( "Employee" ), "Enabled",
				new Value ( false ) );

		// Project

		if ( project != null ) {
			// Confirming the Project field raises the action command "OnConfirm_Project", the same
			// command the dialog listener in showUnitProjects reacts to.
			job.setProperty ( job.getIndex ( "Project" ), "OnConfirm",
					new Value ( "actionEvent:OnConfirm_Project" ) );
			// With a preset project the field is filled and then disabled, so the user cannot
			// switch to another project.
			job.setValue ( "Project", new Value (
					project.createDocumentLink () ) );
			job.setProperty ( job.getIndex ( "Project" ), "Enabled",
					new Value ( false ) );
		} else {
			// Without a preset project the field starts as an empty link value, and its copy,
			// paste and goto buttons are hidden.
			job.setValue ( "Project", new Value ( Value.TYPE_DOCUMENT_LINK ) );
		    job.setProperty ( job.getIndex ( "Project" ), "OnConfirm",
	                new Value ( "actionEvent:OnConfirm_Project" ) );
		    job.setProperty ( job.getIndex ( "Project" ), "ShowCopy",
					new Value ( false ) );
			job.setProperty ( job.getIndex ( "Project" ), "ShowPaste",
					new Value ( false ) );
			job.setProperty ( job.getIndex ( "Project" ), "ShowGoto",
					new Value ( false ) );
		}

		// Priority
		if ( config.getCreateJob_JobPriority0 () ) {
			// getCreateJob_JobPriority0 picks "Priority:0"; otherwise the job gets "Priority:3".
			job.setValue ( "Priority", "Priority:0" );
		} else {
			job.setValue ( "Priority", "Priority:3" );
		}

		// Unless the config asks for all fields, Priority is hidden here; EstimatedTime and the
		// other fields below are hidden or disabled by the same flag.
		if ( ! config.getCreateJob_ShowAllFields () )
			job.setProperty ( job.getIndex ( "Priority" ), "Visible",
					new Value ( false ) );

		// EstimatedTime
		job.setValue ( "EstimatedTime", 0.0 );

		if ( ! config.getCreateJob_ShowAllFields () )
			job.setProperty ( job.getIndex ( "EstimatedTime" ), "Visible",
					new Value ( false ) );

		// BilledTime
		job.setProperty ( job.getIndex ( "BilledTime" ), "Visible",
				new Value ( false ) );

		// Closed
		job.setProperty ( job.getIndex ( "Closed" ), "Visible",
				new Value ( false ) );

		// Hide other fields
		if ( ! config.getCreateJob_ShowAllFields () ) {
			// Free:
			job.setProperty ( job.getIndex ( "Free" ), "Visible",
					new Value ( false ) );

			// Link:
			job.setProperty ( job.getIndex ( "Link" ), "Visible",
					new Value ( false ) );

			// Note:
			job.setProperty ( job.getIndex ( "Note" ), "Visible",
					new Value ( false ) );

			// Description:
			job.setProperty ( job.getIndex ( "Description" ), "Enabled",
					new Value ( false ) );

			// Job:
			job.setProperty ( job.getIndex ( "Job" ), "Enabled",
					new Value ( false ) );

			// ActualTime:
			job.setProperty ( job.getIndex ( "ActualTime" ), "Visible",
					new Value ( false ) );

			// State:
			job.setProperty ( job.getIndex ( "State" ), "Visible",
					new Value ( false ) );

			// AutomatedReleaseForTimeTracker
			if ( job.hasValue ( "AutomatedReleaseForTimeTracker" ) )
				job
				.setProperty (
						job.getIndex ( "AutomatedReleaseForTimeTracker" ),
						"Visible", new Value ( false ) );

		}

		// Occupation
		if ( config.getCreateJob_HideOccupation () ) {
			// Hiding Occupation only affects display; a value is still set by the branch below.
			job.setProperty ( job.getIndex ( "Occupation" ), "Visible",
					new Value ( false ) );
		}

		// Either the kernel's default occupation is used, or the first occupation flagged
		// ActiveOccupation is taken from a query without access control.
		if ( config.getCreateJob_DefaultOccupation () ) {
			// Default occupation
			DocumentLink defaultOccupation = pmKernel
					.getDefaultOccupation ();
			job.setValue ( "Occupation", defaultOccupation );
		} else {
			// First active occupation

			Query q = new Query ();
			q.setDocumentType ( "Occupation" );

			q.add ( Query.exp ( "ActiveOccupation", "=", new Value (
					true ) ) );
			q.setAccessControl ( false );
			CollectionDocument occupations = application.performQuery ( q );

			if ( occupations.getDocumentCount () != 0 ) {
				// No sorting is set on this query, so "first" means index 0 in the order the
				// datastore returns.
				job.setValue ( "Occupation", occupations.getDocumentLink ( 0 ) );
			} else {
				// Returns null, not a job, when no active occupation exists and the field is
				// hidden, since the user could not choose one; callers must handle null, as the
				// loop in showUnitProjects does with continue.
				if ( config.getCreateJob_HideOccupation () )
					// Nothing to choose from and invisible
					return null;
			}
		}

		// Document-level marker that this job was created through the time tracker.
		job.setProperty ( "TimeTrackerJobCreation", new Value ( true ) );

		// Project
		if ( job.getProperty ( job.getIndex ( "Project" ), "Hierarchy2" ) == null
				) {

			// With project restriction only projects whose ProjectTeam contains the employee are
			// listed, sorted by the Project field; without it all projects are listed in
			// descriptive sorting.
			if ( config.getCreateJob_ProjectRestriction () ) {
				job.setProperty ( "Project", "Collection", new Value (
						"TimeTrackerNewJobProjects" ) );
				// The field's Query property is removed so that only the Collection property
				// decides the choices.
				job.removeProperty ( job.getIndex ( "Project" ), "Query" );

				//Query - Restricting Projects if Employee is assigned to projectTeam
				Query q = new Query ();
				// Requests the Description column from the datastore, which captions in the list
				// need.
				q.setSpecialProperty ( "SQL_FieldRequired_1", new Value (
						"Description" ) );

				q.setDocumentType ( "Project" );
				q.setAccessControl ( false );

				q.add ( Query.exp ( "ProjectTeam", "contains", new Value (
						new DocumentLink ( employee ) ) ) );

				// When not limited to active projects, every closed state is excluded; otherwise
				// only projects in an active state are kept. The same pair of branches appears in
				// the other project queries of this method.
				if ( config.getCreateJob_OnlyActiveProjects () == false ) {

					// One "Active != state" term per closed state. With closed states {A, B}, the
					// array has size 2 and gets Active != A and Active != B; expIndex ends at 2.
					QueryExpression closedExp[] = new QueryExpression[ closedStates
					                                       .size () ];

					int expIndex = 0;
					for ( Iterator iterator = closedStates.iterator (); iterator
							.hasNext (); ) {
						closedExp[ expIndex ] = new QueryExpression (
								Query.exp ( "Active", "!=",
										( Value ) iterator.next () ) );

						expIndex++;
					}
					// The group of != terms is built with true, and the group of = terms below
					// with false.
					q.add ( new QueryExpression ( true, closedExp ) );

				} else {

					QueryExpression activeExp[] = new QueryExpression[ activeStates
					                                        .size () ];

					int expIndex = 0;
					for ( Iterator iterator = activeStates.iterator (); iterator
							.hasNext (); ) {
						activeExp[ expIndex ] = new QueryExpression (
								Query.exp ( "Active", "=",
										( Value ) iterator.next () ) );
						expIndex++;
					}
					q.add ( new QueryExpression ( false, activeExp ) );

				}

				// Keeps only projects whose ParentProject is not an empty link, that is projects
				// that have a parent.
				if ( config.getCreateJob_SubProjectsOnly () )
					q.add ( Query.exp ( "ParentProject", "!=", new Value (
							Value.TYPE_DOCUMENT_LINK ) ) );

				Sorting sorting = new Sorting ( application );
				sorting.sort ( "Project", true );
				q.setSorting ( sorting );

				CollectionDocument projects = application.performQuery ( q );

				ValueList projectsCollection = application
						.getCollectionManager ().getCollection (
								"TimeTrackerNewJobProjects" );
				// The collection is held by the collection manager under a fixed name, so each
				// call replaces the list left by the previous call rather than appending to it.
				projectsCollection.clear ();
				projectsCollection.add ( projects.getCollection (), false );
			} else {

				// Same list setup as the restricted branch, but without the ProjectTeam filter.
				job.setProperty ( "Project", "Collection", new Value (
						"TimeTrackerNewJobProjects" ) );
				job.removeProperty ( job.getIndex ( "Project" ), "Query" );


				Query q = new Query ();
				q.setSpecialProperty ( "SQL_FieldRequired_1", new Value (
						"Description" ) );

				q.setDocumentType ( "Project" );
				q.setAccessControl ( false );

				if ( config.getCreateJob_OnlyActiveProjects () == false ) {

					QueryExpression closedExp[] = new QueryExpression[ closedStates
					                                       .size () ];
					int expIndex = 0;
						for ( Iterator iterator = closedStates.iterator (); iterator
								.hasNext (); ) {
							closedExp[ expIndex ] = new QueryExpression (
									Query.exp ( "Active", "!=",
											( Value ) iterator.next () ) );
							expIndex++;
						}
					q.add ( new QueryExpression ( true, closedExp ) );

				} else {
					QueryExpression activeExp[] = new QueryExpression[ activeStates
					                                        .size () ];

					int expIndex = 0;
						for ( Iterator iterator = activeStates.iterator (); iterator
								.hasNext (); ) {
							activeExp[ expIndex ] = new QueryExpression (
									Query.exp ( "Active", "=",
											( Value ) iterator.next () ) );
							expIndex++;
						}

					q.add ( new QueryExpression ( false, activeExp ) );

				}

				if ( config.getCreateJob_SubProjectsOnly() )
					q.add (Query.exp ( "ParentProject", "!=", new Value (
							Value.TYPE_DOCUMENT_LINK ) ) );

				// This branch sorts with DescriptiveSorting, while the restricted branch sorts on
				// the Project field.
				q.setSorting ( new DescriptiveSorting ( application ) );

				CollectionDocument projects = application.performQuery ( q );

				ValueList projectsCollection = application.getCollectionManager ().getCollection ("TimeTrackerNewJobProjects");
				projectsCollection.clear ();
				projectsCollection.add ( projects.getCollection (), false );

			}

			// If selected - show an sub-sub project with TopProject - Project
			if ( config.getCreateJob_ProjectCaptionIncludeTopProject () ) {
				Query q = new Query ();
				q.setSpecialProperty ( "SQL_FieldRequired_1", new Value (
						"Description" ) );
				q.setSpecialProperty ( "SQL_FieldRequired_2", new Value (
						"ParentProject" ) );
				q.setDocumentType ( "Project" );
				q.setAccessControl ( false );
				q.add ( Query.exp ( "ParentProject", "=", new Value (
						Value.TYPE_DOCUMENT_LINK ) ) );

				application.performQuery ( q );

				// projectsCollection is built from the registered list before that list is cleared
				// at the next steps, so the loop still sees the projects just queried.
				ValueList projectsCollection = new ValueListImpl (application
						.getCollectionManager ().getCollection (
								"TimeTrackerNewJobProjects" ));

				ValueList projectsCollectionWithCaption = application
						.getCollectionManager ().getCollection (
								"TimeTrackerNewJobProjects" );
				// The registered collection is emptied here and then refilled only with captioned
				// non-top projects.
				projectsCollectionWithCaption.clear ();
				projectsCollectionWithCaption
						.sort ( new Sorting ( application ).getComparator (application) );

				ValueList temp = new ValueListImpl (projectsCollection);
				for ( int i = 0; i < temp.size (); i++ ) {
					Value projectValue = temp.get ( i );
					DocumentLink projectLink = projectValue.documentLinkValue ();

					Document topProject = getTopProject ( application,
							projectLink );

					// getTopProject returns the project itself when it has no ParentProject, so
					// equality means the entry is a top project; such entries go only to the local
					// projectsCollection, not to the registered list.
					if ( projectLink.equals ( new DocumentLink ( topProject ) ) ) {
						// TopProject - Is not displayed in TimeTrackerCollection
						projectsCollection.add ( projectValue );
					} else {
						// Example: project "Sub" under top project "Main" gets the temporary
						// caption "Main - Sub".
						projectLink.setTempCaption ( topProject
								.getDisplayName ( false )
								+ " - "
								+ application.getCaption ( projectLink, false ) );
						projectsCollectionWithCaption.add ( new Value (
								projectLink ) );
					}
				}

			}

		} else {

			// The no-access query is registered once per client and reused afterwards, so its
			// state filter reflects the config at the time it was first registered.
			if ( application.getQueryManager ().getQuery ( application.getClientId (), "System_NoAccess_ProjectActiveOrPassive" ) == null ) {

				Query noAccessQuery = new Query (
						"System_NoAccess_ProjectActiveOrPassive" );
				noAccessQuery.setAccessControl ( false );
				// The query is registered with document type "NoSuchDocument"; only its Active
				// filter is built here.
				noAccessQuery.setDocumentType ( "NoSuchDocument" );

				if ( config.getCreateJob_OnlyActiveProjects () == false ) {
					QueryExpression closedExp[] = new QueryExpression[ closedStates
					                                        .size () ];

					int expIndex = 0;
						for ( Iterator iterator = closedStates.iterator (); iterator
								.hasNext (); ) {
							closedExp[ expIndex ] = new QueryExpression (
									Query.exp ( "Active", "!=",
											( Value ) iterator.next () ) );
							expIndex++;
						}
					noAccessQuery.add ( new QueryExpression ( true, closedExp ) );

				} else {
					QueryExpression activeExp[] = new QueryExpression[ activeStates
					                                        .size () ];

					int expIndex = 0;
						for (Iterator iterator = activeStates.iterator (); iterator
								.hasNext (); ) {
							activeExp[ expIndex ] = new QueryExpression (
									Query.exp ( "Active", "=",
											( Value ) iterator.next () ) );
							expIndex++;
						}
					noAccessQuery
							.add ( new QueryExpression ( false, activeExp ) );

				}

				application.getQueryManager ().addQuery (
						application.getClientId (), noAccessQuery );
			}

			// The Project field is pointed at the registered query by name.
			job.setProperty ( "Project", "Query", new Value (
					"System_NoAccess_ProjectActiveOrPassive" ) );

		}

		// Marks the Project field when the config allows only sub projects.
		if ( config.getCreateJob_SubProjectsOnly () )
			job.setProperty ( "Project", "TT_SubProjectOnly", new Value (
					true ) );

		// Only jobs without a preset project are shown here; jobs created for the unit-projects
		// dialog are returned for the caller to fill and save.
		if (project == null) {
			// The view is read before showDocument, then unregistered for the job's link and
			// marked transient.
			View view = application.getCurrentView ();
			application.showDocument ( job );
			application.getViewManager().unregisterViewForDocument ( view, new DocumentLink ( job ) );
			view.setTransient ( true );
		}

		return job;

	}

	/**
	 * Get the top project
	 *
	 * @param application
	 *        the current application
	 * @param projectLink
	 *        a link to a project
	 * @return
	 *         the project document of the top project to the given project
	 *         document link or null
	 */
	public static Document getTopProject (
			Application application,
			DocumentLink projectLink ) {
		// Walks ParentProject links upwards and returns the last document loaded. Example: Sub ->
		// Main -> no parent returns Main; a project without a parent returns itself.
		Document project = null;
		while ( projectLink != null ) {
			// Access control is turned off on each link so parent projects load even when the user
			// lacks rights to them.
			projectLink.setAccessControl ( false );

			try {
				// The link is replaced only after a successful load, so the catch blocks still
				// hold the link that failed.
				project = application.getDocument ( projectLink );
				projectLink = project
						.documentLinkValue ( "ParentProject" );
			} catch ( DataNotFoundException ex ) {
				// On a failed load the error is logged and the walk stops, returning the deepest
				// project loaded so far, or null if the first load failed.
				ApplicationException apEx = new ApplicationException (
						new LocalizedString ( "Error",
								"Could not load ParentProject:",
								projectLink.toString () ) );
				application.log ( apEx );
				break;
			} catch ( Exception ex ) {
				application.log ( ex );
				break;
			}
		}
		return project;
	}

	/**
	 * Return the string as enumerated option
	 *
	 * @param option the option enum as string
	 * @param logOnError
	 *        if true and the string cannot be parsed, an error message
	 *        is written to the log
	 * @return
	 *        the option enum or null if the option string cannot be parsed
	 */
	public static UseAssessableTimeOptions parseUseAssessableTimeOptions (
		String option,
		boolean logOnError ) {

		// forName reports an unknown name with ClassNotFoundException; unlike
		// parseAssessableTimeMode, no blank check is made before calling it.
		try {
			return UseAssessableTimeOptions.forName ( option );
		} catch ( ClassNotFoundException ex ) {
			if ( logOnError ) {
				TTUtils.logger.fatal (
						"Parse error",
						ex);
			}
			return null;
		}
	}


	/**
	 * Return the string as enumerated option
	 *
	 * @param option the option enum as string
	 * @param logOnError
	 *        if true and the string cannot be parsed, an error message
	 *        is written to the log
	 * @return
	 *        the option enum or null if the option string is null, empty (white spaces only)
	 *        or cannot be parsed
	 */
	public static AssessableTimeMode parseAssessableTimeMode (
		String option,
		boolean logOnError) {
		// Null or whitespace-only input returns null without logging, even when logOnError is
		// true.
		if ( option == null || option.trim ().length () == 0 ) {
			return null;
		} else {
			try {
				return AssessableTimeMode.forName ( option );
			} catch ( ClassNotFoundException ex ) {
				if ( logOnError ) {
					TTUtils.logger.fatal (
							"Parse error",
							ex);
				}
				return null;
			}
		}
	}

	/**
	 * Compare the given option string with the given enumerated option
	 *
	 * @param option
	 *        the option string
	 * @param enumerated
	 *        the enumerated option
	 * @param logOnError
	 *        if true and the string cannot be parsed, an error message
	 *        is written to the log
	 * @return
	 *        true if both values represent the same option
	 */
	public static boolean equals(
		String option,
		UseAssessableTimeOptions enumerated,
		boolean logOnError) {

		// Identity comparison of the parsed enum. An unparseable option gives null, so it equals a
		// null enumerated value and returns true.
		return parseUseAssessableTimeOptions ( option, logOnError ) == enumerated;
	}

	/**
	 * Return an instance of an CustomerPlausiCheck, if specified in the config
	 *
	 * @param timeTracker
	 *        the time tracker whose config is used
	 * @return
	 *        a customer plausi check or null if none has been specified
	 */
	public static CustomerPlausiCheck getCustomerPlausiCheck(
		final TimeTrackerBase timeTracker ) {

	    // A missing class name in the config means no plausibility check, and the method returns
	    // null.
	    String customerPlausiCheckClassName = timeTracker.getConfig ().getCustomerPlausiCheck ();

		if ( customerPlausiCheckClassName != null ) {

			customerPlausiCheckClassName = customerPlausiCheckClassName.trim ();

			// A "bshclass:" prefix selects a script instead of a Java class. Example: "bshclass:
			// check.bsh" gives script "check.bsh", loaded from the path Fullname resolves for
			// "scripts/check.bsh".
			if (customerPlausiCheckClassName.startsWith ( "bshclass:" )) {

				String script = J.after( customerPlausiCheckClassName, "bshclass:" ).trim();

				return new BshPlausiCheck (new File (Fullname.fullname ("scripts/" + script)));

			} else {

				try {
					// The class is loaded and instantiated reflectively, so it needs an accessible
					// no-argument constructor. Loading and instantiation failures are logged and
					// end in null; a class that is not a CustomerPlausiCheck fails the cast with
					// ClassCastException, which is not caught.
					Class c = Class.forName ( customerPlausiCheckClassName );
					return ( CustomerPlausiCheck ) c.newInstance ();
				} catch ( ClassNotFoundException ex ) {
					logger.fatal ( "Cannot load customer plausi check", ex );
				} catch ( InstantiationException ex ) {
					logger.fatal ( "Cannot load customer plausi check", ex );
				} catch ( IllegalAccessException ex ) {
					logger.fatal ( "Cannot load customer plausi check", ex );
				}

			}

		}

		return null;
	}

	/**
	 * In the given view display all projects that
	 * are being part of the given employees's parent units
	 *
	 * @param employee
	 *        the employee
	 */
	@SuppressWarnings("unchecked")
    public static void showUnitProjects ( Document employee ) {

		// Without an employee nothing is shown.
		if ( employee == null )
			return;

		final Application application = employee.getApplication ();

		final var projectWorkflowConfig = application
				.getComponentOfType ( ProjectWorkflowConfig.class );

		final var closedStates = projectWorkflowConfig.getClosedStates ();

		// Each employee gets a separately named collection, built from the employee's "Employee"
		// value.
		String collectionName = "TTProjects_Of" + employee.stringValue("Employee");

		final Query query = Query.create(false, "Project");
		// Only projects whose ParentProject equals an empty-string value are listed, as the
		// candidates for the "TopProject" field.
		query.add(Query.exp("ParentProject", "=", new Value("")));

		// exclude closed states
		QueryExpression closedExp[] = new QueryExpression[closedStates.size()];

		int expIndex = 0;
		// Same exclusion of closed states as in createJob, always applied here regardless of
		// config.
		for (Iterator iterator = closedStates.iterator(); iterator.hasNext(); ) {

			closedExp[expIndex] = new QueryExpression(Query.exp("Active", "!=",
					(Value) iterator.next()));
			expIndex++;
		}

		query.add(new QueryExpression(true, closedExp));

		// The employee's parent units decide which projects are offered; with none, an info
		// message is shown instead of the dialog.
		var parentUnits = Unit.getParentUnits ( employee, application );
		int max = parentUnits.getDocumentCount ();

		if (max > 0) {
			// One unit gives a single "Unit =" term; several units give one term each, grouped
			// with false like the active-state terms. With three units, exp holds three terms.
			if (max == 1)
				query.add(Query.exp("Unit", "=", new Value(parentUnits.getDocument(0).createDocumentLink())));
			else {
				QueryExpression exp[] = new QueryExpression[max];
				for (int u = 0; u < max; u++) {
					exp[u] = Query.exp("Unit", "=", new Value(parentUnits.getDocument(u).createDocumentLink()));
				}
				query.add(new QueryExpression(false, exp));
			}
			query.setSorting(new DescriptiveSorting(application));
			// The result is stored under the per-employee collection name, which the dialog's
			// Project field reads its choices from.
			CollectionDocument queryResult = application.perform(query);
			application.getCollectionManager().setCollection(collectionName, queryResult.getCollection());
			// Form document for the dialog: the Project link, the SubProjects list, a hidden Init
			// flag that starts as true for the first step, and a hidden link back to the employee.
			Document data = new Document(application);
			data.addValue("Project", new Value(Value.TYPE_DOCUMENT_LINK), false);
			data.setProperty("Project", "AllowedDocumentType", new Value("Project"));
			data.setProperty("Project", "ShowNew", new Value(false));
			data.setProperty("Project", "ShowCopy", new Value(false));
			data.setProperty("Project", "ShowPaste", new Value(false));
			data.setProperty("Project", "ShowGoto", new Value(false));
			data.setProperty("Project", "Collection", new Value(collectionName));
			data.setProperty("Project", "Caption", new Value("TopProject"));
			data.setProperty("Project", "OnConfirm", new Value("actionEvent:OnConfirm_Project"));
			data.addValue("SubProjects", new Value((byte) 7), false);
			data.setProperty("SubProjects", "ShowPaste", new Value(false));
			data.setProperty("SubProjects", "ShowCut", new Value(false));
			data.setProperty("SubProjects", "ShowRemove", new Value(false));
			data.setProperty("SubProjects", "ShowFind", new Value(false));
			data.addValue("Init", new Value(true), false);
			data.setProperty("Init", "Visible", new Value(false));
			data.addValue("Employee", new Value(employee.createDocumentLink()), false);
			data.setProperty("Employee", "Visible", new Value(false));
			String header = application.getCaption("TimeTracker", "Project choice");
			String caption = application.getCaption("TimeTracker", "Please choose one of the top project first<br> and then at least one of it sub projects");
			// The listener runs the dialog as two steps switched by Init: first a top project is
			// chosen and its sub projects are listed, then the selected sub projects become jobs.
			SimpleInputDialog dialog = new SimpleInputDialog("<b>" + header + "</b><BR>" + caption, data, new ExtendedActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) throws Exception {
					View view = (View) e.getSource();
					Document data = view.getDocument();
					Application application = data.getApplication();
					boolean init = data.booleanValue("Init");
					// OK and confirming the Project field are handled alike; any command other
					// than these and Cancel is ignored.
					if ((e.getActionCommand().equals("OK") || e.getActionCommand().equals("OnConfirm_Project"))) {
						if (init) {
							// With no project chosen an error is shown; if the Project field has a
							// Query property that yields no documents, a hint about the empty
							// selection is appended.
							if (data.getValue("Project").isNull()) {
								String emptyList = "";
								Value queryProperty = data.getProperty("Project", "Query");
								String query = queryProperty != null ? queryProperty.stringValue() : null;
								if (query != null) {
									CollectionDocument temp = application.getQueryManager().getQueryResult(
											application, query, true, data);
									if (temp == null || temp.getDocumentCount() < 1) {
										emptyList = "<br><br>" + application.getCaption("Error", "If project selection is empty no project matching your unit has been found");
									}
								}
								view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "At least one project has to be selected") + emptyList, null));
							} else {
								// Project has been chosen
								// => list subprojects
								DocumentLink projectLink = data.documentLinkValue("Project");
								Document project;
								try {
									project = application.load(projectLink);
									if (project != null) {
										var projectUtil = new Project ( project );
										// A project whose access level is below 2 gets others'
										// access raised to 2 and is saved before its sub projects
										// are read.
										if (project.getAccess() < 2 && project.getAccess() < 2) {
											IndividualAccessRights ia = new IndividualAccessRights(project.getAccessRights());
											ia.setOthersAccess((byte) 2);
											project.setAccessRights(ia);
											project.save(true, false);
										}
										// Sub projects are sorted by Description and only those
										// whose Active value is one of the active states are
										// listed; each listed one whose access level is below 2
										// also gets others' access raised to 2 and is saved.
										CollectionDocument subs = projectUtil.getSubprojects ( false, false );
										Sorting sort = new Sorting();
										sort.sort("Description", true);
										subs.sort(sort.getComparator(application));

										ValueList subsList = new ValueList();

										var projectWorkflowConfig = application
												.getComponentOfType (
												ProjectWorkflowConfig.class );
										Collection activeStates = projectWorkflowConfig
												.getActiveStates ();

										for (int s = 0; s < subs.getDocumentCount(); s++) {
											Document sub = subs.getDocument(s);
											// only subprojects in an active state are listed
											if (activeStates.contains (sub.getValue ( "Active" ) ) ) {
												subsList.add(sub);
												if (sub.getAccess() < 2) {
													IndividualAccessRights ia = new IndividualAccessRights(sub.getAccessRights());
													ia.setOthersAccess((byte) 2);
													sub.setAccessRights(ia);
													sub.save(true, false);
												}
											}
										}
										// Locks the chosen project, fills the list, and sets Init
										// to false so the next OK goes to the job-creation step.
										data.setProperty("Project", "Enabled", new Value(false));
										data.setValue("SubProjects", new Value(subsList));
										data.setValue("Init", new Value(false));
										view.setDocument(data);
										view.redisplay();
									}
								} catch (Exception ex) {
									application.log(ex);
								}
							}
						} else {
							// Subprojects have already been listed
							// Check if there are any selected subprojects and create jobs for them
							ValueList subs = data.collectionValue("SubProjects");
							// An empty list returns the dialog to the first step: the Project
							// field is re-enabled and Init is reset to true before the error is
							// shown.
							int max = subs.size();
							if (max < 1) {
								// Chosen project has no subprojects
								data.setProperty("Project", "Enabled", new Value(true));
								data.setValue("Init", new Value(true));
								view.setDocument(data);
								view.redisplay();
								view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Chosen project does not have any sub projects"), null));
								return;
							}
							// Collect the selected subprojects
							ValueList chosenSubs = new ValueList(application);
							for (int s = 0; s < max; s++) {
								// Only entries the user has marked in the list become jobs.
								if (subs.isSelected(s)) {
									chosenSubs.add(subs.get(s));
								}
							}
							if (chosenSubs.size() < 1) {
								// No subproject selected to create a job for
								view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "At least one sub project has to be selected"), null));
							} else {
								// At least one subproject selected to create a job for
								Document employee = data.followLink("Employee");
								// The config is taken from TTConfigAdapter, because the listener
								// has no config of its own.
								TimeTracker config = application.getComponentOfType(TTConfigAdapter.class).getConfig();
								for (int s = 0; s < chosenSubs.size(); s++) {
									Document subProject = application.load(chosenSubs.get(s).documentLinkValue());
									Document newSubJob = createJob(application, config, employee, subProject);
									// createJob returns null when no occupation can be chosen;
									// that sub project is skipped and no job is saved for it.
									if (newSubJob == null) {
										continue;
									}

									// The employee's first skill, when present, overrides the
									// occupation createJob has set.
									if (employee.hasValue("Skills") && ! employee.getValue("Skills").isNull() && employee.collectionValue("Skills").size() > 0) {
										Value firstSkill = employee.collectionValue("Skills").get(0);
										newSubJob.setValue("Occupation", firstSkill);
									}
									// The job's planned begin date is taken from the sub project's
									// ProjectBeginDatePlanning.
									newSubJob.setValue("BeginDatePlanning", subProject.getValue("ProjectBeginDatePlanning"));
									Document skill = newSubJob.followLink("Occupation");
									// Example: sub project "Design" with occupation "Developer"
									// gives the description "Design (Developer)".
									newSubJob.setValue("Description", subProject.stringValue("Description") + " ("+ skill.stringValue("Description") +")");
									newSubJob.save(true, false);
								}
								// The dialog closes only after all selected sub projects have been
								// processed; while nothing is selected it stays open.
								application.close(view);
							}

						}
					} else if (e.getActionCommand().equals("Cancel")) {
						application.close(view);
					}
				}
			});
			application.show(dialog);

		} else {
			// No units
			var view = application.getCurrentView ();
			view.showInfo ( Phrase.notFound (
					Phrase.of (
							Loc.name ( 2, "Unit" ),
							Loc.name ( "Employee" ) ) ) );
		}

	}

	/**
	 * Check whether the time tracked in the month of the given date exceeds
	 * the estimated working time of that month by more than the given limit
	 *
	 * @param base
	 *        the time tracker providing application and employee
	 * @param date
	 *        a date in the month to check
	 * @param maxFlex
	 *        the allowed excess in hours
	 * @return
	 *        a warning message or null if the limit is not exceeded
	 */
	public static LocalizedString warnFlexTimeExcess (
			TimeTrackerBase base,
			DateTime date,
			double maxFlex ) {

		// Returns null unless the month's tracked time exceeds the estimate by more than maxFlex.
		LocalizedString message = null; // may remain null
		final Application application;
		final Document employee;

		application = base.getApplication ();
		employee = base.getEmployee ();

		var pmKernel = application.getComponentOfType ( Projectile.class );


		// Example: date 15 March gives begin 1 March, end 31 March for the datastore filters, and
		// endInclusive 1 April passed to the estimate.
		DateTime begin = new DateTime ( date );
		begin.set ( Calendar.DAY_OF_MONTH, 1 );

		DateTime end = new DateTime ( begin );
		end.add ( Calendar.MONTH, 1 );
		end.add ( Calendar.DATE, -1 );

		DateTime endInclusive = new DateTime ( begin );
		endInclusive.add ( Calendar.MONTH, 1 );


		// Query TimeBits
		double timeSum = 0;

		{

			Query timeBitQuery = Query.create ( false, DocumentType.TIME_BIT );
			// Time bits are joined to their Job so they can be filtered by the job's employee.
			timeBitQuery.add ( "Job", "->", "Job" );
			timeBitQuery
				.add (
					"Job.Employee",
					"=",
					new Value ( employee.createDocumentLink () ) );
			timeBitQuery.add ( "Date", ">=", new Value ( begin ) );
			timeBitQuery.add ( "Date", "<=", new Value ( end ) );
			timeBitQuery.setSpecialProperty ( "SQL_FieldRequired", new Value ( "Duration" ) );

			CollectionDocument tts = application.performQuery ( timeBitQuery );

			// Adds each time bit's "Time" value to the running sum.
			for ( int i = 0; i < tts.getDocumentCount (); i++ ) {
				final Document t = tts.getDocument ( i );
				timeSum += t.doubleValue ( "Time" );
			}
		}

		// Query Worktimes

		{

			Query workingTimes = new Query ();
			workingTimes.setAccessControl ( false );
			workingTimes.setDocumentType ( "WorkingTime" );
			workingTimes.add (
				"Employee",
				"=",
				new Value ( new DocumentLink ( employee ) ) );
			workingTimes.add ( "Date", ">=", new Value ( begin ) );
			workingTimes.add ( "Date", "<=", new Value ( end ) );

			// When project time counts as working time, working times of type PRESENT are left out
			// of the sum.
			if ( pmKernel.getSettings ().getProjectTimeIsWorkingTime () ) {
				workingTimes
					.add (
						Query.exp (
							"Presence",
							"!=",
							new Value (
								WorkingTimeType.PRESENT.toString () ) ) );
			}

			// Exclude Preliminary working times from calculation
			for ( Iterator iterator = WorkingTimeType
				.getAllPreliminary ( true ).iterator (); iterator
					.hasNext (); ) {
				WorkingTimeType type = ( WorkingTimeType ) iterator.next ();
				workingTimes.add ( Query.exp (
						"Presence",
						"!=",
						new Value ( type.toString () ) ) );
			}

			workingTimes.setSpecialProperty (
				"SQL_FieldRequired",
				new Value ( "Duration" ) );

			CollectionDocument wts = application.performQuery ( workingTimes );

			// Working-time durations are added to the same sum as the time bits.
			for ( int w = 0; w < wts.getDocumentCount (); w++ ) {
				final Document wt = wts.getDocument ( w );
				timeSum += wt.doubleValue ( "Duration" );
			}

		}

		// Query Contract, Calc

		final EmployeeContractCache contractsCache =
			EmployeeContractCache
				.getEmployeeContractsCache (
					application.currentTransaction () );
		// A fresh map is passed to each call, so project data cached by getEstimatedWorkingTime is
		// not kept between calls.
		final SortedMap projectsCache = new TreeMap ();

		double estimatedTimeInMonth = 0;
		{
			// If the contract data cannot be read, the error is logged and the estimate stays 0,
			// so the whole tracked sum counts as excess.
			try {
				var empUtil = new Employee (employee);
				estimatedTimeInMonth = 
						empUtil.getEstimatedWorkingTime (
							begin,
							endInclusive,
							contractsCache,
							projectsCache
						);
			} catch ( DatastoreException ex ) {
				application.log ( ex );
			}
		}

		// Compare Time Tracked with Working Time
		double diff = timeSum - estimatedTimeInMonth;


		// Compared with a tolerance of 0.05 hours. Example: tracked 180, estimated 168, maxFlex 10
		// gives diff 12, which is above 10, so a warning is built.
		if ( MathUtils
				.greater ( diff, maxFlex, 0.05 ) ) {
			// The month number read from the date is used as the caption key under "Value.Month".
			String month = application.getCaption ( "Value.Month", ""
					+ date.get ( Calendar.MONTH ) );
			String year = date.get ( Calendar.YEAR ) + "";

			// Display warning

			message = new LocalizedString (
				"TimeTracker",
				"Time tracked in month $0 exceeds limit of $1h by $2h",
				month + " " + year,
				StringUtils
					.formatDuration (
						maxFlex,
						2,
						DurationDisplayStyle.CLASSIC ),
				StringUtils.formatDuration (
						diff,
						2,
						DurationDisplayStyle.CLASSIC ) );

		}

		// Null means no warning is needed.
		return message;
	}

}
