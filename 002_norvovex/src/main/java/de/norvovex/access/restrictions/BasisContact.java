/*
 * Restriction on Contact documents that applies when the BasisContact field is present and false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BasisContact extends AbstractAccessRestriction
{
  public BasisContact()
  {
    this( "Contact" );
  }

  protected BasisContact( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction",
                                "Basis Contact" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    // A contact without a BasisContact field is not restricted, and neither is one with
    // BasisContact true, since the result is the negated flag. The context is not read, so
    // archiving does not lift this restriction.
    boolean disable = false;
    
    if ( document.hasValue( "BasisContact" ) )
    {
      disable = !document.booleanValue( "BasisContact" );
    }
    
    return disable;
  }
}
