/*
 * Named-query relation ProjectReceipts whose idql query selects Receipt entities whose Project
 * equals the context; ProjectileRelations.install registers it.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectReceiptsRelation extends NamedQueryRelation
{
  public ProjectReceiptsRelation()
  {
    super( "ProjectReceipts", Loc.name( 2, "Receipt" ), "Subprojects", "idql: Default.Receipt: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
