/*
 * Sends a unit manager a list of the days on which one employee has logged no time at all.
 * performAction takes the employee as the source document and first fixes a date range: by default
 * the first of the current month through yesterday, or a range taken from the planned action's
 * additional-information document, never starting before the hire date. It then walks the range
 * one day at a time and collects each day the employee should have worked but for which neither a
 * working time nor a completed time tracking on one of the employee's jobs exists. If any day is
 * found, the list goes to each defined recipient whose unit subordinates include the employee, as
 * an internal mail, an e-mail or both, as the system configuration allows. getSources supplies the
 * candidate employees: every active one.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Timed-action plugin whose whole run takes place in performAction on a single source employee;
 * the class keeps no fields of its own, so nothing is carried from one source to the next.
 */
public class Plugin_ReminderTimeEntry_UnitManager extends AbstractPlugin {

     /**
      * Registers under the name "Reminder TimeEntry UnitManager" with RECIPIENTS_AS_DEFINED, so
      * the recipients handed to performAction are the ones defined on the planned action; they are
      * then narrowed there to unit managers.
      */
     public Plugin_ReminderTimeEntry_UnitManager(TimedActionPlugins timedActions) {
        super(timedActions, "Reminder TimeEntry UnitManager", RECIPIENTS_AS_DEFINED);
    }

