/*
 * Link relation ProjectJobs that follows a Project's Jobs link; ProjectileRelations.install
 * registers it with the others.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.LinkRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectJobsRelation extends LinkRelation
{
  public ProjectJobsRelation()
  {
    super( "ProjectJobs", Loc.name( "Jobs" ), "Subprojects", "Jobs", true, "Default", new String[] { "Project" } );
  }
}
