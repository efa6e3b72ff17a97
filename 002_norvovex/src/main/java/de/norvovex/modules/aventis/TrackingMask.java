/*
 * Builds a monthly forecast mask for the jobs of one top-level project and writes the entered
 * values back as estimation records. Constructing the view immediately opens a chooser that lists
 * the active root projects managed by the current user. Confirming that chooser calls createTable,
 * which groups the project's jobs by sub-project and skill and lays out one editable row per
 * group. The instance fields restArray and commentArray keep each row's starting values, so
 * isDataChanged and saveData can tell whether anything was edited. Saving calls setState per row,
 * first creating a job for rows that have none.
 */
package de.norvovex.modules.aventis;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One instance first serves as the project chooser and then as the table view, because createTable
 * replaces the document the chooser used.
 */
public class TrackingMask extends BasicView {

    /**
     * Chooser and table share this application; createTable uses the project's application
     * instead, while createContainer and the queries use this field.
     */
    protected Application application;
    /**
     * Form document of the table: a Date field plus one field per column and row, named column
     * name, underscore, row index, for example Budget_3.
     */
    protected Document dialogData;

    /**
     * Base names of the per-row fields; the header label of each column gets the same name
     * followed by a space.
     */
    private final String COLUMN_0 = "Job";
    private final String COLUMN_1 = "Topproject";
    private final String COLUMN_2 = "SubProject";
    private final String COLUMN_3 = "Skill";
    private final String COLUMN_4 = "Budget";
    private final String COLUMN_5 = "ActualTime";
    private final String COLUMN_6 = "LatestEstimationDate";
    private final String COLUMN_7 = "LastForecast";
    private final String COLUMN_8 = "TimeToCompletion";
    private final String COLUMN_9 = "NewForecast";
    private final String COLUMN_10 = "Comment";

    /**
     * Base names of the blank spacer cells that follow the top-project and sub-project columns.
     */
    private final String SPACE_1 = "S2";
    private final String SPACE_2 = "S3";

    /**
     * Time to completion first shown in each row, indexed by row index; isDataChanged and saveData
     * compare the edited values with it. Sized to the number of groups, it is filled only for rows
     * that reach the write in createTable.
     */
    private Value[] restArray;
    /**
     * Comment first shown in each row, indexed like restArray.
     */
    private Value[] commentArray;

    public TrackingMask( Application app ) {
	super( app );

	application = app;
	// Called from the constructor, so creating this view opens the chooser at once; the table
	// appears only after a project is confirmed.
	showProjectChoice();
    }

    /**
     * Shows a dialog to choose one of the active top projects of the current project manager.
     */
    public void showProjectChoice() {
	// The Projectile component supplies the logged-in user whose projects are offered.
	Projectile pm = application.getComponentOfType( Projectile.class );

	// Replaces the view's document with an empty one that only carries the Project chooser field
	// built below.
	setDocument( new Document( application ) );
	setName( application.getCaption( "Document", "ReportSkillEstimates" ) );

	setCaption( application.getCaption( "Warning", "Please select a project" ) );
	redisplay();
	clear();

	// The user document is needed twice: as the link that must appear in ProjectManagers, and for
	// its Employee value in the collection name.
	Document user = pm.getUser();
	// Filter for projects of given project manager
	DocumentLink pmLink = user.createDocumentLink();
	// Matches only projects that list this user as a manager, have an empty ParentProject (root
	// projects) and are marked Active.
	Query q = new Query();
	q.setDocumentType( "Project" );
	q.add( Query.exp( "ProjectManagers", "contains", new Value( pmLink ) ) );
	q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
	q.add( Query.exp( "Active", "=", new Value( "Active" ) ) );
	CollectionDocument projects = application.performQuery( q );

	ValueList values = new ValueListImpl( application );
	// The collection name includes the employee value so each user's list is stored under its own
	// name.
	String customCollectionName = "Project_of_" + user.stringValue( "Employee" );

	for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
	    Document project = projects.getDocument( i );
	    Value pValue = new Value( project.createDocumentLink() );
	    values.add( pValue );
	}

	// Sorts the links so the chooser lists the projects in the order the application defines for
	// these values.
	values.sort( application );

	// Registers the list under the name that the Collection property below refers to; it must be
	// set before the dialog uses the field.
	application.getCollectionManager().setCollection( customCollectionName, values );

