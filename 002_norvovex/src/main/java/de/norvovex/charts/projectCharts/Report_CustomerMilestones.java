/*
 * Builds a table of one customer's projects: one row per project that has project milestones, and
 * one column per distinct milestone description. evaluate needs exactly one Customer from the
 * chart input filter and queries that customer's projects with optional date and activity limits.
 * It then collects each project's milestones of category project milestone. createTemplate turns
 * the distinct descriptions into numbered dynamic columns and records which column each
 * description got. fillReportDocuments uses that mapping to place each milestone's actual, planned
 * and target dates, and evaluate uses its inverse to caption the columns, so the template is
 * rebuilt on every evaluation from the data found.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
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
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report_CustomerMilestones extends AbstractReportBasedChart {

  /**
   * Type name of the dynamic template and of every row document.
   */
  private static final String chartDocumentType = "CustomerMilestones"; //$NON-NLS-1$
  
    
  public Report_CustomerMilestones() {    
  }

  public Report_CustomerMilestones(Application application) {
    super(application, "Report_CustomerMilestones");
  }
  
  /**
   * Returns true without any output when the filter yields no customer or more than one; returns
   * false only when no row could be built.
   */
  public boolean evaluate(Document parameters, ChartResult result) throws TimeoutException {
    
    Projectile projectile = application.getComponentOfType(Projectile.class);
    ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(application), application.fullname("./config/charts/Empty.xml"));
    Map<String, CollectionDocument> parameterData = filter.getSourceData(parameters);
    CollectionDocument customers = parameterData.get("Customer");
    if (customers != null && customers.getDocumentCount() == 1) {
      Document customer = customers.getDocument(0);
      
      Value begin = parameters.getValue("Start");
      Value end   = parameters.getValue("End");
      ValueList activitys = parameters.collectionValue("Activity");

      Query queryTopProjects = Query.create(false, "Project");
      queryTopProjects.add(Query.exp("ParentProject", "=", Value.create((byte) 8)));
      queryTopProjects.add(Query.exp("Customer", "=", new Value(customer.createDocumentLink())));
      // Both date bounds are optional. When given, a project's planned begin must be on or after
      // Start and its planned end on or before End, so projects reaching past either bound are
      // left out.
      if (J.notNull(begin)) {
        queryTopProjects.add(Query.exp("ProjectBeginDatePlanning", ">=", begin));
      }      
      if (J.notNull(end)) {
        queryTopProjects.add(Query.exp("ProjectEndDatePlanning", "<=", end));
      } 
      
      // Each selected Activity value becomes one equality test on Active, and the tests are joined
      // with OR.
      if (J.notNull(activitys)) {
        QueryExpression[] stateExp = new QueryExpression[activitys.size()];
        for (int i = 0; i < activitys.size(); i++) {
          stateExp[i] = Query.exp("Active", "=", activitys.get(i));
        }
        queryTopProjects.add(Query.or(stateExp));
      }
      
      CollectionDocument projects = application.perform(queryTopProjects);
          

      List<String> milestoneDescriptions = new ArrayList<String>();
      Map<DocumentLink, CollectionDocument> projectMilestonesMap = new HashMap<DocumentLink, CollectionDocument>();
      
      // Runs one milestone query per project; projects without project milestones get no map entry
      // and therefore no row.
      for (int p = 0; p < projects.getDocumentCount(); p++) {
        Document project = projects.getDocument(p);
  
        Query query = Query.create(false, "Milestone");
        query.add(Query.exp("Project", "=", Value.create(project.createDocumentLink())));
        query.add(Query.exp("MilestoneCategory", "=", Value.create("project milestone")));
        query.sort("Date", true);
  
        CollectionDocument milestones = application.perform(query);
        
        if (milestones.getDocumentCount() > 0) {
          
          projectMilestonesMap.put(project.createDocumentLink(), milestones);
          
          // Each description is kept once, in first-seen order, which fixes the order of the
          // dynamic columns. A list is used so that order survives, at the cost of linear lookups.
          for (int m = 0; m < milestones.getDocumentCount(); m++) {
            Document milestone = milestones.getDocument(m);
            if (!milestoneDescriptions.contains(milestone.getLocalizedValue("Description"))) {
              milestoneDescriptions.add(milestone.getLocalizedValue("Description"));
            }
          }
  
        }
  
      }
      
      // createTemplate fills this with description to field name; for example, the first new
      // description maps to DynamicMilestoneColumn_0.
      Map<String, String> milestoneColumns = new HashMap<String, String>();
      // fill template
      DocumentTemplate chartDocumentDoc = createTemplate(milestoneDescriptions, milestoneColumns, application);
  
      // Must run after createTemplate, because it reads the milestoneColumns mapping that call
      // filled.
      CollectionDocument reportData = fillReportDocuments(projectMilestonesMap, milestoneColumns);
      
      ReportDefinition reportDefinition = new StandardReport(application, chartDocumentType, chartDocumentDoc);     
      reportDefinition.setShowTotals(ShowSums.NONE); 
      
      // Inverts the mapping to field name to description, so report columns can be captioned by
      // their field name.
      Map<String, String> milestoneCaptions = new HashMap<String, String>();
      for (String milestoneDescription : milestoneColumns.keySet()) {
        milestoneCaptions.put(milestoneColumns.get(milestoneDescription), milestoneDescription);
      }
  
      // Walks as many report columns as the template has fields. Only dynamic milestone columns
      // get a new caption; ProjectNames and Remarks keep theirs.
      for (int i = 0; i < chartDocumentDoc.size(); i++) {
        ReportColumn rc = reportDefinition.get(i);
        String columnName = rc.getFieldName();
        if (milestoneCaptions.containsKey(columnName)) {
          String descriptionProjectColumn = milestoneCaptions.get(columnName);
          rc.setCaption(descriptionProjectColumn);
        }  
      }
      
      // Follows the Projectile duration display setting for the report's duration format.
      DurationDisplayStyle displayStyle = projectile.getSettings().getDurationDisplayStyle();
      if (displayStyle == DurationDisplayStyle.CLASSIC) {
        reportDefinition.setClassicDurationFormat(true);
      }
      
      if (reportData.getDocumentCount() > 0) {
  
        Document line = reportData.getDocument(0);
        DocumentTemplate template = line.getTemplate();
        if (template == null) {
          template = createChartTemplate(line);
        }
        reportDefinition.setTemplate(template);
  
        // Display chooses the output format; CHART and any name that raises ClassNotFoundException
        // both fall back to DEFAULT.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
          if (!parameters.getValue("Display").isNull()) {
            format = OutputFormat.forName(parameters.stringValue("Display"));
            if (format == OutputFormat.CHART){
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
  
          // The cast requires Report.createReport to return a FormatingReport for this definition;
          // the generated files are added to the result.
          FormatingReport report = (FormatingReport) Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
                  
          TokenStream parameterInfo = new TokenStream();
          ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
          
          result.addFiles(report.generate(outputDirectory));
          
        } catch (ParseException ex) {
          application.log(ex);
          result.setValid(false);
          result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
        } catch (ApplicationException ex) {
          application.log(ex);
          result.setValid(false);
          result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
        } catch (IOException ex) {
          application.log(ex);
          result.setValid(false);
          result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
        } catch (BaseException ex) {
          application.log(ex);
          result.setValid(false);
          result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
        }
        
      } else {
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));
        return false;
      }

    }
    

    return true;
  }


  /** Creates the template for this report with one column per milestone description. */
  public DocumentTemplate createTemplate(List<String> milestoneDescriptions, Map<String, String> milestoneColumns,  Application application) {

    
    DocumentHelper dh = new DocumentHelper();
    dh.put("DocumentType=" + chartDocumentType); 
    dh.put("FieldName=ProjectNames IsKey=0 Type=STRING Descriptive=0"); //$NON-NLS-1$
    Document templateDocument =  dh.getDocument(application);

    // Field order is ProjectNames, then one STRING field per description in list order, then
    // Remarks. Descriptions Kickoff and Go-live give DynamicMilestoneColumn_0 and
    // DynamicMilestoneColumn_1, and both pairs are written into the caller's milestoneColumns map.
    // The finished template is also registered as the Default session template.
    int dynamicColumnNumber = 0; 
    for (String milestoneDescription : milestoneDescriptions) {
      String milestoneFieldName = "DynamicMilestoneColumn_" + dynamicColumnNumber++;
      milestoneColumns.put(milestoneDescription, milestoneFieldName);
      templateDocument.addValue(milestoneFieldName, new Value(Value.TYPE_STRING), false); 
    }
    templateDocument.addValue("Remarks", new Value(Value.TYPE_STRING), false); 
    
    DocumentTemplate template = createChartTemplate(templateDocument);
    Templates.addSessionTemplate(application, "Default", template);
    return template;
  }
  
  /** Fills report documents */
  protected CollectionDocument fillReportDocuments(Map<DocumentLink, CollectionDocument> projectMilestonesMap, Map<String, String> milestoneColumns) {
    
    // Rows follow HashMap key order, not the order in which the projects were queried. A project
    // whose link cannot be loaded is logged and skipped.
    CollectionDocument result = new CollectionDocument(application);
    
    for (DocumentLink projectLink :   projectMilestonesMap.keySet()) {
      
      Document project = null;
      try {
        project = application.load(projectLink);
      } catch (DataNotFoundException e) {
        application.log(e);
      }
      if (project != null) {
        
        Document line = application.createDocument(chartDocumentType);
        String proectInfo = ""; //$NON-NLS-1$
        String milestoneDates = ""; //$NON-NLS-1$
        String milestonesNotes = ""; //$NON-NLS-1$
        String newLine = "\n"; //$NON-NLS-1$
        // The first column shows the project description and its localized Active state on two
        // lines.
        proectInfo = project.getLocalizedValue("Description") + newLine + project.getLocalizedValue("Active");       
        line.setValue("ProjectNames", proectInfo);    
        int noteNumber = 0;
        // Each milestone writes a three-line cell into the column of its description. Two
        // milestones of one project with the same description share that column, so the one
        // visited later overwrites the earlier.
        for (Document milestone : projectMilestonesMap.get(projectLink)) {
          String actualDateCaption = Loc.local("Chart", "Actual date").toString(application) + ": ";
          String plannedDateCaption = Loc.local("Chart", "Planned date").toString(application) + ": ";
          String targetDateCaption = Loc.local("Chart", "Target date").toString(application) + ": ";
          milestoneDates = actualDateCaption + milestone.getLocalizedValue("ClosedAt") + newLine + 
                           plannedDateCaption + milestone.getLocalizedValue("Date") +newLine +
                           targetDateCaption + milestone.getLocalizedValue("TargetDate");
          String columnName = milestoneColumns.get(milestone.getLocalizedValue("Description"));
          line.setValue(columnName, milestoneDates);
          // Notes of all the project's milestones are numbered in visiting order. Notes A and B
          // yield 1. A and 2. B, each followed by two line breaks.
          if (!milestone.getValue("Note").isNull()) {
            milestonesNotes = milestonesNotes + ++noteNumber + ". " + milestone.getLocalizedValue("Note") + newLine + newLine ;
          }
        }  
        line.setValue("Remarks", milestonesNotes);
        result.addDocument(line);
      }
    } 

    return result;
  }

  @Override
  public void registerChart() {
    ChartRegistry.registerChart("ProjectChart", "PerformReport_CustomerMilestones", this.getClass());
  }

  public byte getType() {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate(chartDocumentType);     
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return false;
  }
  
  @Override
  public void createSessionTemplates(Application application) {
    // With no descriptions, the registered template holds only ProjectNames and Remarks; the
    // column map is not used afterwards.
    List<String> milestoneDescriptions = new ArrayList<String>();
    Map<String, String> milestoneColumns = new HashMap<String, String>();
    createTemplate(milestoneDescriptions, milestoneColumns, application);
  }

  @Override
  public void createGlobalTemplates() {
    
  }
  
}
