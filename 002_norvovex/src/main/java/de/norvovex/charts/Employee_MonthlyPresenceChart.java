/*
 * Builds a table of planned versus recorded working time per employee and month over the Start to
 * End range of the chart parameters. evaluate(Document, ChartResult) gathers employees and working
 * times through CostCenterChart. classifyEmployees then gives each employee's months their planned
 * time and zero spent time, and classifyWorkingTimes adds each working time's Duration into the
 * matching month. These steps share employeeMap and monthCaptionsHT, and getMonthCaption fills
 * monthCaptionsHT as a side effect. evaluate(SpreadSheet) writes the maps into the default
 * worksheet, and format renders that sheet under a title with parameter info.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Calculates the sum of spent working time on a monthly base for every employee
 * within the given timeframe
 */
public class Employee_MonthlyPresenceChart extends AbstractProjectileChart {

  /**
   * Range read from the Start and End parameters; evaluate(Document, ChartResult) sets both before
   * any classification runs.
   */
  protected DateTime start, end;
  /**
   * Cache from an employee DocumentLink to its display name, filled by classifyEmployees and
   * employeeFromWorkingTime, so a link seen before is not fetched again.
   */
  protected Hashtable employeeForWorkingTimeHT;
  /**
   * Maps a month sort key from getMonthCaption to its localized caption; evaluate(SpreadSheet)
   * reads it for the Month column.
   */
  protected Hashtable monthCaptionsHT;
  /**
   * Display name to a TreeMap of month key to double[2] {planned, spent}; the TreeMaps order
   * employees by name and months by key.
   */
  protected TreeMap employeeMap;

  /**
   * Creates an instance without an application; the three collection fields stay null.
   */
  public Employee_MonthlyPresenceChart() {

  }

  /**
   * Konstruktor
   * 
   * @param application Application
   */
  public Employee_MonthlyPresenceChart( Application application ) {

    // The maps are created once per instance, and nothing in this class clears them, so all data
    // of an evaluation accumulates in them.
    super( application, "Employee_MonthlyPresenceChart" );
    //global variables used while the chart is being processed
    employeeForWorkingTimeHT = new java.util.Hashtable();
    monthCaptionsHT = new java.util.Hashtable();
    employeeMap = new java.util.TreeMap();

  }

