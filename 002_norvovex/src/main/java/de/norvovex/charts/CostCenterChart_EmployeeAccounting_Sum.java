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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class implements the 'CostCenterChart_EmployeeAccounting_Sum' chart.
 */
public class CostCenterChart_EmployeeAccounting_Sum extends AbstractProjectileChart {

  /**
   * Localized captions, used both as column labels and as keys in the per-employee sum maps.
   * evaluate must look values up with the same captions that the classify methods store them
   * under.
   */
  private String PROJECT_TIMES;
  private String PLANNED_TIMES;
  private String COST_UNIT_TIMES;

  /**
   * Report period read in evaluate(Document, ChartResult). Planned times are always computed over
   * [start, endInclusive).
   */
  private DateTime start;
  private DateTime end;
  private DateTime endInclusive;

  /**
   * Mapping of costcenter name to usage time in this period, all projects.
   * At first we have to collect projectTime of all jobs of each employee in the given period and
   * map this onto his/her costcenter. Then we summarize all project times of each employee and show
   * this project time in planned time relation.
   * Each costcenter has a map, mapping employee name to a map, mapping projectName to usageTime of
   * that employee in project.
   *
   * TreeMap[0]: EmployeeName ---> (DurationTime  &  PlannedTime)
   * TreeMap[1]: EmployeeName ---> (ProjectName   &  Time)
   * TreeMap[2]: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
   *
   * -> TreeMap[0] is mandatory for employee time report    (stop here for a simple sum report)
   * -> TreeMap[0+1] is needed in the detail report (project sums)
   * -> TreeMap[0+1+2] is needed in the detail report (all events)
   *
   */
  private TreeMap<String, TreeMap[]> costCenterMap;

  /**
   * cache for better performance
   */
  private Hashtable jobForTimeTracking, employeeForTimeTracking,
    projectForJob;
  // for working times
  private Hashtable<String, Value> employeePlannedTimes;

  /*
   * for keeping all employees from existing arrays projects, employeeTeams
   * and employees, gets filled in report generation
   */
  private ValueList relevantEmployees;

  /**
   * Decided once, in the constructor, from the "Presence" collection. It controls whether the
   * spare time compensation column is created.
   */
  private boolean hasSpareTimeComp;

  /**
   * No-arg Constructor.
   */
  public CostCenterChart_EmployeeAccounting_Sum() {}

  /**
   * Create a new chart.
   *
   * @param application Application
   */
  public CostCenterChart_EmployeeAccounting_Sum(Application application) {
    super(application, "CostCenterChart_EmployeeAccounting_Sum");
    costCenterMap = new TreeMap<>();
    jobForTimeTracking = new Hashtable<>();
    employeeForTimeTracking = new Hashtable<>();
    projectForJob = new Hashtable<>();
    employeePlannedTimes = new Hashtable<>();
    PROJECT_TIMES = application.getCaption("Chart", "Project times");
    PLANNED_TIMES = application.getCaption("Chart", "Planned Time(h)");
    COST_UNIT_TIMES = application.getCaption("Chart", "Cost Unit times");
    relevantEmployees = new ValueListImpl(application);

    // Only the presence of the value is checked here. The column itself is added in addColumns,
    // which runs on every evaluation.
    ValueList presence = application.getCollectionManager().getCollection("Presence");
    hasSpareTimeComp = presence.contains(new Value(WorkingTimeType.SPARE_TIME_COMPENSATION.toString()));
  }

  /**
   * Column order defines the sheet layout. Columns after the optional spare time column shift one
   * position when it is absent, so the code always addresses columns by name, never by index.
   */
  private void addColumns() {
    DurationFormat durationFormat = application
      .getComponentOfType(DurationFormat.class);
    int x = 0;
    addColumn ("default", x++, "Employee",
      new TemplateBasedValueFormat ());
    addColumn ("default", x++, "Planned Time", durationFormat);
    addColumn ("default", x++, "Project Times (h)", durationFormat);
    addColumn ("default", x++, "Sickness (h)", durationFormat);
    addColumn ("default", x++, "Vacation (h)", durationFormat);
    if (hasSpareTimeComp) {
      // This column uses a template format, while the other hour columns use the duration format.
      addColumn("default", x++, "SpareTimeCompensation (h)", new TemplateBasedValueFormat());
    }
    addColumn ("default", x++, "Further Education", durationFormat);
    addColumn ("default", x++, "Cost Unit Times (h)", durationFormat);
    addColumn ("default", x++, "Time Unaccounted For (h)", durationFormat);
    addColumn ("default", x++, "Tracking Quota", new DoubleFormat());
    addColumn ("default", x++, "Project Quota", new DoubleFormat());
    addColumn ("default", x++, "Cost Unit Quota", new DoubleFormat());
  }

