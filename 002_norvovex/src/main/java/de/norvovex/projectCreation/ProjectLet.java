package de.norvovex.projectCreation;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Project;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Project utility, intended for use with the projectCreator
 */
public class ProjectLet extends BobLet implements ProjectCreationConstants {
  /**
   * Set only at the end of a successful save(); after that, further save() calls return at once.
   */
  protected boolean saved = false;
  /**
   * Set before any child is saved in prepareSave, so a second call that reaches this project again
   * returns at once; save() also returns without doing anything while this is false.
   */
  protected boolean savePrepared = false;
  /**
   * Names of child jobs, resolved through projectCreator.getJob; the add methods keep each of
   * these name lists free of duplicates.
   */
  protected Vector<String> jobs = new Vector<String>();
  protected Vector<String> subProjects = new Vector<String>();
  protected Vector<String> todos = new Vector<String>();
  protected Vector<String> milestones = new Vector<String>();
  protected Vector<String> budgets = new Vector<String>();
  /**
   * Guards prepareDown so each project is handled once per run, even when it is reached both
   * directly and as the parent of another project; prepareRunComplete clears it.
   */
  protected boolean preparedDown = false;
  /**
   * Result of checkEmpty, true until a check finds content; isCheckedEmpty caches it so each
   * project in the tree is checked only once.
   */
  protected boolean isEmpty = true;
  protected boolean isCheckedEmpty = false;
  /**
   * Created on the first ADDITIONALINFORMATION.* field and filled field by field; prepareSave
   * copies it into the saved document's additional information.
   */
  protected Document additionalInformation;

  public ProjectLet(ProjectCreator projectCreator, String name, String parent) {
    super(projectCreator, name, parent);
  }

  /* (non-Javadoc)
   * @see de.norvovex.projectCreation.BobLet#setFieldValue(java.lang.String, java.lang.String)
   */
  @Override
  public void setFieldValue(String field, String value) {
    // The prefix test ignores case, so "additionalInformation.Note" matches too; the local name is
    // everything after the first dot, so "ADDITIONALINFORMATION.A.B" sets "A.B".
    if (field.toUpperCase().startsWith("ADDITIONALINFORMATION.")) {
      if (additionalInformation == null) {
        // The holder document is created only once, so every later additional-information field is
        // written into the same document.
        additionalInformation = projectCreator.getApplication().createDocument("AdditionalInformation");
      }
      String localField = field.substring(field.indexOf(".") + 1);
      projectCreator.setValue(additionalInformation, localField, value);
    } else {
      super.setFieldValue(field, value);
    }
  }

  /**
   * Moves this project
   * @param type as of Calendar
   * @param amount move the start and end dates by #amount units.
   */
  public void move(int type, int amount) {
    // Both planning dates are shifted by the same Calendar unit and amount, keeping the duration;
    // for example, DAY_OF_MONTH with 3 moves a 1st–10th span to the 4th–13th. A date that is
    // absent is left absent.
    DateTime start = document.dateTimeValue("ProjectBeginDatePlanning");
    if (start != null) {
      start.add(type, amount);
      document.setValue("ProjectBeginDatePlanning", start);
    }
    DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
    if (end != null) {
      end.add(type, amount);
      document.setValue("ProjectEndDatePlanning", end);
    }
  }

  /**
   * Add a milestone
   * @param job the id
   */
  public void addMilestone(String job) {
    // The contains check makes adding an existing name a no-op; removal drops the name, and an
    // unknown name is ignored.
    if (!milestones.contains(job)) {
      milestones.addElement(job);
    }
  }

  /**
   * Remove a milestone
   * @param job the id
   */
  public void removeMilestone(String job) {
    milestones.remove(job);
  }

  /**
   * add a budget
   * @param job the id
   */
  public void addBudget(String job) {
    if (!budgets.contains(job)) {
      budgets.addElement(job);
    }
  }

  /**
   * remove a budget
   * @param job the id
   */
  public void removeBudget(String job) {
    budgets.remove(job);
  }

  /**
   * add a job
   * @param job the job to add
   */
  public void addJob(String job) {
    if (!jobs.contains(job)) {
      jobs.addElement(job);
    }
  }

  /**
   * Remove a job
   * @param job the job to remove
   */
  public void removeJob(String job) {
    jobs.remove(job);
  }

  /**
   * Add a subproject
   * @param subProject the subproject to add
   */
  public void addSubProject(String subProject) {
    if (!subProjects.contains(subProject)) {
      subProjects.addElement(subProject);
    }
  }

  /**
   * Remove a subproject
   * @param subProject the subproject to remove
   */
  public void removeSubProject(String subProject) {
    subProjects.remove(subProject);
  }

  /**
   * Add a todo
   * @param todo the todo to add
   */
  public void addTodo(String todo) {
    if (!todos.contains(todo)) {
      todos.addElement(todo);
    }
  }