  /**
   * Defines columns 0 to 4 of the default worksheet; evaluate(SpreadSheet) writes by caption, so
   * these captions must match its setFieldValue names, and the three time columns share the
   * application's DurationFormat.
   */
  protected void addColumns() {

    DurationFormat durationFormat =
        application.getComponentOfType(
                DurationFormat.class
                );
    int x = 0;

    addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "Month", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "Sum Planned Time", durationFormat );
    addColumn( "default", x++, "Sum Spent Time", durationFormat );
    addColumn( "default", x++, "Difference", durationFormat );

  }

  public void format( DocumentWriter output ) {

    spreadSheet.selectWorksheet( "default" );

    Text title = new com.cyteto.v20.gui.cgi.html.Text( getTitle() );
    // The title is styled with code 3, then the sheet gets a border and its first column and
    // header row are styled separately.
    format(title, ( byte ) 3);
    output.add( title );
    output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty( "BORDER", "1" );

    format( spreadSheet.selectColumn( 0 ), ( byte ) 2 );

    format( spreadSheet.selectRow( 0 ), ( byte ) 1 );
    output.add( spreadSheet );
    output.add( new DocumentWriter.Space() );
    ChartUtils.addDefaultParameterInfo( this, output );

  }

  public boolean evaluate( Document parameters, ChartResult result ) {

	Projectile projectile = application.getComponentOfType(Projectile.class);
    // Columns must exist before evaluate(SpreadSheet) calls setFieldValue.
    addColumns();
    start = parameters.dateValue( "Start" );
    end = parameters.dateValue( "End" );

    SpreadSheet s = spreadSheet;
    s.setWorksheetProperty( "BORDER", "1" );

    // building base document collection structure
    CollectionDocument units = CostCenterChart.getUnits(application, parameters);
    CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
    CollectionDocument workingTimes = CostCenterChart.getAllWorkingTimes(application, parameters, employees);

    // When getEmployees gives null, every Employee document is loaded instead, so all employees
    // get planned rows.
    if ( employees == null ) {
      // Alle Mitarbeiter
      Query query = new Query();
      query.setDocumentType( "Employee" );
      query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      employees = application.performQuery( query );
    }

    // Employees go first so each month already holds planned time before spent time is added;
    // headers are generated after the rows exist.
    classifyEmployees( employees, start, end );
    classifyWorkingTimes( workingTimes );
    evaluate( s );
    generateColumnHeaders();
    return true;
  }

  /**
   * Appends below any existing rows: for each employee in name order, one bold name row, then one
   * row per month key in ascending order.
   */
  protected void evaluate( SpreadSheet sheet ) {

    sheet.selectWorksheet( "default" );

    int row = sheet.getMaxY() + 1;

    for ( Iterator iteratorEmp =
        employeeMap.keySet().iterator(); iteratorEmp.hasNext(); ) {

      String employeeName = ( String ) iteratorEmp.next();

      Cell cell = new Cell( employeeName );
      cell.setProperty( "FONT.STYLE", "BOLD" );
      setFieldValue( "Employee", row, cell );

      row++;
      TreeMap monthMap = ( TreeMap ) employeeMap.get( employeeName );
      for ( Iterator iteratorMonth =
          monthMap.keySet().iterator(); iteratorMonth.hasNext(); ) {

        String monthID = ( String ) iteratorMonth.next();
        String monthCaption = monthID;
        // A key without a registered caption is shown as the raw key, which ends in the zero-based
        // month such as -02.
        if ( monthCaptionsHT.containsKey( monthID ) ) {
          monthCaption = ( String ) monthCaptionsHT.get( monthID );
        }
        cell = new Cell( monthCaption );
        setFieldValue( "Month", row, cell );

        double plannedTime = 0;
        double actualTime = 0;
        if ( monthMap.containsKey( monthID ) ) {
          double[] array;
          array = ( double[] ) monthMap.get( monthID );
          plannedTime = array[0];
          actualTime = array[1];
        }
        cell = new Cell( plannedTime );
        setFieldValue( "Sum Planned Time", row, cell );

        cell = new Cell( actualTime );
        setFieldValue( "Sum Spent Time", row, cell );

        // Difference is spent minus planned: planned 160 and spent 150 give -10, so negative means
        // less time recorded than planned.
        cell = new Cell( actualTime - plannedTime );
        setFieldValue( "Difference", row, cell );

        row++;

      }

    }

  }

  /**
   * For each non-null employee, builds a month map from start to end, with planned time in slot 0
   * and 0 in slot 1. When two employees share a display name, only the first map is kept.
   */
  protected void classifyEmployees(
          CollectionDocument employees,
          DateTime start,
          DateTime end
          ) {

    double plannedTimeMonth;
    String employeeCaption, caption;
    DateTime rangeDate;
    Document employeeDoc;

    for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {

      employeeDoc = employees.getDocument( empIndex );
      if ( employeeDoc != null ) {

        Employee empUtil = new Employee( employeeDoc );

        employeeCaption = employeeDoc.getDisplayName( false );
        // Seeds the name cache so employeeFromWorkingTime finds these employees without loading
        // them.
        employeeForWorkingTimeHT.put( new DocumentLink( employeeDoc ), employeeCaption );

        TreeMap monthMap = new TreeMap();
        double[] array;

        array = new double[2];
        plannedTimeMonth = getPlannedTimeMonth( start, empUtil );
        array[0] = plannedTimeMonth;
        array[1] = 0;

        caption = getMonthCaption( application, start );
        if ( !monthMap.containsKey( caption ) ) {
          monthMap.put( caption, array );
        }
        rangeDate = new DateTime( start );
        // Months after the first are reached by adding one month at a time while the date is still
        // before end; if start is after end the loop never runs.
        rangeDate.add( Calendar.MONTH, 1 );

        while ( rangeDate.compare( end ) < 0 ) {

          caption = getMonthCaption( application, rangeDate );

          array = new double[2];
          plannedTimeMonth = getPlannedTimeMonth( rangeDate, empUtil );
          array[0] = plannedTimeMonth;
          array[1] = 0;

          if ( !monthMap.containsKey( caption ) ) {
            monthMap.put( caption, array );
          }

          rangeDate.add( Calendar.MONTH, 1 );

        }
        // The end month is added on its own because the loop stops before it when end's day is
        // earlier than start's: start on the 15th and end on the 10th two months later yield three
        // keys.
        caption = getMonthCaption( application, end );
        if ( !monthMap.containsKey( caption ) ) {
          array = new double[2];
          plannedTimeMonth = getPlannedTimeMonth( end, empUtil );
          array[0] = plannedTimeMonth;
          array[1] = 0;
        }

        if ( !monthMap.containsKey( caption ) ) {
          monthMap.put( caption, array );
        }
        if ( !employeeMap.containsKey( employeeCaption ) ) {
          employeeMap.put( employeeCaption, monthMap );
        }

      }

    }

  }

  /**
   * Adds each working time's Duration to slot 1 of its employee's month. Entries with a null
   * Duration or Date are skipped. An unseeded employee or month gets a new array with 0 planned
   * time, so its difference equals the whole duration.
   */
  protected void classifyWorkingTimes( CollectionDocument workingTimes ) {

    Document workingTimeDoc;
    double duration;
    String employeeCaption, caption;

    for ( int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++ ) {

      workingTimeDoc = workingTimes.getDocument( wtIndex );

      duration = 0.0;
      if ( !workingTimeDoc.getValue( "Duration" ).isNull() ) {
        duration = workingTimeDoc.doubleValue( "Duration" );

        // The name is empty when the link is null or the employee can't be loaded, and such times
        // are summed under that empty name.
        employeeCaption = employeeFromWorkingTime( workingTimeDoc );

        if ( !workingTimeDoc.getValue( "Date" ).isNull() ) {

          DateTime date = workingTimeDoc.dateValue( "Date" );
          caption = getMonthCaption( application, date );
          if ( employeeMap.containsKey( employeeCaption ) ) {

            TreeMap monthMap = ( TreeMap ) employeeMap.get( employeeCaption );
            if ( monthMap.containsKey( caption ) ) {

              double[] array;
              array = ( double[] ) monthMap.get( caption );
              array[1] += duration;

            } else {

              double[] array = new double[2];
              array[0] = 0.0;
              array[1] = duration;
              monthMap.put( caption, array );

            }

          } else {

            TreeMap monthMap = new TreeMap();
            double[] array;
            array = new double[2];
            array[0] = 0;
            array[1] = duration;
            monthMap.put( caption, array );
            employeeMap.put( employeeCaption, monthMap );

          }

        }

      }

    }

  }

  /**
   * Resolves the display name through the cache and on a miss loads the document with access
   * control turned off on the link. Access and not-found errors go to handleException, leaving the
   * name empty, and that empty name is cached too.
   */
  protected String employeeFromWorkingTime( Document workingTime ) {

    Document employee = null;
    String employeeCaption = "";

    if ( !workingTime.getValue( "Employee" ).isNull() ) {

      DocumentLink empLink = workingTime.documentLinkValue( "Employee" );
      empLink.setAccessControl( false );
      if ( !employeeForWorkingTimeHT.containsKey( empLink ) ) {
        try {
          employee = application.getDocument( empLink );
        } catch ( AccessException ex ) {
          application.handleException( ex );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        }

        if ( employee != null ) {
          employeeCaption = employee.getDisplayName( false );
        }
        employeeForWorkingTimeHT.put( empLink, employeeCaption );
      } else {

        employeeCaption = ( String ) employeeForWorkingTimeHT.get( empLink );

      }

    }
    return employeeCaption;

  }

  /**
   * Returns a key of the year, a dash and the zero-based month padded to two digits, so March
   * gives year-02 and December year-11; for four-digit years the keys sort as strings in calendar
   * order. It also stores the localized name from Value.MonthName plus the year under that key,
   * and the first caption stored for a key stays.
   */
  protected String getMonthCaption( Application application, DateTime date ) {

    String monthCaption = "";
    String monthSortString = "";
    String year = new Value( date.get( Calendar.YEAR ) ).toString();
    String month = "";
    int monthInt = date.get( Calendar.MONTH );
    if ( monthInt == 0 ) {
      month = "January";
    } else if ( monthInt == 1 ) {
      month = "February";
    } else if ( monthInt == 2 ) {
      month = "March";
    } else if ( monthInt == 3 ) {
      month = "April";
    } else if ( monthInt == 4 ) {
      month = "May";
    } else if ( monthInt == 5 ) {
      month = "June";
    } else if ( monthInt == 6 ) {
      month = "July";
    } else if ( monthInt == 7 ) {
      month = "August";
    } else if ( monthInt == 8 ) {
      month = "September";
    } else if ( monthInt == 9 ) {
      month = "October";
    } else if ( monthInt == 10 ) {
      month = "November";
    } else if ( monthInt == 11 ) {
      month = "December";
    }

    monthCaption =
        application
            .getCaption( "Value.MonthName", month ) + " " + year;
    String monthIntString = new Value( monthInt ).stringValue();
    if ( monthIntString.length() < 2 ) {
      monthIntString = "0" + monthIntString;
    }
    monthSortString = year + "-" + monthIntString;
    if ( !monthCaptionsHT.containsKey( monthSortString ) ) {
      monthCaptionsHT.put( monthSortString, monthCaption );
    }

    return monthSortString;
  }

  /**
   * Planned time for the whole month holding date, from its first day to the first day of the next
   * month, with null for the last two arguments; a DatastoreException goes to handleException and
   * yields 0.
   */
  protected double getPlannedTimeMonth( DateTime date, Employee empUtil ) {

    DateTime beginMonth, endMonth;
    beginMonth = new DateTime( date );
    beginMonth.set( Calendar.DAY_OF_MONTH, 1 );
    endMonth = new DateTime( beginMonth );
    endMonth.add( Calendar.MONTH, 1 );
    double plannedTimeMonth = 0;
    try {
      plannedTimeMonth = empUtil.getEstimatedWorkingTime(
              beginMonth,
              endMonth,
              null,
              null
              );
    } catch ( DatastoreException ex ) {
      application.handleException( ex );
    }
    return plannedTimeMonth;
  }

  /**
   * Registers this class under EmployeeChart with the key PerformEmployee_MonthlyPresence.
   */
  @Override
  public void registerChart() {

    ChartRegistry.registerChart(
            "EmployeeChart",
            "PerformEmployee_MonthlyPresence",
            this.getClass()
            );

  }

}
