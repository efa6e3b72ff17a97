/*
 * Named-query relation ProjectOrderLines whose idql query selects OrderLine entities whose Project
 * equals the context; ProjectileRelations.install registers it at startup.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectOrderLinesRelation
  extends NamedQueryRelation
{
  public ProjectOrderLinesRelation()
  {
    super( "ProjectOrderLines", Loc.name( 2, "OrderLine" ), "Subprojects", "idql: Default.OrderLine: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
