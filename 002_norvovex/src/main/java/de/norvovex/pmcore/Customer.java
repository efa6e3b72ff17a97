package de.norvovex.pmcore;

import com.cyteto.v20.util.time.PureDate;

import java.util.List;

/**
 * Sales figures are derived from the customer's linked sales pipelines; pipelines without a date
 * of sales never count toward the sums.
 */
public interface Customer {


  /**
   * Returns the planned sum of sales in a given time window. If startDate
   * is null, all data starting from the beginning are considered. If endDate
   * is null, then the sums are considered until the end of all scheduled
   * sales.
   * @param startDate matching sales start at this date (or later)
   * @param endDate matching sales end at this date (or earlier)
   * @return planned sales volume
   */
  public double getPlannedSales (
      PureDate  startDate,
      PureDate  endDate);




  /**
   * Returns the estimated sum of sales in a given time window. If startDate
   * is null, all data starting from the beginning are considered. If endDate
   * is null, then the sums are considered until the end of all scheduled
   * sales.
   * @param startDate matching sales start at this date (or later)
   * @param endDate matching sales end at this date (or earlier)
   * @return estimated sales volume
   */
  public double getEstimatedSales (
      PureDate  startDate,
      PureDate  endDate);




  /**
   * Finds the very first moment this customer has sales (due to the recorded
   * sales pipelines). Returns null if there is no such date available.
   * @return first moment the customer will have sales, or null, if there is
   * no such date.
   */
  public PureDate getFirstSales ();




  /**
   * Returns a list of all sales pipelines for this customer.
   * @return list of pipelines
   */
  public List<SalesPipeline> getSalesPipelines ();

}
