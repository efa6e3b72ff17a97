/*
 * Named-query relation ProjectContracts whose idql query selects Contract entities whose Project
 * equals the context; ProjectileRelations.install registers it.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectContractsRelation extends NamedQueryRelation
{
  public ProjectContractsRelation()
  {
    super( "ProjectContracts", Loc.name( 2, "Contract" ), "Subprojects", "idql: Default.Contract: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
