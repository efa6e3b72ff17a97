/*
 * Named-query relation ProjectConfirmationHeaders whose idql query selects ConfirmationHeader
 * entities whose Project equals the context; ProjectileRelations.install registers it alongside
 * the other project relations.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectConfirmationHeadersRelation
  extends NamedQueryRelation
{
  public ProjectConfirmationHeadersRelation()
  {
    super( "ProjectConfirmationHeaders", Loc.name( 2, "ConfirmationHeader" ), "Subprojects", "idql: Default.ConfirmationHeader: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
