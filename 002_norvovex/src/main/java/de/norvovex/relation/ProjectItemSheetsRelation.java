/*
 * Named-query relation ProjectItemSheets whose idql query selects ItemSheet entities whose Project
 * equals the context; ProjectileRelations.install registers it.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectItemSheetsRelation extends NamedQueryRelation
{
  public ProjectItemSheetsRelation()
  {
    super( "ProjectItemSheets", Loc.name( 2, "ItemSheet" ), "Subprojects", "idql: Default.ItemSheet: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
