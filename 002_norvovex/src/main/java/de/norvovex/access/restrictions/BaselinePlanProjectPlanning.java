/*
 * Restriction for PlanProjectPlanning documents that applies in every context except archiving or
 * dependent ones, whatever the document holds.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BaselinePlanProjectPlanning extends AbstractAccessRestriction
{
  public BaselinePlanProjectPlanning()
  {
    this( "PlanProjectPlanning" );
  }

  /**
   * The protected constructor lets a subclass reuse the same label and rule for another document
   * type.
   */
  protected BaselinePlanProjectPlanning( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction", "Disable Fields" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    // Only the context decides; the document is not read.
    return !AccessUtils.isArchiving( ctx )
           && !AccessUtils.isDependentContext( ctx );
  }
}
