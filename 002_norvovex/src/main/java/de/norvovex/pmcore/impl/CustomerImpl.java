/*
 * Computes a customer's sales figures from the sales-pipeline documents linked in its
 * SalesPipelines collection. getSalesPipelines resolves those links once and caches the list,
 * which the planned, estimated and first-sales calculations all iterate. Pipelines without a date
 * of sales are left out of every result.
 */
package de.norvovex.pmcore.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmcore.Customer;
import de.norvovex.pmcore.PmCore;
import de.norvovex.pmcore.SalesPipeline;

import java.util.ArrayList;
import java.util.List;

public class CustomerImpl implements Customer {


  private Document                  document;
  private List<SalesPipeline>       salesPipelines;




  public CustomerImpl (Document document) {
    this.document = document;
  }




  @Override
  public double getPlannedSales (
      PureDate  startDate,
      PureDate  endDate) {

    // Dates that are present but isNull() become null, so they act as a missing bound, just like a
    // null argument.
    if (startDate != null  &&  startDate.isNull ()) {
      startDate = null;
    }
    if (endDate != null  &&  endDate.isNull ()) {
      endDate = null;
    }

    double plannedSales = 0.0;
    // Both bounds are inclusive, so a pipeline dated exactly on startDate or endDate is counted.
    Range<PureDate> dateRange = new SimpleRange<PureDate> (startDate, true, endDate, true);
    for (SalesPipeline pipeline : getSalesPipelines ()) {
      PureDate dateOfSales = pipeline.getDateOfSales ();
      if (dateOfSales != null) {
        if (dateRange.isInside (dateOfSales)) {
          plannedSales += pipeline.getVolumeOfSales ();
        }
      }
    }
    return plannedSales;
  }




  @Override
  public double getEstimatedSales (
      PureDate  startDate,
      PureDate  endDate) {

    if (startDate != null  &&  startDate.isNull ()) {
      startDate = null;
    }
    if (endDate != null  &&  endDate.isNull ()) {
      endDate = null;
    }

    double plannedSales = 0.0;
    Range<PureDate> dateRange = new SimpleRange<PureDate> (startDate, true, endDate, true);
    for (SalesPipeline pipeline : getSalesPipelines ()) {
      PureDate dateOfSales = pipeline.getDateOfSales ();
      if (dateOfSales != null) {
        if (dateRange.isInside (dateOfSales)) {
          // The probability is a percentage, so volume 1000 at probability 25 adds 1000 * 25 / 100
          // = 250.
          plannedSales += pipeline.getVolumeOfSales () * pipeline.getSalesProbability () / 100.0;
        }
      }
    }
    return plannedSales;
  }




  @Override
  public PureDate getFirstSales () {
    PureDate firstSales = null;
    for (SalesPipeline pipeline : getSalesPipelines ()) {
      PureDate dateOfSales = pipeline.getDateOfSales ();
      // While firstSales is null, any date is taken, even a null one, so leading undated pipelines
      // get overwritten. For example, dates null, 5 March, 1 March yield null, then 5 March, then
      // 1 March.
      if (firstSales == null  ||  dateOfSales != null  &&  dateOfSales.before (firstSales)) {
        firstSales = dateOfSales;
      }
    }
    return firstSales;
  }




  @Override
  public List<SalesPipeline> getSalesPipelines () {
    // Built once, on the first call; later changes to the customer document are not seen by this
    // instance.
    if (salesPipelines == null) {
      salesPipelines = new ArrayList<SalesPipeline> ();
      ValueList links = document.collectionValue ("SalesPipelines");
      for (Value value : links) {
        DocumentLink link = value.documentLinkValue ();
        // A link that already resolves is used directly; otherwise the document is fetched with
        // access control disabled, and on failure the error is logged and the pipeline skipped.
        Document linkedDocument = link.checkDocument ();
        if (linkedDocument == null) {
          link.setAccessControl (false);
          try {
            linkedDocument = document.getApplication ().getDocument (link);
          } catch (Exception ex) {
            document.getApplication ().log (ex);
          }
        }
        if (linkedDocument != null) {
          salesPipelines.add (PmCore.getSalesPipeline (linkedDocument));
        }
      }
    }
    return salesPipelines;
  }


}
