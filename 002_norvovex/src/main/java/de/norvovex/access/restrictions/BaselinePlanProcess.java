/*
 * Restriction for PlanProcess documents that applies in every context except archiving or
 * dependent ones, whatever the document holds.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BaselinePlanProcess extends AbstractAccessRestriction
{
  public BaselinePlanProcess()
  {
    this( "PlanProcess" );
  }

  /**
   * The protected constructor lets a subclass reuse the same label and rule for another document
   * type.
   */
  protected BaselinePlanProcess( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction",
                                "Disable Fields if is not TopProject" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    // The document argument is not read; only the context decides the result.
    return !AccessUtils.isArchiving( ctx )
           && !AccessUtils.isDependentContext( ctx );
  }
}
