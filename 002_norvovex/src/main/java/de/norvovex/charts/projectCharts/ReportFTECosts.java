/*
 * Builds a tabular report with one line per project, holding for each period of the chosen range
 * the summed job values of the selected employees, plus an optional amount for the period
 * containing today. evaluate reads Start, End and Period and resolves employees and projects. It
 * then calls createTemplate, which builds a template with one numeric column per period and fills
 * the list of period boundaries, and then fillReportDocuments, which turns the employees' jobs
 * into lines. createTemplate stores its template in the static reportTemplate, which
 * fillReportDocuments reads, so it must run first. Each column name carries the index of its
 * period in the boundary list. Finally evaluate sets column captions and sums, wraps the lines in
 * a Report with header and footer, and adds the generated files to the result.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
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
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.util.MonthlyRateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 * This Chart provides a report of the FTE costs per project. It uses the
 * CostCenterChart to find the right employees and then sums up the FTE
 * of their jobs per project for each period of the selected reporting range.
 */
public class ReportFTECosts extends AbstractReportBasedChart {
    
    /**
     * Prefix of the per-period column names; the numeric suffix is the index of the column's
     * TimePeriod in columnDates, so "PeriodColumn_3" belongs to columnDates.get(3).
     */
    private static String PERIOD_COLUMN = "PeriodColumn_";
    
    /**
     * Serves as the document type of the template, of the report definition and of every line
     * created in fillReportDocuments.
     */
    private static final String chartDocumentType = "ReportFTECost";
    
    /**
     * Shared by all instances; assigned by evaluate through createTemplate and read in
     * fillReportDocuments to check whether CalculatedAmount is visible.
     */
    private static DocumentTemplate reportTemplate;
    
    public ReportFTECosts() {

}
    
