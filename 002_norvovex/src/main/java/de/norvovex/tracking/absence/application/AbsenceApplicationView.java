package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.BaseIOException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.dialog.GanttDialog;
import de.norvovex.gantt.dialog.GanttImage;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.CurrentEmployeeAdapter;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The view in which an employee applies for absences: a Gantt chart of the employee's absences, one
 * row per absence type the workflow configuration offers, with the vacation account beside it.
 */
public class AbsenceApplicationView extends View implements ApplicationComponent, GanttDialog {

  public final static Gui5Ref REF = new Gui5Ref( "AbsenceApplicationView" );

  private AbsenceImage absenceImage;

  public AbsenceApplicationView( WebBasedApplication application, CurrentEmployeeAdapter employeeAdapter )
  throws BaseIOException {
    // Without an employee concerned and a start, the view uses the current employee and today.
    this( application, employeeAdapter, null, null );
  }

  /**
   * The view of the employee concerned, else of the current employee; the chart shows three months
   * from the start (today if null). Without an employee (e.g. when the application starts) the view
   * has no chart.
   */
  public AbsenceApplicationView( WebBasedApplication application, CurrentEmployeeAdapter employeeAdapter,
      Employee employeeConcerned, Date start )
  throws BaseIOException {
    super( application, REF );
    Employee employee = employeeConcerned;
    if ( employee == null && employeeAdapter != null ) {
      employee = employeeAdapter.getEmployee();
    }
    if ( employee == null ) {
      // Returning early leaves absenceImage null, so getGanttImage() then returns null.
      return;
    }
    Document document = getDocument( true );
    // The employee must be an EmployeeDocument; any other implementation fails with a
    // ClassCastException.
    document.setValue( "Employee", ( (EmployeeDocument)employee ).getDocument().createDocumentLink() );
    DateTime begin = start == null ? application.getLocalTime().today() : new DateTime( start );
    DateTime end = new DateTime( begin );
    // For example, a begin of 15 January gives an end of 15 April.
    end.add( Calendar.MONTH, 3 );
    ProjectWorkflowConfig config = application.getComponentOfType( ProjectWorkflowConfig.class );
    // The rows follow the absence types the workflow config lists.
    List<GanttRow> rows = listAbsences( config.getRelevantAbsences(), employee, begin, end, application );
    AbsenceGanttDialogModel model =
      new AbsenceGanttDialogModel( document, new SimpleGanttConfiguration(), rows, begin.getTime(), employee );
    model.setStart( begin.getTime() );
    model.setEnd( end.getTime() );
    setActionListener( new AbsenceGanttDialogController( application, model, this ) );
    // The vacation account always covers the current year, whatever period the chart shows.
    calculateDays( document, employee );
    absenceImage = new AbsenceImage( application.getComponentOfType( Projectile.class ), application, model, rows );
    absenceImage.drawGantt();
  }

  /**
   * One row per absence type (by name) for the employee over the period.
   */
  public static List<GanttRow> listAbsences( Collection<Value> absences, Employee employee, DateTime start, DateTime end,
      Application application ) {
    List<GanttRow> rows = new ArrayList<GanttRow>();
    for ( Value absence : absences ) {
      try {
        rows.add( new AbsenceGanttRow( employee, start.getTime(), end.getTime(), application,
          WorkingTimeType.forName( absence.stringValue() ) ) );
      } catch ( ClassNotFoundException ex ) {
        application.log( ex );
      }
    }
    return rows;
  }

  /**
   * Writes the vacation account of the current year into the document: the entitlement of the
   * year (YearlyEntitlement), the days left after the approved vacation (RemainingHolidays), the
   * days applied for (AppliedForHolidays) and what is left after those (FinalHolidays).
   */
  public static void calculateDays( Document document, Employee employee ) {
    DateTime now = document.getApplication().getLocalTime().now();
    DateTime begin = new DateTime( now );
    begin.set( Calendar.MONTH, Calendar.JANUARY );
    begin.set( Calendar.DAY_OF_MONTH, 1 );
    begin.setMidnight( false );
    DateTime end = new DateTime( now );
    end.set( Calendar.MONTH, Calendar.DECEMBER );
    end.set( Calendar.DAY_OF_MONTH, 31 );
    end.setMidnight( true );
    double entitlement = 0.0;
    try {
      for ( Object change : new de.norvovex.project.Employee( ( (EmployeeDocument)employee ).getDocument() )
          .calculateHoliday( end, true ) ) {
        // Only holiday changes booked on or after 1 January count, so entitlements from earlier
        // years stay out of the sum.
        if ( ( (Document)change ).dateValue( "BookingDate" ).compareTo( begin ) >= 0 ) {
          entitlement += ( (Document)change ).doubleValue( "Amount" );
        }
      }
    } catch ( DatastoreException | InvalidDateException ex ) {
      document.getApplication().log( ex );
    }
    double remaining = employee.calculateRemainingHoliday( end, false, false );
    double applied = 0.0;
    for ( WorkingTime vacation : employee.findAppliedForVacations( begin.getTime(), end.getTime() ).values() ) {
      // For example, two full days and one half day give 2.5.
      applied += vacation.getMode() == WorkingTimeMode.HALF_DAY ? 0.5 : 1.0;
    }
    document.setValue( "YearlyEntitlement", entitlement );
    document.setValue( "RemainingHolidays", remaining );
    document.setValue( "AppliedForHolidays", applied );
    // For example, 12 remaining minus 2.5 applied gives 9.5; the result goes negative when more is
    // applied for than is left.
    document.setValue( "FinalHolidays", remaining - applied );
  }

  /**
   * Marks in the document that the employee's absence application has (not) been started in its
   * workflow, and shows the view again.
   */
  public static void setAbsenceApplicationStarted( Document document, Employee employee, boolean started, View view ) {
    document.setValue( "AbsenceApplicationStarted", started );
    view.redisplay();
  }

  /**
   * Marks in the document that the removal of an absence has (not) been started in its workflow,
   * and shows the view again.
   */
  public static void setAbsenceDeletionStarted( Document document, Employee employee, boolean started, View view ) {
    document.setValue( "AbsenceDeletionStarted", started );
    view.redisplay();
  }

  @Override
  public GanttImage getGanttImage() {
    return absenceImage;
  }

  /**
   * This view has no log to show.
   */
  @Override
  public void showLog() {
  }

  /**
   * The view shows the chart's image file, so a new drawing is shown on the next display.
   */
  @Override
  public void updateImage() {
    redisplay();
  }

  /**
   * The vacation days the employee takes in the year of the date: the approved vacation of that
   * year, a half day counting 0.5 and every other day 1.
   */
  public static double findRemainingVacation( DateTime date, Employee employee, boolean unused ) {
    // These are the same year bounds as in calculateDays, but in the year of the given date.
    DateTime begin = new DateTime( date );
    begin.set( Calendar.MONTH, Calendar.JANUARY );
    begin.set( Calendar.DAY_OF_MONTH, 1 );
    begin.setMidnight( false );
    DateTime end = new DateTime( date );
    end.set( Calendar.MONTH, Calendar.DECEMBER );
    end.set( Calendar.DAY_OF_MONTH, 31 );
    end.setMidnight( true );
    double days = 0.0;
    for ( WorkingTime vacation : employee.findVacations( begin.getTime(), end.getTime() ).values() ) {
      days += vacation.getMode() == WorkingTimeMode.HALF_DAY ? 0.5 : 1.0;
    }
    return days;
  }
}