  /**
   * Evaluation.
   *
   * @param parameters Chart parameters
   * @param result Chart result
   *
   * @return true, if chart evaluation was correctly executed.
   */
  public boolean evaluate(Document parameters, ChartResult result) {
    Projectile projectile = application
    .getComponentOfType (Projectile.class);

    // Columns must exist before any setFieldValue call in evaluate(SpreadSheet) addresses them by
    // name.
    addColumns();

    start = parameters.dateValue("Start");
    end = parameters.dateValue("End");
    // inclusive the whole actual day
    endInclusive = new DateTime(end);
    // This moves the bound one day past "End". The
    // planned time then covers the whole last day: for End on the 31st, the range runs up to the
    // start of the 1st.
    endInclusive.add(Calendar.DAY_OF_YEAR, 1);

    SpreadSheet s = spreadSheet;

    // Alle Projekte
    CollectionDocument projects = CostCenterChart.getProjects (
      application, parameters, false);

    // Nur die obersten Projekte
    if (projects != null) {
      // Reduce to top-level projects first, then re-add the whole subtree. This way every
      // subproject is included exactly once, even if the parameter selection contained only some
      // of them.
      projects = projectile.getTopProjects(projects);
    }

    // Sorge dafuer, dass alle untergeordneten Projekte mit im Array auftauchen
    if (projects != null) {
      projects = projectile.addSubProjects(projects);
    }

    /*
     * Alle Institutionen / Organisatorische Einheiten
     */
    CollectionDocument units = CostCenterChart.getUnits(application,
      parameters);

    /*
     * Alle Mitarbeiter dieser Organisatorischen Einheiten
     */
    CollectionDocument employees = CostCenterChart.getEmployees(application,
      parameters, units, true);

    /*
     * Alle Jobs zu Projekten und Mitarbeitern
     */
    CollectionDocument jobs = CostCenterChart.getJobs(application, parameters,
      projects, employees);

    /*
     * Alle TimeTrackings zu den Jobs
     */
    CollectionDocument timeTrackings = CostCenterChart
    .getTimeTrackings(application, parameters, jobs);

    /*
     * Alle Anwesenheiten zu Mitarbeitern
     */
    CollectionDocument workingTimes = CostCenterChart.getWorkingTimes(
      application, parameters, employees);

    /*
     * Taetigkeitszeiten (TimeTrackings) klassifizieren:
     * MitarbeiterName nach CostCenter
     */
    classifyTimeTrackings(timeTrackings);
    /*
     * Anwesenheiten klassifizieren: MitarbeiterName nach CostCenter
     */
    classifyWorkingTimes(workingTimes);

    // Bestimme alle relevanten, aktiven Mitarbeiter
    determineRelevantEmployees(projects, employees);

    /* Berechne die Projektzeiten in Istzeit-aufwandszeit-Relation */
    evaluate(s);

    // Headers are generated after the data rows were written.
    generateColumnHeaders();
    return true;
  }

  /**
   * Formatting.
   *
   * @param output Output
   */
  public void format(DocumentWriter output) {
    // Row 0 and column 0 get the header formatting, so the data written by evaluate starts below
    // row 0.
    spreadSheet.selectWorksheet("default");
    Text title = new Text(getTitle());
    format(title, (byte) 3);
    output.add(title);
    output.add(new DocumentWriter.Space());
    spreadSheet.setWorksheetProperty("BORDER", "1");
    format(spreadSheet.selectColumn(0), (byte) 2); // Format employee column
    format(spreadSheet.selectRow(0), (byte) 1);
    output.add(spreadSheet);
    output.add(new DocumentWriter.Space());
    ChartUtils.addDefaultParameterInfo(this, output);
  }

