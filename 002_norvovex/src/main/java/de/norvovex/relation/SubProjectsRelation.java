/*
 * Link relation SubProjects that follows a Project's Subprojects link; ProjectileRelations.install
 * adds it first of all.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.LinkRelation;
import com.cyteto.v20.locale.Loc;

public class SubProjectsRelation extends LinkRelation
{
  public SubProjectsRelation()
  {
    super( "SubProjects", Loc.name( "Subprojects" ), "Subprojects", "Subprojects", true, "Default", new String[] { "Project" } );
  }
}