  /**
   * Remove a todo
   * @param todo the todo to remove
   */
  public void removeTodo(String todo) {
    todos.remove(todo);
  }

  /**
   * Sets values for this document that are inherited from the parent
   */
  @SuppressWarnings("all")
  public void prepareDown() {
    // A project can be prepared earlier as the parent of another project; returning here keeps
    // values it already received from being set a second time.
    if (preparedDown) {
      return;
    }

    // The customization may be missing, and the null check below treats that the same as a false
    // preset.
    Document config = projectCreator.getProjectile().getCustomization("Projectile");

    // Set Default Active
    if (document.getValue("Active").isNull()) {
      // Active is filled only when empty. It becomes ACTIVE only if the customization exists, has
      // ProjectActivePreset and that value is true; in every other case it becomes PASSIVE.
      if (config == null || !config.hasValue("ProjectActivePreset") || !config.booleanValue("ProjectActivePreset")) {
        document.setValue("Active", ProjectActivity.PASSIVE.toString());
      } else {
        document.setValue("Active", ProjectActivity.ACTIVE.toString());
      }
    }

    // A non-empty parent name means values come from the parent project; otherwise this is a
    // top-level project and only the manager default below applies.
    if (parent != null && !parent.equals("")) {
      ProjectLet parentP = projectCreator.getProject(parent);
      // The parent is prepared first, so whatever it inherited from its own parent is already in
      // place before it is copied down; this recursion climbs the whole ancestor chain.
      parentP.prepareDown();
      Document parentProject = parentP.getDocument();
      for (int i = 0; i < document.size(); i++) {
        String fieldName = document.getName(i);

        // Budget is never copied from the parent, whatever its properties say.
        if (!fieldName.equals("Budget")) {
          // Copy OrderNumber unless OrderNumber.CopyToDuplicate is false
          if (fieldName.equals("OrderNumber")) {
            // OrderNumber is skipped only when its CopyToDuplicate property exists and is false;
            // with no property it is treated like any other field.
            Value copy = document.getProperty("OrderNumber", "CopyToDuplicate");
            if (copy != null && !copy.booleanValue()) {
              continue;
            }
          }
          // The InheritInProjectCreator property picks the case: absent means hand down with the
          // false flag (not for fields of type 7), true means copy with the true flag whatever the
          // type, and false means the field is not touched.
          Value inherit = document.getProperty(fieldName, "InheritInProjectCreator");
          boolean handDown = inherit == null;
          boolean force = ((inherit != null) && inherit.booleanValue());

          if (handDown && document.getField(fieldName).getType() != 7) {
            projectCreator.setValue(document, fieldName, false, parentProject, fieldName);
          }
          if (force) {
            projectCreator.setValue(document, fieldName, true, parentProject, fieldName);
          }
        }
      }

      // These six fields are copied again with the true flag unless their InheritInProjectCreator
      // property is false, so for them a missing property counts as true rather than as the plain
      // hand-down above.
      ValueList inheritFields = new ValueList();
      inheritFields.add("External");
      inheritFields.add("Probability");
      inheritFields.add("ProjectManagers");
      inheritFields.add("Customer");
      inheritFields.add("Contact");
      inheritFields.add("Currency");
      for (Value inheritFieldValue : inheritFields) {
        String inheritField = inheritFieldValue.toString();
        Value inherit = document.getProperty(inheritField, "InheritInProjectCreator");
        boolean inheritValue = inherit == null || (inherit != null && inherit.booleanValue());
        if (inheritValue) {
          projectCreator.setValue(document, inheritField, true, parentProject, inheritField);
        }
      }
    } else {
      // A top-level project with no managers gets the current user added to ProjectManagers; a
      // failure here is logged and does not stop the preparation.
      ValueList managers = document.collectionValue("ProjectManagers");
      if (managers.size() == 0) {
        try {
          managers.add(new Value(new DocumentLink(projectCreator.getProjectile().getUser())));
        } catch (Exception ex) {
          projectCreator.getApplication().log(ex);
        }
      }

    }
    // The flag is set on both branches, so top-level projects are also handled only once per run.
    preparedDown = true;
  }

