/*
 * Named-query relation ProjectTravels whose idql query selects Travel entities whose Project
 * equals the context; ProjectileRelations.install registers it.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectTravelsRelation extends NamedQueryRelation
{
  public ProjectTravelsRelation()
  {
    super( "ProjectTravels", Loc.name( 2, "Travel" ), "Subprojects", "idql: Default.Travel: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