	/*
	 * Adds a field of the type document.
	 */
	document.addValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ), false );

	/*
	 * Tells the Project field to not allow the creation of new projects.
	 */
	document.setProperty( "Project", "ShowNew", new Value( false ) );

	/*
	 * Tells the same field to allow only other documents of the type "Project" to be entered.
	 */
	document.setProperty( "Project", "AllowedDocumentType", new Value( "Project" ) );

	/*
	 * Tells the same field to only allow values that are in the collection created above.
	 */
	document.setProperty( "Project", "Collection", new Value( customCollectionName ) );

	/*
	 * Retrieves two multi-language strings.
	 */
	String caption = application.getCaption( "Document", "ReportSkillEstimates" );

	String text = application.getCaption( "Warning", "Please select a project" );

	/*
	 * Creates a simple dialog box with a caption consisting of the strings retrieved above (bold
	 * text), and one document view component for the document defined above.
	 */
	SimpleInputDialog sdi = new SimpleInputDialog( "<STRONG>" + caption + "</STRONG><BR>" + text, document,
	new ExtendedActionListener() {

	    // Handles the chooser's buttons: OK with a project builds the table, OK without one shows
	    // a warning, and any other command closes the chooser.
	    public void actionPerformed( java.awt.event.ActionEvent e ) throws Exception {

		/*
		 * This is a dialog, so the view is taken from e.getSource().
		 */
		View view = (View) e.getSource();
		Document data = view.getDocument();
		if ( e.getActionCommand().equals( "OK" ) ) {
		    // An empty selection leaves the dialog open with a warning, so the user can pick
		    // again.
		    if ( data.getValue( "Project" ).isNull() ) {
			view.showDialog( new ViewDialog( (byte) 1,
			application.getCaption( "Warning", "Please select a project" ), null ) );
		    } else {
			// Follows the link without access control; the result replaces this view's content via
			// createTable.
			createTable( data.followLink( "Project", false ) );
		    }
		}

		else {
		    application.close( view );
		}

	    }
	} );

	// Shows the chooser; the table is built later, only from the listener above.
	application.show( sdi );

    }

    /**
     * Builds the estimation table for the jobs of the given project.
     */
    public void createTable( Document project ) {
	// Uses the application of the chosen project, which shadows the field for the rest of this
	// method.
	Application application = project.getApplication();

	setDocument( new Document( application ) );
	// Keeps the fresh document in dialogData; all field definitions below go into it.
	dialogData = getDocument( true );

	clear();

	// Clears messages left from an earlier save attempt when the table is rebuilt.
	if ( getLogView() != null ) {
	    getLogView().clear();
	}
	ViewComponent vc;

	// c is the grid column and r the grid row; the layout starts at column 2 and row 0.
	int c = 2;
	int r = 0;

	String S1 = "<b>";
	String S2 = "</b>  ";

	// List header
	int listHeaderColor = application.getSystemProperty( "ListHeader" ).intValue();

	// Title
	setCaption( application.getCaption( "Menu", "Tracking Mask" ) );

	// add date field: last day of the previous month
	DateTime now = application.getLocalTime().now();
	// Moving to day 1 and then back one day gives the last day of the month before, for example
	// from the 17th of a month to the final day of the previous month; this cutoff is shown and
	// used for actual time.
	now.set( Calendar.DAY_OF_MONTH, 1 );
	now.add( Calendar.DAY_OF_MONTH, -1 );
	dialogData.addValue( "Date", new Value( Value.TYPE_DATE ), false );
	dialogData.setValue( "Date", new Value( now ) );
	// The date is shown but cannot be edited, so every estimate saved from this mask uses the
	// computed month end.
	dialogData.setProperty( "Date", "Enabled", new Value( "0" ) );
	// The label takes column 2; the extra increment below skips column 3, so the Date field sits
	// at column 4.
	vc = createViewComponent( (byte) 1, "DateLabel", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Document", "Date" ) + ": " + S2 );
	c++;
	vc = createViewComponent( (byte) 3, "Date", c++, r, 1, 1 );
	( (FieldComponent) vc ).setCaption( S1 + now.getDateString() + " " + S2 );

	// Two blank labels at column 5 fill rows 0 and 1, leaving the grid to the header in row 3.
	vc = createViewComponent( (byte) 1, "X0", c, r++, 1, 1 );
	( (LabelComponent) vc ).setCaption( " " );
	install( vc );
	vc = createViewComponent( (byte) 1, "X1", c, r++, 1, 1 );
	( (LabelComponent) vc ).setCaption( " " );
	install( vc );

	// Header row 3 holds eleven captions from column 2 to 12, in the same order as the data cells
	// of each row.
	c = 2;
	r = 3;

	// column captions
	vc = createViewComponent( (byte) 1, COLUMN_1 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_1 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, SPACE_1 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( " " );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_2 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_2 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, SPACE_2 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( " " );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_3 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_3 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_4 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_4 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_5 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_5 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_6 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_6 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_7 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_7 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_8 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_8 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_9 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_9 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	vc = createViewComponent( (byte) 1, COLUMN_10 + " ", c++, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( S1 + application.getCaption( "Application", COLUMN_10 ) + S2 );
	vc.setBackgroundColor( listHeaderColor );

	// FORM VALUES
	r += 2;

	// A TreeMap keeps the groups sorted by key, so rows come out ordered by project description,
	// then project value, then skill.
	SortedMap<String, Document> skillMap = new TreeMap<String, Document>();

	// Project wraps the chosen project to obtain its job collection; each entry is a link to a
	// job.
	Project projectUtil = new Project( project );

	ValueList jobs = projectUtil.getJobs( true, false ).getCollection();

	if ( jobs.size() > 0 ) {

	    for ( int i = 0; i < jobs.size(); i++ ) {
		Document job = null;

		// Job link without access control for getting the project
		DocumentLink jobLink = jobs.get( i ).documentLinkValue();
		// The link is read without access control so the job and its project can be loaded even
		// when the current user may not see them.
		jobLink.setAccessControl( false );
		try {

		    job = application.getDocument( jobLink );

		    // Jobs without an Occupation are skipped, since the skill is part of the group key.
		    if ( job != null && !job.getValue( "Occupation" ).isNull() ) {

			Document containingProject = null;

			if ( !job.getValue( "Project" ).isNull() ) {
			    containingProject = job.followLink( "Project", false );
			}

			// Jobs without a Project link are also skipped; they never add a row.
			if ( containingProject != null ) {
			    // The key joins description, project value and skill with separators, for example
			    // description Build, project P-10 and skill DEV give ###Build###P-10###DEV. If the
			    // skill lookup fails, Java string concatenation appends null.
			    String key = "###" + containingProject.stringValue( "Description" ) + "###"
			    + containingProject.stringValue( "Project" ) + "###";

			    // Add skill
			    String skill = null;
			    try {
				skill = Links.getFirstKey( application, job.documentLinkValue( "Occupation" ) );
			    } catch ( DataNotFoundException e ) {
				application.log( e );
			    }

			    key += skill;

			    Document containerOfJobsWithSameSkill = null;
			    // The first job with a key gets a fresh container; later jobs with the same key
			    // add to that container.
			    if ( !skillMap.containsKey( key ) ) {
				containerOfJobsWithSameSkill = createContainer();
			    } else {
				containerOfJobsWithSameSkill = skillMap.get( key );
			    }

			    // add job link
			    containerOfJobsWithSameSkill.setValue( "Project", job.getValue( "Project" ) );
			    // Project and Occupation come from the job and are equal for all jobs of a group;
			    // TopProject comes from the chosen project, not from the job.
			    containerOfJobsWithSameSkill.setValue( "Occupation", job.getValue( "Occupation" ) );
			    containerOfJobsWithSameSkill.setValue( "TopProject", project.getValue( "TopProject" ) );

			    Document employee = null;
			    try {
				employee = job.followLink( "Employee", false );
				// Only jobs whose employee has Status Abstract can become the main job and add to
				// the budget; other jobs only make sure the row exists.
				if ( employee != null && !employee.getValue( "Status" ).isNull()
				&& employee.stringValue( "Status" ).equals( "Abstract" ) ) {

				    // The first abstract job found becomes the main job; a later one replaces it
				    // only when its number is lower.
				    if ( containerOfJobsWithSameSkill.getValue( "MainJob" ).isNull() ) {
					containerOfJobsWithSameSkill.setValue( "MainJob", job.createDocumentLink() );
				    }

				    else {
					Document tempJob = containerOfJobsWithSameSkill.followLink( "MainJob", false );

					if ( tempJob != null ) {

					    // The number is the text after the first dash in the Job value, for
					    // example J-5 gives 5; without a dash it counts as 0. An existing J-5
					    // against a new J-2 makes J-2 the main job.
					    int indexOld = 0;
					    String oldstr = tempJob.stringValue( "Job" );
					    if ( oldstr.indexOf( "-" ) > -1 ) {
						indexOld = new Value( oldstr.substring( oldstr.indexOf( "-" ) + 1 ) ).intValue();
					    }

					    int indexNew = 0;
					    String newStr = job.stringValue( "Job" );
					    if ( newStr.indexOf( "-" ) > -1 ) {
						indexNew = new Value( newStr.substring( newStr.indexOf( "-" ) + 1 ) ).intValue();
					    }

					    if ( indexNew < indexOld ) {
						containerOfJobsWithSameSkill.setValue( "MainJob", job.createDocumentLink() );
					    }

					}
				    }
				    // Budget of the group: the sum of EstimatedTime over its abstract jobs, for
				    // example 10 and 15 give 25.
				    containerOfJobsWithSameSkill.setValue(
				    "EstimatedTime",
				    containerOfJobsWithSameSkill.doubleValue( "EstimatedTime" )
				    + job.doubleValue( "EstimatedTime" ) );
				}

			    } catch ( DatastoreException e1 ) {
				application.log( e1 );
			    } catch ( AccessException e ) {
			    }
			    // The container is stored even when reading the employee failed, so the group
			    // still gets a row.
			    skillMap.put( key, containerOfJobsWithSameSkill );
			}
		    }

		} catch ( DataNotFoundException e ) {
		    application.log( e );
		} catch ( AccessException e ) {

		}

	    }
	}

	int rowIndex = 0;

	// Shading
	boolean shaded = true;

	// One row per group; rows skipped below leave their slots in restArray and commentArray
	// unfilled.
	int rowCount = skillMap.size();
	restArray = new Value[rowCount];
	commentArray = new Value[rowCount];

	for ( String key : skillMap.keySet() ) {
	    Document rowValues = skillMap.get( key );

	    Document mainJobDoc = null;
	    try {
		if ( !rowValues.getValue( "MainJob" ).isNull() ) {
		    // A group with no abstract job has no main job; its row is shown with an empty Job
		    // field and saveData creates a job for it.
		    mainJobDoc = rowValues.followLink( "MainJob" );
		}
	    } catch ( Exception e ) {
		application.log( e );
		// If the main job cannot be loaded the row is dropped; r, rowIndex and the shading are not
		// advanced.
		continue;
	    }

	    // The flag flips before each row, so the first row gets Shaded1, the second Shaded2, and
	    // so on in turn.
	    shaded = !shaded;
	    int shadeColor = application.getSystemProperty( "Shaded1" ).intValue();
	    if ( shaded ) {
		shadeColor = application.getSystemProperty( "Shaded2" ).intValue();
	    }

	    try {
		c = 2;

		// Project
		Value projectValue = rowValues.getValue( "Project" );

		// Skill JOB
		Value skillValue = rowValues.getValue( "Occupation" );

		// Defaults used when there is no main job: remaining time 0, no estimate date, empty
		// comment.
		DateTime latestEstimateDate = null;
		double trackedTimeOfpreviousEstimation = 0;
		double currentTrackedTime = 0;
		double rest = 0;
		String comment = "";

		// get latest date
		if ( null != mainJobDoc ) {
		    // The latest estimate supplies the remaining time, its date and its note; without one
		    // the main job's EstimatedTime counts as remaining time.
		    Document latestEstimate = getLatestEstimate( mainJobDoc );

		    if ( latestEstimate != null ) {

			rest = latestEstimate.doubleValue( "TimeToCompletion" );
			latestEstimateDate = latestEstimate.dateValue( "Date" );
			if ( latestEstimate.hasValue( "Note" ) ) {
			    comment = latestEstimate.stringValue( "Note" );
			}

		    } else {
			rest = mainJobDoc.doubleValue( "EstimatedTime" );
		    }
		}

		// Actual time
		currentTrackedTime = getTrackedTime( projectValue, skillValue, now );
		// Actual time is summed up to the month end; a second sum up to the latest estimate date
		// gives the time already tracked when that forecast was made.
		if ( latestEstimateDate != null ) {
		    trackedTimeOfpreviousEstimation = getTrackedTime( projectValue, skillValue, latestEstimateDate );
		}

		// The previous forecast is the time tracked by then plus the remaining time estimated
		// then: 20 hours tracked and 10 remaining give 30.
		double lastForecast = trackedTimeOfpreviousEstimation + rest;

		// The Job field stays empty when there is no main job; saveData uses that to choose
		// between updating and creating a job.
		dialogData.addValue( COLUMN_0 + "_" + rowIndex, new Value( Value.TYPE_DOCUMENT_LINK ), false );
		if ( null != mainJobDoc ) {
		    dialogData.setValue( COLUMN_0 + "_" + rowIndex, mainJobDoc.createDocumentLink() );
		}

		// Topproject
		dialogData.addValue( COLUMN_1 + "_" + rowIndex, new Value( Value.TYPE_DOCUMENT_LINK ), false );
		// Display-only columns get Enabled false; only time to completion and comment are
		// editable.
		dialogData.setValue( COLUMN_1 + "_" + rowIndex, rowValues.getValue( "TopProject" ) );
		dialogData.setProperty( COLUMN_1 + "_" + rowIndex, "Enabled", new Value( false ) );
		// The grid column advances with each cell, so the cells fill columns 2 to 12 like the
		// header.
		vc = createViewComponent( (byte) 3, COLUMN_1 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// separator
		dialogData.addValue( SPACE_1 + "_" + rowIndex, new Value( Value.TYPE_STRING ), false );
		dialogData.setValue( SPACE_1 + "_" + rowIndex, "  " );
		vc = createViewComponent( (byte) 1, SPACE_1 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Subproject
		dialogData.addValue( COLUMN_2 + "_" + rowIndex, new Value( Value.TYPE_DOCUMENT_LINK ), false );
		dialogData.setValue( COLUMN_2 + "_" + rowIndex, projectValue );
		dialogData.setProperty( COLUMN_2 + "_" + rowIndex, "Enabled", new Value( false ) );
		vc = createViewComponent( (byte) 3, COLUMN_2 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// separator
		dialogData.addValue( SPACE_2 + "_" + rowIndex, new Value( Value.TYPE_STRING ), false );
		dialogData.setValue( SPACE_2 + "_" + rowIndex, "  " );
		vc = createViewComponent( (byte) 1, SPACE_2 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Skill
		dialogData.addValue( COLUMN_3 + "_" + rowIndex, new Value( Value.TYPE_DOCUMENT_LINK ), false );
		dialogData.setValue( COLUMN_3 + "_" + rowIndex, skillValue );
		dialogData.setProperty( COLUMN_3 + "_" + rowIndex, "Enabled", new Value( false ) );
		vc = createViewComponent( (byte) 3, COLUMN_3 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Budget ==estimated time
		dialogData.addValue( COLUMN_4 + "_" + rowIndex, new Value( Value.TYPE_DOUBLE ), false );
		// Budget shows the group's summed EstimatedTime; the duration properties apply to every
		// time column.
		dialogData.setValue( COLUMN_4 + "_" + rowIndex, rowValues.getValue( "EstimatedTime" ) );
		dialogData.setProperty( COLUMN_4 + "_" + rowIndex, "Enabled", new Value( false ) );
		dialogData.setProperty( COLUMN_4 + "_" + rowIndex, "SubType", new Value( "DURATION" ) );
		dialogData.setProperty( COLUMN_4 + "_" + rowIndex, "ShowDays", new Value( "0" ) );
		vc = createViewComponent( (byte) 3, COLUMN_4 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Actual time
		dialogData.addValue( COLUMN_5 + "_" + rowIndex, new Value( Value.TYPE_DOUBLE ), false );
		dialogData.setValue( COLUMN_5 + "_" + rowIndex, currentTrackedTime );
		dialogData.setProperty( COLUMN_5 + "_" + rowIndex, "Enabled", new Value( false ) );
		dialogData.setProperty( COLUMN_5 + "_" + rowIndex, "SubType", new Value( "DURATION" ) );
		dialogData.setProperty( COLUMN_5 + "_" + rowIndex, "ShowDays", new Value( "0" ) );
		vc = createViewComponent( (byte) 3, COLUMN_5 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Latest estimation date
		dialogData.addValue( COLUMN_6 + "_" + rowIndex, new Value( Value.TYPE_DATE ), false );
		// Without an earlier estimate the date cell stays empty.
		if ( latestEstimateDate != null ) {
		    dialogData.setValue( COLUMN_6 + "_" + rowIndex, latestEstimateDate );
		}
		dialogData.setProperty( COLUMN_6 + "_" + rowIndex, "Enabled", new Value( false ) );
		vc = createViewComponent( (byte) 3, COLUMN_6 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Last forecast
		dialogData.addValue( COLUMN_7 + "_" + rowIndex, new Value( Value.TYPE_DOUBLE ), false );
		dialogData.setValue( COLUMN_7 + "_" + rowIndex, lastForecast );
		dialogData.setProperty( COLUMN_7 + "_" + rowIndex, "Enabled", new Value( false ) );
		dialogData.setProperty( COLUMN_7 + "_" + rowIndex, "SubType", new Value( "DURATION" ) );
		dialogData.setProperty( COLUMN_7 + "_" + rowIndex, "ShowDays", new Value( "0" ) );
		vc = createViewComponent( (byte) 3, COLUMN_7 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Time to completion
		dialogData.addValue( COLUMN_8 + "_" + rowIndex, new Value( Value.TYPE_DOUBLE ), false );
		// Proposed remaining time is the last forecast minus the actual time, floored at zero: 30
		// minus 26 gives 4, while 30 minus 35 gives 0 instead of -5.
		double newRest = lastForecast - currentTrackedTime;
		if ( newRest < 0 ) {
		    newRest = 0;
		}
		dialogData.setValue( COLUMN_8 + "_" + rowIndex, newRest );
		// Editable; recalculateData and saveData read this field per row.
		dialogData.setProperty( COLUMN_8 + "_" + rowIndex, "Enabled", new Value( true ) );
		dialogData.setProperty( COLUMN_8 + "_" + rowIndex, "SubType", new Value( "DURATION" ) );
		dialogData.setProperty( COLUMN_8 + "_" + rowIndex, "ShowDays", new Value( "0" ) );
		vc = createViewComponent( (byte) 3, COLUMN_8 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Stored so that a later save can tell whether the user changed this value.
		restArray[rowIndex] = new Value( newRest );

		// New forecast
		dialogData.addValue( COLUMN_9 + "_" + rowIndex, new Value( Value.TYPE_DOUBLE ), false );
		// New forecast starts empty; recalculateData fills it.
		dialogData.setValue( COLUMN_9 + "_" + rowIndex, new Value( Value.TYPE_DOUBLE ) );
		dialogData.setProperty( COLUMN_9 + "_" + rowIndex, "Enabled", new Value( false ) );
		dialogData.setProperty( COLUMN_9 + "_" + rowIndex, "SubType", new Value( "DURATION" ) );
		dialogData.setProperty( COLUMN_9 + "_" + rowIndex, "ShowDays", new Value( "0" ) );
		vc = createViewComponent( (byte) 3, COLUMN_9 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Comment
		dialogData.addValue( COLUMN_10 + "_" + rowIndex, new Value( Value.TYPE_STRING ), false );
		dialogData.setValue( COLUMN_10 + "_" + rowIndex, comment );
		// The comment is editable in a three-line text area, 30 columns wide, and starts from the
		// latest estimate's note.
		dialogData.setProperty( COLUMN_10 + "_" + rowIndex, "Enabled", new Value( true ) );
		dialogData.setProperty( COLUMN_10 + "_" + rowIndex, "TextColumns", new Value( 30 ) );
		dialogData.setProperty( COLUMN_10 + "_" + rowIndex, "TextRows", new Value( 3 ) );
		vc = createViewComponent( (byte) 3, COLUMN_10 + "_" + rowIndex, c++, r, 1, 1 );
		vc.setBackgroundColor( shadeColor );

		// Baseline for comparing the comment when saving.
		commentArray[rowIndex] = new Value( comment );

	    } catch ( DuplicateValueException e ) {

	    }
	    // The grid row and row index move on even when a field could not be added, so field names
	    // stay aligned with the grid rows.
	    r++;
	    ++rowIndex;
	}

	// Uses the column where the last data row ended (13 after a full row) to place a blank spacer
	// row above the buttons.
	vc = createViewComponent( (byte) 1, "X2", c, r++, 1, 1 );
	( (LabelComponent) vc ).setCaption( " " );
	install( vc );

	// first button
	vc = createViewComponent( (byte) 2, "Recalculate", 2, r, 1, 1 );

	( (LabelComponent) vc ).setCaption( application.getCaption( "Application", "Recalculate forecast" ) );
	( (ButtonComponent) vc ).setOnAction( "actionEvent:Recalculate" );
	// The buttons share one row at columns 2, 4 and 7; their action strings supply the commands
	// the listener below handles.
	install( vc );

	// second button
	vc = createViewComponent( (byte) 2, "Confirm", 4, r, 1, 1 );

	( (LabelComponent) vc ).setCaption( application.getCaption( "Application", "Confirm and save" ) );
	( (ButtonComponent) vc ).setOnAction( "actionEvent:Confirm" );
	install( vc );

	// third button
	vc = createViewComponent( (byte) 2, "Cancel", 7, r, 1, 1 );
	( (LabelComponent) vc ).setCaption( application.getCaption( "Application", "Cancel" ) );
	( (ButtonComponent) vc ).setOnAction( "actionEvent:Cancel" );
	install( vc );

	// One listener serves the three buttons and both answers of the save-anyway question that
	// saveData may show.
	setActionListener( new ExtendedActionListener() {

	    public void actionPerformed( java.awt.event.ActionEvent e ) throws Exception {

		View view = (View) e.getSource();
		Document data = view.getDocument();

		// The fixed month-end date is read from the form so every save uses it.
		DateTime date = data.dateValue( "Date" );

		if ( e.getActionCommand().equals( "Recalculate" ) ) {
		    recalculateData( view, data );
		} else if ( e.getActionCommand().equals( "Confirm" ) ) {
		    saveData( view, data, date, false );
		} else if ( e.getActionCommand().equals( "Cancel" ) ) {
		    view.getApplication().close( view );
		} else if ( e.getActionCommand().equals( "SaveUnchangedYes" ) ) {
		    // Yes to saving unchanged data repeats the save with the changed flag forced on.
		    saveData( view, data, date, true );
		} else if ( e.getActionCommand().equals( "SaveUnchangedNo" ) ) {
		    // No to that question only recalculates and leaves the mask open.
		    recalculateData( view, data );
		}

	    }
	} );

	// Shows the table in place of the chooser and redraws it with the new fields.
	application.show( this );
	redisplay();
    }

    /**
     * Creates empty container for job overview
     */
    private Document createContainer() {

	// The container holds the group data that createTable reads back by these field names.
	Document container = new Document( application );
	// Duplicate names cannot arise in a new document with these seven distinct names, so the
	// exception is ignored.
	try {
	    container.addValue( "MainJob", new Value( Value.TYPE_DOCUMENT_LINK ), false );
	    container.addValue( "TopProject", new Value( Value.TYPE_DOCUMENT_LINK ), false );
	    container.addValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ), false );
	    container.addValue( "Occupation", new Value( Value.TYPE_DOCUMENT_LINK ), false );
	    container.addValue( "EstimatedTime", new Value( Value.TYPE_DOUBLE ), false );
	    container.addValue( "Rest", new Value( Value.TYPE_DOUBLE ), false );
	    container.addValue( "Date", new Value( Value.TYPE_DATE ), false );
	} catch ( DuplicateValueException e ) {

	}

	return container;
    }

    /**
     * Returns the most recent estimate of the job that has a time to completion, or null.
     */
    private Document getLatestEstimate( Document job ) {
	// Returns null when the job has no matching estimate.
	Document latestEst = null;

	Query query = new Query();
	// Access control is off so estimates of other users' jobs are found too.
	query.setAccessControl( false );
	query.setDocumentType( DocumentType.ESTIMATION );
	// With newest first and at most one result, the single returned document is the latest
	// estimate.
	query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
	query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );

	query.add( Query.exp( "TimeToCompletion", "!=", new Value( Value.TYPE_DOUBLE ) ) );

	// Descending by date, so the newest estimate comes first.
	query.sort( "Date", false );

	CollectionDocument result = application.perform( query );
	if ( result.getDocumentCount() > 0 ) {
	    latestEst = result.getDocument( 0 );
	}

	return latestEst;
    }

    /**
     * Sums up the tracked time for the project and skill up to the given date.
     */
    private double getTrackedTime( Value project, Value occupation, DateTime date ) {
	// Returns 0 when no tracked entries match.
	double time = 0;

	Query query = new Query();
	// Access control is off so time tracked by any employee counts.
	query.setAccessControl( false );
	query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
	// Joins each tracked entry to its job, so the project and occupation of the job can be
	// matched.
	query.add( Query.exp( DocumentType.TIME_TRACKING + ".Job", "->", "Job" ) );
	query.add( Query.exp( "Job" + ".Project", "=", project ) );
	query.add( Query.exp( "Job" + ".Occupation", "=", occupation ) );

	// Inclusive limit: entries on the given date count too.
	query.add( Query.exp( "Date", "<=", new Value( date ) ) );

	CollectionDocument result = application.perform( query );

	// Adds up the Time value of every matching entry.
	for ( int t = 0; t < result.getDocumentCount(); t++ ) {
	    Document tempResult = result.getDocument( t );
	    time += tempResult.doubleValue( "Time" );
	}
	return time;
    }

    /**
     * Updates the new forecast of each row from actual time and time to completion.
     */
    private void recalculateData( View view, Document data ) {

	// Works field by field; only TimeToCompletion_n fields start with that prefix, so each row is
	// handled once.
	for ( int i = 0; i < data.size(); i++ ) {

	    String field = data.getField( i ).getName();

	    if ( field.startsWith( COLUMN_8 ) ) {

		// Cuts the prefix and underscore to get the row index: TimeToCompletion_12 gives 12.
		String indexText = field.substring( COLUMN_8.length() + 1 );
		int index = new Value( indexText ).intValue();

		// Rows whose time to completion was cleared are left unchanged.
		if ( !data.getValue( field ).isNull() ) {

		    double rest = data.doubleValue( field );
		    if ( data.hasValue( COLUMN_5 + "_" + index ) ) {
			// New forecast is actual time plus remaining time: 26 plus 4 gives 30.
			double newForecast = data.doubleValue( COLUMN_5 + "_" + index ) + rest;

			if ( data.hasValue( COLUMN_9 + "_" + index ) ) {
			    data.setValue( COLUMN_9 + "_" + index, newForecast );
			}

			// color if exceeding budget
			if ( data.hasValue( COLUMN_4 + "_" + index ) ) {
			    double estimatedTime = data.doubleValue( COLUMN_4 + "_" + index );
			    // A forecast above the budget is marked red: 30 against a budget of 25 turns the
			    // cell red.
			    if ( newForecast > estimatedTime ) {
				data.setProperty( COLUMN_9 + "_" + index, "Style", "color: red" );
			    }
			}
		    }

		}

	    }
	}
	// Redraw so the new forecasts and colours become visible.
	view.redisplay();

    }

    /**
     * Stores the estimates of all rows, creating jobs for rows without a main job.
     */
    private void saveData( View view, Document data, DateTime date, boolean dataUnchanged ) {
	// Collects messages about created jobs or missing abstract employees; they are shown at the
	// end instead of closing.
	Log log = new Log();

	// The flag is true when the caller forces the save (the Yes answer) or isDataChanged finds an
	// edit; when false the loop is skipped and the save-anyway question is asked.
	boolean unchanged = dataUnchanged || isDataChanged( data );

	// Each TimeToCompletion_n field gives the row index for the other fields of the same row.
	for ( int i = 0; unchanged && i < data.size(); i++ ) {

	    String field = data.getField( i ).getName();

	    if ( field.startsWith( COLUMN_8 ) ) {

		String indexText = field.substring( COLUMN_8.length() + 1 );
		int index = new Value( indexText ).intValue();

		if ( !data.getValue( field ).isNull() ) {

		    double rest = data.doubleValue( field );
		    double actualTime = 0;
		    Value comment = null;

		    // An empty comment stays null, and setState then leaves the estimate's note as it is.
		    if ( data.hasValue( COLUMN_10 + "_" + index ) && !data.getValue( COLUMN_10 + "_" + index ).isNull() ) {
			comment = data.getValue( COLUMN_10 + "_" + index );
		    }

		    if ( restArray[index].doubleValue() != rest ) {
			unchanged = true;
		    }

		    if ( !commentArray[index].compareTo( (byte) 0, comment ) ) {
			unchanged = true;
		    }

		    // Rows without an actual time field are not saved.
		    if ( data.hasValue( COLUMN_5 + "_" + index ) ) {
			actualTime = data.doubleValue( COLUMN_5 + "_" + index );

			double state = 0;
			if ( actualTime + rest != 0 ) {
			    // State is the percentage done, rounded to two places: 26 actual and 4 remaining
			    // give 26/30*100, which is 86.67. When both are 0 the state stays 0 and no
			    // division occurs.
			    state = Value.round( actualTime / ( actualTime + rest ) * 100, 2 );
			}

			// A row with a main job updates that job's estimate; a row without one first needs a
			// new job.
			if ( data.hasValue( COLUMN_0 + "_" + index ) ) {

			    // Existing job
			    if ( !data.getValue( COLUMN_0 + "_" + index ).isNull() ) {

				// Set new state
				try {
				    // Loads the job without access control; load or access failures skip only this
				    // row.
				    Document dbJob = data.followLink( COLUMN_0 + "_" + index, false );
				    setState( application, dbJob, date, state, rest, comment );
				} catch ( DatastoreException e ) {
				    application.log( e );

				} catch ( AccessException e ) {

				}
			    }

			    // create new job
			    else {
				// A new job needs both the skill and the sub-project link of the row; otherwise
				// the row is not saved.
				DocumentLink occLink = null;
				DocumentLink projLink = null;

				if ( data.hasValue( COLUMN_3 + "_" + index ) && !data.getValue( COLUMN_3 + "_" + index ).isNull() ) {
				    occLink = data.documentLinkValue( COLUMN_3 + "_" + index );
				}

				if ( data.hasValue( COLUMN_2 + "_" + index )
				&& !data.getValue( COLUMN_2 + "_" + index ).isNull() ) {
				    projLink = data.documentLinkValue( COLUMN_2 + "_" + index );
				}

				// The new job is assigned to the first abstract employee whose Skills contain the
				// row's skill.
				if ( occLink != null && projLink != null ) {

				    // abstract employee with same qualification
				    Document employeAbstract = null;
				    Query q = null;
				    q = new Query();
				    q.setAccessControl( false );
				    q.setDocumentType( "Employee" );
				    q.add( Query.exp( "Status", "=", new Value( "Abstract" ) ) );
				    q.add( Query.exp( "Skills", "contains", new Value( occLink ) ) );
				    CollectionDocument result = application.performQuery( q );
				    if ( result.getDocumentCount() > 0 ) {
					employeAbstract = result.getDocument( 0 );

					// create new job
					Document newJob = application.create( "Job" );
					// Description is the project description, a space, and the skill description
					// in brackets, for example Build (DEV); each part is left out when its source
					// is empty.
					try {
					    Document project = application.getDocument( projLink, false );
					    Document occupation = application.getDocument( occLink, false );

					    if ( project != null && occupation != null ) {

						String desc = "";
						if ( !project.getValue( "Description" ).isNull() ) {
						    desc = project.stringValue( "Description" ) + " ";
						}
						if ( !occupation.getValue( "Description" ).isNull() ) {
						    desc = desc + "(" + occupation.stringValue( "Description" ) + ")";

						}
						// The job starts with EstimatedTime 0 and carries a note marking the skill
						// as unplanned.
						newJob.setValue( "Project", projLink );
						newJob.setValue( "Occupation", occLink );
						newJob.setValue( "Employee", employeAbstract.createDocumentLink() );
						newJob.setValue( "Description", desc );
						newJob.setValue( "EstimatedTime", 0.0 );
						newJob.setValue( "AutomatedReleaseForTimeTracker", false );
						newJob.setValue( "Free", false );
						newJob.setValue( "Favorite", false );

						newJob.setValue(
						"Note",
						application.getCaption( "Application", "unplanned skill" ) );

						// Saved, Free set to false again, and saved again; the estimate below
						// refers to the stored job.
						newJob.save( true, false );
						newJob.setValue( "Free", false );
						newJob.save( true, false );

					    }
					} catch ( DatastoreException e ) {

					    application.log( e );
					} catch ( ApplicationException e1 ) {

					    application.log( e1 );
					} catch ( AccessException e ) {

					}

					// store the estimate for the new job
					setState( application, newJob, date, state, rest, comment );

					// Reports the created job with the skill, the employee and the project, shown
					// in the log after the loop.
					LocalizedString m = new LocalizedString( "Application",
					"New job for $0, $1 and $2 has been created", application.getCaption( occLink ),
					application.getCaption( employeAbstract.createDocumentLink() ),
					application.getCaption( projLink ) );
					log.log( Log.INFO, m );

				    } else {
					// Without a matching abstract employee no job is created, and the row's
					// estimate is not stored.
					log.log(
					Log.INFO,
					new LocalizedString( "Application",
					"No suitable abstract employee could be found for $0",
					application.getCaption( occLink ) ) );

				    }

				}

			    }
			}

		    }
		}

	    }
	}

	// Asks whether to save anyway; the answer comes back to createTable's listener as
	// SaveUnchangedYes or SaveUnchangedNo.
	if ( !unchanged ) {
	    String message = application.getCaption( "Application", "No data has been changed. Save anyway?" );

	    String[] values = new String[] {
	    "actionEvent:SaveUnchangedYes", "actionEvent:SaveUnchangedNo"
	    };

	    showDialog( new ViewDialog( (byte) 4, message, null, values, ViewDialog
	    .yesNoCaptions( application ) ) );

	} else if ( log != null && log.size() > 0 ) {
	    // Messages keep the mask open so the user can read them; otherwise the mask closes after
	    // saving.
	    showLog( log, false );

	    redisplay();
	} else {
	    data.getApplication().close( view );
	}
    }

    /**
     * Returns true if any time to completion or comment differs from the value shown initially.
     */
    private boolean isDataChanged( Document data ) {
	// Stops at the first row whose time to completion or comment differs from the starting value.
	for ( int i = 0; i < data.size(); i++ ) {
	    String field = data.getField( i ).getName();
	    // Cleared time fields are skipped, so clearing a value alone does not count as a change.
	    if ( field.startsWith( COLUMN_8 ) && !data.getValue( field ).isNull() ) {
		int index = new Value( field.substring( COLUMN_8.length() + 1 ) ).intValue();
		Value comment = null;
		if ( data.hasValue( COLUMN_10 + "_" + index ) && !data.getValue( COLUMN_10 + "_" + index ).isNull() ) {
		    comment = data.getValue( COLUMN_10 + "_" + index );
		}
		// Comparison with the values stored in createTable; an emptied comment is compared as
		// null.
		if ( restArray[index].doubleValue() != data.doubleValue( field )
		|| !commentArray[index].compareTo( (byte) 0, comment ) ) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Stores state, time to completion and comment in the job's estimate for the given date.
     */
    private void setState( Application app, Document dbJob, DateTime date, double state, double rest, Value comment ) {
	Document newStat = null;

	/*
	 * Check whether there is already an entry for this date
	 */
	Query q = new Query();
	// Optimization hint
	q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

	// Access control is off so the estimate is found even for jobs of other users.
	q.setAccessControl( false );
	q.setDocumentType( DocumentType.ESTIMATION );
	q.add( Query.exp( "Job", "=", new Value( dbJob.createDocumentLink() ) ) );
	q.add( Query.exp( "Date", "=", new Value( date ) ) );

	// At most one estimate per job and date is kept: saving twice for the same month end updates
	// the first match.
	CollectionDocument matches = app.performQuery( q );
	if ( matches.getDocumentCount() != 0 ) {
	    newStat = matches.getDocument( 0 );
	}

	/*
	 * If there was no entry for this date, create a new one.
	 */
	else {
	    // A new estimate is tied to the job and to the given date, so the lookup above finds it
	    // next time.
	    newStat = app.createDocument( DocumentType.ESTIMATION );
	    newStat.setValue( "Date", date );
	    newStat.setValue( "Job", dbJob.createDocumentLink() );

	}

	// Fill fields
	newStat.setValue( "State", state );
	// State and time to completion are overwritten on every save; the note only when a comment was
	// given and the document has a Note field.
	newStat.setValue( "TimeToCompletion", rest );
	if ( comment != null && newStat.hasValue( "Note" ) ) {
	    newStat.setValue( "Note", comment );
	}

	// Saves the estimate; a DataNotFoundException is ignored and other datastore or application
	// errors are logged.
	try {
	    newStat.save( true );
	} catch ( DataNotFoundException e ) {

	} catch ( DatastoreException e ) {
	    app.log( e );
	} catch ( ApplicationException e ) {
	    app.log( e );

	}

    }

}
