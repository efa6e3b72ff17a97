package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.base.SimpleRequest;
import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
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
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.range.SimpleRanges;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.consolidation.jobHierarchy.ConsolidatorJOBHIR;
import de.norvovex.pmkernel.consolidation.jobHierarchy.ResultJOBHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Report_SkillMatrix extends AbstractReportBasedChart {
    
    private static final String chartDocumentType = "ProjectSkillMatrix";
    

    private boolean useOccupation = true;

    
    public Report_SkillMatrix() {}

    public Report_SkillMatrix(Application application) {
        super(application, chartDocumentType);
    }

    public Report_SkillMatrix(Application application, boolean useOccupation) {
        super(application, chartDocumentType);
        this.useOccupation = useOccupation;
    }



    /**
     * Builds the report row template with one duration column per key of documentTable, ordered by
     * caption. It also registers the template for the session before returning it.
     */
    public DocumentTemplate createTemplate(Map<DocumentLink, Double> documentTable,
		    Hashtable<DocumentLink, Integer> documentIndexHT,
		    boolean skillColumnSum,
                    Application application) {
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + chartDocumentType);
        dh.put("FieldName=TopProject IsKey=0 Type=STRING Descriptive=0");
        DocumentTemplate projectTemplate = application.getTemplate("Project");
        if (projectTemplate.hasValue("LA_State")) {
            dh.put("FieldName=TopProjectNumber IsKey=0 Type=STRING Descriptive=0");
        }
        dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
        Document templateDocument = dh.getDocument(application);
        SortedMap<String, DocumentLink> docs = new TreeMap<String, DocumentLink>();
        if (useOccupation) {
            Iterator<DocumentLink> usedOccupations = documentTable.keySet().iterator();
            while (usedOccupations.hasNext()) {
                DocumentLink occupationLink = usedOccupations.next();
                String sortKey = application.getCaption(occupationLink);
                DocumentLink parentOccupation = null;
                if (skillColumnSum) {
                    // sort key groups each occupation below its parent occupation
                    occupationLink.setAccessControl(false);
                    try {
                        Document occDoc = application.getDocument(occupationLink);
                        if (occDoc != null) {
                            if (!occDoc.getValue("ParentOccupation").isNull()) {
                                parentOccupation = occDoc.documentLinkValue("ParentOccupation");
                                // Occupations whose captions give the same sort key are kept
                                // apart by the column index appended below.
                                sortKey = application.getCaption(parentOccupation) + "###  " + application.getCaption(occupationLink);
                            } else {
                                sortKey = application.getCaption(occupationLink) + "#####  " + application.getCaption(occupationLink);
                            }
                        }
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                    }
                }
                docs.put(sortKey + "\u0000" + documentIndexHT.get(occupationLink), occupationLink);
            }
            Iterator<String> iterator = docs.keySet().iterator();
            while (iterator.hasNext()) {
                DocumentLink occupationLink = docs.get(iterator.next());
                // This throws when the link has no index. documentIndexHT must cover every key of
                // documentTable, which evaluate makes sure of before this call.
                int index = documentIndexHT.get(occupationLink).intValue();
                String name = "Occupation" + "_" + index;
                // Each column is a numeric value with subtype DURATION and a default of 0.0, so
                // projects without time in a column show zero instead of an empty cell.
                templateDocument.addValue(name, new Value(Value.TYPE_DOUBLE), false);
                templateDocument.setProperty(name, "SubType", new Value("DURATION"));
                templateDocument.setValue(name, new Value(0.0));
            }
        } else {
            Iterator<DocumentLink> usedEmployees = documentTable.keySet().iterator();
            while (usedEmployees.hasNext()) {
                DocumentLink employeeLink = usedEmployees.next();
                String sortKey = application.getCaption(employeeLink);
                docs.put(sortKey + "\u0000" + documentIndexHT.get(employeeLink), employeeLink);
            }
            Iterator<String> iterator = docs.keySet().iterator();
            while (iterator.hasNext()) {
                DocumentLink occupationLink = docs.get(iterator.next());
                int index = documentIndexHT.get(occupationLink).intValue();
                String name = "Employee" + "_" + index;
                templateDocument.addValue(name, new Value(Value.TYPE_DOUBLE), false);
                templateDocument.setProperty(name, "SubType", new Value("DURATION"));
                templateDocument.setValue(name, new Value(0.0));
            }
        }
        templateDocument.addValue("Total", new Value(Value.TYPE_DOUBLE), false);
        templateDocument.setProperty("Total", "SubType", new Value("DURATION"));
        templateDocument.setValue("Total", new Value(0.0));
        DocumentTemplate template = createChartTemplate(templateDocument);
        // The template is registered as a session template for the chart document type.
        // application.createDocument in fillReportDocuments then gets this column layout.
        Templates.addSessionTemplate(application, "Default", template);
        
        return template;
    }

    /**
     * Gathers the time totals per project and per column document over the Start to End period.
     * Rows are grouped under top projects, and the report is written into result. It returns false
     * with "No data found" when no project has any time.
     */
    public boolean evaluate(Document parameters, ChartResult result) throws TimeoutException {
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Map<DocumentLink, ProjectData> projectTable = new HashMap<DocumentLink, ProjectData>();
        Map<DocumentLink, Double> columnDocumentTable = new HashMap<DocumentLink, Double>();
        
        ChartInputDataFilter filter =
                new ChartInputDataFilter(
                application,
                new ProjectChart_SkillMatrix_Filter(application),
                application.fullname("./config/charts/ProjectChart.xml"));
        
        Map<String, CollectionDocument> parameterData = filter.getSourceData(parameters);
        
        CollectionDocument projects = parameterData.get("Project");
        
        // Without a project filter, all projects are used whose ParentProject matches the given
        // value, with access control off.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.setAccessControl(false);
            q.add(Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK)));
            q.setSorting(new DescriptiveSorting());
            projects = application.performQuery(q);
        } else {
            // Filtered projects are reduced to their top projects and re-sorted by display name
            // plus project id. The id is appended so that two projects with the same name do not
            // collapse into one map entry.
            CollectionDocument temp = projectile.getTopProjects(projects);
            projects.clear();
            TreeMap<String, Document> sortMap = new TreeMap<String, Document>();
            for (int i = 0; i < temp.getDocumentCount(); i++) {
                Document projectDoc = temp.getDocument(i);
                String sortKey = projectDoc.getDisplayName(false) + projectDoc.stringValue("Project");
                sortMap.put(sortKey, projectDoc);
            }
	    Iterator<String> iterator = sortMap.keySet().iterator();
	    while (iterator.hasNext()) {
		String key = iterator.next();
		Document projectDoc = sortMap.get(key);
                projects.addDocument(projectDoc);
	    }
        }
        DateTime start = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");
	
	boolean skillColumnSum = false;
	if (parameters.hasValue("SkillColumnSum"))
	    skillColumnSum = parameters.booleanValue("SkillColumnSum");

        Manager manager = application.getComponentOfType(Manager.class);

        // One hour in milliseconds. This is the longest wait for each consolidation request.
        long timeout = 3600000;



        Date startDate = null;
        if (start != null) {
            startDate = start.getTime();
        }
        Date endDate = null;
        if (end != null) {
            endDate = end.getTime();
        }

        OptimizedIterator optimization = new OptimizedIterator();
        SimpleRanges ranges = new SimpleRanges();
        // A null Start or End leaves that side of the range open. Both ends are inclusive.
        ranges.add(new SimpleRange((start == null) ? null : new Value(start), true, (end == null) ? null : new Value(end), true));
        optimization.addRanges("Date", ranges);

        ConsolidatorTTT consTTT = new ConsolidatorTTT(
                application.getDefaultDatastore(),
                startDate,
                endDate);

        SimpleRequest request = new SimpleRequest(consTTT, application);
        request.setOptimization(optimization);
        
        // All three consolidations are done before the loop over projects, so per-project work
        // only reads these results.
        ResultTTT consolidatedTimes = (ResultTTT) Manager.waitForResult(request, 0, timeout);

        ConsolidatorPROHIR consPH = new ConsolidatorPROHIR(
                application.getDefaultDatastore(),
                application.getLanguage(),
                null);
        request = new SimpleRequest(consPH, application);
        ResultPROHIR consolidatedProjects = (ResultPROHIR) Manager.waitForResult(request, 0, timeout);


        Set<String> fields = new HashSet<String>();
        fields.add("Occupation");
        ConsolidatorJOBHIR consJH = new ConsolidatorJOBHIR(
                application.getDefaultDatastore(),
                fields);
        request = new SimpleRequest(consJH, application);
        ResultJOBHIR consolidatedJobs = (ResultJOBHIR) Manager.waitForResult(request, 0, timeout);

	// row counts rows in the report order, and each addProjectData returns the next value. It only
	// matters for rowSelf and row in ProjectData.
	int row = 1;
	for (int i = 0; i < projects.getDocumentCount(); i++) {
            try {
                Document projectDoc = null;
                DocumentLink link = projects.getDocumentLink(i);
                link.setAccessControl(false);
                projectDoc = application.getDocument(link);
                row = addProjectData(projectDoc, start, end, row, projectTable, columnDocumentTable, consolidatedTimes, consolidatedProjects, consolidatedJobs, skillColumnSum);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
	}
        
        // The column documents are loaded in display order. This order fixes the column indices
        // below.
        Query q = null;
        if (useOccupation) {
            q = Query.create(false, "Occupation");
            q.setSpecialProperty("SQL_FieldRequired", new Value("Description"));
            q.sort("Description", true);
        } else {
            q = Query.create(false, "Employee");
            q.setSpecialProperty("SQL_FieldRequired", new Value("FirstName"));
            // Both names are requested so the employee caption below can be built without loading
            // each document.
            q.setSpecialProperty("SQL_FieldRequired", new Value("Name"));
	    q.sort("FirstName", true);
	    q.sort("Name", true);
        }
        CollectionDocument allDocuments = application.performQuery(q);
        Hashtable<DocumentLink, Integer> documentIndexHT = new Hashtable<DocumentLink, Integer>();
        Hashtable<Integer, String> documentNameByIndexHT = new Hashtable<Integer, String>();
        // Column indices start at 2 and are handed out only to documents that actually received
        // time. They follow the query sort order, which is by description or by first name then
        // name, and they keep no gaps. With three used occupations the indices are 2, 3 and 4.
        int currentColumnIndex = 2;
        for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
            Document document = allDocuments.getDocument(i);
            DocumentLink documentLink = allDocuments.getDocumentLink(i);
            // Only documents found in columnDocumentTable get an index. Every key in that table
            // must come back from this query, or createTemplate and fillReportDocuments fail when
            // they look up an index that is not there.
            if (columnDocumentTable.get(documentLink) != null) {
                if (document.getType().equals("Occupation")) {
                    if (document.stringValue("Description") == null) {
                        documentNameByIndexHT.put(new Integer(currentColumnIndex), document.stringValue("Occupation"));
                    } else {
                        documentNameByIndexHT.put(new Integer(currentColumnIndex), document.stringValue("Description"));
                    }
                } else {
                    if (document.getType().equals("Employee")) {
                        String employeeName = "";
                        if (!document.getValue("FirstName").isNull()) {
                            employeeName += document.stringValue("FirstName");
                        }
                        if (!document.getValue("Name").isNull()) {
                            employeeName += "." + document.stringValue("Name");
                        }
                        // Employee captions are "first.name" in lower case. When only the name is
                        // set the caption starts with the dot.
                        employeeName = employeeName.toLowerCase();
                        documentNameByIndexHT.put(new Integer(currentColumnIndex), employeeName);
                    }
                }
                documentIndexHT.put(documentLink, new Integer(currentColumnIndex));
                currentColumnIndex++;
            }
        }

        DocumentTemplate chartDocumentDoc = createTemplate(columnDocumentTable, documentIndexHT, skillColumnSum, application);

        CollectionDocument reportData = fillReportDocuments(projects, projectTable, documentIndexHT, documentNameByIndexHT, columnDocumentTable);
        
        ReportDefinition reportDefinition =
                new StandardReport(application, chartDocumentType, chartDocumentDoc);
        // In occupation mode the report shows no sums. In employee mode the title is dropped
        // because createHeader supplies the heading.
        if (useOccupation) {
            reportDefinition.setShowTotals(ShowSums.NONE);
        } else {
            reportDefinition.setTitle("");
        }
        reportDefinition.setSumsBold(true);

        // The first column, TopProject, is grouped so rows are shown below their top project.
        ReportColumn rc1 = reportDefinition.get(0);
        rc1.setGroup(true);
        
        int templateSize = chartDocumentDoc.size();
        int offset = 2;
        if (chartDocumentDoc.hasValue("TopProjectNumber")) {
            offset = 3;
        }
        // Column order is TopProject, optional TopProjectNumber, Project, then one duration column
        // per used document, then Total last. The loop starts past the fixed leading columns and
        // stops before Total, so adding or moving a fixed field must change offset and the bound
        // too.
        for (int i = offset; i < templateSize - 1; i++) {
            ReportColumn rc = reportDefinition.get(i);
            String columnName = rc.getFieldName();
            // Field names are "Occupation_<n>" or "Employee_<n>". The number after the underscore
            // is the index assigned in evaluate, so "Occupation_4" takes its caption from
            // documentNameByIndexHT under 4.
            Integer ci = new Integer(columnName.substring(columnName.indexOf("_") + 1));
            String descriptionOccupation = documentNameByIndexHT.get(ci);
            rc.setCaption(descriptionOccupation);
        }
        
        DurationDisplayStyle displayStyle = projectile.getSettings().getDurationDisplayStyle();
        if (displayStyle == DurationDisplayStyle.CLASSIC) {
            reportDefinition.setClassicDurationFormat(true);
        }
        
        // The template of the first row is used for the report, and a chart template is derived
        // from that row when it has none.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if (!parameters.getValue("Display").isNull()) {
                    format = OutputFormat.forName(parameters.stringValue("Display"));
                    // CHART cannot be produced here, so it falls back to the default table output.
                    if (format == OutputFormat.CHART) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            } catch (ClassNotFoundException ex) {
                application.log(ex);
                format = OutputFormat.DEFAULT;
            }

            String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
            String outputDirectory = fileNames[0];

            String urlBase = null;
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }

            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
                if (!useOccupation) {
                    TokenStream header = createHeader(start, end);
                    Block reportHeader = report.getReportHeader();
                    if (reportHeader != null) {
                        try {
                            // Content of the existing report header is appended after the
                            // generated header, and formatting errors in it are ignored.
                            reportHeader.evaluate(null).flush(header);
                        } catch (FormatterException ex) {
                        }
                    }
                    report.setReportHeader(header);
                }
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                report.setReportFooter(parameterInfo);
                result.addFiles(report.generate(outputDirectory));
            } catch(ParseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch(ApplicationException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch(IOException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch(BaseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }
            // It returns true even when report generation failed. In that case result is marked
            // invalid with the error message.
            return true;
        }
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));
        return false;
    }

    /**
     * Turns each ProjectData into one report row and sorts the rows by TopProject, then Project.
     * The order of projectTable, a HashMap, is therefore irrelevant.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects,
            Map<DocumentLink, ProjectData> projectTable,
            Hashtable<DocumentLink, Integer> occupationIndexHT,
            Hashtable<Integer, String> occupationNameByIndexHT,
            Map<DocumentLink, Double> occupationTable)  {
        CollectionDocument result = new CollectionDocument(application);
        Iterator<DocumentLink> projectList = projectTable.keySet().iterator();
        while (projectList.hasNext()) {
            Document line = application.createDocument(chartDocumentType);
            ProjectData data = projectTable.get(projectList.next());
            // Only sub-project entries have projectName set. A top-project aggregate leaves
            // Project empty, so its row sorts first inside its group.
            if (data.projectName != null) {
                line.setValue("TopProject", data.topProjectName);
                if (line.hasValue("TopProjectNumber")) {
                    line.setValue("TopProjectNumber", data.topProjectNumber);
                }
                line.setValue("Project", data.projectName);
            }
            line.setValue("Total", data.total);
            Enumeration<DocumentLink> projectOccupations = data.documentLinkTable.keys();
            while (projectOccupations.hasMoreElements()) {
                Object occupation = projectOccupations.nextElement();
                int fieldIndex =
                        occupationIndexHT.get(occupation).intValue();
                if (useOccupation) {
                    line.setValue("Occupation" + "_" + fieldIndex, data.documentLinkTable.get(occupation).doubleValue());
                } else {
                    line.setValue("Employee" + "_" + fieldIndex, data.documentLinkTable.get(occupation).doubleValue());
                }
            }
            // For a top-project aggregate whose top project also had its own time, the row is
            // overwritten with that own time. The aggregate's columns that have no own-time entry
            // keep their summed values.
            if (data.rowSelf != -1) {
                line.setValue("TopProject", data.topProjectName);
                if (line.hasValue("TopProjectNumber")) {
                    line.setValue("TopProjectNumber", data.topProjectNumber);
                }
                line.setValue("Total", data.totalSelf);
                projectOccupations = data.documentTableSelf.keys();
                while (projectOccupations.hasMoreElements()) {
                    Object occupation = projectOccupations.nextElement();
                    int fieldIndex =
                            occupationIndexHT.get(occupation).intValue();
                    if (useOccupation) {
                        line.setValue("Occupation" + "_" + fieldIndex, data.documentTableSelf.get(occupation).doubleValue());
                    } else {
                        line.setValue("Employee" + "_" + fieldIndex, data.documentTableSelf.get(occupation).doubleValue());
                    }
                }
            }
            result.addDocument(line);
        }

        Sorting sorting = new Sorting();
        sorting.sort("TopProject", true);
        sorting.sort("Project", true);
        result.sort(sorting.getComparator(application));

        return result;
    }

    /**
     * Builds the aggregate entry for a top project. It adds one entry for the top project's own
     * jobs and one per sub-project that has time, then sums the own time into the aggregate.
     * Entries with zero total are not stored.
     */
    private int addProjectData(Document project,
            DateTime begin,
            DateTime end,
            int row,
            Map<DocumentLink, ProjectData> projectTable,
            Map<DocumentLink, Double> occupationTable,
            ResultTTT consolidatedTimes,
            ResultPROHIR consolidatedProjects,
            ResultJOBHIR consolidatedJobs,
	    boolean skillSumColumn) {
        long t0;
        t0 = System.currentTimeMillis();
        // t0 measures the elapsed time but is never read afterwards.
        Collection<Project> subProjectsCollection = consolidatedProjects.getSubProjects(new ProjectDocument(project), false, false);
        t0 = System.currentTimeMillis() - t0;

        t0 = System.currentTimeMillis();
        CollectionDocument subProjects = new CollectionDocument(application);
        Iterator<Project> i = subProjectsCollection.iterator();
        while (i.hasNext()) {
            subProjects.addDocument(((ProjectDocument) i.next()).getDocument());
        }
        t0 = System.currentTimeMillis() - t0;
        subProjects.sort(application.getDescriptiveSorting());

        ProjectData projectData = new ProjectData();
        projectData.total = 0.0;
        projectData.topProjectName = project.getDisplayName(false);
        projectData.topProjectNumber = project.stringValue("Number");
        projectData.documentLinkTable = new Hashtable<DocumentLink, Double>();

        // This records the top project's own time under its own link. It is read back at once,
        // because the aggregate put below replaces that entry under the same key.
        row = addProjectData(project, project, begin, end, row, projectTable, occupationTable, consolidatedTimes, consolidatedJobs, skillSumColumn);

        // The key is the same link as the one the aggregate uses, so this must be read before the
        // put at the end of the method.
        ProjectData projectDataSelf = projectTable.get(new DocumentLink(project));

	CollectionDocument temp = new CollectionDocument(subProjects);
	subProjects.clear();
	TreeMap<String, Document> sortMap = new TreeMap<String, Document>();
	for (int j = 0; j < temp.getDocumentCount(); j++) {
	    Document projectDoc = temp.getDocument(j);
	    String sortKey = projectDoc.getDisplayName(false) + projectDoc.stringValue("Project");
	    sortMap.put(sortKey, projectDoc);
	}
	Iterator<String> iterator = sortMap.keySet().iterator();
	while (iterator.hasNext()) {
	    String key = iterator.next();
	    Document projectDoc = sortMap.get(key);
	    subProjects.addDocument(projectDoc);
	}
	
        for (int j = 0; j < subProjects.getDocumentCount(); j++) {
            Document subProject = subProjects.getDocument(j);
            row = addProjectData(project, subProject, begin, end, row, projectTable, occupationTable, consolidatedTimes, consolidatedJobs, skillSumColumn);
        }

        if (projectDataSelf != null) {
            // Only the top project's own time is added into projectData. Sub-project time is
            // stored in separate entries and not summed here.
            projectData.rowSelf = projectDataSelf.row;
            projectData.totalSelf = projectDataSelf.total;
            projectData.documentTableSelf = projectDataSelf.documentLinkTable;
            Enumeration<DocumentLink> occupations = projectDataSelf.documentLinkTable.keys();
            while (occupations.hasMoreElements()) {
                DocumentLink occupation = occupations.nextElement();
                Double time = projectDataSelf.documentLinkTable.get(occupation);
                Double totalTime = projectData.documentLinkTable.get(occupation);
                projectData.total += time.doubleValue();
                if (totalTime == null) {
                    projectData.documentLinkTable.put(occupation, new Double(time.doubleValue()));
                } else {
                    projectData.documentLinkTable.put(occupation, new Double(time.doubleValue() + totalTime.doubleValue()));
                }
            }
        }
        // The aggregate takes a row for itself plus one extra row. Without own time, the total
        // stays 0 and no aggregate is stored.
        if (projectData.total != 0) {
            row++;
            projectData.row = row;
            row++;
            projectTable.put(new DocumentLink(project), projectData);
        }

        return row;
    }

    /**
     * Sums the time of the jobs of one project into a new ProjectData and into documentTable, the
     * total per column across all projects. Only jobs that pass the chart access check count. The
     * entry is stored under the project's link only when the total is not zero.
     */
    private int addProjectData(Document topProject,
            Document project,
            DateTime start,
            DateTime end,
            int row,
            Map<DocumentLink, ProjectData> projectTable,
            Map<DocumentLink, Double> documentTable,
            ResultTTT consolidatedTimes,
            ResultJOBHIR consolidatedJobs,
	    boolean skillSumColumn) {
        String projectId = project.stringValue("Project");
        Collection<JobDocument> jobs = consolidatedJobs.getJobs(projectId);


        ProjectData projectData = new ProjectData();
        projectData.total = 0.0;
        projectData.projectName = project.getDisplayName(false);
        projectData.topProjectName = topProject.getDisplayName(false);
        projectData.topProjectNumber = topProject.stringValue("Number");
        projectData.documentLinkTable = new Hashtable<DocumentLink, Double>();
        
        Document userEmployeeDoc = projectile.getUser();
        ValueList subordinates = Employee.getUnitSubordinates(userEmployeeDoc, application);
        ChartAccessLevel chartAccessLevel = de.norvovex.pmkernel.util.ChartUtils.getChartAccessLevels(application);
        
        if (jobs != null) {
            Iterator<JobDocument> i = jobs.iterator();
            while (i.hasNext()) {
                Job job = i.next();
                Document jobDoc = job.getDocument();
        
                if (de.norvovex.pmkernel.util.ChartUtils.isJobToBeAdded(userEmployeeDoc, jobDoc,
                            subordinates, chartAccessLevel)) {
                    // Time per job comes from the consolidated time totals for the requested
                    // period.
                    double time = consolidatedTimes.getTimeSubrange(job.getId());
                    if (time != 0.0) {
                        DocumentLink columnDocument = null;
                        if (useOccupation) {
                            // A job without an occupation or employee gives a null link here. Its
                            // time then counts only in total.
                            columnDocument = job.getDocument().documentLinkValue("Occupation");
                        } else {
                            columnDocument = job.getDocument().documentLinkValue("Employee");
                        }
                        projectData.total += time;
                        if (columnDocument == null) {
                            continue;
                        }
                        if (useOccupation) {
                            DocumentLink parentOccupation = null;
                            columnDocument.setAccessControl(false);
                            try {
                                Document occDoc = application.getDocument(columnDocument);
                                if (occDoc != null) {
                                    if (!occDoc.getValue("ParentOccupation").isNull()) {
                                        parentOccupation = occDoc.documentLinkValue("ParentOccupation");
                                    } else {
                                        // A top-level occupation counts as its own parent, so its
                                        // time stays in its own column when columns are summed.
                                        parentOccupation = columnDocument;
                                    }
                                }
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            } catch (AccessException ex) {
                            }
                            if (skillSumColumn) {
                                // If the occupation document could not be read, parentOccupation
                                // stays null. With summed columns that time is left out of the
                                // columns but still counted in total.
                                if (parentOccupation != null) {
                                    Double occupationTimePar = projectData.documentLinkTable.get(parentOccupation);
                                    if (occupationTimePar == null) {
                                        projectData.documentLinkTable.put(parentOccupation, new Double(time));
                                    } else {
                                        projectData.documentLinkTable.put(parentOccupation, new Double(occupationTimePar.doubleValue() + time));
                                    }

                                    Double overallOccupationTimePar = documentTable.get(parentOccupation);
                                    if (overallOccupationTimePar == null) {
                                        documentTable.put(parentOccupation, new Double(time));
                                    } else {
                                        documentTable.put(parentOccupation, new Double(overallOccupationTimePar.doubleValue() + time));
                                    }
                                }
                            } else {
                                Double occupationTime = projectData.documentLinkTable.get(columnDocument);
                                if (occupationTime == null) {
                                    projectData.documentLinkTable.put(columnDocument, new Double(time));
                                } else {
                                    projectData.documentLinkTable.put(columnDocument, new Double(occupationTime.doubleValue() + time));
                                }

                                Double overallOccupationTime = documentTable.get(columnDocument);
                                if (overallOccupationTime == null) {
                                    documentTable.put(columnDocument, new Double(time));
                                } else {
                                    documentTable.put(columnDocument, new Double(overallOccupationTime.doubleValue() + time));
                                }
                            }
                        } else {
                            Double employeeTime = projectData.documentLinkTable.get(columnDocument);
                            if (employeeTime == null) {
                                projectData.documentLinkTable.put(columnDocument, new Double(time));
                            } else {
                                projectData.documentLinkTable.put(columnDocument, new Double(employeeTime.doubleValue() + time));
                            }

                            Double overallEmployeeTime = documentTable.get(columnDocument);
                            if (overallEmployeeTime == null) {
                                documentTable.put(columnDocument, new Double(time));
                            } else {
                                documentTable.put(columnDocument, new Double(overallEmployeeTime.doubleValue() + time));
                            }
                        }
                    }
                }
            }
        }
        // Sub-projects with time take exactly one row each, unlike the two rows taken by a
        // top-project aggregate.
        if (projectData.total != 0) {
            row++;
            projectData.row = row;
            projectTable.put(new DocumentLink(project), projectData);
        }
        return row;
    }

    public void registerChart() {
        ChartRegistry.registerChart("ProjectChart", "PerformReportSkillMatrix", getClass());
    }

    /**
     * Chart type code 2, also used as the value type code for duration columns in createTemplate.
     */
    public byte getType() {
        return 2;
    }

    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    public boolean isDesigneableReport() {
        return false;
    }

    /**
     * Accumulated data for one report row. For a top-project aggregate, rowSelf, documentTableSelf
     * and totalSelf hold the top project's own time, and rowSelf stays -1 when it has none.
     */
    private class ProjectData {
        private int rowSelf = -1;
        private Hashtable<DocumentLink, Double> documentTableSelf;
        private double totalSelf;
        private int row;
        private Hashtable<DocumentLink, Double> documentLinkTable;
        private double total;
        private String projectName;
        private String topProjectName;
        private String topProjectNumber;
    }

    /**
     * Builds a two-column header table with title and unit names, creation date and period. A
     * missing begin or end is shown as an empty date.
     */
    public TokenStream createHeader(DateTime begin, DateTime end) {
        TokenStream stream = new TokenStream();
        Table headerInfo = new Table(2);
        
        try {
            stream.write(headerInfo);

            String unitName = "";
            Document user = projectile.getUser();
            if (user != null) {
                ValueList units = user.collectionValue("Unit");

                for (int u = 0; u < units.size(); u++) {
                    try {
                        DocumentLink ul = units.get(u).documentLinkValue();
                        ul.setAccessControl(false);
                        Document unitDoc = application.getDocument(ul);
                        if (unitDoc != null) {
                            // Unit names are joined with ", ". Units that cannot be read are
                            // logged and left out.
                            if (!unitName.trim().equals("")) {
                                unitName = unitName + ", ";
                            }
                            unitName = unitName + unitDoc.getDisplayName(false);
                        }
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }

            SimpleCell cell;
            cell = new SimpleCell(Loc.name("EmployeeMatrix").toStringThis(application) + "\n" + "Example Corp" + " - " + unitName);
            cell.setBold(true);
            stream.write(cell);
            cell = new SimpleCell(" ");
            stream.write(cell);
            cell = new SimpleCell(Loc.name("CreatedDate").toStringThis(application) + ": ");
            cell.setBold(true);
            stream.write(cell);
            cell = new SimpleCell(application.getLocalTime().today().getDateString());
            stream.write(cell);

            cell = new SimpleCell(Loc.name("ChartPeriod").toStringThis(application) + ": ");
            cell.setBold(true);
            stream.write(cell);
            cell = new SimpleCell((begin == null ? "" : begin.getDateString()) + " - " + (end == null ? "" : end.getDateString()));
            stream.write(cell);

            stream.close(headerInfo);
            LineBreak seperator = new LineBreak();
            stream.write(seperator);
        } catch (FormatterException ex) {
            application.log(ex);
        }

        return stream;
    }

    public void createSessionTemplates(Application application) {
        // Registers the session template with only TopProject, Project and Total, since no columns
        // are known yet.
        createTemplate(new HashMap<DocumentLink, Double>(), new Hashtable<DocumentLink, Integer>(), false, application);
    }

    public void createGlobalTemplates() {
    }

}