    public ReportFTECosts(Application application) {
        super(application, chartDocumentType);
    }
    
    
    /**
     * Builds the line template and registers it as the session template "Default". As a side
     * effect it appends one TimePeriod per period column to columnDates, so the caller must pass
     * an empty list. The list must also be used for the same report, because column indexes refer
     * to its positions.
     */
    public DocumentTemplate createTemplate(
        DateTime begin,
        DateTime end,
        String period,
        List<TimePeriod> columnDates,
        String type,
        Application application) {
        
        DocumentHelper dh = new DocumentHelper();
        // The four fixed fields describe the project; CostCenter is filled per line but stays
        // hidden.
        dh.put("DocumentType=" + chartDocumentType);
        
        dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
        dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0 Visible=0");
        dh.put("FieldName=Customer Caption=ParentCustomer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");
        dh.put("FieldName=ProjectPartner Type=DOCUMENT_LINK Caption=CoachingVP AllowedDocumentType=Employee Descriptive=0");
        
        Document template = dh.getDocument(application);
        
        // Without both begin and end no period column is created and columnDates stays empty.
        if (begin != null && end != null) {
            DateTime rangeDate = new DateTime(begin);
            // day of month
            rangeDate.set(Calendar.DAY_OF_MONTH, 1);
            
            int periodIndex = 0;
            
            // A column is added while its start lies before end, so the last period may extend
            // past end.
            while (rangeDate.compare(end) < 0) {
                
                String periodColumnName = PERIOD_COLUMN + periodIndex;
                
                template.addValue(periodColumnName,
                    new Value(Value.TYPE_DOUBLE), false);
                template.setProperty(periodColumnName, "Precision",
                    new Value(2));
                
                DateTime beginPeriod = new DateTime(rangeDate);
                // Steps rangeDate forward by the unit and amount that CapacityChart derives from
                // the period name. The moved date becomes this period's end and the next period's
                // start, so periods are contiguous.
                rangeDate.add(
                    CapacityChart.periodString2Constant(period),
                    CapacityChart.periodString2Factor(period));
                DateTime endPeriod = new DateTime(rangeDate);
                
                columnDates.add(new TimePeriod(beginPeriod, endPeriod));
                
                periodIndex++;
                
            }
        }
        
        // the following field contains the calculated amount for the
        // current month; it is hidden by default
        template.addValue("CalculatedAmount", new Value(Value.TYPE_DOUBLE), false);
        template.setProperty("CalculatedAmount", "SubType", new Value("MONEY"));
        template.setProperty("CalculatedAmount", "Visible",
            new Value(false));
        
        // create a hidden field called "Note"
        template.addValue("Note", new Value(Value.TYPE_STRING), false);
        template.setProperty("Note", "Visible", new Value(false));
        
        Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
        
        
        // The template returned here is the one registered last under "Default" and is the one
        // evaluate keeps in reportTemplate.
        DocumentTemplate docTemplate = createChartTemplate(template);
        Templates.addSessionTemplate(application, "Default", docTemplate);
        return docTemplate;
    }
    
    
    /**
     * Returns true whenever report lines exist, even if report generation then fails; in that case
     * result is marked invalid with the exception message. Returns false only when no line could
     * be built.
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        
        // A missing Start or End leaves the bound null, which produces no period columns in
        // createTemplate.
        DateTime begin = null;
        DateTime end = null;
        
        if (!parameters.getValue("Start").isNull()) {
            begin = parameters.dateValue("Start");
        }
        if (!parameters.getValue("End").isNull()) {
            end = parameters.dateValue("End");
        }
        
        CollectionDocument units = CostCenterChart
            .getUnits(application, parameters);
        CollectionDocument employees = CostCenterChart
            .getEmployees(application, parameters, units, true);
        ValueList projects = getProjects(parameters, begin, end);
        
        // When CostCenterChart yields no employee collection, all active employees are used
        // instead. If the Employee template has a JobLevel field, this is narrowed to the three
        // listed levels, combined with OR.
        if (employees == null) {
            Query query = new Query();
            query.setDocumentType("Employee");
            query.add(Query.exp("Active", "=", new Value(true)));
            
            DocumentTemplate template = application.getTemplate(application.getDefaultDatastore(),
                "Employee");
            if (template.hasValue("JobLevel")) {
                List<QueryExpression> jobLevelExp = new ArrayList<QueryExpression>();
                jobLevelExp.add(Query.exp("JobLevel", "=",
                    new Value("3 - Associate")));
                jobLevelExp.add(Query.exp("JobLevel", "=",
                    new Value("4 - Manager")));
                jobLevelExp.add(Query.exp("JobLevel", "=",
                    new Value("5 - Senior Manager")));
                
                query.add(Query.or(jobLevelExp));
            }
            
            employees = application.performQuery(query);
        }
        
        List<TimePeriod> columnDates = new ArrayList<TimePeriod>();
        // Monthly is used unless the Period parameter is set.
        String period = "Monthly";
        if (!parameters.getValue("Period").isNull()) {
            period = parameters.stringValue("Period");
        }
        
        // Must precede fillReportDocuments, which needs both reportTemplate and the columnDates
        // filled here.
        reportTemplate = createTemplate(begin, end, period,
            columnDates, chartDocumentType, application);
        
        ReportDefinition reportDefinition = new StandardReport(
            application, chartDocumentType, reportTemplate);
        
        CollectionDocument reportData = fillReportDocuments(
            employees, projects, begin, end, columnDates, period);
        
        if (reportData.getDocumentCount() > 0) {

            // set the correct template in the report definition
            Document line = reportData.getDocument(0);
            // The first line's template is taken as the template for the whole report; if the line
            // has none, one is derived from the line itself.
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);
            
            DateTime today = application.getLocalTime().today();
            // The loop stops at whichever is shorter, the template or the report definition, so
            // get(fieldIndex) stays in range.
            for (int fieldIndex = 0; fieldIndex < reportTemplate
                .size(); fieldIndex++) {
                if (fieldIndex < reportDefinition.size()) {
                    ReportColumn rc = reportDefinition.get(fieldIndex);
                    String fieldName = rc.getFieldName();
                    if (fieldName.startsWith(PERIOD_COLUMN)) {
                        // Parses the suffix after the prefix, e.g. "PeriodColumn_12" gives 12, and
                        // uses it to look up the column's period for its caption.
                        int periodIndex = new Value(
                            fieldName.substring(PERIOD_COLUMN.length()))
                            .intValue();
                        TimePeriod columnPeriod = columnDates
                            .get(periodIndex);
                        String columnCaption = CapacityChart
                            .getPeriodStatementString(period,
                                columnPeriod.getStart(),
                                columnPeriod.getEnd(), application, false);
                        rc.setCaption(columnCaption);
                        // Period columns get a SUM aggregate so the report totals each period over
                        // all projects.
                        rc.setAggreagate(Aggregator.Type.AGG_SUM);
                    } else if (fieldName.equals("CalculatedAmount")) {
                        // The caption reads like "CalculatedAmount for month" followed by the
                        // Value.Month caption keyed by today's Calendar.MONTH value, matching the
                        // header built in createHeader.
                        rc.setCaption(application.getCaption("Document",
                            "CalculatedAmount") + " "
                            + application.getCaption("Document", "for month")
                            + " " + application.getCaption("Value.Month", "" +
                            today.get(Calendar.MONTH)));
                    }
                }
            }
            
            OutputFormat format = OutputFormat.DEFAULT;
            // An unknown Display name, or one naming CHART, falls back to DEFAULT, so the report
            // is always written in a non-chart format.
            try {
                if (!parameters.getValue("Display").isNull()) {
                    format = OutputFormat
                        .forName(parameters.stringValue("Display"));
                    if (format == OutputFormat.CHART) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            } catch (ClassNotFoundException ex) {
                application.log(ex);
                format = OutputFormat.DEFAULT;
            }
            
            
            String[] fileNames = application.getDownloadableDirectories(
                "./charts", "$charts", true);
            // Only the first downloadable directory is used as the output location.
            String outputDirectory = fileNames[0];
            String urlBase = null;
            // Links in the report are based on the servlet URL when running as a servlet,
            // otherwise on the ApplicationURL system property.
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }
            try {
                Report report = Report.createReport(reportDefinition,
                    reportData, format, urlBase, parameters);
                
                // add header with today's month to report
                TokenStream header = createHeader(today);
                // Any header already defined on the report is evaluated and appended after the
                // month table, so both appear in the final header.
                Block reportHeader = report.getReportHeader();
                
                if (reportHeader != null) {
                    reportHeader.evaluate(null).flush(header);
                }
                report.setReportHeader(header);
                
                // create the generic parameter info
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(
                    application, parameterInfo);
                
                // add parameter info to static report footer
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);
                
                // add files to result
                result.addFiles(report.generate(outputDirectory));
            } catch (ParseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            } catch (ApplicationException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            } catch (IOException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            } catch (BaseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex
                    .getMessage()));
            }
            return true;
        } else {
            // no data to be found -> return invalid result
            result.setValid(false);
            result.setErrorMessage(new LocalizedString("System", "No data found"));
            return false;
        }
        
    }
    
    
    /**
     * Returns the projects selected by the parameters. If none are selected,
     * all active projects are returned together with the closed projects
     * that have a project transition event between begin and end.
     *
     * @param parameters chart parameters
     * @param begin begin of the reporting period
     * @param end end of the reporting period
     */
    private ValueList getProjects(Document parameters, DateTime begin, DateTime end) {
        
        CollectionDocument projectDocuments = CostCenterChart
            .getProjects(application, parameters, true);
        ValueList projects = projectDocuments.getCollection();
        
        // The fallback applies only when the parameters select no project at all.
        if (projectDocuments.getDocumentCount() == 0) {
            // no projects so far, collect all active projects
            boolean accessControl = true;
            Query projectQuery = Query.create(accessControl, "Project");
            projectQuery.add(Query.exp("Active", "=",
                new Value("Active")));
            projectDocuments = application.perform(projectQuery);
            projects = projectDocuments.getCollection();
            
            // add projects closed within the selected parameters
            projectQuery = Query.create(accessControl, "Project");
            projectQuery.add(Query.exp("Active", "=",
                new Value("ClosedLive")));
            CollectionDocument closedProjects = application.perform(projectQuery);
            
            if (closedProjects.getDocumentCount() > 0) {
                Query eventQuery = new Query();
                eventQuery.setDocumentType("Event");
                eventQuery.setDatastore("EventLog");
                // Events must fall within begin and end inclusive, refer to one of the closed
                // projects, and match in every configured language. The name must equal the
                // ProjectTransition caption, and the description must match the Active caption
                // through the "~" operator.
                eventQuery.add(Query.exp("Time", "<=", new Value(end)));
                eventQuery.add(Query.exp("Time", ">=", new Value(begin)));
                // Access control is switched off for the event log query only; the project queries
                // above use access control.
                eventQuery.setAccessControl(false);
                
                List<QueryExpression> projectExp = new ArrayList<QueryExpression>();
                for (Document project : closedProjects) {
                    projectExp.add(Query.exp("Document", "=",
                        new Value(project)));
                }
                eventQuery.add(Query.or(projectExp));
                
                Captions captions = application.getCaptions();
                List<QueryExpression> nameExp = new ArrayList<QueryExpression>();
                List<QueryExpression> descriptionExp = new ArrayList<QueryExpression>();
                for (String language : captions.getLanguages(false)) {
                    nameExp
                        .add(Query.exp("Name", "=", new Value(captions.get(
                            "Document", "ProjectTransition", language))));
                    descriptionExp
                        .add(Query.exp("Description", "~", new Value(captions
                            .get("Value.Active", "Active", language))));
                }
                eventQuery.add(Query.or(nameExp));
                eventQuery.add(Query.or(descriptionExp));
                
                CollectionDocument events = application.perform(eventQuery);
                for (Document event : events) {
                    // The event's Document value is the project reference added to the selection.
                    projects.add(event.getValue("Document"));
                }
            }
        }
        return projects;
    }
    
    
    /**
     * Returns the report lines, one per project, created from the jobs of
     * the employees given as parameter.
     *
     * @param employees list of employees to create reports for
     * @param projects projects to include in the report
     * @param begin begin of the reporting period
     * @param end end of the reporting period
     * @param columnDates time periods of the period columns
     * @param period kind of period
     */
    protected CollectionDocument fillReportDocuments(
        CollectionDocument employees,
        ValueList projects,
        DateTime begin, DateTime end, List columnDates, String period) {
        
        CollectionDocument result = new CollectionDocument(application);
        
        DateTime today = application.getLocalTime().today();
        
        CollectionDocument jobs = null;
        // Employee links are collected into a Vector because the bulk load of Employee query
        // packages takes them in that form.
        if (employees != null) {
            Query jobQuery = Query.create(false, "Job");
            // Jobs without a project are excluded in the query itself.
            jobQuery.add("Project", "!=", new Value(""));
            
            Vector<DocumentLink> employeeVector = new Vector<DocumentLink>();
            for (int i = 0; i < employees.getDocumentCount(); i++) {
                employeeVector.addElement(employees.getDocumentLink(i));
            }
            
            jobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages("Employee", "=", employeeVector));
        }
        
