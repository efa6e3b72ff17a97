/*
 * Serves the mobile absence page. Each request first performs any pending add or remove action,
 * then fills the template context with the selectable absence types, the employee's holiday
 * amounts and the URL of a Gantt image of absences between the start and end fields. An action
 * reads its mode from the "action" parameter and its dates from "<mode>.from" and "<mode>.to",
 * then runs a chain of date checks; each check records a problem and returns false on failure.
 * After the checks pass, the view either starts an absence application workflow or removes the
 * absence from the employee directly. The view also acts as the presence access provider handed to
 * TimeRestrictions during the TimeTracker check.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseIOException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.workflow.base.AbstractAfterWorkflowStart;

import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EntityUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;
import de.norvovex.tracking.absence.application.AbsenceGanttDialogModel;
import de.norvovex.tracking.absence.application.AbsenceImage;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.PresenceAccessProvider;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeRestrictions;
import de.norvovex.tracking_2.config.TTScriptConfig;
import de.norvovex.workflow.workflows.AbsenceApplication;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Absence applications and view.
 */
public class AbsenceView extends MView
    implements PresenceAccessProvider {

  public AbsenceView( MServletApplication application ) {
    super( application );
  }
  
  
  @Override
  protected void init() {
    
    setTemplate( "absence" );
    // The caption is localized through application.name, like the "Days" unit and other labels in
    // this view.
    setCaption( application.name( "Absence application" ) );
    setName( "absence" );
    
  }
  
  
  @Override
  protected boolean fetchContext() {
    
    // Actions run before the context is filled, so the amounts and chart below already reflect an
    // absence just added or removed.
    if( has( "action" ) ) applyFor();
    
    // The TreeMap keeps types sorted by raw value, and the blank entry comes first as the default
    // choice; submitting it makes getWorkingTimeType return null, so applyFor reports "Please
    // enter absence type".
    Map<String, String> types = new TreeMap<String, String>();
    types.put( "", "" );
    for( Value absence : getAbsences() ) {
      String v = absence.stringValue();
      // Each label is localized under the Value.Presence key with the raw absence value as its
      // argument.
      types.put( v, new LocalizedString( "Value.Presence", v ).toString( application ) );
    }
    contextMap.put( "types", types );
    
    final Employee employee = new EmployeeDocument( application.getUserDocument() );
    
    fetchAmounts( employee );
    
    // A chart failure is shown as a problem and logged but does not abort the page, since
    // fetchContext still returns true.
    try {
      createImage( employee );
    } catch( BaseIOException e ) {
      addProblem( 0, "Chart", "NoImageData " + e.getMessage() );
      application.logError( "Cannot create Image:\n" + e );
    }

    return true;
    
  }
  
  
  /**
   * The same configured list feeds both the type choices and the chart rows, so the chart covers
   * the selectable types.
   */
  private Collection<Value> getAbsences() {
    ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
    return projectWorkflowConfig.getRelevantAbsences();
  }
  
  
  private void fetchAmounts( final Employee employee ) {

    // first, calculate amounts
    AbsenceApplicationView.calculateDays( document, employee );
    
    String timeUnit = " " + application.name( "Days" );
    
    // calculateDays has just written these fields into document; they are read back as strings
    // with the localized unit appended, e.g. "30" becomes "30 Days".
    contextMap.put( "total", document.stringValue( "YearlyEntitlement" ) + timeUnit );
    contextMap.put( "approved", document.stringValue( "RemainingHolidays" ) + timeUnit );
    contextMap.put( "applied", document.stringValue( "AppliedForHolidays" ) + timeUnit );
    contextMap.put( "delta", document.stringValue( "FinalHolidays" ) + timeUnit );
    
  }

  
  private void createImage( final Employee employee ) throws BaseIOException {

    // When a field yields no date, start defaults to now and end to one month later, and the
    // default is written back so the form shows the range actually drawn.
    DateTime start = new Value( get( "start", true, null ) ).dateTimeValue();
    DateTime end = new Value( get( "end", true, null ) ).dateTimeValue();

    if( start == null ) {
      start = application.getLocalTime().now();
      // set start date only field:
      setValue( "start", start.getDateString() );
    }
    if( end == null ) {
      end = application.getLocalTime().now();
      end.add( java.util.Calendar.MONTH, 1 );
      // set end date only field:
      setValue( "end", end.getDateString() );
    }

    AbsenceImage holidayImage = drawImage( start, end, employee );
    // register image file with the application
    long fileId = application.registerFile( holidayImage.getFile() );
    // The URL embeds the registry id and file name, e.g. id 42 and file abs.png give
    // ?file=$APPREG_42_abs.png, which is then rewritten by the application and prefixed with "m".
    String imageUrl = "?file=$APPREG_" + fileId + "_"
                  + holidayImage.getFile().getName();
    imageUrl = "m" + application.rewrite( imageUrl );
    // write image url to context map
    contextMap.put( "image", imageUrl );
    
  }

  
  // draws the absence gantt chart into an image
  private AbsenceImage drawImage( DateTime start, DateTime end, Employee employee )
  throws BaseIOException {
    
    // Rows are built for the configured absence types and limited to the start..end range.
    List<GanttRow> rows = AbsenceApplicationView.listAbsences( getAbsences(), employee, start, end, application );
    AbsenceGanttDialogModel model = new AbsenceGanttDialogModel(
        document, 
        new SimpleGanttConfiguration(),
        rows,
        application.getLocalTime().today().getTime(),
        employee );
    // The model's range matches the rows' range; width 600 and line height 18 are fixed for the
    // mobile layout.
    model.setStart( start.getTime() );
    model.setEnd( end.getTime() );
    model.setWidth( 600 );
    model.setLineHeight( 18 );

    // drawGantt must run before the caller reads getFile, because the file is registered right
    // after this returns.
    AbsenceImage holidayImage = new AbsenceImage( getProjectile(), application, model, rows );
    holidayImage.drawGantt();
    
    return holidayImage;
    
  }
  
  
  private void applyFor() {
    
    clearProblems();
    
    // The action value doubles as a field prefix: "apply" reads apply.from and apply.to, while
    // "remove" reads remove.from and remove.to and deletes; any mode other than "remove" is
    // treated as an add.
    String mode = get( "action" );
    boolean delete = "remove".equals( mode );
    String from = get( mode + ".from" );
    String to = get( mode + ".to" );
    String type = get( "type" );
    String note = get( "note" );
    
    // dateValue takes only the date part, so the range is whole days.
    DateTime start = new Value( from ).dateValue();
    DateTime end = new Value( to ).dateValue();
    // The type is checked first; only with a known type are the dates validated, so a missing type
    // yields a single problem and no date messages.
    WorkingTimeType wtType = getWorkingTimeType( type );
    if( wtType != null ) {
      if( checkDates( start, end, delete ) ) {
        if( delete ) {
          applyRemove( start, end, wtType );
        } else {
          applyAdd( start, end, wtType, note );
        }
      }
    } else {
      addProblem( 0, "Holiday", "Please enter absence type" );
    }
    
  }
  

  /**
   * Apply for an absence.
   */
  private void applyAdd( DateTime start, DateTime end, WorkingTimeType type, String note ) {

    boolean ok = false;

    // The add proceeds only when the special vacation limit holds and the overlap and delegation
    // helpers allow it.
    if( checkVacationLimit( start, end, type ) && checkExistingAbsences( start, end ) ) {
      if( isDelegationNeeded( start, end ) ) {
        if( isDelegationAvailiable( start, end ) ) {
          ok = true;
        }
      } else {
        ok = true;
      }
    }
    
    if( ok ) {
      addAbsence( start, end, type, note );
    }
    
  }
  

  private void applyRemove( DateTime start, DateTime end, WorkingTimeType type ) {
    
    removeAbsence( start, end, type );
    
  }
  
  
  private void addAbsence( DateTime start, DateTime end, WorkingTimeType type, String note ) {
    
    // The absence is not written here: AbsenceApplication.start launches the approval workflow
    // with the range, type and note, and the callback does nothing after start.
    final Employee employee = new EmployeeDocument( application.getUserDocument() );
    AbsenceApplication.start(application,
        start.getTime(),
        end.getTime(),
        employee,
        type,
        note,
        null,
        null, null, false, null, new AbstractAfterWorkflowStart(application, document) {
      @Override
      public void wasStarted() {}
    });
    
    // The apply.* range, note and type are cleared after starting, so the form comes back empty.
    removeValues( "apply." );
    removeValue( "note", "type" );

  }
  
  
  private void removeAbsence( DateTime start, DateTime end, WorkingTimeType type ) {
    
    // Removal bypasses the workflow and deletes directly from the employee; fields are cleared
    // only on success, so a failed removal keeps the entered range.
    final Employee employee = new EmployeeDocument( application.getUserDocument() );
    try {
      employee.removeAbsence( start.getTime(), end.getTime(), type );
      removeValues( "remove." );
      removeValue( "note", "type" );
    } catch( BsmException e ) {
      addProblem( 0, "Could not remove Absence." );
      application.logError( "Could not remove Absence:\n" + e );
    }
    
  }
  
  
  private WorkingTimeType getWorkingTimeType( String type ) {
    // Empty input and names that forName cannot resolve both give null, which applyFor reports as
    // a missing type.
    if( !J.isEmpty( type ) ) {
      try {
        return WorkingTimeType.forName( type );
      } catch( ClassNotFoundException e ) {
        return null;
      }
    } else {
      return null;
    }
  }

  
  private boolean checkDates( DateTime start, DateTime end, boolean delete ) {
    
    // A missing date or a start after end fails without a message. The remaining checks run in
    // order and stop at the first failure, so at most one level 0 problem comes from them.
    if( start == null || end == null ) return false;

    if( start.getTime().after( end.getTime() ) ) {
      // some application types are able to define the end before start
      // this has no reason here
      return false;
    }
    
    if( !checkFutureLimit( end ) ) return false;
    
    final EmployeeDocument employee = new EmployeeDocument( application.getUserDocument() );
    if( !checkEmployeeRestrictions( start, delete, employee ) ) return false;
    if( !checkTimeTrackerRestrictions( start, delete, employee ) ) return false;
    if( !checkWorkingInIntervall( start, end, employee ) ) return false;
    
    // A start before today is only a level 1 notice and still returns true, so past applications
    // go through with a warning.
    if( start.compare( application.getLocalTime().today() ) < 0 ) {
      addProblem( 1, "Holiday", "Start of holiday application begin in the past" );
    }
    
    return true;
    
  }

  
  private boolean checkFutureLimit( DateTime end ) {
    
    // A futureLimit of zero or less disables the check; with a limit of 2, any end more than two
    // years after today is rejected.
    int futureLimit = getProjectile().getProjectileDefault().getFutureLimit();
    if( futureLimit > 0 ) {
      DateTime limit = application.getLocalTime().today();
      limit.add( java.util.Calendar.YEAR, futureLimit );
      if( end.compare( limit ) > 0 ) {
        addProblem( 0, "Holiday", "Absence is too far in the future" );
        return false;
      }
    }
    
    return true;
    
  }

  /**
   * Some employees have a limit: there is a date before the time recording
   * may not be edited.
   */
  private boolean checkEmployeeRestrictions( DateTime start, boolean delete, final EmployeeDocument employee ) {
    
    // The tracking restriction and then the last holiday booking date act as lower bounds for
    // start; a start before either fails with a message naming that date, worded for delete or
    // add.
    final DateTime employeeRestrictionDate = new DateTime(employee.getTrackingRestriction());
    if(employeeRestrictionDate != null) {
      if (start.compare(employeeRestrictionDate) < 0) {
        LocalizedString message = new LocalizedString("Holiday",
            delete ? "Deleting holiday before restriction as set in employee ($0) is not allowed"
                   : "Holiday before restriction as set in employee ($0) is not allowed",
              employeeRestrictionDate.getDateString());
        addProblem(0, message);
        return false;
      }
    }
    final DateTime bookingDate = new DateTime(employee.getLastHolidayBookingDate());
    if(bookingDate != null) {
      if (start.compare(bookingDate) < 0) {
        LocalizedString message = new LocalizedString("Holiday",
            delete ? "Deleting holiday before last booking date as set in employee ($0) is not allowed"
                   : "Holiday before last booking date as set in employee ($0) is not allowed",
              bookingDate.getDateString());
        addProblem(0, message);
        return false;
      }
    }
    
    return true;
    
  }

  
  /**
   * Check TimeTracker restrictions.
   */
  private boolean checkTimeTrackerRestrictions(DateTime start, boolean delete, final EmployeeDocument employee) {
    
    // This view is passed as the PresenceAccessProvider, so TimeRestrictions can query
    // getPresenceAccess and checkAllowTrackingOfPresence below.
    TTScriptConfig ttScriptConfig = application.getComponentOfType(TTScriptConfig.class);
    TimeRestrictions timeRestrictions = null;
    try {
      timeRestrictions = new TimeRestrictions(application, employee.getDocument(), null, this, ttScriptConfig);
    } catch(Exception e) {
      /* do nothing */
    }
    // The holiday is modeled as a presence period on the start day only, with that day's planned
    // work time as its amount, so only the start date is tested against the restrictions.
    final double workTimeOnDay = employee.findPlannedWorkingTime(getProjectile(),
                                                                 start.getTime(),
                                                                 ComputationCache.getInstance(application),
                                                                 Employee.FindContract.ONLY_SUITABLE,
                                                                 null );
    final DependentTimePeriod period = new DependentTimePeriod(start, null, null, new Double(workTimeOnDay),
                                                         TTType.PRESENCE, WorkingTimeType.HOLIDAY.toString(),
                                                         null, null, null, null, null, null, null,
                                                         null, null, null, null, null, null, null, null, null,
                                                         (byte)2,
                                                         null, null, false, null);
    // Any nonzero result from isDeleteAble or isAddAble counts as not permitted.
    byte ok = delete ? timeRestrictions.isDeleteAble(period) : timeRestrictions.isAddAble(period);
    if(ok != 0) {
      addProblem(0, "Holiday", delete ? 
          "Configuration of TimeTracker does not permit deleting of holiday that far back into the past" 
          : "Configuration of TimeTracker does not permit modification of holiday that far back into the past");
      return false;
    }
    
    return true;
    
  }

  
  /**
   * Check if the employee is working at least a little bit in the given
   * time frame, taking contracts into account.
   */
  private boolean checkWorkingInIntervall( DateTime start, DateTime end, Employee employee ) {
    
    // Abort mode stops scanning at the first day with planned time, so a single working day
    // anywhere in the range is enough.
    double estimatedWorkTime = getEstimatedWorkTime( start, end, employee, true );
    if( estimatedWorkTime <= 0.0 ) {
      addProblem( 0, "Holiday", "Employee is no longer working in given time frame, absence application can therefore not be started" );
      return false;
    }
    
    return true;
    
  }
  
  
  /**
   * @param abort true: return at first day that yields estimated work time
   * greater than zero.
   */
  private double getEstimatedWorkTime( DateTime start, DateTime end, Employee employee, boolean abort ) {

    // Sums planned working time over each date DateUtils.dates yields for start..end, using only
    // suitable contracts; the computation cache and a per-call projects cache are shared across
    // days. With abort and days planned at 0, 0 and 8 hours, the loop stops on the third day and
    // returns 8.
    double estimatedWorkTime = 0.0;
    final ComputationCache computationCache = ComputationCache.getInstance(EntityUtils.getApplication(employee));
    final SortedMap<DateTime, Document> projectsCache = new TreeMap<>();
    for( Date current : DateUtils.dates( start.getTime(), end.getTime() ) ) {
      final double daysWorkTime = employee.findPlannedWorkingTime(getProjectile(), current,
                                                                 computationCache,
                                                                 Employee.FindContract.ONLY_SUITABLE,
                                                                 projectsCache );
      estimatedWorkTime += daysWorkTime;
      if( abort && estimatedWorkTime > 0.0 ) break;
    }
    
    return estimatedWorkTime;
    
  }
  
  
  private boolean checkVacationLimit( DateTime start, DateTime end, WorkingTimeType type ) {
    
    // Only special vacation types whose calendar defines a limit are counted; every other type
    // passes.
    if( !WorkingTimeType.isSpecialVacation( type ) ) return true;
    
    final Employee employee = new EmployeeDocument( application.getUserDocument() );
    Calendar calendar = employee.getCalendar();
    Double limit = calendar.getVacationLimit( type );
    if( limit == null ) return true;
    final ComputationCache computationCache = ComputationCache.getInstance(application);
    
    double vacationSum = 0.0;
    double hoursPerDay = calendar.getWorkingHoursDay();
    
    // first: enlist current existing absences:
    final DateTime startOfYear = new DateTime( start.get( java.util.Calendar.YEAR ), 0, 1 );
    final DateTime endOfYear = new DateTime( end.get( java.util.Calendar.YEAR ), 11, 31 );
    final DateList<Double> absences = employee.findWorkingTimesInDays(getProjectile(), startOfYear.getTime(), endOfYear.getTime(), type.getName() );
    for( Date key: absences.keySet() ) {
      // Booked days inside start..end are skipped so that days being applied for are not counted
      // twice; the second loop counts them from the plan instead.
      if( key.before( start.getTime() ) || key.after( end.getTime() ) ) {
        final Double day = absences.get( key );
        if( day != null )
          vacationSum += day;
      }
    }
    
    // second: add applicated holidays:
    for (Date current : DateUtils.dates(start.getTime(), end.getTime())) {
      final double planned = employee.findPlannedWorkingTime(getProjectile(), current,
                                                       computationCache,
                                                       Employee.FindContract.ONLY_SUITABLE, null );
      if (planned > 0.0) {
        // Each planned day is rounded to the nearest half day of calendar hours and capped at one.
        // With 8 hours per day, 4 hours gives round(1.0)/2 = 0.5, 6 hours gives round(1.5)/2 =
        // 1.0, and 10 hours gives 1.5, which is capped to 1.
        vacationSum += Math.min(1, Math.round(planned * 2 / hoursPerDay) / 2.0); // e.g. 2.5 => 1
      }
    }
    
    // was limit exceeded?
    return vacationSum - limit <= 0;
    
  }
  
  
  private boolean checkExistingAbsences( DateTime start, DateTime end ) {
    // TODO implement
    return true;
  }

  
  private boolean isDelegationNeeded( DateTime start, DateTime end ) {
    // TODO implement
    return false;
  }


  private boolean isDelegationAvailiable( DateTime start, DateTime end ) {
    // TODO implement
    return true;
  }
    
  
  @Override
  protected boolean beforeClose() {
    return true;
  }

  
  @Override
  protected boolean beforeSave() {
    return false;
  }

  
  @Override
  protected void storeValues() {

    // These are exactly the fields read by createImage and applyFor, including both prefixed range
    // pairs.
    storeValues( new String[] { 
        "start", "end", "type", "note",
        "apply.from", "apply.to",
        "remove.from", "remove.to" } );
    
  }

  
  @Override
  public int getPresenceAccess() {
    // checkTimeTrackerRestrictions hands this view to TimeRestrictions, which can read this access
    // level.
    return 9;
  }

  
  @Override
  public boolean checkAllowTrackingOfPresence(String name) {
    // Every presence name is allowed for tracking.
    return true;
  }

  
}
