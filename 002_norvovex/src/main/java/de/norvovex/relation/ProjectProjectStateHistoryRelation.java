/*
 * Named-query relation ProjectProjectStateHistory whose idql query selects ProjectStateHistory
 * entities whose Project equals the context; ProjectileRelations.install registers it alongside
 * the other project relations.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectProjectStateHistoryRelation
  extends NamedQueryRelation
{
  public ProjectProjectStateHistoryRelation()
  {
    super( "ProjectProjectStateHistory", Loc.name( 2, "ProjectStateHistory" ), "Subprojects", "idql: Default.ProjectStateHistory: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
