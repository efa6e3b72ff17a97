/*
 * Builds per-project time-sheet reports from tracked job time and writes them into one compound
 * report file. The time comes either from the jobs billed on a single invoice or from every job of
 * the chosen projects. evaluate gathers invoices and projects from the input links and the chart
 * filter, then calls fillReportDocuments. For each job, fillReportDocuments runs loadTimes to
 * query time-tracking records and createReportLines to merge their periods into detail documents
 * of the type defined by createSessionTemplates. evaluate then takes the report template from the
 * lines, adds a header from createHeader and a parameter-info footer to each project's report, and
 * appends the non-empty reports in descriptive order. The application constructor registers the
 * session template before any lines are created with application.create.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.access.AccessException;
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
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ChartCostFilter;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Report-based chart registered among the project charts; its detail lines, template and report
 * definition all share one chart document type name.
 */
public class ReportTimeSheetDSK
        extends AbstractReportBasedChart {

    /**
     * Name of the detail line document type, also used as the key for the report definition and
     * the sample template; it equals the name passed to the superclass constructor.
     */
    private static String             chartDocumentType = "ReportDSKTimeSheet";


    /**
     * No application is passed to the superclass here and no session template is created.
     */
    public ReportTimeSheetDSK() {
    }

    /**
     * Creates the session template at construction so the detail line type exists before
     * createReportLines calls application.create with it.
     */
    public ReportTimeSheetDSK( Application application ) {
        super( application, "ReportDSKTimeSheet" );
        createSessionTemplates(application);
    }


    /**
     * Returns false only when projects were found but none produced a line, and marks the result
     * invalid in that case; every other path, including handled exceptions and the no-data case,
     * returns true with validity and message carried in result.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // Inputdata holds document links; only InvoiceHeader and Project links are kept, each in a
        // collection created on first use, so a collection stays null when no link of that type
        // appears.
        ValueList inputData = parameters.collectionValue("Inputdata");
        CollectionDocument invoices = null;
        CollectionDocument projects = null;
        for ( int i=0; i < inputData.size(); i++ ) {
            try {
                DocumentLink link = inputData.get(i).documentLinkValue();
                if ( link.getType().equals( "InvoiceHeader" ) ) {
                    if ( invoices == null ) {
                        invoices = new CollectionDocument( application );
                    }
                    // A link that resolves to no document (null) is skipped without a message.
                    Document invoiceDoc = application.getDocument( link );
                    if ( invoiceDoc != null ) {
                        invoices.addDocument( invoiceDoc );
                    }
                } else if ( link.getType().equals( "Project" ) ) {
                    if (projects == null) {
                        projects = new CollectionDocument(application);
                    }
                    Document projectDoc = application.getDocument(link);
                    if (projectDoc != null) {
                        projects.addDocument(projectDoc);
                    }
                }
            } catch ( AccessException ex ) {
                // ignore
            }
            catch ( DatastoreException ex ) {
                // Access errors skip the link silently, while datastore errors are logged; in both
                // cases the loop continues with the next link.
                application.log( ex );
            }
        }

        // Projects selected via the chart filter replace those from the input data
        ChartInputDataFilter filter = new ChartInputDataFilter( application,
                new ChartCostFilter( application, false ), application.fullname( "./config/charts/ChartCost.xml" ) );
        // getSourceData returns collections keyed by document type; when it has no Project entry,
        // projects becomes null here even if Project links were in Inputdata.
        Map<String, CollectionDocument> data = filter.getSourceData( parameters );
        projects = data.get( "Project" );

        // With neither invoices nor projects, every Project whose ParentProject equals an empty
        // value is queried.
        if (invoices == null && projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.add(Query.exp("ParentProject", "=", new Value("")));
            projects = application.performQuery(q);
        }

        Document invoice = null;
        // Guards the case where the fallback query produced no collection; the result is then left
        // unchanged.
        if (invoices == null && projects == null) {
            return true;
        }

        // Only the first invoice in the collection is reported; any further invoices are not read.
        if (invoices != null && invoices.getDocumentCount() > 0) {
            invoice = invoices.getDocument(0);
        }

        // Start and End are optional and null leaves that side of the range open; when an invoice
        // is reported, loadTimes replaces both with the invoice's date frame.
        DateTime start = null;
        if ( !parameters.getValue( "Start" ).isNull() ) {
            start = parameters.dateValue( "Start" );
        }

        DateTime end = null;
        if ( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }

        // Arguments request assessable time but not checked-only time; with an invoice present the
        // projects collection is not consulted.
        Map<Document, CollectionDocument> projectTimeTrackings = fillReportDocuments( application, chartDocumentType, invoice, projects, false, true, false, start, end );


        // The one report definition gets the template of the first line of each project with data,
        // so each later project overwrites it; all lines are created from the same chart document
        // type.
        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);
        boolean templateSet = false;
        for (Document project : projectTimeTrackings.keySet()) {
            CollectionDocument reportData = projectTimeTrackings.get(project);
            if (reportData.getDocumentCount() > 0) {
                Document line = reportData.getDocument(0);
                DocumentTemplate template = line.getTemplate();
                // When a line carries no template, one is built from the line itself.
                if (template == null) {
                    template = createChartTemplate(line);
                }
                reportDefinition.setTemplate(template);
                templateSet = true;
            }
        }
        // Projects exist but each produced zero lines, so the chart fails; an empty map, as when
        // the invoice's Project link cannot be followed, continues instead and ends with a valid
        // result carrying the "No data found" message.
        if (!templateSet && !projectTimeTrackings.isEmpty()) {
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }

        // Display picks the output format; CHART is replaced by DEFAULT, and a name forName cannot
        // resolve (ClassNotFoundException) is logged and also yields DEFAULT.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            if ( ! parameters.getValue( "Display" ).isNull() ) {
                format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                if ( format == OutputFormat.CHART ) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch ( ClassNotFoundException ex ) {
            application.log( ex );
            format = OutputFormat.DEFAULT;
        }

        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );

        // Base URL for the report: the servlet URL in a servlet application, otherwise the
        // ApplicationURL system property; the + "" concatenation turns a null property into the
        // text "null" instead of null.
        String urlBase = null;
        if ( application instanceof ServletApplication ) {
            urlBase = ((ServletApplication)application).getServletURL();
        } else {
            urlBase = application.getSystemProperty( "ApplicationURL" ) + "";
        }

        // Generated files go to the first directory returned for the downloadable charts path.
        String outputDirectory = fileNames[0];

        try {

            // Each project becomes one sub-report; one page per report is used only when
            // SinglePagePerReport is present and true.
            CompoundReport compoundReport = new CompoundReport( " " );
            compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
            boolean dataAdded = false;

            // The map keys are copied into a collection so projects appear in the application's
            // descriptive sort order rather than the unspecified HashMap order.
            CollectionDocument sortedProjects = new CollectionDocument(application);
            for (Document project : projectTimeTrackings.keySet()) {
                sortedProjects.addDocument(project);
            }
            sortedProjects.sort(application.getDescriptiveSorting());

            for (int p = 0; p < sortedProjects.getDocumentCount(); p++) {
                Document project = sortedProjects.getDocument(p);
                CollectionDocument reportData = projectTimeTrackings.get(project);
                // Projects without lines add no sub-report; dataAdded records whether at least one
                // did.
                if (reportData.getDocumentCount() > 0) {
                    FormatingReport report = (FormatingReport)Report.createReport( reportDefinition, reportData, format , urlBase, parameters );
                    // Title is a single space; the visible headings come from createHeader.
                    report.setTitle( " " );

                    // The customer comes from the invoice when one is reported, otherwise from the
                    // project's Customer link; a failed lookup is logged and leaves customer null,
                    // which createHeader falls back from.
                    Document customer = null;
                    if ( invoice != null ) {
                        InvoiceHeader invUtil = new InvoiceHeader( invoice );
                        customer = invUtil.getCustomer();
                    }
                    else {
                        try {
                            customer = project.followLink( "Customer", false );
                        } catch (Exception ex) {
                            application.log(ex);
                        }
                    }

                    // The generated header is written first; a header defined in the report layout
                    // is evaluated and flushed into the same stream after it, and a formatter
                    // error there drops only the layout part.
                    TokenStream header = createHeader( application, invoice, project, customer);
                    Block reportHeader = report.getReportHeader();
                    if ( reportHeader != null ) {
                        try {
                            reportHeader.evaluate( null ).flush( header );
                        } catch ( FormatterException ex ) {
                            // ignore
                        }
                    }
                    report.setReportHeader( header );

                    // The footer follows the same order: default parameter info first, then any
                    // footer from the report layout, and the combined stream replaces the footer.
                    TokenStream parameterInfo = new TokenStream();
                    ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
                    Block reportFooter = report.getReportFooter();
                    if ( reportFooter != null ) {
                        reportFooter.evaluate( null ).flush( parameterInfo );
                    }
                    report.setReportFooter( parameterInfo );

                    compoundReport.add(report, true);
                    dataAdded = true;
                }
            }
            // With both Folder and FileName given, the file is generated under that folder and
            // name; otherwise only the output directory is passed.
            if ( dataAdded ) {
                if ( parameters.hasValue( "Folder" ) && parameters.hasValue( "FileName" ) ) {
                    result.addFiles( compoundReport.generate( outputDirectory, parameters.get( "Folder" ).toString(), parameters.get( "FileName" ).toString() ) );
                } else {
                    result.addFiles( compoundReport.generate( outputDirectory ) );
                }
            }
            else {
                // The result stays valid here; only the message reports that nothing was found.
                result.setErrorMessage(new LocalizedString("System", "No data found"));
            }
        } catch ( ParseException ex ) {
            // All four handlers do the same: log, mark the result invalid and pass the exception
            // message with a null bundle as the error text.
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch ( ApplicationException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch ( IOException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch (BaseException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }

        return true;

    }

    /**
     * Maps each project document to its merged detail lines. With an invoice, only jobs referenced
     * as Source of its lines are read, within the invoice's date frame, and the single result is
     * stored under the invoice's Project; otherwise every job of each given project is read within
     * start and end. Lines are created with the given type name.
     */
    public static Map fillReportDocuments(Application application, final String type, Document invoiceDoc, CollectionDocument projects, final boolean international, boolean useAssessableTime, boolean useCheckedTime, DateTime start, DateTime end) {
        Map<Document, CollectionDocument> projectTimeTrackings = new HashMap<>();
        ProjectileSettings projectileSettings = application.getComponentOfType(ProjectileSettings.class);

        // With neither an invoice nor projects the returned map is empty.
        if (invoiceDoc == null && projects == null) {
            return projectTimeTrackings;
        }

        if (invoiceDoc != null) {
            InvoiceHeader invUtil = new InvoiceHeader(invoiceDoc);
            CollectionDocument invoiceLines = invUtil.getLines();

            CollectionDocument allTrackings = new CollectionDocument(application);
            for (int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++){
                Document invoiceLine = invoiceLines.getDocument(lineIndex);

                // An invoice line whose Source is missing or inaccessible is skipped (the access
                // case is logged); only Source documents of type Job contribute time.
                Document sourceDoc = null;
                try {
                    sourceDoc = application.getDocument(invoiceLine.getValue("Source").documentLinkValue());
                } catch (DataNotFoundException ex) {
                    // ignore
                } catch (AccessException ex) {
                    application.log(ex);
                }
                if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
                    allTrackings.add(loadTimes(application, invoiceDoc, sourceDoc, start, end, projectileSettings, useAssessableTime, useCheckedTime), false, (byte) 1);
                }
            }

            // Passing the invoice makes createReportLines keep only checked periods billed on this
            // invoice.
            CollectionDocument timeLines = createReportLines(application, allTrackings, invoiceDoc, useAssessableTime, useCheckedTime, type, projectileSettings);

            Document project;
            // If the invoice's Project link cannot be followed, nothing is stored and the map
            // stays empty.
            try {
                project = invoiceDoc.followLink("Project");
                projectTimeTrackings.put(project, timeLines);
            } catch (Exception ex) {
            }
        }
        else if (projects != null){

            // Each project gets its own entry, even with an empty collection, which lets evaluate
            // tell projects without data apart from an empty map.
            for (int p = 0; p < projects.getDocumentCount(); p++){
                Document project = projects.getDocument(p);
                Project pu = new Project(project);
                CollectionDocument allJobs = new CollectionDocument(application);
                allJobs.add(pu.getJobs(true, false), false, (byte) 1);

                CollectionDocument allTrackings = new CollectionDocument(application);
                for (int j = 0; j < allJobs.getDocumentCount(); j++){
                    // invoiceDoc is null here, so loadTimes keeps the caller's start and end.
                    allTrackings.add(loadTimes(application, null, allJobs.getDocument(j), start, end, projectileSettings, useAssessableTime, useCheckedTime), false);
                }

                CollectionDocument timeLines = createReportLines(application, allTrackings, null, useAssessableTime, useCheckedTime, type, projectileSettings);
                projectTimeTrackings.put(project, timeLines);
            }
        }
        return projectTimeTrackings;

    }

    /**
     * Queries the done time-tracking records of one job with positive Time, without access
     * control, bounded by the invoice's date frame when an invoice is given or else by the
     * optional start and end, and returns them in a new collection.
     */
    private static CollectionDocument loadTimes(Application application, Document invoiceDoc, Document sourceDoc, DateTime start, DateTime end, ProjectileSettings projectileSettings, boolean useAssessableTime, boolean useCheckedTime) {
        CollectionDocument allTrackings = new CollectionDocument(application);


        Query query = new Query();
        query.setAccessControl(false);
        query.setDocumentType(DocumentType.TIME_TRACKING_DONE);
        query.add(Query.exp("Job", "=", new Value(sourceDoc.createDocumentLink())));
        if (invoiceDoc != null) {
            // The invoice frame overrides start and end; either entry may still be null, and then
            // no bound is added on that side.
            DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame(invoiceDoc);
            start = timeFrame[0];
            end = timeFrame[1];
        }
        if (start != null) query.add(Query.exp("Date", ">=", new Value(start)));
        if (end != null)   query.add(Query.exp("Date", "<=", new Value(end)));
        // Records with zero or negative Time are left out.
        query.add(Query.exp("Time", ">" , new Value(0.0)));

        CollectionDocument jobHours = application.performQuery(query);
        allTrackings.add(jobHours, false, (byte) 1);

        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(jobHours);
        for (TimeTracking ttUtil : timeTrackingUtils){
            double periodTimes = 0.0d;

            int max = ttUtil.getPeriodCount();
            for (int periodIndex = 0; periodIndex < max; periodIndex++) {

                // has a time period already an invoice reference? If not, take this period (if invoice does not exist)
                DocumentLink invLink = ttUtil.getInvoice(periodIndex);
                if (useAssessableTime) {
                    if (invLink == null) {
                        if (useCheckedTime) {
                            if (ttUtil.getChecked(periodIndex)) {
                                periodTimes += ttUtil.getAssessableTime(periodIndex);
                            }
                        } else {
                            periodTimes += ttUtil.getAssessableTime(periodIndex);
                        }
                    }
                } else {
                    periodTimes += ttUtil.getPeriodTime(periodIndex);
                }
            }
            if (projectileSettings.getRoundTimesToBeBilled()) {
                periodTimes = Value.round(periodTimes, 2);
            }
        }
        return allTrackings;
    }

    /**
     * Turns tracking records into detail lines of the given type, one per distinct combination of
     * occupation, employee, date, note, internal note and location; periods sharing that
     * combination are summed into the same line. Records are first sorted by Date, but the
     * returned lines follow the TreeMap's key order. Lines whose summed BilledTime is not positive
     * are dropped.
     */
    private static CollectionDocument createReportLines(Application application, CollectionDocument allTrackings, Document invoiceDoc, boolean useAssessableTime, boolean useCheckedTime, final String type, ProjectileSettings projectileSettings){
        CollectionDocument detailedTimes = new CollectionDocument( application );
        Sorting sorting = new Sorting();
        sorting.sort("Date", true);
        allTrackings.sort(sorting.getComparator(application));
        SortedMap<SimpleCompoundComparable, Document> sortMap = new TreeMap<>();
        // Cache handed to the external price lookup for every priced line.
        ComputationCache recalculateCache = ComputationCache.getInstance(application);

        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(allTrackings);
        for (TimeTracking ttUtil : timeTrackingUtils) {
            // The first time bit supplies Job and Date for all periods of this tracking.
            Document tracking = ttUtil.getTimeBit(0);
            DocumentLink jobLink = tracking.documentLinkValue("Job");
            // Access control is switched off on the link before loading; a job that still cannot
            // be read is skipped, with only datastore errors logged.
            jobLink.setAccessControl(false);
            Document jobDoc = null;
            try {
                jobDoc = application.getDocument(jobLink);
            } catch (DatastoreException ex) {
                application.log(ex);
            } catch (AccessException ex) {
            }
            if (jobDoc == null) {
                continue;
            }
            DateTime date = tracking.dateValue("Date");

            int max = ttUtil.getPeriodCount();
            for (int periodIndex = 0; periodIndex < max; periodIndex++) {

                // A period counts as billed on the invoice through its own invoice link or through
                // the record's InvoiceHeader field.
                DocumentLink periodInvoiceLink = ttUtil.getInvoice(periodIndex);
                DocumentLink timeTrackingInvoiceLink = null;
                if (!tracking.getValue("InvoiceHeader").isNull()) {
                    timeTrackingInvoiceLink = tracking.documentLinkValue("InvoiceHeader");
                }

                boolean readTime = false;
                // For a given invoice only checked periods billed on it count, otherwise every period
                if (invoiceDoc != null) {
                    if (((periodInvoiceLink != null && periodInvoiceLink.equals(invoiceDoc.createDocumentLink())) || (timeTrackingInvoiceLink != null && timeTrackingInvoiceLink.equals(invoiceDoc.createDocumentLink()))) && ttUtil.getChecked(periodIndex)) {
                        readTime = true;
                    }
                } else {
                    readTime = true;
                }
                if (readTime) {
                    double periodTime = 0.0d;
                    double assessableTime = 0.0d;
                    double checkedTime = 0.0d;

                    // periodTime is the billed time: assessable time, limited to checked periods
                    // when useCheckedTime is set, or the raw period time when assessable time is
                    // off. For example, a checked period tracked at 1.5 h with 1.25 h assessable,
                    // under evaluate's flags, gives billed 1.25, assessable 1.25, checked 1.25 and
                    // tracked 1.5.
                    if (useAssessableTime) {
                        if (useCheckedTime) {
                            if (ttUtil.getChecked(periodIndex)) {
                                periodTime = ttUtil.getAssessableTime(periodIndex);
                            }
                        } else {
                            periodTime = ttUtil.getAssessableTime(periodIndex);
                        }
                    } else {
                        periodTime = ttUtil.getPeriodTime(periodIndex);
                    }
                    if (ttUtil.getChecked(periodIndex)) checkedTime = ttUtil.getAssessableTime(periodIndex);
                    assessableTime = ttUtil.getAssessableTime(periodIndex);
                    double trackedTime = ttUtil.getPeriodTime(periodIndex);

                    // Only the billed time is rounded, to two decimal places; assessable and
                    // checked time keep full precision.
                    if (projectileSettings.getRoundTimesToBeBilled()) {
                        periodTime = Value.round(periodTime, 2);
                    }

                    // A period with only tracked time still creates or updates a line, though a
                    // line whose BilledTime stays zero is discarded after the loop.
                    if (periodTime > 0.0d || trackedTime > 0.0d) {

                        Value jobOccupation = jobDoc.getValue("Occupation");

                        // An occupation set on the period takes precedence over the job's
                        // occupation.
                        Value timePeriodOccupation = null;
                        if (ttUtil.getOccupation(periodIndex) != null) {
                            timePeriodOccupation = new Value(ttUtil.getOccupation(periodIndex));
                        } else {
                            // Zeit wird mit der allgemeinen Occupation des Jobs verknüpft:
                            timePeriodOccupation = jobOccupation;
                        }

                        DocumentLink timePeriodOccupationLink = timePeriodOccupation.documentLinkValue();
                        DocumentLink jobOccupationLink = jobOccupation.documentLinkValue();

                        Projectile projectile = application.getComponentOfType(Projectile.class);
                        PrintingSettings printingSettings = projectile.getPrintingSettings();
                        // With occupation descriptions enabled, a ProjectwiseOccupation matching
                        // the job's project and the occupation replaces the period occupation link
                        // and value, which also changes the merge key; both links then get their
                        // Description as a temporary caption.
                        if (printingSettings.getPrintOccupationDescription()) {
                            if (!jobDoc.getValue("Project").isNull()) {
                                Query query = Query.create(false, "ProjectwiseOccupation");
                                query.add(Query.exp("Project", "=", jobDoc.getValue("Project")));
                                query.add(Query.exp("Occupation", "=", timePeriodOccupation));
                                // At most one result is requested, and only a single hit causes
                                // the substitution.
                                query.setSpecialProperty("MaxResultSize", Value.create(1));
                                CollectionDocument queryResult = application.perform(query);
                                if (queryResult.getDocumentCount() == 1) {
                                    // Substitute occupation, do NOT substitute Occupation in Job. Keep link to Occupation!
                                    Document projectwiseOccupation = queryResult.get(0);
                                    timePeriodOccupationLink = projectwiseOccupation.createDocumentLink();
                                    timePeriodOccupation = new Value(timePeriodOccupationLink);
                                }
                            }
                            Document timePeriodOccupationDoc = null;
                            try {
                                // A missing occupation document is logged and leaves its link's
                                // caption unchanged.
                                timePeriodOccupationDoc = application.load(timePeriodOccupationLink);
                            } catch (DataNotFoundException e) {
                                application.log(e);
                            }
                            if (timePeriodOccupationDoc != null && !timePeriodOccupationDoc.getValue("Description").isNull()) {
                                timePeriodOccupationLink.setTempCaption(timePeriodOccupationDoc.stringValue("Description"));
                            }

                            Document jobOccupationDoc = null;
                            try {
                                jobOccupationDoc = application.load(jobOccupationLink);
                            } catch (DataNotFoundException e) {
                                application.log(e);
                            }
                            if (jobOccupationDoc != null && !jobOccupationDoc.getValue("Description").isNull()) {
                                jobOccupationLink.setTempCaption(jobOccupationDoc.stringValue("Description"));
                            }
                        }
                        Value employee = jobDoc.getValue("Employee");

                        // Literal backslash-n sequences in the note become real line breaks.
                        String note = ttUtil.getNote(periodIndex);
                        if (note == null) {
                            note = "";
                        } else {
                            note = StringUtils.change("\\n", "\n", note);
                        }

                        String internalNote = ttUtil.getInternalNote(periodIndex);
                        if (internalNote == null) {
                            internalNote = "";
                        }

                        String location = ttUtil.getLocation(periodIndex);
                        if (location == null) {
                            location = "";
                        }

                        // Merge key: periods equal in all six parts accumulate into one line, and
                        // the key uses the occupation after any project-wise substitution.
                        SimpleCompoundComparable scc = new SimpleCompoundComparable(timePeriodOccupation, employee, date, note, internalNote, location);

                        // When the key already has a line, that stored line is updated and the
                        // newly created document is not used.
                        Document detailLine = application.create(type);
                        if (sortMap.containsKey(scc)) {
                            detailLine = sortMap.get(scc);
                        }
                        String weekday = Weekday.forDate(date).getShortCaption().toString(application);

                        detailLine.setValue("Weekday", weekday);
                        detailLine.setValue("Date", date);

                        // Builds location plus a space, then the internal note, then a line break
                        // and the note when visible text precedes it; location "Site", internal
                        // note "" and note "Setup" give "Site \nSetup".
                        String description = "";
                        if (location != null) description += location + " ";
                        if (internalNote != null) description += internalNote;
                        if (note != null) {
                            if (!description.trim().equals("")) description += "\n";
                            description += note;
                        }
                        detailLine.setValue("Description", description);
                        // BilledTime always accumulates; AssessableTime and CheckedTime accumulate
                        // only when hasValue reports the field.
                        detailLine.setValue("BilledTime", detailLine.doubleValue("BilledTime") + periodTime);
                        if (detailLine.hasValue("AssessableTime")) {
                            detailLine.setValue("AssessableTime", detailLine.doubleValue("AssessableTime") + assessableTime);
                        }
                        if (detailLine.hasValue("CheckedTime")) {
                            detailLine.setValue("CheckedTime", detailLine.doubleValue("CheckedTime") + checkedTime);
                        }

                        detailLine.setValue("Project", jobDoc.getValue("Project"));
                        detailLine.setValue("Job", jobLink);
                        detailLine.setValue("TimePeriodOccupation", timePeriodOccupationLink);
                        detailLine.setValue("Occupation", jobOccupationLink);
                        detailLine.setValue("Employee", jobDoc.getValue("Employee"));
                        detailLine.setValue("Note", note);
                        // Unit text is the application caption for Value.Unit with key h.
                        detailLine.setValue("UnitItem", application.getCaption("Value.Unit", "h"));
                        // Price is the job's external rate on the tracking date, and TotalPrice
                        // grows by billed time times that rate, e.g. 1.5 h at 80 adds 120; a
                        // lookup error is logged and leaves the rate at 0.
                        if (detailLine.hasValue("Price") && detailLine.hasValue("TotalPrice")) {
                            double externalPrice = 0;
                            double totalPrice = 0;
                            try {
                                externalPrice = ExternalJobPricing.getExternalPrice(jobDoc, projectile.getSettings(), tracking.dateValue( "Date" ), recalculateCache, false);
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            }
                            totalPrice = periodTime * externalPrice;
                            detailLine.setValue("Price", externalPrice);
                            detailLine.setValue("TotalPrice", detailLine.doubleValue("TotalPrice") + totalPrice);
                        }
                        // Stores the new line, or stores the updated line again, under its key.
                        sortMap.put(scc, detailLine);
                    }
                }
            }
        }

        // Only lines with positive summed BilledTime are returned, in key order.
        for (Document line : sortMap.values()) {
            if (line.doubleValue("BilledTime") > 0.0d) {
                detailedTimes.addDocument( line );
            }
        }
        return detailedTimes;
    }

    /**
     * Writes two tables into a new token stream. The first is a one-column block: full name,
     * report title, a blank bold row and, for an invoice, its number and billing frame. The second
     * is a three-column block with a customer row (label, name, today's date) and a project row
     * (label, name, blank). Formatter errors are logged and the stream written so far is returned.
     */
    public static TokenStream createHeader( Application application, Document invoice, Document project, Document customer ) {
        TokenStream stream = new TokenStream();

        Table headerInfo = new Table(1);
        headerInfo.setAlign((byte) 1);
        try {
            stream.write(headerInfo);
            LocalizedString name = Loc.name("DSKFullName");
            // A client id of "10" switches the first cell to the BBCFullName caption.
            if (application.getClientId().equals("10")) {
                name = Loc.name("BBCFullName");
            }
            SimpleCell cell = new SimpleCell( "DSKFullName", name.toString( application ) );
            cell.setFontSize( 12 );
            stream.write( cell );

            cell = new SimpleCell( "ReportTimeSheetDSK", Loc.name("ReportTimeSheetDSK").toString( application ) );
            cell.setFontSize( 14 );
            cell.setBold( true );
            cell.setUnderline( true );
            stream.write( cell );

            cell = new SimpleCell( " " );
            cell.setFontSize( 12 );
            cell.setBold( true );
            stream.write( cell );

            String number = "";
            if ( invoice != null ) {
                number = invoice.getLocalizedValue( "Description" );
                cell = new SimpleCell( "InvoiceDescription", "Zur Rechnung Nr.: " + number );
                cell.setFontSize( 12 );

                stream.write( cell );
                // The billing frame is shown only when both DateBegin and DateEnd are set.
                if ( ! invoice.getValue( "DateBegin" ).isNull() && ! invoice.getValue( "DateEnd" ).isNull() ) {
                    String timeFrame = invoice.getLocalizedValue( "DateBegin" ) + " - " + invoice.getLocalizedValue( "DateEnd" );

                    cell = new SimpleCell( "TimeFrame", Loc.name( "Billing time frame" ).toString( application ) + ": " + timeFrame );
                    cell.setFontSize( 12 );
                    stream.write( cell );
                }
            } else {
                // Without an invoice, a cell of spaces is written in place of the invoice rows.
                cell = new SimpleCell( "                           " );
                stream.write( cell );
            }

            stream.close(headerInfo);

            Table headerInfo2 = new Table( 3 );
            headerInfo2.setAlign( (byte) 1 );

            stream.write( headerInfo2 );

            cell = new SimpleCell( "Kunde:            " );
            cell.setBold( true );
            cell.setFontSize( 12 );
            stream.write( cell );

            // Customer text prefers the passed customer document, then the caption of the
            // project's Customer link, and otherwise a cell of spaces.
            if (customer != null) {
                cell = new SimpleCell("Customer", customer.getDisplayName( false ));
            }
            else if ( project != null && ! project.getValue("Customer").isNull() ) {
                cell = new SimpleCell("Customer", application.getCaption(project.documentLinkValue( "Customer" ), false));
            } else {
                cell = new SimpleCell("                              ");
            }

            cell.setFontSize( 12 );
            stream.write( cell );

            // Today's local date, padded with leading spaces, fills the third column of the
            // customer row.
            cell = new SimpleCell( "Date", "        " + application.getLocalTime().now().getDateString() );
            cell.setAlign( (byte) 3 );
            cell.setFontSize( 12 );
            stream.write( cell );

            cell = new SimpleCell( "Projekt:           " );
            cell.setBold( true );
            cell.setFontSize( 12 );
            stream.write( cell );

            // Project text prefers the invoice's Project link, so with an invoice the project
            // argument is not shown.
            if ( invoice != null) {
                cell = new SimpleCell( "Project", application.getCaption( invoice.documentLinkValue( "Project" ), false ));
            }
            else if ( project != null) {
                cell = new SimpleCell( "Project", project.getDisplayName( false ));
            }
            else {
                cell = new SimpleCell( " " );
            }

            cell.setFontSize( 12 );
            stream.write( cell );

            // A cell of spaces fills the third column of the project row.
            cell = new SimpleCell( "                      " );
            stream.write( cell );

            stream.close(headerInfo2);


        } catch (FormatterException ex) {
            application.log( ex );
        }

        return stream;
    }

    @Override
    public void registerChart() {
        // Registers this class under the ProjectChart group with the action name
        // PerformReportDSKTimeSheet.
        ChartRegistry.registerChart("ProjectChart", "PerformReportDSKTimeSheet", getClass());
    }

    public byte getType() {
        return 2;
    }


    /**
     * @see de.norvovex.charts.AbstractReportBasedChart#createReportSamples()
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is the application's template for the chart document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    /**
     * @see de.norvovex.charts.AbstractReportBasedChart#isDesigneableReport()
     */
    @Override
    public boolean isDesigneableReport() {
        return true;
    }


    /**
     * @see de.norvovex.charts.AbstractReportBasedChart#createSessionTemplates(com.cyteto.v20.application.Application)
     */
    @Override
    public void createSessionTemplates(Application application) {
        // Declares the detail line type field by field; the names must match the setValue calls in
        // createReportLines, while Price and TotalPrice are not declared here and are written only
        // when hasValue reports them.
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + chartDocumentType );
        dh.put( "FieldName=Weekday IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
        dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
        dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=BilledTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=UnitItem IsKey=0 Type=STRING  Descriptive=0 " ); // No caption!
        dh.put( "FieldName=TimePeriodOccupation IsKey=0 Type=DOCUMENT_LINK Descriptive=0 Caption=TTOccupation" );
        dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
        dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
        dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
        dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
        Document sessionTemplate = dh.getDocument(application);
        // The template is built through createChartTemplate and added as a session template named
        // Default.
        Templates.addSessionTemplate(application, "Default", createChartTemplate( sessionTemplate ));

    }

    /**
     * @see de.norvovex.charts.AbstractReportBasedChart#createGlobalTemplates()
     */
    @Override
    public void createGlobalTemplates() {
        // no global templates needed
    }
}
