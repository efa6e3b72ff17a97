/*
 * Builds a table with one row per employee, showing time-account balances for overtime, special
 * time, flexible time, vacation and time storage. evaluate(parameters, result) first calls
 * addColumns, which chooses the columns from the Presence collection, the Employee template and
 * the ShowTimeAccountStates customization. It then gathers employees from the Employee and Unit
 * links in the input, or takes all active employees if the input has neither. Each row holds
 * stored balances with their last booking dates, plus computed balances: a stored value plus the
 * Amount of each change an Employee calculate method returns.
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
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;
import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Vector;

/**
 * A chart that shows all Time Accounts for Employees.
 */
public class EmployeeChart_TimeAccounts extends AbstractProjectileChart {


   /**
    * Starts false and is switched on only inside addColumns, from the Projectile customization.
    * Nothing shown here sets it back to false once it is true, so the state columns stay on for
    * later evaluations of the same instance.
    */
   protected boolean showTimeAccountStates;
   /**
    * When true, the row method skips any employee whose getAccess() is below 2, so that employee
    * gets no row at all. Defaults to false, which lists every employee that could be loaded.
    */
   protected boolean requireReadAccess = false;


   /**
    * Leaves both flags at their field defaults and relies on the implicit no-argument superclass
    * constructor.
    */
   public EmployeeChart_TimeAccounts() {
   }

   public EmployeeChart_TimeAccounts( Application application ) {
      // Passes the class name as the chart name to the superclass; the application is stored there
      // and used throughout as the application field.
      super( application, "EmployeeChart_TimeAccounts" );
      showTimeAccountStates = false;
   }


   /**
    * This has to be called before evaluate to have any effect, because the check runs only while
    * rows are written.
    */
   public void setRequireReadAccess( boolean requireReadAccess ) {
      this.requireReadAccess = requireReadAccess;
   }


   protected void addColumns() {
      // This duration format is shared by every hour-based column; the two vacation columns use a
      // DoubleFormat instead.
      DurationFormat durationFormat = application.getComponentOfType(
            DurationFormat.class );

      ValueList presence = new ValueListImpl( application );
      presence = application.getCollectionManager().getCollection( "Presence" );

      boolean hasOverTime = false;
      boolean hasSpecialTime = false;

      // OverTime and SpecialTime columns appear only when the Presence collection lists those
      // values. A missing collection counts as containing neither, so only flexible time and
      // vacation remain.
      if ( presence != null ) {
         if ( presence.contains( new Value( "OverTime" ) ) ) {
            hasOverTime = true;
         }
         if ( presence.contains( new Value( "SpecialTime" ) ) ) {
            hasSpecialTime = true;
         }
      }

      DocumentTemplate employee = application.getTemplate( "Employee" );

      // The TimeStorage column needs the Employee template to both have the field and show it.
      // Time storage values are still written into rows even when this column is absent.
      boolean hasTimeStorage = employee.hasValue( "TimeStorage" ) && employee.getField(
            "TimeStorage" ).isVisible();

      // Columns are numbered in the order they are added. For example, with both presence values
      // present, states on and TimeStorage visible, the indexes run: 0 Employee, 1–8 the four
      // state/date pairs, 9 OverTime, 10 SpecialTime, 11 FlexibleTime, 12 Vacation, 13
      // TimeStorage. With nothing optional enabled, only Employee, FlexibleTime and Vacation
      // remain, at 0–2.
      int x = 0;
      addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );

      Projectile projectile = application.getComponentOfType( Projectile.class );
      Document config = projectile.getCustomization( "Projectile" );
      // The customization must exist, must contain the flag and the flag must be true. Any missing
      // piece leaves the current value of showTimeAccountStates unchanged.
      if ( config != null && config.hasValue( "ShowTimeAccountStates" ) &&
            config.booleanValue( "ShowTimeAccountStates" ) ) {
         showTimeAccountStates = true;
      }