  /**
   * Reset flag for prepareDown().
   */
  public void prepareRunComplete() {
    // Has to be called between runs; otherwise prepareDown stays a no-op for this project.
    preparedDown = false;
  }

/**
   * Calculate dates for this project
   * @param changed contains the changes
   */
  public void prepareTime(ValueList changed) {
    // Each date is read twice so the original values stay available for comparison and change
    // messages while the working copies are adjusted.
    DateTime projectBeginOriginal = document.dateTimeValue("ProjectBeginDatePlanning");
    DateTime projectEndOriginal = document.dateTimeValue("ProjectEndDatePlanning");
    DateTime thisProjectBegin = document.dateTimeValue("ProjectBeginDatePlanning");
    DateTime thisProjectEnd = document.dateTimeValue("ProjectEndDatePlanning");

    //Prepare Project
    int projectDaysMoved = 0;
    // Modes 1 and 3 move the begin date forward first, then move the end date by the same number
    // of days before fixing it. Example: a begin on Saturday becomes Monday (2 days), so an end on
    // Wednesday first becomes Friday and then goes through getAcceptableDate itself.
    if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 3) {
      if (thisProjectBegin != null) {
        thisProjectBegin = getAcceptableDate(thisProjectBegin);
        if (projectBeginOriginal != null && projectBeginOriginal.compare(thisProjectBegin) != 0) {
          document.setValue("ProjectBeginDatePlanning", thisProjectBegin);
          // Set only when an original begin existed and actually changed, so the end is shifted
          // only by a real forward move of the begin date.
          projectDaysMoved = (int) projectBeginOriginal.daysTill(thisProjectBegin);
        }
      }
      if (thisProjectEnd != null) {
        if (projectDaysMoved > 0) {
          // In these modes getAcceptableDate only moves dates forward, so a change always gives a
          // positive day count.
          thisProjectEnd.add(Calendar.DAY_OF_MONTH, projectDaysMoved);
          document.setValue("ProjectEndDatePlanning", thisProjectEnd);
        }
        thisProjectEnd = getAcceptableDate(thisProjectEnd);
        if (projectEndOriginal != null && projectEndOriginal.compare(thisProjectEnd) != 0) {
          document.setValue("ProjectEndDatePlanning", thisProjectEnd);
        }
      }
    } else if (projectCreator.getBeautifyBeginEndDatesMode() == 2 || projectCreator.getBeautifyBeginEndDatesMode() == 4) {
      if (thisProjectEnd != null) {
        thisProjectEnd = getAcceptableDate(thisProjectEnd);
        if (projectEndOriginal != null && projectEndOriginal.compare(thisProjectEnd) != 0) {
          document.setValue("ProjectEndDatePlanning", thisProjectEnd);
        }
        projectDaysMoved = (int) projectEndOriginal.daysTill(thisProjectEnd);
      }
      if (thisProjectBegin != null) {
        if (projectDaysMoved < 0) {
          thisProjectBegin.add(Calendar.DAY_OF_MONTH, projectDaysMoved);
          document.setValue("ProjectBeginDatePlanning", thisProjectBegin);
        }
        thisProjectBegin = getAcceptableDate(thisProjectBegin);
        if (projectBeginOriginal != null && projectBeginOriginal.compare(thisProjectBegin) != 0) {
          document.setValue("ProjectBeginDatePlanning", thisProjectBegin);
        }
      }
    }

