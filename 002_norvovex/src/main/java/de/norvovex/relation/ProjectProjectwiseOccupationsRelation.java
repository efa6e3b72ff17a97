/*
 * Named-query relation ProjectProjectwiseOccupations whose idql query selects
 * ProjectwiseOccupation entities whose Project equals the context; ProjectileRelations.install
 * registers it alongside the other project relations defined here.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectProjectwiseOccupationsRelation
  extends NamedQueryRelation
{
  public ProjectProjectwiseOccupationsRelation()
  {
    super( "ProjectProjectwiseOccupations", Loc.name( 2, "ProjectwiseOccupation" ), "Subprojects",
      "idql: Default.ProjectwiseOccupation: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