  /**
   * Auswertung der Rohdaten in sheet.
   *
   * @param sheet SpreadSheet
   */
  private void evaluate(SpreadSheet sheet) {
    sheet.selectWorksheet("default");

    // Writing starts at the sheet's current last row, so output is appended below whatever is
    // already in the worksheet.
    int row = sheet.getMaxY();

    /*
     * Summen ueber alle Kosten-Einheiten
     */
    double plannedTimeOverallSum = 0.0;
    double projectTimeOverallSum = 0.0;
    double costUnitTimeOverallSum = 0.0;
    double holidayOverallSum = 0.0;
    double sicknessOverallSum = 0.0;
    double spareTimeCompOverallSum = 0.0;
    double educationOverallSum = 0.0;

    double timeUnaccountedForOverallSum = 0.0;

    Iterator iteratorCost = costCenterMap.keySet().iterator();
    while (iteratorCost.hasNext()) {

      // Hole Kosten-Einheit-Namen und schreibe Ueberschrift
      String costCenterName = (String) iteratorCost.next();
      // Each cost center block is a bold title, one empty row, an "Employee:" label row, one row
      // per employee, then a bold total row and one empty row.
      Cell c = new Cell(application.getCaption("Chart", "CostCenter") + ": " + costCenterName );
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Employee", row, c);
      row++;
      row++;
      c = new Cell(application.getCaption("Chart", "Employee") + ":" );
      setFieldValue("Employee", row, c);
      row++;

      // Hole fuer einen Kosteneinheit-Namen die TreeMaps ueber Mitarbeiter
      TreeMap[] map = costCenterMap.get(costCenterName);
      TreeMap employeeSumMap = map[0];
      // Summen ueber alle Mitarbeiter einer Kosten-Einheit
      double plannedTimeSum = 0.0;
      double projectTimeSum = 0.0;
      double costUnitTimeSum = 0.0;
      double holidaySum = 0.0;
      double sicknessSum = 0.0;
      double spareTimeCompSum = 0.0;
      double educationSum = 0.0;

      double timeUnaccountedForSum = 0.0;

      Iterator iteratorGen = employeeSumMap.keySet().iterator();
      while (iteratorGen.hasNext()) {

        // Hole des aktuellen Mitarbeiters Namen
        String employeeName = (String) iteratorGen.next();

        // Hole Zeiten
        double plannedTime = 0.0;
        double projectTime = 0.0;
        double costUnitTime = 0.0;
        double holiday = 0.0;
        double sickness = 0.0;
        double spareTimeComp = 0.0;
        double education = 0.0;

        // Absent entries count as 0.0. An employee created only from working times has no project
        // or cost unit time, and one added by determineRelevantEmployees has only project and
        // planned time.
        TreeMap times = (TreeMap)employeeSumMap.get(employeeName);
        if (times != null) {
          if (times.containsKey(PLANNED_TIMES)) {
            plannedTime = ((Value)times.get(PLANNED_TIMES)).doubleValue();
          }
          if (times.containsKey(PROJECT_TIMES)) {
            projectTime = ((Value)times.get(PROJECT_TIMES)).doubleValue();
          }
          if (times.containsKey(COST_UNIT_TIMES)) {
            costUnitTime = ((Value)times.get(COST_UNIT_TIMES)).doubleValue();
          }
          // Absence keys are the captions of the "Value.Presence" values, matching how
          // classifyWorkingTimes names them. The raw presence value would not match.
          String holidayName = application.getCaption("Value.Presence", "Holyday");
          if (times.containsKey(holidayName)) {
            holiday = ((Value)times.get(holidayName)).doubleValue();
          }
          String sicknessName = application.getCaption("Value.Presence", "Sickness");
          if (times.containsKey(sicknessName)) {
            sickness = ((Value)times.get(sicknessName)).doubleValue();
          }
          String educationName = application.getCaption("Value.Presence", "FurtherEducation");
          if (times.containsKey(educationName)) {
            education = ((Value)times.get(educationName)).doubleValue();
          }
          String spareTimeCompName = application.getCaption("Value.Presence", "SpareTimeCompensation");
          if (times.containsKey(spareTimeCompName)) {
            spareTimeComp = ((Value)times.get(spareTimeCompName)).doubleValue();
          }
        }

        // Schreibe Mitarbeiter auf seine Zeile
        setFieldValue("Employee", row, employeeName);

        c = new Cell(StringUtils.printPrecision(plannedTime,2));
        // Each value is added to both the cost center sum and the overall sum, so the final total
        // row equals the sum of all cost center totals.
        plannedTimeSum += plannedTime;
        plannedTimeOverallSum += plannedTime;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Planned Time", row, c);

        c = new Cell(StringUtils.printPrecision(projectTime,2));
        projectTimeSum += projectTime;
        projectTimeOverallSum += projectTime;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Project Times (h)", row, c);

        c = new Cell(StringUtils.printPrecision(costUnitTime,2));
        costUnitTimeSum += costUnitTime;
        costUnitTimeOverallSum += costUnitTime;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Cost Unit Times (h)", row, c);

        c = new Cell(StringUtils.printPrecision(holiday,2));
        holidaySum += holiday;
        holidayOverallSum += holiday;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Vacation (h)", row, c);

        c = new Cell(StringUtils.printPrecision(sickness,2));
        sicknessSum += sickness;
        sicknessOverallSum += sickness;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Sickness (h)", row, c);

        c = new Cell(StringUtils.printPrecision(spareTimeComp,2));
        spareTimeCompSum += spareTimeComp;
        spareTimeCompOverallSum += spareTimeComp;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("SpareTimeCompensation (h)", row, c);

        c = new Cell(StringUtils.printPrecision(education,2));
        educationSum += education;
        educationOverallSum += education;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Further Education", row, c);

        // Spare time compensation is shown in its own column but is not part of this difference.
        // Example: planned 160, project 120, cost unit 20, sickness 8, holiday 0, education 0
        // gives 160 - 148 = 12 hours unaccounted. A negative result means more time was booked
        // than planned.
        double timeUnaccounted = plannedTime - (projectTime + costUnitTime + sickness + holiday + education);
        c = new Cell(StringUtils.printPrecision(timeUnaccounted,2));
        timeUnaccountedForSum += timeUnaccounted;
        timeUnaccountedForOverallSum += timeUnaccounted;
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Time Unaccounted For (h)", row, c);

        // When planned time is zero or negative the quota is shown as 100% rather than dividing by
        // zero. Example: 148 tracked of 160 planned gives 92.50%.
        double percent = 100.0;
        // Same sum as in the unaccounted difference, so the tracking quota and the unaccounted
        // column stay consistent. Spare time compensation is left out of both.
        double allTimeTracked = projectTime + costUnitTime + sickness + holiday + education;
        if (plannedTime > 0.0) {
          percent = ((allTimeTracked * 100.0) / plannedTime);
        }
        c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Tracking Quota", row, c);

        percent = 100.0;
        if (plannedTime > 0.0) {
          percent = ((projectTime * 100.0) / plannedTime);
        }
        c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Project Quota", row, c);

        percent = 100.0;
        if (plannedTime > 0.0) {
          percent = ((costUnitTime * 100.0) / plannedTime);
        }
        c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
        c.setProperty("ALIGN","RIGHT");
        setFieldValue("Cost Unit Quota", row, c);

        // naechster Mitarbeiter in naechster Zeile
        row++;
      }

      // Ende des Mitarbeiter einer Kostenstelle -> gebe Summe aus und naechste Kostenstelle beginnen
      // Beschriftung
      c = new Cell(application.getCaption("Chart", "Total") + " " + costCenterName );
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Employee", row, c);
      // Planned Time
      c = new Cell(StringUtils.printPrecision(plannedTimeSum,2));
      c.setProperty("FONT.STYLE", "BOLD");
      c.setProperty("ALIGN","RIGHT");
      setFieldValue("Planned Time", row, c);
      // Time Tracking
      c = new Cell(StringUtils.printPrecision(projectTimeSum,2));
      c.setProperty("FONT.STYLE", "BOLD");
      c.setProperty("ALIGN","RIGHT");
      setFieldValue("Project Times (h)", row, c);
      // Cost Unit Tracking
      c = new Cell(StringUtils.printPrecision(costUnitTimeSum,2));
      c.setProperty("FONT.STYLE", "BOLD");
      c.setProperty("ALIGN","RIGHT");
      setFieldValue("Cost Unit Times (h)", row, c);
      // Vacations
      c = new Cell(StringUtils.printPrecision(holidaySum,2));
      c.setProperty("FONT.STYLE", "BOLD");
      c.setProperty("ALIGN","RIGHT");
      setFieldValue("Vacation (h)", row, c);
      // Sickness
      c = new Cell(StringUtils.printPrecision(sicknessSum,2));
      c.setProperty("ALIGN","RIGHT");
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Sickness (h)", row, c);
      // Spare Time Compensation
      c = new Cell(StringUtils.printPrecision(spareTimeCompSum,2));
      c.setProperty("ALIGN","RIGHT");
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("SpareTimeCompensation (h)", row, c);
      // Education
      c = new Cell(StringUtils.printPrecision(educationSum,2));
      c.setProperty("ALIGN","RIGHT");
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Further Education", row, c);
      // Unaccounted For
      c = new Cell(StringUtils.printPrecision(timeUnaccountedForSum,2));
      c.setProperty("FONT.STYLE", "BOLD");
      c.setProperty("ALIGN","RIGHT");
      setFieldValue("Time Unaccounted For (h)", row, c);
      // Tracking Quota
      double percent = 100.0;
      double allTimeTrackedSum = projectTimeSum + costUnitTimeSum +
      sicknessSum + holidaySum + educationSum;
      if (plannedTimeSum > 0.0) {
        percent = ((allTimeTrackedSum * 100.0) / plannedTimeSum);
      }
      c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
      c.setProperty("ALIGN","RIGHT");
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Tracking Quota", row, c);
      // Project Quota
      percent = 100.0;
      if (plannedTimeSum > 0.0) {
        percent = ((projectTimeSum * 100.0) / plannedTimeSum);
      }
      c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
      c.setProperty("ALIGN","RIGHT");
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Project Quota", row, c);
      // Cost Unit Quota
      percent = 100.0;
      if (plannedTimeSum > 0.0) {
        percent = ((costUnitTimeSum * 100.0) / plannedTimeSum);
      }
      c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
      c.setProperty("ALIGN","RIGHT");
      c.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("Cost Unit Quota", row, c);

      row++;
      row++;
    } // Ende Kostenstelle

    // Zuletzt: Summiere alles zusammen
    // Beschriftung
    Cell c = new Cell(application.getCaption("Chart", "Total list report") );
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Employee", row, c);
    // Planned Time
    c = new Cell(StringUtils.printPrecision(plannedTimeOverallSum,2));
    c.setProperty("FONT.STYLE", "BOLD");
    c.setProperty("ALIGN","RIGHT");
    setFieldValue("Planned Time", row, c);
    // Time Tracking
    c = new Cell(StringUtils.printPrecision(projectTimeOverallSum,2));
    c.setProperty("FONT.STYLE", "BOLD");
    c.setProperty("ALIGN","RIGHT");
    setFieldValue("Project Times (h)", row, c);
    // Cost Unit Tracking
    c = new Cell(StringUtils.printPrecision(costUnitTimeOverallSum,2));
    c.setProperty("FONT.STYLE", "BOLD");
    c.setProperty("ALIGN","RIGHT");
    setFieldValue("Cost Unit Times (h)", row, c);
    // Vacations
    c = new Cell(StringUtils.printPrecision(holidayOverallSum,2));
    c.setProperty("FONT.STYLE", "BOLD");
    c.setProperty("ALIGN","RIGHT");
    setFieldValue("Vacation (h)", row, c);
    // Sickness
    c = new Cell(StringUtils.printPrecision(sicknessOverallSum,2));
    c.setProperty("ALIGN","RIGHT");
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Sickness (h)", row, c);
    // Spare Time Compensation
    c = new Cell(StringUtils.printPrecision(spareTimeCompOverallSum,2));
    c.setProperty("ALIGN","RIGHT");
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("SpareTimeCompensation (h)", row, c);
    // Education
    c = new Cell(StringUtils.printPrecision(educationOverallSum,2));
    c.setProperty("ALIGN","RIGHT");
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Further Education", row, c);

    // Unaccounted For
    c = new Cell(StringUtils.printPrecision(timeUnaccountedForOverallSum,2));
    c.setProperty("FONT.STYLE", "BOLD");
    c.setProperty("ALIGN","RIGHT");
    setFieldValue("Time Unaccounted For (h)", row, c);

    // Tracking Quota
    double percent = 100.0;
    double allTimeTrackedOverallSum = projectTimeOverallSum + costUnitTimeOverallSum +
    sicknessOverallSum + holidayOverallSum + educationOverallSum;
    if (plannedTimeOverallSum > 0.0) {
      percent = ((allTimeTrackedOverallSum * 100.0) / plannedTimeOverallSum);
    }
    c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
    c.setProperty("ALIGN","RIGHT");
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Tracking Quota", row, c);

    // Project Quota
    percent = 100.0;
    if (plannedTimeOverallSum > 0.0) {
      percent = ((projectTimeOverallSum * 100.0) / plannedTimeOverallSum);
    }
    c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
    c.setProperty("ALIGN","RIGHT");
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Project Quota", row, c);

    // Cost Unit Quota
    percent = 100.0;
    if (plannedTimeOverallSum > 0.0) {
      percent = ((costUnitTimeOverallSum * 100.0) / plannedTimeOverallSum);
    }
    c = new Cell(StringUtils.printPrecision(percent,2)+ "%");
    c.setProperty("ALIGN","RIGHT");
    c.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("Cost Unit Quota", row, c);

    row++;
    row++;
  } // end evaluate

