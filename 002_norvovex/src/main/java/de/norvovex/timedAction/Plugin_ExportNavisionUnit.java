/*
 * Builds a semicolon-separated Navision export file for the jobs of the projects that belong to a
 * set of units, then mails a summary to the planned action's recipients. The constructor reads
 * flags from the "ExportNavision" customization. The recipients variant of performAction reads the
 * period and the units from the action's additional-information document. It expands the units
 * recursively with addSubUnits, finds their projects and sub-projects, sums the tracked hours per
 * job in the period, and writes one line per exportable job. Jobs that cannot be exported are
 * collected with a reason and listed in the mail body.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** This timed action creates an export file containing navision data for
 * the jobs of the projects of the given units.
 * This requires the additional information parameter of the planned
 * timed action to be some info document with a collection named
 * "Collection02" containing the units, whose data will be
 * exported. Furthermore, you can add a begin and an end date by
 * providing a "Text01" with these two dates, or by giving
 * the values in "DateTime01" and "DateTime02". If no info doc is given
 * everything will start with last month.
 *
 * The name of the exported file can be defined in a customizing
 * for this timed action, which needs to be activated by the
 * block "ExportNavision".
 *
 * The method exports rows for all jobs, unless the customization sets
 * "ShowAllJobs" to false; then only jobs with tracked times are exported. */

public class Plugin_ExportNavisionUnit extends AbstractPlugin {

  /**
   * When true, time entries of 0 hours still create a jobSums entry, so a job with only zero
   * entries counts as having tracked times when showAllJobs is false.
   */
  protected boolean trackedZeroTimes;
  /**
   * When false, jobs without an entry in jobSums are skipped before any other check.
   */
  protected boolean showAllJobs;
  /**
   * Set in the constructor but recomputed in every run before the file is opened, so the
   * constructor value is never used for writing.
   */
  protected String exportFileName;
  /**
   * Replaced at the start of every run, with an empty list when there is no additional
   * information.
   */
  protected ValueList units;

  /**
   * Applies the defaults first, then overrides each one only if the customization block exists and
   * holds that key, so a partial customization keeps the other defaults.
   */
  public Plugin_ExportNavisionUnit(Application application,
                                     TimedActionPlugins timedActions) {
    super(timedActions, "ExportNavisionUnit", RECIPIENTS_AS_DEFINED);
    Projectile projectile = application.getComponentOfType(Projectile.class);
    Document config = projectile.getCustomization("ExportNavision");
    this.trackedZeroTimes = false;
    this.showAllJobs = true;
    this.exportFileName = "ExportNavision.csv";
    if (config != null) {
      if (config.hasValue("TrackedZeroTimes"))
        this.trackedZeroTimes = config.booleanValue("TrackedZeroTimes");
      if (config.hasValue("ShowAllJobs"))
        this.showAllJobs = config.booleanValue("ShowAllJobs");
      if (config.hasValue("ExportFileName"))
        this.exportFileName = config.stringValue("ExportFileName");
    }
  } // constructor


