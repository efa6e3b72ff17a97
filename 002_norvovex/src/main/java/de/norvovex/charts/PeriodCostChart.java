/*
 * Builds a spreadsheet chart with one row per period cost document: its description, cost type,
 * period, dates and amounts, plus an amount scaled to the chart's date range. The public evaluate
 * gathers input through a ChartInputDataFilter built on PeriodCostChartFilter and stores the Start
 * and End parameters in beginChart and endChart. It then calls the protected evaluate once per
 * cost document to append a row, and that method reads the two fields and uses comparePeriods for
 * the scaling ratio. format renders the title, the "default" worksheet and the parameter info.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.util.DoubleFormat;

import java.util.Map;

/**
 * Project: Projectile
 */
public class PeriodCostChart extends AbstractProjectileChart {
  /**
   * Chart range shared by the two evaluate methods and set from the Start and End parameters. A
   * null parameter leaves the field unchanged, so it stays null after construction until a value
   * arrives.
   */
  protected DateTime beginChart;
  protected DateTime endChart;
  
  public PeriodCostChart() {}
  
  public PeriodCostChart(Application application) {
    super(application, "PeriodCostChart");
    beginChart=null;
    endChart=null;
  }
  
  /**
   * Registers the eight columns of the "default" worksheet at positions 0 to 7, in the order
   * shown; setFieldValue in the row method addresses them by these names.
   */
  protected void addColumns() {
    int x = 0;
    addColumn("default", x++, "Description", new TemplateBasedValueFormat());
    addColumn("default", x++, "Cost", new TemplateBasedValueFormat());
    addColumn("default", x++, "Period", new TemplateBasedValueFormat());
    addColumn("default", x++, "Begin", new TemplateBasedValueFormat());
    addColumn("default", x++, "End", new TemplateBasedValueFormat());
    addColumn("default", x++, "Amount", new DoubleFormat());
    addColumn("default", x++, "AmountPeriod", new DoubleFormat());
    addColumn("default", x++, "AmountTotal", new DoubleFormat());
  }
  
  /**
   * Perform the chart.
   */
  public boolean evaluate(Document parameters, ChartResult ret) {
    // The input filter combines PeriodCostChartFilter with the PeriodCostsChart.xml configuration;
    // getSourceData returns the selected collections keyed by name, read below under
    // "PeriodCosts".
    ChartInputDataFilter inputData = new ChartInputDataFilter(application, new PeriodCostChartFilter(application), application.fullname("./config/charts/PeriodCostsChart.xml"));
    // Columns are registered before any row is written, so the names exist when setFieldValue uses
    // them.
    addColumns();
    Map<String, CollectionDocument> data = inputData.getSourceData(parameters);
    
    // Initialize sheet.
    SpreadSheet s = spreadSheet;
    s.setWorksheetProperty("BORDER", "1");
    
    if (!parameters.getValue("Start").isNull()) {
      beginChart = parameters.dateValue("Start");
    }
    if (!parameters.getValue("End").isNull()) {
      endChart = parameters.dateValue("End");
    }
    
    // Get relevant documents.
    CollectionDocument costs = data.get("PeriodCosts");
    // Without a "PeriodCosts" entry in the source data, a plain query over all PeriodCosts
    // documents is used instead, with no date condition.
    if (costs == null) {
      Query q = new Query();
      q.setDocumentType("PeriodCosts");
      costs = application.performQuery(q);
    }
    
    // A cost document that cannot be loaded is passed to handleException and skipped; the loop
    // continues with the next link, so one failure does not stop the chart.
    for (int i=0; i<costs.getDocumentCount(); i++) {
      try {
        evaluate(application.getDocument(costs.getDocumentLink(i)), s);
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      }
    }
    
    // Headers are generated after all rows are in; the method always returns true.
    generateColumnHeaders();
    return true; 
  }
  
