/*
 * Reads a sales pipeline's values from its Document on every call, without caching: DateOfSales as
 * a PureDate (null when unset), and VolumeOfSales and SalesProbability as doubles.
 */
package de.norvovex.pmcore.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmcore.SalesPipeline;

public class SalesPipelineImpl implements SalesPipeline {

  private Document document;




  public SalesPipelineImpl (Document document) {
    this.document = document;
  }




  @Override
  public PureDate getDateOfSales () {

    DateTime dateOfSales = document.dateValue ("DateOfSales");
    if (dateOfSales == null) {
      return null;
    }
    return new PureDate (dateOfSales);
  }




  @Override
  public double getVolumeOfSales () {
    return document.doubleValue ("VolumeOfSales");
  }




  @Override
  public double getSalesProbability () {
    return document.doubleValue ("SalesProbability");
  }
}
