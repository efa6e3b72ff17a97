/*
 * Mails each defined recipient one summary of the days on which active employees tracked less time
 * than their estimated working time. performAction fixes the checked range: from the timed
 * action's first occurrence to yesterday, or a range from the additional-information document. It
 * selects employees by an "Active" flag and a status filter drawn from the employee template, and
 * concatenates one getMessage text per employee. getMessage walks each employee's days, adds up
 * working-time durations and completed time trackings, and lists every day whose total falls short
 * of the estimate, together with the shortfall. The summary goes out either as an HTML file
 * attachment to internal mail or as the mail body, never both. getSources returns null, so the
 * source passed in is ignored.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Plugin with no fields; performAction gathers the dates and the status filter once, and
 * getMessage rebuilds all per-employee data, such as jobs, calendar and caches, on every call.
 */
public class Plugin_ReminderTimeNotComplete extends AbstractPlugin {


    /**
     * RECIPIENTS_AS_DEFINED means every recipient defined on the planned action receives the full
     * summary over all employees, not a per-employee share.
     */
    public Plugin_ReminderTimeNotComplete(TimedActionPlugins timedActions) {
        super(timedActions, "Reminder time not complete", RECIPIENTS_AS_DEFINED);
    }


    /**
     * The cast to TimedAction assumes that the planned action is a TimedAction; the start is its
     * first occurrence without a time of day, so by default the range grows with every run.
     */
    @Override
    public void performAction(Application application, PlannedAction action, Document source, MailRecipient[] recipients,
            CollectedMails mails) {

        // the source is ignored: all active employees are evaluated for every recipient

        // evaluate starting and end date for period of controlled time entries
        DateTime startDate = new Value(new DateTime(((TimedAction) action).getFirstOccurrence())).dateValue();
        // Yesterday without a time of day, so the current day, which may still be in progress, is
        // never reported.
        DateTime endDate = new Value(new DateTime()).dateValue();
        endDate.add(java.util.Calendar.DAY_OF_YEAR, -1);

        // if an additional information is set in the planned action,
        // then the time period for which working times are controlled by this timed actions
        // must be set to the planned actions's additionnal information property
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;
        // Unlike the unit-manager reminder, a missing link does not abort: the
        // first-occurrence-to-yesterday range then stays in force.
        if (addInfoLink != null) {
            addInfoLink.setAccessControl(false);
            try {
                addInfo = application.getDocument(addInfoLink);
            } catch (Exception ex) {}
        }

        // Same precedence as in the unit-manager reminder: a "Text01" period overrides both dates,
        // otherwise "DateTime01" and "DateTime02" override the start and end one at a time.
        if (addInfo != null) {
            String period = addInfo.stringValue("Text01");
            if (period == null) {
                if (addInfo.dateTimeValue("DateTime01") != null) startDate = addInfo.dateTimeValue("DateTime01");
                if (addInfo.dateTimeValue("DateTime02") != null) endDate = addInfo.dateTimeValue("DateTime02");
            } else {
                TimePeriod timePeriod = DateUtils.createPeriod(period);
                startDate = timePeriod.getStart();
                endDate = timePeriod.getEnd();
            }
        }

        // Only the internal-mail setting is read; when it is off the summary goes out as ordinary
        // mail text, without checking the e-mail setting.
        boolean internalMail = false;
        SystemConfig systemConfig = application.getComponentOfType(SystemConfig.class);
        if (systemConfig.getTimedActionAsInternalMail()) internalMail = true;

/* Only employees of some specific states are evaluated. The employee template
 * may define the property "ReminderTimeNotCompleteStates" as a comma-separated
 * list of states that should be reported.
 * If this property is not defined, all entries except "Abstract" are included.
 * If it is defined, only the given entries are evaluated.
 */

        DocumentTemplate employeeTemplate = application.getTemplate("Default", "Employee");
        // The template of the "Default" employee type is read only once, so one status filter
        // applies to all recipients of this run.
        Value property = employeeTemplate.getProperty("ReminderTimeNotCompleteStates");
        QueryExpression stateExp = null;
        // For example, "Intern,Staff" yields Status = "Intern" OR Status = "Staff"; an absent
        // property leaves stateExp null and selects the default filter below.
        if (J.notNull(property)) {
            // checking given states
            Collection<QueryExpression> expressions = new ArrayList<QueryExpression>();
            for (String state : J.tokenize(property.stringValue(), ",")) {
                expressions.add(Query.exp("Status", "=", new Value(state)));
            }
            stateExp = Query.or(expressions);
        }

        // one message over all employees per recipient
        for (int i = 0; i < recipients.length; i++) {
            // A fresh buffer per recipient; the employee query and all getMessage calls run again
            // for each recipient, so the contents can differ only if the data changes in between.
            StringBuffer message = new StringBuffer();

            // Access control is off, so the selection of employees does not depend on the rights
            // of the user running the action.
            Query q = new Query();
            q.setAccessControl(false);
            q.setDocumentType("Employee");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.add(Query.exp("Active", "=", new Value(true)));
            if (stateExp != null) {
                q.add(stateExp);
            } else {
                // default: don't fetch empoyees that are in state "Abstract"
                q.add(Query.exp("Status", "!=", new Value("Abstract")));
            }

            CollectionDocument emps = application.performQuery(q);
            // Each employee's text is appended whether or not it is empty, so fully tracked
            // employees still add a "<br>" line break to the summary.
            for (int e = 0; e < emps.getDocumentCount(); ++e) {
                message.append(getMessage(emps.getDocument(e), startDate, endDate));
                message.append("<br>");
            }


            // The summary is HTML ("<br>" breaks), so for internal mail it is written to a
            // temporary .html file and attached, with an empty mail body.
            if (internalMail) {
                // internal mails get the message as an html file
                try {
                    // The file is deleted only when the JVM exits, so it must stay on disk at
                    // least until the collected mails have been processed.
                    File tmpFile = File.createTempFile("mail_text", ".html");
                    tmpFile.deleteOnExit();

                    PrintWriter out = new PrintWriter(new FileWriter(tmpFile));
                    out.println(message.toString());
                    out.close();

                    Fileset fileset = new Fileset(true);
                    fileset.add(tmpFile);

                    mails.add(recipients[i],
                              application.getCaption("TimedActions", "Reminder time not complete"),
                              "",
                              fileset);
                } catch (IOException ex) {
                    // If the file cannot be written, the error is logged and this recipient gets
                    // no mail; the remaining recipients are still processed.
                    application.log(ex);
                }
            } else {
                // Without internal mail the raw HTML text is used directly as the mail body.
                mails.add(recipients[i],
                          application.getCaption("TimedActions", "Reminder time not complete"),
                          "",
                          message.toString());
            }
        }
    }