        // select only those jobs that refer to one of the selected projects
        CollectionDocument projectJobs = new CollectionDocument(application);
        for (Document job : jobs) {
            // Keeps only jobs whose Project value is in the selection from getProjects.
            if (projects.contains(job.getValue("Project"))) {
                projectJobs.addDocument(job);
            }
        }
        
        // Lines are keyed by activity status and display name, so jobs of the same project
        // accumulate into one line. TreeMap ordering puts all "Active" projects first and then the
        // rest, each group sorted by name.
        SortedMap<Comparable<?>, Document> projectDataMap = new TreeMap<Comparable<?>, Document>();
        
        // now create the report lines
        for (Document job : projectJobs) {
            DocumentLink projectLink = job.documentLinkValue("Project");
            
            try {
                // A failure here or in the calculations below is caught per job, logged, and the
                // loop continues with the next job.
                Document projectDoc = application
                    .getDocument(projectLink, true);
                
                // sort value starting with 1 for active projects and
                // 2 for other ones and adding the project name as second
                // sort criterium
                int activeSort;
                // For example, an active project "Alpha" gets key (1, "Alpha") and a closed
                // project "Beta" gets (2, "Beta"), so Alpha's line comes first regardless of name.
                if ((projectDoc.stringValue("Active"))
                    .equals("Active")) {
                    activeSort = 1;
                } else {
                    activeSort = 2;
                }
                Comparable<?> sortKey = new SimpleCompoundComparable(activeSort, projectDoc.getDisplayName(
                    false));
                
                if (projectDoc != null) {
                    Document projectLine;
                    projectLine = application.create(chartDocumentType);
                    // The first job of a project creates its line and copies the project's fields;
                    // later jobs reuse that stored line.
                    if (projectDataMap.containsKey(sortKey)) {
                        projectLine = projectDataMap.get(sortKey);
                    } else {
                        projectLine.setValue("Project", projectDoc
                            .createDocumentLink());
                        projectLine.setValue("Customer", projectDoc
                            .getValue("Customer"));
                        projectLine.setValue("CostCenter", projectDoc
                            .getValue("CostCenter"));
                        projectLine.setValue("ProjectPartner", projectDoc
                            .getValue("ProjectPartner"));
                        projectDataMap.put(sortKey, projectLine);
                    }
                    
                    // for each period add the FTE share of the current job
                    for (int periodIndex = 0; periodIndex < columnDates
                        .size(); periodIndex++) {
                        TimePeriod timePeriod = (TimePeriod)
                            columnDates.get(periodIndex);
                        DateTime periodEnd = new DateTime(timePeriod.getEnd());
                        
                        double fte = MonthlyRateUtils.calculateOverlapCoefficient(job,
                                timePeriod.getStart(), periodEnd, true,
                                true);
                        String periodColumn = PERIOD_COLUMN
                            + periodIndex;
                        
                        // The job's value for this period is added to what earlier jobs of the
                        // project already contributed, so each cell holds the sum over all
                        // matching jobs.
                        projectLine.setValue(periodColumn,
                            projectLine.doubleValue(periodColumn)
                                + fte);
                        
                        // correcting the total calculated amount is only
                        // required if the field is visible
                        if (reportTemplate.getField("CalculatedAmount").isVisible()) {
                            // Only the period containing today contributes. With monthly columns
                            // and today in April, only the April column adds each job's turnover.
                            if (timePeriod.isInside(today)) {
                                double fteCosts = MonthlyRateUtils.calculateTurnover(job,
                                        timePeriod.getStart(),
                                        periodEnd);
                                projectLine.setValue("CalculatedAmount",
                                    projectLine.doubleValue("CalculatedAmount") + fteCosts);
                            }
                        }
                    }
                    
                }  // end if (projectDoc != null)
                
            } catch (Exception ex) {
                application.log(ex);
            }
        }
        
