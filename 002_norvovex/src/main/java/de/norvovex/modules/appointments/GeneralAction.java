package de.norvovex.modules.appointments;

/**
 * The appointments entry of the intro page ("java:" action): shows the team calendar.
 */
public class GeneralAction extends com.cyteto.v20.application.GeneralAction {

   public void perform( Object source ) throws Exception {
      // Runs the registered menu action, so both entries open the same view.
      application.getComponentOfType( TeamCalendarAction.class ).perform( application );
   }

}
