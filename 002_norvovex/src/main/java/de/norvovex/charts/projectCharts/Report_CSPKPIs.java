/*
 * Builds a key-figure report over external projects whose planned dates touch a required
 * Start..End range. evaluate checks the dates and takes the Project documents from the chart input
 * filter, or queries them. It narrows them to active external projects and hands them to
 * fillReportDocuments, which condenses them into either no rows or exactly five Description/Value
 * rows. Those rows are rendered with the report definition for the CSPKPIs type, whose session
 * template createSessionTemplates registers from the application constructor. Report errors are
 * logged and written into the ChartResult as an invalid flag plus message.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class Report_CSPKPIs extends AbstractReportBasedChart {

  
  /**
   * Type name shared by the session template, every generated row, the caption namespace and the
   * report definition lookup.
   */
  private static final String chartDocumentType = "CSPKPIs";

  public Report_CSPKPIs() {

  }

  public Report_CSPKPIs(Application application) {
    super(application, "ReportCSPKPIs");
    // Registers the Description/Value session template as soon as an application is available.
    createSessionTemplates(application);
  }

  /**
   * Returns false with an invalid result when a date is missing or no rows come out. Once rows
   * exist it returns true even if rendering failed, in which case the result has been marked
   * invalid with the exception's message.
   */
  public boolean evaluate(Document parameters, ChartResult result) {

    DateTime begin = null;
    DateTime end = null;

    if (!parameters.getValue("Start").isNull()) {
      begin = parameters.dateValue("Start");
    }

    if (!parameters.getValue("End").isNull()) {
      end = parameters.dateValue("End");
    }

    // Both bounds are required because the interval query and every KPI rule below compare against
    // each of them.
    if (begin == null || end == null) {
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, "Start and End are required"));
      return false;
    }


    ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(application),
        Fullname.fullname("./config/charts/Empty.xml"));

    // A supplied Project collection takes precedence over a fresh query below.
    Map<String, CollectionDocument> data = filter.getSourceData(parameters, false);
    CollectionDocument projects = data.get("Project");

    Query q = Query.create("Project");
    q.setAccessControl(false);
    // Restricts to projects whose planned interval touches begin..end; begin and end are both
    // non-null here.
    q.add(QueryUtils.getIntervalQuery(begin, end, "ProjectBeginDatePlanning", "ProjectEndDatePlanning", true));
    // Keeps projects whose Active state is Active or ClosedLive, and then only external ones.
    q.add(Query.or(projectile.getQueryPackagesString("Active", "=", Arrays.asList("Active", "ClosedLive"))));
    q.add("External", "=", new Value(true));
     
    
    // Preselected projects are narrowed in memory with the same criteria. An empty or missing
    // selection falls back to running the query, which has access control disabled.
    if (projects != null && projects.getDocumentCount() >= 1) {
      projects = projects.filterDocuments(q);
    } else {
      projects = application.perform(q);
    }
    CollectionDocument reportData = fillReportDocuments(projects, begin, end);


    ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

    if (reportData.getDocumentCount() > 0) {

      // The first row's template drives the report layout; if that row has none, a chart template
      // is derived from it.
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
          if (format == OutputFormat.CHART) {
            format = OutputFormat.DEFAULT;
          }
        }
      } catch (ClassNotFoundException ex) {
        application.log(ex);
        format = OutputFormat.DEFAULT;
      }

      // Generated files go into the first downloadable charts directory.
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

        // The footer is rebuilt in a fixed order: the Start-End date range first, then the default
        // parameter info, then whatever footer the report definition already produced.
        TokenStream parameterInfo = new TokenStream();
        parameterInfo.write(new Text(begin.getDateString() + "-" + end.getDateString()));
        ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
        Block reportFooter = report.getReportFooter();
        if (reportFooter != null) {
          reportFooter.evaluate(null).flush(parameterInfo);
        }
        report.setReportFooter(parameterInfo);

        if (reportData.getDocumentCount() > 0) {
          result.addFiles(report.generate(outputDirectory));
        } else {
          result.setErrorMessage(new LocalizedString("System", "No data found"));
        }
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
      } catch (FormatterException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
      } catch (BaseException  ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
      }
      return true;
    } else {
      result.setValid(false);
      result.setErrorMessage(new LocalizedString("System", "No data found"));
      return false;
    }

  }

  /**
   * Aggregates each project's planned begin and end dates and the size of its Jobs collection.
   * Projects ending on or before end count as finished: they add their duration in days and their
   * jobs to decrease. Projects ending after end add their jobs to teamSize. Projects starting
   * within begin..end add their jobs to increase, so one project can feed increase as well as
   * decrease or teamSize.
   */
  protected CollectionDocument fillReportDocuments(CollectionDocument projects, DateTime begin, DateTime end) {

    CollectionDocument lines = new CollectionDocument(application);
    int projectCount = projects.getDocumentCount();
    int runtimeDays = 0;
    int runtimeProjects = 0;
    double teamSize = 0;
    int increase = 0;
    int decrease = 0;

    for (Document project : projects) {

      Date projectBegin = project.dateValue("ProjectBeginDatePlanning").getTime();
      Date projectEnd = project.dateValue("ProjectEndDatePlanning").getTime();


      if (projectEnd.compareTo(end.getTime()) <= 0) {
        runtimeDays += new DateTime(projectBegin).daysTill(new DateTime(projectEnd));
        runtimeProjects++;
        decrease += project.collectionValue("Jobs").size();
      }

      if (projectEnd.compareTo(end.getTime()) > 0) {
        teamSize += project.collectionValue("Jobs").size();
      }

      if (projectBegin.compareTo(begin.getTime()) >= 0 && projectBegin.compareTo(end.getTime()) <= 0) {
        increase += project.collectionValue("Jobs").size();
      }
    }
    
    // No rows are produced unless at least one project finishes by end, so evaluate then reports
    // No data found even when running projects exist.
    if (runtimeProjects > 0) {

      // Projects count
      Document line = application.create(chartDocumentType);
      line.setValue("Description", getCaption("Projects count"));
      line.setValue("Value", new Value(projectCount));
      lines.addDocument(line);

      // Average project duration (month)
      line = application.create(chartDocumentType);
      line.setValue("Description", getCaption("Average project duration"));
      // Days become months at 30 days each and are averaged over finished projects only: two
      // finished projects of 60 and 120 days give 180 / 30 / 2 = 3.0.
      line.setValue("Value", new Value(Value.round(((runtimeDays / 30.0) / runtimeProjects), 1)));
      lines.addDocument(line);

      // Average team size
      line = application.create(chartDocumentType);
      line.setValue("Description", getCaption("Average team size"));
      // teamSize holds only the jobs of projects still running after end, but it is divided by all
      // projects. Four projects, of which two run on with 3 and 5 jobs, give 8 / 4 = 2.0.
      line.setValue("Value", new Value(projectCount == 0 ? 0 : Value.round((teamSize / projectCount), 2)));
      lines.addDocument(line);

      // Increase staff
      line = application.create(chartDocumentType);
      line.setValue("Description", getCaption("Increase staff"));
      line.setValue("Value", new Value(increase));
      lines.addDocument(line);

      // Decrease staff
      line = application.create(chartDocumentType);
      line.setValue("Description", getCaption("Decrease staff"));
      line.setValue("Value", new Value(decrease));
      lines.addDocument(line);

    }



    return lines;
  }

  /**
   * Looks the caption up in the Chart.CSPKPIs localization namespace and resolves it against the
   * application.
   */
  private String getCaption(String caption) {
    return new LocalizedString("Chart." + chartDocumentType, caption).toString(application);
  }

  @Override
  public void registerChart() {
    ChartRegistry.registerChart("ProjectChart", "PerformReport_CSPKPIs", this.getClass());

  }


  public byte getType() {
    return 2;
  }


  @Override
  public DocumentTemplate[] createReportSamples() {
    // Offers the CSPKPIs template as the single sample; isDesigneableReport returns true for this
    // report.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate(chartDocumentType);
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  @Override
  public void createSessionTemplates(Application application) {
    try {
      
      // Defines a CSPKPIs type with a 255-character Description string and a FLOAT Value, the two
      // fields every row sets. Its chart template is then added as the Default session template.
      DocumentHelper dh = new DocumentHelper();
      dh.put("DocumentType=" + chartDocumentType);
      dh.put("FieldName=Description IsKey=0 Type=STRING Size=255 ");
      dh.put("FieldName=Value IsKey=0 Type=FLOAT");


      Document template = dh.getDocument(application);
      Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
    } catch (DuplicateValueException ex) {
      application.log(ex);
    }
  }

  @Override
  public void createGlobalTemplates() {
    
  }

}
