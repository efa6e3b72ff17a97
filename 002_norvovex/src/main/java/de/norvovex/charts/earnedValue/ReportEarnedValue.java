package de.norvovex.charts.earnedValue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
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
import java.util.Calendar;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Implementation of the diagram 'Report Earned Value'<br>
 * <br>
 * This chart contains a report with the different totals of planned, actual and confirmed
 * production costs in a table as well as a line chart with the same values.<br>
 * <br>
 *
 */
public class ReportEarnedValue extends AbstractReportBasedChart {
  
  //constants of the class
  private static final String chartDocumentType="ReportEarnedValue";
  
  //class variables
  private DateTime chartBegin=null;
  private DateTime chartEnd=null;
  private static final Color planColor = new Color(255,0,255);
  private static final Color actuColor = new Color(0,0,128);
  private static final Color confColor = new Color(0,168,0);
  private double planCostMax = 0.0D;
  private TemplateReplacer replacer;
  
  /**
   * Default constructor of the ReportEarnedValue chart class
   */
  public ReportEarnedValue() {
    super();    
  }
  
  /**
   * Constructor of the ReportEarnedValue chart class
   * @param application the base application
   */
  public ReportEarnedValue(Application application) {
    super(application, chartDocumentType);
    createSessionTemplates(application);
  }
  
  
  
  
  public void setTemplateReplacer(TemplateReplacer tp) {
    replacer=tp;
  }
  
  
  public boolean evaluate(Document parameters, ChartResult result) {
    
    //store module
    EarnedValueModule earnedValueModule=(EarnedValueModule)application.getModule("EarnedValue");
    
    //get time period
    if (!parameters.getValue("Start").isNull()) {
      chartBegin=parameters.dateValue("Start");
    }
    if (!parameters.getValue("End").isNull()) {
      chartEnd=parameters.dateValue("End");
    }
    
    //get projectile
    Projectile projectile=application.getComponentOfType(Projectile.class);
    ComputationCache recalculateCache = projectile.getComputationCache();    
    
    //find project documents for constant planned amount 
    CollectionDocument projects=new CollectionDocument(application);
    ValueList input=parameters.collectionValue("Inputdata");
    
    //check input and find projects
    for (int i=0; i<input.size(); i++) {
      DocumentLink dl=input.get(i).documentLinkValue();
      try {
        if (dl.getType().equals("Project")) {
          projects.addDocument(application.getDocument(dl));
        }
        else if (dl.getType().equals("Program")) {
          // The query is built without access control, so projects of a program are found even
          // where the user could not open them directly.
          Query query=Query.create(false, "Project"); //no access control...
          query.add("Programs", "=", new Value(dl));
          // Program projects are added with false as the second argument, and direct portfolio
          // projects with the byte flag 1.
          projects.add(application.performQuery(query),false);
        }
        else if (dl.getType().equals("Portfolio")) {
          try {
            // Access control is kept for the portfolio itself and turned off for each of its direct
            // projects, for the same reason as for program projects.
            dl.setAccessControl(true);
            
            Document pf=application.getDocument(dl);
            if (pf!=null) {
              
              //Programmhierarchie berücksichtigen
              ValueList programs=pf.collectionValue("Programs");
              for (int x=0; x<programs.size(); x++) {
                Query query=Query.create(false, "Project"); //no access control...
                query.add("Programs", "=", new Value(programs.get(x)));
                projects.add(application.performQuery(query),false);
              }
              
              //direkte Projekte berücksichtigen
              ValueList pfProjects=pf.collectionValue("Projects");
              for (int y=0; y<pfProjects.size(); y++) {
                DocumentLink pl=pfProjects.get(y).documentLinkValue();
                pl.setAccessControl(false);
                Document pd=application.getDocument(pl);
                if (pd!=null) {
                  projects.addDocument(pd, (byte)1);
                }
              }              
            }
          }
          catch (Exception ex) {
            // A failing portfolio is logged and skipped, so the other inputs are still evaluated.
            application.log(ex);
          }
        }
      }
      catch (Exception ex) {
        application.log(ex);
      }
    }
    
    //reduce to top levels
    if (projects!=null) projects = projectile.getTopProjects(projects);
    
    //get interval
    String period="Monthly";
    if (!parameters.getValue("Intervals").isNull()) {
      period=parameters.stringValue("Intervals");
      // The upper case interval names map to the names CapacityChart expects. Any unknown value,
      // and a missing one, falls back to "Monthly".
      if (period.equals("WEEKLY")) period="Weekly";
      else if (period.equals("MONTHLY")) period="Monthly";
      else if (period.equals("QUARTERLY")) period="Quartal";
      else if (period.equals("YEARLY")) period="Yearly";
      else period="Monthly"; //default
    }
    
    //fill report
    CollectionDocument reportData=fillReportDocuments(projects, period, chartBegin, chartEnd, recalculateCache);
    
    //set data in report    
    ReportDefinition reportDefinition=getReportDefinition(chartDocumentType,parameters);
    
    //check template
    if (reportData.getDocumentCount()>0) {    
      Document line=reportData.getDocument(0);
      DocumentTemplate template=line.getTemplate();
      // A line without its own template gets a generated chart template, so that the report
      // definition always has one.
      if (template==null) {
        template=createChartTemplate(line);
      }
      reportDefinition.setTemplate(template);
      
      // Output-Format
      OutputFormat format=OutputFormat.DEFAULT;
      try {
        if (!parameters.getValue("Display").isNull()) {
          format=OutputFormat.forName(parameters.stringValue("Display"));
          // The chart format is reserved for the image file, so a request for it produces the
          // default report format instead.
          if (format==OutputFormat.CHART) format=OutputFormat.DEFAULT;
        }
      }
      catch (ClassNotFoundException ex) {
        application.log(ex);
        format=OutputFormat.DEFAULT;
      }
      
      // Output-Directory
      String[] fileNames=application.getDownloadableDirectories("./charts", "$charts", true);
      String outputDirectory=fileNames[0];
      
      // Application-URL
      String urlBase=null;
      if (application instanceof ServletApplication) {
        urlBase=((ServletApplication)application).getServletURL();
      }
      else {
        urlBase=""+application.getSystemProperty("ApplicationURL");
      }
      
      // Output-Size
      int width = parameters.intValue ("Width");
      // Zero or negative sizes from the parameters fall back to 800 x 600.
      if (width <= 0) {
        width = 800;
      }
      int height = parameters.intValue ("Height");
      if (height<=0) {
        height = 600;
      }
      
      //create and store the report
      try {
        Report report=Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
        
        //create footer with graphics
        TokenStream tsParameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo(this).format (application, tsParameterInfo);
        
        //define variables needed by the footer
        String presentPeriod="";
        int presentX=-1;
        double workProgress=0.0D;
        double totalProgress=0.0D;
        double costsStatus=0.0D;
        String statusDate="";
        
        //fill variables from last lines of the report
        if (reportData.getDocumentCount()>0) {
        
          //get today and period for recent changes
          DateTime today=application.getLocalTime().today();
          // Example: for today 17 June, the copy is set to 1 June and then moved back three months
          // to 1 March.
          DateTime threeMonthAgo=new DateTime(today);
          threeMonthAgo.set(Calendar.DAY_OF_MONTH,1);
          threeMonthAgo.add(Calendar.MONTH,-3);
          
          //show all lines or only recent lines?
          boolean printAllLines=false;
          TimePeriod chartPeriod=new TimePeriod(chartBegin, chartEnd);
          // All lines go to the replacer when the start of the month three months back lies
          // outside the chart period or the chart ends before today. Otherwise only lines that
          // start on or after that date and end before today are printed. This reads chartEnd,
          // which stays null when no "End" parameter was given.
          if (!chartPeriod.isInside(threeMonthAgo) || chartEnd.compareTo(today)<0) {
            printAllLines=true;
          }
        
          //loop all lines
          double actToday=0.0D;
          double confMax=0.0D;
          int lmax=reportData.getDocumentCount();
          for (int d=0; d<lmax; d++) {
            line=reportData.getDocument(d);
        
            //get start and end date of this interval
            DateTime tpStart=line.dateValue("PeriodStart");
            DateTime tpEnd=line.dateValue("PeriodEnd");
            TimePeriod tp=new TimePeriod(tpStart, tpEnd);
        
            //this is the period of today ?
            if (tp.isInside(today)) {
              presentPeriod=line.stringValue("PeriodName");
              // presentX is set only when the forecast mode is "none". The tracked series then
              // stops at today's period, while with any other mode it runs across all periods.
              if (earnedValueModule.getForecastMode().equals("none")) {
                presentX=d;
              }
            
              //get work progress in last line
              if (d>0) {
                Document previousLine=reportData.getDocument(d-1);
                actToday=previousLine.doubleValue("ActualCostACC");
                costsStatus=actToday;
                statusDate=previousLine.dateValue("PeriodEnd").getDateString();
              }
            }
        
            //get total progress in last line
            if (d==lmax-1) {
              confMax=line.doubleValue("ConfirmedCostACC");
            }
        
            //print report
            if (printAllLines) {
              printLine(line);
            }
            else {
              if (threeMonthAgo.compareTo(tpStart)<=0 && tpEnd.compareTo(today)<0) {
                printLine(line);
              }
            }
          }
                    
          //calc progresses
          if (planCostMax!=0) {
            // Example: 30,000 tracked against a planCostMax of 120,000 gives 25 % work progress.
            workProgress=actToday/planCostMax*100.0D;
          }
          if (confMax!=0) {
            // Example: 40,000 tracked up to the last closed period against 80,000 confirmed at the
            // last line gives 50 % total progress. A zero divisor leaves the value at 0.
            totalProgress=actToday/confMax*100.0D;
          }
          
        }
        
        
        //create chart with JFreeChart      
        String label=application.getCaption("EarnedValue","Production costs in")+" "+projectile.getDefaultCurrency().getPrintConstant();
        
        //create data
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        //create values        
        String planKey=application.getCaption("EarnedValue","Planned production costs");
        String trackKey=application.getCaption("EarnedValue","Tracked production costs");
        String maxKey=application.getCaption("EarnedValue","Max production costs");
        
        int setMax=3;
        // The outer loop fixes the series order plan, tracked, confirmed. This order matches the
        // row indexes coloured below.
        for (int dataIndex=0; dataIndex<setMax; dataIndex++) {
        
          for (int t=0; t<reportData.getDocumentCount(); t++) {          
            line=reportData.getDocument(t);
            
            if (dataset!=null) {

              if (dataIndex==0) {
                double plan=line.doubleValue("PlannedCostACC");
                String columnName=line.stringValue("PeriodName");
                dataset.addValue(new Double(plan),planKey,columnName);
              }
              else if (dataIndex==1) {                
                double track=line.doubleValue("ActualCostACC");
                String columnName=line.stringValue("PeriodName");
                // Tracked values after the present period are left out instead of being set to
                // zero, so the line ends at today's column.
                if (!(presentX>=0 && t>presentX)) {
                  dataset.addValue( new Double(track), trackKey, columnName);
                }
              }
              else if (dataIndex==2) {
                double track=line.doubleValue("ConfirmedCostACC");
                String columnName=line.stringValue("PeriodName");
                dataset.addValue( new Double(track), maxKey, columnName);
              }
            }
          }
        }

        //create chart
        JFreeChart chart=ChartFactory.createLineChart(application.getCaption("Chart","Report earned value"),"",label,dataset,PlotOrientation.VERTICAL,true,false,false);
        CategoryPlot plot= chart.getCategoryPlot();
        ((StandardLegend)chart.getLegend()).setDisplaySeriesShapes(true);
        ((LineAndShapeRenderer)plot.getRenderer()).setDrawShapes(true);
        // Row i gets its color by position, so changing the order in which series are added
        // changes their colors.
        for (int i=0; i<dataset.getRowCount(); i++) {
          if (i==0) plot.getRenderer().setSeriesPaint(i,planColor);
          else if (i==1) plot.getRenderer().setSeriesPaint(i,actuColor);
          else if (i==2) plot.getRenderer().setSeriesPaint(i,confColor);
        }
        
        //add vertical line in actual month
        if (!presentPeriod.trim().equals("")) {
          JFreeChartUtils.addVerticalLineToCategoryChart(plot, presentPeriod,Color.RED,1.0F);
        }
        
        try {          
          //save diagram as JPG
          String[] paths=application.getDownloadableDirectories("./charts", "$charts", true);
          File imageFile=getOutputFile(paths[0],"",OutputFormat.CHART);
          // When a replacer is set, the image size is fixed at 1000 x 700 and the given size is
          // ignored.
          if (replacer!=null) {
            width=1000;
            height=700;
          }
          ChartUtilities.saveChartAsJPEG(imageFile, (float)100.0, chart, width, height);
          setImage(imageFile); //takes the imagefile as summary image
          if (replacer!=null) {
            replacer.replace("_EVAGraph", imageFile.getAbsolutePath());
          }
          
          //create footer
          boolean dependent=true;
          TokenStream footer=createFooter(projects,workProgress, totalProgress, costsStatus, statusDate, imageFile, dependent);
          
          //write footer
          Block reportFooter=report.getReportFooter();            
          // Any designed footer of the report is flushed into the generated footer stream before
          // the stream replaces it, so the designed content comes first.
          if (reportFooter!=null) {
            reportFooter.evaluate(null).flush(footer);
          }
          report.setReportFooter(footer);
          
          result.addFiles(report.generate(outputDirectory));
          // The image is added as a dependent file of the result.
          result.addFile(imageFile, dependent);
        }
        catch (IOException ex) {
          application.log(ex);
          result.setValid(false);
          result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
        }
                
      }
      catch (ParseException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
      }
      catch (ApplicationException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
      }
      catch (BaseException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
      }
      
      // Exceptions during creation mark the result invalid, yet the method still returns true. It
      // returns false only when there are no lines.
      return true;
    }
    else {
      result.setValid(false);
      result.setErrorMessage(new LocalizedString("System","No data found"));
      return false;
    }
  }
  
