/*
 * Builds a resource-planning report with one line for each selected project and subproject,
 * showing job figures per employee and time period plus a sum for each period. evaluate gets
 * projects from the chart filter and fills an inner Matrix with those projects, their jobs and the
 * jobs' employees. expand then replaces the periods placeholder column with one column per period,
 * employee and figure, followed by one sum column per period and figure. It records every
 * generated column name in the shared fields map, and fillReportDocuments reads that map to total
 * figures over each employee's jobs. The lines are rendered into downloadable files, and warnings
 * about missing figures are collected in a memory log.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.StaticFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureIdManager;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.collections.SoftHashMap;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.project.Project;

import java.awt.Color;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Evaluate ressource times for each job
 *
 */
public class ReportResourcePlanning extends AbstractReportBasedChart {

    /**
     * Formats a period start as an eight-digit year-month-day suffix for generated field names;
     * expand and fillReportDocuments both build names through it, so one period always yields the
     * same name in both.
     */
    private DateFormat internalDateFormat = new SimpleDateFormat( "yyyyMMdd" );
    /**
     * Holds the line documents of the latest evaluation, one per loadable project; each evaluate
     * call replaces it.
     */
    private CollectionDocument reportData;
    /**
     * Maps each generated column field name to the job figure, range and source project field
     * behind it. expand writes it and fillReportDocuments reads it, so a name absent here gets no
     * value.
     */
    private Map<String,FieldProperties> fields = new HashMap<>();

    /**
     * Document type of the report lines, shared by the session template, the stored report
     * definition and the design sample.
     */
    private final static String chartDocumentType = "ResourcePlanning";


    /**
     * Leaves reportData unset and registers no session template.
     */
    public ReportResourcePlanning(){}

    /**
     * Starts with an empty line collection and registers the session template for the line type,
     * so line documents can be created from it later.
     */
    public ReportResourcePlanning( Application application ){
        super( application, "ProjectDelta" );
        reportData = new CollectionDocument( application, false );
        createSessionTemplates( application );
    }

