/*
 * Factory that wraps a Document as a Customer or SalesPipeline, returning the document-backed
 * implementations.
 */
package de.norvovex.pmcore;

import com.cyteto.v20.document.Document;

import de.norvovex.pmcore.impl.CustomerImpl;
import de.norvovex.pmcore.impl.SalesPipelineImpl;

public class PmCore {


  public static Customer getCustomer (Document document) {
    return new CustomerImpl (document);
  }




  public static SalesPipeline getSalesPipeline (Document document) {
    return new SalesPipelineImpl (document);
  }
}
