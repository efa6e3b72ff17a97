package de.norvovex.charts.monthlyTravelCostSheet;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

/**
 * The monthly travel cost sheet of one employee for a period: calculate fills its lines, which are
 * then read by index.
 */
public interface MonthlyTravelCostSheetModel {

  /**
   * The period and the employee are the inputs of calculate, so set them before calling it.
   */
  DateTime getStartDate();

  void setStartDate( DateTime startDate );

  DateTime getEndDate();

  void setEndDate( DateTime endDate );

  /**
   * The employee whose sheet this is.
   */
  Document getEmployee();

  void setEmployee( Document employee );

  /** The line of the sheet at the index. */
  Document get( int resultIndex );

  /** The number of lines of the sheet. */
  int size();

  /** Fills the lines of the sheet; external tells the sheet for the customer from the internal one. */
  void calculate( boolean external );

}
