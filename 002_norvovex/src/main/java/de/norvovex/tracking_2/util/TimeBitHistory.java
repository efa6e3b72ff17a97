/*
 * A view that reads the time bit log file for each day in a chosen date range, turns each log line
 * into a row document, and shows the rows matching an employee, project and job filter in a
 * read-only list grouped by transaction. install builds the filter fields, the layout and the
 * employee choices. filterJobs narrows the project and job choices from the chosen employee and
 * project, and loadTimeBits rebuilds the list through load. Parsed lines are kept per day in
 * timeBitHistoryCache across loads, so changing only the filter reuses them without reading files
 * again. The inner Entity class parses one line, and getRowTemplate supplies the row structure
 * once per session.
 */
package de.norvovex.tracking_2.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.ThreadUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View for analyzing the log files of time bits.
 */
public class TimeBitHistory extends View {

    /**
     * Counter for the hidden Id of each parsed row, incremented per row and never reset, so Ids
     * keep growing across loads while cached rows keep the Ids they got when first parsed.
     */
    private long id;

    /**
     * Parsed lines per day, keyed by the Date values that DateUtils.dates yields; a day's list is
     * stored before its file is read, so a read that is stopped or fails leaves an empty or
     * partial list that is reused until a load runs with UseCache off.
     */
    private Map<Date, List<Entity>> timeBitHistoryCache = new HashMap<>();

    /**
     * Opens the view with every filter empty; nothing is loaded until a job is confirmed or Reload
     * is used.
     */
    public TimeBitHistory( Application application ) {
        super( application );
        install();
    }

    /**
     * Opens the view preset to one job: the range comes from the job's planning dates, the filter
     * is locked to that job's project and employee, and the list is loaded at once.
     */
    public TimeBitHistory( Document job ) {
        super( job.getApplication() );
        install();

        {
            Document doc = getDocument();

            doc.setValue( "Job", new Value( job ) );

            doc.setValue( "Start", job.getValue( "BeginDatePlanning" ) );
            doc.setValue( "End", job.getValue( "EndDatePlanning" ) );

            doc.setValue( "Project", job.getValue( "Project" ) );
            doc.setValue( "Employee", job.getValue( "Employee" ) );

            doc.getValue( "Start" ).setUnchanged();
            doc.getValue( "End" ).setUnchanged();

            // Job, Project and Employee are disabled so the preset filter cannot be changed in
            // this view.
            doc.setProperty( "Job", FieldProperty.Enabled, false );
            doc.setProperty( "Project", FieldProperty.Enabled, false );
            doc.setProperty( "Employee", FieldProperty.Enabled, false );

            // load runs directly here, without filterJobs, so the project and job choice
            // collections are not filled for this preset.
            load( doc );
        }

    }

    /**
     * Installs the view.
     */
    private void install() {
        setActionListener( new ActionListenerHelper( this ) );

        setCaption( new LocalizedString( "Menu", "TimeBitHistory" ) );
        setIcon( "clock" );

        Document doc = getDocument();

        doc.setProperty( "_Height", 150 );
        {
            // Start date
            doc.addValue( "Start", new Value( Value.TYPE_DATE ) );
            // End date
            doc.addValue( "End", new Value( Value.TYPE_DATE ) );

            // Employee
            doc.addValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ) );

            // The employee choices come from the TimeBitHistory_Employees collection, which is
            // filled at the end of install from all Employee documents.
            doc.setProperty( "Employee", FieldProperty.AllowedDocumentType,
                    "Employee" );
            doc.setProperty( "Employee", FieldProperty.Collection,
                    "TimeBitHistory_Employees" );
            // Confirming an employee names the FilterJobs action, which is meant to refill the
            // project and job choices for that employee.
            doc.setProperty( "Employee", "OnConfirm", "actionEvent:FilterJobs" );
            doc.setProperty( "Employee", "FilterCombo", "0" );

            doc.setProperty( "Employee", "ShowGoto", false );
            doc.setProperty( "Employee", "ShowFind", false );
            doc.setProperty( "Employee", "ShowPaste", false );
            doc.setProperty( "Employee", "ShowRemove", false );
            doc.setProperty( "Employee", "ShowNew", false );

