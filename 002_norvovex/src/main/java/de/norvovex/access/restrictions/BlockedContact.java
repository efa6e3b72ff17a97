/*
 * Restriction on Contact documents that applies exactly when the Blocked field exists, is not null
 * and is true. The context is not read, so the lock also holds while archiving and in dependent
 * contexts.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BlockedContact extends AbstractAccessRestriction
{

  public BlockedContact()
  {
    this( "Contact" );
  }

  /**
   * The protected constructor lets a subclass apply the same rule to another document type.
   */
  protected BlockedContact( String documentType )
  {
    super( documentType,
           (byte) 2,
           new LocalizedString( "AccessRestriction", "Contact is blocked" ) );
  }

  // ---------------------------------------------------------------------------
  // Method Implementation
  // ---------------------------------------------------------------------------

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    // A missing or null Blocked field leaves the result false.
    boolean ret = false;

    // Doppelte Bedingung fuer Abfang von Exceptions
    if ( document.has( "Blocked" ) && !document.getValue( "Blocked" ).isNull() )
    {
      ret = document.booleanValue( "Blocked" );
    }

    return ret;
  }
}
