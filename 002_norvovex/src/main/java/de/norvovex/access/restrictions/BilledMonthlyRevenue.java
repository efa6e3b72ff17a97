/*
 * Restriction on MonthlyRevenue documents that follows the InvoiceHeader link and applies the
 * BilledInvoice rules to that invoice.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class BilledMonthlyRevenue extends BilledInvoice
{
  public BilledMonthlyRevenue()
  {
    this( "MonthlyRevenue" );
  }

  protected BilledMonthlyRevenue( String documentType )
  {
    super( documentType );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    try
    {
      // Unlike the line and block types, the link field here is named InvoiceHeader; any failure
      // yields false.
      Document invoice = document.followLink( "InvoiceHeader", false );
      return super.applies( invoice, ctx );
    }
    catch ( Exception ex )
    {
      return false;
    }
  }
}
