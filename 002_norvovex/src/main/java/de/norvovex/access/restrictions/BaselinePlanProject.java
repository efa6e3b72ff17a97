/*
 * Restriction for PlanProject documents that applies outside archiving and dependent contexts, and
 * then only to projects whose ParentProject value is set and not null, so top-level projects stay
 * editable.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class BaselinePlanProject extends AbstractAccessRestriction
{
  public BaselinePlanProject()
  {
    this( "PlanProject" );
  }

  protected BaselinePlanProject( String documentType )
  {
    super( documentType, (byte) 2,
           new LocalizedString( "AccessRestriction",
                                "Disable Fields if is not TopProject" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    // An archiving or dependent context returns false before the document is read.
    if ( !AccessUtils.isArchiving( ctx )
         && !AccessUtils.isDependentContext( ctx ) )
    {
      boolean disable = false;
      // Only sub projects (with a parent project) are disabled
      if ( document.hasValue( "ParentProject" )
           && !document.getValue( "ParentProject" ).isNull() )
      {
        disable = true;
      }
      return disable;
    }
    return false;
  }
}
