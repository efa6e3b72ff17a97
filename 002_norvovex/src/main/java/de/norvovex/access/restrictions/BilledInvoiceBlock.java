/*
 * Restriction on invoice block documents that follows their Invoice link and applies the
 * BilledInvoice rules to the linked invoice header.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.DocumentType;

public class BilledInvoiceBlock extends BilledInvoice
{
  public BilledInvoiceBlock()
  {
    this( DocumentType.INVOICE_BLOCK );
  }

  protected BilledInvoiceBlock( String documentType )
  {
    super( documentType );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    try
    {
      // Any exception, including a link that cannot be followed, yields false instead of
      // propagating.
      Document invoice = document.followLink( "Invoice", false );
      return super.applies( invoice, ctx );
    }
    catch ( Exception ex )
    {
      return false;
    }
  }
}
