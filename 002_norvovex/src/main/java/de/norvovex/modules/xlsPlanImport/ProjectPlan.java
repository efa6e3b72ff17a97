/*
 * Turns one imported plan row (a project description, a month, a skill, an abstract employee and
 * planned hours) into stored planning data. createProjectPlan finds the project by description in
 * the caller's map and saves it first if it is still in state 0. It then widens the project's
 * planning begin and end to the caller's earliest-begin and latest-end maps, and finds or creates
 * the job for the project number and skill occupation. The month's hours go either into the job's
 * own plannings or into a ProjectPlanning whose percentage share is rebalanced against the job's
 * other plannings.
 */
package de.norvovex.modules.xlsPlanImport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.pmkernel.Job;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds one row's values; createProjectPlan reads them and may replace job with the job it finds
 * or creates.
 */
public class ProjectPlan {
  private String projectDescription;
  private DateTime date;
  private Document job;
  private Document skill;
  private Document abstractEmployee;
  private double plan;

  public ProjectPlan(String projectDescription, Document project, Document job, Document skill, Document abstractEmployee,
      double plan, DateTime date) {
    this.projectDescription = projectDescription;
    this.job = job;
    this.skill = skill;
    this.abstractEmployee = abstractEmployee;
    this.plan = plan;
    this.date = date;
  }

  public String getProjectDescription() {
    return projectDescription;
  }

  public void setProjectDescription(String projectDescription) {
    this.projectDescription = projectDescription;
  }

  public DateTime getDate() {
    return date;
  }

  public void setDate(DateTime date) {
    this.date = date;
  }

  public Document getJob() {
    return job;
  }

  public void setJob(Document job) {
    this.job = job;
  }

  public Document getSkill() {
    return skill;
  }

  public void setSkill(Document skill) {
    this.skill = skill;
  }

  public Document getAbstractEmployee() {
    return abstractEmployee;
  }

  public void setAbstractEmployee(Document abstractEmployee) {
    this.abstractEmployee = abstractEmployee;
  }

  public double getPlan() {
    return plan;
  }

  public void setPlan(double plan) {
    this.plan = plan;
  }