  /**
   * Appends one row below the sheet's current last row (getMaxY()+1) and fills it from the cost
   * document. A null field becomes an empty string or 0.0 instead of being read.
   */
  protected void evaluate(Document cost, SpreadSheet sheet) {
    int row = sheet.getMaxY()+1;
    
    String description = cost.stringValue("Description");
    String documentPeriod = "";
    if (!cost.getValue("Period").isNull()) {
      documentPeriod = cost.stringValue("Period");
    }
    setFieldValue("Description", row, description);
    String costType = "";
    if (!cost.getValue("Cost").isNull()) {
      costType = application.getCaption(cost.documentLinkValue("Cost"));
    }
    setFieldValue("Cost", row, costType);
    String period = "";
    if (!cost.getValue("Period").isNull()) {
      period = application.getCaption("Value.Period", cost.stringValue("Period"));
    }
    setFieldValue("Period", row, period);
    DateTime beginDate = null;
    String begin = "";
    if (!cost.getValue("DateBegin").isNull()) {
      beginDate = cost.dateValue("DateBegin");
      begin = beginDate.getDateString();
    }
    setFieldValue("Begin", row, begin);
    
    DateTime endDate = null;
    String end = "";
    if (!cost.getValue("DateEnd").isNull()) {
      endDate = cost.dateValue("DateEnd");
      end = endDate.getDateString();
    }
    setFieldValue("End", row, end);
    
    double periodQuota = 1.0;
    
    // The ratio replaces the 1.0 start value in every case; comparePeriods itself returns 1.0 when
    // any date is missing.
    periodQuota = comparePeriods(beginChart, endChart, beginDate, endDate);
    
    // The "Amount" column shows the AmountTotal field, while the "AmountTotal" column below shows
    // the Total field.
    double amount = 0.0;
    if (!cost.getValue("AmountTotal").isNull()) {
      amount = cost.doubleValue("AmountTotal");
    }
    Cell cell = new Cell(amount);
    cell.setProperty("PRECISION", "2");
    cell.setProperty("ALIGN", "RIGHT");
    setFieldValue("Amount", row, cell);
    
    double total = 0.0;
    if (!cost.getValue("Total").isNull()) {
      total = cost.doubleValue("Total");
    }
    // The guard checks Total, which the product uses; without Total the period
    // amount stays 0.0.
    double amountPeriod = 0.0;
    if (!cost.getValue("Total").isNull()) {
      // Example: Total 1200.0 with a chart range of 15 days against a cost span of 30 days gives a
      // ratio of 0.5 and a period amount of 600.0.
      amountPeriod = total * periodQuota;
    }
    cell = new Cell(amountPeriod);
    cell.setProperty("PRECISION", "2");
    cell.setProperty("ALIGN", "RIGHT");
    setFieldValue("AmountPeriod", row, cell);
    
    cell = new Cell(total);
    cell.setProperty("PRECISION", "2");
    cell.setProperty("ALIGN", "RIGHT");
    setFieldValue("AmountTotal", row, cell);
  }
  
  /**
   * Compare two periods.
   * @param start1, start of first period
   * @param end1, end of first period
   * @param start2, start of second period
   * @param end2, end of second period
   * @return 1.0, if one or more begin or end dates are null.
   *         the length of period1 divided by the length of period2, else 
   */
  protected double comparePeriods(DateTime start1, DateTime end1, DateTime start2, DateTime end2){
    // Returns the ratio of the first span to the second, each measured in milliseconds from start
    // to end. It returns 1.0 for any null date and for a zero-length second span, which would
    // otherwise divide by zero. Example: 10 days against 40 days gives 0.25.
    double result=1.0;

    if ((start1==null) ||
        (end1==null)) {
      return result;
    }
    if ((start2==null) ||
        (end2==null)) {
      return result;
    }
    
    long msecs1=end1.getTime().getTime()-start1.getTime().getTime();
    long msecs2=end2.getTime().getTime()-start2.getTime().getTime();
    if (msecs2==0) {
      return result;
    }
    
    result = (double)msecs1/msecs2;

    return result;
  }
  
  /**
   * Writes the title in bold, a space, the "default" worksheet and the default parameter info, in
   * that order.
   */
  public void format(DocumentWriter output) {
    Text t = new Text(getTitle());
    t.setBold(true);
    output.add(t);
    
    output.add(new DocumentWriter.Space());
    
    ChartUtils.addWorksheet(this, output, null, "default");
    
    ChartUtils.addDefaultParameterInfo(this, output);
  }

  @Override
  public void registerChart() {
    // Registers this class under the "AssessmentChart" group with the key
    // "PerformPeriodCostChart".
    ChartRegistry.registerChart("AssessmentChart", "PerformPeriodCostChart", this.getClass());
  }
}
