package de.norvovex.tracking_2;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;

/**
 * The time tracker view of the servlet GUI: shows the days and jobs of one tracker, optionally with
 * the employee's occupation chart. The Gui5 tracker view is one too.
 */
public class TimeTrackerView extends View {

   private final TimeTrackerBase timeTrackerBase;

   private final boolean occupationChart;

   /** The day list of the tracker (none in the Gui5 tracker, whose day list rows are views of their own). */
   private DayListView dayListView;

   private JobListView jobListView;

   public TimeTrackerView( TimeTrackerBase timeTrackerBase, boolean occupationChart ) {
      super( timeTrackerBase.getApplication() );
      this.timeTrackerBase = timeTrackerBase;
      this.occupationChart = occupationChart;
      this.dayListView = new DayListView( timeTrackerBase );
      // The base is told of this view before the job list below is made.
      timeTrackerBase.setTimeTrackerView( this );
      setCaption( Loc.name( "TimeTracker" ) );
      // Builds the job list at once. The Gui5Ref constructor does not, so there it is made on the
      // first getJobListView.
      getJobListView();
   }

   /**
    * A tracker view of that reference without a day list view of its own.
    */
   protected TimeTrackerView( TimeTrackerBase timeTrackerBase, Gui5Ref ref ) {
      super( timeTrackerBase.getApplication(), ref );
      this.timeTrackerBase = timeTrackerBase;
      // A view made from a Gui5Ref never shows the occupation chart and keeps dayListView null.
      this.occupationChart = false;
      timeTrackerBase.setTimeTrackerView( this );
      setCaption( Loc.name( "TimeTracker" ) );
   }

   public TimeTrackerBase getTimeTrackerBase() {
      return timeTrackerBase;
   }

   public boolean showsOccupationChart() {
      return occupationChart;
   }

   /**
    * The day list view of the tracker, or null.
    */
   public DayListView getdDayListView() {
      // Null exactly for views made with a Gui5Ref, since only the other constructor sets it.
      return dayListView;
   }

   /**
    * The job list of the tracker, made on first use.
    */
   public JobListView getJobListView() {
      if( jobListView == null ) {
         jobListView = new JobListView( timeTrackerBase );
      }
      return jobListView;
   }
}