  /**
   * Fill the data objects needed to fullfill this diagram
   * @param projects a collection document with information about the projects
   * @param period the interval period of the report lines
   * @param begin the begin date for the earned value chart
   * @param end the end date for the earned value chart
   * @param recalculateCache the computation cache
   * @return the report lines, one per period
   */
  protected CollectionDocument fillReportDocuments(CollectionDocument projects, String period, DateTime begin, DateTime end, ComputationCache recalculateCache) {
    
    //make new collection document
    CollectionDocument result=new CollectionDocument(application);
    if (projects==null) return result;
    
    //get begin and end date    
    if (begin!=null && end!=null) {
      
      //get confirmation field
      DocumentTemplate confTemplate=application.getTemplate("ConfirmationHeader");
      // "ConfirmationInput" is preferred as the date field for confirmations, and
      // "ConfirmationDate" is used only when the header template lacks it.
      String confDateField="ConfirmationInput";
      if (!confTemplate.hasValue(confDateField)) {
        confDateField="ConfirmationDate";
      }      
      
      //get initial time start      
      DateTime initialBegin=new DateTime();
      try {
	      // Costs are summed from this fixed start date up to the day before the chart begins, so
	      // the first line's running totals already hold everything earlier. When the chart starts
	      // on or before that date, the base moves back two more years.
	      initialBegin=new DateTime("01.01.2010",true);
        if (begin.compareTo(initialBegin)<=0) {
          initialBegin.add(Calendar.YEAR, -2);
        }
      }
      catch (Exception ex) {
        application.log(ex);
        // If the fixed date cannot be built, the base falls back to two years before the chart
        // start.
        initialBegin=new DateTime(begin);
        initialBegin.add(Calendar.YEAR, -2);
      }
      
      //get day before chart start
      DateTime beforeChartBegin=new DateTime(begin);
      // The end of the prefix range is one day before the chart start, so the first period is not
      // counted twice.
      beforeChartBegin.add(Calendar.DAY_OF_MONTH,-1);
      
      //get valid plan for projects
      CollectionDocument projectOrPlans=new CollectionDocument(application);
      DocumentTemplate planProjectT=application.getTemplate("PlanProject");
      if (planProjectT==null) {
        projectOrPlans=projects;
      }
      else if (!planProjectT.hasValue("ValidPlanProject")) { 
        projectOrPlans=projects;
      }
      else {
        // When plan projects carry a valid baseline link, planned costs come from each project's
        // valid baseline, while actual and confirmed costs still come from the projects
        // themselves.
        for (Document project : projects) {
          projectOrPlans.addDocument(ReportEarnedUtils.getValidBaseline(application, project), (byte)1);
        }
      }
          
      //get initial data
      double planCostACC=ReportEarnedUtils.getPlannedCosts(application, projectile, projectOrPlans, initialBegin, beforeChartBegin, recalculateCache);
      double actualCostsACC=ReportEarnedUtils.getActualCosts(application, projectile, projects, initialBegin, beforeChartBegin, recalculateCache);
      double confirmationAmountACC=ReportEarnedUtils.getBilledConfirmationAmount(application, projectile, projects, initialBegin, beforeChartBegin, confDateField);
      // One line is built per interval between begin and end, with the width given by the period
      // string, such as "Monthly" or "Quartal".
      Vector<TimePeriod> periodIntervals=ProjectileImpl.createPeriodIntervals(begin, end, CapacityChart.periodString2Constant(period), CapacityChart.periodString2Factor(period));       
      for (int p=0; p<periodIntervals.size(); p++) {
        TimePeriod tp=periodIntervals.get(p);
        
        //common time information
        DateTime tpStart=tp.getStart();
        DateTime tpEnd=tp.getEnd();
        int month=tpStart.get(Calendar.MONTH);
        int year=tpStart.get(Calendar.YEAR);
        String periodName=CapacityChart.getPeriodStatement(period, tpStart, tpEnd, true);
        // Monthly periods are renamed to the month caption cut to three letters plus the year, for
        // example "Janu" becomes "Jan 2024". The month index is zero based, as in Calendar.
        if (period.equals("Monthly")) {
          String monthName=application.getCaption("Value.Month",String.valueOf(month));
          if (monthName.length()>3) monthName=monthName.substring(0,3);
          periodName=monthName+" "+year;
        }
        
        //make document for this period
        Document line=application.create(chartDocumentType);
        line.setValue ("PeriodName",periodName);
        line.setValue ("PeriodStart",tpStart);
        line.setValue ("PeriodEnd",tpEnd);
        
        //planned data
        double planCosts=ReportEarnedUtils.getPlannedCosts(application, projectile, projectOrPlans, tpStart, tpEnd, recalculateCache);
        // Each line holds both the period amount and the running total including the prefix. The
        // chart plots only the running totals.
        planCostACC+=planCosts;
        line.setValue("PlannedCost", planCosts);        
        line.setValue("PlannedCostACC", planCostACC);
        
        //actual data
        double actualCosts=ReportEarnedUtils.getActualCosts(application, projectile, projects, tpStart, tpEnd, recalculateCache);
        actualCostsACC+=actualCosts;
        line.setValue("ActualCost", actualCosts);        
        line.setValue("ActualCostACC", actualCostsACC);
        
        //confirmed data
        double confirmationAmount=ReportEarnedUtils.getBilledConfirmationAmount(application, projectile, projects, tpStart, tpEnd, confDateField);
        confirmationAmountACC+=confirmationAmount;
        line.setValue("ConfirmedCost", confirmationAmount);        
        line.setValue("ConfirmedCostACC", confirmationAmountACC);        
        
        //add document
        result.addDocument(line);
      }
      
      //get final data
      DateTime aftereChartEnd=new DateTime(end);
      aftereChartEnd.add(Calendar.DAY_OF_MONTH,1);
      DateTime ultimateEnd=new DateTime(end);
      ultimateEnd.add(Calendar.YEAR,4);      
      // planCostMax is an instance field that is only ever added to, so a second evaluate on the
      // same instance adds a second total on top of the first. It sums the plan up to the chart
      // end with the plan for the four years after it, and it is the divisor for the work progress
      // figure.
      planCostMax+=planCostACC;
      planCostMax+=ReportEarnedUtils.getPlannedCosts(application, projectile, projectOrPlans, aftereChartEnd, ultimateEnd, recalculateCache); 
      
      //return result
      return result;
    }
    else {
      return result;
    }
  }
  
