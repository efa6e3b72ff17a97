/*
 * Builds a two-part project report from time-tracking documents for a date range. evaluate takes
 * the time bits from a chart input filter or a datastore query and sets introBegin and introEnd.
 * sortTimeTrackings then turns each period with positive hours into a TimeEntry and groups these
 * in projectTable and timeTable. fillReportDocuments turns projectTable into sorted summary and
 * detail lines, which evaluate passes to a CompoundReport that writes the output files. Nothing
 * here clears the grouping tables, so they keep entries from earlier evaluate calls on the same
 * instance.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AssessmentChart_ProjectDetail_Filter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ProjectDetail_Projectwise
        extends AbstractReportBasedChart {


    // für die Zusammenfassung auf Projektebene
    protected static final String system = "System";
    /**
     * Grouping and cache tables shared by the methods below; the constant above is the key used in
     * timeTable when an entry has no customer or no project.
     */
    protected Hashtable customerTable = new Hashtable();
    /**
     * Project DocumentLink to a Hashtable of customer DocumentLink to a Vector of TimeEntry;
     * written by sortTimeTrackings and read by both passes of fillReportDocuments.
     */
    protected Hashtable projectTable = new Hashtable();
    /**
     * Date string to customer link (or "System"), then project link (or "System"), then job link
     * (or "System"), ending in a Vector of TimeEntry.
     */
    protected Hashtable timeTable = new Hashtable();
    protected Hashtable jobCache = new Hashtable();
    protected Hashtable employeeCache = new Hashtable();
    /**
     * Job links already counted by getAssessed; this must hold a table before getAssessed is
     * called.
     */
    protected Hashtable assessedTimes;
    /**
     * Cache of customer link to the description returned by getCustomerDescription, including the
     * fallback caption when the customer cannot be loaded.
     */
    protected Hashtable customerDescriptions = new Hashtable();

    /**
     * Set from the Start and End parameters in evaluate, then used as inclusive query bounds and
     * for the job estimate in sortTimeTrackings, so evaluate must set them first; a null or
     * null-valued DateTime means no bound.
     */
    private DateTime introBegin = null;
    private DateTime introEnd = null;

    private final static String chartDocumentType = "Report_ProjectDetail_Projectwise";
    /**
     * Set only by the two-argument constructor; when true, and the time-bit template has a Report
     * field, only time bits with Report = true are used.
     */
    private boolean reportDataOnly = false;

    /**
     * Calls only the superclass constructor and registers no session templates, unlike the other
     * two constructors.
     */
    public ProjectDetail_Projectwise() {
        super();
    }

    /**
     * Registers the session templates for both report line types, so application.create can build
     * those lines later.
     */
    public ProjectDetail_Projectwise( Application application) {
        super( application, "ProjectDetail_Projectwise");
        createSessionTemplates( application);
    }

    /**
     * Same as the one-argument constructor, and also sets whether only time bits marked as Report
     * are used.
     */
    public ProjectDetail_Projectwise( Application application, boolean report) {
        super( application, "ProjectDetail_Projectwise");
        createSessionTemplates( application);
        reportDataOnly = report;
    }


    /**
     * Returns true on every path; failures in building or writing the report are reported by
     * setting result invalid with the exception message.
     */
    public boolean evaluate( Document parameters, ChartResult result) {

        // Stays false unless the TakeEmployeeUnit parameter is present; it is passed on to the
        // project-detail filter.
        boolean takeEmployeeUnit = false;

        DocumentTemplate timeBitTemplate = application.getTemplate( DocumentType.TIME_BIT);
        if( parameters.hasValue( "TakeEmployeeUnit") ) {
            takeEmployeeUnit = parameters.booleanValue( "TakeEmployeeUnit");
        }

        // The filter reads its configuration from the XML file and returns a map of collections by
        // type, in which the time bits and a Customer collection may be missing.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new AssessmentChart_ProjectDetail_Filter( application, takeEmployeeUnit), application.fullname( "./config/charts/AssessmentChart_ProjectDetail.xml"));
        Map data = filter.getSourceData( parameters, false);

        introBegin = parameters.dateValue( "Start");
        introEnd = parameters.dateValue( "End");

        CollectionDocument timeTrackings = (CollectionDocument) data.get( DocumentType.TIME_BIT);
        // When this is null, sortTimeTrackings keeps time bits of every customer.
        CollectionDocument customers = (CollectionDocument) data.get( "Customer");

        // Sort on Date; begin and end below take the first and last document in this order.
        Sorting sorting = new Sorting( application);
        sorting.sort( "Date", true);

        // With no time bits from the filter, load them through a query; otherwise narrow the given
        // ones with the same date and Report conditions and sort them again.
        if( timeTrackings == null ) {


            // Query bauen

            Query q = new Query();
            q.setDocumentType( DocumentType.TIME_BIT);
            q.setSpecialProperty( "SQL_LoadAll", new Value( true));
            q.setSorting( sorting);
            // Keeps only time bits whose Date value is greater than 0, before the optional range
            // bounds are added.
            q.add( Query.exp( "Date", ">", new Value( 0) ) );


            // Both bounds are inclusive and each is added only when set.
            if( introBegin != null && !introBegin.isNull() ) {
                q.add( Query.exp( "Date", ">=", new Value( introBegin) ) );
            }
            if( introEnd != null && !introEnd.isNull() ) {
                q.add( Query.exp( "Date", "<=", new Value( introEnd) ) );
            }
            // Requires both a Report field in the time-bit template and reportDataOnly; either one
            // alone adds no condition.
            if( timeBitTemplate.hasValue( "Report") && reportDataOnly) {
                q.add( "Report", "=", new Value( true )  );
            }

            timeTrackings = application.performQuery( q);

        } else {

            Query q = Query.create( DocumentType.TIME_BIT);

            if( introBegin != null && !introBegin.isNull() ) {
                q.add( Query.exp( "Date", ">=", new Value( introBegin) ) );
            }
            if( introEnd != null && !introEnd.isNull() ) {
                q.add( Query.exp( "Date", "<=", new Value( introEnd) ) );
            }
            if( timeBitTemplate.hasValue( "Report") && reportDataOnly) {
                q.add( "Report", "=", new Value( true )  );
            }

            // filterDocuments yields the narrowed collection, which is then sorted with the
            // comparator of the same Date sorting.
            timeTrackings = timeTrackings.filterDocuments( q);
            timeTrackings.sort( sorting.getComparator(application));
        }

        // Must run before fillReportDocuments, which reads only what this step puts into
        // projectTable.
        sortTimeTrackings( timeTrackings, customers);

        // Erster und letzter Tag der TimeTrackings
        DateTime begin = null;
        DateTime end = null;

        // With no time bits, begin and end stay null.
        if( !(timeTrackings.getDocumentCount() == 0) ) {

            begin = timeTrackings.getDocument( 0).dateTimeValue( "Date");
            end = timeTrackings.getDocument( (timeTrackings.getDocumentCount()-1) ).dateTimeValue( "Date");
        }

        // Index 0 holds the project summary lines and index 1 the detail lines, matching the
        // report definitions below.
        CollectionDocument[] reportData = fillReportDocuments( begin, end);

        ReportDefinition[] reportDefinition = new ReportDefinition[2];
        reportDefinition[0] = getReportDefinition( "Report_ProjectDetail_ProjectwiseProject", parameters);
        reportDefinition[1] = getReportDefinition( "Report_ProjectDetail_ProjectwiseDetail", parameters);

        // The template comes from the first line, or is built from that line when it has none;
        // with no lines the definition keeps its own template.
        if( reportData[0].getDocumentCount() > 0 ) {
            Document line = reportData[0].getDocument( 0);
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line);
            }
            reportDefinition[0].setTemplate( template);
        }

        if( reportData[1].getDocumentCount() > 0 ) {
            Document line = reportData[1].getDocument( 0);
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line);
            }
            reportDefinition[1].setTemplate( template);
        }

        // DEFAULT is used when Display is null, names CHART, or names no known format
        // (ClassNotFoundException).
        OutputFormat format = OutputFormat.DEFAULT;

        try {

            if( !parameters.getValue( "Display").isNull() ) {
                format = OutputFormat.forName( parameters.stringValue( "Display") );
                if( format == OutputFormat.CHART ) {
                    format = OutputFormat.DEFAULT;
                }
            }

        } catch( ClassNotFoundException ex) {

            application.log( ex);
            format = OutputFormat.DEFAULT;
        }

        // Output files go to the first downloadable charts directory returned.
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true);
        String outputDirectory = fileNames[0];

        // Links in the report use the servlet URL in a servlet application and otherwise the
        // ApplicationURL system property, turned into a String by the concatenation.
        String urlBase = null;
        if( application instanceof ServletApplication ) {
            urlBase = ((ServletApplication)application).getServletURL();
        } else {
            urlBase = application.getSystemProperty( "ApplicationURL") + "";
        }

        try {

            String title = null;
            // The title stays null unless ShowTitle is present and true.
            if( parameters.hasValue( "ShowTitle") && parameters.booleanValue( "ShowTitle") ) {
                title = application.getCaption( "Document", getName() );
            }

            //erstellt die Klasse für den abschließenden Formatierungsprozess
            CompoundReport compoundReport = new CompoundReport( title ) ;

            compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport") && parameters.booleanValue( "SinglePagePerReport"));

            // The summary report is added before the detail report, so they appear in that order.
            FormatingReport report = (FormatingReport) Report.createReport( reportDefinition[0], reportData[0], format, urlBase, parameters);
            compoundReport.add( report, false);

            report = (FormatingReport) Report.createReport( reportDefinition[1], reportData[1], format, urlBase, parameters);
            compoundReport.add( report, false);

            // The footer becomes the default parameter info, followed by any existing footer; a
            // BaseException here is only logged and the report is still generated.
            try {
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo);

                Block reportFooter = compoundReport.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate( null).flush( parameterInfo);
                }

                compoundReport.setReportFooter( parameterInfo );
            } catch( BaseException ex) {
                application.log( ex);
            }

            // generate writes into outputDirectory, and the files it returns are added to the
            // chart result.
            result.addFiles( compoundReport.generate( outputDirectory ) );


        } catch( ParseException ex ) {
            // Each of the three exception types is logged and turned into an invalid result
            // carrying the exception message.
            application.log( ex );
            result.setValid( false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
        } catch( ApplicationException ex ) {
            application.log( ex );
            result.setValid( false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
        } catch( IOException ex ) {
            application.log( ex );
            result.setValid( false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
        }
        return true;
    }

    /**
     * Runs two passes over projectTable with the same order: projects sorted by descriptive
     * sorting, then the customers of each project sorted the same way. The first pass writes one
     * summary line per project and customer, and the second writes one detail line per kept
     * TimeEntry, grouped and sorted by job. The begin and end parameters are not read.
     */
    protected CollectionDocument[] fillReportDocuments( DateTime begin, DateTime end) {

        CollectionDocument[] result = new CollectionDocument[2];
        result[0] = new CollectionDocumentImpl( application, false);
        result[1] = new CollectionDocumentImpl( application, false);

        Document line = null;

        // Hashtable key order is undefined, so the keys are copied into a ValueList and sorted to
        // get a stable order.
        Enumeration projectNames = projectTable.keys();
        ValueList projects = new ValueListImpl( application);


        while ( projectNames.hasMoreElements() ) {

            DocumentLink projectName = (DocumentLink) projectNames.nextElement();
            projects.add( new Value( projectName ));
        }
        projects.sort( application.getDescriptiveSorting());

        for( int i = 0; i < projects.size(); i++ ) {

            DocumentLink project = projects.get( i).documentLinkValue();

            Hashtable customerTable = (Hashtable) projectTable.get( project);

            Enumeration customerNames = customerTable.keys();
            ValueList customers = new ValueListImpl( application);

            while ( customerNames.hasMoreElements() ) {

                DocumentLink customer = (DocumentLink) customerNames.nextElement();
                customers.add( new Value( customer ));
            }

            customers.sort( application.getDescriptiveSorting());

            for( int j = 0; j < customers.size(); j++ ) {

                DocumentLink customer = customers.get( j).documentLinkValue();

                // DurationOfUse and AssessableTime add up every entry, while EstimatedTime counts
                // each job once. Example: job A 2 h (estimate 10), job A 3 h (estimate 10), job B
                // 1 h (estimate 5) gives 6 h used and 15 h estimated.
                double time = 0;
                double assessableTime = 0;
                double estimatedTime = 0;

                Vector elements = (Vector) customerTable.get( customer);

                // Job links already counted; contains compares with equals, so the first entry of
                // each job supplies its estimate.
                Vector noDoubleJobs = new Vector();

                for( int k = 0; k < elements.size(); k++ ) {

                    TimeEntry entry = (TimeEntry) elements.elementAt( k);
                    time += entry.time;

                    assessableTime += entry.assessableTime;

                    DocumentLink jobLink = new DocumentLink( entry.job);

                    if( !noDoubleJobs.contains( jobLink) ) {

                        noDoubleJobs.addElement( jobLink);
                        estimatedTime += entry.estimatedTime;
                    }
                }

                line = application.create( "Report_ProjectDetail_ProjectwiseProject");
                line.setValue( "Project", new Value( project));
                line.setValue( "Customer", new Value( customer));
                line.setValue( "DurationOfUse", new Value( time)  );
                line.setValue( "AssessableTime", new Value( assessableTime)  );
                line.setValue( "EstimatedTime", new Value( estimatedTime)  );

                result[0].addDocument( line);
            }
        }

       // Only the presence of SkipZeroTimes is checked, not its value.
       boolean skipZeroTimes = parameters().hasValue( "SkipZeroTimes");

        for( int i = 0; i < projects.size(); i++ ) {

            DocumentLink project = projects.get( i).documentLinkValue();

            Hashtable customerTable = (Hashtable) projectTable.get( project);

            Enumeration customerNames = customerTable.keys();
            ValueList customers = new ValueListImpl( application);

            while ( customerNames.hasMoreElements() ) {

                DocumentLink customer = (DocumentLink) customerNames.nextElement();
                customers.add( new Value( customer ));
            }

            customers.sort( application.getDescriptiveSorting());

            for( int j = 0; j < customers.size(); j++ ) {

                DocumentLink customer = customers.get( j).documentLinkValue();

                Vector elements = (Vector) customerTable.get( customer);

                // Entries of this project and customer grouped by job link, so that detail lines
                // come out job by job in sorted order.
                Hashtable jobs = new Hashtable();

                for( int k = 0; k < elements.size(); k++ ) {

                    TimeEntry entry = (TimeEntry) elements.elementAt( k);

                    DocumentLink jobLink = new DocumentLink( entry.job);

                    Vector jobEntries = (Vector) jobs.get( jobLink);
                    if( jobEntries == null ) {
                        jobEntries = new Vector();
                        jobs.put( jobLink, jobEntries);
                    }

                    jobEntries.addElement( entry);
                }

                Enumeration jobNames = jobs.keys();
                ValueList jobList = new ValueListImpl( application);

                while ( jobNames.hasMoreElements() ) {

                    DocumentLink job = (DocumentLink) jobNames.nextElement();
                    jobList.add( new Value( job ));
                }

                jobList.sort( application.getDescriptiveSorting());

                for( int k = 0; k < jobList.size(); k++ ) {

                    DocumentLink job = jobList.get( k).documentLinkValue();

                    Vector timeEntries = (Vector) jobs.get( job);

                    for( int m = 0; m < timeEntries.size(); m++ ) {

                        TimeEntry entry = (TimeEntry) timeEntries.elementAt( m);
                        // With SkipZeroTimes present, entries whose assessable time is 0 or less
                        // produce no line.
                        if( entry.assessableTime > 0 || !skipZeroTimes ) {

                            line = application.create( "Report_ProjectDetail_ProjectwiseDetail");
                            line.setValue( "Project", new Value( project));
                            line.setValue( "Customer", new Value( customer));
                            line.setValue( "Job", new Value( job));
                            // The employee of the entry's job.
                            line.setValue( "Employee", new Value( entry.job.documentLinkValue( "Employee") ) );
                            line.setValue( "DurationOfUse", new Value( entry.time)  );
                            line.setValue( "AssessableTime", new Value( entry.assessableTime)  );
                            line.setValue( "Note", new Value( entry.note)  );
                            line.setValue( "Date", new Value( entry.date)  );
                            // Only the first entry of a job carries EstimatedTime, so adding up
                            // the column counts each estimate once. If that first entry is
                            // skipped, no line of the job carries it.
                            if( m == 0 ) {
                                line.setValue( "EstimatedTime", new Value( entry.estimatedTime)  );
                            }

                            // Occupation is set only when sortTimeTrackings could load it.
                            if( entry.occupation != null ) {
                                line.setValue( "Occupation", entry.occupation.createDocumentLink());
                            }

                            line.setValue( "InternalNote", new Value( entry.internalNote));

                            result[1].addDocument( line);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a job's BilledTime only the first time that job is passed in and 0 after that, so
     * totals count each job once. Example: the same job passed twice with BilledTime 4 gives 4,
     * then 0. A null job gives 0.
     */
    protected double getAssessed( Document job) {

        if( job == null ) {
            return 0;
        }

        DocumentLink jobLink = new DocumentLink( job);
        if( assessedTimes.get( jobLink) != null ) {

            return 0;
        } else {

            assessedTimes.put( jobLink, new Boolean( true));
            return job.doubleValue( "BilledTime");
        }
    }

    /**
     * Groups the time bits through TimeTracking.getTimeTrackings. The first time bit of each group
     * supplies the job, project and date, and each period with positive hours becomes one
     * TimeEntry. An entry is stored in projectTable only when it has a project, and in timeTable
     * whenever it has a job.
     */
    protected void sortTimeTrackings( CollectionDocument timeTrackings, CollectionDocument customers) {

        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( timeTrackings);

        for( TimeTracking ttUtil : timeTrackingUtils) {

            Document timeTracking = ttUtil.getTimeBit(0);

            for( int period = 0; period < ttUtil.getPeriodCount(); period++ ) {

                double time = ttUtil.getPeriod( period).getHours();
                // Periods with zero or negative hours are skipped and produce no entry.
                if( time <= 0 ) {
                    continue;
                }

                double assessableTime = ttUtil.getAssessableTime(period);
                String note = ttUtil.getNote(period);
                String internalNote = ttUtil.getInternalNote(period);

                // A period without its own customer takes the customer of the project. A failed
                // load leaves customer null but keeps the link, which is still used for filtering
                // and grouping.
                DocumentLink customerLink = ttUtil.getCustomer( period);
                Document customer = null;

                if( customerLink == null ) {
                    customer = getCustomer( timeTracking );
                    customerLink = new DocumentLink( customer);
                } else {
                    try {
                        customer = application.load( customerLink);
                    } catch( Exception ex) {
                    }
                }

                // Keeps the period when no customer collection was given, or when that collection
                // contains this customer link.
                if( customers == null || customers.getCollection().contains( new Value( customerLink)) ) {

                    // Occupation anlesen
                    Document occupation = null;
                    // The occupation is optional; a missing or unloadable one leaves it null.
                    DocumentLink occupationLink = ttUtil.getOccupation( period) ;

                    if( occupationLink != null) {
                        try {
                            occupation = application.load( occupationLink);
                        } catch( DataNotFoundException ex) {
                        }
                    }

                    // Project and job are loaded again for each period, and getProject itself
                    // loads the job once more.
                    Document project = getProject( timeTracking);
                    Document job = getJob( timeTracking);

                    // Periods whose job cannot be loaded are logged and skipped entirely,
                    // including from timeTable.
                    if( job != null ) {

                        Document employee = getEmployee( timeTracking);

                        // Stays 0 and is passed to TimeEntry as is.
                        double assessedTime = 0;

                        double estimatedTime = 0;

                        try {
                            // The job's estimate is limited to introBegin and introEnd; on a
                            // DatastoreException the exception is handled and the estimate stays
                            // 0.
                            estimatedTime = new Job( job).getEstimatedWorkingTime( introBegin, introEnd);
                        } catch( DatastoreException ex) {
                            application.handleException( ex);
                        }

                        TimeEntry entry = new TimeEntry( customer, project, job, employee, time, assessableTime, estimatedTime, assessedTime, note, timeTracking.dateTimeValue( "Date"), internalNote, occupation);
                        // Entries without a project are left out of projectTable and so out of
                        // both report parts.
                        if( project != null ) {

                            DocumentLink projectLink = new DocumentLink( project);

                            Hashtable customerTable = (Hashtable) projectTable.get( projectLink);
                            if( customerTable == null ) {
                                customerTable = new Hashtable();
                                projectTable.put( projectLink, customerTable);
                            }

                            Vector entries = (Vector) customerTable.get( customerLink);
                            if( entries == null ) {
                                entries = new Vector();
                                customerTable.put( customerLink, entries);
                            }

                            entries.add( entry);
                        }

                        // timeTable is keyed by the Date string of the first time bit of the
                        // group.
                        String date = timeTracking.stringValue( "Date");

                        Hashtable dates = (Hashtable) timeTable.get( date);
                        if( dates == null ) {
                            dates = new Hashtable();
                            timeTable.put( date, dates);
                        }

                        Hashtable customersDate = null;
                        // A null customer document, including one that failed to load, goes under
                        // "System" instead of its link.
                        if( customer != null ) {
                            customersDate = (Hashtable) dates.get( customerLink);
                            if( customersDate == null ) {
                                customersDate = new Hashtable();
                                dates.put( customerLink, customersDate);
                            }
                        } else {
                            customersDate = (Hashtable) dates.get( system);
                            if( customersDate == null ) {
                                customersDate = new Hashtable();
                                dates.put( system, customersDate);
                            }
                        }

                        Hashtable projectsCustomerDate = null;
                        // Without a project, both the project level and the job level use the
                        // "System" key. Example: customer C with no project ends up in
                        // timeTable[date][C]["System"]["System"].
                        if( project != null ) {

                            DocumentLink projectLink = new DocumentLink( project);
                            projectsCustomerDate = (Hashtable) customersDate.get( projectLink);
                            if( projectsCustomerDate == null ) {
                                projectsCustomerDate = new Hashtable();
                                customersDate.put( projectLink, projectsCustomerDate);
                            }
                        } else {
                            projectsCustomerDate = (Hashtable) customersDate.get( system);
                            if( projectsCustomerDate == null ) {
                                projectsCustomerDate = new Hashtable();
                                customersDate.put( system, projectsCustomerDate);
                            }
                        }

                        Vector jobsProjectCustomerDate = null;
                        if( project != null ) {

                            DocumentLink jobLink = new DocumentLink( job);
                            jobsProjectCustomerDate = (Vector) projectsCustomerDate.get( jobLink);
                            if( jobsProjectCustomerDate == null ) {
                                jobsProjectCustomerDate = new Vector();
                                projectsCustomerDate.put( jobLink, jobsProjectCustomerDate);
                            }
                        } else {
                            jobsProjectCustomerDate = (Vector) projectsCustomerDate.get( system);
                            if( jobsProjectCustomerDate == null ) {
                                jobsProjectCustomerDate = new Vector();
                                projectsCustomerDate.put( system, jobsProjectCustomerDate);
                            }
                        }
                        jobsProjectCustomerDate.add( entry);

                    } else {
                        application.log( "No job document found for " + timeTracking.stringValue( "Job") + " in time tracking " + timeTracking.getDisplayName( false));
                    }
                }
            }
        }
    }

    /**
     * Loads the customer linked from the job's project; returns null when there is no project or
     * the load throws.
     */
    protected Document getCustomer( Document timeTracking ) {

        Document project = getProject( timeTracking);
        if( project == null ) {
            return null;
        }

        DocumentLink customerLink = project.documentLinkValue( "Customer");
        Document customer = null;

        try {
            customer = application.load( customerLink);
        } catch( Exception ex) {
        }
        return customer;
    }

    /**
     * Follows the time bit's Job link to the job's Project link. A missing job is passed to
     * handleException as a NullPointerException and gives null, as do a missing link or a failed
     * load.
     */
    protected Document getProject( Document timeTracking ) {

        Document job = getJob( timeTracking);
        if( job == null ) {
            application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job"));
            return null;
        }

        DocumentLink projectLink = job.documentLinkValue( "Project");
        if( projectLink == null ) {
            return null;
        }

        Document project = null;

        try {
            project = application.load( projectLink);
        } catch( Exception ex) {
        }
        return project;
    }

    /**
     * Loads the document in the job's Employee field, with the same handling of a missing job, a
     * missing link or a failed load as getProject.
     */
    protected Document getEmployee( Document timeTracking ) {

        Document job = getJob( timeTracking);
        if( job == null ) {
            application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job"));
            return null;
        }

        DocumentLink projectLink = job.documentLinkValue( "Employee");
        if( projectLink == null ) {
            return null;
        }

        Document project = null;

        try {
            project = application.load( projectLink);
        } catch( Exception ex) {
        }
        return project;
    }

    /**
     * Only DataNotFoundException is caught, which gives null; callers treat null as no job.
     */
    protected Document getJob( Document timeTracking ) {

        DocumentLink jobLink = timeTracking.documentLinkValue( "Job");
        Document job = null;

        try {
            job = application.load( jobLink);
        } catch( DataNotFoundException e) {

        }

        return job;
    }

    /**
     * Caches one description per link. It starts from the application caption and is replaced by
     * the Customer1 field when the customer loads, and the caption is cached too when it does not.
     */
    protected String getCustomerDescription( DocumentLink link) {

        String customerDescription = application.getCaption( link, false);

        if( customerDescriptions.containsKey( link) ) {
            customerDescription = (String) customerDescriptions.get( link);
        } else {

            Document customerDoc = null;
            try {
                customerDoc = application.load( link);
            } catch (DataNotFoundException ex) {
            }

            if( customerDoc != null ) {
                customerDescription = customerDoc.stringValue( "Customer1");
            }

            customerDescriptions.put( link, customerDescription);
        }

        return customerDescription;
    }

    /**
     * One positive-hours period of a time tracking, with the documents and values it was found
     * with; entries are shared between projectTable and timeTable.
     */
    protected class TimeEntry {

        public Document customer;
        public Document project;
        public Document job;
        public Document employee;
        public double time;
        public double assessableTime;
        public double estimatedTime;
        public String note;
        public DateTime date;
        public String internalNote;
        public Document occupation;

        /**
         * The assessedTime argument is not kept in any field.
         */
        public TimeEntry( Document customer, Document project, Document job, Document employee, double time, double assessableTime, double estimatedTime, double assessedTime, String note, DateTime date, String internalNote, Document occupation) {

            this.customer = customer;
            this.project = project;
            this.job = job;
            this.employee = employee;
            this.time = time;
            this.assessableTime = assessableTime;
            this.estimatedTime = estimatedTime;
            this.note = note;
            this.date = date;
            this.internalNote = internalNote;
            this.occupation = occupation;
        }
    }

    /**
     * Registriert den Chart bei der ChartRegistry.
     */
    @Override
    public void registerChart() {

        // The same class is registered under the same name in both the AssessmentChart and the
        // EmployeeChart groups.
        ChartRegistry.registerChart( "AssessmentChart", "PerformProjectDetail_Projectwise", getClass() );
        ChartRegistry.registerChart( "EmployeeChart", "PerformProjectDetail_Projectwise", getClass() );
    }

    /**
     * Gibt den Typ des Charts zurück.
     */
    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {

        // Same order as the report definitions and data in evaluate: summary lines first, detail
        // lines second.
        DocumentTemplate[] samples = new DocumentTemplate[2];

        samples[0] = application.getTemplate( "Report_ProjectDetail_ProjectwiseProject");
        samples[1] = application.getTemplate( "Report_ProjectDetail_ProjectwiseDetail");

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {

        return true;
    }

    /**
     * Creates nothing; both line templates are added per session in createSessionTemplates.
     */
    @Override
    public void createGlobalTemplates() {
    }

    /**
     * Builds one template for each report line type from field specifications, with the same
     * fields that fillReportDocuments sets. Each is wrapped by createChartTemplate and added as a
     * "Default" session template. Each is built in its own try, so a DuplicateValueException on
     * the first is logged and the second is still added.
     */
    @Override
    public void createSessionTemplates( Application application) {

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put( "DocumentType=Report_ProjectDetail_ProjectwiseProject");
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
            dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put( "FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            Document template = dh.getDocument( application);

            Templates.addSessionTemplate( application, "Default", createChartTemplate( template));

        } catch(DuplicateValueException ex ) {
            application.log( ex);
        }

        try {

            DocumentHelper dh = new DocumentHelper();

            dh.put( "DocumentType=Report_ProjectDetail_ProjectwiseDetail");
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer");
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
            dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation");
            dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0");
            dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put( "FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put( "FieldName=InternalNote IsKey=0 Type=STRING Descriptive=0");

            Document template = dh.getDocument( application);

            Templates.addSessionTemplate( application, "Default", createChartTemplate( template));

        } catch(DuplicateValueException ex ) {
            application.log( ex);
        }


    }

}
