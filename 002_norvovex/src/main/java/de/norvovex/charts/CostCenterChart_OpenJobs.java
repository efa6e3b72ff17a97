/*
 * Builds a two-sheet report of jobs with no "Closed" timestamp, grouped by the cost center stored
 * on each job's employee. evaluate collects projects, units and employees from the parameters and
 * loads jobs through getJobs. sort then files each open job into a per-cost-center table that
 * holds both a project-to-jobs list and an employee-to-project-to-jobs map. For each cost center,
 * in the order given by the application's comparator, evaluateEmployees writes a block to the
 * "Employees" sheet and evaluateProjects writes one to the "Projects" sheet, each with its own row
 * counter. format later renders both sheets from the shared spreadSheet, whose columns addColumns
 * defines before any field is written.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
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
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;

import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CostCenterChart_OpenJobs extends AbstractProjectileChart
{
  public CostCenterChart_OpenJobs()
  {
  }

  public CostCenterChart_OpenJobs( Application application )
  {
    super( application,
           "CostCenterChart_OpenJobs" );
  }

  /**
   * Columns are numbered per sheet: x restarts at 0 for "Projects", and because "Employees" has an
   * extra Job column at index 1, the same field sits one index further right there, e.g. OpenTime
   * is 4 on "Employees" and 3 on "Projects".
   */
  protected void addColumns()
  {
    // One DurationFormat from the application is shared by all six time columns; each other column
    // gets a new format instance.
    DurationFormat durationFormat =
        application.getComponentOfType( DurationFormat.class );

    int x = 0;

    addColumn( "Employees",
               x++,
               "Project",
               new TemplateBasedValueFormat() );

    addColumn( "Employees",
               x++,
               "Job",
               new TemplateBasedValueFormat() );

    addColumn( "Employees",
               x++,
               "EstimatedTime",
               durationFormat );

    addColumn( "Employees",
               x++,
               "ActualTime",
               durationFormat );

    addColumn( "Employees",
               x++,
               "OpenTime",
               durationFormat );

    addColumn( "Employees",
               x++,
               "EstimatedEnd",
               new DoubleFormat() );

    addColumn( "Employees",
               x++,
               "CalculatoryCompletion",
               new DoubleFormat() );

    x = 0;

    addColumn( "Projects",
               x++,
               "Project",
               new TemplateBasedValueFormat() );

    addColumn( "Projects",
               x++,
               "EstimatedTime",
               durationFormat );

    addColumn( "Projects",
               x++,
               "ActualTime",
               durationFormat );

    addColumn( "Projects",
               x++,
               "OpenTime",
               durationFormat );

    addColumn( "Projects",
               x++,
               "EstimatedEnd",
               new DoubleFormat() );

    addColumn( "Projects",
               x++,
               "CalculatoryCompletion",
               new DoubleFormat() );
  }

  public boolean evaluate( Document parameters,
                           ChartResult result )
  {
    Projectile projectile = application.getComponentOfType(
        Projectile.class );

    // Columns are defined on every call, before any value is written.
    addColumns();

    SpreadSheet s = spreadSheet;

    // projects can be null; both checks below pass null through unchanged, and getJobs treats null
    // as no project restriction.
    CollectionDocument projects = CostCenterChart.getProjects( application,
        parameters,
        false );

    if( projects != null )
    {
      // The selection is reduced with getTopProjects and then widened with addSubProjects; the
      // second null check guards against the first call yielding null.
      projects = projectile.getTopProjects( projects );
    }

    if( projects != null )
    {
      projects = projectile.addSubProjects( projects );
    }

    CollectionDocument units = CostCenterChart.getUnits( application,
        parameters );
    // The units are passed into the employee lookup, and getJobs uses the resulting employees to
    // restrict the job query.
    CollectionDocument employees = CostCenterChart.getEmployees( application,
        parameters,
        units,
        true );

    CollectionDocument jobs = getJobs( parameters,
                                       projects,
                                       employees );

    // Each key of sorted is a cost center string and each value a Hashtable as built by sort.
    Hashtable sorted = sort( jobs );

    // Hashtable keys come in no defined order, so they are copied into a ValueList and sorted with
    // the application's comparator before any block is written.
    Enumeration costCenters = sorted.keys();

    ValueList costCentersSorted = new ValueListImpl();

    while( costCenters.hasMoreElements() )
    {
      String costCenter = (String) costCenters.nextElement();

      costCentersSorted.add( new Value( costCenter ) );
    }

    costCentersSorted.sort( new Sorting( application ).getComparator(
        application ) );

    // Data rows start at 1 on both sheets, leaving row 0, which format styles separately, for the
    // column headers.
    int employeeRow = 1;
    int projectRow = 1;

    for( int i = 0; i < costCentersSorted.size(); i++ )
    {
      String costCenter = costCentersSorted.get( i ).stringValue();

      // Mapping null to "" matches how sort files jobs whose employee has no readable cost center,
      // so the lookup below still finds that bucket.
      if( costCenter == null )
      {
        costCenter = "";
      }

      employeeRow = evaluateEmployees( s,
                                       costCenter,
                                       (Hashtable) sorted.get( costCenter ),
                                       employeeRow );

      // Each increment leaves one blank row after a block; the two counters are kept apart because
      // a cost center can take a different number of rows on each sheet.
      employeeRow++;

      projectRow = evaluateProjects( s,
                                     costCenter,
                                     (Hashtable) sorted.get( costCenter ),
                                     projectRow );

      projectRow++;
    }

    // Headers are generated after the data, once per sheet and each after selecting that sheet;
    // "Employees" is left selected at the end.
    s.selectWorksheet( "Projects" );

    generateColumnHeaders();

    s.selectWorksheet( "Employees" );

    generateColumnHeaders();

    return true;
  }

  /**
   * Writes one cost center block to "Employees": a heading row, then for each employee a name row,
   * one row per job ordered by project and then job, a total row and one blank row. It returns the
   * next free row; starting at row 1 with one employee holding two jobs, the heading is row 1, the
   * name row 2, the jobs rows 3 and 4, the total row 5, row 6 stays blank, and 7 is returned.
   */
  private int evaluateEmployees( SpreadSheet sheet,
                                 String costCenter,
                                 Hashtable costCenterData,
                                 int row )
  {
    sheet.selectWorksheet( "Employees" );

    Enumeration keys = costCenterData.keys();

    ValueList employees = new ValueListImpl();

    while( keys.hasMoreElements() )
    {
      DocumentLink link = (DocumentLink) keys.nextElement();

      // The cost center table holds project keys and employee keys side by side, so only links of
      // type "Employee" are taken here.
      if( link.getType().equals( "Employee" ) )
      {
        employees.add( new Value( link ) );
      }
    }

    employees.sort( application.getDescriptiveSorting() );

    setFieldValue( "Project",
                   row++,
                   application.getCaption( "Chart",
                                           "CostCenter" ) + ":" + costCenter );

    for( int i = 0; i < employees.size(); i++ )
    {
      DocumentLink employee = employees.get( i ).documentLinkValue();
      setFieldValue( "Project",
                     row++,
                     application.getCaption( employee,
                                              true ) );

      double estimatedTotal = 0.0;
      double currentTotal = 0.0;
      double openTotal = 0.0;

      // For an employee key the value is a Hashtable from project link to that employee's jobs on
      // the project.
      Hashtable employeeData = (Hashtable) costCenterData.get( employee );
      Enumeration projects = employeeData.keys();

      ValueList projectsSorted = new ValueListImpl();

      while( projects.hasMoreElements() )
      {
        projectsSorted.add( new Value( (DocumentLink) projects.nextElement() ) );
      }

      projectsSorted.sort( application.getDescriptiveSorting() );

      for( int j = 0; j < projectsSorted.size(); j++ )
      {
        DocumentLink project = projectsSorted.get( j ).documentLinkValue();
        ValueList jobs = (ValueList) employeeData.get( project );
        jobs.sort( application.getDescriptiveSorting() );

        for( int k = 0; k < jobs.size(); k++ )
        {
          Document job = jobs.get( k ).documentLinkValue().getDocument();

          setFieldValue( "Project",
                         row,
                         application.getCaption( project,
                                                 true ) );
          setFieldValue( "Job",
                         row,
                         job.getDisplayName( false ) );

          double estimated = job.doubleValue( "EstimatedTime" );

          setFieldValue( "EstimatedTime",
                         row,
                         estimated );

          estimatedTotal += estimated;

          double current = job.doubleValue( "ActualTime" );

          setFieldValue( "ActualTime",
                         row,
                         current );

          currentTotal += current;

          // A negative difference, as with 10 estimated and 12 actual hours, leaves the OpenTime
          // cell empty and is not added to openTotal, so overruns never reduce the total.
          double open = estimated - current;

          if( open >= 0 )
          {
            setFieldValue( "OpenTime",
                           row,
                           open );

            openTotal += open;
          }

          if( job.dateValue( "EndDatePlanning" ) != null )
          {
            setFieldValue( "EstimatedEnd",
                           row,
                           job.dateValue( "EndDatePlanning" ).getDateString() );
          }

          // Completion is actual over estimated times 100, e.g. 6 of 8 gives 75.0; a zero estimate
          // leaves the cell empty rather than writing an infinite or NaN value.
          if( estimated != 0 )
          {
            setFieldValue( "CalculatoryCompletion",
                           row,
                           current / estimated * 100.0 );
          }

          row++;
        }
      }

      // The total row is the row right after the last job; the employee caption here is requested
      // with false, unlike the name row above.
      setFieldValue( "Project",
                     row,
                     application.getCaption( "Chart",
                                             "Total" ) + " "
                     + application.getCaption( employee,
                                               false ) );

      setFieldValue( "EstimatedTime",
                     row,
                     estimatedTotal );

      setFieldValue( "ActualTime",
                     row,
                     currentTotal );

      setFieldValue( "OpenTime",
                     row,
                     openTotal );

      if( estimatedTotal != 0 )
      {
        setFieldValue( "CalculatoryCompletion",
                       row,
                       currentTotal / estimatedTotal * 100.0 );
      }

      // Two increments: one past the total row and one to leave a blank row before the next
      // employee.
      row++;
      row++;
    }

    return row;
  }

  /**
   * Writes one cost center block to "Projects": a heading row, one summed row per project and a
   * cost center total row, with no blank row of its own, since evaluate adds the gap. Starting at
   * row 1 with two projects, the heading is row 1, the projects rows 2 and 3, the total row 4, and
   * 5 is returned.
   */
  private int evaluateProjects( SpreadSheet sheet,
                                String costCenter,
                                Hashtable costCenterData,
                                int row )
  {
    sheet.selectWorksheet( "Projects" );

    Enumeration keys = costCenterData.keys();

    ValueList projects = new ValueListImpl();

    while( keys.hasMoreElements() )
    {
      DocumentLink link = (DocumentLink) keys.nextElement();

      if( link.getType().equals( "Project" ) )
      {
        projects.add( new Value( link ) );
      }
    }

    projects.sort( application.getDescriptiveSorting() );

    setFieldValue( "Project",
                   row,
                   application.getCaption( "Chart",
                                           "CostCenter" ) + ":" + costCenter );

    row++;

    double estimatedTotal = 0.0;
    double currentTotal = 0.0;
    double openTotal = 0.0;

    for( int i = 0; i < projects.size(); i++ )
    {
      DocumentLink project = projects.get( i ).documentLinkValue();

      setFieldValue( "Project",
                     row,
                     application.getCaption( project,
                                             true ) );

      double estimated = 0.0;
      double current = 0.0;
      double open = 0.0;

      // Every project key has a list here, because sort creates the project's list in the same
      // step that files the job under its employee.
      ValueList jobs = (ValueList) costCenterData.get( project );

      for( int k = 0; k < jobs.size(); k++ )
      {
        Document job = jobs.get( k ).documentLinkValue().getDocument();

        estimated += job.doubleValue( "EstimatedTime" );

        current += job.doubleValue( "ActualTime" );

        // Open time is clipped at zero per job before summing: jobs of 10/5 and 4/7
        // estimated/actual hours give open 5, not 2, while estimated sums to 14 and actual to 12.
        double localOpen = job.doubleValue( "EstimatedTime" )
            - job.doubleValue( "ActualTime" );

        if( localOpen >= 0 )
        {
          open += localOpen;
        }
      }

      estimatedTotal += estimated;
      currentTotal += current;
      openTotal += open;

      setFieldValue( "EstimatedTime",
                     row,
                     estimated );

      setFieldValue( "ActualTime",
                     row,
                     current );

      setFieldValue( "OpenTime",
                     row,
                     open );

      if( estimated != 0 )
      {
        setFieldValue( "CalculatoryCompletion",
                       row,
                       current / estimated * 100.0 );
      }

      try
      {
        // The end date is read with access control turned off. A project that still cannot be read,
        // or has no planned end, only leaves its end date cell empty.
        project.setAccessControl( false );

        Document projectDoc = application.getDocument( project );

        if( projectDoc.dateValue( "ProjectEndDatePlanning" ) != null )
        {
          setFieldValue( "EstimatedEnd",
                         row,
                         projectDoc.dateValue( "ProjectEndDatePlanning" ).getDateString() );
        }
      }
      catch( AccessException ex )
      {
      }
      catch( DatastoreException ex )
      {
        // A datastore failure is reported, but the row still advances, so the remaining projects
        // are written.
        application.handleException( ex );
      }

      row++;
    }

    // The cost center total row follows the last project row directly.
    setFieldValue( "Project",
                   row,
                   application.getCaption( "Chart",
                                           "Total" ) + " " + costCenter );

    setFieldValue( "EstimatedTime",
                   row,
                   estimatedTotal );

    setFieldValue( "ActualTime",
                   row,
                   currentTotal );

    setFieldValue( "OpenTime",
                   row,
                   openTotal );

    if( estimatedTotal != 0 )
    {
      setFieldValue( "CalculatoryCompletion",
                     row,
                     currentTotal / estimatedTotal * 100.0 );
    }

    row++;

    return row;
  }

  /**
   * Groups open jobs by the cost center read from each job's employee document. A job is filed
   * only if it has no "Closed" value and links both an employee and a project; it then appears
   * twice, in the project's job list and in the employee's per-project list, both held in the same
   * Hashtable for that cost center.
   */
  private Hashtable sort( final CollectionDocument jobs )
  {
    Hashtable all = new Hashtable();

    for( int i = 0; i < jobs.getDocumentCount(); i++ )
    {
      DocumentLink jobLink = jobs.getDocumentLink( i );

      try
      {
        // Each job is loaded individually; an AccessException on it skips the job silently, while
        // a DatastoreException is reported and the job skipped.
        Document job = application.getDocument( jobLink );

        if( job.dateTimeValue( "Closed" ) == null )
        {
          DocumentLink employee = job.documentLinkValue( "Employee" );

          DocumentLink project = job.documentLinkValue( "Project" );

          String costCenter = null;

          if( employee != null )
          {
            // The lookup runs with access control off on this link; an AccessException still
            // leaves costCenter null, so the job is filed under the empty string.
            employee.setAccessControl( false );

            try
            {
              costCenter = application.getDocument( employee ).stringValue(
                  "CostCenter" );
            }
            catch( AccessException ex )
            {
            }
            catch( DatastoreException ex )
            {
              application.handleException( ex );

              // Only this job is skipped on a datastore failure; the loop continues with the next
              // link.
              continue;
            }

            if( project != null )
            {
              if( costCenter == null )
              {
                costCenter = "";
              }

              // Arbeitspakete je Projekt der Kostenstelle
              Hashtable data = (Hashtable) all.get( costCenter );

              if( data == null )
              {
                data = new Hashtable();

                all.put( costCenter,
                         data );
              }

              // Project and employee links are keys of the same table and are told apart later by
              // their type in evaluateEmployees and evaluateProjects.
              ValueList projectData = (ValueList) data.get( project );

              if( projectData == null )
              {
                projectData = new ValueListImpl();

                data.put( project,
                          projectData );
              }

              // The job link is built from the loaded document rather than reusing jobLink.
              projectData.add( new Value( new DocumentLink( job ) ) );

              // Arbeitspakete je Mitarbeiter und Projekt der Kostenstelle
              Hashtable employeeData = (Hashtable) data.get( employee );

              if( employeeData == null )
              {
                employeeData = new Hashtable();

                data.put( employee,
                          employeeData );
              }

              ValueList employeeProjectData = (ValueList) employeeData.get(
                  project );

              if( employeeProjectData == null )
              {
                employeeProjectData = new ValueListImpl();

                employeeData.put( project,
                                  employeeProjectData );
              }

              employeeProjectData.add( new Value( new DocumentLink( job ) ) );
            }
          }
        }
      }
      catch( AccessException ex )
      {
      }
      catch( DatastoreException ex )
      {
        application.handleException( ex );
      }
    }

    return all;
  }

  /**
   * Renders the "Employees" sheet and then the "Projects" sheet, each preceded by a title and
   * followed by a space, and finally appends the default parameter info. Each border and style
   * call comes after selecting the sheet it is meant for.
   */
  public void format( DocumentWriter output )
  {
    spreadSheet.selectWorksheet( "Employees" );

    Text title =
        new Text( application.getCaption( "Chart",
                                         "Status offene Arbeitspakete (Mitarbeitersicht)" ) );

    format( title,
            (byte) 3 );

    output.add( title );
    output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty( "BORDER",
                                      "1" );

    // Column 0 and row 0 get their own styles, separate from the rest of the sheet.
    format( spreadSheet.selectColumn( 0 ),
            (byte) 2 );
    format( spreadSheet.selectRow( 0 ),
            (byte) 1 );

    output.add( spreadSheet );
    output.add( new DocumentWriter.Space() );

    spreadSheet.selectWorksheet( "Projects" );

    title =
        new Text( application.getCaption( "Chart",
                                          "Status offene Arbeitspakete (Projektsicht)" ) );

    format( title,
            (byte) 3 );

    output.add( title );
    output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty( "BORDER",
                                      "1" );

    format( spreadSheet.selectColumn( 0 ),
            (byte) 2 );
    format( spreadSheet.selectRow( 0 ),
            (byte) 1 );

    output.add( spreadSheet );
    output.add( new DocumentWriter.Space() );

    ChartUtils.addDefaultParameterInfo( this,
                                        output );
  }

  /**
   * Adds a condition on field for the given links: nothing for null or an empty collection, which
   * leaves the query unrestricted on that field, a single expression for one link, and otherwise
   * an OR of one expression per link, e.g. three employees give an OR of three expressions.
   */
  private void addExpression( final Query q,
                              final String field,
                              final byte compare,
                              final CollectionDocument values )
  {
    if( values == null )
    {
      return;
    }

    if( values.getDocumentCount() == 0 )
    {
      return;
    }

    if( values.getDocumentCount() == 1 )
    {
      q.add( new QueryExpression( field,
                                  compare,
                                  new Value( values.getDocumentLink( 0 ) ) ) );
    }
    else
    {
      QueryExpression[] exps = new QueryExpression[values.getDocumentCount()];

      for( int i = 0; i < values.getDocumentCount(); i++ )
      {
        exps[i] = new QueryExpression( field,
                                       compare,
                                       new Value( values.getDocumentLink( i ) ) );
      }

      q.add( com.cyteto.v20.datastore.Query.or( exps ) );
    }
  }

  /**
   * Same rules as the CollectionDocument variant, but each Value from the list is used directly in
   * its expression.
   */
  private void addExpression( final Query q,
                              final String field,
                              final byte compare,
                              final ValueList values )
  {
    if( values == null )
    {
      return;
    }

    if( values.size() == 0 )
    {
      return;
    }

    if( values.size() == 1 )
    {
      q.add( new QueryExpression( field,
                                  compare,
                                  values.get( 0 ) ) );
    }
    else
    {
      QueryExpression[] exps = new QueryExpression[values.size()];

      for( int i = 0; i < values.size(); i++ )
      {
        exps[i] = new QueryExpression( field,
                                       compare,
                                       values.get( i ) );
      }

      q.add( com.cyteto.v20.datastore.Query.or( exps ) );
    }
  }

  /**
   * Collects the Job links named in the "Inputdata" parameter and prepares a Job query, limited to
   * the given employees, with the "SQL_LoadAll" property set. Without projects it returns the
   * query result when no Job links were given, or else only the given links, in which case the
   * employee restriction is not applied; with projects it bulk-loads their jobs and adds the given
   * links.
   */
  private CollectionDocument getJobs( final Document parameters,
                                      final CollectionDocument projects,
                                      final CollectionDocument employees )
  {
    CollectionDocument jobs = new CollectionDocumentImpl( application,
                                                          "" );

    ValueList parameterDocs = parameters.collectionValue( "Inputdata" );

    for( int i = 0; i < parameterDocs.size(); i++ )
    {
      DocumentLink link = parameterDocs.get( i ).documentLinkValue();

      if( link.getType().equals( "Job" ) )
      {
        jobs.addDocumentLink( link );
      }
    }

    Query q = new Query();

    q.setDocumentType( "Job" );

    q.setSpecialProperty( "SQL_LoadAll",
                          new Value( true ) );

    addExpression( q,
                   "Employee",
                   (byte) 0,
                   employees );

    CollectionDocument filteredJobs = new CollectionDocumentImpl( application,
                                      "" );

    if( projects == null && jobs.getDocumentCount() < 1 )
    {
      return application.perform( q );
    }
    else if( projects == null && jobs.getDocumentCount() > 0 )
    {
      return jobs;
    }

    // projects is non-null here, because both branches above return whenever it is null.
    Vector projectLinks = new Vector();

    for( int i = 0; i < projects.getDocumentCount(); i++ )
    {
      projectLinks.addElement( projects.getDocumentLink( i ) );
    }

    Projectile projectile = application.getComponentOfType(
        Projectile.class );

    // bulkLoad runs the employee-restricted query together with the project conditions that
    // getQueryPackages builds from the collected links; its result replaces the empty collection
    // created above.
    filteredJobs = projectile.bulkLoad( q,
                                        projectile.getQueryPackages( "Project",
        "=",
        projectLinks ) );

    // The jobs named in the parameters are merged into the loaded result.
    filteredJobs.add( jobs, false, (byte) 1 );

    return filteredJobs;
  }

  /**
   * Registers this class with ChartRegistry under "CostCenterChart" and "PerformOpenJobsChart".
   */
  @Override
  public void registerChart()
  {
    ChartRegistry.registerChart( "CostCenterChart",
                                 "PerformOpenJobsChart",
                                 getClass() );
  }

}
