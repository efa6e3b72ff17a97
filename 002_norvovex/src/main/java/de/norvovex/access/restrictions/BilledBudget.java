/*
 * Restriction on Budget documents that applies only when the CashUp field exists, its
 * IgnoreTimeFrameIncludeBudgets property is true and CashUp itself is true; the context is not
 * consulted.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

public class BilledBudget extends AbstractAccessRestriction
{
  public BilledBudget()
  {
    this( "Budget" );
  }

  protected BilledBudget( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction", "Budget" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    boolean value = false;
    if ( document.hasValue( "CashUp" ) )
    {
      // The lookup passes a false Value as fallback, so a CashUp field without this property
      // leaves the budget unrestricted.
      Value ti = document.getProperty( "CashUp", "IgnoreTimeFrameIncludeBudgets", new Value( false ) );
      if ( ti.booleanValue() )
      {
        // Example: property true and CashUp false gives false; both true gives true.
        value = document.booleanValue( "CashUp" );
      }
    }
    return value;
  }
}
