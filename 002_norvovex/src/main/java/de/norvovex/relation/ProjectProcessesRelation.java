/*
 * Link relation ProjectProcesses that follows a Project's Processes link;
 * ProjectileRelations.install registers it with the others.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.LinkRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectProcessesRelation extends LinkRelation
{
  public ProjectProcessesRelation()
  {
    super( "ProjectProcesses", Loc.name( "Processes" ), "Subprojects", "Processes", true, "Default", new String[] { "Project" } );
  }
}
