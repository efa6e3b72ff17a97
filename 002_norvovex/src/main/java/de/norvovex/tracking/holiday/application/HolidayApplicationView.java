package de.norvovex.tracking.holiday.application;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.util.BaseIOException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.projectile.CurrentEmployeeAdapter;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;

/**
 * View for holiday applications
 */
public class HolidayApplicationView extends AbsenceApplicationView {

  /**
   * Creates a new instance of this class
   */
  public HolidayApplicationView(
  		WebBasedApplication application,
  		CurrentEmployeeAdapter employeeAdapter)
  throws BaseIOException {
  	// Both constructors just pass through to the absence view; the holiday-specific behaviour
  	// lives in the superclass setup.
  	super(application, employeeAdapter);
  }


  /**
   * Creates a new instance of this class
   */
  public HolidayApplicationView(
  		WebBasedApplication application,
  		CurrentEmployeeAdapter employeeAdapter,
  		Employee employeeConcerned)
  throws BaseIOException {
  	// The last argument is passed as null here.
  	super(application, employeeAdapter, employeeConcerned, null);
  }


}