  /**
   * Does nothing when projectsMap has no entry for projectDescription. The maps belong to the
   * caller and are reused across rows: jobsMap gets the job used here, so a later row for the same
   * project and occupation reuses it.
   */
  public void createProjectPlan(Application application, SimpleFastIdGenerator ids,
      HashMap<SimpleCompoundComparable, Document> jobsMap,
      HashMap<String, Document> projectsMap, HashMap<String, DateTime> projectBeginMap,
      HashMap<String, DateTime> projectEndMap, MemoryLog currentLog)
      throws DatastoreException, ApplicationException, NumberExceededException,
      AutoNumberException {
    Document project = null;
    if (projectsMap.containsKey(projectDescription)) {
      project = projectsMap.get(projectDescription);
      // A project in state 0 is treated as new: it is numbered and saved before its dates are read
      // and before its Number feeds the job key below.
      if (project.getState() == 0) {
        project.autoNumber("Project");
        project.save(true, false);
        currentLog.log(
            new SimpleLogMessage(Log.INFO, new LocalizedString("Import",
                "New project has been created: $0", projectDescription)));
      }
      DateTime earliestBegin = null;
      if (projectBeginMap.containsKey(projectDescription)) {
        earliestBegin = new DateTime(projectBeginMap.get(projectDescription));
      }
      DateTime latestEnd = null;
      if (projectEndMap.containsKey(projectDescription)) {
        latestEnd = new DateTime(projectEndMap.get(projectDescription));
      }
      boolean changesBegin = false;
      boolean changesEnd = false;
      // The begin only moves earlier and the end only moves later, so a project whose range
      // already covers the imported months is not saved again.
      if (earliestBegin != null) {
        if (earliestBegin.compare(
            project.dateValue("ProjectBeginDatePlanning")) < 0) {
          changesBegin = true;
        }
      }
      if (latestEnd != null) {
        // Moves latestEnd one month on and one day back: the 1st of a month becomes the last day
        // of that month, so the project end covers the whole final month.
        latestEnd.add(Calendar.MONTH, 1);
        latestEnd.add(Calendar.DATE, -1);
        if (project.dateValue("ProjectEndDatePlanning").compare(latestEnd) < 0) {
          changesEnd = true;
        }
      }
      if (changesBegin || changesEnd) {
        project.reload();
        if (changesBegin) {
          project.setValue("ProjectBeginDatePlanning", earliestBegin);
        }
        if (changesEnd) {
          project.setValue("ProjectEndDatePlanning", latestEnd);
        }
        project.save(true, false);
      }
      // Jobs are keyed by project Number plus the skill's Occupation, so one imported job is
      // shared by all rows with that pair.
      SimpleCompoundComparable scc = new SimpleCompoundComparable(
          project.stringValue("Number"), skill.stringValue("Occupation"));
      if (jobsMap.containsKey(scc)) {
        job = jobsMap.get(scc);
      }
      // A null job or one still in state 0 is replaced by a new Job, which is filled here and
      // saved only at the end; ImportDate, ImportEmployee and ACCProjectTime are set only where
      // the Job document has them.
      if (job == null || job.getState() == 0) {
        Projectile projectile =
            application.getComponentOfType(Projectile.class);
        DateTime now = application.getLocalTime().now();
        Document user = projectile.getUser();
        job = application.create("Job");
        if (job.hasValue("ImportDate")) {
          job.setValue("ImportDate", now);
        }
        if (job.hasValue("ImportEmployee")) {
          job.setValue("ImportEmployee", user.createDocumentLink());
        }
        job.setValue("Project", project.createDocumentLink());
        // For a project described as Alpha and a skill described as Design, this gives "Alpha
        // -RESOURCE- (Design)".
        job.setValue("Description",
            project.stringValue("Description")
                + " -RESOURCE- ("
                + skill.stringValue("Description") + ")");
        job.setValue("Employee", abstractEmployee.createDocumentLink());
        job.setValue("Occupation", skill.createDocumentLink());
        job.setValue("Favorite", false);
        job.setValue("Free", false);
        job.setValue("AutomatedReleaseForTimeTracker", false);
        if (job.hasValue("ACCProjectTime")) {
          job.setValue("ACCProjectTime", "Forecast_Topproject");
        }
        currentLog.log(new SimpleLogMessage(Log.INFO, new LocalizedString("Import",
            "New job has been created for project $0 and skill $1",
            projectDescription, skill.getDisplayName(false))));
      }
      double planSum = 0d;
      if (job != null) {
        jobsMap.put(scc, job);
        DateTime jobBegin = job.dateValue("BeginDatePlanning");
        DateTime endOfMonth = new DateTime(date);
        endOfMonth.add(Calendar.MONTH, 1);
        endOfMonth.add(Calendar.DATE, -1);
        // Day offsets from the job's planning begin: with the job starting on the 1st of a 31-day
        // month and date on the 1st of the next, 30-day month, the span is 31 to 60.
        long spanStart = jobBegin.daysTill(date);
        long spanEnd = jobBegin.daysTill(endOfMonth);
        // With job plannings on, the hours go straight into the job's plannings for date to
        // endOfMonth and EstimatedTime is left alone; otherwise they are stored as a
        // ProjectPlanning whose RelativeTime is a percentage of EstimatedTime.
        if (Job.getUseJobPlannings(application)) {
          Job jobEntity = new Job(job);
          jobEntity.getJobPlannings().set(date, endOfMonth, plan, null, null);
        } else {
          Query query = Query.create(false, "ProjectPlanning");
          query.add("Job", "=", new Value(job.createDocumentLink()));
          CollectionDocument oldProjectPlannings = application.performQuery(query);
          Document projectPlan = null;
          // With no plannings yet, planSum equals plan, so the new planning's share comes out as
          // 100 percent.
          if (oldProjectPlannings.getDocumentCount() < 1) {
            projectPlan = application.create("ProjectPlanning");
            projectPlan.setValue("Id", ids.newId());
            projectPlan.setValue("Job", job.createDocumentLink());
            projectPlan.setValue("StartDay", (int) spanStart);
            projectPlan.setValue("EndDay", (int) spanEnd);
            planSum = plan;
          } else {
            // Old plannings are turned back into hours with the old EstimatedTime; the one with
            // the same day span counts as plan, so planSum becomes the job's new total.
            double oldEstimatedTimeJob = job.doubleValue("EstimatedTime");
            HashMap<String, Double> oldPlanMap = new HashMap<>();
            boolean oldPlanFound = false;
            for (int p = 0; p < oldProjectPlannings.getDocumentCount(); p++) {
              Document pp = oldProjectPlannings.getDocument(p);
              if (pp.intValue("StartDay") == spanStart
                  && pp.intValue("EndDay") == spanEnd) {
                projectPlan = pp;
                planSum += plan;
                oldPlanFound = true;
              } else {
                double oldPPPart =
                    pp.doubleValue("RelativeTime") / 100.0 * oldEstimatedTimeJob;
                oldPlanMap.put(pp.stringValue("Id"), new Double(oldPPPart));
                planSum += oldPPPart;
              }
            }
            if (!oldPlanFound) {
              projectPlan = application.create("ProjectPlanning");
              projectPlan.setValue("Id", ids.newId());
              projectPlan.setValue("Job", job.createDocumentLink());
              projectPlan.setValue("StartDay", (int) spanStart);
              projectPlan.setValue("EndDay", (int) spanEnd);
              planSum += plan;
            }
            // Example: EstimatedTime 100 with plannings at 60 and 40 percent; importing 20 hours
            // for the 40 percent span gives planSum 80, the other planning 75 percent, the
            // imported one 25 percent and EstimatedTime 80.
            for (int p = 0; p < oldProjectPlannings.getDocumentCount(); p++) {
              Document pp = oldProjectPlannings.getDocument(p);
              String key = pp.stringValue("Id");
              if (oldPlanMap.containsKey(key)) {
                double oldPlanPart = oldPlanMap.get(key).doubleValue();
                double relativeTime = 100d;
                if (planSum != 0d) {
                  relativeTime = oldPlanPart / planSum * 100d;
                }
                pp.setValue("RelativeTime", relativeTime);
                pp.save(true, false);
              }
            }
          }
          double relativeTime = 100d;
          // Rounded to three decimals only now, so the other plannings' shares above used the
          // unrounded sum.
          planSum = Value.round(planSum, 3);
          if (planSum != 0d) {
            relativeTime = plan / planSum * 100d;
          }
          // Written only when the share moves by more than 0.0002; an unchanged month gives no
          // save and no log entry.
          if (!MathUtils.equal(projectPlan.doubleValue("RelativeTime"),
              relativeTime, 0.0002)) {
            projectPlan.setValue("RelativeTime", relativeTime);
            // Read before the save so the log can tell a new planning from an altered one.
            boolean newPlan = (projectPlan.getState() == 0);
            projectPlan.save(true, false);
            if (newPlan) {
              currentLog.log(
                  new SimpleLogMessage(Log.INFO, new LocalizedString("Import",
                      "Estimated time added for project $0 and skill $1 for $2: $3",
                      projectDescription, skill.getDisplayName(false),
                      application.getCaption("Value.Month",
                          "" + date.get(Calendar.MONTH)) + " "
                          + date.get(Calendar.YEAR),
                      StringUtils.printPrecision(plan, 2) + "h")));
            } else {
              currentLog.log(
                  new SimpleLogMessage(Log.INFO, new LocalizedString("Import",
                      "Estimated time altered for project $0 and skill $1 for $2: $3",
                      projectDescription, skill.getDisplayName(false),
                      application.getCaption("Value.Month",
                          "" + date.get(Calendar.MONTH)) + " "
                          + date.get(Calendar.YEAR),
                      StringUtils.printPrecision(plan, 2) + "h")));
            }
          }
          job.setValue("EstimatedTime", planSum);
        }
        // Saved in both branches, which also stores a job created above.
        job.save(true, false);
      }
    }
  }
}