    /**
     * Only "TrackesTime" explicitly set to false stops the run early; a missing value counts as
     * taking part, and the rest of the method reads properties of source without a further null
     * check.
     */
    @Override
    public void performAction(Application application, PlannedAction action, Document source,
                              MailRecipient[] recipients, CollectedMails mails) {

        if (source != null && source.hasValue("TrackesTime") && !source.booleanValue("TrackesTime")) {
            // Time reminders are not sent for this source
            return;
        }

        Projectile projectile =
                application.getComponentOfType(
                        Projectile.class);

        DirectoryService directoryService =
                application.getComponentOfType(DirectoryService.class);

        // time spans are evaluated from the beginning of the actual month to the day before now
        DateTime startDate = new Value(new DateTime()).dateValue();
        // Both the start day and the end day go through Value.dateValue, so the loop compares
        // date values without a time of day.
        startDate.set(java.util.Calendar.DATE, 1);
        // Working back from today: on the 15th of a month the default range runs from the 1st to
        // the 14th, while on the 1st the end falls on the last day of the previous month, before
        // the start, so the loop checks no day.
        DateTime endDate = new Value(new DateTime()).dateValue();
        endDate.add(java.util.Calendar.DAY_OF_YEAR, -1);

        // if an additional information is set in the planned action, then
        // the time period for which working times are coontrolled by this timed actions
        // must be set to the planned actions's additionnal information property
        DocumentLink addInfoLink = action.getAdditionalInformation();
        // Unlike the "time not complete" reminder, this plugin produces nothing at all when the
        // planned action carries no additional-information link.
        if (addInfoLink == null)
            // no additional information: abort by returning
            return;

        // Access control is turned off on the link so that loading it does not depend on the
        // rights of the current user.
        addInfoLink.setAccessControl(false);
        Document addInfo = null;
        // Any failure while loading leaves addInfo null, and the default month-to-yesterday range
        // stays in force.
        try {
            addInfo = application.getDocument(addInfoLink);
        } catch (Exception ex) {
        }
        ;

        if (addInfo != null) {
            // A non-null "Text01" is parsed as a period expression by DateUtils.createPeriod and
            // replaces both ends; only without it are "DateTime01" and "DateTime02" used, each on
            // its own, so one of them may be set alone.
            String period = addInfo.stringValue("Text01");
            if (period == null) {
                if (addInfo.dateTimeValue("DateTime01") != null)
                    startDate = addInfo.dateTimeValue("DateTime01");
                if (addInfo.dateTimeValue("DateTime02") != null)
                    endDate = addInfo.dateTimeValue("DateTime02");
            } else {
                TimePeriod timePeriod = DateUtils.createPeriod(period);
                startDate = timePeriod.getStart();
                endDate = timePeriod.getEnd();
            }
        }


        // Clamps the start to the hire date: hired on the 10th with a range starting on the 1st
        // means the loop begins on the 10th, so days before employment are never reported.
        if (source.dateTimeValue("DateHired") != null &&
                startDate.compare(source.dateTimeValue("DateHired")) < 0) {
            // employee was hired later than start date
            startDate = source.dateTimeValue("DateHired");
        }

        // the source is the relevant employee

        // get all jobs of this employee
        Query jobQuery = new Query();
        jobQuery.setAccessControl(false);
        jobQuery.setDocumentType("Job");
        // Collects every job whose "Employee" link points to this source; their links restrict the
        // completed-time-tracking lookup further down.
        jobQuery.addQueryExpression(new QueryExpression("Employee", (byte) 0,
                                                        new Value(new DocumentLink(source))));
        CollectionDocument allJobs = application.performQuery(jobQuery);
        QueryExpression timeTrackingsExpression = null;
        // One job gives a single "Job" condition and several give one combined expression; with no
        // job the expression stays null, and the time-tracking lookup is skipped for every day.
        if (allJobs.getDocumentCount() == 1) {
            timeTrackingsExpression = new QueryExpression("Job", (byte) 0,
                                                          new Value(allJobs.getDocument(
                                                                  0).createDocumentLink()));
        } else if (allJobs.getDocumentCount() > 1) {
            QueryExpression[] subArray = new QueryExpression[allJobs.getDocumentCount()];
            for (int i = 0; i < allJobs.getDocumentCount(); i++) {
                subArray[i] = new QueryExpression("Job", (byte) 0,
                                                  new Value(allJobs.getDocument(
                                                          i).createDocumentLink()));
            }
            timeTrackingsExpression = new QueryExpression(false, subArray);
        }

        // evaluate calendar for employee, if any
        Calendar calendar = projectile.getCalendar(source.stringValue("Filiale"));

        // iterate over all days within the time span
        Vector emptyDays = new Vector();
        EmployeeContractCache contractsCache =
                EmployeeContractCache.getEmployeeContractsCache(application.currentTransaction());
        // Passed with the contract cache to every getEstimatedWorkingTime call, so lookups
        // repeated across the days of the range can be reused within this run.
        SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

        Employee empUtil = new Employee(source);

        // A copy of startDate is advanced, so startDate itself, which may be the hire-date value
        // or the additional-information document's value, is not changed by the loop.
        DateTime actualDay = new DateTime(startDate);
        while (actualDay.compare(endDate) <= 0) {

            // If the estimate cannot be read, the day is treated as a normal 8-hour working day
            // and can still be reported.
            double estimatedWorkingTime = 8;
            // get planned working times per day
            try {
                estimatedWorkingTime =
                        empUtil.getEstimatedWorkingTime(actualDay, contractsCache, projectsCache);
            } catch (DatastoreException ex) {
                application.log(ex);
            }

            // evaluate calendar events for the employee
            if (calendar != null) {
                // Only a calendar found for the employee's "Filiale" lets a day be checked, and a
                // day with an estimated time of zero, such as a day off, is never reported.
                if (estimatedWorkingTime > 0) {

                    // Each continue must advance actualDay itself, because it skips the increment
                    // at the bottom of the loop; without that the loop would test the same day
                    // forever.
                    if (empUtil.findWorkingTimes(actualDay, actualDay, false, false,
                                                 application) > 0) {
                        // a working time has been logged for the day: reminder is not necessary
                        actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
                        continue;
                    }

                    // Checked only after no working time was found: a completed time tracking on
                    // any of the employee's jobs for this date, which also meets a condition on
                    // "Time" against 0.0, also counts as time logged.
                    if (timeTrackingsExpression != null) {
                        Query timeTrackings = new Query();
                        timeTrackings.setAccessControl(false);
                        timeTrackings.setDocumentType(DocumentType.TIME_TRACKING_DONE);
                        timeTrackings.addQueryExpression(timeTrackingsExpression);
                        timeTrackings.addQueryExpression(
                                new QueryExpression("Date", (byte) 0,
                                                    new Value(actualDay)));
                        timeTrackings.addQueryExpression(
                                new QueryExpression("Time", (byte) 4,
                                                    new Value(0.0)));
                        CollectionDocument tts = application.performQuery(timeTrackings);

                        if (tts.getDocumentCount() != 0) {
                            // there is a time entry for the date
                            actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
                            continue;
                        }
                    }

                    // if not: store as day where no working time was found
                    emptyDays.addElement(new DateTime(actualDay));
                }
            }

            // Reached for days outside the checks (no calendar or zero estimate) and for days just
            // recorded as empty.
            actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        // prepare mail
        SystemConfig systemConfig =
                application.getComponentOfType(SystemConfig.class);

        // Without a single empty day no mail is built, so a fully logged period sends nothing to
        // any recipient.
        if (emptyDays.size() != 0) {
            String message = source.getDisplayName() + " " +
                    application.getCaption("TimedActions",
                                           "has tracked no time on the following days:") + "\n\n";
            // Each day recorded goes on its own line in date order, because the loop adds days in
            // ascending order.
            for (int i = 0; i < emptyDays.size(); i++)
                message += ((DateTime) emptyDays.elementAt(i)).getDateString() + "\n";

            // get the employee's unitmanagers
            for (int i = 0; i < recipients.length; i++) {
                MailRecipient recipient = recipients[i];
                // The employee behind a recipient is found through its entity link for
                // entity-based external recipients; if the recipient also has a user, the employee
                // found for that user replaces it.
                User user = recipient.getUser();
                Document employeeForUser = null;
                if (recipient instanceof EntityBasedExternalRecipient) {
                    DocumentLink link = ((EntityBasedExternalRecipient) recipient).getEntityLink();
                    try {
                        employeeForUser = application.getDocument(link);
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
                if (user != null)
                    employeeForUser = ((EmployeeDocument) projectile.getEmployeeForUser(user)).getDocument();
                if (employeeForUser != null) {
                    // A recipient is mailed only if its employee's unit subordinates contain this
                    // source employee; all others are skipped silently.
                    ValueList subordinates = Employee.getUnitSubordinates(employeeForUser,
                                                                          application);
                    if (subordinates.contains(new Value(source.createDocumentLink()))) {
                        // recipient is the unit manager of a unit the employee is
                        // member of
                        if (systemConfig.getTimedActionAsInternalMail()) {
                            // The recipient variable is replaced by a new recipient built from the
                            // manager's employee link, so the configured recipient object itself
                            // is not the one the mail is addressed to.
                            recipient = new EmployeeInternalMailRecipient(source.getClientId(),
                                                                          directoryService,
                                                                          application.getAccessManager(),
                                                                          employeeForUser.createDocumentLink());
                            mails.add(recipient, application.getCaption("TimedActions",
                                                                        "Reminder TimeEntry UnitManager"),
                                      source.getDisplayName(), message);
                        }
                        // Checked independently of the internal-mail flag: with both enabled, the
                        // same manager receives the list twice, once by each channel.
                        if (systemConfig.getTimedActionAsEmail()) {
                            recipient = new EmployeeExternalMailRecipient(directoryService,
                                                                          application.getClientId(),
                                                                          employeeForUser.createDocumentLink());
                            mails.add(recipient, application.getCaption("TimedActions",
                                                                        "Reminder TimeEntry Unitmanager"),
                                      source.getDisplayName(), message);
                        }
                    }
                }
            }
        }
    }


    /**
     * Overload taking a single User; it has an empty body and produces no mail.
     */
    public void performAction(Application application, PlannedAction action, Document source,
                              User recipient, CollectedMails mails) {


    }

    /**
     * Returns one document per active employee, each of which can then be evaluated as the source
     * of performAction.
     */
    @Override
    public Collection getSources(Application application, PlannedAction action) {
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Employee");
        // "SQL_LoadAll" is set so that the employees come back as complete documents, since
        // performAction reads several of their properties.
        q.setSpecialProperty("SQL_LoadAll", new Value(true));
        q.addQueryExpression(new QueryExpression("Active", (byte) 0, new Value(true)));
        return application.performQuery(q).toList();
    }
}
