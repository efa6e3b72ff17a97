/*
 * Restriction on Travel documents that applies when CashUp is set, unless the context is archiving
 * or ResetWriteProtection is present and true.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BilledTravel extends AbstractAccessRestriction
{
  public BilledTravel()
  {
    this( "Travel" );
  }

  protected BilledTravel( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction", "Billed travel" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    if ( AccessUtils.isArchiving( ctx ) )
    {
      return false;
    }

    // ResetWriteProtection takes precedence over CashUp, so a travel with both set stays editable.
    // It is checked with hasValue first, so a travel without that field goes straight to the
    // CashUp check.
    if ( document.hasValue( "ResetWriteProtection" ))
    {
      if (document.booleanValue( "ResetWriteProtection" ) )
      {
        return false;
      }
    }

    boolean disable = document.booleanValue( "CashUp" );
    return disable;
  }
}
