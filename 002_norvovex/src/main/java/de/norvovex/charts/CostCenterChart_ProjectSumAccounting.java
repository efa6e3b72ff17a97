/*
 * Builds a report of hours per employee cost center. Project time-tracking hours are grouped by
 * project and employee, and working-time entries by presence caption and employee, each with
 * subtotals, followed by one grand total. evaluate(Document, ChartResult) loads projects,
 * employees, jobs, time trackings and working times through CostCenterChart helpers, feeds them to
 * the two classify methods that fill costCenterMap, then writes the rows in sorted key order. The
 * job, employee, project and cost-center lookups are cached in Hashtables on the instance, so
 * repeated time trackings for one job cost a single fetch.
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
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class CostCenterChart_ProjectSumAccounting extends AbstractProjectileChart {

  // cost center name -> { project name -> employees, absence name -> employees }
  protected TreeMap costCenterMap;
  /**
   * Cache from the first key of a time tracking's Job link to the job document; filled by getJob,
   * and nothing is stored when the key cannot be read.
   */
  protected Hashtable jobForTimeTracking;
  /**
   * Cache from job-link key to the employee document linked by that job, so all time trackings of
   * one job share one employee fetch.
   */
  protected Hashtable employeeForTimeTracking;
  /**
   * Cache from the job's own "Job" string value (not the link key used by the other caches) to its
   * project's cost center name.
   */
  protected Hashtable costCenterForJob;
  /**
   * Cache from job-link key to the project document, filled by getProject.
   */
  protected Hashtable projectForJob;
  protected DateTime start;
  protected DateTime end;
  /**
   * Running sum of every hour row written by evaluate(SpreadSheet), project and absence rows
   * alike; only the constructor sets it to zero.
   */
  protected double totalHours;

  /**
   * Allocates no maps; costCenterMap and the caches exist only when the Application constructor is
   * used.
   */
  public CostCenterChart_ProjectSumAccounting() {
    super();
  }


  public CostCenterChart_ProjectSumAccounting(Application application) {
    super(application, "CostCenterChart_ProjectSumAccounting");
    costCenterMap = new TreeMap();
    jobForTimeTracking = new Hashtable();
    employeeForTimeTracking = new Hashtable();
    costCenterForJob = new Hashtable();
    projectForJob = new Hashtable();
    totalHours = 0;
  }


  /**
   * Both column captions are the names setFieldValue uses to address cells, so they must match the
   * strings in evaluate(SpreadSheet) exactly.
   */
  protected void addColumns() {
    DurationFormat durationFormat =
        application.getComponentOfType(DurationFormat.class);
    int x = 0;
    addColumn("default", x++, "Project and Misc. Times", new TemplateBasedValueFormat());
    addColumn("default", x++, "Times (h)", durationFormat);
  }



  public boolean evaluate(Document parameters, ChartResult result) {

    Projectile projectile = application.getComponentOfType(
        Projectile.class);

    // Columns have to exist before any row is written, because evaluate(SpreadSheet) addresses
    // cells by column caption.
    addColumns();

    // Get Parameters:
    start = parameters.dateValue("Start");
    end = parameters.dateValue("End");

    final SpreadSheet s = spreadSheet;
    s.setWorksheetProperty("BORDER", "1");

    CollectionDocument projects = CostCenterChart.getProjects(application,
        parameters, true);
    // Each project step runs only on a non-null collection: the result of getProjects goes through
    // getTopProjects, then addSubProjects, and a null result passes through unchanged.
    if (projects != null) {
      projects = projectile.getTopProjects(projects);
    }
    if (projects != null) {
      projects = projectile.addSubProjects(projects);
    }

    CollectionDocument units = CostCenterChart.getUnits(application, parameters);
    CollectionDocument employees = CostCenterChart.getEmployees(application, parameters,
        units, false);

    CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);

    CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application,
        parameters, jobs);
    CollectionDocument workingTimes = CostCenterChart.getWorkingTimes(application,
        parameters, employees);


    // Time trackings are classified before working times, but either call may create a cost-center
    // entry; each creates the other slot of the two-map array empty, so the order doesn't affect
    // the result.
    classifyTimeTrackings(timeTrackings);
    classifyWorkingTimes(workingTimes);

    evaluate(s);

    generateColumnHeaders();

    // Always reports success; lookup failures inside the classify methods go to the application's
    // exception handler or log and only drop the affected entries.
    return true;
  }


  public void format(DocumentWriter output) {
    // Selects the "default" worksheet, the one addColumns fills.
    spreadSheet.selectWorksheet("default");

    Text title = new Text(getTitle());
    format(title, (byte) 3);
    output.add(title);
    output.add(new DocumentWriter.Space());

    spreadSheet.setWorksheetProperty("BORDER", "1");
    format(spreadSheet.selectColumn(0), (byte) 2);
    format(spreadSheet.selectRow(0), (byte) 1);

    output.add(spreadSheet);

    output.add(new DocumentWriter.Space());

    ChartUtils.addDefaultParameterInfo(this, output);
  } // format



  /**
   * Writes one block per cost center in ascending name order. The block has a bold cost-center
   * row, then for each project a bold project row, one row per employee, a "Total <project>" row,
   * then "Total Project Times" and a blank row. Each absence category follows the same pattern.
   * Example: CC1 with project P (Anna 2, Ben 3) and absence Vacation (Anna 8) gives P total 5.00,
   * Project Times 5.00, Vacation total 8.00, and the final Tracked Time row adds 13.00.
   */
  protected void evaluate(SpreadSheet sheet) {

    // Starts below any rows already in the sheet.
    int row = sheet.getMaxY() + 1;
    Cell c = null;
    Cell cell;
    double sumHours = 0;

    Iterator iteratorCost = costCenterMap.keySet().iterator();
    while (iteratorCost.hasNext()) {
      String costCenterName = (String) iteratorCost.next();
      // sumHours is zeroed per cost center here for the project-times total, and later reused and
      // zeroed again per absence category.
      sumHours = 0;
      c = new Cell(costCenterName);
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Project and Misc. Times", row, c);
      row++;
      // Slot 0 holds project name to employee map, and slot 1 holds absence caption to employee
      // map; both hold employee display name to a Value of hours.
      TreeMap[] map = (TreeMap[]) costCenterMap.get(costCenterName);
      TreeMap projectsMap = map[0];
      TreeMap workingTimesMap = map[1];
      Iterator iteratorPro = projectsMap.keySet().iterator();
      while (iteratorPro.hasNext()) {
        String projectName = (String) iteratorPro.next();
        c = new Cell(projectName);
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project and Misc. Times", row, c);
        row++;
        double projectSum = 0;
        TreeMap employeeMap = (TreeMap) projectsMap.get(projectName);
        Iterator iteratorEmp = employeeMap.keySet().iterator();
        while (iteratorEmp.hasNext()) {
          String employeeName = (String) iteratorEmp.next();
          double hours = ((Value) employeeMap.get(employeeName)).doubleValue();
          projectSum += hours;
          sumHours += hours;
          totalHours += hours;
          setFieldValue("Project and Misc. Times", row, employeeName);
          // Hours are printed with two decimals, so 3.755 is rounded for display while the
          // unrounded value goes into the sums.
          cell = new Cell(StringUtils.printPrecision(hours, 2));
          cell.setProperty("ALIGN", "RIGHT");
          setFieldValue("Times (h)", row, cell);
          row++;
        }
        c = new Cell(application.getCaption("Chart", "Total") + " " + projectName);
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project and Misc. Times", row, c);
        cell = new Cell(StringUtils.printPrecision(projectSum, 2));
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Times (h)", row, cell);
        row++;
      } //while
      c = new Cell(application.getCaption("Chart", "Total") + " " +
          application.getCaption("Chart", "Project Times"));
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Project and Misc. Times", row, c);
      cell = new Cell(StringUtils.printPrecision(sumHours, 2));
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Times (h)", row, cell);
      row++;
      // Second increment leaves a blank row between the project section and the absence section.
      row++;
      Iterator iteratorWT = workingTimesMap.keySet().iterator();
      while (iteratorWT.hasNext()) {
        String absenceName = (String) iteratorWT.next();
        sumHours = 0;
        c = new Cell(absenceName);
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project and Misc. Times", row, c);
        row++;
        TreeMap employeeMap = (TreeMap) workingTimesMap.get(absenceName);
        Iterator iteratorEmp = employeeMap.keySet().iterator();
        while (iteratorEmp.hasNext()) {
          String employeeName = (String) iteratorEmp.next();
          double hours = ((Value) employeeMap.get(employeeName)).doubleValue();
          sumHours += hours;
          totalHours += hours;
          setFieldValue("Project and Misc. Times", row, employeeName);
          cell = new Cell(StringUtils.printPrecision(hours, 2));
          cell.setProperty("ALIGN", "RIGHT");
          setFieldValue("Times (h)", row, cell);
          row++;
        }
        c = new Cell(application.getCaption("Chart", "Total") + " " + absenceName);
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project and Misc. Times", row, c);
        cell = new Cell(StringUtils.printPrecision(sumHours, 2));
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Times (h)", row, cell);
        row++;

        // Blank row after each absence category block.
        row++;
      }
    }
    // Grand total across all cost centers, covering both tracked project time and working-time
    // durations.
    c = new Cell(application.getCaption("Chart", "Total") + " " + application.getCaption("Chart",
        "Tracked Time"));
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Project and Misc. Times", row, c);
    cell = new Cell(StringUtils.printPrecision(totalHours, 2));
    cell.setProperty("FONT.STYLE", "BOLD");
    cell.setProperty("ALIGN", "RIGHT");
    setFieldValue("Times (h)", row, cell);
    row++;

  }


  /**
   * Sums each time tracking's Time into costCenterMap under the employee's cost center, the
   * project label and the employee name. An entry counts only when employee, job and project all
   * resolve and the employee's CostCenter is set; the rest are dropped silently. A fetch that
   * fails is passed to handleException and the entry skipped.
   */
  protected void classifyTimeTrackings(CollectionDocument timeTrackings) {

    for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {

      Value ttValue = timeTrackings.getCollection().get(ttIndex);
      Document timeTracking = null;
      try {
        timeTracking = application.getDocument(ttValue.documentLinkValue());
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      }

      if (timeTracking != null) {
        Document employee = null;
        Document job = null;
        Document project = null;

        employee = getEmployee(timeTracking);
        job = getJob(timeTracking);
        project = getProject(timeTracking);
        String projectName = "";
        String costCenterProject = "";
        if (project != null) {
          projectName = project.getDisplayName();
          costCenterProject = getCostCenter(timeTracking);
          // The label joins the project's display name with the project's cost center, so "Alpha"
          // with cost center CC1 becomes "Alpha / CC1", and "Alpha / " when the project has none.
          projectName += " / " + costCenterProject;
        }

        String employeeName = "";
        if (employee != null) {
          employeeName = employee.getDisplayName(false);
        }

        String costCenterEmployee = null;
        // Grouping uses the employee's cost center, not the project's; a null value here excludes
        // the entry below.
        if (employee == null || employee.getValue("CostCenter").isNull()) {
          costCenterEmployee = null;
        } else {
          costCenterEmployee = employee.stringValue("CostCenter");
        }
        new DateTime(timeTracking.dateValue("Date"));
        double time = getTime(timeTracking);
        if (employee != null && job != null && project != null && costCenterEmployee != null) {
          if (!costCenterMap.containsKey(costCenterEmployee)) {
            TreeMap projects = new TreeMap();
            TreeMap employees = new TreeMap();
            employees.put(employeeName, new Value(time));
            projects.put(projectName, employees);
            TreeMap[] map = new TreeMap[2];
            map[0] = projects;
            map[1] = new TreeMap();
            costCenterMap.put(costCenterEmployee, map);
          } else { //else of if(!costCenterMap.containsKey(costCenterEmployee))
            TreeMap projects = ((TreeMap[]) costCenterMap.get(costCenterEmployee))[0];
            if (!projects.containsKey(projectName)) {
              TreeMap employees = new TreeMap();
              employees.put(employeeName, new Value(time));
              projects.put(projectName, employees);
            } else { //else of if(!projects.containsKey(projectName))
              TreeMap employees = (TreeMap) projects.get(projectName);
              if (!employees.containsKey(employeeName)) {
                employees.put(employeeName, new Value(time));
                projects.put(projectName, employees);
              } else { //else of if(!employees.containsKey(employeeName))
                // Repeated bookings accumulate: 2.5 h followed by 1.25 h for the same employee and
                // project store 3.75.
                double sum = ((Value) employees.get(employeeName)).doubleValue();
                sum += time;
                employees.put(employeeName, new Value(sum));
                projects.put(projectName, employees);
              } //if(!employees.containsKey(employeeName))
            } //if(!projects.containsKey(projectName))
          } // if(!costCenterMap.containsKey(costCenterEmployee))
        }
      }
    }//for

  } //classifyTimeTrackings


  /**
   * Sums each working time's Duration into slot 1 of costCenterMap, keyed by the employee's cost
   * center, the localized caption of its Presence value, and the employee name. Entries are
   * dropped when the employee cannot be loaded or has no CostCenter; no job or project is needed
   * here.
   */
  protected void classifyWorkingTimes(CollectionDocument workingTimes) {

    for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {

      Value wtValue = workingTimes.getCollection().get(wtIndex);
      Document workingTime = null;
      try {
        workingTime = application.getDocument(wtValue.documentLinkValue());
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      }

      if (workingTime != null) {
        Document employee = null;
        employee = employeeFromWorkingTime(workingTime);
        String employeeName = "";
        if (employee != null) {
          employeeName = employee.getDisplayName(false);
        }
        // The displayed caption, not the raw Presence value, is the grouping key, so values
        // sharing one caption merge into one category.
        String absenceName = application.getCaption("Value.Presence",
            workingTime.stringValue("Presence"));

        String costCenterName = null;
        if (employee == null || employee.getValue("CostCenter").isNull()) {
          costCenterName = null;
        } else {
          costCenterName = employee.stringValue("CostCenter");
        }
        new DateTime(workingTime.dateValue("Date"));
        // Working times carry their hours in "Duration", whereas time trackings are read through
        // getTime from "Time".
        double time = workingTime.doubleValue("Duration");
        if (employee != null && costCenterName != null) {
          if (!costCenterMap.containsKey(costCenterName)) {
            TreeMap workingTimesMap = new TreeMap();
            TreeMap employees = new TreeMap();
            employees.put(employeeName, new Value(time));
            workingTimesMap.put(absenceName, employees);
            TreeMap[] map = new TreeMap[2];
            map[0] = new TreeMap();
            map[1] = workingTimesMap;
            costCenterMap.put(costCenterName, map);
          } else { //else of if(!costCenterMap.containsKey(costCenterName))
            TreeMap workingTimesMap = ((TreeMap[]) costCenterMap.get(costCenterName))[1];
            if (!workingTimesMap.containsKey(absenceName)) {
              TreeMap employees = new TreeMap();
              employees.put(employeeName, new Value(time));
              workingTimesMap.put(absenceName, employees);
            } else { //else of if(!workingTimesMap.containsKey(absenceName))
              TreeMap employees = (TreeMap) workingTimesMap.get(absenceName);
              if (!employees.containsKey(employeeName)) {
                employees.put(employeeName, new Value(time));
                workingTimesMap.put(absenceName, employees);
              } else { //else of if(!employees.containsKey(employeeName))
                double sum = ((Value) employees.get(employeeName)).doubleValue();
                sum += time;
                employees.put(employeeName, new Value(sum));
                workingTimesMap.put(absenceName, employees);
              } //if(!employees.containsKey(employeeName))
            } //if(!workingTimesMap.containsKey(absenceName))
          } // if(!costCenterMap.containsKey(costCenterName))
        }
      }
    } //for

  } //classifyWorkingTimes


  /**
   * Resolves the employee via the time tracking's Job link and that job's Employee link. The
   * result is cached by job-link key only when the key could be read and an employee was found.
   * The job is loaded with followLink directly rather than through getJob, so it does not use the
   * job cache.
   */
  protected Document getEmployee(Document timeTracking) {
    Document employee = null;
    String jobKey = null;
    try {
      // Unlike getJob and getProject, the Job value is not checked for null before reading its
      // first key; a DataNotFoundException is only logged and leaves jobKey null, which disables
      // caching.
      jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue(
          "Job"));
    } catch (DataNotFoundException ex1) {
      application.log(ex1);
    }
    if (jobKey != null && employeeForTimeTracking.containsKey(jobKey)) {
      employee = (Document) employeeForTimeTracking.get(
          jobKey);
    } else {
      Value temp = null;
      Document job = null;
      try {
        job = timeTracking.followLink("Job", false);
      } catch (Exception ex2) {
        application.log(ex2);
      }

      if (job != null) {
        temp = job.getValue("Employee");
      }
      // A missing job or empty Employee link leaves the result null, and classifyTimeTrackings
      // then skips the entry.
      if (temp != null && !temp.isNull()) {
        try {
          employee = application.getDocument(temp.documentLinkValue());
        } catch (AccessException ex) {
          application.handleException(ex);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        }
        if (employee != null && jobKey != null) {
          employeeForTimeTracking.put(jobKey, employee);
        }
      }
    }
    return employee;
  }


  /**
   * Returns the job linked from the time tracking, served from jobForTimeTracking when its link
   * key is known. Without a readable key the job is still followed, just not cached. Any exception
   * from followLink is logged and yields null.
   */
  protected Document getJob(Document timeTracking) {
    Document job = null;
    String jobKey = null;
    if (!timeTracking.getValue("Job").isNull()) {
      try {
        jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue(
            "Job"));
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }
    }
    if (jobKey != null && jobForTimeTracking.containsKey(jobKey)) {
      job = (Document) jobForTimeTracking.get(jobKey);
    } else {
      try {
        job = timeTracking.followLink("Job", false);
      } catch (Exception ex1) {
        application.log(ex1);
      }
      if (job != null && jobKey != null) {
        jobForTimeTracking.put(jobKey, job);
      }
    }
    return job;
  }


  /**
   * Returns the job's Project document, using projectForJob by link key first. A missing job is
   * reported to handleException as a NullPointerException carrying the time tracking's text, and a
   * job without a Project link returns null; neither outcome is cached.
   */
  protected Document getProject(Document timeTracking) {
    String jobKey = null;
    if (!timeTracking.getValue("Job").isNull()) {
      try {
        jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue(
            "Job"));
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }
    }
    Document project = null;
    if (jobKey != null && projectForJob.containsKey(jobKey)) {
      project = (Document) projectForJob.get(jobKey);
    } else {
      // Goes through getJob, so a job already loaded for this link key is reused.
      Document job = getJob(timeTracking);
      if (job == null) {
        application.handleException(new NullPointerException(
            "TimeTracking " + timeTracking + " has no job"));
        return null;
      }
      DocumentLink projectLink = job.documentLinkValue("Project");
      if (projectLink == null) {
        return null;
      }
      try {
        project = application.getDocument(projectLink);
      } catch (Exception ex) {
        application.handleException(ex);
      }
      if (jobKey != null && project != null) {
        projectForJob.put(jobKey, project);
      }
    }
    return project;
  }


  /**
   * Reads the Employee link straight from the working time; an empty link or a failed fetch
   * returns null.
   */
  protected Document employeeFromWorkingTime(Document workingTime) {
    Document employee = null;
    Value temp = workingTime.getValue("Employee");
    if (!temp.isNull()) {
      try {
        employee = application.getDocument(temp.documentLinkValue());
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      }
    }
    return employee;
  }


  /**
   * Hours of a time tracking, taken from its Time value.
   */
  protected double getTime(Document timeTracking) {
    return timeTracking.getValue("Time").doubleValue();
  }


  /**
   * Returns the project's cost center for the time tracking's job, or "" when the job or project
   * is missing or the project has no CostCenter. Only a non-empty lookup is cached, keyed by the
   * job's own "Job" value, so jobs whose project lacks a cost center are looked up again each
   * time.
   */
  protected String getCostCenter(Document timeTracking) {
    String costCenterName = "";

    Document job = null;
    job = getJob(timeTracking);
    if (job != null) {
      Document employee = null;
      String jobKey = job.stringValue("Job");
      if (costCenterForJob.containsKey(jobKey)) {
        costCenterName = (String) costCenterForJob.get(jobKey);
      } else {
        Document project = null;
        project = getProject(timeTracking);
        if (project != null) {
          if (!project.getValue("CostCenter").isNull()) {
            costCenterName = project.stringValue("CostCenter");
            costCenterForJob.put(jobKey, costCenterName);
          }
        }
      }
    }
    return costCenterName;
  }


  /**
   * Registers this class under the "CostCenterChart" group with the name
   * "PerformProjectSumAccountingChart".
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("CostCenterChart",
        "PerformProjectSumAccountingChart",
        getClass());
  }


}
