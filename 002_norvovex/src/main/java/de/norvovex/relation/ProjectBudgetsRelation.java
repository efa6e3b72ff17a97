/*
 * Named-query relation ProjectBudgets whose idql query selects Budget entities whose Project
 * equals the context; ProjectileRelations.install registers it.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectBudgetsRelation
  extends NamedQueryRelation
{
  public ProjectBudgetsRelation()
  {
    super( "ProjectBudgets", Loc.name( "Budget" ), "Subprojects", "idql: Default.Budget: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
