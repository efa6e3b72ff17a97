/*
 * Link relation ProjectMilestones that follows a Project's Milestones link;
 * ProjectileRelations.install registers it with the others.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.LinkRelation;
import com.cyteto.v20.locale.Loc;

public class ProjectMilestonesRelation extends LinkRelation
{
  public ProjectMilestonesRelation()
  {
    super( "ProjectMilestones", Loc.name( "Milestones" ), "Subprojects", "Milestones", true, "Default", new String[] { "Project" } );
  }
}
