/*
 * Builds the progress tracker in a fixed order: a Config from the settings and the module
 * configuration, a model over that config, and a ProgressTrackerViewImpl that fills a new view
 * from the model before the view is shown. Config collects its entities once, in its constructor.
 * The entity list, type and configuration document do not change after that; only the duration
 * format can be changed through the setter. If any step fails, the exception is shown to the user
 * and no view is opened.
 */
package de.norvovex.tracking.progress;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.modules.progressTracker.DocumentBasedProgressTrackerConfig;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.progress.base.ProgressTrackerModelImpl;
import de.norvovex.tracking.progress.base.ProgressTrackerViewImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the progress tracker of the logged-in employee: one row per open job of the employee, or,
 * unless the settings ask for job detail (JobDetailInProgressTracker), per process of those jobs,
 * where the employee enters state and time to completion.
 */
public class Starter extends GeneralAction {

   @Override
   public void perform( Object source ) {
      // The Config constructor runs a datastore query, so a failure there or in the later
      // construction steps ends here.
      try {
         Projectile projectile = application.getComponentOfType( Projectile.class );
         Config config = new Config( application, projectile );
         View view = application.getViewManager().createView();
         view.setCaption( application.getCaption( "Menu", "Progress" ) );
         // The model takes its rows from the entities Config has already collected.
         ProgressTrackerModel model = new ProgressTrackerModelImpl( config );
         ProgressTrackerView progressTrackerView = new ProgressTrackerViewImpl( model, view, config,
            VisualConfig.getInstance( application ) );
         // setup fills the view from the model, so it runs before showView, not after.
         progressTrackerView.setup();
         application.showView( view );
      }
      catch ( Exception ex ) {
         application.show( ex );
      }
   }

   /**
    * The configuration from the settings and the ProgressTracker module's configuration document.
    */
   private static class Config implements ProgressTrackerConfig {

      private final EntityType entityType;
      private final List entities = new ArrayList();
      private final ProjectileDefault settings;
      private final Document moduleConfig;
      /**
       * Starts at 0, which the config interface documents as hours; only setDurationFormat changes
       * it.
       */
      private byte durationFormat = 0;

      Config( Application application, Projectile projectile ) {
         settings = projectile.getSettings();
         DocumentBasedProgressTrackerConfig module =
            application.getComponentOfType( DocumentBasedProgressTrackerConfig.class );
         // Without the module the configuration document is null. getModuleConfig then returns
         // null and getIndependentStateAndTimeToCompletion returns false.
         moduleConfig = module == null ? null : module.getDocument();
         entityType = settings.getJobDetailInProgressTracker() ? EntityType.JOB : EntityType.PROCESS;

         Query query = Query.create( false, "Job" );
         query.add( Query.exp( "Employee", "=", new Value( projectile.getUser().createDocumentLink() ) ) );
         // Matches every job whose Employee field links to the logged-in user.
         for ( Document jobDocument : application.performQuery( query ) ) {
            Job job = (Job) DocumentEntityFactory.create( jobDocument );
            // Jobs with a closed date are skipped, so only open jobs give rows.
            if ( job.getClosed() != null ) {
               continue;
            }
            // A job with no process adds nothing in PROCESS mode. contains keeps out entries that
            // are equal by equals, so a process reached through several jobs gets one row.
            Object entity = entityType == EntityType.JOB ? job : job.getProcess();
            if ( entity != null && !entities.contains( entity ) ) {
               entities.add( entity );
            }
         }
      }

      public EntityType getEntityType() {
         return entityType;
      }

      public List getEntities() {
         return entities;
      }

      public byte getDurationFormat() {
         return durationFormat;
      }

      public void setDurationFormat( byte durationFormat ) {
         this.durationFormat = durationFormat;
      }

      /**
       * True only when the document exists, the field is present and its value is true.
       */
      public boolean getIndependentStateAndTimeToCompletion() {
         return moduleConfig != null && moduleConfig.hasValue( "IndependentStateAndTimeToCompletion" )
            && moduleConfig.booleanValue( "IndependentStateAndTimeToCompletion" );
      }

      public boolean getShowProgressInProgressTracker() {
         return settings.getShowProgressInProgressTracker();
      }

      public boolean getShowTimeToCompletionInProgressTracker() {
         return settings.getShowTimeToCompletionInProgressTracker();
      }

      public boolean useEditorGrid() {
         return settings.useEditorGridInProgressTracker();
      }

      public Document getModuleConfig() {
         return moduleConfig;
      }
   }
}