    /**
     * Returns false with an invalid result when no line is produced. Otherwise it renders the
     * report and returns true, even when rendering throws; in that case the result is marked
     * invalid and carries the exception message.
     */
    public boolean evaluate( Document parameters, ChartResult result ) throws TimeoutException    {

        // The filter is configured from a chart configuration file and yields the selected source
        // documents.
        ChartInputDataFilter filter = new ChartInputDataFilter(
                application,
                new ProjectChartFilter(application),
                application.fullname("./config/charts/ChartCost.xml"));

        // Keyed by document type; a type with no selection gives null from the map.
        Map<String,CollectionDocument> data = filter.getSourceData( parameters );

        // filter delivered instances:
        CollectionDocument projects = data.get( "Project" );

        // With no Project selection, the query runs over every Project document.
        if( projects == null ){

            Query q = new Query();
            q.setDocumentType( "Project" );
            projects = application.performQuery( q );

        }


        // Employees stay sorted by their unique initials, which fixes the order of the employee
        // columns inside each period.
        Matrix matrix = new Matrix( application, new SortByInitials() );


        // find all projects

        for( Document project : projects ){

            matrix.addProject( project );

            // Subprojects are added too, so each one becomes its own report line.
            for( Document subProject : new Project( project).getSubprojects( true, false )){
                matrix.addProject( subProject );

            }

        }

        // The stored definition for the line type is overlaid with the chart parameters before
        // periods are derived, so the chosen interval and range shape the generated columns.
        ReportDefinition originalReport = getReportDefinition( chartDocumentType, parameters );
        originalReport.applyChartParameters( parameters );

        List<TimePeriod> periods = ReportUtils.getPeriods( originalReport );

        // Must run after all projects are added, because it walks the jobs of the projects already
        // in the matrix.
        findEmployees( matrix, data.get( "Employee" ));

        MemoryLog log = new SimpleMemoryLog( application );

        // expand fills the fields map that fillReportDocuments reads, so this order is required.
        ReportDefinition expandedReport = expand( originalReport, periods, matrix, log );

        reportData = fillReportDocuments( matrix, periods, expandedReport );


        // fillReportDocuments makes one line per loadable project, so an empty project selection
        // leads to the no-data branch.
        if( reportData.getDocumentCount() > 0 ){

            // render report

            Document line = reportData.getDocument( 0 );

            // The first line's template carries the generated fields added by
            // checkFieldInTemplate; when the line has no template, a chart template is built from
            // the line itself.
            DocumentTemplate template = line.getTemplate();

            if( template == null ){
                template = createChartTemplate( line );
            }

            expandedReport.setTemplate( template );


            // The Display parameter gives a legacy format code, which OutputFormat.fromLegacy
            // converts below.
            byte format = Report.outputFormat( parameters.stringValue( "Display" ));

            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );

            // Only the first downloadable charts directory receives the generated files.
            String outputDirectory = fileNames[ 0 ];

            try{
                Report report = Report.createReport( application, expandedReport, new DocumentList(reportData), OutputFormat.fromLegacy( format ), parameters, null );

                // The new footer starts with the default parameter info for this chart; the
                // definition's own footer, if any, follows it.
                TokenStream footer = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).format( application, footer );

                // append the report's own footer after the parameter info

                Block block = report.getReportFooter();

                if( null != block ){

                    // The existing footer block is evaluated without a context document and its
                    // tokens are appended.
                    block.evaluate( null ).flush( footer );

                }

                report.setReportFooter( footer );

                // The generated file names are handed to the chart result.
                result.addFiles( report.generate( outputDirectory ));


            }catch( ParseException ex ){
                // Every failure type gets the same handling: it is logged, and the result is
                // marked invalid with the exception message.
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }catch( ApplicationException ex ){
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

            }catch( IOException ex ){
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }catch( BaseException ex ){
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage()));
            }

            // Warnings from expand, such as figures that jobs do not provide, are shown only when
            // at least one was logged.
            if( log.size() > 0 ){
                application.getCurrentView().showLog( log );
            }

            return true;

        }else{

            result.setValid( false );
            result.setErrorMessage( new LocalizedString("System", "No data found"));
            return false;

        }

    }

    /**
     * Copies the definition with its columns rebuilt. Visible ordinary columns are copied,
     * invisible ones are dropped, and the periods placeholder is replaced, for each period, by one
     * column per employee and periodic Project figure, then one sum column per figure. A column is
     * made only when the project field has a Figure property whose job variant, with the same type
     * and source, is registered.
     */
    private ReportDefinition expand( ReportDefinition reportDefinition, List<TimePeriod> periods, Matrix matrix, MemoryLog log ){

        ReportDefinition expanded = new ReportDefinition( application, reportDefinition );
        // Starts with no columns; visible columns are added back below in their original order.
        expanded.clear();

        // An unset interval falls back to quarterly before the caption date format is derived from
        // it.
        if( null == reportDefinition.getInterval() ) {
            reportDefinition.setInterval( TimeInterval.QUARTERLY );
        }

        List<ReportColumn> periodicColumns = reportDefinition.getPeriodicColumns();
        DateFormat dateFormat = DateUtils.createDateFormat( reportDefinition.getInterval(), application );

        // Project fields named by periodic columns are looked up in the Default Project template
        // to find their Figure property.
        DocumentTemplate projectTemplate = application.getTemplate( "Default", "Project" );



        FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class );
        FigureIdManager figureIdManager = figuresManager.getIdManager();


        // Sum columns always get the sums background, while employee columns alternate between the
        // default and the alternative background.
        Color sumsBackground = reportDefinition.sumsBackgroundColor();
        ValueBasedFormat sumFormat = new ValueBasedFormatImpl();
        sumFormat.setBackgroundColor( sumsBackground );
        StaticFormat sumStaticFormat = new StaticFormat( sumFormat );

        Color alternativeBackground = reportDefinition.getAlternativeBackgroundColor();
        ValueBasedFormat alternativeFormat = new ValueBasedFormatImpl();
        alternativeFormat.setBackgroundColor( alternativeBackground );
        StaticFormat alternativeStaticFormat = new StaticFormat( alternativeFormat );


        // Flips after each employee and is never reset per period. With three employees, the first
        // period shades only the second employee, and the next period shades the first and the
        // third.
        boolean alternative = false;

        // Holds the figure names already warned about, so a missing job figure is logged once per
        // expand call even though it recurs for every period and employee.
        Set<Value> warnedFigures = new HashSet<>();

        for( ReportColumn column : reportDefinition.getInternalColumns() ){

            if( column.isVisible() ){


                // Only a periods placeholder column is expanded, and its position decides where
                // the generated columns appear.
                if( column.getPeriodsPlaceHolder() ) {

                    for( TimePeriod period : periods ){


                        for( EmployeeAdapter employee : matrix.getEmployees() ){

                            for( ReportColumn periodicColumn : periodicColumns ){

                                FigureRange figureRange = FigureRange.PERIOD;

                                // Accumulated columns read figures over the accumulated range;
                                // every other mode reads the single period.
                                if( periodicColumn.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED ){
                                    figureRange = FigureRange.ACCUMULATED;
                                }

                                ReportColumn employeeColumn = new ReportColumn( periodicColumn );

                                String projectField = periodicColumn.getFieldName();

                                // Only periodic columns on Project fields are expanded; others
                                // produce no employee columns.
                                if( projectField.startsWith( "Project." )) {
                                    // Strips the figure suffix and the Project. prefix to get the
                                    // template field name; for example, Project.Hours with no
                                    // suffix resolves to Hours.
                                    projectField = ReportUtils.removeFigureSuffix(projectField);

                                    projectField = StringUtils.after(projectField, "Project.");
                                    DocumentField field = projectTemplate.getField(projectField);

                                    if( field != null ) {

                                        // Project fields without a Figure property produce no
                                        // column.
                                        Value figureName = field.getProperty("Figure");

                                        if (figureName != null && !figureName.isNull()) {

                                            try {
                                                // A figure name that cannot be parsed throws
                                                // InvalidIdException, which is caught below and
                                                // handled like an unregistered figure.
                                                FigureId projectFigureId = figuresManager.getId(figureName.stringValue());

                                                // The job figure id keeps the project figure's type
                                                // and source but targets Job documents, because
                                                // values are read per job and then totalled per
                                                // employee.
                                                FigureId jobFigureId = figureIdManager.getId(
                                                        projectFigureId.getFigureType().getName(),
                                                        projectFigureId.getFigureSource().getName(),
                                                        "Job");

                                                if (figuresManager.isRegistered(jobFigureId)) {

                                                    // The same name is rebuilt in fillReportDocuments
                                                    // from the same column, employee and period to find
                                                    // these properties again.
                                                    String fieldName = createFieldName(periodicColumn, employee, period);

                                                    FieldProperties fieldProperties = new FieldProperties(jobFigureId, figureRange, field);

                                                    fields.put(fieldName, fieldProperties);

                                                    // The generated column is no longer periodic; it
                                                    // reads the single field named for this employee and
                                                    // period.
                                                    employeeColumn.setPeriodicColumnMode(PeriodicColumnMode.NONE);
                                                    employeeColumn.setFieldName(fieldName);

                                                    // The caption is the period start in the interval's
                                                    // format, and the subcaption adds the figure caption
                                                    // and the employee initials, so columns within one
                                                    // period differ by subcaption.
                                                    String caption = dateFormat.format(period.getStart().getTime());
                                                    String subCaption = field.getCaption().toString(application) + " " + employee.getInitials();

                                                    employeeColumn.setCaption(caption);
                                                    employeeColumn.setSubCaption(subCaption);

                                                    if( alternative ){
                                                        employeeColumn.setValueBasedFormats( (ValueBasedFormats) alternativeStaticFormat );
                                                    }

                                                    expanded.add(employeeColumn);

                                                } else {

                                                    // An unregistered job figure gets a one-time warning
                                                    // and no column.
                                                    if( !warnedFigures.contains( figureName ) ) {
                                                        log.log(LogLevel.WARNING,
                                                                new LocalizedString("System", "Figure $0 not available in $1", field.getCaption(), new LocalizedString("Document", "Job")));
                                                        warnedFigures.add(figureName);
                                                    }

                                                }

                                            } catch (InvalidIdException ex) {

                                                if( !warnedFigures.contains( figureName ) ) {
                                                    log.log(LogLevel.WARNING,
                                                            new LocalizedString("System", "Figure $0 not available in $1", field.getCaption(), new LocalizedString("Document", "Job")));
                                                    warnedFigures.add(figureName);
                                                }

                                            }

                                        }
                                    }

                                }

                            }

                            alternative = !alternative;

                        }

                        // After all employee columns of a period, one sum column per periodic
                        // figure follows, resolved with the same steps.
                        for( ReportColumn periodicColumn : periodicColumns ){

                            FigureRange figureRange = FigureRange.PERIOD;

                            if( periodicColumn.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED ){
                                figureRange = FigureRange.ACCUMULATED;
                            }

                            ReportColumn sumColumn = new ReportColumn( periodicColumn );

                            String projectField = periodicColumn.getFieldName();

                            if( projectField.startsWith( "Project." )) {
                                projectField = ReportUtils.removeFigureSuffix(projectField);

                                projectField = StringUtils.after(projectField, "Project.");
                                DocumentField field = projectTemplate.getField(projectField);

                                if( field != null ) {

                                    Value figureName = field.getProperty("Figure");

                                    if (figureName != null && !figureName.isNull()) {

                                        try {
                                            FigureId projectFigureId = figuresManager.getId(figureName.stringValue());

                                            FigureId jobFigureId = figureIdManager.getId(
                                                    projectFigureId.getFigureType().getName(),
                                                    projectFigureId.getFigureSource().getName(),
                                                    "Job");

                                            if (figuresManager.isRegistered(jobFigureId)) {

                                                // Sum names put Sum where the employee id would be;
                                                // for example, Hours_Sum_ is followed by the
                                                // eight-digit period start.
                                                String fieldName = createSumFieldName(periodicColumn, period);

                                                FieldProperties fieldProperties = new FieldProperties(jobFigureId, figureRange, field);

                                                fields.put(fieldName, fieldProperties);

                                                sumColumn.setPeriodicColumnMode(PeriodicColumnMode.NONE);
                                                sumColumn.setFieldName(fieldName);

                                                String caption = dateFormat.format(period.getStart().getTime());
                                                String subCaption = field.getCaption().toString(application) + " " + application.getCaption( "System", "Sum");

                                                sumColumn.setCaption(caption);
                                                sumColumn.setSubCaption(subCaption);

                                                // Sum columns keep the sums background whatever the
                                                // alternation state is.
                                                sumColumn.setValueBasedFormats( (ValueBasedFormats) sumStaticFormat );

                                                expanded.add(sumColumn);

                                            } else {

                                                if( !warnedFigures.contains( figureName )) {

                                                    log.log(LogLevel.WARNING,
                                                            new LocalizedString("System", "Figure $0 not available in $1", field.getCaption(), new LocalizedString("Document", "Job")));
                                                    warnedFigures.add(figureName);
                                                }

                                            }

                                        } catch (InvalidIdException ex) {

                                            if( !warnedFigures.contains( figureName )) {

                                                log.log(LogLevel.WARNING,
                                                        new LocalizedString("System", "Figure $0 not available in $1", field.getCaption(), new LocalizedString("Document", "Job")));
                                                warnedFigures.add(figureName);
                                            }

                                        }

                                    }
                                }

                            }

                        }

                    }

                }else{

                    // Visible columns other than the placeholder are copied unchanged.
                    expanded.add( new ReportColumn( column ));

                }

            }


        }


        return expanded;
    }

    /**
     * Joins the resolved field name, an underscore, the employee id with blanks replaced, an
     * underscore and the period start. Column Project.Hours and employee id A B give Hours_A_B_
     * followed by the eight-digit date.
     */
    private String createFieldName( ReportColumn periodicColumn, EmployeeAdapter employee, TimePeriod period ){
        String originalFieldName = periodicColumn.getFieldName();
        originalFieldName = ReportUtils.removeFigureSuffix( originalFieldName );
        originalFieldName = StringUtils.after( originalFieldName, "Project." );

        return originalFieldName+ "_"+validField(employee.getId()) +"_" +internalDateFormat.format( period.getStart().getTime());
    }

    private String createSumFieldName( ReportColumn periodicColumn, TimePeriod period ){
        String originalFieldName = periodicColumn.getFieldName();
        originalFieldName = ReportUtils.removeFigureSuffix( originalFieldName );
        originalFieldName = StringUtils.after( originalFieldName, "Project." );

        return originalFieldName+ "_Sum_" +internalDateFormat.format( period.getStart().getTime());
    }

    /**
     * Replaces blanks in ids so they fit into field names; all other characters pass through
     * unchanged.
     */
    private String validField( String id ){
        return id.replace( ' ', '_' );
    }

    /**
     * Adds the selected employees to the matrix, so they get columns even without jobs. It then
     * adds each job of every matrix project whose employee can be loaded. When employees are
     * selected, only their jobs are added; when none are selected, jobs of every loadable employee
     * count.
     */
    private void findEmployees( Matrix matrix, CollectionDocument inputEmployees ){

        boolean hasInputEmployees = false;
        Set<String> inputEmployeeIds = new HashSet<>();

        if( inputEmployees != null ){

            for( Document employeeDocument : inputEmployees ){
                matrix.addEmployee( employeeDocument );
                inputEmployeeIds.add( employeeDocument.stringValue( "Employee" ));
                hasInputEmployees = true;
            }
        }

        // Iterates over the projects already in the matrix, subprojects included.
        for( Document projectDocument : matrix.getProjectDocuments() ){

            // find jobs

            for( Document jobDocument : new Project( projectDocument ).getJobs( false, false )){

                DocumentLink employeeLink = jobDocument.documentLinkValue( "Employee" );

                Document employee = null;

                // The employee is loaded only to read its id. A datastore error is logged and an
                // access failure is skipped, and in both cases the job is left out.
                employeeLink.setAccessControl( false );

                try {

                    employee = application.getDocument( employeeLink );

                } catch (DatastoreException ex) {

                    application.log(ex);

                }catch( AccessException ex ){
                    // inaccessible employees are skipped
                }

                // Jobs whose employee could not be loaded are never added.
                if( employee != null ){

                    String id = employee.stringValue( "Employee" );

                    // Matching goes by employee id, so an employee counts as selected only when
                    // its id was selected.
                    if ( hasInputEmployees && !inputEmployeeIds.contains( id )){
                        // not a desired employee
                        continue;
                    }

                    // addJob also adds the job's employee, so when none are selected the employees
                    // come from here.
                    matrix.addJob( jobDocument );

                }

            }

        }

    }


    /**
     * Builds one line per loadable project. For each period, it reads every employee field
     * registered by expand and totals the job figure over that employee's jobs in the project. It
     * then writes per-period sums across employees. Fields missing from the line template are
     * added while the first line is filled.
     */
    private CollectionDocument fillReportDocuments( Matrix matrix, List<TimePeriod> periods, ReportDefinition reportDefinition ){

        CollectionDocument reportDocuments = new CollectionDocument( application, false );

        List<ReportColumn> periodicColumns = reportDefinition.getPeriodicColumns();

        FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class );
        String clientId = application.getClientId();
        // Figures are requested with the report-display age mode as their maximum age.
        FigureAgeDefinition maxAge = new FigureAgeDefinition(FigureAgeMode.REPORT_DISPLAY );
        // Uses the expanded definition's interval, which every BasicParam below takes along with
        // the period.
        TimeInterval interval = reportDefinition.getInterval();

        // The session template of the line type gains the generated fields below.
        DocumentTemplate template = application.getTemplate( application.getCurrentDatastore(), chartDocumentType);


        Datastore datastore = application.getDefaultDatastore();

        // Only the first line adds fields to the template. Every line gets the same fields,
        // because a value is written for every registered name, including 0.0 for employees
        // without jobs in the project.
        boolean templateUpdated = false;

        for( Document projectDocument : matrix.getProjectDocuments() ){

            Document line = template.createQuietly(application, datastore);

            IndividualAccessRights accessRights = new IndividualAccessRights(
                    0,
                    0,
                    0,
                    new CreateAccessRights( (byte) 5, (byte) 5, (byte) 5, (byte) 5 ));
            line.setAccessRights( accessRights );

            line.setValue( "Project", projectDocument.createDocumentLink());

            for( TimePeriod period : periods ){

                // Sums and their properties are kept per line and period, keyed by sum field name.
                Map<String,Value> sums = new HashMap<>();
                Map<String,FieldProperties> sumFieldProperties = new HashMap<>();

                for( EmployeeAdapter employee : matrix.getEmployees() ){

                    for( ReportColumn periodicColumn : periodicColumns ){

                        String fieldName = createFieldName(periodicColumn, employee, period);
                        String sumFieldName = createSumFieldName( periodicColumn, period );

                        // Null when expand made no column for this combination, which is then
                        // skipped.
                        FieldProperties fieldProperties = fields.get( fieldName );

                        if( fieldProperties != null ){

                            FigureId figureId = fieldProperties.getFigureId();
                            FigureRange figureRange = fieldProperties.getFigureRange();

                            if( figureId != null ){

                                double value = 0.0;

                                // An employee without jobs on this project gets an empty
                                // collection, so the value stays 0.0.
                                for( Document jobDocument : matrix.getJobDocuments( projectDocument.stringValue( "Project" ), employee )){

                                    FigureParam param = new BasicParam( jobDocument, figureRange, interval, period, true );

                                    // Each job's figure for the period and range is added up; jobs
                                    // with 3.0 and 4.5 give 7.5.
                                    value += figuresManager.getFigure( clientId, figureId, param, maxAge, true ).getValue().getValue().doubleValue();

                                }

                                // Existing values are overwritten, and new field names are added
                                // to the line.
                                if( line.hasValue( fieldName )) {

                                    line.setValue( fieldName, value );

                                }else{

                                    line.addValue( fieldName, new Value( value ), false );

                                }

                                // templateUpdated is passed by value, so only this method's loop
                                // flag stops further template additions.
                                checkFieldInTemplate( template, templateUpdated, fieldName, fieldProperties );

                                Value sum = sums.get( sumFieldName );

                                // The first employee's value starts the sum as a new Value; each
                                // later employee's value is applied to that stored Value.
                                if( ! sums.containsKey( sumFieldName )){

                                    sum = new Value( value );

                                    sums.put( sumFieldName, sum );

                                }else{

                                   sum.apply( (byte) 0, new Value( value ));
                                }


                                // The sum field takes the first employee's properties as the
                                // source of its template field.
                                if( ! sumFieldProperties.containsKey( sumFieldName )){
                                    sumFieldProperties.put( sumFieldName, fieldProperties );
                                }

                            }

                        }

                    }

                }

                // Sums are written after all employees of the period, before the next period
                // starts.
                for( Map.Entry<String,Value> entry : sums.entrySet() ){

                    String fieldName = entry.getKey();

                    Value value = entry.getValue();

                    if( line.hasValue( fieldName )){

                        line.setValue( fieldName, value );

                    }else{

                        line.addValue( fieldName, new Value( value ), false );
                    }

                    FieldProperties fieldProperties = sumFieldProperties.get( fieldName );

                    checkFieldInTemplate( template, templateUpdated, fieldName, fieldProperties );

                }

            }

            reportDocuments.addDocument( line );

            // Once the first line is done, the template holds every generated field.
            templateUpdated = true;

        }

        return reportDocuments;

    }

    /**
     * Adds a template field named after a generated column, cloned from the source project field
     * without its Figure property. It does nothing when templateUpdated is true or the template
     * already has the field.
     */
    private void checkFieldInTemplate( DocumentTemplate template, boolean templateUpdated, String fieldName, FieldProperties fieldProperties ){

        if( !templateUpdated && !template.hasValue( fieldName )){
            DocumentField originalField = fieldProperties.getOriginalField();
            SimpleDocumentField newField = new SimpleDocumentField( originalField );
            newField.getPropertiesMap().remove( "Figure" );
            // add field to template

            newField.setName( fieldName );

            template.add( newField );
        }

    }

    @Override
    public void registerChart() {
        // Registers this class in the ProjectChart group under the PerformReportResourcePlanning
        // name.
        ChartRegistry.registerChart( "ProjectChart", "PerformReportResourcePlanning", getClass() );
    }


    public byte getType() {
        return 2;
    }

    /**
     * Offers the line template as the only sample for report design.
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];

        samples[0] = application.getTemplate( chartDocumentType);

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }


    /**
     * Holds the projects, jobs and employees of one evaluation. Its document caches fall back to
     * loading by id from the Default datastore on a miss.
     */
    private class Matrix {

        /**
         * id of project document to id of employee document to collection of id of job document
         */
        private Map<String,Map<String, Set<String>>> projects = new HashMap<>();
        /**
         * Ordered by the comparator passed in, so two employees with equal initials would count as
         * one; clearDuplicates keeps initials unique to prevent that.
         */
        private SortedSet<EmployeeAdapter> employees;
        /**
         * Document caches are keyed by id, and a missing entry makes the matching getter load the
         * document.
         */
        private Map<String,Document> projectDocumentCache = new SoftHashMap();
        private Map<String,Document> employeeDocumentCache = new SoftHashMap();
        private Map<String,Document> jobDocumentCache = new SoftHashMap();
        private Application application;
        /**
         * Records the initials already given out, mapped to the employee id that holds each one.
         */
        private Map<String,String> allInitials = new HashMap<>();

        public Matrix( Application application, Comparator<EmployeeAdapter> employeeSorting ){
            this.application = application;
            employees = new TreeSet<EmployeeAdapter>( employeeSorting );
        }

        /**
         * Returns one employee's job documents on one project, or an empty collection when the
         * employee has no jobs there. The project must have been added with addProject, since its
         * employee map is read directly.
         */
        public Collection<Document> getJobDocuments( String projectId, EmployeeAdapter employee ){
            Collection<Document> jobDocuments = new ArrayList<Document>();

            Map<String, Set<String>> projectEmployees = projects.get( projectId );

            Set<String> jobIds = projectEmployees.get( employee.getId() );

            if( jobIds != null ){
                for( String jobId : jobIds ){

                    jobDocuments.add( getJobDocument( jobId ) );

                }
            }

            return jobDocuments;

        }

        public SortedSet<EmployeeAdapter> getEmployees(){
            return employees;
        }

        /**
         * Adding a project again replaces its employee map and discards the jobs filed under it.
         */
        public void addProject( Document project ){

            String id = project.stringValue( "Project" );

            projects.put( id, new HashMap<String, Set<String>>() );

            projectDocumentCache.put( id, project );

        }

        /**
         * Adds a selected employee. Adding the same id again yields the same initials, so the
         * sorted set still holds it once.
         */
        public void addEmployee( Document employee ){

            String id = employee.stringValue( "Employee" );

            String initials = EmployeeUtils.getInitials( employee );

            // make the initials unique among all employees

            initials = clearDuplicates( id, initials, employee );

            employees.add( new EmployeeAdapter( id, initials ));

            employeeDocumentCache.put( id, employee );
        }

        /**
         * Adds the employee a job links to, resolving the id from the link and loading the
         * document through the cache. A link that cannot be resolved is logged and leaves the id
         * null.
         */
        public void addEmployee( DocumentLink employeeLink ){

            String id = null;

            try {

                id = Links.getFirstKey( application, employeeLink );

            } catch (DataNotFoundException ex) {

                application.log( ex );

            }

            Document employeeDocument = getEmployeeDocument( id );

            String initials = EmployeeUtils.getInitials( employeeDocument );

            // make the initials unique among all employees

            initials = clearDuplicates( id, initials, employeeDocument );

            employees.add( new EmployeeAdapter( id, initials ));

        }

        /**
         * Returns initials that no other employee holds. If the initials belong to a different id,
         * variants from EmployeeUtils.getInitials with counter 1, 2 and so on are tried until one
         * is free or held by this id. The result is then recorded for this id.
         */
        private String clearDuplicates( String id, String initials, Document employeeDocument ){

            int i = 1;

            String clearedInitials = initials;

            String usedId = allInitials.get( clearedInitials );

            while( usedId != null && !StringUtils.equal( id, usedId, true, true, false )) {

                clearedInitials = EmployeeUtils.getInitials( employeeDocument, i++ );

                usedId = allInitials.get( clearedInitials );

            }

           allInitials.put( clearedInitials, id );

          return clearedInitials;

        }

        /**
         * Files the job id under its project id and employee id and caches the job document. The
         * job's project must already be in the matrix, because its employee map is used directly.
         */
        public void addJob( Document job ){

            String id = job.stringValue( "Job" );

            String projectId = null;

            try {

                projectId = Links.getFirstKey( application, job.documentLinkValue( "Project" ));

            } catch (DataNotFoundException ex) {

                application.log( ex );

            }

            DocumentLink employeeLink = job.documentLinkValue( "Employee" );

            String employeeId = null;

            try {

                employeeId = Links.getFirstKey( application, employeeLink );

            } catch (DataNotFoundException ex) {

                application.log( ex );

            }

            // The employee is added for every job, and repeated adds collapse through the unique
            // initials.
            addEmployee( employeeLink );

            Map<String, Set<String>> projectEmployees = projects.get( projectId );


            Set<String> jobs = projectEmployees.get( employeeId );

            if( jobs == null ){
                jobs = new HashSet<String>();
                projectEmployees.put( employeeId, jobs );
            }

            jobs.add( id );

            jobDocumentCache.put( id, job );

        }

        public boolean containsEmployee( EmployeeAdapter empAd ){
            return employees.contains( empAd );
        }

        /**
         * Returns the documents of all added projects in map order, skipping ids that can no
         * longer be loaded.
         */
        public Collection<Document> getProjectDocuments(){
            List<Document> projectDocuments = new ArrayList<Document>();

            for( String projectId : projects.keySet() ){

                Document projectDocument = getProjectDocument( projectId );

                if( projectDocument != null ){

                    projectDocuments.add( projectDocument );

                }

            }

            return projectDocuments;
        }

        /**
         * Looks in the cache first; on a miss the project is loaded by id and cached, and null is
         * returned when it is not found.
         */
        public Document getProjectDocument( String id ){

            Document document = projectDocumentCache.get( id );

            if( document == null ){

                DocumentLink link = new DocumentLink( "Default", "Project", new Value( id ));

                try{

                    document = application.load( link );

                    projectDocumentCache.put( id, document );

                }catch( DataNotFoundException ex ){
                    // not found, null is returned
                }

            }

            return document;

        }

        /**
         * Looks in the cache first; on a miss the employee is loaded by id and cached, and null is
         * returned when it is not found.
         */
        public Document getEmployeeDocument( String id ){

            Document document = employeeDocumentCache.get( id );

            if( document == null ){

                DocumentLink link = new DocumentLink( "Default", "Employee", new Value( id ));

                try{

                    document = application.load( link );

                    employeeDocumentCache.put( id, document );

                }catch( DataNotFoundException ex ){
                    // not found, null is returned
                }

            }

            return document;

        }
        /**
         * Looks in the cache first; on a miss the job is loaded by id and cached, and null is
         * returned when it is not found.
         */
        public Document getJobDocument( String id ){

            Document document = jobDocumentCache.get( id );

            if( document == null ){

                DocumentLink link = new DocumentLink( "Default", "Job", new Value( id ));

                try{

                    document = application.load( link );

                    jobDocumentCache.put( id, document );

                }catch( DataNotFoundException ex ){
                    // not found, null is returned
                }

            }

            return document;

        }

    }


    /**
     * Pairs an employee id with its unique initials; ordering and identity within the sorted set
     * come only from SortByInitials.
     */
    private class EmployeeAdapter {

        private String id;
        private String initials;


        public EmployeeAdapter( String id, String initials ){

            this.id = id;
            this.initials = initials;

        }

        public String getId(){
            return id;
        }

        public String getInitials(){
            return initials;
        }

    }


    /**
     * Orders employees by initials in natural string order, so initials that share a prefix sort
     * shortest first, for example AB before ABC.
     */
    private class SortByInitials implements Comparator<EmployeeAdapter> {

        @Override
        public int compare( EmployeeAdapter e1, EmployeeAdapter e2 ){

            return e1.getInitials().compareTo( e2.getInitials() );

        }

    }


    /**
     * Links a generated field name to the job figure and range used to compute it, and to the
     * project field its template field is cloned from.
     */
    private class FieldProperties {

        private FigureId figureId;
        private FigureRange figureRange;
        private DocumentField originalField;

        public FieldProperties( FigureId figureId, FigureRange figureRange, DocumentField originalField ){

            this.figureId = figureId;
            this.figureRange = figureRange;
            this.originalField = originalField;

        }


        public FigureId getFigureId(){
            return figureId;
        }

        public FigureRange getFigureRange(){
            return figureRange;
        }

        public DocumentField getOriginalField() {
            return originalField;
        }

    }

    /**
     * Registers a session template for report lines with one Project link field limited to Project
     * documents; checkFieldInTemplate later adds the generated figure fields.
     */
    @Override
    public void createSessionTemplates(Application application) {

        Document document = new Document(application);
        document.setType( chartDocumentType );

        document.addValue("Project", new Value( Value.TYPE_DOCUMENT_LINK ), true);
        document.setProperty("Project", "AllowedDocumentType", "Project");

        Templates.addSessionTemplate( application, "Default", createChartTemplate( document ));
    }

    /**
     * Creates no global templates.
     */
    @Override
    public void createGlobalTemplates() {}
}
