/*
 * Action whose perform opens a newly built OccupationSkillLevelRelationView in the application
 * each time it runs.
 */
package de.norvovex.modules.occupationSkillLevelRelation;

import com.cyteto.v20.application.GeneralAction;

/**
 * opens the OccupationSkillLevelRelationView
 * 
 */
public class OccupationSkillLevelRelationViewStarter extends GeneralAction
{
  /**
   * opens the view
   */
  public void perform( Object source )
  {
    application.show( new OccupationSkillLevelRelationView( application ) );
  }
}