  /**
   * Create a footer for last page of the report with the given parameters
   * @param projects a collection document of projects
   * @param workProgress the work progress in percent
   * @param totalProgress the total progress in percent
   * @param costsStatus the actual cost of the work progress
   * @param statusDate the actual cost date
   * @param imageFile the image file to draw or null
   * @param addImage flag if the image file should be drawn or not
   * @return a TokenStream containing all data needed in the footer of the report.
   */
  public TokenStream createFooter(CollectionDocument projects, double workProgress, double totalProgress, double costsStatus, String statusDate, File imageFile, boolean addImage) {
    
    //create a table with two columns and project name and status date
    TokenStream ts=new TokenStream();
    Table table=new Table(2);
    table.setAlign((byte)1);
    try {
      ts.write(table);
      
      // save some space
      SimpleCell cell;
      cell = new SimpleCell (" ", " ");
      cell.setFontSize (12);
      ts.write (cell);
      cell = new SimpleCell (" ", " ");
      cell.setFontSize (12);
      ts.write (cell);
      
      // creator
      cell = new SimpleCell ("Creator", application.getCaption("Document","Creator")+":");
      cell.setFontSize (12);
      cell.setBold(true);
      ts.write(cell);
      String text=projectile.getUser().getDisplayName();
      cell = new SimpleCell (text);
      cell.setFontSize (12);
      ts.write(cell);
      if (replacer!=null) {
        replacer.replace("ErstelltVon", text);
      }
      
      // create date and time
      cell = new SimpleCell ("When", application.getCaption("Document","Created")+":");
      cell.setFontSize (12);
      cell.setBold(true);
      ts.write(cell);
      text=application.getLocalTime().now().getDateTimeString();
      cell = new SimpleCell (text);
      cell.setFontSize (12);
      ts.write(cell);
      if (replacer!=null) {
        replacer.replace("ErstelltAm", text);
      }
      
      //project names
      cell = new SimpleCell ("Projects", application.getCaption("Document","Projects")+":");
      cell.setFontSize(12);
      cell.setBold(true);
      ts.write(cell);
      // The names of all projects are joined with ", ". The order number is given to the replacer
      // only when there is exactly one project.
      int max=projects.getDocumentCount();
      text="";
      for (int p=0; p<max; p++) {
        Document doc = projects.getDocument(p);
        text+=doc.getDisplayName();
        if (p<max-1) {
          text+=", ";
        }
      }
      cell=new SimpleCell(text);
      cell.setFontSize(12);
      ts.write(cell);
      if (replacer!=null) {
        replacer.replace("ProjektName", text);
        if (projects.getDocumentCount()==1) {
          Document projDoc=projects.getDocument(0);
          if (projDoc.hasValue("InnerOrderId2") && !projDoc.getValue("InnerOrderId2").isNull()) {
          replacer.replace("COAuftrag", projDoc.stringValue("InnerOrderId2"));
          }
        }
      }
      
      //actual cost
      cell = new SimpleCell ("Status costs", application.getCaption("Chart","Status costs")+":");
      cell.setFontSize(12);
      cell.setBold(true);
      ts.write(cell);
      // The currency text written here is fixed and does not come from projectile's default
      // currency.
      text=StringUtils.printPrecision(costsStatus, 2)+" EUR ("+statusDate+")";
      cell=new SimpleCell(text);
      cell.setFontSize(12);
      ts.write(cell);
      if (replacer!=null) {
        replacer.replace("KostenStatus",text);
      }
      
      //work progress
      cell = new SimpleCell ("Work progress", application.getCaption("Chart","Work progress")+":");
      cell.setFontSize(12);
      cell.setBold(true);
      ts.write(cell);
      text=StringUtils.printPrecision(workProgress,2)+" %";
      cell=new SimpleCell(text);
      cell.setFontSize(12);
      ts.write(cell);
      if (replacer!=null) {
        replacer.replace("FortschrittArbeit", text);
      }
      
      //total progress
      cell = new SimpleCell ("Total progress", application.getCaption("Chart","Total progress")+":");
      cell.setFontSize(12);
      cell.setBold(true);
      ts.write(cell);
      text=StringUtils.printPrecision(totalProgress,2)+" %";
      cell=new SimpleCell(text);
      cell.setFontSize(12);
      ts.write(cell);
      if (replacer!=null) {
        replacer.replace("Kosten", text);
      }
      
      // save some space
      cell = new SimpleCell (" ", " ");
      cell.setFontSize (12);
      ts.write (cell);
      cell = new SimpleCell (" ", " ");
      cell.setFontSize (12);
      ts.write (cell);
      
      //close table
      ts.close(table);
      
      //drawn image?
      if (addImage) {
        Table drawTable=new Table(1);
        drawTable.setAlign((byte)1);
        ts.write(drawTable);
        Cell drawCell=new Cell();
        ts.write(drawCell);
        // imageFile must not be null when addImage is true.
        ts.write(new Image(imageFile.getAbsolutePath()));
        ts.close(drawCell);
        ts.close(drawTable);
      }
    }
    catch (FormatterException fe) {
      application.log(fe);
    }
    return ts;
  }
  
