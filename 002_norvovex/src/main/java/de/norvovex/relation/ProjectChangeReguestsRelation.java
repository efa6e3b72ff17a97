/*
 * Link relation ProjectChangeRequests that follows a Project's ChangeRequests link;
 * ProjectileRelations.install registers it with the other project relations.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.LinkRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectChangeReguestsRelation extends LinkRelation
{
  public ProjectChangeReguestsRelation()
  {
    super( "ProjectChangeRequests", Loc.name( "ChangeRequests" ), "Subprojects", "ChangeRequests", true, "Default", new String[] { "Project" } );
  }
}
