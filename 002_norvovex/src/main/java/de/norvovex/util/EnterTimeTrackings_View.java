/*
 * Builds an editable grid that books job time for several employees at once. Each employee gets a
 * job column and an hours column, and each day from begin to end gets one row. The constructor
 * collects the employees, including members of the selected units, and takes the date range from
 * the first tracker it can open. It then calls install, which rebuilds the document and components
 * from the cached per-employee time trackers. The buttons' actions go through applyData, which
 * reads the Jobs_x_y and Times_x_y values and writes job periods into those trackers; Save then
 * persists each tracker and Reload drops the cache.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimePeriods;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * This is a view that will display a grid consisting of time trackings possible for multiple users.
 * Jobs are spread over several days and one line exists for each day.
 */
public class EnterTimeTrackings_View extends BasicView implements TimeTrackerConstants {

  /**
   * Employee links, one column group each in list order; addUnit appends unit managers and members
   * to this same list, so index i is also the x used in the cell names.
   */
  protected ValueList employees;


  /**
   * First day row of the grid and the starting point of every day loop.
   */
  protected DateTime begin;


  /**
   * Last day row, included in every day loop (compare <= 0); the constructor replaces the
   * document's End with the last day of the first tracker found.
   */
  protected DateTime end;

  /** The time trackers per employee link. */
  private Hashtable timeTracker;
  /** Number of employee columns between two date columns */
  private int employeesBetweenDateColumns;

  /** The standard start time for a new time period */
  protected DateTime defaultStart;

  /**
   * Entries of the Presence collection; a Jobs cell value found here is treated as a presence, so
   * it never continues a job run in applyData and is skipped by isNext.
   */
  protected ValueList presences;

  /**
   * Pseudo job appended to every employee's job dropdown; applyData compares cell values with its
   * toString() to end a running job, and isNext searches for it to decide whether a run starts.
   */
  protected DocumentLink stopLink;

  /** We cut the caption length so that we can display a lot of tasks */
  protected int captionLength = 50;