  // implements AbstractPlugin
  public void performAction(Application application,
                             PlannedAction action,
                             Document nullSource,
                             MailRecipient [] recipients,
                             CollectedMails mails) {
    Projectile projectile = application.getComponentOfType(Projectile.class);

    String subject = application.getCaption("TimedActions", "Navision Export");

    // get additional information
    DocumentLink addInfoLink = action.getAdditionalInformation();
    Document addInfo = null;
    if (addInfoLink != null) {
      addInfoLink.setAccessControl(false);
      // Any load failure is swallowed and leaves addInfo null, so the run falls back to the
      // default period and to no units.
      try { addInfo = application.getDocument( addInfoLink );
      } catch (Exception ex) { }
    }
    DateTime begin = null, end = null;
    this.units = new ValueList(application);
    if (addInfo != null) {
      // A non-null "Text01" wins: DateTime01 and DateTime02 are read only when Text01 is null.
      String period = addInfo.stringValue("Text01");
      if (period == null) {
        begin = addInfo.dateTimeValue("DateTime01");
        end   = addInfo.dateTimeValue("DateTime02");
      } else {
        TimePeriod timePeriod = DateUtils.createPeriod(period);
        begin = timePeriod.getStart();
        end = timePeriod.getEnd();
      }
      this.units = addInfo.collectionValue("Collection02");
    }

    // adjust subject
    String unitName = "Unit";
    // The subject and the file name only use the first unit's "Description". For example, a
    // description "Sales" gives "Unit_Sales", and no units or no description gives just "Unit".
    if (this.units.size() > 0) {
      try {
        DocumentLink unitLink = this.units.get(0).documentLinkValue();
        if (unitLink != null) {
          unitLink.setAccessControl(false);
          Document unitDoc = application.getDocument(unitLink, true);
          if (unitDoc != null
              && !unitDoc.getValue("Description").isNull())
            unitName += "_"+unitDoc.stringValue("Description");
        }
      } catch (Exception ex) {
        application.log(ex); // continue
      }
    }
    subject += " / " + unitName;

    // get all project families out of the given units
    Vector allUnits = new Vector();
    // Each unit is expanded depth-first with its "Subunits", and duplicates are not filtered.
    for (int i=0; i<this.units.size(); i++)
      addSubUnits(application, this.units.get(i).documentLinkValue(), allUnits);

    Query projectQuery = Query.create(false, "Project");
    // With no units, no Unit condition is added to the query; the time load below is then skipped,
    // so jobSums stays empty.
    if (allUnits.size() == 0) {
      // do nothing
    } else if (allUnits.size() == 1) {
      projectQuery.add(Query.exp("Unit", "=",
        new Value( (DocumentLink) allUnits.elementAt(0))));
    } else { // list size > 1
       // One "Unit =" expression per collected unit link, combined into a single expression in the
       // project query.
       QueryExpression [] expressions = new QueryExpression[allUnits.size()];
       for (int i=0; i<allUnits.size(); i++) {
         expressions[i] = Query.exp("Unit", "=",
           new Value( (DocumentLink) allUnits.elementAt(i) ) );
       }
       projectQuery.add(new QueryExpression(false, expressions));
     }
    CollectionDocument unitProjects = application.perform(projectQuery);
    // Sub-projects are added so that jobs booked on child projects of the units' projects are also
    // found.
    unitProjects = projectile.addSubProjects(unitProjects);
    Vector projectLinks = new Vector();
    for (int proIndex=0; proIndex<unitProjects.getDocumentCount(); proIndex++) {
      Document projectDoc = unitProjects.getDocument(proIndex);
      projectLinks.addElement( new DocumentLink(projectDoc) );
    }

    // The default begin is the first day of the previous month. A run on 15 March sets the date to
    // 1 March and then moves back one month to 1 February.
    if (begin == null) {
      begin = new com.cyteto.v20.util.DateTime();
      begin.setMidnight(false);
      begin.set(Calendar.DATE,1);
      begin.add(Calendar.MONTH, -1);
    }
    // The end is begin plus one month minus one day. Begin 1 February gives the last day of
    // February, and a given begin of 10 February gives 9 March.
    if (end == null) {
      end = new com.cyteto.v20.util.DateTime(begin);
      end.add(Calendar.MONTH, 1);
      end.add(Calendar.DATE, -1);
    }

    // search all times from all jobs within the date range
    Query q = new Query();
    q.setDocumentType( DocumentType.TIME_BIT );
    q.setAccessControl(false);
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    // Both bounds are inclusive, so entries dated on the end day count.
    q.add(Query.exp("Date", ">=", new Value(begin)));
    q.add(Query.exp("Date", "<=", new Value(end)));
    q.add(Query.exp(
      DocumentType.TIME_TRACKING + ".Job","->","Job"));
    DocumentTemplate employeeTemplate = application.getTemplate("Employee");
    // The employee join and filter are only added when the Employee template defines
    // "ExcludeFromExport", so installations without that field skip employee filtering.
    if (employeeTemplate.hasValue("ExcludeFromExport")) {
      q.add(Query.exp(
        "Job.Employee","->","Employee"));
      q.add(Query.exp(
        "Employee.ExcludeFromExport", "=", new Value(false)));
    }
    q.add(Query.exp(
      "Job.Project", "->", "Project"));
    CollectionDocument timeTrackings = new CollectionDocument(application);
    // Time entries are bulk-loaded in packages of "Job.Project =" conditions built from
    // projectLinks, and only when there are units and projects.
    if ((allUnits.size() > 0) && (unitProjects.getDocumentCount() > 0)) {
      // only load tracked times when there are projects to refer to
      timeTrackings = projectile.bulkLoad(q,
        projectile.getQueryPackages(
          "Job.Project", "=", projectLinks));
    }

    // sum up all hours of every single job
    Hashtable jobSums = new Hashtable();
    for (int i=0; i<timeTrackings.getDocumentCount(); i++) {
      Document tt = timeTrackings.getDocument(i);
      try {
        // The key is the first key of the job link. The loop below looks it up with the job's
        // "Job" string, so the two must match for hours to appear. For example, entries of 2.5 and
        // 1.25 on one job sum to 3.75.
        String job = Links.getFirstKey(application, tt.documentLinkValue("Job"));
        double time = tt.doubleValue("Time");
        if (trackedZeroTimes || time != 0d) {
          Double jobTime = (Double) jobSums.get(job);
          if (jobTime == null) {
            jobSums.put(job, new Double(time));
          } else {
            jobSums.put(job, new Double(jobTime.doubleValue() + time));
          }
        }
      } catch (DataNotFoundException ex) {
        // A time entry whose job cannot be resolved is logged and left out of the sums; the loop
        // continues.
        application.log(ex);
      }
    }

    // load and locate occupations
    Hashtable skillLookUp = new Hashtable();
    Query occupationsQuery = new Query();
    occupationsQuery.setAccessControl(false);
    occupationsQuery.setDocumentType("Occupation");
    occupationsQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
    CollectionDocument occupations = application.performQuery(occupationsQuery);
    for (int i=0; i<occupations.getDocumentCount(); i++) {
      Document occupation = occupations.getDocument(i);
      String [] occupationStrings = new String[2];
      occupationStrings[0] = occupation.stringValue("Occupation");
      occupationStrings[1] = occupation.stringValue("Description");
      // Maps each occupation link to its code and description; a job whose "Occupation" link has
      // no entry here is reported as a failed job.
      skillLookUp.put( new DocumentLink(occupation), occupationStrings);
    }

    // load employees
    Hashtable employeeCostCenterLookUp = new Hashtable();
    Query employeeQuery = new Query();
    employeeQuery.setAccessControl(false);
    employeeQuery.setDocumentType("Employee");
    employeeQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
    CollectionDocument employees = application.performQuery(employeeQuery);
    for (int i=0; i<employees.getDocumentCount(); i++) {
      Document employee = employees.getDocument(i);
      String employeeCostCenter = "";
      // A null cost center is stored as an empty string, so a null lookup result later means the
      // employee was not loaded at all.
      if (!employee.getValue("CostCenter").isNull())
        employeeCostCenter = employee.stringValue("CostCenter");
      employeeCostCenterLookUp.put( new DocumentLink(employee), employeeCostCenter);
    }

    // rename export file to include unit names
    // and beautify it
    Document config = projectile.getCustomization("ExportNavision");
    // Re-reads the customization, so this run's name does not depend on any earlier run's modified
    // name.
    if (config != null && config.hasValue("ExportFileName"))
      this.exportFileName = config.stringValue("ExportFileName");
    else
      this.exportFileName = "ExportNavision.csv";
    // The unit name is inserted before the first dot. "ExportNavision.csv" with "Unit_Sales"
    // becomes "ExportNavision_Unit_Sales.csv" before beautifying. A name without a dot is neither
    // changed nor beautified.
    int indexExtension = this.exportFileName.indexOf(".");
    if (indexExtension > -1) {
      this.exportFileName = this.exportFileName.substring(0,indexExtension) + "_" + unitName + this.exportFileName.substring(indexExtension);
      this.exportFileName = FileUtils.beautifyFilename(this.exportFileName);
    }

    PrintWriter writer = null;
    try {
      // FileWriter resolves a relative name against the process working directory and replaces any
      // existing file.
      writer = new PrintWriter(new FileWriter(this.exportFileName));
    } catch (IOException ex) {
      application.handleException(ex);
      // If the file cannot be opened, the run ends here and no mail is sent.
      return;
    }

    // Keyed by job name, so a later failure for the same name replaces the earlier reason.
    Hashtable failedJobs = new Hashtable();

    // go through all jobs and generate data for the navision export
    Query jobs = new Query();
    jobs.setAccessControl(false);
    jobs.setDocumentType("Job");
    jobs.setSpecialProperty("SQL_LoadAll", new Value(true));
    // Every Job document is loaded. When showAllJobs is true, rows are not limited to jobs that
    // have hours in jobSums.
    CollectionDocument allJobs = application.performQuery(jobs);
    boolean firstJob = true;
    for (int i=0; i<allJobs.getDocumentCount(); i++) {
      Document job = allJobs.getDocument(i);

      // get job data
      String jobName = job.stringValue("Job");
      String jobDescription = job.stringValue("Description");
      Double time = (Double)jobSums.get( jobName );
      if (!this.showAllJobs && time == null) continue;

      // get project family data
      DocumentLink projectLink = job.documentLinkValue("Project");
      if (projectLink == null) {
        failedJobs.put(jobName, application.getCaption("TimedActions", "job has no project"));
        continue;
      }
      projectLink.setAccessControl(false);
      Document project = null;
      try { project = application.getDocument(projectLink); } catch (AccessException ex) { } catch (DatastoreException ex) {
        failedJobs.put(jobName, application.getCaption("TimedActions", "could not load project"));
        continue;
      }
      // Jobs of projects not marked "External" are reported as failed with the reason "internal
      // project".
      if (!project.booleanValue("External")) {
        failedJobs.put(jobName, application.getCaption("TimedActions", "internal project"));
        continue;
      }
      String projectName = project.stringValue("Project");
      String projectDescription = project.stringValue("Description");

      DocumentLink parentProjectLink = project.documentLinkValue("ParentProject");
      Document parentProject = null;
      if (parentProjectLink == null) {
        // A top-level project acts as its own parent, so both parent columns then repeat the
        // project's own values.
        parentProject = project;
      } else {
        parentProjectLink.setAccessControl(false);
        try { parentProject = application.getDocument(parentProjectLink); } catch (AccessException ex) {} catch (DatastoreException ex) {
          failedJobs.put(jobName, application.getCaption("TimedActions", "could not load parentproject"));
          continue;
        }
      }
      String parentProjectName = parentProject.stringValue("Project");
      String parentProjectDescription = parentProject.stringValue("Description");

      // get the skill for this job
      String [] skillStrings = (String [])
        skillLookUp.get( job.documentLinkValue("Occupation") );
      if (skillStrings == null) {
        failedJobs.put(jobName, application.getCaption("TimedActions", "could not load skill"));
        continue;
      }

      // get the remaining read out data
      String customerKey = "";
      String projectCostCenter = "";
      String projectManagerName = "";
      String projectActualEnd = "";
      if (!project.getValue("Customer").isNull()) {
        DocumentLink customerLink = project.documentLinkValue("Customer");
        customerLink.setAccessControl(false);
        try { customerKey = Links.getFirstKey(application,customerLink); } catch (DataNotFoundException ex) { application.log(ex); }
      }
      if (!project.getValue("Category3").isNull())
        projectCostCenter = project.stringValue("Category3");
      Document manager = null;
      Project projectUtil = new Project(project);
      // The manager is taken from "MainResponsible" of the top project if it can be followed.
      // Otherwise the first entry of the project's managers is loaded.
      Document topProject = projectUtil.getTopProject();
      if (topProject != null &&
          topProject.hasValue("MainResponsible") &&
          !topProject.getValue("MainResponsible").isNull()) {
        try {
          manager = topProject.followLink("MainResponsible", false);
        } catch (Exception ex) {
          application.log(ex);
        }
      }
      if (manager == null) {
        ValueList managers = projectUtil.getProjectManagers();
        if (managers.size() > 0) {
          DocumentLink managerLink = managers.get(0).documentLinkValue();
          managerLink.setAccessControl(false);
          try { manager = application.getDocument(managerLink); } catch (AccessException ex) {
          } catch (DatastoreException ex) { application.handleException(ex); }
        }
      }
      if (manager != null) {
        // Builds "Name FirstName". With only a first name the result starts with a space, and with
        // neither it stays empty.
        if (manager.hasValue("Name") &&
            !manager.getValue("Name").isNull())
          projectManagerName += manager.stringValue("Name");
        if (manager.hasValue("FirstName") &&
            !manager.getValue("FirstName").isNull())
          projectManagerName += " " + manager.stringValue("FirstName");
      }

      projectActualEnd = projectUtil.getEndDateTracking(true).getDateString();

      // assemble the data string
      StringList dataLine = new StringList(";");
      dataLine.add(StringUtils.change(";", ",", parentProjectName));
      dataLine.add(StringUtils.change(";", ",", parentProjectDescription));
      dataLine.add(StringUtils.change(";", ",", projectName));
      dataLine.add(StringUtils.change(";", ",", projectDescription));
      dataLine.add(StringUtils.change(";", ",", jobName));
      dataLine.add(StringUtils.change(";", ",", jobDescription));
      dataLine.add(StringUtils.change(";", ",", skillStrings[0]));
      dataLine.add(StringUtils.change(";", ",", skillStrings[1]));
      // The export period's end date is written as the booking date for every row.
      dataLine.add(StringUtils.change(";", ",", end.getDateString()));

      if (time == null) {
        dataLine.add("0");
      } else {
        // Hours are rounded to two decimals, so 3.3333 is written as "3.33". A job with no summed
        // time gets "0".
        time = new Double( Value.round(time.doubleValue(),2) );
        dataLine.add(time.toString());
      }

      String employeeCostCenter = (String) employeeCostCenterLookUp.get( job.documentLinkValue("Employee") );
      // This check runs after most of the row is built. The partial row is discarded, and the job
      // is reported instead.
      if (employeeCostCenter == null) {
        failedJobs.put(jobName, application.getCaption("TimedActions", "could not load cost center of employee"));
        continue;
      } else {
        dataLine.add(StringUtils.change(";", ",", employeeCostCenter));
      }

      dataLine.add(StringUtils.change(";", ",", customerKey));
      dataLine.add(StringUtils.change(";", ",", projectCostCenter));
      dataLine.add(StringUtils.change(";", ",", projectManagerName));
      dataLine.add(StringUtils.change(";", ",", projectActualEnd));

      // write out the line
      if (!firstJob) writer.print("\r\n"); else firstJob = false;
      writer.print(dataLine.toString());

    } // for allJobs.getDocumentCount

    // The file has no line break after its last row, because "\r\n" is written only before every
    // row except the first.
    writer.flush();
    writer.close();
    StringList msg = new StringList("<br>");
    // Each failed job becomes "job:reason", joined with "<br>". The order follows Hashtable
    // enumeration, which is unspecified.
    for (Enumeration failed = failedJobs.keys(); failed.hasMoreElements();   ) {
      String job = (String) failed.nextElement();
      String reason = (String) failedJobs.get(job);
      msg.add(job + ":" + reason);
    }

    // Every recipient gets the same subject and text, so the failure list appears in each mail.
    for (int i=0; i<recipients.length; i++) {
      mails.add( recipients[i], subject,
        application.getCaption("TimedActions", "Navision Export performed"),
        application.getCaption("TimedActions", "Navision Export performed") + "<br>" + msg);
    }

  } // method

