/*
 * Opens a new timed project planning view in the application whenever this action is performed.
 */
package de.norvovex.modules.timedProjectPlanning;

import com.cyteto.v20.application.GeneralAction;

public class TimedProjectPlanningStarter extends GeneralAction {

    public void perform( Object source ) {
        application.show( new TimedProjectPlanningView( application ) );
    }
}