        // Values come out in sort key order, so the result lists lines in the order described at
        // the map.
        for (Document line : projectDataMap.values()) {
            result.addDocument(line);
        }
        
        return result;
        
    }
    
    
    /**
     * Writes a two-column table with a bold "Reporting for month" label beside the month caption,
     * then a row of two blank cells. A FormatterException is logged and the stream is returned as
     * written up to that point.
     */
    public TokenStream createHeader(DateTime today) {
        
        TokenStream stream = new TokenStream();
        Table headerInfo = new Table(2);
        try {
            stream.write(headerInfo);
            
            SimpleCell cell = new SimpleCell("Reporting " + application.getCaption("Document", "for month") + ":     ");
            cell.setBold(true);
            stream.write(cell);
            
            // The month caption uses the same Value.Month key as the CalculatedAmount column
            // caption, so header and caption name the same month.
            cell = new SimpleCell(application.getCaption("Value.Month", ""
                + today.get(Calendar.MONTH))
                + "     ");
            stream.write(cell);
            
            cell = new SimpleCell("  ");
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);
            
            stream.close(headerInfo);
        } catch (FormatterException ex) {
            application.log(ex);
        }
        
        return stream;
    }


    @Override
    public void registerChart() {
        // Registers this class under the ProjectChart group with the key "PerformReportFTECost".
        ChartRegistry.registerChart("ProjectChart",
            "PerformReportFTECost", this.getClass());
    }
    
    
    public byte getType() {
        return 2;
    }
    
    
    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is the template registered for the chart document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }
    
    
    @Override
    public boolean isDesigneableReport() {
        return false;
    }
    
    
    /**
     * Creates a template for the current month only, so a session template exists before any
     * evaluation. The column list passed in is thrown away, and the call also replaces the static
     * reportTemplate.
     */
    @Override
    public void createSessionTemplates(Application application) {
        DateTime today = new DateTime();
        String period = "Monthly";
        createTemplate(today, today, period, new ArrayList<TimePeriod>(), chartDocumentType, application);
    }
    
    @Override
    public void createGlobalTemplates() {
// nothing special to be done
    }
    
}
