/*
 * Named-query relation ProjectDrives whose idql query selects Drive entities whose Project equals
 * the context; ProjectileRelations.install registers it.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectDrivesRelation extends NamedQueryRelation
{
  public ProjectDrivesRelation()
  {
    super( "ProjectDrives", Loc.name( 2, "Drive" ), "Subprojects", "idql: Default.Drive: Project = $Context", true, "Default", new String[] { "Project" } );
  }
}
