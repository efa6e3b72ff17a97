/*
 * Lets a user upload a spreadsheet, checks each row of its first table and turns the rows into
 * project plans that are saved only when no row fails. The GUI actions first call upload(), which
 * moves the uploaded file into a private temp directory and picks a RowDataProvider for it.
 * start() then runs doImport(), which looks up abstract employees, projects, skills and jobs and
 * logs each problem to currentLog. Project and job documents are kept in maps shared with
 * ProjectPlan.createProjectPlan. After each import the upload is deleted and the provider reset,
 * so a new file must be uploaded before another run.
 */
package de.norvovex.modules.xlsPlanImport;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Shows employee planning according to the specified Excel sheet
 */
public class ImportView
        extends BasicView
        implements ApplicationComponent, InstantiatingComponent {

    /**
     * Handles GUI action events
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );

    /**
     * Collection for ImportingTables dropdown
     */
    private static final String TABLE_COLLECTION_NAME = "ImportingTables";

    /**
     * Importing library
     */
    private ProviderContainer providerContainer;

    /**
     * The temp. directory to which uploaded files shall be written first
     */
    private File tempDir;

    /**
     * The base provider object used for document import
     */
    private RowDataProvider currentProvider;

    /**
     * The logging history made
     */
    private MemoryLog currentLog;


    /**
     * Fast ID generator
     */
    private static final SimpleFastIdGenerator ids =
            new SimpleFastIdGenerator();

    /**
     * Stores project plans
     */
    private List < ProjectPlan > projectPlans;

    /**
     * Stores jobs by compound key
     */
    private HashMap < SimpleCompoundComparable, Document > jobsMap =
            new HashMap < SimpleCompoundComparable, Document >();

    /**
     * Stores projects by project description
     */
    private HashMap < String, Document > projectsMap =
            new HashMap < String, Document >();

    /**
     * Stores the project begin dates
     */
    private HashMap < String, DateTime > projectBeginMap =
            new HashMap < String, DateTime >();


    /**
     * Stores the project end dates
     */
    private HashMap < String, DateTime > projectEndMap =
            new HashMap < String, DateTime >();

    /**
     * Creates an instance of importer
     *
     * @param application is the application
     * @param importConfigs lists configurations
     * @param importer will import the data
     * @param providerContainer is needed to get the interface to the file
     */
    public ImportView(
            Application application,
            ImportConfigContainer importConfigs,
            Importer importer,
            ProviderContainer providerContainer
    ) throws IOException {

        super( application );
        // The container is only used in loadProvider to choose a reader for an uploaded file,
        // based on that file.
        this.providerContainer = providerContainer;
        // Starts with an empty log, so updateLogDisplay further down hides the LOG tab until an
        // import has logged something.
        this.currentLog = new Log();

        // Routes the view's GUI actions through the helper; the public methods taking an
        // ActionEvent and a View (reload, upload, showLog, start) match the shape it dispatches
        // to.
        setActionListener( actionHelper );

        // Create a temp. directory
        tempDir =
                File.createTempFile( "ImporterUploads", "" );
        // createTempFile only reserves a unique file name, so the file is deleted and a directory
        // with the same name is created in its place to hold uploads.
        tempDir.delete();
        tempDir.mkdirs();

        try {

            // An empty definition set is handed to the RapidView along with the view definition
            // file name.
            Set < String > definitions = new HashSet < String >();
            RapidView rapidView =
                    new RapidView(
                            application,
                            this,
                            "ImportView.rav",
                            definitions
                    );

            // Installs the components defined in the file into this view; later getFromTab lookups
            // for "lblPreview", "LOG", "lblLog" and "lblCurrentFileName" depend on them being
            // there.
            rapidView.install( this );

        } catch ( IOException ex ) {

            // The IOException is logged and rethrown unchecked, so the constructor fails and the
            // view is never shown.
            application.log( ex );
            throw new RuntimeException( "Cannot load view definition file 'ImportView.rav'" );

        }

        // Must run before the calls below, which write properties and values into the document
        // field.
        getDocument( true );

        // Marks the form as multipart so the "Upload" value can carry a file that upload() later
        // fetches through the server's file manager.
        document.setProperty( "Multipart", new Value( true ) );
        // The "Upload" field holds the file; the "CurrentTable" field added below is bound to the
        // ImportingTables collection, which doImport refills from the provider's table names.
        document.addValue( "Upload", new Value( Value.TYPE_STRING ), false );
        document.setProperty( "Upload", "ShowLoadButton", new Value( true ) );
        document.addValue( "CurrentTable", new Value( Value.TYPE_STRING ), false );
        document.setProperty( "CurrentTable", "Collection", new Value( TABLE_COLLECTION_NAME ) );

        // Plans are collected here during an import and cleared at the start of the next one.
        projectPlans = new ArrayList < ProjectPlan >();

        // The log is still empty at this point, so this hides the log tab before the view is
        // shown.
        updateLogDisplay();

        application.show( this );

    }


    /**
     * Reloads an uploaded file.
     */
    public void reload( ActionEvent actionEvent, View view )
            throws IOException {

        // Same sequence as upload(): take any new file, drop the preview, redraw.
        upload();
        clearPreview();
        redisplay();

    }


    /**
     * Action handler handling the upload process. Moves the uploaded file, if any, to the temp. directory.
     */
    public void upload( ActionEvent actionEvent, View view )
            throws IOException {

        upload();
        clearPreview();
        redisplay();

    }


    /**
     * Displays the import log
     */
    public void showLog( ActionEvent actionEvent, View view )
            throws IOException {

        // Any newly uploaded file is taken in first, so the provider matches what the user sees;
        // the log shown is still the one from the last import.
        upload();
        clearPreview();

        // currentLog is set in the constructor and replaced but never set to null in this class,
        // so this check only guards against an unset log.
        if ( currentLog != null ) {

            application.show( new SimpleLogView( application, currentLog, false ) );

        }

        redisplay();

    }


    /**
     * Starts the import process
     */
    public void start( ActionEvent actionEvent, View view )
            throws IOException {

        // Order matters: the file has to be moved and its provider loaded before doImport reads
        // from currentProvider, and the log display can only be updated once doImport has filled
        // the log.
        upload();
        clearPreview();
        doImport( false );
        updateLogDisplay();
        redisplay();

    }


    /**
     * Removes the preview content
     */
    private void clearPreview() {

        ( ( HtmlComponent ) getFromTab( null, "lblPreview" ) ).setRawHTML( null );

    }

    /**
     * Imports document
     *
     * @param preview is not evaluated
     */

    private void doImport( boolean preview ) {

        // Create hash map, needed for AutoNumber function
        HashMap < String, String > usedNumbers = new HashMap < String, String >();

        // Plans collected by an earlier import are not saved again
        projectPlans.clear();

        // Make sure log is cleared
        if ( currentLog.size() > 0 ) {

            // A fresh Log replaces the old one instead of clearing it, so a SimpleLogView opened
            // earlier keeps its own entries.
            currentLog = new Log();
            redisplay();

        }

        // Update list of available tables
        ValueList collection =
                application.getCollectionManager().get( TABLE_COLLECTION_NAME );
        // The shared collection is emptied on every import, so with no provider it stays empty and
        // no table can be chosen.
        collection.clear();

        Value currentTable =
                new Value( Value.TYPE_STRING );

        if ( currentProvider != null ) {

            // Each of the provider's table names is added to the collection, and the first one is
            // the table imported; the CurrentTable value in the document is not read here.
            List < String > tableNames = currentProvider.getTablesNames();
            for ( String tableName :tableNames ) {

                collection.add( new Value( tableName ) );

            }
            // With a workbook holding tables "Plan" and "Notes", "Plan" is taken.
            currentTable = collection.get( 0 );

        }


        // Import one of the tables only
        if ( ( currentTable == null ) || currentTable.isNull() ) {

            // Reached when no file has been uploaded, when the type had no provider, or when a
            // previous import already reset the provider through deleteUploads.
            showMessage( ( byte ) 2, application.getCaption( "Import", "Please upload file first" ) );

        } else {

            // Import the currently selected table
            currentProvider.loadTable( currentTable.stringValue(), 0 );

            // Load value containers for fast access to data
            Query query = Query.create( false, "Employee" );
            // Only employees whose Status is "Abstract" can be planned; the spreadsheet names them
            // by first name, which serves as the lookup key.
            query.add( Query.exp( "Status", "=", new Value( "Abstract" ) ) );
            CollectionDocument abstracts =
                    application.performQuery( query );
            Map < Value, Document > employeesMap =
                    new HashMap < Value, Document >();
            for ( int a = 0;a < abstracts.getDocumentCount();a++ ) {

                Document employee =
                        abstracts.getDocument( a );
                // When two abstract employees share a first name, the one the query returned later
                // replaces the earlier one in the map.
                employeesMap.put( employee.getValue( "FirstName" ), employee );

            }

            // Filled only for rows whose employee has a loadable skill; the row creation step
            // further down reads the skill back from here by first name.
            Map < String, Document > employeeSkillMap =
                    new HashMap < String, Document >(); // <First name, right skill for currently edited job>

            // Stays true only if every row passes; a single failed row prevents any plan from
            // being saved, although the remaining rows are still checked and logged.
            boolean importOK = true;

            // Keeps track of the index of the currently processed line
            int index = 0;

            // Loop through all lines and create object
            while ( currentProvider.hasMore() ) {

                // Flag whether all information is available in the current line to create a line value
                boolean importLineOK = true;

                // Read next record
                RowData rowData = currentProvider.next();

                // Read the columns of the current line
                Value projectDescription = rowData.get( 0, ( byte ) 0 );
                // Columns are fixed by position: 0 description, 1 project number, 2 offer number,
                // 3 employee first name, 4 date, 5 planned effort.
                Value projectNumber = rowData.get( 1, ( byte ) 0 );
                Value offerNumber = rowData.get( 2, ( byte ) 0 );
                Value employeeFirstName = rowData.get( 3, ( byte ) 0 );
                Value date = rowData.get( 4, ( byte ) 4 );
                Value plan = rowData.get( 5, ( byte ) 2 );
                Document project = null;
                Document job = null;
                // The project description is the key used for projectsMap, projectBeginMap and
                // projectEndMap, so rows with the same description share one project.
                String mapKey = projectDescription.stringValue();

                // index is only increased for rows that have both a first name and a date, so the
                // line number in messages counts those rows, not raw spreadsheet rows.
                String lineNumber = "" + ( index + 1 );

                // Make sure that at least a skill and a date was specified
                if ( !employeeFirstName.isNull() && !date.isNull() ) {

                    // Identify the right project
                    if ( projectNumber.isNull() ) {

                        // If the offer number has already been used, report an error
                        if ( !offerNumber.isNull() ) {

                            // An existing project that already carries this offer number marks the
                            // row and the whole import as failed.
                            Query q = Query.create( false, "Project" );
                            q.add( Query.exp( "OfferNumber", "=", offerNumber ) );
                            CollectionDocument others =
                                    application.performQuery( q );
                            if ( others.getDocumentCount() > 0 ) {

                                Document other =
                                        others.getDocument( 0 );
                                importOK = false;
                                importLineOK = false;
                                currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "A project ($0) has already been created for offer number $1 in line $2", other.stringValue( "Number" ), offerNumber, lineNumber ) ) );

                            }

                        }

                        // A new project is created only for the first row of each description;
                        // later rows reuse it through the map.
                        if ( !projectsMap.containsKey( mapKey ) ) { // If no other line for the same project has been used before

                            project = application.create( "Project" ); // Create new project
                            project.setValue( "Description", projectDescription );
                            // Planning period: first day of the year up to the last day of the year
                            DateTime begin =
                                    new DateTime( date.dateValue() );
                            // Planning spans the whole calendar year of the row's date.
                            begin.set( Calendar.MONTH, 0 );
                            begin.set( Calendar.DAY_OF_MONTH, 1 );
                            DateTime end =
                                    new DateTime( begin );
                            // One year after January 1, minus one day, gives December 31: a date
                            // of 15.03.2024 yields 01.01.2024 to 31.12.2024.
                            end.add( Calendar.YEAR, 1 );
                            end.add( Calendar.DAY_OF_MONTH, -1 );
                            project.setValue( "ProjectBeginDatePlanning", begin );
                            project.setValue( "ProjectEndDatePlanning", end );
                            project.setValue( "Description", projectDescription ); // Add name
                            if ( project.hasValue( "OfferNumber" ) ) {

                                project.setValue( "OfferNumber", offerNumber ); // Add offer number

                            }
                            project.setValue( "External", false );
                            project.setValue( "Portfolio", new Value( Value.TYPE_DOCUMENT_LINK ) );
                            project.setValue( "ParentProject", new Value( Value.TYPE_DOCUMENT_LINK ) );
                            project.setValue( "Customer", new Value( Value.TYPE_DOCUMENT_LINK ) );
                            // The number is regenerated only while it clashes with one handed out
                            // earlier in this run, as recorded in usedNumbers; if generation
                            // throws, the row fails and the loop ends.
                            while ( usedNumbers.containsValue( project.stringValue( "Number" ) ) ) {

                                try {

                                    project.autoNumber( "Number", true, project.stringValue( "Number" ) ); // Generate other project number if necessary

                                } catch ( Exception ex ) {

                                    application.log( ex );
                                    importOK = false;
                                    importLineOK = false;
                                    currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "No project number could be generated for project $0 in line $1", projectDescription, lineNumber ) ) );
                                    break;

                                }

                            }
                            // usedNumbers maps each description to its project number, so the
                            // containsValue check above sees every number assigned so far in this
                            // import.
                            usedNumbers.put( mapKey, project.stringValue( "Number" ) ); // Store associated project number
                            projectsMap.put( mapKey, project ); // Store associated project to map, too

                        } else { // If another line for the same project has been used before

                            // Reuses the unsaved project created for an earlier row with the same
                            // description.
                            project = projectsMap.get( mapKey ); // Get project from map

                        }


                    } else { // If project number was specified

                        // Identify the right project
                        Query projectQuery =
                                Query.create( false, "Project" );
                        // With a project number, an existing project is looked up instead of
                        // creating one; if several match, the first is used.
                        projectQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                        projectQuery.add( Query.exp( "Number", "=", projectNumber ) );
                        CollectionDocument temp =
                                application.performQuery( projectQuery );
                        // With no match, project stays null, so the row cannot yield a plan even
                        // if its other checks pass.
                        if ( temp.getDocumentCount() < 1 ) {

                            importOK = false;
                            importLineOK = false;
                            currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "No project found for project number $0 in line $1", projectNumber.stringValue(), lineNumber ) ) );

                        } else {

                            project = temp.getDocument( 0 );
                            // Stored under the description so later rows with the same description
                            // and no project number reuse this project instead of creating one.
                            projectsMap.put( mapKey, project );

                        }

                    }


                    // Identify the right abstract employee
                    if ( employeeFirstName.isNull() ) {

                        importOK = false;
                        importLineOK = false;
                        currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "No skill stated in line $0", lineNumber ) ) );

                    } else if ( !employeesMap.containsKey( employeeFirstName ) ) {

                        importOK = false;
                        importLineOK = false;
                        currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "No skill or abstract employee found for $0 in line $1", employeeFirstName.stringValue(), lineNumber ) ) );

                    } else {

                        Document employee =
                                employeesMap.get( employeeFirstName );
                        ValueList skills =
                                employee.collectionValue( "Skills" );
                        Document skill = null;
                        if ( skills.size() > 0 ) {

                            try {

                                // Only the first entry of the employee's Skills is used; on an
                                // AccessException the skill stays null and the row fails below
                                // with a load error.
                                skill = application.getDocument( skills.get( 0 ).documentLinkValue(), false );

                            } catch ( DatastoreException ex ) {

                                application.log( ex );

                            } catch ( AccessException ex ) {

                            }

                        }

                        if ( skill != null ) {

                            // Recorded so the plan created for this row can take the skill without
                            // loading it again.
                            employeeSkillMap.put( employeeFirstName.stringValue(), skill );

                            if ( project != null ) {

                                // Existing jobs are only searched for projects whose state is
                                // nonzero; otherwise job stays null and the plan is built without
                                // one.
                                if ( project.getState() != 0 ) { // The project must not be new

                                    Project projectUtil =
                                            new Project( project );
                                    CollectionDocument jobs =
                                            projectUtil.getJobs( false, false );
                                    // Every job is checked and no loop exit follows a match, so
                                    // when several jobs fit the skill's occupation, the last one
                                    // wins.
                                    for ( int j = 0;j < jobs.getDocumentCount();j++ ) {

                                        Document currentJob =
                                                jobs.getDocument( j );
                                        if ( !currentJob.getValue( "Occupation" ).isNull() ) {

                                            String occupationKey = null;
                                            try {

                                                occupationKey = Links.getFirstKey( application, currentJob.documentLinkValue( "Occupation" ) );

                                            } catch ( DataNotFoundException ex ) {

                                                application.log( ex );

                                            }
                                            // A job fits when the first key of its Occupation link
                                            // equals the skill's Occupation value; a link that
                                            // cannot be resolved is logged and leaves the key
                                            // null.
                                            if ( J.equal( occupationKey, skill.stringValue( "Occupation" ) ) ) {

                                                job = currentJob;

                                            }

                                        }

                                    }

                                }

                            }


                        } else {

                            importOK = false;
                            importLineOK = false;
                            currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Skill of employee $0 in line $1 could not be loaded", employee.getDisplayName( false ), lineNumber ) ) );

                        }

                    }

                    // Make sure that a correct plan is set
                    if ( !plan.isNull() ) {

                        // A negative effort fails the row, but the letter check below still runs
                        // and can log a second error for the same row.
                        if ( plan.doubleValue() < 0 ) {

                            importOK = false;
                            importLineOK = false;
                            currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Estimated time negative for project $0 and skill $1 in line $2", projectDescription, employeeFirstName.stringValue(), lineNumber ) ) );

                        }
                        String planString =
                                plan.stringValue();
                        // Any letter in the text form fails the row: "7.5" passes, "7h" does not;
                        // one error is logged for each letter found.
                        for ( int charIndex = 0;charIndex < planString.length();charIndex++ ) {

                            char x =
                                    planString.charAt( charIndex );
                            if ( Character.isLetter( x ) ) {

                                importOK = false;
                                importLineOK = false;
                                currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Estimated time corrupted for project $0 and skill $1 in line $2", projectDescription, employeeFirstName.stringValue(), lineNumber ) ) );

                            }

                        }

                    } else {

                        importOK = false;
                        importLineOK = false;
                        currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Estimated time missing for project $0 and skill $1 in line $2", projectDescription, employeeFirstName.stringValue(), lineNumber ) ) );

                    }

                    // Make sure that a correct date is set
                    if ( !date.isNull() ) {

                        String dateString =
                                date.stringValue();

                        // The date is taken apart from its text form as day, month and year
                        // separated by dots; tokens after the third are ignored.
                        int di = 0;
                        int day = 0;
                        int month = 0;
                        int year = 0;
                        StringTokenizer tokens =
                                new StringTokenizer( dateString, "." );
                        while ( tokens.hasMoreTokens() ) {

                            String value =
                                    tokens.nextToken();
                            int intValue =
                                    new Value( value ).intValue();

                            // For "15.03.2024" this gives day 15, month 3 and year 2024, which
                            // passes all three range checks.
                            if ( di == 0 ) {

                                day = intValue;

                            }
                            if ( di == 1 ) {

                                month = intValue;

                            }
                            if ( di == 2 ) {

                                year = intValue;

                            }
                            di++;

                        }

                        // Only the ranges are checked: day 1 to 31, month 1 to 12, year 2000 to
                        // 2100, so "31.02.2024" still counts as plausible.
                        boolean datePlausible = true;
                        if ( ( day < 1 ) || ( day > 31 ) ) {

                            datePlausible = false;

                        }
                        if ( ( month < 1 ) || ( month > 12 ) ) {

                            datePlausible = false;

                        }
                        if ( ( year < 2000 ) || ( year > 2100 ) ) {

                            datePlausible = false;

                        }

                        // Text with fewer than three parts leaves the missing parts at zero, which
                        // always fails these checks.
                        if ( !datePlausible ) {

                            importOK = false;
                            importLineOK = false;
                            currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Implausible date for project $0 and skill $1 in line $2", projectDescription, employeeFirstName.stringValue(), lineNumber ) ) );

                        }

                    }

                    // Increment current index
                    index = index + 1;

                    // Create line document, if possible
                    if ( ( importLineOK ) && ( project != null ) ) {

                        // Only rows that passed every check and have a project reach this point,
                        // so the employee, skill and plan value are all known to be present.
                        Document abstractEmployee =
                                employeesMap.get( employeeFirstName );

                        try {

                            Document skillDoc =
                                    employeeSkillMap.get( employeeFirstName.stringValue() );
                            // Modify begin and end dates of project, if necessary
                            String desc =
                                    projectDescription.stringValue();
                            DateTime dt =
                                    date.dateValue();
                            // The begin and end maps keep the earliest and latest accepted date
                            // for each project description; doImport does not clear them.
                            if ( !projectBeginMap.containsKey( desc ) ) { // If no data for current project available yet

                                projectBeginMap.put( desc, dt ); // Add currently processes data record

                            } else {

                                DateTime begin =
                                        projectBeginMap.get( desc ); // Get current begin date
                                // With rows dated 10.05 and then 02.03, the begin becomes 02.03
                                // and the end stays at 10.05.
                                if ( dt.compare( begin ) < 0 ) { // If currently processed date is even earlier, ...

                                    projectBeginMap.put( desc, dt ); // ..., replace old begin date

                                }
                            }
                            if ( !projectEndMap.containsKey( desc ) ) {

                                projectEndMap.put( desc, dt );

                            } else {

                                DateTime end =
                                        projectEndMap.get( desc );
                                // The end only moves when the current date is later than the
                                // stored one.
                                if ( end.compare( dt ) < 0 ) {

                                    projectEndMap.put( desc, dt );

                                }
                            }

                            // The plan only collects the references here; nothing is saved until
                            // every row has been checked.
                            ProjectPlan projectPlan =
                                    new ProjectPlan( projectDescription.stringValue(), project, job, skillDoc, abstractEmployee, plan.doubleValue(), date.dateValue() );
                            projectPlans.add( projectPlan );

                        } catch ( Exception ex ) {

                            // A failure here drops the row's plan and logs it, but leaves importOK
                            // unchanged, so the other plans are still saved.
                            application.log( ex );
                            currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Additional planned effort could be saved for project $0 and skill $1 in line $2. Reason: $3", projectNumber.stringValue(), employeeFirstName.stringValue(), lineNumber, ex ) ) );

                        }

                    }

                }
            }


            // If no problem occured, create links and save objects
            if ( importOK ) {

                // Saving runs only when every row passed; otherwise the plans stay in the list
                // until the next import clears it.
                for ( int pl = 0;pl < projectPlans.size();pl++ ) {

                    ProjectPlan projectPlan =
                            projectPlans.get( pl );
                    Document skill =
                            projectPlan.getSkill();

                    try {

                        // Each plan gets the same maps and ID generator, so plans for the same
                        // project or job can share documents across iterations.
                        projectPlan.createProjectPlan( application, ids, jobsMap, projectsMap, projectBeginMap, projectEndMap, currentLog );

                    } catch ( Exception ex ) {
                        application.log( ex );
                        currentLog.log( new SimpleLogMessage( com.cyteto.v20.log.Log.ERROR, new LocalizedString( "Import", "Additional planned effort could be saved for project $0 and skill $1. Reason: $2", projectPlan.getProjectDescription(), skill.stringValue( "Description" ), ex ) ) );

                    }

                }
            }

            // Delete the uploaded file
            deleteUploads();

        }

    }


    /**
     * Hides the LOG tab while the log is empty; otherwise shows it with a caption giving the total
     * entries and the number of error-level messages.
     */
    private void updateLogDisplay() {

        if ( ( currentLog == null ) || ( currentLog.size() < 1 ) ) {

            getFromTab( null, "LOG" ).setVisible( false );

        } else {

            getFromTab( null, "LOG" ).setVisible( true );
            ( ( LabelComponent ) getFromTab( null, "lblLog" ) ).setCaption( new LocalizedString( "System", "$0 log entries ($1 errors)", "" + currentLog.size(), "" + CollectionUtils.count( currentLog.getMessages( LogLevel.ERROR ) ) ).toString( application ) );

        }

    }


    /**
     * Returns null when the container has no provider for the file; the error message is shown
     * only when showErrorMessage is true.
     */
    private RowDataProvider loadProvider(
            File file,
            boolean showErrorMessage
    )
            throws FileNotFoundException, IOException {

        RowDataProvider provider =
                providerContainer.getProvider( file );
        if ( provider == null ) {

            if ( showErrorMessage ) {

                showError( new LocalizedString( "Importing", "This type of file cannot be imported" ) );

            }
            return null;
        }
        return provider;

    }


    /**
     * Saves an upload to the temp. dir
     */
    private void upload()
            throws IOException {

        // Read the uploaded file to the temp dir

        File[] files =
                Server.getServer().getFileManager().getFileObjects( document, "Upload" );
        // Nothing happens if no new file was sent, so the file and provider from the last upload
        // stay in use.
        if ( ( files != null ) && ( files.length > 0 ) ) {

            // Clears the previous upload first, which also blanks the file name label; the label
            // is set again below for the new file.
            deleteUploads();

            File file =
                    new File( tempDir, files[0].getName() );
            // A file left in the directory is removed when the JVM exits.
            file.deleteOnExit();
            // Only the first uploaded file is used; any others are ignored.
            FileUtils.move( files[0], file );

            ( ( LabelComponent ) getFromTab( null, "lblCurrentFileName" ) ).setCaption( files[0].getName() );

            // A file type without a provider leaves currentProvider null and shows an error, so a
            // later start reports that a file must be uploaded first.
            currentProvider =
                    loadProvider( file, true );

        }


    }


    /**
     * Runs when the garbage collector reclaims the view, if it does at all, removing files left in
     * the temp directory.
     */
    @Override
    protected void finalize()
            throws Throwable {

        deleteUploads();

    }


    /**
     * Called after each import and before each new upload; clears the label, empties the temp
     * directory and drops the current provider.
     */
    private void deleteUploads() {

        ( ( LabelComponent ) getFromTab( null, "lblCurrentFileName" ) ).setCaption( "" );

        // Errors while deleting a single file are ignored, so one stuck file does not stop the
        // others from being removed.
        if ( ( tempDir != null ) && tempDir.exists() ) {

            File[] files = tempDir.listFiles();
            for ( int i = 0;( files != null ) && ( i < files.length );i++ ) {

                try {

                    files[i].delete();

                } catch ( Exception ex ) {

                }

            }


        }

        // Deleting and recreating the directory keeps the same path for the next upload.
        tempDir.delete();
        tempDir.mkdirs();
        // Without a provider, doImport asks for a new upload, so a file can be imported only once
        // per upload.
        currentProvider = null;

    }

    /**
     * Creates a job for a given project, a given skill and a given abstract employee.
     *
     * @return job
     */

    public Document createJob( Document project, Document skill, Document abstractEmployee ) {

        // Create job object
        Document job = application.create( "Job" );

        // Assign to project
        job.setValue( "Project", project.createDocumentLink() );

        // Create a job description
        job.setValue( "Description", project.stringValue( "Description" ) + " (" + skill.stringValue( "Description" ) + ")" );

        // Assign the abstract employee and the skill
        job.setValue( "Employee", abstractEmployee.createDocumentLink() );
        // The job points to the project, the abstract employee and the skill as links; for a
        // project "Website" and a skill "Developer" its description is "Website (Developer)".
        job.setValue( "Occupation", skill.createDocumentLink() );

        // The job is returned unsaved; saving it is left to the caller.
        return job;

    }


}
