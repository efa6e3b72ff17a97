package de.norvovex.charts.monthlyTravelCostSheet;

import com.cyteto.v20.application.Application;

/**
 * The monthly travel cost sheet for the customer: one sheet per project and employee, each with
 * the external header.
 */
public class MonthlyTravelCostSheetChartExternal extends MonthlyTravelCostSheetChart {

  /**
   * Passed to the superclass as the chart document type; the constructor does nothing else.
   */
  public static final String chartDocumentType = "MonthlyTravelCostSheetExternal";

  public MonthlyTravelCostSheetChartExternal( Application application ) {
    super( application, chartDocumentType );
  }

}
