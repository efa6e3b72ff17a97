/*
 * Builds a spreadsheet of hours per period for each selected active employee, broken down by
 * project, with salary and external price columns. The public evaluate picks the fixed columns,
 * works out which employees, units and project activity states apply, then runs the per-employee
 * evaluate for each employee. The per-employee evaluate appends that employee's rows (projects,
 * unassigned capacity, absences, total) through addProjectData, which reads getTopProject and its
 * shared cache. Period columns always start at startX, which addColumns sets, so addColumns must
 * run before any row is written. format reads the parameters stored by evaluate, so it works only
 * after evaluate.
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
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Employee;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Chart of per-employee capacity per period; the first startX columns hold fixed data and each
 * later column holds one period's hours.
 */
public class DetailedEmployeeUtilizationChart
      extends AbstractProjectileChart {

   /**
    * Set only by the application constructor, from the "ShowTopProjectInChart" customization flag;
    * it controls the TopProject column and whether getTopProject resolves anything.
    */
   private boolean useTopProject;
   /**
    * Count of fixed columns before the first period column: 5 with a TopProject column, otherwise
    * 4.
    */
   private int startX;


   /**
    * Maps a project link to its resolved top-level project link; evaluate creates it anew, so it
    * lives for one chart run only.
    */
   private Hashtable topProjectCache;

   /**
    * Kept so that format can print the Start and End dates after evaluate has run.
    */
   private Document parameters;
   /**
    * Activity states handed to PeriodicEmployeeCapacity to choose which projects count.
    */
   private ValueList relevantProjectActivities;

   /**
    * Suffix on every period column header, marking the values as hours.
    */
   private String unitDuration = " [h]";


   public DetailedEmployeeUtilizationChart() {
   }


   /**
    * The customization document may be missing or lack the flag; in either case useTopProject
    * stays false.
    */
   public DetailedEmployeeUtilizationChart(Application application) {
      super( application,
             "DetailedEmployeeUtilizationChart" );

      Projectile projectile = application.getComponentOfType( Projectile.class );
      Document config = projectile.getCustomization( "Projectile" );

      if ( config != null
            && config.hasValue( "ShowTopProjectInChart" )
            && config.booleanValue( "ShowTopProjectInChart" ) ) {
         useTopProject = true;
      }
   }


   /**
    * Order matters: each addColumn takes the current startX, so with top projects the columns are
    * Employee 0, TopProject 1, Project 2, Salary 3, ExternalPrice 4, and startX ends at 5.
    */
   protected void addColumns() {
      startX = 0;

      addColumn( "default", startX++, "Employee", new TemplateBasedValueFormat() );

      if ( useTopProject ) {
         addColumn( "default", startX++, "TopProject", new TemplateBasedValueFormat() );
      }

      addColumn( "default", startX++, "Project", new TemplateBasedValueFormat() );

      String currency = projectile.getDefaultCurrency().getPrintConstant();

      // The captions built here must match those built in the per-employee evaluate, because
      // setFieldValue finds the column by this exact text.
      String internalPriceColumn = application.getCaption( "Document", "Salary" )
          + " [" + currency + "]";
      addColumn( "default", startX++, internalPriceColumn, new TemplateBasedValueFormat() );

      String externalPriceColumn = application.getCaption( "Document", "ExternalPrice" )
          + " [" + currency + "]";
      addColumn( "default", startX++, externalPriceColumn, new DoubleFormat() );

   }


   /**
    * Reads the chart parameters, writes all rows and then column headers. It always returns true,
    * since per-employee failures are reported or skipped without aborting.
    */
   public boolean evaluate( Document parameters,
                            ChartResult chartResult ) {
      this.parameters = parameters;

      ComputationCache computationCache = ComputationCache.getInstance(application);

      addColumns();

      ValueList inputData = parameters.collectionValue( "Inputdata" );

      topProjectCache = new Hashtable();

      // Explicit activity states in the parameters win. When they are absent or empty, the
      // passive, design and active workflow states are used, so closed states are left out.
      if ( parameters.hasValue( "RelevantProjectActivities" ) ) {
         relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
      }

      if ( relevantProjectActivities == null || relevantProjectActivities.size() == 0 ) {
         relevantProjectActivities = new ValueListImpl( application );
         ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
         Collection passiveStates = projectWorkflowConfig.getPassiveStates();
         Collection designedStates = projectWorkflowConfig.getDesignStates();
         Collection activeStates = projectWorkflowConfig.getActiveStates();
         Iterator i = passiveStates.iterator();
         while ( i.hasNext() ) {
            relevantProjectActivities.add( (Value) i.next() );
         }
         i = designedStates.iterator();
         while ( i.hasNext() ) {
            relevantProjectActivities.add( (Value) i.next() );
         }
         i = activeStates.iterator();
         while ( i.hasNext() ) {
            relevantProjectActivities.add( (Value) i.next() );
         }
      }

      // Employee links in Inputdata limit the chart to those employees. If Inputdata has none,
      // every employee is queried, sorted by descriptive sorting.
      ValueList employees = null;

      if ( inputData != null ) {
         for ( int i = 0; i < inputData.size(); i++ ) {
            Value value = inputData.get( i );

            // type 8: document link
            if ( value.getType() == 8 ) {
               if ( value.documentLinkValue().getType().equals( "Employee" ) ) {
                  // The list is created lazily, so it stays null when Inputdata holds no employee
                  // links, which triggers the query below.
                  if ( employees == null ) {
                     employees = new ValueListImpl( application );
                     employees.sort( application.getDescriptiveSorting() );
                  }
                  employees.add( value, (byte) 1 );
               }
            }
         }
      }

      if ( employees == null ) {
         Query query = new Query();
         query.setDocumentType( "Employee" );
         query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         query.setSorting( new DescriptiveSorting( application ) );

         employees = application.performQuery( query ).getCollection();
      }


      SpreadSheet sheet = spreadSheet;
      sheet.setWorksheetProperty( "BORDER", "1" );

      boolean topProjectsOnly = false;

      if ( parameters.hasValue( "TopProjectsOnly" ) ) {
         topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
      }

      boolean useProjectProbability = false;

      if ( parameters.hasValue( "UseProjectProbability" ) ) {
         useProjectProbability =
             parameters.booleanValue( "UseProjectProbability" );
      }

      // Unit links in Inputdata become a filter. A null list means no unit filter at all, not
      // "match nothing".
      ValueList units = null;

      if ( inputData != null ) {
         for ( int i = 0; i < inputData.size(); i++ ) {
            Value value = inputData.get( i );

            if ( value.getType() == 8 ) {
               if ( value.documentLinkValue().getType().equals( "Unit" ) ) {
                  if ( units == null ) {
                     units = new ValueListImpl( application );
                  }
                  units.add( value, (byte) 1 );
               }
            }
         }
      }


      // Start, End and Period are read again for each employee; each call appends rows below what
      // the sheet already holds.
      for ( int i = 0; i < employees.size(); i++ ) {
         DocumentLink employee = employees.get( i ).documentLinkValue();
         evaluate( employee,
                   sheet,
                   parameters.dateTimeValue( "Start" ),
                   parameters.dateTimeValue( "End" ),
                   parameters.stringValue( "Period" ),
                   topProjectsOnly,
                   units,
                   computationCache,
                   useProjectProbability );
      }

      finish( sheet );
      return true;
   }


   /**
    * Follows ParentProject links upward until none is left and returns a link to the last document
    * loaded. Example: A whose parent is B, whose parent is C with no parent, yields C. If a load
    * fails, the exception is reported and the last document read so far is used. The result is
    * cached per starting project. It returns null when the TopProject column is off or the project
    * is null.
    */
   protected DocumentLink getTopProject( DocumentLink project ) {
      if ( useTopProject && project != null ) {
         DocumentLink topProject = (DocumentLink) topProjectCache.get( project );
         if ( topProject != null ) {
            return topProject;
         }
         else {
            topProject = new DocumentLink( project );
            Document topLevel = null;
            while ( topProject != null ) {
               // Access control is turned off on each link in the chain, so parent projects are
               // read even if the user cannot open them directly.
               topProject.setAccessControl( false );
               try {
                  topLevel = application.getDocument( topProject );
                  topProject = topLevel.documentLinkValue( "ParentProject" );
               }
               catch ( Exception ex ) {
                  application.handleException( ex );
                  break;
               }
            }

            if ( topLevel != null ) {
               topProject = new DocumentLink( topLevel );
            }

            topProjectCache.put( project, topProject );
            return topProject;
         }
      }
      else {
         return null;
      }
   }


   /**
    * Writes one employee block. The first row carries the employee name, salaries and external
    * price next to the first project's hours, followed by more project rows, an N/A row, an
    * optional absences row, a blank row and a total row. The employee is skipped if access is
    * denied, the document cannot be loaded, it fails the unit filter, it is inactive, or its
    * capacity data is missing.
    */
   protected void evaluate( DocumentLink employee,
                            SpreadSheet sheet,
                            DateTime begin,
                            DateTime end,
                            String period,
                            boolean topProjectsOnly,
                            ValueList units,
                            ComputationCache computationCache,
                            boolean useProjectProbability ) {
      Document employeeDoc = null;

      try {
         employeeDoc = application.getDocument( employee );
      } catch ( AccessException e ) {
         return;
      } catch ( DatastoreException e ) {
         application.handleException( e );
         return;
      }

      // With a unit filter, the employee must belong to at least one of the selected units.
      if ( units != null ) {
         if ( employeeDoc.collectionValue( "Unit" ) == null
               || !employeeDoc.collectionValue( "Unit" ).containsAny( units ) ) {
            return;
         }
      }

      if ( employeeDoc == null ) {
         return;
      }

      if ( !employeeDoc.booleanValue( "Active" ) ) {
         return;
      }

      employee.toString();

      // Together with the row++ below, the block starts two rows under the sheet's current last
      // row, which leaves one empty row between employees.
      int row = sheet.getMaxY() + 1;


      Projectile projectile = application.getComponentOfType( Projectile.class );

      new Employee( employeeDoc );

      int periodConstant = CapacityChart.periodString2Constant( period );
      int periodFactor = CapacityChart.periodString2Factor( period );

      PeriodicEmployeeCapacity result = null;

      try {
         result = new PeriodicEmployeeCapacity( employeeDoc,
                                                begin,
                                                end,
                                                periodConstant,
                                                periodFactor,
                                                relevantProjectActivities,
                                                computationCache,
                                                useProjectProbability );
      }
      catch ( DataNotFoundException ex ) {
         application.handleException( ex );
         return;
      }

      // When topProjectsOnly is set, the argument is false; the same flag then goes to getCapacity
      // in addProjectData.
      ValueList projects = result.getProjects( !topProjectsOnly );
      projects.sort( application.getDescriptiveSorting() );


      row++;

      Cell cell = new Cell( employeeDoc.getDisplayName( false ) );
      setFieldValue( "Employee", row, cell );

      String currency = projectile.getDefaultCurrency().getPrintConstant();
      String internalPriceColumn = application.getCaption( "Document", "Salary" )
          + " [" + currency + "]";

      String salaries = getSalaries( employeeDoc, begin, end );
      cell = new Cell( salaries );
      cell.setProperty( "ALIGN", "RIGHT" );
      setFieldValue( internalPriceColumn, row, cell );


      String externalPriceColumn = application.getCaption( "Document", "ExternalPrice" )
          + " [" + currency + "]";
      setFieldValue( externalPriceColumn, row, new Cell( employeeDoc.doubleValue( "ExternalPrice" ) ) );


      ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );

      Collection closed = projectWorkflowConfig.getClosedStates();


      // Projects with no Active value or in a closed workflow state are skipped. Load failures are
      // reported, and the project stays null, so it is skipped as well.
      for ( int i = 0; i < projects.size(); i++ ) {
         DocumentLink globalProjectLink = projects.get( i ).documentLinkValue();

         globalProjectLink.setAccessControl( false );
         Document project = null;

         try {
            project = application.getDocument( globalProjectLink );
         } catch ( AccessException ex ) {
            application.handleException( ex );
         } catch ( DataNotFoundException ex ) {
            application.handleException( ex );
         }

         if ( project == null || project.getValue( "Active" ).isNull() ) {
            continue;
         }

         Value active = project.getValue( "Active" );

         if ( !closed.contains( active ) ) {
            row = addProjectData( result,
                                  globalProjectLink,
                                  topProjectsOnly,
                                  row,
                                  sheet,
                                  period );
         }
      }

      // Catch data for capacity not attached to any project (-> no attached
      // capacity demands)
      row = addProjectData( result,
                            null,
                            topProjectsOnly,
                            row,
                            sheet,
                            period );


      // Absences get a row only if at least one period has a nonzero value; the total row below is
      // written whatever its values.
      double[] capacity = result.getAbsenceCapacity( CapacityDisplayMode.HOURS );

      boolean use = false;

      for ( int j = 0; j < capacity.length; j++ ) {
         double val = capacity[ j ];
         if ( val != 0 ) {
            use = true;
         }
      }

      if ( use ) {
         for ( int j = 0; j < capacity.length; j++ ) {
            if ( j == 0 ) {
               setFieldValue( "Project", row, application.getCaption( "Chart", "Absences" ) );
            }

            String columnName = "";

            TimePeriod interval = result.getPeriodInterval( j );
            DateTime intervalBegin = interval.getStart();
            DateTime intervalEnd = interval.getEnd();
            columnName = CapacityChart.getPeriodStatement( period,
                intervalBegin,
                intervalEnd )
                + unitDuration;

            double val = capacity[ j ];

            Cell temp = new Cell( columnName );
            // Row 0 receives each period's header; writing the same period again for every row
            // sets the same label, because the periods come from the same result.
            sheet.set( j + startX, 0, temp );

            temp = new Cell( val );
            temp.setProperty( "PRECISION", "2" );
            sheet.set( j + startX, row, temp );
         }
         row++;
      }

      // Leaves one blank row between the absences (or last project) and the total.
      row++;

      capacity = result.getTotalCapacity( CapacityDisplayMode.HOURS );
      for ( int j = 0; j < capacity.length; j++ ) {
         if ( j == 0 ) {
            setFieldValue( "Project",
                           row,
                           application.getCaption( "Chart", "Total" ) );
         }

         String columnName = "";

         TimePeriod interval = result.getPeriodInterval( j );
         DateTime intervalBegin = interval.getStart();
         DateTime intervalEnd = interval.getEnd();
         columnName = CapacityChart.getPeriodStatement( period,
             intervalBegin,
             intervalEnd )
             + unitDuration;

         double val = capacity[ j ];

         Cell temp = new Cell( columnName );
         sheet.set( j + startX, 0, temp );

         temp = new Cell( val );
         temp.setProperty( "PRECISION", "2" );
         sheet.set( j + startX, row, temp );
      }
      row += 2;
   }


   /**
    * Writes one row of hours for the project, with a null link meaning capacity not attached to
    * any project, and returns the next free row. If every period value is zero, nothing is written
    * and row comes back unchanged. Otherwise it returns row + 1.
    */
   private int addProjectData( PeriodicEmployeeCapacity result,
                               DocumentLink globalProjectLink,
                               boolean topProjectsOnly,
                               int row,
                               SpreadSheet sheet,
                               String period ) {
      double[] capacity = result.getCapacity( globalProjectLink,
                                              topProjectsOnly,
                                              CapacityDisplayMode.HOURS );

      // Only display data for projects this employee is actually working for.
      boolean use = false;
      for ( int j = 0; j < capacity.length; j++ ) {
         double val = capacity[ j ];
         if ( val != 0 ) {
            use = true;
         }
      }

      if ( !use ) {
         return row;
      }

      for ( int j = 0; j < capacity.length; j++ ) {
         // getTopProject caches its answer, so calling it for each period reads the parent chain
         // only the first time.
         DocumentLink topLevel = getTopProject( globalProjectLink );

         if ( globalProjectLink == null ) {
            setFieldValue( "Project", row, application.getCaption( "Chart", "N/A" ) );
            // When useTopProject is false there may be no TopProject column; the lookup of that
            // column name is then left to setFieldValue.
            setFieldValue( "TopProject", row, application.getCaption( "Chart", "N/A" ) );
         }
         else {
            setFieldValue( "Project", row, application.getCaption( globalProjectLink, false ) );
            setFieldValue( "TopProject", row, application.getCaption( topLevel, false ) );
         }

         String columnName = "";

         TimePeriod interval = result.getPeriodInterval( j );
         DateTime intervalBegin = interval.getStart();
         DateTime intervalEnd = interval.getEnd();
         columnName = CapacityChart.getPeriodStatement( period,
             intervalBegin,
             intervalEnd )
             + unitDuration;

         double val = capacity[ j ];

         Cell temp = new Cell( columnName );
         sheet.set( j + startX, 0, temp );

         temp = new Cell( val );
         temp.setProperty( "PRECISION", "2" );
         sheet.set( j + startX, row, temp );
      }
      row++;
      return row;
   }


   /**
    * Groups the documents of jobs into separate collections keyed by each job's "Employee" string
    * value. Jobs that cannot be read are skipped, and datastore errors are reported first.
    */
   protected Hashtable sort( CollectionDocument jobs ) {
      Hashtable ps = new Hashtable();

      Document job = null;

      for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
         DocumentLink jobLink = jobs.getDocumentLink( i );

         try {
            job = application.getDocument( jobLink );
         } catch (AccessException e) {
            continue;
         } catch (DatastoreException e) {
            application.handleException( e );
            continue;
         }

         String project = job.stringValue( "Employee" );
         CollectionDocument projectJob = (CollectionDocument) ps.get( project );

         if ( projectJob == null ) {
            projectJob = new CollectionDocumentImpl( application, "" );
            ps.put( project, projectJob );
         }
         projectJob.addDocument( job, (byte) 1 );
      }
      return ps;
   }


   /**
    * Returns the salaries of the employee's contracts that overlap begin to end, sorted by
    * ContractBegin and printed with precision 2 as a comma-separated list, or else the employee's
    * own Salary.
    */
   private String getSalaries( Document employeeDoc, DateTime begin, DateTime end ) {
      String result = "";

      Query query = new Query();

      query.setDocumentType( "EmployeeContract" );
      // Contracts are queried without access control, so the salary column does not depend on the
      // viewer's rights to contract documents.
      query.setAccessControl( false );
      query.add( Query.exp( "Employee", "=", new Value( employeeDoc.createDocumentLink() ) ) );

      boolean contractFound = false;

      Sorting sorting = new Sorting( application );
      sorting.sort( "ContractBegin", true );
      query.setSorting( sorting );

      double salary2 = 0;


      CollectionDocument list = application.performQuery( query );

      TimePeriod period = new TimePeriod( begin, end );

      if ( list.getDocumentCount() > 0 ) {
         for ( int i = 0; i < list.getDocumentCount(); i++ ) {
            Document temp = list.getDocument( i );

            DateTime b1 = temp.dateValue( "ContractBegin" );
            DateTime e1 = null;
            if ( !temp.getValue( "ContractEnd" ).isNull() ) {
               e1 = temp.dateValue( "ContractEnd" );
            }

            // A contract counts if its begin or end falls inside the period, if it starts before
            // the period and ends after it, or if it is open-ended and starts before the period.
            // An open-ended contract starting after the period does not count.
            boolean add = false;

            if ( period.isInside( b1 ) ) {
               add = true;
            }
            else if ( e1 != null ) {
               if ( period.isInside( e1 ) ) {
                  add = true;
               }
               else {
                  if ( b1.compare( begin ) < 0 && end.compare( e1 ) < 0 ) {
                     add = true;
                  }
               }
            }
            else if ( b1.compare( begin ) < 0 ) {
               add = true;
            }

            if ( add ) {
               contractFound = true;
               double salary = temp.doubleValue( "Salary" );
               // The first matching salary is always printed. Later ones are appended only when
               // they differ from salary2, the previous value held in this branch. Example: 3000,
               // 3500, 3500 gives "3000.00, 3500.00".
               if ( result.equals( "" ) ) {
                  result += StringUtils.printPrecision( salary, 2 );
               }
               else {
                  if ( salary != salary2 ) {
                     result += ", " + StringUtils.printPrecision( salary, 2 );
                  }
                  salary2 = salary;
               }
            }
         }
      }

      // Without any overlapping contract, the Salary field on the employee document is used
      // instead.
      if ( !contractFound ) {
         result = StringUtils.printPrecision( employeeDoc.doubleValue( "Salary" ), 2 );
      }

      return result;
   }


   /**
    * The spreadsheet argument is ignored; headers are built from the columns that addColumns
    * registered.
    */
   public void finish( SpreadSheet spreadSheet ) {
      generateColumnHeaders();
   }


   /**
    * The title shows the chart title with the Start and End dates, followed by the "default"
    * worksheet and the standard parameter info. It uses parameters, so evaluate must have run
    * first.
    */
   public void format( DocumentWriter output ) {
      String titleString = getTitle();
      titleString += ":  " + parameters.dateValue( "Start" ).getDateString()
          + " - " + parameters.dateValue( "End" ).getDateString();
      Text title = new Text( titleString );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space() );

      ChartUtils.addWorksheet( this, output, "", "default" );
      ChartUtils.addDefaultParameterInfo( this, output );
   }


   /**
    * Makes the chart available to both capacity and employee charts under the same action name.
    */
   @Override
   public void registerChart() {
      ChartRegistry.registerChart( "CapacityChart",
                                   "PerformDetailedUtilizationChart",
                                   getClass() );
      ChartRegistry.registerChart( "EmployeeChart",
                                   "PerformDetailedUtilizationChart",
                                   getClass() );

   }
}
