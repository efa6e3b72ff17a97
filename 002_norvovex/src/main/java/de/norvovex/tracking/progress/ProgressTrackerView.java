package de.norvovex.tracking.progress;

import com.cyteto.v20.gui.View;

/**
 * The view of the progress tracker over a ProgressTrackerModel.
 */
public interface ProgressTrackerView {

   /** Builds the view from the model. */
   void setup();

   /**
    * The view the tracker is built into; setup() fills it.
    */
   View getView();

   void setView( View view );

}