  // implements AbstractPlugin
  public void performAction(Application application,
                             PlannedAction action,
                             Document source,
                             User user,
                             CollectedMails mails) {
  } // method

  // implements AbstractPlugin
  public Collection getSources(Application application, PlannedAction action) {
    // Supplies no source documents; the export runs entirely in the recipients variant of
    // performAction, which ignores its source.
    return null;
  } // getSources


  /**
   * Recursively adds unitLink and all its sub-units to allUnits, parent before children.
   */
  private void addSubUnits(
    Application application, DocumentLink unitLink, Vector allUnits) {

    // Null links, such as empty collection entries, are ignored.
    if (unitLink == null)
      return; // nothing to do
    // The link is added before the unit is loaded, so a unit whose load fails still counts but
    // contributes no sub-units.
    allUnits.addElement(unitLink);
    unitLink.setAccessControl(false);
    try {
      Document unit = application.getDocument(unitLink);
      // Units without a "Subunits" field end the recursion.
      if (unit.hasValue("Subunits")) {
        ValueList subUnits = unit.collectionValue("Subunits");
        for (int i=0; i<subUnits.size(); i++)
          addSubUnits(application, subUnits.get(i).documentLinkValue(), allUnits);
      }
    } catch (AccessException ex) {

    } catch (DatastoreException ex) {

    }

  } // method

}
