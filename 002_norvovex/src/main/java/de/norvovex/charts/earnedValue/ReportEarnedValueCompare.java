/*
 * Builds an earned-value comparison report and line chart for projects and their planned baselines
 * over a chosen date range. evaluate gathers the input projects and baselines and resolves the
 * dates and period length. It has fillReportDocuments turn each into one document per period
 * holding per-period and running planned, actual and confirmed costs. It then renders one report
 * per source into a compound report and plots the running totals as chart series. The chart is
 * saved as a JPEG and placed in a footer with creator, project list and progress percentages.
 * chartBegin, chartEnd and planCostMax are instance state shared between evaluate and
 * fillReportDocuments, so those dates must be set before the fill calls and planCostMax is read
 * only after them.
 */
package de.norvovex.charts.earnedValue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.jfree.JFreeChartUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class ReportEarnedValueCompare
  extends AbstractReportBasedChart
{
  /**
   * Document type name used for the report template, the report definition, each per-period line
   * document and the chart caption lookup.
   */
  private static final String chartDocumentType = "ReportEarnedValueCompare";
  /**
   * Set by evaluate from the Start parameter or the first project's planned begin, then passed to
   * every fill call.
   */
  private DateTime chartBegin = null;
  /**
   * Set by evaluate from the End parameter or the first project's planned end, then passed to
   * every fill call.
   */
  private DateTime chartEnd = null;
  /**
   * Series colours: planned lines start from magenta, tracked lines from navy, and the confirmed
   * line is always green.
   */
  private static final Color planColor = new Color( 255, 0, 255 );
  private static final Color actuColor = new Color( 0, 0, 128 );
  private static final Color confColor = new Color( 0, 168, 0 );
  /**
   * Added to by each fillReportDocuments call for projects and never reset in this class; evaluate
   * divides the actual cost to date by it to get the work progress percentage.
   */
  private double planCostMax = 0.0D;

  /**
   * Leaves application and template setup to whoever uses this instance.
   */
  public ReportEarnedValueCompare()
  {
  
  }
  
  /**
   * Sets up the base chart with its document type, then makes sure the per-period line template
   * exists for this application.
   */
  public ReportEarnedValueCompare( Application application )
  {
    super( application, chartDocumentType );
    
    createSessionTemplates( application );
  }
  
  /**
   * Always returns true; failures from parsing, the application or the base framework are logged
   * and reported through result as invalid with the exception message, while an IOException while
   * writing the chart is only logged.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    // Used only to read the forecast mode, which decides whether the tracked line stops at today's
    // period.
    EarnedValueModule earnedValueModule = (EarnedValueModule)this.application.getModule( "EarnedValue" );

    // Explicit Start and End parameters win; when empty, they are filled in further down from the
    // first project or baseline.
    if (!parameters.getValue("Start").isNull())
      this.chartBegin = parameters.dateValue( "Start" );
    if (!parameters.getValue("End").isNull())
      this.chartEnd = parameters.dateValue( "End" );
    Projectile projectile = this.application.getComponentOfType( Projectile.class );
    ComputationCache recalculateCache = projectile.getComputationCache();
    CollectionDocument projects = new CollectionDocument( this.application );
    CollectionDocument baselines = new CollectionDocument( this.application );

    // Inputdata is a list of document links; only the types Project and PlanProject are kept,
    // every other type is skipped.
    ValueList input = parameters.collectionValue("Inputdata");
    for (int i = 0; i < input.size(); ++i) {
      DocumentLink dl = input.get(i).documentLinkValue();
      // A link that fails to resolve is logged and skipped, so one bad entry does not stop the
      // chart.
      try {
        if (dl.getType().equals("Project")) {
          projects.addDocument(this.application.getDocument(dl));
        } else {
          if (!dl.getType().equals("PlanProject")) continue; baselines.addDocument(this.application.getDocument(dl)); }
      }
      catch (Exception ex) {
        this.application.log(ex);
      }
    }

    if (projects != null) {
      // The project set is replaced by whatever getTopProjects returns for it, and that result
      // drives all project figures below.
      projects = projectile.getTopProjects( projects );
    }
    // An empty Start or End is the planned begin or end of the first project, as the project view
    // passes them, or with baselines alone of the first baseline.
    Document datesSource = projects.getDocumentCount() > 0 ? projects.getDocument(0)
      : baselines.getDocumentCount() > 0 ? baselines.getDocument(0) : null;
    // Without any input document the dates stay as the parameters set them, which may be null.
    if (datesSource != null) {
      if (parameters.getValue("Start").isNull())
        this.chartBegin = datesSource.dateValue( "ProjectBeginDatePlanning" );
      if (parameters.getValue("End").isNull())
        this.chartEnd = datesSource.dateValue( "ProjectEndDatePlanning" );
    }

    // Intervals defaults to Monthly; WEEKLY, MONTHLY, QUARTERLY and YEARLY map to the period names
    // passed on to the CapacityChart helpers, and any other value also falls back to Monthly.
    String period = "Monthly";
    if (!parameters.getValue("Intervals").isNull()) {
      period = parameters.stringValue("Intervals");
      if (period.equals("WEEKLY"))
        period = "Weekly";
      else if (period.equals("MONTHLY"))
        period = "Monthly";
      else if (period.equals("QUARTERLY"))
        period = "Quartal";
      else if (period.equals("YEARLY"))
        period = "Yearly";
      else
        period = "Monthly";
    }

    // True only when projects came in directly; the planned and tracked series are drawn only in
    // that case, while the confirmed series is drawn either way.
    boolean projectInInput = false;
    CollectionDocument reportDataProject = new CollectionDocument(this.application);
    if (projects.getDocumentCount() > 0)
    {
      // Filled before any baseline so that its ConfirmedCost columns can be copied into the
      // baseline lines by position below.
      reportDataProject = fillReportDocuments(projects, period, this.chartBegin, this.chartEnd, recalculateCache);

      projectInInput = true;
    }
    else if (baselines.getDocumentCount() > 0)
    {
      // With baselines alone, the top project of the first baseline stands in as project data, so
      // the confirmed-cost line and the baseline copies still have a source.
      try
      {
        Document baseline = baselines.getDocument(0);
        if (baseline != null)
        {
          // Follows the link path BaselineSource.TopProject; a null result leaves
          // reportDataProject empty, and any exception is logged with the project data left as it
          // was.
          Document blTopProject = baseline.followLinks("BaselineSource.TopProject", false, 
            false, true, false);
          if (blTopProject != null)
          {
            projects.addDocument(blTopProject);
            reportDataProject = fillReportDocuments(projects, period, this.chartBegin, this.chartEnd, recalculateCache);
          }
        }
      }
      catch (Exception ex)
      {
        this.application.log(ex);
      }
      projectInInput = false;
    }

    int baseMax = baselines.getDocumentCount();

    // One filled line collection per baseline, in the same order as baselines, which the report
    // and dataset loops below rely on.
    CollectionDocument[] reportDataBL = new CollectionDocument[baseMax];
    for (int b = 0; b < baseMax; ++b) {
      reportDataBL[b] = fillReportDocuments(baselines.getDocument(b), period, this.chartBegin, this.chartEnd, 
        recalculateCache);

      // baseline lines take the confirmed costs of the matching project lines
      int l = 0;
      // An exception from any line ends the copy for this baseline and is logged; lines already
      // copied keep their values.
      try {
        for (; l < reportDataProject.getDocumentCount(); ++l) {
          Document projectLine = reportDataProject.getDocument(l);
          Document bLLine = reportDataBL[b].getDocument(l);
          bLLine.setValue("ConfirmedCost", projectLine.getValue("ConfirmedCost"));
          bLLine.setValue("ConfirmedCostACC", projectLine.getValue("ConfirmedCostACC"));
        }
      }
      catch (Exception ex) {
        this.application.log(ex);
      }
    }

    // Built even when there are no project lines; its template and aggregation are set only when
    // the first line exists.
    ReportDefinition reportDefinitionPro = getReportDefinition( "ReportEarnedValueCompare", parameters );
    ReportDefinition[] reportDefinitionBL = new ReportDefinition[baseMax];

    if (reportDataProject.getDocumentCount() > 0)
    {
      Document line = reportDataProject.getDocument(0);
      DocumentTemplate template = line.getTemplate();
      // Lines created through application.create normally have a template, and this only covers
      // the case where one is missing.
      if (template == null) {
        template = createChartTemplate(line);
      }
      reportDefinitionPro.setTemplate( template );
      // The ACC columns are running totals, so summing them in a report total row would give a
      // meaningless figure; aggregation is turned off for those three.
      reportDefinitionPro.get("PlannedCostACC").setAggreagate(Aggregator.Type.AGG_NO);
      reportDefinitionPro.get("ActualCostACC").setAggreagate(Aggregator.Type.AGG_NO);
      reportDefinitionPro.get("ConfirmedCostACC").setAggreagate(Aggregator.Type.AGG_NO);
    }
    for (int b = 0; b < baseMax; ++b) {
      if (reportDataBL[b].getDocumentCount() > 0) {
        Document line = reportDataBL[b].getDocument(0);
        DocumentTemplate template = line.getTemplate();
        if (template == null) {
          template = createChartTemplate(line);
        }
        // Each baseline gets its own definition instance so that setting the template on one does
        // not affect the others; baselines with no lines leave their slot null.
        reportDefinitionBL[b] = getReportDefinition("ReportEarnedValueCompare", parameters);

        reportDefinitionBL[b].setTemplate( template );
        reportDefinitionBL[b].get("PlannedCostACC").setAggreagate(Aggregator.Type.AGG_NO);
        reportDefinitionBL[b].get("ActualCostACC").setAggreagate(Aggregator.Type.AGG_NO);
        reportDefinitionBL[b].get("ConfirmedCostACC").setAggreagate(Aggregator.Type.AGG_NO);
      }
    }

    // A Display of CHART is turned back into DEFAULT because this chart writes its image itself
    // below; an unknown Display name is logged and also falls back to DEFAULT.
    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if (!parameters.getValue("Display").isNull()) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        if (format == OutputFormat.CHART)
          format = OutputFormat.DEFAULT;
      }
    }
    catch (ClassNotFoundException ex) {
      this.application.log(ex);
      format = OutputFormat.DEFAULT;
    }

    // The first returned directory receives the generated report files.
    String[] fileNames = this.application.getDownloadableDirectories("./charts", "$charts", true);
    String outputDirectory = fileNames[0];
    String urlBase = null;
    // Links in the report point at the servlet URL when running as a servlet, otherwise at the
    // ApplicationURL system property, turned into a string even if unset.
    if ((this.application instanceof ServletApplication)) {
      urlBase = ((ServletApplication)this.application).getServletURL();
    } else {
      urlBase = "" + this.application.getSystemProperty("ApplicationURL");
    }
    // Non-positive or missing sizes fall back to an 800 by 600 pixel image.
    int width = parameters.intValue("Width");
    if (width <= 0)
      width = 800;
    int height = parameters.intValue("Height");
    if (height <= 0) {
      height = 600;
    }
    try
    {
      CompoundReport compoundReport = new CompoundReport( " " );
      // Single page per report is on only when the parameter is present and true.
      compoundReport.setSinglePagePerReport( (parameters.hasValue("SinglePagePerReport")) && 
        (parameters.booleanValue("SinglePagePerReport")) );
      // Projects here can also be the baseline's top project added above, so a project report
      // appears in the baselines-only case as well.
      if (projects.getDocumentCount() > 0) {
        Report report = Report.createReport( reportDefinitionPro, reportDataProject, format, urlBase, 
          parameters );
        Document project = projects.getDocument(0);
        report.setTitle( this.application.getCaption( "Document", "ReportEarnedValueCompare" ) + " / " + project.getDisplayName() );

        compoundReport.add(report, false);
      }

      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this).format( this.application, parameterInfo );

      // actToday is the running actual cost at the end of the period before today's, and confMax
      // is the last period's running confirmed cost.
      double actToday = 0.0D;

      double confMax = 0.0D;

      double workProgress = 0.0D;
      double totalProgress = 0.0D;

      String presentPeriod = "";
      int presentX = -1;
      if (reportDataProject.getDocumentCount() > 0) {
        DateTime today = this.application.getLocalTime().today();
        int lmax = reportDataProject.getDocumentCount();
        // Walks the project lines to find the period containing today and to read the final
        // ConfirmedCostACC; if today falls outside the chart range, presentPeriod stays empty and
        // actToday stays zero.
        for (int d = 0; d < lmax; ++d) {
          Document line = reportDataProject.getDocument(d);
          DateTime tpStart = line.dateValue("PeriodStart");
          DateTime tpEnd = line.dateValue("PeriodEnd");
          TimePeriod tp = new TimePeriod( tpStart, tpEnd );
          if (tp.isInside( today )) {
            presentPeriod = line.stringValue("PeriodName");
            // Only with forecast mode none is the tracked series cut off after today's period.
            if (earnedValueModule.getForecastMode().equals( "none" )) presentX = d;
            // Today's own period is still running, so the previous line's running total is used;
            // when today is in the first period actToday stays 0.
            if (d > 0) {
              Document previousLine = reportDataProject.getDocument(d - 1);
              actToday = previousLine.doubleValue("ActualCostACC");
            }
          }
          if (d == lmax - 1) {
            confMax = line.doubleValue("ConfirmedCostACC");
          }
        }

        // Work progress relates actual cost to date to all planned cost, e.g. actToday 25000 and
        // planCostMax 100000 give 25.0 %; a zero planCostMax leaves it at 0.
        if (this.planCostMax != 0.0D) {
          workProgress = actToday / this.planCostMax * 100.0D;
        }
        // Total progress relates the same actual cost to the final confirmed total, e.g. 25000
        // against confMax 50000 gives 50.0 %; a zero confMax leaves it at 0.
        if (confMax != 0.0D) {
          totalProgress = actToday / confMax * 100.0D;
        }
      }

      for (int b = 0; b < baselines.getDocumentCount(); ++b) {
        Document baseline = baselines.getDocument(b);
        Report reportBL = Report.createReport( reportDefinitionBL[b], reportDataBL[b], format, urlBase, 
          parameters );
        reportBL.setTitle( this.application.getCaption( "Document", "ReportEarnedValueCompare" ) + " / " + baseline.getDisplayName() );
        // Baseline reports get a footer of blank rows only; progress figures and the image go into
        // the compound report's footer.
        TokenStream footerBL = createFooter();
        reportBL.setReportFooter( footerBL );
        compoundReport.add(reportBL, false);
      }
      

      // Y-axis label is the localized caption followed by the default currency's print constant.
      String label = this.application.getCaption("EarnedValue", "Production costs in") + 
        " " + projectile.getDefaultCurrency().getPrintConstant();
      DefaultCategoryDataset dataset = new DefaultCategoryDataset();
      String planKey = this.application.getCaption("EarnedValue", "Planned production costs");
      String trackKey = this.application.getCaption("EarnedValue", "Tracked production costs");
      String maxKey = this.application.getCaption("EarnedValue", "Max production costs");
      List<String> datasetLines = new ArrayList<String>();
      // Three series kinds: 0 planned, 1 tracked, 2 confirmed, each drawn over the project lines
      // with period names as categories.
      int setMax = 3;
      for (int dataIndex = 0; dataIndex < setMax; ++dataIndex) {
        for (int t = 0; t < reportDataProject.getDocumentCount(); ++t) {
          Document line = reportDataProject.getDocument(t);
          if (dataset != null)
            if ((dataIndex == 0) && (projectInInput)) {
              double plan = line.doubleValue("PlannedCostACC");
              String columnName = line.stringValue("PeriodName");
              dataset.addValue(new Double(plan), planKey, columnName);
              if (!datasetLines.contains(planKey)) datasetLines.add(planKey);
            } else if ((dataIndex == 1) && (projectInInput)) {
              double track = line.doubleValue("ActualCostACC");
              String columnName = line.stringValue("PeriodName");
              // When presentX is set, tracked values after today's period are left out so that the
              // line ends at the present.
              if ((presentX < 0) || (t <= presentX)) {
                dataset.addValue(new Double(track), trackKey, columnName);
                if (!datasetLines.contains(trackKey)) datasetLines.add(trackKey); 
              }
            }
            else if (dataIndex == 2)
            {
              double track = line.doubleValue("ConfirmedCostACC");
              String columnName = line.stringValue("PeriodName");
              dataset.addValue(new Double(track), maxKey, columnName);
              if (!datasetLines.contains(maxKey)) datasetLines.add(maxKey);
            }
        }
      }
      // Baselines add only a planned series each, keyed by the plan caption plus an underscore and
      // the baseline's BaselineDescription, so several baselines show up as separate lines.
      for(int b = 0; b < baseMax; b++) {
        for(int dataIndex = 0; dataIndex < setMax; dataIndex++) {
          for(int t = 0; t < reportDataBL[b].getDocumentCount(); t++) {
            Document line = reportDataBL[b].getDocument(t);
            if (dataset == null)
              continue;
            String suffix = "_" + baselines.getDocument(b).stringValue("BaselineDescription");
            if(dataIndex == 0) {
              double plan = line.doubleValue("PlannedCostACC");
              String columnName = line.stringValue("PeriodName");
              dataset.addValue(new Double(plan), planKey+suffix, columnName);
              datasetLines.add(planKey+suffix);
            }
          }
        }
      }

      // Line chart with legend and no tooltips or URLs; the x-axis label is left empty because the
      // categories are the period names.
      JFreeChart chart = ChartFactory.createLineChart( this.application.getCaption( "Chart", "Report earned value" ), 
        "", label, dataset, PlotOrientation.VERTICAL, true, false, false );
      CategoryPlot plot = chart.getCategoryPlot();

      ((StandardLegend)(Object)chart.getLegend()).setDisplaySeriesShapes( true );
      ((LineAndShapeRenderer)plot.getRenderer()).setDrawShapes( true );
      Color currentPlanColor = planColor;
      Color currentTrackColor = actuColor;
      // Colour follows the series key prefix: each planned series, including the baseline ones, is
      // darkened twice from the previous one, e.g. magenta (255,0,255) then (124,0,124) with AWT's
      // 0.7 darker factor, so baselines are told apart by shade.
      for (int i = 0; i < dataset.getRowCount(); ++i) {
        String datasetKey = datasetLines.get(i);
        if (datasetKey.startsWith(planKey)) {
          plot.getRenderer().setSeriesPaint(i, currentPlanColor);
          currentPlanColor = currentPlanColor.darker();
          currentPlanColor = currentPlanColor.darker();
        } else if (datasetKey.startsWith(trackKey)) {
          plot.getRenderer().setSeriesPaint(i, currentTrackColor);
          currentTrackColor = currentTrackColor.darker();
          currentTrackColor = currentTrackColor.darker();
        } else if (datasetKey.startsWith(maxKey)) {
          plot.getRenderer().setSeriesPaint(i, confColor);
        }
      }
      // Marks today's period with a red vertical line when today falls inside the chart range.
      if (!presentPeriod.trim().equals("")) {
        JFreeChartUtils.addVerticalLineToCategoryChart( plot, presentPeriod, Color.RED, 1.0F );
      }
      try
      {
        String[] paths = this.application.getDownloadableDirectories("./charts", "$charts", true);
        // The chart is written as a JPEG into the downloadable charts directory and also stored as
        // this chart's image.
        File imageFile1 = getOutputFile(paths[0], "", OutputFormat.CHART );
        ChartUtilities.saveChartAsJPEG( imageFile1, 100.0F, chart, width, height );
        setImage( imageFile1 );
        // For HTML and VIEW output the image is handed back as a file of its own; for other
        // formats it is embedded in the report footer.
        boolean dependent = (format != OutputFormat.HTML) && (format != OutputFormat.VIEW);
        TokenStream footer = createFooter(projects, workProgress, totalProgress, imageFile1, dependent);
        // Any footer the compound report already has is evaluated and its tokens flushed into the
        // new footer stream before that stream replaces it.
        Block reportFooter = compoundReport.getReportFooter();
        if (reportFooter != null) {
          reportFooter.evaluate( null ).flush( footer );
        }
        compoundReport.setReportFooter( footer );
        result.addFiles(compoundReport.generate(outputDirectory));
        if (!dependent)
          result.addFile( imageFile1, dependent );
      }
      catch (IOException ex)
      {
        this.application.log(ex);
      }
    } catch (ParseException ex) {
      this.application.log(ex);
      result.setValid( false );
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));
    } catch (ApplicationException ex) {
      this.application.log(ex);
      result.setValid( false );
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));
    } catch (BaseException ex) {
      this.application.log(ex);
      result.setValid( false );
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));
    }
    return true;
  }

  /**
   * Builds one line document per period between begin and end for the given projects, with
   * per-period costs and running totals that already include everything before begin; returns an
   * empty collection for null or empty input. begin and end must be non-null.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument projects, String period, DateTime begin, DateTime end, ComputationCache recalculateCache )
  {
    CollectionDocument result = new CollectionDocument( this.application );
    if (projects == null) return result;
    if (projects.getDocumentCount() < 1) return result;
    // Confirmation amounts are filtered on ConfirmationInput when the ConfirmationHeader template
    // has that field, otherwise on ConfirmationDate.
    DocumentTemplate confTemplate = this.application.getTemplate( "ConfirmationHeader" );
    String confDateField = "ConfirmationInput";
    if (!confTemplate.hasValue( confDateField )) confDateField = "ConfirmationDate";

    // Costs before the chart are counted from 01.01.2010, or from 01.01.2008 when begin is on or
    // before 2010's start; if the date cannot be built, the start falls back to two years before
    // begin.
    DateTime initialBegin = new DateTime();
    try {
      initialBegin = new DateTime( "01.01.2010", true );
      if (begin.compareTo( initialBegin ) <= 0)
        initialBegin.add( Calendar.YEAR, -2 );
    }
    catch (Exception ex) {
      this.application.log(ex);
      initialBegin = new DateTime( begin );
      initialBegin.add( Calendar.YEAR, -2 );
    }
    // The opening totals end the day before begin so they do not overlap the first period, e.g.
    // begin 15.03.2011 counts 01.01.2010 to 14.03.2011.
    DateTime beforeChartBegin = new DateTime( begin );
    beforeChartBegin.add( Calendar.DAY_OF_MONTH, -1 );
    double planCostACC = ReportEarnedUtils.getPlannedCosts( this.application, 
      projectile, projects, initialBegin, beforeChartBegin, recalculateCache );
    double actualCostsACC = ReportEarnedUtils.getActualCosts( this.application, 
      projectile, projects, initialBegin, beforeChartBegin, recalculateCache );
    double confirmationAmountACC = 
      ReportEarnedUtils.getBilledConfirmationAmount( this.application, 
      projectile, projects, initialBegin, beforeChartBegin, confDateField );

    // Period boundaries come from the period name turned into a calendar constant and a step
    // factor by CapacityChart.
    Vector periodIntervals = ProjectileImpl.createPeriodIntervals(begin, end, 
      CapacityChart.periodString2Constant( period ), 
      CapacityChart.periodString2Factor( period ) );
    for (int p = 0; p < periodIntervals.size(); ++p) {
      TimePeriod tp = (TimePeriod)periodIntervals.get( p );
      DateTime tpStart = tp.getStart();
      DateTime tpEnd = tp.getEnd();
      int month = tpStart.get( Calendar.MONTH );
      int year = tpStart.get( Calendar.YEAR );
      String periodName = CapacityChart.getPeriodStatement(period, tpStart, tpEnd, true );
      // Monthly periods are named by the month caption cut to three characters plus the year, e.g.
      // September 2011 becomes "Sep 2011"; Calendar.MONTH is zero-based, so January is looked up
      // under "0".
      if (period.equals( "Monthly" )) {
        String monthName = this.application.getCaption("Value.Month", String.valueOf( month ) );
        if (monthName.length() > 3) {
          monthName = monthName.substring( 0, 3 );
        }
        periodName = monthName + " " + year;
      }
      Document line = this.application.create( "ReportEarnedValueCompare" );
      line.setValue("PeriodName", periodName);
      line.setValue("PeriodStart", tpStart);
      line.setValue("PeriodEnd", tpEnd);
      // Each period adds its own amount to the running total, so the ACC column of the last line
      // holds the pre-chart costs plus all periods shown.
      double planCosts = ReportEarnedUtils.getPlannedCosts( this.application, 
        projectile, projects, tpStart, tpEnd, recalculateCache );
      planCostACC += planCosts;
      line.setValue("PlannedCost", planCosts);
      line.setValue("PlannedCostACC", planCostACC);
      double actualCosts = ReportEarnedUtils.getActualCosts( this.application, 
        projectile, projects, tpStart, tpEnd, recalculateCache );
      actualCostsACC += actualCosts;
      line.setValue("ActualCost", actualCosts);
      line.setValue("ActualCostACC", actualCostsACC);
      double confirmationAmount = ReportEarnedUtils.getBilledConfirmationAmount( 
        this.application, projectile, projects, tpStart, tpEnd, confDateField );
      confirmationAmountACC += confirmationAmount;
      line.setValue("ConfirmedCost", confirmationAmount);
      line.setValue("ConfirmedCostACC", confirmationAmountACC);
      result.addDocument(line);
    }

    // planCostMax gets the running planned total up to end plus planned costs from the day after
    // end to four years past end, giving the planned cost to date used for work progress.
    DateTime aftereChartEnd = new DateTime( end );
    aftereChartEnd.add( Calendar.DAY_OF_MONTH, 1 );
    DateTime ultimateEnd = new DateTime( end );
    ultimateEnd.add( Calendar.YEAR, 4 );
    this.planCostMax += planCostACC;
    this.planCostMax += ReportEarnedUtils.getPlannedCosts(this.application, projectile, projects, aftereChartEnd, ultimateEnd, recalculateCache);

    return result;
  }

  /**
   * Baseline version of the fill: wraps the one baseline in a collection and computes planned and
   * actual costs per period with the same opening totals and period naming. It leaves the
   * confirmed columns at their template defaults for evaluate to copy in and does not touch
   * planCostMax.
   */
  protected CollectionDocument fillReportDocuments( Document baseline, String period, DateTime begin, DateTime end, ComputationCache recalculateCache )
  {
    CollectionDocument result = new CollectionDocument( this.application );
    if (baseline == null) return result;
    CollectionDocument baselines = new CollectionDocument( this.application );
    baselines.addDocument(baseline);

    // Same start rule as the project version: 01.01.2010, or two years earlier when begin is not
    // after it.
    DateTime initialBegin = new DateTime();
    try {
      initialBegin = new DateTime( "01.01.2010", true );
      if (begin.compareTo( initialBegin ) <= 0)
        initialBegin.add( Calendar.YEAR, -2 );
    }
    catch (Exception ex) {
      this.application.log(ex);
      initialBegin = new DateTime( begin );
      initialBegin.add( Calendar.YEAR, -2 );
    }
    DateTime beforeChartBegin = new DateTime( begin );
    beforeChartBegin.add( Calendar.DAY_OF_MONTH, -1 );
    double planCostACC = ReportEarnedUtils.getPlannedCosts( this.application, 
      projectile, baselines, initialBegin, beforeChartBegin, recalculateCache );
    double actualCostsACC = ReportEarnedUtils.getActualCosts( this.application, 
      projectile, baselines, initialBegin, beforeChartBegin, recalculateCache );

    Vector periodIntervals = ProjectileImpl.createPeriodIntervals(begin, end, 
      CapacityChart.periodString2Constant( period ), 
      CapacityChart.periodString2Factor( period ) );
    for (int p = 0; p < periodIntervals.size(); ++p) {
      TimePeriod tp = (TimePeriod)periodIntervals.get( p );
      DateTime tpStart = tp.getStart();
      DateTime tpEnd = tp.getEnd();
      int month = tpStart.get( Calendar.MONTH );
      int year = tpStart.get( Calendar.YEAR );
      String periodName = CapacityChart.getPeriodStatement(period, tpStart, tpEnd, true );
      if (period.equals( "Monthly" )) {
        String monthName = this.application.getCaption("Value.Month", String.valueOf( month ) );
        if (monthName.length() > 3) {
          monthName = monthName.substring( 0, 3 );
        }
        periodName = monthName + " " + year;
      }
      Document line = this.application.create( "ReportEarnedValueCompare" );
      line.setValue("PeriodName", periodName);
      line.setValue("PeriodStart", tpStart);
      line.setValue("PeriodEnd", tpEnd);
      double planCosts = ReportEarnedUtils.getPlannedCosts( this.application, 
        projectile, baselines, tpStart, tpEnd, recalculateCache );
      planCostACC += planCosts;
      line.setValue("PlannedCost", planCosts);
      line.setValue("PlannedCostACC", planCostACC);
      double actualCosts = ReportEarnedUtils.getActualCosts( this.application, 
        projectile, baselines, tpStart, tpEnd, recalculateCache );
      actualCostsACC += actualCosts;
      line.setValue("ActualCost", actualCosts);
      line.setValue("ActualCostACC", actualCostsACC);
      result.addDocument(line);
    }

    return result;
  }

  /**
   * Writes a two-column table of creator, creation time, comma-separated project names and both
   * progress percentages to two decimals, framed by blank rows. It adds a one-column table with
   * the image by absolute path when addImage is set. A FormatterException is logged and the stream
   * written so far is returned.
   */
  public TokenStream createFooter( CollectionDocument projects, double workProgress, double totalProgress, File imageFile, boolean addImage )
  {
    TokenStream stream = new TokenStream();

    Table footerInfo = new Table( 2 );
    footerInfo.setAlign( (byte)1 );
    try {
      stream.write( footerInfo );
      SimpleCell cell;

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell("Creator", this.application.getCaption("Document", "Creator") + ":");
      cell.setFontSize(12.0F);
      cell.setBold( true );
      stream.write(cell);

      cell = new SimpleCell(this.projectile.getUser().getDisplayName());
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell("When", this.application.getCaption("Document", "Created") + ":");
      cell.setFontSize(12.0F);
      cell.setBold( true );
      stream.write(cell);

      cell = new SimpleCell(this.application.getLocalTime().now().getDateTimeString());
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell("Projects", this.application.getCaption("Document", "Projects") + ":");
      cell.setFontSize(12.0F);
      cell.setBold( true );
      stream.write(cell);

      // Names are joined with a comma and space between them and none after the last, e.g. "A, B,
      // C".
      int max = projects.getDocumentCount();
      String projectNames = "";
      for (int p = 0; p < max; ++p) {
        Document project = projects.getDocument(p);
        projectNames = projectNames + project.getDisplayName();
        if (p < max - 1)
          projectNames = projectNames + ", ";
      }
      cell = new SimpleCell(projectNames);
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell("Work progress", this.application.getCaption("Chart", "Work progress") + ":");
      cell.setFontSize(12.0F);
      cell.setBold( true );
      stream.write(cell);
      cell = new SimpleCell(StringUtils.printPrecision( workProgress, 2 ) + " %");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell("Total progress", this.application.getCaption("Chart", "Total progress") + ":");
      cell.setFontSize(12.0F);
      cell.setBold( true );
      stream.write(cell);
      cell = new SimpleCell(StringUtils.printPrecision( totalProgress, 2 ) + " %");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      stream.close( footerInfo );
      // The image table is written after the info table is closed so the two tables come one below
      // the other.
      if (addImage) {
        Table footerImage = new Table( 1 );
        footerImage.setAlign( (byte)1 );
        stream.write( footerImage );

        Cell imageCell = new Cell();
        stream.write( imageCell );
        stream.write( new Image( imageFile.getAbsolutePath() ) );
        stream.close( imageCell );

        stream.close( footerImage );
      }
    }
    catch (FormatterException ex) {
      this.application.log(ex);
    }

    return stream;
  }

  /**
   * Two rows of blank cells in a two-column table, used as a spacer footer under each baseline
   * report.
   */
  public TokenStream createFooter()
  {
    TokenStream stream = new TokenStream();

    Table footerInfo = new Table( 2 );
    footerInfo.setAlign( (byte)1 );
    try {
      stream.write( footerInfo );
      SimpleCell cell;

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      cell = new SimpleCell(" ", " ");
      cell.setFontSize(12.0F);
      stream.write(cell);

      stream.close( footerInfo );
    }
    catch (FormatterException ex) {
      this.application.log(ex);
    }
    return stream;
  }

  @Override
  public void registerChart() { ChartRegistry.registerChart( "EarnedValue", "PerformReportEarnedValueCompare", getClass() ); }

  public byte getType()
  {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() { DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = this.application.getTemplate("ReportEarnedValueCompare");
    return samples; }

  @Override
  public boolean isDesigneableReport()
  {
    return true;
  }

  @Override
  public void createGlobalTemplates()
  {
  }

  @Override
  public void createSessionTemplates(Application application)
  {
    // Creates the line template only once per application; later calls find it and do nothing.
    if (application.getTemplate(
      "ReportEarnedValueCompare") == null) {
      DocumentHelper dh = new DocumentHelper();
      dh.put("DocumentType=ReportEarnedValueCompare");
      dh.put("FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0 Caption=Period");
      // PeriodStart and PeriodEnd are hidden, yet evaluate reads them to find today's period.
      dh.put("FieldName=PeriodStart IsKey=0 Type=DATE Descriptive=0 Visible=0");
      dh.put("FieldName=PeriodEnd IsKey=0 Type=DATE Descriptive=0 Visible=0");
      // Cost fields are MONEY floats defaulting to 0.0, so baseline lines keep zero confirmed
      // costs until evaluate copies them in.
      dh.put("FieldName=PlannedCost IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdPlan");
      dh.put("FieldName=PlannedCostACC IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdPlanACC");
      dh.put("FieldName=ActualCost IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdAct");
      dh.put("FieldName=ActualCostACC IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdActACC");
      dh.put("FieldName=ConfirmedCost IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdMax");
      dh.put("FieldName=ConfirmedCostACC IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdMaxACC");
      Document template = dh.getDocument( application );
      // The described document is wrapped by createChartTemplate and added as a session template
      // under the name Default.
      Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
    }
  }
}