  /**
   * Mache Kostenstelle - Mitarbeiter - Jobzeiten (= alle Jobs, auch Kostenstellen) - Zuordnung.
   *
   * @param timeTrackings timeTrackings
   */
  private void classifyTimeTrackings(CollectionDocument timeTrackings) {
    // Trackings that cannot be loaded, or that lack an employee, job, project or cost center, are
    // skipped. Load failures are passed to handleException, and the loop continues with the next
    // tracking.
    for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
      // get the actual time tracking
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

        // follow job link from time tracking
        employee = getEmployee(timeTracking);
        // get job (use hashtable optimization)
        job = getJob(timeTracking);
        // get project (use hashtable optimization)
        project = getProject(timeTracking);

        String projectName = null;
        if (project != null) {
          projectName = project.getDisplayName(false);
        }
        // An empty name is used when there is no employee. Such trackings are dropped by the
        // completeness test further down anyway.
        String employeeName = "";
        if (employee != null) {
          employeeName = employee.getDisplayName(false);
        }
        String costCenterName = null;
        if (employee != null && !employee.getValue("CostCenter").isNull()) {
          costCenterName = employee.stringValue("CostCenter");
        }

        // Copied so the detail map key cannot change through later edits to the document's date.
        DateTime date = new DateTime(timeTracking.dateValue("Date"));
        double time = getTime(timeTracking);
        double costUnitTime = getCostUnitTime(timeTracking);

        // final Test if all Informations are there
        if ((employee != null) && (job != null) && (project != null)
            && (costCenterName != null)) {
          // Planned time is computed once per employee and period, then reused from the cache for
          // the employee's further trackings.
          double plannedTime = 0.0;
          Value plannedTimeValue = employeePlannedTimes.get(employee
            .getDisplayName());
          if (plannedTimeValue == null) {
            // cost -> create employee utility
            Employee empUtil = new Employee(employee);
            plannedTime = empUtil.getAvailableTime(start, endInclusive);
            employeePlannedTimes.put(employee.getDisplayName(), new Value(
              plannedTime));
          } else {
            plannedTime = plannedTimeValue.doubleValue();
          }
          Entry entry = new Entry(projectName, time, timeTracking.stringValue("Note"));
          // create the neccessary TreeMaps
          if (!costCenterMap.containsKey(costCenterName)) {
            // whole costcenter map does not exist (so the next TreeMaps don't)
            TreeMap[] map = new TreeMap[3];

            // employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
            TreeMap employeeSumMap = new TreeMap();
            // employeeProjectMap: EmployeeName ---> (ProjectName   &  Time)
            TreeMap employeeProjectMap = new TreeMap();
            // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
            TreeMap employeeDetailMap = new TreeMap();

            // Put the neccessary TreeMaps into Array
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;

            // employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
            TreeMap times = new TreeMap();
            // A new cost center starts with all three sum keys, so evaluate finds project, planned
            // and cost unit time for this employee.
            times.put(PROJECT_TIMES, new Value(time));
            times.put(PLANNED_TIMES, new Value(plannedTime));
            times.put(COST_UNIT_TIMES, new Value(costUnitTime));
            employeeSumMap.put(employeeName, times);

            // employeeProjectMap: EmployeeName ---> (ProjectName   &  Time)
            times = new TreeMap();
            times.put(projectName, new Value(time));
            employeeProjectMap.put(employeeName, times);

            // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
            Vector entries = new Vector();
            entries.addElement(entry);
            TreeMap days = new TreeMap();
            days.put(date, entries);
            employeeDetailMap.put(employeeName, days);

            // Add the new array to whole costcenterMap
            costCenterMap.put(costCenterName, map);
          } // end if (!costCenterMap.containsKey(costCenterName) )
          else { // whole costcenter map does exist--> let's look if also the neccessary TreeMaps exist
            // take the arrays with all neccessary TreeMaps
            TreeMap[] map = costCenterMap.get(costCenterName);
            TreeMap<String, TreeMap<String, Value>> employeeSumMap = map[0]; // employeeSumMap:
            // EmployeeName --->
            // (DurationTime &
            // PlannedTime)
            TreeMap<String, TreeMap<String, Value>> employeeProjectMap = map[1]; // employeeProjectMap:
            // EmployeeName --->
            // (ProjectName &
            // Time)
            TreeMap employeeDetailMap = map[2]; // employeeDetailMap: EmployeeName --->
            // (DateTime ---> Vector(Entry:Time+Note) )

            // EmployeeSum map: first test if there is time for this employee
            if (!employeeSumMap.containsKey(employeeName)) {
              // employee map does not exist -> employeeSumMap:
              // EmployeeName ---> (DurationTime  &  PlannedTime)
              TreeMap<String, Value> times = new TreeMap<>();
              times.put(PROJECT_TIMES, new Value(time));
              times.put(PLANNED_TIMES, new Value(plannedTime));
              times.put(COST_UNIT_TIMES, new Value(costUnitTime));
              employeeSumMap.put(employeeName, times);
            } else { // employee is already in there -> now check project times
              // The times map is mutated in place. The put calls back into employeeSumMap and
              // costCenterMap store the same objects again and only keep the structure explicit.
              TreeMap<String, Value> times = employeeSumMap.get(employeeName);
              if (!times.containsKey(PROJECT_TIMES)) {
                // no project times yet -> employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
                times.put(PROJECT_TIMES, new Value(time));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              } else {
                // project times already there -> so only new time to be set
                double sum = (times.get(PROJECT_TIMES)).doubleValue();
                sum += time;
                times.put(PROJECT_TIMES, new Value(sum));
                // Planned time is rewritten with the same per-employee value on every tracking, so
                // it is never summed.
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
              if (!times.containsKey(COST_UNIT_TIMES)) {
                // no cost unit times yet -> employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
                times.put(COST_UNIT_TIMES, new Value(costUnitTime));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              } else {
                // costUnit times already there -> so only new time to be set
                double sum = (times.get(COST_UNIT_TIMES)).doubleValue();
                sum += costUnitTime;
                times.put(COST_UNIT_TIMES, new Value(sum));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
            }
            // EmployeeProject map:
            // first test if there is time for this employee
            if (!employeeProjectMap.containsKey(employeeName)) {
              // employee map does not exist -> employeeProjectMap:
              // EmployeeName ---> (ProjectName  &  Time)
              TreeMap<String, Value> times = new TreeMap<>();
              times.put(projectName, new Value(time));
              employeeProjectMap.put(employeeName, times);
            } else {
              // employee is already in there -> now check projectname
              TreeMap<String, Value> times = employeeProjectMap.get(employeeName);
              // Project names are the keys here. Two distinct projects with the same display name
              // are merged into one sum.
              if (!times.containsKey(projectName)) {
                // Only projectname fits not -> employeeProjectMap: EmployeeName ---> (ProjectName  &  Time)
                times.put(projectName, new Value(time));
                employeeProjectMap.put(employeeName, times);
              } else {
                // employee AND projectname already there -> so only new time to be set
                double sum = (times.get(projectName)).doubleValue();
                sum += time;
                times.put(projectName, new Value(sum));
                employeeProjectMap.put(employeeName, times);
              }
            }
            // test if employee is already in employeeDetail map
            if (!employeeDetailMap.containsKey(employeeName)) {
              // Entire employee map does not exist: employeeDetailMap: EmployeeName --->
              // (DateTime ---> Vector(Entry:Time+Note) )
              Vector<Entry> entries = new Vector<>();
              entries.addElement(entry);
              TreeMap<DateTime, Vector<Entry>> days = new TreeMap<>();
              days.put(date, entries);
              employeeDetailMap.put(employeeName, days);
            } else {
              // Employee does exist -> look if also the date does
              TreeMap days = (TreeMap)employeeDetailMap.get(employeeName);
              // DateTime keys group all entries of one day into one vector, sorted by date.
              if (!days.containsKey(date)) {
                // employee exist, date not
                // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry) )
                Vector entries = new Vector();
                entries.addElement(entry);
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              } else {
                // employee and date exist -> employeeDetailMap: EmployeeName ---> (DateTime --->
                // Vector(Entry) )
                // Add the new entry(time+projectname) to the already existing vector of the date
                Vector entries = (Vector)days.get(date);
                entries.addElement(entry);
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              }
            }

            // put these maps into the array and replace the whole costcenterMap by the new extended
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;
            costCenterMap.put(costCenterName, map);
          } // end else (whole costcenter map does exist)
        }
      }
    } // end for (each timetracking)
  }

