package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.projectile.CurrentEmployeeAdapter;

import java.util.Calendar;

/**
 * The view in which an employee applies for absences.
 */
public class AbsenceApplicationView extends View implements ApplicationComponent {

  public AbsenceApplicationView( WebBasedApplication application, CurrentEmployeeAdapter employeeAdapter ) {
    super( application );
  }

  /**
   * The vacation days the employee takes in the year of the date: the approved vacation of that
   * year, a half day counting 0.5 and every other day 1.
   */
  public static double findRemainingVacation( DateTime date, Employee employee, boolean unused ) {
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
