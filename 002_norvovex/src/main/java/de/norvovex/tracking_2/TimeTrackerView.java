package de.norvovex.tracking_2;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;

/**
 * The time tracker view of the servlet GUI: shows the days and jobs of one tracker, optionally with
 * the employee's occupation chart.
 */
public class TimeTrackerView extends View {

   private final TimeTrackerBase timeTrackerBase;

   private final boolean occupationChart;

   public TimeTrackerView( TimeTrackerBase timeTrackerBase, boolean occupationChart ) {
      super( timeTrackerBase.getApplication() );
      this.timeTrackerBase = timeTrackerBase;
      this.occupationChart = occupationChart;
      timeTrackerBase.setTimeTrackerView( this );
      setCaption( Loc.name( "TimeTracker" ) );
   }

   public TimeTrackerBase getTimeTrackerBase() {
      return timeTrackerBase;
   }

   public boolean showsOccupationChart() {
      return occupationChart;
   }
}