            // Project
            doc.addValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ) );

            doc.setProperty( "Project", FieldProperty.AllowedDocumentType,
                    "Project" );
            // The project choices come from TimeBitHistory_Projects, which filterJobs fills from
            // the jobs of the chosen employee or clears.
            doc.setProperty( "Project", FieldProperty.Collection,
                    "TimeBitHistory_Projects" );
            doc.setProperty( "Project", "OnConfirm", "actionEvent:FilterJobs" );
            doc.setProperty( "Project", "FilterCombo", "0" );

            doc.setProperty( "Project", "ShowGoto", false );
            doc.setProperty( "Project", "ShowFind", false );
            doc.setProperty( "Project", "ShowPaste", false );
            doc.setProperty( "Project", "ShowRemove", false );
            doc.setProperty( "Project", "ShowNew", false );

            // Job
            doc.addValue( "Job", new Value( Value.TYPE_DOCUMENT_LINK ) );

            doc.setProperty( "Job", FieldProperty.AllowedDocumentType, "Job" );
            doc.setProperty( "Job", FieldProperty.Collection,
                    "TimeBitHistory_Jobs" );
            // Confirming a job names the LoadTimeBits action, so a list load follows the job
            // choice without pressing Reload.
            doc.setProperty( "Job", "OnConfirm",
                    "actionEvent:LoadTimeBits" );

            doc.setProperty( "Job", "ShowGoto", false );
            doc.setProperty( "Job", "ShowFind", false );
            doc.setProperty( "Job", "ShowPaste", false );
            doc.setProperty( "Job", "ShowRemove", false );
            doc.setProperty( "Job", "ShowNew", false );

            // Use cache
            doc.addValue( "UseCache", new Value( true ) );

            // Holds the result rows that load writes as a whole list; the field is forced
            // read-only and shown full width.
            doc.addValue( "TimeBits", new Value( (byte) 7 ) );
            doc.setProperty( "TimeBits", FieldProperty.ForceReadOnlyList, true );
            doc.setProperty( "TimeBits", FieldProperty.FullWidth, true );
            doc.setProperty( "TimeBits", "ImportantList", true );
        }
        {
            // Editing and all list tools are switched off because the rows come from log files and
            // are only for viewing.
            CollectionField list = new CollectionField( doc, "TimeBits" );
            list.setEnabled( false );
            list.hideAllTools();
        }
        {
            // Two tables are stacked: the filter fields on the first line and the result list
            // below.
            Geometry g = new Geometry();
            addTable( "Filter", g );
            g = g.newLine();
            addTable( "List", g );
        }
        {
            Geometry g = new Geometry();

            // Filter layout: each label is followed by its field; Start and End share the first
            // line, each link field gets its own line, and the cache checkbox is followed by
            // Reload.
            ViewComponent c = addLabel( g, "lStart", "Filter" );
            ( (LabelComponent) c ).setCaption(
                    Loc.name( "Start" ).toString( application ) );
            g = g.next();
            addField( g, "Start", "Filter" );
            g = g.next();

            c = addLabel( g, "lEnd", "Filter" );
            ( (LabelComponent) c ).setCaption(
                    Loc.name( "End" ).toString( application ) );
            g = g.next();
            addField( g, "End", "Filter" );

            g = g.newLine();

            c = addLabel( g, "lEmployee", "Filter" );
            ( (LabelComponent) c ).setCaption(
                    Loc.name( "Employee" ).toString( application ) );
            g = g.next();
            addField( g, "Employee", "Filter" );

            g = g.newLine();

            c = addLabel( g, "lProject", "Filter" );
            ( (LabelComponent) c ).setCaption(
                    Loc.name( "Project" ).toString( application ) );
            g = g.next();
            addField( g, "Project", "Filter" );

            g = g.newLine();

            c = addLabel( g, "lJob", "Filter" );
            ( (LabelComponent) c ).setCaption(
                    Loc.name( "Job" ).toString( application ) );
            g = g.next();
            addField( g, "Job", "Filter" );

            g = g.newLine();

            c = addLabel( g, "lCache", "Filter" );
            ( (LabelComponent) c ).setCaption(
                    Loc.name( "UseCache" ).toString( application ) );
            g = g.next();
            addField( g, "UseCache", "Filter" );

            g = g.next();

            // Reload names the same LoadTimeBits action as confirming a job, so it reloads with
            // the current filter.
            addButton( g, "Reload", "reload_i1_16.gif",
                    "Reload", "actionEvent:LoadTimeBits", "Filter" );
        }
        {
            Geometry g = new Geometry();
            FieldComponent gridField = addField( g, "TimeBits", "List" );
            {
                // Columns are built from the row template's visible fields, and the list config
                // groups rows by their Transaction text.
                gridField.setColumnConfig(
                        generateColumnConfig( getRowTemplate() ) );
                gridField.setListConfig( generateListConfig() );
                gridField.setListStyle( ListStyle.List );
            }
        }

        // The employee choices are filled once here from a query over all Employee documents and
        // are not refreshed while the view stays open.
        CollectionManager cm = application.getCollectionManager();
        {
            Query q = Query.create( "Employee" );
            ValueList employees = application.perform( q ).getCollection();
            cm.put( "TimeBitHistory_Employees", employees );
        }

    }

    /**
     * Rebuilds the project and job choices in three cases: with only an employee, it lists that
     * employee's jobs and takes the projects from them; with employee and project, it lists the
     * jobs matching both and leaves the project choices as they are; otherwise both choice lists
     * are emptied.
     */
    public void filterJobs( ActionEvent e, View view ) {
        Document doc = view.getDocument();
        Value employee = doc.getValue( "Employee" );
        Value project = doc.getValue( "Project" );
        CollectionManager cm = application.getCollectionManager();

        if ( !employee.isNull() && project.isNull() ) {

            Query q = Query.create( "Job" );
            q.add( Query.exp( "Employee", "=", employee ) );
            CollectionDocument jobDocs = application.perform( q );
            ValueList jobs = jobDocs.getCollection();
            cm.put( "TimeBitHistory_Jobs", jobs );

            {
                ValueList projects = new ValueList();
                for ( Document jobDoc : jobDocs ) {
                    // Jobs without a project are skipped so no empty entry is added to the project
                    // choices.
                    if ( !jobDoc.getValue( "Project" ).isNull() ) {
                        projects.add( jobDoc.getValue( "Project" ),
                                (byte) 1 );
                    }
                }
                cm.put( "TimeBitHistory_Projects", projects );
            }

        }
        else if ( !employee.isNull() && !project.isNull() ) {
            Query q = Query.create( "Job" );
            q.add( Query.exp( "Project", "=", project ) );
            q.add( Query.exp( "Employee", "=", employee ) );

            ValueList jobs = application.perform( q ).getCollection();
            cm.put( "TimeBitHistory_Jobs", jobs );
        }
        else {
            // This branch is also taken when a project is set but no employee, so a project alone
            // gives no job choices.
            cm.put( "TimeBitHistory_Projects", new ValueList() );
            cm.put( "TimeBitHistory_Jobs", new ValueList() );
        }

        // Redisplays so the combos show the new choice collections.
        redisplay();
    }

    /**
     * Loads the list for the current filter; when UseCache is off the cache is cleared first, so
     * every day in the range is read again and the fresh results are cached for later loads.
     */
    public void loadTimeBits( ActionEvent e, View view ) {
        Document doc = view.getDocument();

        if ( !doc.booleanValue( "UseCache" ) ) {
            timeBitHistoryCache.clear();
        }

        load( doc );

        redisplay();
    }

    /**
     * For each day from Start to End it takes the day's parsed lines from the cache or reads that
     * day's log file, then adds the rows that match the job, employee and project filter. If Start
     * or End is empty, no day is visited and TimeBits is set to an empty list.
     */
    private void load( Document doc ) {

        Value start = doc.getValue( "Start" );
        Value end = doc.getValue( "End" );
        Value job = doc.getValue( "Job" );
        Value employee = doc.getValue( "Employee" );
        Value project = doc.getValue( "Project" );

        Rows rows = new Rows(
                getRef(), "TimeBits", application.gui5() );

        if ( !start.isNull() && !end.isNull() ) {
            try {
                for ( Date date
                        : DateUtils.dates(
                                start.dateValue().getTime(),
                                end.dateValue().getTime() ) ) {

                    // A cache hit skips file access completely; only the filter check below runs
                    // for that day.
                    List<Entity> entities = timeBitHistoryCache.get( date );
                    if ( entities == null ) {
                        entities = new ArrayList<>();
                        timeBitHistoryCache.put( date, entities );

                        // The stop request is checked only for days not yet cached and after their
                        // empty list is stored, so stopping keeps the rows gathered so far and
                        // leaves that day cached as empty.
                        if ( ThreadUtils.hasStopRequest() ) {
                            break;
                        }
                        DateTime dt = new DateTime( date );

                        // A null result means no log file for the day; the day stays cached with
                        // no lines.
                        File f = TimeBitUtils.getLogFile( dt, false );
                        if ( f != null ) {
                            StringBuffer b = FileUtils.readFile( f );

                            // Every line becomes an Entity; lines without a job entry get no row
                            // document and are dropped by the null check below.
                            String[] lines = b.toString().split( "\n" );
                            for ( String line : lines ) {
                                Entity en = new Entity( line );
                                entities.add( en );
                            }
                        }
                    }

                    // Filtering runs on each load over cached and new entities alike, so a changed
                    // employee, project or job filter takes effect without rereading files.
                    for ( Entity en : entities ) {
                        if ( en.getDocument() != null
                                && en.matches( job, employee, project ) ) {
                            rows.addRow( en.getDocument() );
                        }
                    }

                }
            } catch ( IOException ex ) {
                // Ignore
            }
        }
        // Writes the rows collected so far, also when an IOException ended the loop early.
        doc.setValue( "TimeBits", rows.getList() );
    }

    /**
     * One log line: it holds the row document shown in the list and the job, employee and project
     * values used by matches, which stay null when the line has no job entry or its job cannot be
     * loaded.
     */
    private class Entity {

        private Value job;
        private Value employee;
        private Value project;

        private Document row;

        public Entity( String line ) {

            // Only lines that contain "Job: " produce a row; for the others row stays null and
            // getDocument returns null.
            if ( line.indexOf( "Job: " ) == -1 ) {
                // Ignore
            }
            else {
                // The row is created from the row template in the Temp datastore and numbered from
                // the view's shared id counter.
                row = getRowTemplate().createNew(
                        application,
                        application.getDatastore( "Temp" ) );
                row.setValue( "Id", id++ );

                parse( line );

                // The Job value was set by parse from a "Job: " part; it is used as the key of a
                // job in the Default datastore.
                Value jobKey = row.getValue( "Job" );
                if ( jobKey != null ) {
                    DocumentLink dl =
                            new DocumentLink( "Default", "Job", jobKey );
                    try {
                        // Loading the job supplies the employee and project that matches compares
                        // against, and the links shown in the list.
                        Document jobDoc = application.load( dl );

                        job = new Value( jobDoc );
                        employee = jobDoc.getValue( "Employee" );
                        project = jobDoc.getValue( "Project" );

                        row.setValue( "EmployeeLink", employee );
                        row.setValue( "ProjectLink", project );
                        row.setValue( "JobLink", job );
                    } catch ( Exception ex ) {
                        // When the job cannot be loaded, only the unresolved link is shown; job,
                        // employee and project stay null, so the row passes matches only when all
                        // three filters are empty.
                        row.setValue( "JobLink", dl );
                    }
                }
            }

        }

        public void parse( String line ) {
            // The first 19 characters of a log line hold the creation timestamp
            String createdAt = line.substring( 0, 19 );
            row.setValue( "CreatedAt", new Value( createdAt ) );
            // Drops the 19 timestamp characters and the single character after them.
            line = line.substring( 20 );

            // Each marker is nine characters long, which the skip of index + 9 below relies on;
            // create is tested first, then delete, then change.
            int create = line.indexOf( ": create " );
            int delete = line.indexOf( ": delete " );
            int change = line.indexOf( ": change " );

            int index = 0;
            if ( create != -1 ) {
                index = create;
                row.setValue( "Action", new Value( "create" ) );
            }
            else if ( delete != -1 ) {
                index = delete;
                row.setValue( "Action", new Value( "delete" ) );
            }
            else if ( change != -1 ) {
                index = change;
                row.setValue( "Action", new Value( "change" ) );
            }

            // The text before the marker, for example "T42 (u1)", is kept as the transaction and
            // becomes part of the group caption.
            String transaction = line.substring( 0, index );

            line = line.substring( index + 9 );

            // The creator is the text between the first "(" and the first ")", so "T42 (u1)" gives
            // "u1".
            String createdBy = transaction.substring(
                    transaction.indexOf( "(" ) + 1,
                    transaction.indexOf( ")" ) );
            row.setValue( "CreatedBy", new Value( createdBy ) );

            // The rest is split on " | ": part 0 is the date, part 1 the period, and every further
            // part is a "name: value" pair; for example "D | 0830 - 1015 = 1.75 | Job: 17 | Note:
            // null".
            String[] parts = line.split( " \\| " );

            row.setValue( "Date", new Value( parts[ 0 ] ) );

            {
                String period = parts[ 1 ];
                {
                    // The start is the text before " - " with a colon inserted after two
                    // characters, so "0830" becomes "08:30"; the end is handled the same way up to
                    // " = ".
                    String start = period.substring( 0,
                            period.indexOf( " - " ) );
                    row.setValue( "Start",
                            new Value( start.substring( 0, 2 ) + ":"
                                    + start.substring( 2 ) ) );
                }
                period = period.substring( period.indexOf( " - " ) + 3 );
                {
                    String end = period.substring( 0,
                            period.indexOf( " = " ) );
                    row.setValue( "End",
                            new Value( end.substring( 0, 2 ) + ":"
                                    + end.substring( 2 ) ) );
                }
                period = period.substring( period.indexOf( " = " ) + 3 );
                {
                    // The decimal hours after " = " are split into whole hours and rounded
                    // minutes: 1.75 gives 1 hour and round(0.75 * 60) = 45 minutes, shown as
                    // "01:45 (1.75)"; hours of ten or more are not padded.
                    double time = Double.parseDouble( period );
                    int hours = (int) time;
                    int minutes = (int) Math.round( ( time - hours ) * 60 );

                    String timeString = "" + ( ( hours < 10 )
                            ? ( "0" + hours ) : hours );
                    timeString += ":" + ( ( minutes < 10 )
                            ? ( "0" + minutes ) : minutes );
                    timeString += " (" + period + ")";
                    row.setValue( "Time", new Value( timeString ) );
                }
            }

            // The name/value pairs fill only fields that the row template defines; other names are
            // ignored, and the text "null" is stored as an empty string, so "Note: null" gives an
            // empty Note.
            for ( int i = 2; i < parts.length; i++ ) {
                String part = parts[ i ];
                String name = part.substring( 0, part.indexOf( ": " ) );
                String value = part.substring( part.indexOf( ": " ) + 2 );

                if ( value.equals( "null" ) ) {
                    value = "";
                }

                if ( row.hasValue( name ) ) {
                    row.setValue( name, new Value( value ) );
                }
            }

            String source = row.stringValue( "Source" );

            // The Transaction text joins the transaction part, the timestamp and the Source value
            // when it is not null; the list groups rows by this text, so all rows of one logged
            // transaction appear together.
            String text = transaction + " " + createdAt;
            if ( source != null ) {
                text += " " + source;
            }
            row.setValue( "Transaction", new Value( text ) );
        }

        /**
         * Each filter value that is set must equal the value resolved from the entity's job; empty
         * filters are skipped. An entity whose job could not be loaded has null values, so any set
         * filter rejects it.
         */
        public boolean matches( Value job, Value employee, Value project ) {
            boolean match = true;

            if ( match && job != null && !job.isNull() ) {
                match = job.equals( this.job );
            }
            if ( match && employee != null && !employee.isNull() ) {
                match = employee.equals( this.employee );
            }
            if ( match && project != null && !project.isNull() ) {
                match = project.equals( this.project );
            }

            return match;
        }

        public Document getDocument() {
            return row;
        }
    }

    /**
     * Returns the template for one row.
     *
     * @return Template for one row, always returns the same template instance.
     */
    public DocumentTemplate getRowTemplate() {
        // Get temp template
        DocumentTemplate template = application.getTemplate(
                "Temp", "TimeBitHistoryRow" );

        // The row template is looked up as a session template in Temp; only when it is missing is
        // it built and registered, so later calls in the session return the same instance.
        if ( template == null ) {
            // Not yet created in session, create it
            Document doc = new Document( application );
            doc.setType( "TimeBitHistoryRow" );

            {
                // Id, Job and Source are hidden: Job is shown as the loaded link in JobLink and
                // Source only within the Transaction text.
                doc.addValue( "Id", (byte) 0, true );
                doc.setProperty( "Id", FieldProperty.Visible, false );

                doc.addValue( "Job", (byte) 0 );
                doc.setProperty( "Job", FieldProperty.Visible, false );

                doc.addValue( "Source", (byte) 0 );
                doc.setProperty( "Source", FieldProperty.Visible, false );

                doc.addValue( "Transaction", (byte) 0 );
                doc.addValue( "CreatedBy", (byte) 0 );
                doc.addValue( "CreatedAt", (byte) 0 );
                doc.addValue( "Action", (byte) 0 );
                // The Action field names the TimeBitHistoryAction formats, which
                // generateColumnConfig fetches for the Action column.
                doc.setProperty( "Action", "ValueBasedFormats",
                        "TimeBitHistoryAction" );
            }
            {
                doc.addValue( "Date", (byte) 4 );
                doc.addValue( "Start", (byte) 0 );
                doc.addValue( "End", (byte) 0 );
                doc.addValue( "Time", (byte) 0 );
                doc.addValue( "Note", (byte) 0 );
            }
            {
                doc.addValue( "EmployeeLink", (byte) 8 );
                doc.setProperty( "EmployeeLink", FieldProperty.AllowedDocumentType, "Employee" );
                doc.setProperty( "EmployeeLink", FieldProperty.Caption, "Employee" );

                doc.addValue( "ProjectLink", (byte) 8 );
                doc.setProperty( "ProjectLink", FieldProperty.AllowedDocumentType, "Project" );
                doc.setProperty( "ProjectLink", FieldProperty.Caption, "Project" );

                doc.addValue( "JobLink", (byte) 8 );
                doc.setProperty( "JobLink", FieldProperty.AllowedDocumentType, "Job" );
                doc.setProperty( "JobLink", FieldProperty.Caption, "Job" );
            }

            // The fields from here on have no fixed handling; parse fills them when a log line
            // holds a pair with the same name.
            doc.addValue( "InternalNote", (byte) 0 );

            {
                doc.addValue( "AssessableTime", (byte) 0 );
                doc.addValue( "Running", (byte) 0 );
                doc.addValue( "Checked", (byte) 0 );
                doc.addValue( "Billed", (byte) 0 );
                doc.addValue( "InvoiceHeader", (byte) 0 );
                doc.addValue( "InvoiceLine", (byte) 0 );
                doc.addValue( "Customer", (byte) 8 );
                doc.setProperty( "Customer", FieldProperty.AllowedDocumentType, "Customer" );
            }

            // Registering the template for the session is what lets the lookup above find it on
            // the next call.
            template = new DocumentBasedTemplate( doc, "Temp", false );
            Templates.addSessionTemplate( application, "Temp", template );
        }
        return template;
    }

    /**
     * Builds one disabled column for each visible template field, with a width of 50 and no
     * sorting unless the field name has its own settings below.
     */
    private ColumnConfig generateColumnConfig(
            DocumentTemplate template ) {

        SimpleColumnConfig scc = new SimpleColumnConfig( application );

        reloadColumnConfiguration( "TimeBits" );

        for ( DocumentField field : template ) {
            if ( field.isVisible() ) {
                String name = field.getName();

                ValueBasedFormats valueBasedFormats = null;
                SortOrder sorting = SortOrder.UNSORTED;
                int width = 50;
                // Only Action gets value-based formats, fetched for the Action field of the row
                // template.
                if ( name.equals( "Action" ) ) {
                    valueBasedFormats
                            = ValueFormatContainer.getInstance().getVisualFormat(
                                    application, getRowTemplate(),
                                    name );
                }
                else if ( name.equals( "CreatedAt" ) ) {
                    // CreatedAt is the only column sorted ascending, which orders rows by the
                    // timestamp text taken from the log line.
                    sorting = SortOrder.ASCENDING;
                    width = 125;
                }
                else if ( name.equals( "Time" )
                        || name.equals( "EmployeeLink" )
                        || name.equals( "ProjectLink" )
                        || name.equals( "JobLink" ) ) {
                    width = 100;
                }
                else if ( name.equals( "Date" ) ) {
                    width = 75;
                }
                LocalizedString caption = field.getCaption();

                ListColumn column = new ListColumn(
                        name, caption, sorting, null,
                        valueBasedFormats, ColumnType.VALUE,
                        null, false, EditorType.forField( field ),
                        null );

                column.setEnabled( false );
                column.setWidth( width );

                scc.add( column );
            }

        }

        return scc;
    }

    /**
     * Rows are grouped by Transaction, and the check boxes, paging, quick search, index and icon
     * are hidden because the list is only for viewing.
     */
    private ListConfig generateListConfig() {
        ListConfig listConfig = new ListConfig();
        listConfig.setGroupField( "Transaction" );
        listConfig.setShowCheckBox( false );
        listConfig.setShowPagingControls( false );
        listConfig.setShowQuicksearch( false );
        listConfig.setShowIndex( false );
        listConfig.setShowIcon( false );
        return listConfig;
    }

}
