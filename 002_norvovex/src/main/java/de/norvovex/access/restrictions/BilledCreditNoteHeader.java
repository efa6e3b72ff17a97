/*
 * Restriction on CreditNoteHeader documents that applies when the CreditStatus string parses to
 * the BILLED or CANCELLED invoice status, except while archiving. BilledCreditNotesLine reuses
 * this check on the header linked from each line.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.InvoiceStatus;

public class BilledCreditNoteHeader extends AbstractAccessRestriction
{
  public BilledCreditNoteHeader()
  {
    this( "CreditNoteHeader" );
  }

  protected BilledCreditNoteHeader( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction", "Billed credit note" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    if ( AccessUtils.isArchiving( ctx ) )
    {
      return false;
    }

    String status = document.stringValue( "CreditStatus" );
    // A missing status leaves the credit note unrestricted.
    if ( status == null )
    {
      return false;
    }

    try
    {
      // forName throws ClassNotFoundException for a name it does not know; that case, like any
      // status other than the two named here, leaves the note unrestricted.
      InvoiceStatus invoiceStatus = InvoiceStatus.forName( status );
      return invoiceStatus == InvoiceStatus.BILLED
             || invoiceStatus == InvoiceStatus.CANCELLED;
    }
    catch ( ClassNotFoundException ex )
    {
      return false;
    }
  }
}
