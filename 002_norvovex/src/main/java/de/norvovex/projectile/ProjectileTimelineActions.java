/*
 * Registers a fixed set of view and command actions with the Refs timeline registry, with the
 * views first and the commands after them.
 */
package de.norvovex.projectile;

import com.cyteto.v20.gui.gui5.views.Refs;

import de.norvovex.importer.ImportDialogAction;
import de.norvovex.modules.groupingPositions.InvoiceStructureEditorAction;
import de.norvovex.modules.groupingPositions.OfferStructureEditorAction;
import de.norvovex.modules.productManagement.ViewTicketsViewStarter;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanningAction;
import de.norvovex.tracking.absence.application.AbsenceApplicationViewAction;
import de.norvovex.tracking_2.gui5.Gui5TimeTrackerViewAction;

/**
 * Initialization of all timeline actions for Projectile GUI5 views. 
 */
public class ProjectileTimelineActions {

    
    /**
     * Each call constructs seven new action instances and passes each one to
     * Refs.registerTimelineAction; nothing here prevents a second call from registering new
     * instances again.
     */
    public static void registerAll() {
        
        // register Projectile views
        
        Refs.registerTimelineAction( new Gui5ProjectPlanningAction() );
        Refs.registerTimelineAction( new Gui5TimeTrackerViewAction() );
        Refs.registerTimelineAction( new AbsenceApplicationViewAction() );
        Refs.registerTimelineAction( new ViewTicketsViewStarter());
        

        // register some Projectile commands..
                
      
        Refs.registerTimelineAction( new ImportDialogAction() );
        Refs.registerTimelineAction( new OfferStructureEditorAction() );  
        Refs.registerTimelineAction(new InvoiceStructureEditorAction());
        
        
    }
    
}