  /**
   * Write out a report line to the replacer
   * @param line the document for a period line in the report
   */
  private void printLine(Document line) {
    // Each call adds one more position row to "Monate" in the replacer, so lines appear in the
    // order in which they are printed.
    if (replacer!=null) {
      replacer.replacePosition("Monate", "Monat", line.stringValue("PeriodName"));
      replacer.replacePosition("Monate", "HKPlan", StringUtils.printPrecision(line.doubleValue("PlannedCost"),2));
      replacer.replacePosition("Monate", "HKPlanAkk", StringUtils.printPrecision(line.doubleValue("PlannedCostACC"),2));
      replacer.replacePosition("Monate", "HKIst", StringUtils.printPrecision(line.doubleValue("ActualCost"),2));
      replacer.replacePosition("Monate", "HKIstAkk", StringUtils.printPrecision(line.doubleValue("ActualCostACC"),2));
      replacer.replacePosition("Monate", "HKMax", StringUtils.printPrecision(line.doubleValue("ConfirmedCost"),2));
      replacer.replacePosition("Monate", "HKMaxAkk", StringUtils.printPrecision(line.doubleValue("ConfirmedCostACC"),2));
    }
  }
  
  /**
   * Register the diagram in the chart registry
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("EarnedValue", "PerformReportEarnedValue", getClass());
  }
  
  /**
   * gets the type of the chart
   */
  public byte getType() {
    return 2;
  }
  
