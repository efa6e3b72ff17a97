package de.norvovex.pmcore;

import com.cyteto.v20.util.time.PureDate;

/**
 * Read view on a sales pipeline document; the values are read from the document on every call.
 */
public interface SalesPipeline {

  /**
   * This functions returns the date that sales are scheduled. If no date
   * is given, then null is returned.
   * @return scheduled date of sales
   */
  public PureDate getDateOfSales ();




  /**
   * This function returns the volume of sales for this pipeline. If no
   * volume is set, it returns 0.0.
   * @return volume of sales
   */
  public double getVolumeOfSales ();




  /**
   * This function returns the estimated probability of sales. It returns
   * a percentage value between 0.0 and 100.0. If no probability is given,
   * the value is left unset and 0.0 is returned.
   * @return probability of sales.
   */
  public double getSalesProbability ();
}
