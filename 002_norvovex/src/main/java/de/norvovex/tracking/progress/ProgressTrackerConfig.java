package de.norvovex.tracking.progress;

import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.EntityType;

import java.util.List;

/**
 * What the progress tracker shows: the entities (jobs or processes) and how.
 */
public interface ProgressTrackerConfig {

   /** The type of the entities: EntityType.JOB or EntityType.PROCESS. */
   EntityType getEntityType();

   /** The entities (de.norvovex.pmkernel.Entity) tracked, one row each. */
   List getEntities();

   /** 0 hours, 1 hours and minutes, 2 days, 3 days and hours. */
   byte getDurationFormat();

   /**
    * Takes the same codes as getDurationFormat, 0 to 3.
    */
   void setDurationFormat( byte durationFormat );

   boolean getIndependentStateAndTimeToCompletion();

   boolean getShowProgressInProgressTracker();

   boolean getShowTimeToCompletionInProgressTracker();

   boolean useEditorGrid();

   /** The configuration document of the ProgressTracker module. */
   Document getModuleConfig();

}
