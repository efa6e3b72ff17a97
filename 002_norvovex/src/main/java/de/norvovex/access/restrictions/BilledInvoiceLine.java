/*
 * Restriction on InvoiceLine documents: compensation lines are locked outside dependent contexts,
 * while other lines take the state of the invoice reached through their Invoice link.
 * BilledForeignInvoiceLine reuses it for another line type.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class BilledInvoiceLine extends BilledInvoice
{
  public BilledInvoiceLine()
  {
    this( "InvoiceLine" );
  }

  protected BilledInvoiceLine( String documentType )
  {
    super( documentType );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    try
    {
      if ( document.hasValue( "Compensation" )
           && document.booleanValue( "Compensation" ) )
      {
        // Compensation positions are restricted, except within a
        // dependent context
        boolean dependent = AccessUtils.isDependentContext( ctx );
        // This branch does not check archiving, so a compensation line is locked in an archiving
        // context too unless that context is also dependent.
        if ( dependent )
        {
          return false;
        }

        return true;
      }
      else
      {
        Document invoice = document.followLink( "Invoice", false );
        // The parent check runs on the linked invoice, not on the line.
        return super.applies( invoice, ctx );
      }
    }
    catch ( Exception ex )
    {
      // Any exception from reading the line or following the link yields false.
      return false;
    }
  }
}