    /**
     * Overload taking a single User; it has an empty body and produces no mail.
     */
    public void performAction(Application application, PlannedAction action, Document source, User recipient,
            CollectedMails mails) {


    }

    /**
     * Returning null hands no source documents back; employees are instead selected inside
     * performAction.
     */
    @Override
    public Collection getSources(Application application, PlannedAction action) {
        return null;
    }

    /**
     * Evaluate text messages with missing working time per employee and collect them for one message.
     */
    private String getMessage(Document employee, DateTime startDate, DateTime endDate) {
        // The Application is taken from the employee document because this helper receives no
        // application parameter.
        Application application = employee.getApplication();

        Projectile projectile = application.getComponentOfType(Projectile.class);

        String message = "";

        // Only the local startDate is reassigned, so one employee's later hire date does not shift
        // the range for the employees that follow.
        if (employee.dateTimeValue("DateHired") != null && startDate.compare(employee.dateTimeValue("DateHired")) < 0) {
            // employee was hired later than start date
            startDate = employee.dateTimeValue("DateHired");
        }

        // evaluate tracked time per working day


        // get all jobs of this employee
        Query jobQuery = new Query();
        jobQuery.setAccessControl(false);
        jobQuery.setDocumentType("Job");
        jobQuery.addQueryExpression(
                new QueryExpression("Employee", (byte) 0, new Value(new DocumentLink(employee))));
        CollectionDocument allJobs = application.performQuery(jobQuery);
        // With no job the expression stays null, and only working-time entries count towards the
        // tracked time of a day.
        QueryExpression timeTrackingsExpression = null;
        if (allJobs.getDocumentCount() == 1) {
            timeTrackingsExpression = new QueryExpression("Job", (byte) 0,
                    new Value(allJobs.getDocument(0).createDocumentLink()));
        } else if (allJobs.getDocumentCount() > 1) {
            QueryExpression[] subArray = new QueryExpression[allJobs.getDocumentCount()];
            for (int i = 0; i < allJobs.getDocumentCount(); i++) {
                subArray[i] = new QueryExpression("Job", (byte) 0,
                        new Value(allJobs.getDocument(i).createDocumentLink()));
            }
            timeTrackingsExpression = new QueryExpression(false, subArray);
        }

        // evaluate calendar for employee, if any
        Calendar calendar = projectile.getCalendar(employee.stringValue("Filiale"));

        // Keyed by day, so the lines of the message come out in the map's date order, independent
        // of any later change to the loop.
        SortedMap<DateTime, Double> incompleteDays = new TreeMap<DateTime, Double>();

        // only look at the working days within the time span
        EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(
                application.currentTransaction());
        SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

        Employee empUtil = new Employee(employee);

        // A copy is advanced, because startDate may be the caller's object, which is shared by
        // every employee.
        DateTime actualDay = new DateTime(startDate);
        while (actualDay.compare(endDate) <= 0) {
            double trackedTime = 0;
            // Falls back to an 8-hour day when the estimate cannot be loaded, so such a day is
            // still measured against 8 hours.
            double estimatedWorkingTime = 8;
            try {
                estimatedWorkingTime = empUtil.getEstimatedWorkingTime(actualDay, contractsCache, projectsCache);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
            // evaluate calendar events for the employee
            if (calendar != null) {
                // As in the unit-manager reminder, a day is checked only if a calendar exists for
                // the employee's "Filiale" and the estimated time is positive.
                if (estimatedWorkingTime > 0) {

                    // get relevant working time entries
                    Query workingTimes = new Query();
                    workingTimes.setAccessControl(false);
                    workingTimes.setDocumentType("WorkingTime");
                    workingTimes.addQueryExpression(
                            new QueryExpression("Employee", (byte) 0, new Value(new DocumentLink(employee))));
                    workingTimes.addQueryExpression(
                            new QueryExpression("Date", (byte) 0, new Value(actualDay)));

                    // When project time counts as working time, "PRESENT" entries are excluded, so
                    // that the project time added below and the presence entries of the same day
                    // are not both counted.
                    if (projectile.getSettings().getProjectTimeIsWorkingTime()) {
                        // presence entries are left out when project time counts as working time
                        workingTimes.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));
                    }

                    // ignore preliminary absence
                    List preliminaryAbsences = WorkingTimeType.getAllPreliminary(true);
                    // Each preliminary working-time type adds its own "Presence" != condition, so
                    // none of those entries adds to the tracked time.
                    for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
                        WorkingTimeType type = (WorkingTimeType) iterator.next();
                        workingTimes.add(Query.exp("Presence", "!=", new Value(type.toString())));
                    }


                    // load field 'Duration' from the WorkingTime
                    workingTimes.setSpecialProperty("SQL_FieldRequired", new Value("Duration"));

                    // Only the "Duration" field is requested, as it is the only value read from
                    // these entries.
                    CollectionDocument wts = application.performQuery(workingTimes);

                    // For example, working times of 3.5 and 2.0 hours give a trackedTime of 5.5
                    // before the time trackings are added.
                    for (int w = 0; w < wts.getDocumentCount(); w++) {
                        trackedTime += wts.getDocument(w).doubleValue("Duration");
                    }

                    if (timeTrackingsExpression != null) {
                        Query timeTrackings = new Query();
                        timeTrackings.setAccessControl(false);
                        timeTrackings.setDocumentType(DocumentType.TIME_TRACKING_DONE);
                        timeTrackings.addQueryExpression(timeTrackingsExpression);
                        timeTrackings.addQueryExpression(
                                new QueryExpression("Date", (byte) 0, new Value(actualDay)));
                        // Completed time trackings on the employee's jobs for this date, filtered
                        // by a condition on "Time" against 0.0; their "Time" values are added to
                        // the same total.
                        timeTrackings.addQueryExpression(
                                new QueryExpression("Time", (byte) 4, new Value(0.0)));
                        CollectionDocument tts = application.performQuery(timeTrackings);

                        for (int t = 0; t < tts.getDocumentCount(); t++) {
                            Document ttDoc = tts.getDocument(t);
                            trackedTime += ttDoc.doubleValue("Time");
                        }
                    }
                    // The stored value is negative: with an estimate of 8 and 5.5 hours tracked,
                    // the day is stored as -2.5; a day with exactly the estimate or more is not
                    // listed.
                    if (estimatedWorkingTime > trackedTime) {
                        // missing time on this day
                        incompleteDays.put(new DateTime(actualDay), new Double(trackedTime - estimatedWorkingTime));
                    }
                }
            }

            actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        // prepare mail
        if (incompleteDays.size() != 0) {
            // The header with the display name appears only when at least one day is short;
            // otherwise the employee contributes an empty string.
            message += employee.getDisplayName() + " " +
                       application.getCaption("TimedActions", "has tracked not enough time on the following days:") +
                       "<br><br>";
            Iterator<DateTime> iterator = incompleteDays.keySet().iterator();
            while (iterator.hasNext()) {
                DateTime date = iterator.next();
                // Printed as a raw double with no rounding, so a shortfall such as -2.5 appears as
                // "-2.5".
                double missing = incompleteDays.get(date).doubleValue();
                message += date.getDateString() + " / " + application.getCaption("TimedActions", "missing time") + " : " +
                           missing + "<br>";
            }
        }
        // Returns HTML text with "<br>" breaks; the caller adds one more break after it.
        return message;
    }


}