    //Prepare Job
    for (int jobID = 0; jobID < jobs.size(); jobID++) {
      String jobName = jobs.elementAt(jobID);
      JobLet jobUtil = projectCreator.getJob(jobName);
      Document job = jobUtil.getDocument();

      DateTime jobBeginOriginal = job.dateTimeValue("BeginDatePlanning");
      DateTime jobEndOriginal = job.dateTimeValue("EndDatePlanning");
      DateTime jobBegin = job.dateTimeValue("BeginDatePlanning");
      DateTime jobEnd = job.dateTimeValue("EndDatePlanning");
      if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 3) {
        int jobDaysMoved = 0;
        if (jobBegin != null) {
          jobBegin = getAcceptableDate(jobBegin);
          jobDaysMoved = (int) jobBeginOriginal.daysTill(jobBegin);
        }
        if (jobEnd != null) {
          if (jobDaysMoved > 0) {
            jobEnd.add(Calendar.DAY_OF_MONTH, jobDaysMoved);
          }
          jobEnd = getAcceptableDate(jobEnd);
        }
      } else if (projectCreator.getBeautifyBeginEndDatesMode() == 2 || projectCreator.getBeautifyBeginEndDatesMode() == 4) {
        int jobDaysMoved = 0;
        if (jobEnd != null) {
          jobEnd = getAcceptableDate(jobEnd);
          jobDaysMoved = (int) jobEndOriginal.daysTill(jobEnd);
        }
        if (jobBegin != null) {
          if (jobDaysMoved < 0) {
            jobBegin.add(Calendar.DAY_OF_MONTH, jobDaysMoved);
          }
          jobBegin = getAcceptableDate(jobBegin);
        }
      }
      // Begin and end are written and reported separately. A change message is added only in modes
      // 1 and 2, so modes 3 and 4 change dates without reporting; the template fills in name,
      // document caption, description, field caption, old date and new date.
      if (jobBeginOriginal != null && jobBeginOriginal.compare(jobBegin) != 0) {
        job.setValue("BeginDatePlanning", jobBegin);

        String[] parameters = new String[6];
        parameters[0] = jobUtil.name;
        parameters[1] = projectCreator.getApplication().getCaption("Document", "Job");
        parameters[2] = job.stringValue("Description");
        parameters[3] = job.getCaption("BeginDatePlanning");
        parameters[4] = jobBeginOriginal.getDateString();
        parameters[5] = jobBegin.getDateString();
        if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 2) {
          changed.add(new Value(new LocalizedString("ProjectCreator", "$0 $1 '$2' $3: $4 -> $5", parameters).toString(projectCreator.getApplication())), (byte) 3);
        }
      }
      if (jobEndOriginal != null && jobEndOriginal.compare(jobEnd) != 0) {
        job.setValue("EndDatePlanning", jobEnd);

        String[] parameters = new String[6];
        parameters[0] = jobUtil.name;
        parameters[1] = projectCreator.getApplication().getCaption("Document", "Job");
        parameters[2] = job.stringValue("Description");
        parameters[3] = job.getCaption("EndDatePlanning");
        parameters[4] = jobEndOriginal.getDateString();
        parameters[5] = jobEnd.getDateString();
        if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 2) {
          changed.add(new Value(new LocalizedString("ProjectCreator", "$0 $1 '$2' $3: $4 -> $5", parameters).toString(projectCreator.getApplication())), (byte) 3);
        }
      }

      //Adjust Projects Begin/End
      if (jobBegin != null && (document.dateTimeValue("ProjectBeginDatePlanning") == null || document.dateTimeValue("ProjectBeginDatePlanning").compare(jobBegin) == 1)) {
        // Every write in this class sits between disableActions and enableActions; a new write has
        // to keep this pair balanced.
        projectCreator.disableActions();
        document.setValue("ProjectBeginDatePlanning", new DateTime(jobBegin));
        projectCreator.enableActions();
      }
      // A result of -1 means the project ends before the job, so the project end is moved out to
      // the job's end.
      if (jobEnd != null && (document.dateTimeValue("ProjectEndDatePlanning") == null || document.dateTimeValue("ProjectEndDatePlanning").compare(jobEnd) == -1)) {
        projectCreator.disableActions();
        document.setValue("ProjectEndDatePlanning", new DateTime(jobEnd));
        projectCreator.enableActions();
      }
    }

    //Prepare Subproject
    for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
      String projectName = subProjects.elementAt(subProjectID);
      ProjectLet projectUtil = projectCreator.getProject(projectName);
      projectUtil.prepareTime(changed);
      Document project = projectUtil.getDocument();

      DateTime projectBegin = project.dateTimeValue("ProjectBeginDatePlanning");
      DateTime projectEnd = project.dateTimeValue("ProjectEndDatePlanning");

      //Adjust Projects Begin/End
      if (projectBegin != null && (document.dateTimeValue("ProjectBeginDatePlanning") == null || document.dateTimeValue("ProjectBeginDatePlanning").compare(projectBegin) == 1)) {
        projectCreator.disableActions();
        document.setValue("ProjectBeginDatePlanning", new DateTime(projectBegin));
        projectCreator.enableActions();
      }
      if (projectEnd != null && (document.dateTimeValue("ProjectEndDatePlanning") == null || document.dateTimeValue("ProjectEndDatePlanning").compare(projectEnd) == -1)) {
        projectCreator.disableActions();
        document.setValue("ProjectEndDatePlanning", new DateTime(projectEnd));
        projectCreator.enableActions();
      }
    }

    //Prepare Project-Dates
    DateTime projectBegin = document.dateTimeValue("ProjectBeginDatePlanning");
    DateTime projectEnd = document.dateTimeValue("ProjectEndDatePlanning");
    if (projectBeginOriginal != null && projectBeginOriginal.compare(projectBegin) != 0) {
      document.setValue("ProjectBeginDatePlanning", projectBegin);

      String[] parameters = new String[6];
      parameters[0] = name;
      parameters[1] = projectCreator.getApplication().getCaption("Document", "Project");
      parameters[2] = document.stringValue("Description");
      parameters[3] = document.getCaption("ProjectBeginDatePlanning");
      parameters[4] = projectBeginOriginal.getDateString();
      parameters[5] = projectBegin.getDateString();
      if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 2) {
        changed.add(new Value(new LocalizedString("ProjectCreator", "$0 $1 '$2' $3: $4 -> $5", parameters).toString(projectCreator.getApplication())), (byte) 3);
      }
    }
    // The end date is already stored in the document by the steps above, so this branch only adds
    // the change message.
    if (projectEndOriginal != null && projectEndOriginal.compare(projectEnd) != 0) {
      String[] parameters = new String[6];
      parameters[0] = name;
      parameters[1] = projectCreator.getApplication().getCaption("Document", "Project");
      parameters[2] = document.stringValue("Description");
      parameters[3] = document.getCaption("ProjectEndDatePlanning");
      parameters[4] = projectEndOriginal.getDateString();
      parameters[5] = projectEnd.getDateString();
      if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 2) {
        changed.add(new Value(new LocalizedString("ProjectCreator", "$0 $1 '$2' $3: $4 -> $5", parameters).toString(projectCreator.getApplication())), (byte) 3);
      }
    }

    //Prepare Milestone
    for (int milestoneID = 0; milestoneID < milestones.size(); milestoneID++) {
      String milestoneName = milestones.elementAt(milestoneID);
      MilestoneLet milestoneUtil = projectCreator.getMilestone(milestoneName);

      DateTime milestoneDate = milestoneUtil.document.dateTimeValue("Date");
      DateTime milestoneDateOriginal = milestoneUtil.document.dateTimeValue("Date");
      if (milestoneDate != null) {
        milestoneDate = getAcceptableDate(milestoneDate);
      }
      if (milestoneDateOriginal != null && milestoneDateOriginal.compare(milestoneDate) != 0) {
        milestoneUtil.document.setValue("Date", milestoneDate);
        milestoneDate = getAcceptableDate(milestoneDate);

        String[] parameters = new String[6];
        parameters[0] = milestoneUtil.name;
        parameters[1] = projectCreator.getApplication().getCaption("Document", "Milestone");
        parameters[2] = milestoneUtil.document.stringValue("Description");
        parameters[3] = milestoneUtil.document.getCaption("Date");
        parameters[4] = milestoneDateOriginal.getDateString();
        parameters[5] = milestoneDate.getDateString();
        if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 2) {
          changed.add(new Value(new LocalizedString("ProjectCreator", "$0 $1 '$2' $3: $4 -> $5", parameters).toString(projectCreator.getApplication())), (byte) 3);
        }
      }
    }
  }

  /**
   * Checks if a date is a non-working day and corrects it
   * (forwards in modes 1 and 3, backwards in the other beautify modes)
   * @param originalDate the date to check. can be null
   * @return the corrected date. A call with a null will return null no matter what the mode is set to.
   */
  private DateTime getAcceptableDate(DateTime originalDate) {
    // Mode 0 returns the argument unchanged, null included. Modes 1 and 3 step forward one day at
    // a time while the calendar's isWorkingDay answer is 2, and other modes step backward. For
    // example, if the calendar answers 2 for Saturday and Sunday, a Saturday becomes Monday going
    // forward and Friday going backward.
    if (projectCreator.getBeautifyBeginEndDatesMode() == 0) {
      return originalDate;
    } else if (projectCreator.getBeautifyBeginEndDatesMode() == 1 || projectCreator.getBeautifyBeginEndDatesMode() == 3) {
      if (originalDate != null) {
        // The steps are applied to a new DateTime built from the argument, and the loop ends only
        // when the calendar gives an answer other than 2.
        DateTime date = new DateTime(originalDate);
        while (projectCreator.getCalendar().isWorkingDay(this.getProjectile(), null, date) == 2) {
          date.add(Calendar.DAY_OF_MONTH, 1);
        }
        return date;
      }
    } else {
      if (originalDate != null) {
        DateTime date = new DateTime(originalDate);
        while (projectCreator.getCalendar().isWorkingDay(this.getProjectile(), null, date) == 2) {
          date.add(Calendar.DAY_OF_MONTH, -1);
        }
        return date;
      }
    }
    return null;
  }

  /**
   * Creates a list of errors and warnings encountered.
   * @param message the StringList to add the warnings to
   */
  public void validate(StringList message) {
    // Runs the document's validation first, so the validity read next matches the current field
    // values.
    document.validate();
    DocumentValidity documentValidity = document.getValidity();
    String name = document.stringValue("Description");
    Application application = projectCreator.getApplication();

    if (documentValidity != null) {
      Iterator invalidFields = documentValidity.invalidFields();
      if (invalidFields != null) {
        while (invalidFields.hasNext()) {
          String fieldname = (String) invalidFields.next();
          // Skip ProjectManagers
          if (fieldname.equals("ProjectManagers")) {
            continue;
          }
          byte validityLevel = documentValidity.getValidity(fieldname);
          // Level 2 adds an error line and sets the creator's validity to 2. Level 1 adds a
          // warning and raises validity from 0 to 1 only, so a warning never lowers an earlier
          // error.
          if (validityLevel == 2) {
            message.add(application.getCaption("Document", "Project") + "  : " + application.getCaption("Error", "Error") + ": " + application.getCaption("Document", fieldname) + " " + application.getCaption("ProjectCreator", "at project") + " <i>" + name + " </i>");
            projectCreator.setValidity((byte) 2);
          }
          if (validityLevel == 1) {
            message.add(application.getCaption("Document", "Project") + "  : " + application.getCaption("Error", "Warning") + " " + application.getCaption("Document", fieldname) + " " + application.getCaption("ProjectCreator", "at project") + " <i>" + name + " </i>");
            if (projectCreator._getValidity() == 0) {
              projectCreator.setValidity((byte) 1);
            }
          }
        }
      }
    }
  }

  /**
   * Checks if some jobs are before or after the
   * project. Triggers a warning in this case.
   * @param message the log to add warnings to
   */
  public void validateTimes(Log message) {
    // Collects the latest end and earliest start over all subprojects and jobs. A null value is
    // replaced by the next child date, so null child dates drop out unless every child lacks the
    // date.
    DateTime lastEnd = null;
    DateTime firstStart = null;

    for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
      String projectName = subProjects.elementAt(subProjectID);
      ProjectLet projectUtil = projectCreator.getProject(projectName);
      Document subProject = projectUtil.getDocument();
      DateTime subEnd = subProject.dateTimeValue("ProjectEndDatePlanning");
      DateTime subStart = subProject.dateTimeValue("ProjectBeginDatePlanning");
      if (lastEnd == null || (subEnd != null && subEnd.compare(lastEnd) == 1)) {
        lastEnd = subEnd;
      }
      if (firstStart == null || (subStart != null && subStart.compare(firstStart) == -1)) {
        firstStart = subStart;
      }
    }
    for (int jobID = 0; jobID < jobs.size(); jobID++) {
      String jobName = jobs.elementAt(jobID);
      JobLet jobUtil = projectCreator.getJob(jobName);
      Document job = jobUtil.getDocument();
      DateTime jobBegin = job.dateTimeValue("BeginDatePlanning");
      DateTime jobEnd = job.dateTimeValue("EndDatePlanning");
      if (lastEnd == null || (jobEnd != null && jobEnd.compare(lastEnd) == 1)) {
        lastEnd = jobEnd;
      }
      if (firstStart == null || (jobBegin != null && jobBegin.compare(firstStart) == -1)) {
        firstStart = jobBegin;
      }
    }
    DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
    DateTime start = document.dateTimeValue("ProjectBeginDatePlanning");
    String name = document.stringValue("Description");
    // A warning is logged when the project date differs from the child boundary in either
    // direction, and only when both dates exist; a project with no children gets no warning. Each
    // warning raises validity from 0 to 1 only.
    if (end != null && lastEnd != null && end.compare(lastEnd) != 0) {
      message.log(LogLevel.WARNING, new LocalizedString(null, projectCreator.getApplication().getCaption("Error", "Warning") + " " + document.getCaption(document.getIndex("ProjectEndDatePlanning")) + " " + projectCreator.getApplication().getCaption("ProjectCreator", "at project") + " " + name + " " + projectCreator.getApplication().getCaption("ProjectCreator", "is") + " " + end.getDateString() + " " + projectCreator.getApplication().getCaption("ProjectCreator", "but project ends on") + " " + lastEnd.getDateString()));
      if (projectCreator._getValidity() == 0) {
        projectCreator.setValidity((byte) 1);
      }
    }
    if (start != null && firstStart != null && start.compare(firstStart) != 0) {
      message.log(LogLevel.WARNING, new LocalizedString(null, projectCreator.getApplication().getCaption("Error", "Warning") + " " + document.getCaption(document.getIndex("ProjectBeginDatePlanning")) + " " + projectCreator.getApplication().getCaption("ProjectCreator", "at project") + " " + name + " " + projectCreator.getApplication().getCaption("ProjectCreator", "is") + " " + start.getDateString() + " " + projectCreator.getApplication().getCaption("ProjectCreator", "but project begins on") + " " + firstStart.getDateString()));
      if (projectCreator._getValidity() == 0) {
        projectCreator.setValidity((byte) 1);
      }
    }
  }

  /**
   * Prepares everything for saving
   * @throws Exception if something happens
   */
  @SuppressWarnings("all")
  protected void prepareSave() throws Exception {
    if (this.savePrepared) {
      return;
    }
    // Emptiness of this project and its subprojects is worked out and cached before anything is
    // saved.
    checkEmpty();

    // Set before the recursion below, so a project reached a second time returns at once instead
    // of saving twice.
    this.savePrepared = true;
    if (getParent() != null) {
      DocumentLink parentLink = new DocumentLink(getParentObject().getDocument());
      projectCreator.disableActions();
      // Number is read before ParentProject is set and, when the creator imports numbers, written
      // back afterwards, so the number held before the link is what remains.
      String projectNumber = document.stringValue("Number");
      document.setValue("ParentProject", parentLink);
      if (projectCreator.getImportNumbers()) {
        document.setValue("Number", projectNumber);
      }
      projectCreator.enableActions();
      // Only applies when Fixed has a value and its field Preset property is true: Fixed becomes
      // false when ParentProject is set and true otherwise, so right after the link above it is
      // normally false.
      if (document.hasValue("Fixed") && document.getField("Fixed").getProperty("Preset") != null && document.getField("Fixed").getProperty("Preset").booleanValue()) {
        if (document.hasValue("ParentProject") && !document.getValue("ParentProject").isNull()) {
          document.setValue("Fixed", false);
        } else {
          document.setValue("Fixed", true);
        }
      }
    }

    projectCreator.disableActions();
    // Automatic numbering runs only for child projects whose document state is not 1; the same
    // condition is checked again before the final save.
    if (getParent() != null && document.getState() != 1) {
      projectCreator.autonumbers(document);
    }
    // Access groups are generated from the parent link, and the document is saved once before its
    // children so they can link to it.
    new Project(document).generateAccessGroups(null, document.documentLinkValue("ParentProject"), false);
    document.save(true);
    projectCreator.enableActions();

    // Save Subprojects
    for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
      // Each subproject is saved recursively and then linked into this project's Subprojects list.
      // An exception from one child is dropped and the loop goes on with the next.
      try {
        ProjectLet subProjectUtil = projectCreator.getProject(subProjects.elementAt(subProjectID));
        subProjectUtil.prepareSave();
        projectCreator.disableActions();
        document.collectionValue("Subprojects").add(new Value(new DocumentLink(subProjectUtil.getDocument())));
        projectCreator.enableActions();
      } catch (Exception ex) {
      }
    }

    // Save Jobs
    List<Document> allJobs = new ArrayList<Document>();
    for (int jobID = 0; jobID < jobs.size(); jobID++) {
      try {
        JobLet jobUtil = projectCreator.getJob(jobs.elementAt(jobID));
        allJobs.addAll(jobUtil.prepareSave());
      } catch (Exception ex) {
      }
    }

    //Write team into parent's team list
    if (getParent() != null) {
      // This project's team is merged into the parent's ProjectTeam, so a parent's team grows with
      // every child saved below it.
      ValueList team = document.collectionValue("ProjectTeam");
      ValueList parentTeam = getParentObject().document.collectionValue("ProjectTeam");
      parentTeam.add(team, false, (byte) 1);
    }

    // Milestones and budgets are saved after the jobs, each failure being dropped on its own.
    for (int milestoneID = 0; milestoneID < milestones.size(); milestoneID++) {
      try {
        MilestoneLet milestoneUtil = projectCreator.getMilestone(milestones.elementAt(milestoneID));
        milestoneUtil.prepareSave();
      } catch (Exception ex) {
      }
    }
    for (int budgetID = 0; budgetID < budgets.size(); budgetID++) {
      try {
        BudgetLet budgetUtil = projectCreator.getBudget(budgets.elementAt(budgetID));
        budgetUtil.prepareSave();
      } catch (Exception ex) {
      }
    }

    //Sichern
    projectCreator.disableActions();
    // Saved a second time because the child steps above changed this document, for example its
    // Subprojects list; enableActions is restored before a failure is rethrown.
    try {
      if (getParent() != null && document.getState() != 1) {
        projectCreator.autonumbers(document);
      }
      document.save(true);
    } catch (Exception ex) {
      projectCreator.enableActions();
      throw ex;
    }
    projectCreator.enableActions();


    // Values are copied by position, so the lazily built holder and the saved additional
    // information must have the same field order. The field named "Document" is left as the saved
    // one has it, and the copy is saved only after the project itself.
    if (this.additionalInformation != null) {
      Document additionalInformation = document.getAdditionalInformation(true);
      for (int i = 0; i < additionalInformation.size(); i++) {
        if (!additionalInformation.getName(i).equals("Document")) {
          additionalInformation.setValue(i, this.additionalInformation.getValue(i));
        }
      }
      projectCreator.disableActions();
      additionalInformation.save(true);
      projectCreator.enableActions();
    }
  }

  /**
   * Saves this project after its parent, together with its todos
   * @throws java.lang.Exception
   */
  @Override
  public void save() throws Exception {
    // Runs once, and only after prepareSave. The parent is saved first, recursively, so a whole
    // ancestor chain is saved from the top down.
    if (saved) {
      return;
    }
    if (!savePrepared) {
      return;
    }
    if (getParent() != null) {
      getParentObject().save();
    }
    for (int todoID = 0; todoID < todos.size(); todoID++) {
      try {
        TodoLet todoUtil = projectCreator.getTodo(todos.elementAt(todoID));
        todoUtil.document.setValue("Project", document.createDocumentLink());
        todoUtil.document.setValue("Employee", projectCreator.getProjectile().getUser().createDocumentLink());
        todoUtil.prepareSave();
      } catch (Exception ex) {
      }
    }

    projectCreator.disableActions();
    // Every project stores a link to the creator's top project, and assureGroups runs after this
    // last save.
    document.setValue("TopProject", projectCreator.getTopProject().getDocument().createDocumentLink());
    document.save(true);
    assureGroups();
    projectCreator.enableActions();
    this.saved = true;
  }

  protected void assureGroups() throws DatastoreException, ApplicationException {
    // Group names come from Project for this document; both groups are created if needed before
    // team members are added.
    String managerGroupName = getProjectManagerGroupName();
    String teamGroupName = getProjectTeamGroupName();

    Application application = projectCreator.getApplication();
    AccessManager accessManager = application.getAccessManager();
    String clientId = application.getClientId();
    AccessUtils.assureGroup(accessManager, clientId, managerGroupName);
    AccessUtils.assureGroup(accessManager, clientId, teamGroupName);
    Group teamGroup = accessManager.getGroupByName(clientId, teamGroupName);
    if (teamGroup != null) {
      ValueList team = document.collectionValue("ProjectTeam");
      // Each team link is resolved to a user name through its first key. A member that cannot be
      // found is logged and skipped, and the group is updated once after the loop.
      for (int i = 0; i < team.size(); i++) {
        DocumentLink link = team.get(i).documentLinkValue();
        try {
          String key = Links.getFirstKey(application, link);
          teamGroup.addUser(accessManager.getUserByName(clientId, key));
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }
      }
      accessManager.update(teamGroup);
    }

  }

  protected String getProjectManagerGroupName() {
    return new Project(document).getProjectManagerGroupName();
  }

  protected String getProjectTeamGroupName() {
    return new Project(document).getProjectTeamGroupName();
  }

  /**
   * Deletes this project's document
   */
  @Override
  public void delete() {
    // A document whose state is 0 is not deleted. Any exception is logged instead of thrown, and
    // enableActions runs on both paths.
    projectCreator.disableActions();
    try {
      if (document.getState() != 0) {
        document.delete(false, true, null);
      }
    } catch (Exception ex) {
      projectCreator.getApplication().log(ex);
    }
    projectCreator.enableActions();
  }

  protected void checkEmpty() {
    if (isCheckedEmpty) {
      return;
    }
    // Marked as checked before the work, and the stored result lets subprojects reached again
    // reuse their answer.
    isCheckedEmpty = true;

    if (hasJobs() || hasMilestones() || hasBudgets()) {
      isEmpty = false;
      return;
    }
    for (int subProjectID = 0; subProjectID < subProjects.size(); subProjectID++) {
      String projectName = subProjects.elementAt(subProjectID);
      ProjectLet projectUtil = projectCreator.getProject(projectName);
      projectUtil.checkEmpty();
      if (!projectUtil.isEmpty) {
        isEmpty = false;
        return;
      }
    }
    isEmpty = true;
  }

  /**
   * A job name alone does not count; the job must report at least one document.
   */
  protected boolean hasJobs() {
    for (int jobID = 0; jobID < jobs.size(); jobID++) {
      String jobName = jobs.elementAt(jobID);
      JobLet job = projectCreator.getJob(jobName);
      if (job.getDocumentCount() > 0) {
        return true;
      }
    }
    return false;
  }

  protected boolean hasMilestones() {
    if (milestones.size() > 0) {
      return true;
    }
    return false;
  }

  protected boolean hasBudgets() {
    if (budgets.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Inverse of {@link #add} - remove a child.
   * @param child
   */
  public void remove(BobLet child) {
    // Sends the child to the matching name list by its runtime type; a child of any other type is
    // ignored. A ProjectLet child is handled as a subproject.
    if ((child instanceof JobLet)) {
      removeJob(child.getName());
    } else if ((child instanceof BudgetLet)) {
      removeBudget(child.getName());
    } else if ((child instanceof MilestoneLet)) {
      removeMilestone(child.getName());
    } else if ((child instanceof ProjectLet)) {
      removeSubProject(child.getName());
    } else if ((child instanceof TodoLet)) {
      removeTodo(child.getName());
    }
  }

  /**
   * Add a child to this project.
   * @param child
   */
  public void add(BobLet child) {
    // Mirrors remove, and the add methods keep each list free of duplicate names.
    if ((child instanceof JobLet)) {
      addJob(child.getName());
    } else if ((child instanceof BudgetLet)) {
      addBudget(child.getName());
    } else if ((child instanceof MilestoneLet)) {
      addMilestone(child.getName());
    } else if ((child instanceof ProjectLet)) {
      addSubProject(child.getName());
    } else if ((child instanceof TodoLet)) {
      addTodo(child.getName());
    }
   
  }

  /* (non-Javadoc)
   * @see de.norvovex.projectCreation.BobLet#getDocumentType()
   */
  @Override
  public String getDocumentType() {
    return "Project";
  }

  @Override
  public String debug() {
    return debug(0);
  }
  private String debug(int level) {
    StringBuffer result = new StringBuffer();
    result.append(StringUtils.repeat(".", level) + super.debug() + "\n");
    for (int i = 0; i < this.jobs.size(); i++) {
      BobLet bobLet = projectCreator.getJob(this.jobs.get(i));
      result.append(StringUtils.repeat(".", level + 1) + bobLet.debug() + "\n");
    }
    for (int i = 0; i < this.subProjects.size(); i++) {
      ProjectLet projectLet = projectCreator.getProject(this.subProjects.get(i));
      result.append(projectLet.debug(level + 1) + "\n");
    }
    return result.toString();
  }
}