  /**
   * gets all report templates of this chart
   */
  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples=new DocumentTemplate[1];
    samples[0]=application.getTemplate("ReportEarnedValue");
    return samples;
  }
  
  /**
   * returns true if this chart can be designed
   */
  @Override
  public boolean isDesigneableReport() {
    return true;
  }
  
  /**
   * creates local templates for this chart in the session
   */
  @Override
  public void createSessionTemplates(Application application) {
    
    //do we have that template already?
    if (application.getTemplate(chartDocumentType)==null) {
    
      //make new template
      DocumentHelper dh=new DocumentHelper();
      dh.put("DocumentType="+chartDocumentType);
              
      //general data
      dh.put("FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0 Caption=Period");
      dh.put("FieldName=PeriodStart IsKey=0 Type=DATE Descriptive=0 Visible=0");
      dh.put("FieldName=PeriodEnd IsKey=0 Type=DATE Descriptive=0 Visible=0");
      
      // Every cost field is a money FLOAT with a default of 0.0, so a line that is never filled
      // shows zero.
      dh.put("FieldName=PlannedCost IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdPlan");
      dh.put("FieldName=PlannedCostACC IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdPlanACC");
      dh.put("FieldName=ActualCost IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdAct");
      dh.put("FieldName=ActualCostACC IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdActACC");
      dh.put("FieldName=ConfirmedCost IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdMax");
      dh.put("FieldName=ConfirmedCostACC IsKey=0 Type=FLOAT Descriptive=0 SubType=MONEY FieldValue=0.0 Caption=ProdMaxACC");
      
      //add template
      Document template=dh.getDocument(application);
      Templates.addSessionTemplate(application,"Default",createChartTemplate(template));
    }
  }
  
  /**
   * creates local templates for this chart in global scope
   */
  @Override
  public void createGlobalTemplates() {    
  }
  
}