  /**
   * Mache Kostenstelle-Mitarbeiter-AbwesenheitsZeit - Zuordnung. Key der Maps ist
   * Kostenstellename.
   *
   * @param workingTimes workingTimes
   */
  private void classifyWorkingTimes(CollectionDocument workingTimes) {
    // Same structure as classifyTimeTrackings, but each entry is keyed by the absence caption
    // instead of a project. Working times without a presence value, employee or cost center are
    // skipped.
    for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {
      // get the actual working time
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
        // follow employee link from working time
        employee = employeeFromWorkingTime(workingTime);

        String employeeName = "";
        if (employee != null) {
          employeeName = employee.getDisplayName(false);
        }
        String costCenterName = null;
        if (employee != null && !employee.getValue("CostCenter").isNull()) {
          costCenterName = employee.stringValue("CostCenter");
        }

        String absenceName = null;
        if (!workingTime.getValue("Presence").isNull()) {
          absenceName = application.getCaption("Value.Presence",
            workingTime.stringValue("Presence"));
        }
        DateTime date = new DateTime(workingTime.dateValue("Date"));
        double time = workingTime.doubleValue("Duration");

        // final Test if all Informations are there
        if ((employee != null) && (absenceName != null)
            && (costCenterName != null)) {
          // cost -> create employee utility
          Employee empUtil = new Employee(employee);
          // Unlike classifyTimeTrackings, planned time is recomputed for every working time rather
          // than taken from employeePlannedTimes. The value is the same for the same employee and
          // period.
          double plannedTime = empUtil.getAvailableTime(start, endInclusive);
          // kein project, lediglich Abwesenheitsgrund
          Entry entry = new Entry(absenceName, time, "");
          // create the neccessary TreeMaps
          if (!costCenterMap.containsKey(costCenterName)) {
            // whole costcenter map does not exist (so the next TreeMaps don't)
            TreeMap[] map = new TreeMap[3];

            // employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
            TreeMap employeeSumMap = new TreeMap();
            // employeeProjectMap: EmployeeName ---> (ProjectName   &  Time)
            TreeMap employeeProjectMap = new TreeMap();
            // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
            TreeMap employeeDetailMap = new TreeMap();

            // Put the neccessary TreeMaps into Array
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;

            // employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
            TreeMap times = new TreeMap();
            // Absence time goes under its caption, not under PROJECT_TIMES, so it never counts as
            // project time.
            times.put(absenceName, new Value(time));
            times.put(PLANNED_TIMES, new Value(plannedTime));
            employeeSumMap.put(employeeName, times);

            // employeeProjectMap: EmployeeName ---> (ProjectName   &  Time)
            times = new TreeMap();
            times.put(absenceName, new Value(time));
            employeeProjectMap.put(employeeName, times);

            // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
            Vector entries = new Vector();
            entries.addElement(entry);
            TreeMap days = new TreeMap();
            days.put(date, entries);
            employeeDetailMap.put(employeeName, days);

            // Add the new array to whole costcenterMap
            costCenterMap.put(costCenterName, map);
          } // end if (!costCenterMap.containsKey(costCenterName) )
          else { // whole costcenter map does exist--> let's look if also the neccessary TreeMaps
            // exist
            // take the arrays with all neccessary TreeMaps
            TreeMap[] map = costCenterMap.get(costCenterName);
            TreeMap employeeSumMap = map[0]; // employeeSumMap: EmployeeName ---> (DurationTime &
            // PlannedTime)
            TreeMap employeeProjectMap = map[1]; // employeeProjectMap: EmployeeName ---> (ProjectName &
            // Time)
            TreeMap employeeDetailMap = map[2]; // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )

            // EmployeeSum map: first test if there is time for this employee
            if (!employeeSumMap.containsKey(employeeName)) {
              // employee map does not exist ->  employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
              TreeMap times = new TreeMap();
              times.put(absenceName, new Value(time));
              times.put(PLANNED_TIMES, new Value(plannedTime));
              employeeSumMap.put(employeeName, times);
            } else { // employee is already in there -> now check absencename
              TreeMap times = (TreeMap)employeeSumMap.get(employeeName);
              // Accumulates per absence type. Example: two sickness days of 8 h each give 16 h
              // under the sickness caption.
              if (!times.containsKey(absenceName)) {
                // Only absencename fits not -> employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
                times.put(absenceName, new Value(time));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              } else {
                // employee AND absencename already there -> so only new time to be set
                double sum = ((Value)times.get(absenceName)).doubleValue();
                sum += time;
                times.put(absenceName, new Value(sum));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);
              }
            }
            // EmployeeProject map: first test if there is time for this employee
            if (!employeeProjectMap.containsKey(employeeName)) {
              // employee map does not exist ->  employeeProjectMap: EmployeeName ---> (ProjectName  &
              // Time)
              TreeMap times = new TreeMap();
              times.put(absenceName, new Value(time));
              employeeProjectMap.put(employeeName, times);
            } else {
              // employee is already in there -> now check absencename
              TreeMap times = (TreeMap)employeeProjectMap.get(employeeName);
              if (!times.containsKey(absenceName)) {
                // Only absencename fits not -> employeeProjectMap: EmployeeName ---> (ProjectName  &
                // Time)
                times.put(absenceName, new Value(time));
                employeeProjectMap.put(employeeName, times);
              } else {
                // employee AND absencename already there -> so only new time to be set
                double sum = ((Value)times.get(absenceName)).doubleValue();
                sum += time;
                times.put(absenceName, new Value(sum));
                employeeProjectMap.put(employeeName, times);
              }
            }
            // test if employee is already in employeeDetail map
            if (!employeeDetailMap.containsKey(employeeName)) {
              // Entire employee map does not exist: employeeDetailMap: EmployeeName --->
              // (DateTime ---> Vector(Entry:Time+Note) )
              Vector entries = new Vector();
              entries.addElement(entry);
              TreeMap days = new TreeMap();
              days.put(date, entries);
              employeeDetailMap.put(employeeName, days);
            } else {
              // Employee does exist -> look if also the date does
              TreeMap days = (TreeMap)employeeDetailMap.get(employeeName);
              if (!days.containsKey(date)) {
                // employee exist, date not
                // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry) )
                Vector entries = new Vector();
                entries.addElement(entry);
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              } else {
                // employee and date exist -> employeeDetailMap: EmployeeName ---> (DateTime --->
                // Vector(Entry) )
                // Add the new entry(time+absencename) to the already existing vector of the date
                Vector entries = (Vector)days.get(date);
                entries.addElement(entry);
                days.put(date, entries);
                employeeDetailMap.put(employeeName, days);
              }
            }
            // put these maps into the array and replace the whole costcenterMap by the new extended
            map[0] = employeeSumMap;
            map[1] = employeeProjectMap;
            map[2] = employeeDetailMap;
            costCenterMap.put(costCenterName, map);
          } // end else (whole costcenter map does exist)

        }
      }
    } // end for (each working time)
  }

  /**
   * Returns the employee linked from the tracking's job, cached by job key. If the job or employee
   * cannot be loaded, it returns null and nothing is cached.
   */
  private Document getEmployee(Document timeTracking) {
    Document employee = null;
    String jobKey = null;
    try {
      jobKey = Links.getFirstKey(application, timeTracking
        .documentLinkValue("Job"));
    } catch (DataNotFoundException ex) {
      application.log(ex);
    }
    if (jobKey != null && employeeForTimeTracking.containsKey(jobKey)) {
      employee = (Document) employeeForTimeTracking.get(jobKey);
    } else { // follow the job link and job link to employee to get the
      // employee document
      Value temp = null;
      Document job = null;
      try {
        job = timeTracking.followLink("Job", false);
      } catch (Exception ex) {
        application.log(ex);
      }

      if (job != null) {
        temp = job.getValue("Employee");
      }
      if ( (temp != null) && (!temp.isNull()) ) {
        try {
          employee = application.getDocument(temp.documentLinkValue());
        } catch (AccessException ex) {
          application.handleException(ex);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        }
        // ignore here if no employee is found
        if (employee != null && jobKey != null) {
          // Only successful lookups are cached, so a failed one is retried for the next tracking
          // on the same job.
          employeeForTimeTracking.put(jobKey, employee);
        }
      }
    } // end else (follow links)
    return employee;
  }

  /**
   * Returns the tracking's job document, cached by job key. If the key could not be resolved, the
   * job is loaded but not cached.
   */
  private Document getJob(Document timeTracking) {
    Document job = null;
    String jobKey = null;
    if (!timeTracking.getValue("Job").isNull()) {
      try {
        jobKey = Links.getFirstKey(application, timeTracking
          .documentLinkValue("Job"));
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }
    }
    if (jobKey != null && jobForTimeTracking.containsKey(jobKey)) {
      job = (Document) jobForTimeTracking.get(jobKey);
    } else { // not cached yet -> follow the job link to get the job document
      try {
        job = timeTracking.followLink("Job", false);
      } catch (Exception ex) {
        application.log(ex);
      }
      if ( (job != null) && (jobKey != null) ) {
        jobForTimeTracking.put(jobKey, job);
      }
    } // end else (follow link to job)
    return job;
  }

  /**
   * Returns the project of the tracking's job, cached per job key. A job without a project link
   * returns null and is not cached, so the link is checked again next time.
   */
  private Document getProject(Document timeTracking) {
    String jobKey = null;
    if (!timeTracking.getValue("Job").isNull()) {
      try {
        jobKey = Links.getFirstKey(application, timeTracking
          .documentLinkValue("Job"));
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }
    }
    Document project = null;
    if (jobKey != null && projectForJob.containsKey(jobKey)) {
      Object cached = projectForJob.get(jobKey);
      project = cached instanceof Document ? (Document) cached : null;
    } else { // not cached yet -> get the job document to get the project
      Document job = getJob(timeTracking);
      if (job == null) {
        // report the missing job
          application.handleException(new NullPointerException(
            "TimeTracking " + timeTracking + " has no job"));
        return null;
      } else { // get the project from the job
        DocumentLink projectLink = job.documentLinkValue("Project");
        if (projectLink == null) {
          return null;
        } else {
          try {
            project = application.getDocument(projectLink);
          } catch (Exception ex) {
            application.handleException(ex);
          }
          // Cached even when loading failed (a marker stands in for null), so a failing project is
          // reported only once per job.
          if (jobKey != null)
            projectForJob.put(jobKey, project != null ? (Object) project : Boolean.FALSE);
        }
      } // end else (job exists)
    } // end else (follow links), else -> return project document
    return project;
  }

  /**
   * No caching here: every working time loads its employee again. A missing link or load failure
   * returns null.
   */
  private Document employeeFromWorkingTime(Document workingTime) {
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
      // ignore here if no employee is found
    }
    return employee;
  }

  /**
   * return 0.0 if no tracked time is found for time report since the time reported in the caption CostUnit belongs to the other
   * report.
   *
   * @param timeTracking timeTracking
   * @return double
   */
  private double getTime(Document timeTracking) {
    // A time tracking counts either as project time or as cost unit time, never both. If the
    // document type has no "CostUnit" field at all, everything is project time. If the field
    // exists, it is project time only while the field is empty.
    double time = 0.0;
    if (timeTracking.hasValue("CostUnit")) {
      if (timeTracking.getValue("CostUnit").isNull()) {
        time = timeTracking.doubleValue("Time");
      }
    } else {
      time = timeTracking.doubleValue("Time");
    }
    return time;
  }

  /**
   * return a value !=0 if cost unit time reported else 0.
   *
   * @param timeTracking timeTracking
   * @return double
   */
  private double getCostUnitTime(Document timeTracking) {
    // Mirror of getTime: non-zero only when a cost unit is set. For a single tracking, getTime
    // plus getCostUnitTime always equals its "Time".
    double time = 0.0;
    if ( (timeTracking.hasValue("CostUnit"))
         && (!timeTracking.getValue("CostUnit").isNull()) ) {
      time = timeTracking.doubleValue("Time");
    }
    return time;
  }


  /**
   * Datenstruktur fuer ein Ereignis, sowohl fuer Anwesenheiten wie fuer TimeTrackings.
   */
  private class Entry {
    public String name;
    public double time;
    public String note;

    public Entry(String name, double time, String note) {
      this.name = name;
      this.time = time;
      this.note = note;
    }
  }

  /*
   * Sammle alle Mitarbeiter der uebergebenen Projekte (Manager und Team) sowie die uebergebenen
   * Mitarbeiter in relevantEmployees. Aktive Mitarbeiter mit Kostenstelle, die noch nicht in der
   * costCenterMap stehen, werden dort mit Projektzeit 0.0 und ihrer Sollzeit eingetragen.
   */
  private void determineRelevantEmployees(CollectionDocument projects, CollectionDocument employees) {

    // Sammle alle zu beruecksichtigenden Mitarbeiter infolge der uebergebenen Projekte
    if (projects != null) {

      for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {

        Document currentProject = projects.getDocument(projectIndex);
        ValueList managers = currentProject.collectionValue("ProjectManagers");
        ValueList team = currentProject.collectionValue("ProjectTeam");

        // Managers and team members of every selected project count as relevant, even if they have
        // no bookings in the period.
        relevantEmployees.add(managers, false, (byte) 1);
        relevantEmployees.add(team, false, (byte) 1);
      }
    }

    // Sammle alle zu beruecksichtigenden Mitarbeiter infolge der uebergebenen Mitarbeiter
    if (employees != null) {
      for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount();
           employeeIndex++) {

        Document currentEmployee = employees.getDocument(employeeIndex);
        // Explicitly selected employees are added too. Duplicates with project members are handled
        // by the add calls on the list.
        relevantEmployees.add(new Value(new DocumentLink(currentEmployee)), (byte) 1);
      } // end for (all given employees)
    }

    // Gehe einmal durch alle Mitarbeiter durch und schaue, ob sie aktiv sind
    for (int employeeIndex = 0; employeeIndex < relevantEmployees.size(); employeeIndex++) {

      DocumentLink employeeLink = relevantEmployees.get(employeeIndex).documentLinkValue();
      // Access control is switched off so the name and document can be read for every relevant
      // employee. Load failures are ignored, and the employee is then just skipped.
      employeeLink.setAccessControl(false); // ignore access control
      String employeeName = application.getCaption(employeeLink, false);
      Document currentEmployee = null;
      try {
        currentEmployee = application.getDocument(employeeLink);
      } catch (DataNotFoundException ex) {
      } catch (AccessException ex) {
      }

      if (currentEmployee != null) {
        // Inactive employees without bookings are left out. Inactive employees with bookings are
        // already in the maps from the classify steps and stay there.
        if (currentEmployee.booleanValue("Active")) {

          String costCenterName = null;

          // Create employee utility (also for sum reports)
          Employee empUtil = new Employee(currentEmployee);
          double plannedTime = empUtil.getAvailableTime(start, endInclusive);

          if (!currentEmployee.getValue("CostCenter").isNull()) {

            costCenterName = currentEmployee.stringValue("CostCenter");
            if (costCenterName != null) {

              // Adds the employee with 0.0 project time and the planned time, so their planned
              // hours show up as fully unaccounted.
              if (!costCenterMap.containsKey(costCenterName)) {
                // whole costcenter map does not exist (so the next TreeMaps don't)
                TreeMap[] map = new TreeMap[3];

                // employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
                TreeMap employeeSumMap = new TreeMap();
                // employeeProjectMap: EmployeeName ---> (ProjectName   &  Time)
                TreeMap employeeProjectMap = new TreeMap();
                // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
                TreeMap employeeDetailMap = new TreeMap();

                // Put the neccessary TreeMaps into Array
                map[0] = employeeSumMap;
                map[1] = employeeProjectMap;
                map[2] = employeeDetailMap;

                // employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
                TreeMap times = new TreeMap();
                times.put(PROJECT_TIMES, new Value(0.0));
                times.put(PLANNED_TIMES, new Value(plannedTime));
                employeeSumMap.put(employeeName, times);

                // employeeProjectMap: EmployeeName ---> (ProjectName   &  Time)
                times = new TreeMap();
                employeeProjectMap.put(employeeName, times);

                // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )
                new Vector();
                TreeMap days = new TreeMap();
                employeeDetailMap.put(employeeName, days);

                // Add the new array to whole costcenterMap
                costCenterMap.put(costCenterName, map);
              } // end if (!costCenterMap.containsKey(costCenterName) )
              else { // whole costcenter map does exist--> let's look if also the neccessary TreeMaps exist
                // take the arrays with all neccessary TreeMaps
                TreeMap[] map = costCenterMap.get(costCenterName);
                TreeMap employeeSumMap = map[0]; // employeeSumMap: EmployeeName ---> (DurationTime & PlannedTime)
                TreeMap employeeProjectMap = map[1]; // employeeProjectMap: EmployeeName ---> (ProjectName & Time)
                TreeMap employeeDetailMap = map[2]; // employeeDetailMap: EmployeeName ---> (DateTime ---> Vector(Entry:Time+Note) )

                // EmployeeSum map: first test if there is time for this employee
                if (!employeeSumMap.containsKey(employeeName)) {
                  // employee map does not exist ->  employeeSumMap: EmployeeName ---> (DurationTime  &  PlannedTime)
                  TreeMap times = new TreeMap();
                  times.put(PROJECT_TIMES, new Value(0.0));
                  times.put(PLANNED_TIMES, new Value(plannedTime));
                  employeeSumMap.put(employeeName, times);

                } // end employee does not exist

              } // end else of (if!costCenterMap.containsKey(costCenterName)) --> if exists

            } // end if costcenter is set

          } // end if employee has costCenter

        } // end if active
      } // end if employee != null
    } // end for all employees

  } // end method determineRelevantEmployees

  /**
   * Register this chart.
   */
  @Override
    public void registerChart() {
    // Registers this class under the "CostCenterChart" group with the name
    // "PerformEmployeeAccountingChartSum".
    ChartRegistry
      .registerChart("CostCenterChart", "PerformEmployeeAccountingChartSum",
        this.getClass());
  }

}