      if ( showTimeAccountStates ) {
         if ( hasOverTime ) {
            addColumn( "default", x++, "OverTimeState", durationFormat );
            addColumn( "default", x++, "DateEntryOvertime", new TemplateBasedValueFormat() );
         }
         if ( hasSpecialTime ) {
            addColumn( "default", x++, "SpecialTimeState", durationFormat );
            addColumn( "default", x++, "DateEntrySpecialTime", new TemplateBasedValueFormat() );
         }
         addColumn( "default", x++, "FlexibleTimeState", durationFormat );
         addColumn( "default", x++, "DateEntryFlexibleTime", new TemplateBasedValueFormat() );
         addColumn( "default", x++, "VacationState", new DoubleFormat() );
         addColumn( "default", x++, "DateEntryHoliday", new TemplateBasedValueFormat() );
      }

      if ( hasOverTime ) {
         addColumn( "default", x++, "OverTime", durationFormat );
      }
      if ( hasSpecialTime ) {
         addColumn( "default", x++, "SpecialTime", durationFormat );
      }
      addColumn( "default", x++, "FlexibleTime", durationFormat );
      addColumn( "default", x++, "Vacation", new DoubleFormat() );
      if ( hasTimeStorage ) {
         addColumn( "default", x++, "TimeStorage", durationFormat );
      }
   }




   @Override
   public boolean evaluate( Document parameters, ChartResult result ) {

      // The columns must be defined before any row is written, because the row method fills cells
      // by column name.
      addColumns();

      SpreadSheet sheet = spreadSheet;

      ValueList inputData = parameters.collectionValue( "Inputdata" );
      // "End" is the reporting date. A missing value falls back to the current date from
      // application.now().
      DateTime date = parameters.dateTimeValue( "End" );

      // Replaces the Start parameter with a new date-typed Value. This chart only reads End, so
      // later code sees Start as that fresh value and not the one the caller passed.
      parameters.setValue( "Start", new Value( Value.TYPE_DATE ) );

      if ( date == null ) {
         date = new Value( application.now() ).dateValue();
      }
      // The end date is moved forward by one day before any calculation. The
      // "lastBooking >= date" checks and the calculate* calls below all see this shifted date, not
      // the raw "End" parameter.
      date.add( Calendar.DAY_OF_MONTH, 1 );

      // Get documents from inputdata: employees and units
      CollectionDocument employees = null;
      ValueList units = new ValueListImpl( application );
      // Each input entry is read as a document link. Employee links are loaded one by one and Unit
      // links are collected for a query; links of any other type are ignored.
      for ( int i = 0; i < inputData.size(); i++ ) {
         DocumentLink employeeLink = inputData.get( i ).documentLinkValue();
         if ( employeeLink.getType().equals( "Employee" ) ) {
            // The collection is created at the first Employee link, before that link is loaded. If
            // every Employee link then fails, the collection stays empty but non-null, so the
            // load-all fallback below does not run.
            if ( employees == null ) {
               employees = new CollectionDocumentImpl( application );
            }
            Document employeeDoc = null;
            try {
            employeeDoc = application.getDocument( employeeLink );
            } catch ( DatastoreException ex ) {
               application.log( ex );
            }
            catch ( AccessException ex ) {
            }
            if ( employeeDoc != null ) {
               employees.addDocument( employeeDoc );
            }
         } else if ( employeeLink.getType().equals( "Unit" ) ) {
            units.add( inputData.get( i ) );
         }
      }

      if ( units.size() > 0 ) {
         // Only active employees in the given units are returned, loaded fully and sorted with
         // DescriptiveSorting, the same settings as the fallback query.
         Query q = new Query();
         q.setDocumentType( "Employee" );
         q.add( Query.exp( "Active", "=", new Value( true ) ) );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q.setSorting( new DescriptiveSorting() );

         // A single unit needs one Unit expression. Several units each get their own expression,
         // and these are combined into one compound expression added to the query.
         if ( units.size() == 1 ) {
            q.add( new QueryExpression( "Unit", (byte) 8,
                  units.get( 0 ) ) );
         } else {
            QueryExpression[] expressions = new QueryExpression[units.size()];
            for ( int i = 0; i < units.size(); i++ ) {
               expressions[i] = new QueryExpression( "Unit", (byte) 8,
                     units.get( i ) );
            }
            q.add( new QueryExpression( false, expressions ) );
         }

         CollectionDocument unitEmployees = application.performQuery( q );
         // Employees found by unit are appended to those linked directly. If there were no direct
         // Employee links, the unit result is used as the whole set.
         if ( employees == null ) {
            employees = unitEmployees;
         } else {
            employees.add( unitEmployees, false );
         }
      }


      // If we got no employees yet, just load all.
      if ( employees == null ) {
         Query q = new Query();
         q.setDocumentType( "Employee" );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q.add( Query.exp( "Active", "=", new Value( true ) ) );
         q.setSorting( new DescriptiveSorting() );

         employees = application.performQuery( q );
      }

      // Evaluate
      for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
         // Rows are written in collection order. The row method loads each document again from its
         // link instead of using the loaded copy.
         evaluate( sheet, employees.getDocumentLink( i ), date );
      }
      // Headers are generated only after every row is filled. The method returns true whether or
      // not any row was written.
      generateColumnHeaders();
      return true;
   }




   protected void evaluate( SpreadSheet sheet, DocumentLink employeeLink, DateTime date ) {
      try {
         Document employee = application.getDocument( employeeLink );
         // Each row starts below the current last row, so employees appear in the order they were
         // evaluated. The Employee cell is written before any balance is computed.
         if ( requireReadAccess && employee.getAccess() < 2 ) {
            return;
         }

         Employee employeeUtil = new Employee( employee );

         int row = sheet.getMaxY() + 1;
         setFieldValue( "Employee", row, employee.getDisplayName( false ) );

         // The contract is looked up at the shifted date. Without a contract, the else branch at
         // the end fills every balance cell with a caption, and only time storage gets a number.
         Document contract = employeeUtil.getContract( date );
         if ( contract != null ) {
            // OvertimeTopical is the stored overtime balance. It goes to OverTimeState first and
            // may be overwritten by a "No union contract" caption. The union check uses the last
            // booking date when one exists, and otherwise the shifted date.
            if ( employee.hasValue( "OvertimeTopical" ) ) {
               double time = employee.doubleValue( "OvertimeTopical" );
               Cell cell = new Cell( time );
               cell.setProperty( "ALIGN", "RIGHT" );
               cell.setProperty( "PRECISION", "2" );
               setFieldValue( "OverTimeState", row, cell );

               if ( employee.hasValue( "DateEntryOvertime" ) && employee.dateTimeValue(
                     "DateEntryOvertime" ) != null ) {
                  setFieldValue( "DateEntryOvertime", row, employee.dateTimeValue(
                        "DateEntryOvertime" ).getDateString() );

                  // Check for union contract on the last booking date
                  if ( !employeeUtil.isUnionContract( employee.dateTimeValue(
                        "DateEntryOvertime" ) ) ) {
                     setFieldValue( "OverTimeState", row, application.getCaption( "Chart",
                           "No union contract" ) );
                  }
               } else if ( !employeeUtil.isUnionContract( date ) ) {
                  setFieldValue( "OverTimeState", row, application.getCaption( "Chart",
                        "No union contract" ) );
               }
               
               // Example: with OvertimeTopical 10.5, a booking date before the shifted date and
               // change Amounts 1.5 and -2, OverTime shows 10.0. With a booking on or after the
               // shifted date, the start is 0 and OverTime shows -0.5.
               if ( employee.dateTimeValue(
                     "DateEntryOvertime" ) != null ) {
                  DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
                  if ( lastBooking.compare( date ) >= 0 ) {
                     time = 0d;
                  }
               }

               // Check for union contract on requested date
               if ( !employeeUtil.isUnionContract( date ) ) {
                  setFieldValue( "OverTime", row, application.getCaption( "Chart",
                        "No union contract" ) );
               } else {
                  // Calculate overtime for the requested date
                  try {
                     Vector taChanges = employeeUtil.calculateOvertime( date, true );
                     for ( int i = 0; i < taChanges.size(); i++ ) {
                        Document timeAccountChange = (Document) taChanges.elementAt( i );
                        time += timeAccountChange.doubleValue( "Amount" );
                     }
                     cell = new Cell( time );
                     cell.setProperty( "ALIGN", "RIGHT" );
                     cell.setProperty( "PRECISION", "2" );
                     setFieldValue( "OverTime", row, cell );
                  } catch ( InvalidDateException ex ) {
                     setFieldValue( "OverTime", row, ex.getMessage() );
                  }
               }
            } else {
               // Without a stored overtime balance, only OverTime gets the N/A caption;
               // OverTimeState and DateEntryOvertime stay unset.
               setFieldValue( "OverTime", row, application.getCaption( "N/A" ) );
            }

            // Time storage is independent of contract.
            if ( employee.hasValue( "TimeStorage" ) ) {
               // The stored TimeStorage value is the starting point, booked with the overtime on
               // DateEntryOvertime; it is dropped when that booking is on or after the shifted date.
               double time = employee.doubleValue( "TimeStorage" );
               // Time storage uses the overtime booking date, DateEntryOvertime, as its cut-off,
               // not a date of its own. No union contract is checked for it.
               if ( employee.dateTimeValue(
                     "DateEntryOvertime" ) != null ) {
                  DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
                  if ( lastBooking.compare( date ) >= 0 ) {
                     time = 0d;
                  }
               }
               try {
                  Vector taChanges = employeeUtil.calculateTimeStorage( date, true );
                  for ( int i = 0; i < taChanges.size(); i++ ) {
                     Document timeAccountChange = (Document) taChanges.elementAt( i );
                     time += timeAccountChange.doubleValue( "Amount" );
                  }
                  Cell cell = new Cell( time );
                  cell.setProperty( "ALIGN", "RIGHT" );
                  cell.setProperty( "PRECISION", "2" );
                  setFieldValue( "TimeStorage", row, cell );
               } catch ( InvalidDateException ex ) {
                  setFieldValue( "TimeStorage", row, ex.getMessage() );
               }
            } else {
               setFieldValue( "TimeStorage", row, application.getCaption( "N/A" ) );
            }

            // HolidayTopical is shown only as VacationState, with one decimal place.
            if ( employee.hasValue( "HolidayTopical" ) ) {
               double time = employee.doubleValue( "HolidayTopical" );
               Cell cell = new Cell( time );
               cell.setProperty( "ALIGN", "RIGHT" );
               cell.setProperty( "PRECISION", "1" );
               setFieldValue( "VacationState", row, cell );

               if ( employee.hasValue( "DateEntryHoliday" ) && employee.dateTimeValue(
                     "DateEntryHoliday" ) != null ) {
                  setFieldValue( "DateEntryHoliday", row, employee.dateTimeValue(
                        "DateEntryHoliday" ).getDateString() );
               }

               // Don't check if the employee has an union contract!
               try {
                  // The start is reset to zero, so Vacation is just the sum of the change Amounts
                  // from calculateHoliday. The stored HolidayTopical value and the booking date
                  // never enter that sum.
                  time = 0d;
                  Vector taChanges = employeeUtil.calculateHoliday( date, true );
                  for ( int i = 0; i < taChanges.size(); i++ ) {
                     Document timeAccountChange = (Document) taChanges.elementAt( i );
                     time += timeAccountChange.doubleValue( "Amount" );
                  }
                  cell = new Cell( time );
                  cell.setProperty( "ALIGN", "RIGHT" );
                  cell.setProperty( "PRECISION", "1" );
                  setFieldValue( "Vacation", row, cell );
               } catch ( InvalidDateException ex ) {
                  setFieldValue( "Vacation", row, ex.getMessage() );
               }
            } else {
               setFieldValue( "Vacation", row, application.getCaption( "N/A" ) );
            }
            
            // A FlexibleTime value that is present but null still produces a computed balance;
            // only the state cell is left out.
            if ( employee.hasValue( "FlexibleTime" ) ) {
               double time = employee.doubleValue( "FlexibleTime" );
               Cell cell = new Cell( time );
               // A null flexible time gets no state cell.
               if ( !employee.getValue( "FlexibleTime" ).isNull() ) {
                  cell.setProperty( "ALIGN", "RIGHT" );
                  cell.setProperty( "PRECISION", "2" );
                  setFieldValue( "FlexibleTimeState", row, cell );
               }

               if ( employee.hasValue( "DateEntryFlexibleTime" ) && employee.dateTimeValue(
                     "DateEntryFlexibleTime" ) != null ) {
                  setFieldValue( "DateEntryFlexibleTime", row, employee.dateTimeValue(
                        "DateEntryFlexibleTime" ).getDateString() );

                  // Check for union contract on the last booking date
                  if ( !employeeUtil.isUnionContract( employee.dateTimeValue(
                        "DateEntryFlexibleTime" ) ) ) {
                     setFieldValue( "FlexibleTimeState", row, application.getCaption( "Chart",
                           "No union contract" ) );
                  }
               } else if ( !employeeUtil.isUnionContract( date ) ) {
                  setFieldValue( "FlexibleTimeState", row, application.getCaption( "Chart",
                        "No union contract" ) );
               }
               
               // Same cut-off rule as overtime. A DateEntryFlexibleTime on or after the shifted
               // date drops the stored value, so only the calculated changes count.
               if ( employee.dateTimeValue(
                     "DateEntryFlexibleTime" ) != null ) {
                  DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );
                  if ( lastBooking.compare( date ) >= 0 ) {
                     time = 0d;
                  }
               }

               // Check for union contract on requested date
               if ( !employeeUtil.isUnionContract( date ) ) {
                  setFieldValue( "FlexibleTime", row, application.getCaption( "Chart",
                        "No union contract" ) );
               } else {
                  try {
                     Vector taChanges = employeeUtil.calculateFlexibleTime( date, true );
                     for ( int i = 0; i < taChanges.size(); i++ ) {
                        Document timeAccountChange = (Document) taChanges.elementAt( i );
                        time += timeAccountChange.doubleValue( "Amount" );
                     }
                     cell = new Cell( time );
                     cell.setProperty( "ALIGN", "RIGHT" );
                     cell.setProperty( "PRECISION", "2" );
                     setFieldValue( "FlexibleTime", row, cell );
                  } catch ( InvalidDateException ex ) {
                     setFieldValue( "FlexibleTime", row, ex.getMessage() );
                  }
               }

            } else {
               setFieldValue( "FlexibleTime", row, application.getCaption( "N/A" ) );
            }

            // Special time follows the overtime pattern but has no union-contract checks. Both its
            // state cell and its computed balance are always numeric, unless a calculation throws.
            if ( employee.hasValue( "SpecialTime" ) ) {
               double time = employee.doubleValue( "SpecialTime" );
               Cell cell = new Cell( time );
               cell.setProperty( "ALIGN", "RIGHT" );
               cell.setProperty( "PRECISION", "2" );
               setFieldValue( "SpecialTimeState", row, cell );

               if ( employee.hasValue( "DateEntrySpecialTime" ) && employee.dateTimeValue(
                     "DateEntrySpecialTime" ) != null ) {
                  setFieldValue( "DateEntrySpecialTime", row, employee.dateTimeValue(
                        "DateEntrySpecialTime" ).getDateString() );
               }
               
               if ( employee.dateTimeValue(
                     "DateEntrySpecialTime" ) != null ) {
                  DateTime lastBooking = employee.dateTimeValue( "DateEntrySpecialTime" );
                  if ( lastBooking.compare( date ) >= 0 ) {
                     time = 0d;
                  }
               }

               try {
                  // An InvalidDateException here, as in the other calculations, puts its message
                  // text into the balance cell instead of a number. The other cells in the row are
                  // not affected.
                  Vector taChanges = employeeUtil.calculateSpecialTime( date, true );
                  for ( int i = 0; i < taChanges.size(); i++ ) {
                     Document timeAccountChange = (Document) taChanges.elementAt( i );
                     time += timeAccountChange.doubleValue( "Amount" );
                  }
                  cell = new Cell( time );
                  cell.setProperty( "ALIGN", "RIGHT" );
                  cell.setProperty( "PRECISION", "2" );
                  setFieldValue( "SpecialTime", row, cell );
               } catch ( InvalidDateException ex ) {
                  setFieldValue( "SpecialTime", row, ex.getMessage() );
               }
            } else {
               setFieldValue( "SpecialTime", row, application.getCaption( "N/A" ) );
            }

         } else {

            setFieldValue( "FlexibleTimeState", row, application.getCaption( "Does not use Contracts" ) );
            setFieldValue( "SpecialTimeState", row, application.getCaption( "Does not use Contracts" ) );
            setFieldValue( "VacationState", row, application.getCaption( "Does not use Contracts" ) );
            setFieldValue( "OverTimeState", row, application.getCaption( "Does not use Contracts" ) );

            setFieldValue( "FlexibleTime", row, application.getCaption( "Does not use Contracts" ) );
            setFieldValue( "SpecialTime", row, application.getCaption( "Does not use Contracts" ) );
            setFieldValue( "Vacation", row, application.getCaption( "Does not use Contracts" ) );
            setFieldValue( "OverTime", row, application.getCaption( "Does not use Contracts" ) );


            // Time storage is independent of contract.
            if ( employee.hasValue( "TimeStorage" ) ) {
               // Without a contract, time storage is the raw stored value. No booking-date cut-off
               // and no calculated changes are applied.
               double time = employee.doubleValue( "TimeStorage" );
               Cell cell = new Cell( time );
               cell.setProperty( "ALIGN", "RIGHT" );
               cell.setProperty( "PRECISION", "2" );
               setFieldValue( "TimeStorage", row, cell );
            } else {
               setFieldValue( "TimeStorage", row, application.getCaption( "N/A" ) );
            }
         }

      } catch ( Exception ex ) {
         // Any other failure goes to the application's handler and ends this employee's row. Cells
         // already written, at least the name, stay in the sheet, and the loop moves on to the
         // next employee.
         application.handleException( ex );
      }
   }


   public void format( DocumentWriter output ) {
      // Rendering works on the "default" worksheet, the one all columns were added to.
      spreadSheet.selectWorksheet( "default" );

      com.cyteto.v20.gui.cgi.html.Text title = new com.cyteto.v20.gui.cgi.html.Text(
            getTitle() );

      // The title is styled with level 3 and added above a spacer.
      format( title, (byte) 3 );
      output.add( title );
      output.add( new DocumentWriter.Space() );

      // Column 0 (employee names) and row 0 (headers) get their own styles, 2 and 1, before the
      // sheet is added to the output.
      spreadSheet.setWorksheetProperty( "BORDER", "1" );
      format( spreadSheet.selectColumn( 0 ), (byte) 2 );
      format( spreadSheet.selectRow( 0 ), (byte) 1 );

      output.add( spreadSheet );
      output.add( new DocumentWriter.Space() );

      // The chart's parameter details are added at the end, below the table and a spacer.
      ChartUtils.addDefaultParameterInfo( this, output );
   }


   @Override
   public void registerChart() {
      // Registers this class with ChartRegistry under the group "EmployeeChart" and the name
      // "PerformTimeAccountsOverview".
      ChartRegistry.registerChart( "EmployeeChart", "PerformTimeAccountsOverview", this.getClass() );
   }

}
