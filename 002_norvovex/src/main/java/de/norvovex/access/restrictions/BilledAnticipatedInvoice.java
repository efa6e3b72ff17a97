/*
 * Restriction on AnticipatedInvoice documents that applies once the CashUp flag is set, except
 * while archiving.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BilledAnticipatedInvoice extends AbstractAccessRestriction
{
  public BilledAnticipatedInvoice()
  {
    this( "AnticipatedInvoice" );
  }

  protected BilledAnticipatedInvoice( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction",
                                "Billed anticipated invoice" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    // Archiving is checked first, so this rule never locks a document in an archiving context.
    if ( AccessUtils.isArchiving( ctx ) )
    {
      return false;
    }

    // The result is the CashUp flag as booleanValue returns it; no other field is consulted.
    boolean disable = document.booleanValue( "CashUp" );
    return disable;
  }
}