  /**
   * Create a new view
   * @param document
   * @exception Exception
   */
  public EnterTimeTrackings_View( Document document )
  throws Exception {
    super( document.getApplication() );

    setName( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) );
    setCaption( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) );

    stopLink = new DocumentLink( "Default", "Dummy", new Value( "End Run" ) );
    stopLink.setCaption( application.getCaption( "EnterTimeTrackingsView", "End Run" ) );

    redisplay();

    timeTracker = new Hashtable();

    // Every sixth employee is preceded by a fresh pair of weekday and date label columns, so the
    // dates stay next to the cells on wide grids.
    employeesBetweenDateColumns = 6;

    this.employees = document.collectionValue( "Employees" );
    this.begin = document.dateTimeValue( "Begin" );
    this.end = document.dateTimeValue( "End" );

    // Load employees of units
    ValueList units = document.collectionValue( "Units" );
    // Unit members are added before any tracker is looked up, so they get columns and trackers
    // like directly chosen employees.
    for (int i = 0; i < units.size(); i++) {
      addUnit (units.get(i).documentLinkValue() );
    }

    // Take default start time and period end from the first available time tracker
    TimeTrackerBase tt = null;
    // Stops at the first employee whose tracker opens; getTimeTracker caches every tracker built
    // here, and these are built while end still holds the document's End.
    for (int i = 0; tt == null && i < employees.size(); i++) {
      tt = getTimeTracker(employees.get( i ).documentLinkValue() );
    }
    // When no tracker opens, defaultStart stays null and end keeps the document's End.
    if (tt != null) {
      defaultStart = tt.getDefaultStartTime();
      // The grid ends on the tracker's last day, start day plus dayCount - 1; for example, a 7-day
      // tracker starting on a Monday ends on the following Sunday.
      end = new DateTime (tt.getStartDay() );
      end.add( Calendar.DATE, tt.getDayCount() - 1 );
    }

    // Load presence types
    this.presences = application.getCollectionManager().getCollection("Presence");

    // install needs employees, begin, end and presences, which are all set above.
    install();
    redisplay();

  }

  /**
   * Rebuilds the whole grid from the cached trackers, so every Jobs_x_y and Times_x_y value is
   * recreated from tracker data and the action listener is set again. Because a new empty document
   * is installed, Preview and Save must run applyData before calling this, or the entered values
   * are lost.
   */
  protected void install() {
    setDocument( new DocumentImpl( application ) );

    clear();

    setName( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) );
    setCaption( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings" ) );

    redisplay();


    // Used only to get the weekday names for the date labels.
    Projectile projectile = application.getComponentOfType( Projectile.class );

    ViewComponent c = null;

    {
      int y = 0;
      int x = 0;
      // Top button row 0 holds Preview, Reset, Save and Close, each two columns wide at x 0, 2, 4
      // and 6; the same four buttons are repeated below the last day row.
      c = createViewComponent( (byte) 2, "Button_Preview", x, y, 2, 1 );
      ( ( LabelComponent ) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Preview" ) );
      ( ( ButtonComponent ) c ).setOnAction( "actionEvent:Preview" );

      x = 2;
      c = createViewComponent( (byte) 2, "Button_Reset", x, y, 2, 1 );
      ( ( LabelComponent ) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Reset" ) );
      ( ( ButtonComponent ) c ).setOnAction( "actionEvent:Reload" );

      x = x + 2;
      c = createViewComponent( (byte) 2, "Button_Save", x, y, 2, 1 );
      ( ( LabelComponent ) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Save" ) );
      ( ( ButtonComponent ) c ).setOnAction( "actionEvent:Save" );

      x = x + 2;
      c = createViewComponent( (byte) 2, "Button_Cancel", x, y, 2, 1 );
      ( ( LabelComponent ) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Close" ) );
      ( ( ButtonComponent ) c ).setOnAction( "actionEvent:Cancel" );
    }

    // absX is the running screen column. Employee 0 gets date labels in columns 0 and 1, a blank
    // spacer in 2, its job column in 3 and hours in 4. Each later employee adds three columns
    // (spacer 5, job 6, hours 7, and so on). Employee 6 first gets new date labels in 21 and 22,
    // then its job column in 24.
    int absX = 0;
    for (int i = 0; i < employees.size(); i++) {

      // Together with the absX++ after each employee, this gives each employee a spacer, a job
      // column and an hours column.
      if (i != 0) { absX += 2; }

      if (i % employeesBetweenDateColumns == 0) {
        int y = 1;

        // Date headers
        for (DateTime day = new DateTime( begin ); day.compare( end ) <= 0; day.add (Calendar.DATE, 1)) {
          int absY = y+1;

          // Saturday and Sunday labels are drawn in red.
          boolean weekend = false;
          if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            weekend = true;
          if (day.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY)
            weekend = true;

          // The weekday caption is cut to its first two characters.
          c = createViewComponent( (byte) 1, "Day_Label_" + absX + "_" + absY, absX, absY, 1, 1 );
          ( (LabelComponent) c ).setCaption( application.getCaption( "Document", projectile.getWeekDay( day ) ).substring( 0, 2 ) + " " );
          if (weekend)
            c.setForegroundColor( 0x00FF0000 );
          c = createViewComponent( (byte) 1, "Date_Label1_" + (absX+1) + "_" + absY, absX+1, absY, 1, 1 );
          ( (LabelComponent) c ).setCaption( day.getDateString() );
          if (weekend)
            c.setForegroundColor( 0x00FF0000 );
          y++;
        }
        absX += 3;

      }
      // x is the employee index used in cell names, unlike the screen column absX.
      int x = i;

      DocumentLink employee = employees.get( i ).documentLinkValue();

      // Label containing employee
      c = createViewComponent( (byte) 1, "Employee_Label_" + i, absX, 1, 1, 1 );
      ( (LabelComponent) c ).setCaption( application.getCaption( employee, false ) );

      c = createViewComponent( (byte) 1, "Employee_Label1_" + i, absX - 1, 1, 1, 1 );
      ( (LabelComponent) c ).setCaption( " " );

      // Returns the cached tracker, so all employees share the trackers built in the constructor
      // or by earlier installs.
      TimeTrackerBase tt = getTimeTracker( employee );

      // Ops, no time tracker!?!
      if (tt == null) {

        application.log( 1, "could not open timetracker for " + employee );

        // Advances the column just as a loaded employee does, while this employee gets no day
        // cells.
        absX++;

        // Display ValueList if everything is ok
      } else {
        // Put all jobs into one "special" list in the collection cache
        ValueList jobsForEmployee = new ValueListImpl( application );
        // A failed key lookup is only logged, and the collection name then ends in null.
        String employeeKey = null;
        try {
          employeeKey = Links.getFirstKey( application, employee );
        } catch (DataNotFoundException ex1) {
          application.log(  ex1 );
        }
        // One job collection per employee, registered with the collection manager, so each Jobs
        // dropdown lists only that employee's jobs.
        String collectionName = "JobsForEmployee_" + employeeKey;
        for (int jobIndex = 0; jobIndex < tt.jobCount(); jobIndex++) {
          DocumentLink jobLink = new DocumentLink( tt.getJob( jobIndex ) );
          String caption = application.getCaption( jobLink, false );
          // Job captions are cut to captionLength characters with a trailing "...".
          caption = StringUtils.cutToFit( caption, captionLength, StringUtils.CUT_END, "..." );
          jobLink.setCaption( caption );
          jobsForEmployee.add( new Value( jobLink ) );
        }
        // The End Run entry is always the last item in each employee's list.
        jobsForEmployee.add( new Value( stopLink ) );
        application.getCollectionManager().setCollection( collectionName, jobsForEmployee );

        // y is the 1-based day row; y - 1 is the day index passed to the tracker here.
        int y = 1;

        for (DateTime day = new DateTime( begin ); day.compare( end ) <= 0; day.add (Calendar.DATE, 1)) {
          int absY = y+1;

          // There are three cases per day. With no job data yet, entry may be possible. With
          // exactly one of job periods or unfixed job time, the job is shown. With both, the cell
          // is locked with a notice.
          if (isDayEmpty(tt, y - 1)) {
            // No entries yet.

            double workTimeOnDay = 0;
            // The estimated working time decides whether the day is bookable; when access is
            // denied it stays 0 and the day gets no entry fields.
            try {
              employee.setAccessControl( false );
              Employee e = new Employee( application.getDocument( employee ) );
              workTimeOnDay = e.getEstimatedWorkingTime( day );
            } catch (DatastoreException ex) {
              application.log( ex );
            } catch (AccessException ex) {
              // no access: the work time stays zero
            }

            // Create a dropdown for jobs
            boolean allowAdd = false;
            // A day is editable only if the employee is expected to work and the tracker holds no
            // period of any kind on it.
            if (workTimeOnDay > 0) {
              DependentTimePeriod period = getJobEntry( tt, y - 1 );
              if (period != null) {
                allowAdd = false;
              } else {
                allowAdd = true;
              }
            }

            if (allowAdd) {

              // Jobs_ dropdown with the employee's jobs
              try {
                // The field holds a document link, matching the job collection. A
                // DuplicateValueException means the field survives from an earlier install and
                // keeps its user value.
                document.addValue( "Jobs_" + x + "_" + y, new Value( Value.TYPE_DOCUMENT_LINK ), false );
              } catch (DuplicateValueException ex1) {
                // value already exists
              }
              document.setProperty( "Jobs_" + x + "_" + y, "Collection", new Value( collectionName ) );
              document.setProperty( "Jobs_" + x + "_" + y, "CaptionsCategory", new Value( "EnterTimeTrackingsView" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowPaste", new Value( "0" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowRemove", new Value( "0" ) );
              c = createViewComponent( (byte) 3, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
              ( ( FieldComponent ) c ).setTextColumns( 10 );

              // The hours field is preset to the estimated working time only when it is first
              // created; on a duplicate the existing value is kept.
              try {
                document.addValue( "Times_" + x + "_" + y, new Value( Value.TYPE_DOUBLE ), false );
                double preset = 0;
                try {
                  preset = new Employee(tt.getEmployee() ).getEstimatedWorkingTime( day );
                } catch (DatastoreException ex) {
                  application.handleException( ex );
                }
                document.setValue( "Times_" + x + "_" + y, new Value( preset ) );
              } catch (DuplicateValueException ex2) {

              }
              c = createViewComponent( (byte) 3, "Times_" + x + "_" + y, absX + 1, absY, 1, 1 );
              ( (FieldComponent) c ).setTextColumns( 5 );
            } else {
              // When another period exists on the day, its name and hours are shown read-only and
              // grey, with the Jobs field bound to the Presence collection.
              DependentTimePeriod period = getJobEntry( tt, y - 1 );
              if (period != null) {
                String name = period.getName();
                double duration = period.getHours();
                try {
                  document.addValue( "Jobs_" + x + "_" + y, new Value( name ), false );
                } catch (DuplicateValueException ex1) {
                  // value already exists
                }
                document.setProperty( "Jobs_" + x + "_" + y, "Collection", new Value( "Presence" ) );
                document.setProperty( "Jobs_" + x + "_" + y, "CaptionsCategory", new Value( "TrackEmployeePresencesView" ) );
                c = createViewComponent( (byte) 3, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
                document.setProperty( "Jobs_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0x00DEDEDE );
                try {
                  document.addValue( "Times_" + x + "_" + y, new Value( Value.TYPE_DOUBLE ), false );
                } catch (DuplicateValueException ex2) {

                }
                document.setValue( "Times_" + x + "_" + y, new Value( duration ) );
                c = createViewComponent( (byte) 3, "Times_" + x + "_" + y, absX + 1, absY, 1, 1 );
                ( (FieldComponent) c ).setTextColumns( 5 );
                document.setProperty( "Times_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0x00DEDEDE );
              } else {
                // Nothing to enter on this day: show an empty grey label
                c = createViewComponent( (byte) 1, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
                c.setBackgroundColor( 0x00DEDEDE );
              }
            }
          } else if (timeWasSpentOnDay( tt, y - 1 )) {
            // The day's first period is shown as a Job link with a caption cut like the dropdown
            // entries; if getJobEntry finds no period, the cell gets no components.
            DependentTimePeriod period = getJobEntry( tt, y - 1 );
            if (period != null) {
              String name = (period).getName();
              DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( name ) );
              String caption = application.getCaption( jobLink, false );
              caption = StringUtils.cutToFit( caption, captionLength, StringUtils.CUT_END, "..." );
              jobLink.setCaption( caption );

              double duration = period.getHours();
              try {
                // The job value is written only when the field is new, while the hours below are
                // always reset to the tracker's duration.
                document.addValue( "Jobs_" + x + "_" + y, new Value( Value.TYPE_DOCUMENT_LINK ), false );
                document.setValue( "Jobs_" + x + "_" + y, new Value( jobLink ) );
              } catch (DuplicateValueException ex1) {
                // value already exists
              }
              document.setProperty( "Jobs_" + x + "_" + y, "Collection", new Value( collectionName ) );
              document.setProperty( "Jobs_" + x + "_" + y, "CaptionsCategory", new Value( "EnterTimeTrackingsView" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowPaste", new Value( "0" ) );
              document.setProperty( "Jobs_" + x + "_" + y, "ShowRemove", new Value( "0" ) );
              c = createViewComponent( (byte) 3, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );

              if (tt.isDeleteAble( period ) != 0) {
                document.setProperty( "Jobs_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0x00DEDEDE );
              }

              try {
                document.addValue( "Times_" + x + "_" + y, new Value( Value.TYPE_DOUBLE ), false );
              } catch (DuplicateValueException ex2) {

              }
              document.setValue( "Times_" + x + "_" + y, new Value( duration ) );
              c = createViewComponent( (byte) 3, "Times_" + x + "_" + y, absX + 1, absY, 1, 1 );
              ( (FieldComponent) c ).setTextColumns( 5 );
              if (tt.isDeleteAble( period ) == 0) {
                document.setProperty( "Times_" + x + "_" + y, "Enabled", new Value( false ) );
                c.setBackgroundColor( 0x00DEDEDE );
              }
            }

          } else {
            // Days holding both job periods and unfixed job time cannot be edited here and show a
            // grey notice instead.
            c = createViewComponent( (byte) 1, "Jobs_" + x + "_" + y, absX, absY, 1, 1 );
            ( ( LabelComponent ) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "On this day something else was tracked" ) );
            c.setBackgroundColor( 0x00DEDEDE );
          }

          y++;
        }

        // Leaves absX on the hours column; the next employee's absX += 2 then skips past it and
        // the spacer.
        absX++;

      } // else display values
    }

    // Add buttons also to the end of the document (in case of very long documents)

    int maxRow = (int) begin.daysTill( end );
    // The second button row is placed relative to the number of days between begin and end, so it
    // sits below the day rows.
    c = createViewComponent( (byte) 2, "Button_Preview1", 0, maxRow+4, 2, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Preview" ) );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:Preview" );

    c = createViewComponent( (byte) 2, "Button_Reset1", 2, maxRow+4, 2, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Reset" ) );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:Reload" );

    c = createViewComponent( (byte) 2, "Button_Save1", 4, maxRow+4, 2, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Save" ) );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:Save" );

    c = createViewComponent( (byte) 2, "Button_Cancel1", 6, maxRow+4, 2, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "TrackEmployeePresencesView", "Close" ) );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:Cancel" );


    // Preview writes the entered values into the trackers and redraws from them without saving.
    // Save also persists each tracker. Reload discards the cached trackers, and Cancel closes the
    // view.
    setActionListener(
      new ExtendedActionListener() {
        public void actionPerformed( java.awt.event.ActionEvent e )
        throws Exception {
          if (e.getActionCommand().equals( "Preview" )) {

            // applyData has to come before install, which replaces the document holding the
            // entered values.
            applyData();

            install();
            redisplay();
          } else if (e.getActionCommand().equals( "Save" )) {

            applyData();

            for (int i = 0; i < employees.size(); i++) {
              DocumentLink employee = employees.get( i ).documentLinkValue();

              TimeTrackerBase tt = getTimeTracker( employee );
              // Employees without a tracker are skipped.
              if (tt != null)
                tt.save( false );
            }

            install();
            redisplay();

          } else if (e.getActionCommand().equals( "Reload" )) {
            // Dropping the cache discards values applied by Preview but not saved; getTimeTracker
            // builds new trackers during install.
            timeTracker = new Hashtable();
            install();
            redisplay();
          } else if (e.getActionCommand().equals( "Cancel" )) {
            // Closes the view that raised the event.
            application.close( ( View ) e.getSource() );
          }
        }
      }
    );
  }

  /**
   * Decides whether a job chosen in row y of employee x starts a run. Later rows up to end are
   * scanned; rows with no value or a presence value are skipped, and the first other value
   * decides. The result is true only if that value equals searchValue. For example, a job on
   * Monday, an empty Tuesday and End Run on Wednesday give true, while a job on Monday and another
   * job on Tuesday give false.
   */
  private boolean isNext( String startValue, String searchValue, int x, int y, DateTime day, TimeTrackerBase tt ) {
    boolean wasPreset = false;
    if (timeWasSpentOnDay( tt, y - 1 ))
      wasPreset = true;

    // Copies day so the caller's loop variable is not advanced.
    day = new DateTime( day );
    day.add( Calendar.DATE, 1 );
    y++;

    while (day.compare( end ) <= 0) {

      if (document.hasValue( "Jobs_" + x + "_" + y )) {
        String value = document.stringValue( "Jobs_" + x + "_" + y );
        if (value != null && !presences.contains( new Value(value)) ) {
          // the user has decided - and it was not a presence status

          if (value.equals( searchValue ))
            return true;
          else {

            // if this time was preset or we hit another job start point
            // consider this as the end, then we can not be a successor
            if (wasPreset) {
              return false;
            }

            if (value.endsWith( "End" ))
              return false;

            if (startValue.equals( value )) {
              return false;
            }

            // hit some other value
            return false;

          }
        }
      }

      y++;
      day.add( Calendar.DATE,  1 );
    }

    return false;
  }

  /**
   * Writes the grid back into the trackers employee by employee, walking the day rows in order and
   * carrying jobRun and jobKey from row to row. A job cell with hours above 0 books that job and
   * starts a run if isNext finds End Run ahead. While a run is active, empty or unparseable
   * non-presence cells book the same job with their own hours, and the End Run row books it once
   * more and ends the run. For example, Mon job A 8h, Tue empty with 8h and Wed End Run with 4h
   * book A for 8, 8 and 4 hours.
   */
  private void applyData() {

    // employees can be treated separately, since they are not interdependent

    for (int i = 0; i < employees.size(); i++) {
      int x = i;

      DocumentLink employee = employees.get( i ).documentLinkValue();

      TimeTrackerBase tt = getTimeTracker( employee );

      // Ops, no time tracker!?!
      if (tt != null) {

        // are we running with this job?
        boolean jobRun = false;

        // Holds the last booked job's key and is kept across rows so a run can continue.
        String jobKey = null;


        // Iterate through all lines and save the time tracking manually to the time tracker
        int y = 1;
        for (DateTime day = new DateTime( begin ); day.compare( end ) <= 0; day.add (Calendar.DATE, 1)) {

          // Put all set values into a time tracking and save that
          // if data is existing
          if ( document.hasValue( "Jobs_" + x + "_" + y ) ) {
            String value = document.stringValue( "Jobs_" + x + "_" + y );

            // link stays null when the value does not parse as a document link; such values can
            // only continue a run.
            DocumentLink link = null;
            try {
              link = new DocumentLink(document.stringValue("Jobs_" + x + "_" + y));

              if (!link.getType().equals("Job")) {
                // A presence status -> ignore!
              }
            } catch (MalformedDocumentLinkException ex) {
              // not a link; we expect a job link
              if (presences.contains( new Value(value) )) {
                // We just ignore that - clear for this day!
                link = null;
              }
            }

            // Missing hours count as 0, which stops a newly selected job from being booked but
            // still books 0 hours inside a running job.
            double duration = 0;
            if (document.hasValue( "Times_" + x + "_" + y ))
              duration = document.doubleValue( "Times_" + x + "_" + y );

            // Did we actually select something or start a new job?
            if (value != null) {

              // The End Run row books the last job with this row's hours and ends the run; if no
              // job was booked yet, nothing is added.
              if (value.equals( stopLink.toString() )) {
                // We close the job run
                jobRun = false;
                if (jobKey != null)
                  addTimeTracking(tt, day, jobKey, duration);
              } else if (link == null) {
                if (jobRun) {
                  if (presences.contains(new Value(value))) {
                    // The job is interrupted by a presence issue and we can not continue this job
                  } else {
                    // We are on this job and force continuation
                    addTimeTracking(tt, day, jobKey, duration);
                  }
                }
              } else {

                if (link != null && duration > 0) {

                  // Just remember the job data
                  try {
                    // If the key lookup fails, the error is logged and neither the booking nor the
                    // run start happens.
                    jobKey = Links.getFirstKey(application, link);
                    // Clear target day and assign time tracking
                    addTimeTracking(tt, day, jobKey, duration);

                    // Check if the job run continues until the stop entry
                    if (isNext(link.toString(), stopLink.toString(), x, y, day, tt)) {
                      jobRun = true;
                    }

                  } catch (DataNotFoundException ex) {
                    application.log(ex);
                  }
                }
              }
            } else {
              // A presence status interrupts the job and we can not continue it
              if (!presences.contains(new Value(value))) {
                // An empty cell continues a running job with its hours; otherwise the tracker's
                // first period on that day is removed.
                if (jobRun) {
                  addTimeTracking(tt, day, jobKey, duration);
                } else {
                  // Day is empty now -> clear the container view
                  setClear(tt, day);
                }
              } else {
                // Day is empty now -> clear the container view
                setClear(tt, day);
              }
            }
          }

          // next line
          y++;
        }
      }
    }
  }

  /**
   * Removes at most one period per call: if the tracker holds any period on the day, only the one
   * at index 0 is removed. dayIndex counts from the tracker's start day, not from begin.
   */
  private void setClear( TimeTrackerBase tt, DateTime day ) {
    int dayIndex = (int) tt.getStartDay().daysTill( day );
    if (tt.periodCount( dayIndex, -2, true, true ) > 0)
      tt.removePeriod( dayIndex, 0 );
  }

  /**
   * Returns the cached tracker for the link, or opens one spanning begin to end with access
   * control switched off. On failure the exception goes to handleException, null is returned and
   * nothing is cached, so the next call tries again.
   */
  private TimeTrackerBase getTimeTracker( DocumentLink employeeLink ) {
    TimeTrackerBase tt = (TimeTrackerBase) timeTracker.get( employeeLink );

    if (tt == null) {

      employeeLink.setAccessControl( false );

      try {
        Document employee = application.getDocument( employeeLink );

        tt = new TimeTrackerBase(
          application, employee, begin, end, false,
          application.getComponentOfType( TTConfigAdapter.class ),
          application.getComponentOfType( Projectile.class ));
        timeTracker.put( employeeLink, tt );
      } catch (Exception ex) {
        application.handleException( ex );
      }

    }
    return tt;
  }

  /**
   * Appends a unit's managers and members to employees, then recurses depth first into its
   * subunits; a unit without access is skipped together with its subunits.
   */
  private void addUnit( DocumentLink unitLink )
  throws Exception {

    try {
      Document unit = application.getDocument( unitLink );

      employees.add( unit.collectionValue( "UnitManagers" ), false, (byte) 1 );
      employees.add( unit.collectionValue( "UnitMembers" ), false, (byte) 1 );

      ValueList subUnits = unit.collectionValue( "Subunits" );
      for (int i = 0; i < subUnits.size(); i++) {
        addUnit( subUnits.get( i  ).documentLinkValue());
      }
    } catch (AccessException ex) {
      // units without access are skipped
    }
  }

  /**
   * Adds or overrides a time tracking
   * @param tt
   * @param day
   * @param jobKey
   * @param duration
   */
  private void addTimeTracking( TimeTrackerBase tt, DateTime day, String jobKey, double duration ) {

    // The day index counts from the tracker's start day.
    int dayIndex = (int) tt.getStartDay().daysTill( day );
    try {

      // Clear first
      setClear(tt, day);

      // These locals shadow the begin and end fields. The period starts at defaultStart's time on
      // that day and lasts duration hours; for example, 7.75 with an 08:00 default start gives
      // 08:00 to 15:45 (7 h plus round(0.75 × 60) = 45 min).
      DateTime begin = new DateTime( day );
      begin.set( Calendar.HOUR_OF_DAY, defaultStart.get( Calendar.HOUR_OF_DAY ) );
      begin.set( Calendar.MINUTE, defaultStart.get( Calendar.MINUTE ) );

      DateTime end = new DateTime( begin );
      int hours = (int) duration;
      int minutes = (int) Value.round( 60*(duration-hours), 0 );
      end.add (Calendar.HOUR_OF_DAY, hours);
      end.add( Calendar.MINUTE, minutes);

      // Adds the JOB period with the key, the time span and the duration as hours.
      tt.addPeriod(
        dayIndex,
        TTType.JOB,
        jobKey,
        "", "", null, null, new TimePeriod( begin, end ), null, null, null, null, null, null, null, ( byte ) 0, true, new Double( duration ), null, null, null, null, null, null, null, null, false
      );
    } catch (Exception ex) {
      // On failure the error is logged and setClear runs again, removing a period if the add left
      // one.
      application.log( ex );
      setClear( tt, day );
    }


  }

  /**
   * Checks whether this day is not tracked so far
   * @param tt
   * @param day
   * @return
   */
  private boolean isDayEmpty(TimeTrackerBase tt, int day) {
    // all time periods of this day
    TimePeriods jobs = tt.getPeriods( day, TTType.JOB );
    // The day counts as empty only when it has no JOB periods and its unfixed JOB time is zero.
    double jobTime = tt.getUnfixedTime( day, TTType.JOB );

    if (jobs.periodCount() == 0 && jobTime == 0 )
      return true;
    else
      return false;
  }

  /**
   * Returns the first period of the day for the type argument -2, or null when there is none; the
   * loop returns on its first pass.
   */
  private DependentTimePeriod getJobEntry( TimeTrackerBase tt, int day ) {
    DependentTimePeriod period = null;
    if (tt.periodCount( day, -2, true, true ) == 0)
      return null;
    for (int i = 0; i < tt.periodCount( day, -2, true, true ); i++) {
      period = tt.getPeriod( day, i, -2, true,true );
      return period;
    }

    return  period;
  }

  /**
   * Checks whether some other value was entered for this day
   * @param tt
   * @param day
   * @return
   */
  private boolean timeWasSpentOnDay(TimeTrackerBase tt, int day) {

    TimePeriods jobs = tt.getPeriods( day, TTType.JOB );
    double jobTime = tt.getUnfixedTime( day, TTType.JOB );

    // Since > binds tighter than ^, this is true when exactly one of job periods or unfixed job
    // time exists; both or neither give false.
    if (jobs.periodCount()>0^jobTime>0 )
      return true;
    else
      return false;

  }
}
