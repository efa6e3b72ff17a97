/*
 * Restriction on State documents that, outside archiving, applies when both the Billed and
 * InvoiceLine fields are present and either Billed is true or the InvoiceLine value passes the
 * J.notNull check.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BilledState extends AbstractAccessRestriction
{
  public BilledState()
  {
    this( "State" );
  }

  protected BilledState( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction", "Billed state" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    if ( AccessUtils.isArchiving( ctx ) )
    {
      return false;
    }

    boolean disable = false;
    // Both fields must exist before either is read; if one is missing the state stays unrestricted
    // even when Billed is true.
    if ( document.hasValue( "Billed" ) && document.hasValue( "InvoiceLine" ) )
    {
      disable = document.booleanValue( "Billed" )
                || J.notNull( document.getValue( "InvoiceLine" ) );
    }

    return disable;
  }
}
