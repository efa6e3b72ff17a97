/*
 * Builds a per-project FTE savings report from the planned figures of jobs, and renders it as
 * report files instead of a graphic. The constructor registers the ten-field line template first,
 * so `evaluate` can work with lines of that type. `evaluate` reads the Start/End range and
 * resolves the employees. `fillReportDocuments` then folds each job of those employees into one
 * line per project, ordered by project display name. Finally the lines are handed to `Report` with
 * a chosen output format, and the generated files are attached to the `ChartResult`.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The project 'FTE savings' report.
 * <p>
 * Lists, per project, the planned FTE sum and costs of the jobs of the
 * selected employees (or all active employees, if none are selected),
 * the external costs derived from the tier's daily rate and the resulting
 * savings within the start and end date.
 */
public class ReportFTESavings
    extends AbstractReportBasedChart {

    /**
     * Shared key: the document type of every report line created in fillReportDocuments, the type
     * declared by both template builders, and the name given to getReportDefinition and
     * getTemplate.
     */
    private static final String chartDocumentType = "ReportFTESavings";

    /**
     * Creates a new instance of the FTE savings chart
     */
    public ReportFTESavings() {
    }

    /**
     * Creates a new instance of the FTE savings chart
     *
     * @param application
     *            The application
     */
    public ReportFTESavings( final Application application ) {
        super( application, chartDocumentType );
        // Registers the line template for this session as soon as the chart is bound to an
        // application, before any evaluate call creates lines of this type.
        createSessionTemplates(application);
    }

    /**
     * Declares the same ten fields as createSessionTemplates, adds the result as session template
     * "Default" and returns the second of the two chart templates it builds from the template
     * document.
     */
    public DocumentTemplate createTemplate() {
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + chartDocumentType);
        dh.put("FieldName=Project"
            + " IsKey=0"
            + " Type=DOCUMENT_LINK"
            + " AllowedDocumentType=Project"
            + " Descriptive=0"
        );
        // Project, Customer, CostCenter and ProjectPartner are copied unchanged from the project
        // document when a project's line is first created.
        dh.put("FieldName=CostCenter"
            + " IsKey=0"
            + " Type=STRING"
            + " Descriptive=0"
        );
        dh.put("FieldName=Customer"
            + " Caption=ParentCustomer"
            + " IsKey=0"
            + " Type=DOCUMENT_LINK"
            + " AllowedDocumentType=Customer"
            + " Descriptive=0"
        );
        dh.put("FieldName=ProjectPartner"
            + " Type=DOCUMENT_LINK"
            + " Caption=CoachingVP"
            + " AllowedDocumentType=Employee"
            + " Descriptive=0"
        );
        dh.put("FieldName=Tier"
            + " Type=DOCUMENT_LINK"
		    + " AllowedDocumentType=Tier"
            + " Descriptive=0"
        );
        // Stays unset on a line whose project has no Tier field or an empty Tier.
        dh.put( "FieldName=DailyRate"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        // FTESum, FTECosts and FTEExtCosts are running totals over all jobs of the project;
        // Savings is recomputed from them after each job.
        dh.put( "FieldName=FTESum"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=FTECosts"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=FTEExtCosts"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=Savings"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );

        Document template = dh.getDocument(application);
        Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

        // A second chart template is built from the same document and also added under "Default";
        // this one is what the method returns.
        DocumentTemplate docTemplate = createChartTemplate( template );
        Templates.addSessionTemplate(application, "Default", docTemplate);
        return  docTemplate;
    }

    /**
     * Returns true whenever at least one project line exists, even if generation then failed and
     * marked the result invalid; returns false only when no lines were produced.
     */
    public boolean evaluate( final Document parameters,
                             final ChartResult result ) {

        DateTime begin = null;
        DateTime end = null;
        // A missing Start or End stays null, so the date range passed on to interval creation and
        // figure parameters is open on that side.
        if( !parameters.getValue( "Start" ).isNull() ) {
            begin = parameters.dateValue( "Start" );
        }
        if( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }

        CollectionDocument units = CostCenterChart.getUnits(application, parameters);
        // The units derived from the parameters narrow the employee selection; a null result means
        // nothing was selected, which triggers the fallback below.
        CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
        if (employees == null) {
            // get all active employees
            Query query = new Query();
            // Fallback: every Employee document whose Active field is true.
            query.setDocumentType("Employee");
            query.add(Query.exp("Active", "=", new Value(true)));
            employees = application.performQuery(query);
        }

        CollectionDocument reportData = fillReportDocuments(employees, begin, end);
        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

        if (reportData.getDocumentCount() > 0) {
            // The first line's template serves for the whole report; if it has none, one is built
            // from that line document.
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                // Without a Display parameter the default format is used; a CHART request is also
                // mapped to DEFAULT, since this chart only produces report output.
                if ( !parameters.getValue("Display").isNull() ) {
                    format = OutputFormat.forName(parameters.stringValue("Display"));
                    if (format == OutputFormat.CHART) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch (ClassNotFoundException ex) {
                application.log(ex);
                format = OutputFormat.DEFAULT;
            }
            String[] fileNames = application.getDownloadableDirectories(
                "./charts", "$charts", true
            );
            // Only the first downloadable directory is used as the output location.
            String outputDirectory = fileNames[0];
            String urlBase = null;
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            }
            else {
                // Outside a servlet the base URL comes from the ApplicationURL system property;
                // string concatenation turns a missing property into the text "null".
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }
            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
                TokenStream parameterInfo = new TokenStream();
                // The new footer starts with the default parameter info; any existing footer is
                // evaluated and appended after it, and the combined stream replaces the footer.
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);
                // Every file the report generates into the output directory is attached to the
                // chart result.
                result.addFiles(report.generate(outputDirectory));
            }
            catch (ParseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (ApplicationException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (IOException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            catch (BaseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            return true;
        }

        // Reached only when no job produced a project line.
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));
        return false;
    }

    /**
     * Loads the jobs of the given employees that have a project, and merges them into one line per
     * project keyed by display name. Two projects with the same display name therefore share one
     * line. The TreeMap returns the lines in alphabetical key order.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end) {

        CollectionDocument result = new CollectionDocument(application);

        CollectionDocument jobs = null;
        if (employees != null) {
            Query jobQuery = Query.create(false, "Job");
            // Jobs with an empty Project are excluded, so every loaded job carries a project link.
            jobQuery.add("Project", "!=", new Value(""));

            Vector<DocumentLink> employeeVector = new Vector<DocumentLink>();
            for (int i = 0; i < employees.getDocumentCount(); i++) {
                employeeVector.addElement(employees.getDocumentLink(i));
            }

            // The employee links are split into query packages by getQueryPackages, and the jobs
            // matching any of them are bulk loaded.
            jobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages("Employee", "=", employeeVector));
        }

        FiguresManager figuresManager = application
                .getComponentOfType(FiguresManager.class);
        // Three planned figures are read per job: NUMBER_EMPLOYEES for the FTE sum,
        // TURNOVER_EMPLOYEES for the FTE costs and WORKING_DAYS for the external cost base.
        FigureId figureId = new SimpleFigureId(
                ProjectileFigureType.NUMBER_EMPLOYEES,
                ProjectileFigureSource.PLANNED, "Job");

        FigureId figureId2 = new SimpleFigureId(
                ProjectileFigureType.TURNOVER_EMPLOYEES,
                ProjectileFigureSource.PLANNED, "Job");

        FigureId figureId3 = new SimpleFigureId(
                ProjectileFigureType.WORKING_DAYS,
                ProjectileFigureSource.PLANNED, "Job");
        
        FigureAgeDefinition figureAgeDefinition = new FigureAgeDefinition(0.0);
        SortedMap<String, Document> projectDataMap = new TreeMap<String, Document>();

        for (int j = 0; j < jobs.getDocumentCount(); j++) {
            Document job = jobs.getDocument(j);
            DocumentLink projectLink = job.documentLinkValue("Project");
            try {
                // Projects that cannot be loaded yield null and are skipped. Any exception while
                // handling a job is logged and only that job is dropped, and the loop continues
                // with the next job.
                Document projectDoc = application.getDocument(projectLink, true);
                if (projectDoc != null) {
                    String sortKey = projectDoc.getDisplayName(false);
                    // A fresh line is always created, but it is discarded when the project's key
                    // already has a line, so values accumulate on the stored one.
                    Document projectLine = application.create(chartDocumentType);
                    if (projectDataMap.containsKey(sortKey)) {
                        projectLine = projectDataMap.get(sortKey);
                    }
                    else {
                        projectLine.setValue("Project", projectDoc.createDocumentLink());
                        projectLine.setValue("Customer", projectDoc.getValue("Customer"));
                        projectLine.setValue("CostCenter", projectDoc.getValue("CostCenter"));
                        projectLine.setValue("ProjectPartner", projectDoc.getValue("ProjectPartner"));
	                    // Tier is copied only when the project has that field. The daily rate is
	                    // then read from the job through the linked path Project.Tier.DaylyRate,
	                    // as that path is spelled.
	                    if( projectDoc.hasValue("Tier")) {
	                    	projectLine.setValue( "Tier", projectDoc.getValue( "Tier" ));
		                	if( ! projectDoc.getValue( "Tier" ).isNull() ) {
		                		projectLine.setValue( "DailyRate", job.getLinkedValue(null, "Project.Tier.DaylyRate", false ));
		                	}
	                    }
                        // The line is stored before its values are added, so later jobs of the
                        // same project find and extend it.
                        projectDataMap.put(sortKey, projectLine);
                    }

                    Date t1 = null;
                    Date t2 = null;
                    if (begin != null) {
                        t1 = begin.getTime();
                    }

                    if (end != null) {
                        t2 = end.getTime();
                    }

                    // planned FTE and FTE costs are summed up month by month
                    double fte = 0.0;
                    double fteCost = 0.0;
                    // FTE and costs are summed over monthly sub-periods of the range. For example,
                    // three months with FTE 0.5, 0.5 and 1.0 give fte = 2.0 for this job.
                    List<TimePeriod> periods = DateUtils.createIntervals(t1, t2, TimeInterval.MONTHLY);

                    Iterator<TimePeriod> iterator = periods.iterator();
                    while ( iterator.hasNext() ) {
                        TimePeriod period = iterator.next();

                        // Each month gets its own period parameter bounded by that month's start
                        // and end.
                        FigureParam periodParam = new BasicParam( job, FigureRange.PERIOD, TimeInterval.MONTHLY, period.getStart().getTime(), period.getEnd().getTime(), false );
                        Result figureResult = figuresManager.getFigure(application.getClientId(),
                                figureId, periodParam, figureAgeDefinition, true);

                        // A missing result or value adds nothing for that month, so the month
                        // simply counts as zero.
                        if (figureResult != null && figureResult.getValue() != null) {
                            fte += figureResult.getValue().getValue().doubleValue();
                        }

                        Result figureResult2 = figuresManager.getFigure(application.getClientId(),
                                figureId2, periodParam, figureAgeDefinition, true);

                        if (figureResult2 != null && figureResult2.getValue() != null) {
                            fteCost += figureResult2.getValue().getValue().doubleValue();
                        }

                    }

                    // Working days are queried once for the whole range, not per month.
                    FigureParam figureParam = new BasicParam( job, FigureRange.DEFAULT, null, t1, t2, false );
                    double workDays = 0.0;
                    // When the job has no planned FTE, workDays stays 0 and the job adds no
                    // external costs.
                    if( fte > 0.0 ) {
	                    Result figureResult3 = figuresManager.getFigure(application.getClientId(),
	                            figureId3, figureParam, figureAgeDefinition, true);
	
	                    if (figureResult3 != null && figureResult3.getValue() != null) {
	                        workDays = figureResult3.getValue().getValue().doubleValue();
	                    }
                    }

                    projectLine.setValue("FTESum", projectLine.doubleValue("FTESum")+fte);
                    projectLine.setValue("FTECosts", projectLine.doubleValue("FTECosts")+fteCost);
                    // External costs grow by the daily rate times this job's working days. For
                    // example, a rate of 800 and 20 days add 16000.
                    projectLine.setValue("FTEExtCosts", projectLine.doubleValue("FTEExtCosts")+projectLine.doubleValue("DailyRate")*workDays );
                    // Savings is recalculated from the current totals after every job, so it
                    // always equals FTEExtCosts minus FTECosts. For example, 16000 - 12000 gives
                    // 4000.
                    projectLine.setValue("Savings", projectLine.doubleValue("FTEExtCosts") - projectLine.doubleValue("FTECosts") );
                }
            }
            catch (Exception ex) {
                application.log(ex);
            }
        }

        // Lines are added in the map's key order, which sorts the report by project display name.
        for (Document line : projectDataMap.values()) {
            result.addDocument(line);
        }

        return result;
    }

    /**
     * @see com.cyteto.v20.chart.IChart#registerChart()
     */
    @Override
    public void registerChart() {
        // Registers this class under the "ProjectChart" group with the "PerformReportFTESavings"
        // name.
        ChartRegistry.registerChart("ProjectChart", "PerformReportFTESavings", this
            .getClass());
    }

    /**
     * @see com.cyteto.v20.chart.IChart#getType()
     */
    public byte getType() {
        return 2;
    }

    /**
    * Creates one sample report definition based on the report's template.
    */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // A single sample is offered: the template currently registered for this report's document
        // type.
        DocumentTemplate [] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( chartDocumentType );
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

	@Override
	public void createSessionTemplates( final Application application ) {
		DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + chartDocumentType);
        dh.put("FieldName=Project"
            + " IsKey=0"
            + " Type=DOCUMENT_LINK"
            + " AllowedDocumentType=Project"
            + " Descriptive=0"
        );
        dh.put("FieldName=CostCenter"
            + " IsKey=0"
            + " Type=STRING"
            + " Descriptive=0"
        );
        dh.put("FieldName=Customer"
            + " Caption=ParentCustomer"
            + " IsKey=0"
            + " Type=DOCUMENT_LINK"
            + " AllowedDocumentType=Customer"
            + " Descriptive=0"
        );
        dh.put("FieldName=ProjectPartner"
            + " Type=DOCUMENT_LINK"
            + " Caption=CoachingVP"
            + " AllowedDocumentType=Employee"
            + " Descriptive=0"
        );
        dh.put("FieldName=Tier"
            + " Type=DOCUMENT_LINK"
		    + " AllowedDocumentType=Tier"
            + " Descriptive=0"
        );
        dh.put( "FieldName=DailyRate"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=FTESum"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=FTECosts"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=FTEExtCosts"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );
        dh.put( "FieldName=Savings"
	    		+ " Type=FLOAT"
	    		+ " SubType=MONEY"
	            + " Descriptive=0"
        );

        Document template = dh.getDocument(application);
        Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

        DocumentTemplate docTemplate = createChartTemplate( template );
        Templates.addSessionTemplate(application, "Default", docTemplate);
	}

    /**
     * Only session templates are used; no global templates are created.
     */
    @Override
    public void createGlobalTemplates() {
    }

}
