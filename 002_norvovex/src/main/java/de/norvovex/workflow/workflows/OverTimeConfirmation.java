/*
 * Handles the overtime confirmation workflow for one employee and one period end date. initActions
 * copies the transient employee link and end date into persisted variables. Approval and rejection
 * both read them back, find the contract valid at the end date, and book time off the employee's
 * flexible time account. Approval first moves flex time into special time, capped by the special
 * time tracked in the end date's month, then moves any remainder above the contract's flex limit
 * into overtime. getSpecialTime sums that month's tracked time for the configured special
 * occupations.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Over Time workflow. On approval the flexible time of an employee is
 * transferred to special time and over time.
 */
public class OverTimeConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {
    public OverTimeConfirmation(Application application) {
        super(application.getComponentOfType(Voters.class), application, ProjectileWorkflow.Type.OverTimeConfirmation.name());

        // define related document, used e.g. for creation of workflow from document
        SimpleDocumentField documentField = new SimpleDocumentField(application.getTemplate("Default", "Job").getField("Employee"));
        documentField.getPropertiesMap().put("Enabled", new Value(false));
        SimpleWorkflowField workflowField = new SimpleWorkflowField("employeeLink", documentField);
        workflowField.setShowInBallotView(true);
        workflowField.setShowInShortMessage(true);
        workflowField.setShowInLongMessage(true);
        workflowProperties.addField(workflowField);
    }

    @Override
    protected String getRelatedDocumentFieldName() {
        // The employee link, not a project, is the related document.
        return "employeeLink";
    }

    @Override
    public void approvalActions(ContextData contextData) throws WorkflowException {
        Application application = contextData.getApplication();


        try {
            Document employeeDocument = application.load(contextData.unpersist("employeeLink").documentLinkValue());

            DateTime end = contextData.unpersist("end").dateValue();
            // endInclusive, one day after end, is the date passed to getFlexTime when the balance
            // is read.
            DateTime endInclusive = new DateTime(end);
            endInclusive.add(Calendar.DATE, 1);

            Employee employee = new Employee(employeeDocument);

            // Bookings go on the day after end, or on the day after the last flexible time entry
            // if that entry is later. Example: end E with a last entry on E+4 books on E+5, while
            // a last entry on E-2 keeps E+1.
            DateTime bookingDate = new DateTime(end);
            bookingDate.add(Calendar.DATE, 1);

            // use booking date of last booking, if that date is later
            DateTime lastBooking = employeeDocument.dateTimeValue("DateEntryFlexibleTime");
            if (lastBooking != null && lastBooking.compare(bookingDate) > 0) {
                bookingDate = new DateTime(lastBooking);
                bookingDate.add(Calendar.DATE, 1);
            }


            Document contract = employee.getContract(end);
            // Without a contract at end, a present non-null flex limit, and values for NoFlexTime
            // and NoOvertime, approval returns without booking anything.
            if (contract == null || !contract.hasValue("FlexibleWorkingHoursLimit") || contract.getValue("FlexibleWorkingHoursLimit").isNull() || !contract.hasValue("NoFlexTime") || !contract.hasValue("NoOvertime")) {
                return;
            }

            double flexTimeLimit = contract.doubleValue("FlexibleWorkingHoursLimit");
            double flexTime = Employee.getFlexTime(employee, endInclusive);
            double specialTime = getSpecialTime(employeeDocument, end);

            // amount is the smaller of special time and flex time. Example: flex 30, special 12
            // and limit 10 move 12 to SpecialTime and then 30-12-10 = 8 to OverTime. With flex 15,
            // only 12 is booked, because the remaining 3 is not above the limit.
            double amount = specialTime < flexTime ? specialTime : flexTime;
            Employee.transferTimes("Flexible Time", "SpecialTime", amount,
                    application.getCaption("SpecialTime") + " " + end.getDateString(), bookingDate, employee);
            // Falls die Transfer des Vormontas mit Transfer zur Sonderzeit nicht reicht.
            if (flexTime - amount > flexTimeLimit) {
                Employee.transferTimes("Flexible Time", "OverTime", flexTime - amount - flexTimeLimit,
                        application.getCaption("OverTime") + " " + end.getDateString(), bookingDate, employee);
            }

        } catch (Exception e) {
            // Any failure is logged and rethrown as a WorkflowException with a generic message, so
            // the approval step itself fails.
            application.log(e.getMessage());
            throw new WorkflowException("Error is occured. See log for more details.");
        }
    }

    @Override
    public List<Action> getActions() {
        return extraActions;
    }

    @Override
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }

    @Override
    public boolean hasStarted(Application application, Map<String, Object> argsMap) {
        return false;
    }

    public void initActions(ContextData contextData, int level) throws WorkflowException {
        // Expects the transient var end as a DateTime and employeeLink as a Value. Unlike the
        // other workflows here, both are persisted at every level, overwriting earlier values.
        DateTime endDate = (DateTime) contextData.getTransientVars().get("end");
        DocumentLink employee = ((Value) contextData.getTransientVars().get("employeeLink")).documentLinkValue();

        contextData.persist("end", new Value(endDate, Value.TYPE_DATE));
        contextData.persist("employeeLink", new Value(employee));
    }

    @Override
    public void rejectionActions(ContextData contextData) throws WorkflowException {
        Application application = contextData.getApplication();

        // Rejection reads the same variables and uses the same booking date rule and contract
        // checks as approval, but never books special time or overtime.
        try {
            Document employeeDocument = application.load(contextData.unpersist("employeeLink").documentLinkValue());

            DateTime end = contextData.unpersist("end").dateValue();
            DateTime endInclusive = new DateTime(end);
            endInclusive.add(Calendar.DATE, 1);

            Employee employee = new Employee(employeeDocument);

            DateTime bookingDate = new DateTime(end);
            bookingDate.add(Calendar.DATE, 1);

            // use booking date of last booking, if that date is later
            DateTime lastBooking = employeeDocument.dateTimeValue("DateEntryFlexibleTime");
            if (lastBooking != null && lastBooking.compare(bookingDate) > 0) {
                bookingDate = new DateTime(lastBooking);
                bookingDate.add(Calendar.DATE, 1);
            }

            Document contract = employee.getContract(end);
            if (contract == null || !contract.hasValue("FlexibleWorkingHoursLimit") || contract.getValue("FlexibleWorkingHoursLimit").isNull() || !contract.hasValue("NoFlexTime") || !contract.hasValue("NoOvertime")) {
                return;
            }

            double flexTimeLimit = contract.doubleValue("FlexibleWorkingHoursLimit");
            double flexTime = Employee.getFlexTime(employee, endInclusive);

            // Books flex minus limit with no target account, so only the excess over the limit is
            // removed. Example: flex 20, limit 5 books 15 off. A flex value not above the limit
            // books nothing.
            if (flexTime > flexTimeLimit) {
                Employee.transferTimes("Flexible Time", null, flexTime - flexTimeLimit,
                        application.getCaption("FlexibleTime Period below threshold") + " " + end.getDateString(),
                        bookingDate, employee);
            }

        } catch (Exception e) {
            application.log(e.getMessage());
            throw new WorkflowException("Error is occured. See log for more details.");
        }
    }

    public void cancelActions(ContextData contextData) throws WorkflowException {
    }

    public static double getSpecialTime(Document employee, DateTime end) {
        Application application = employee.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        double time = 0;

        // With no configured special occupations no query runs and the result is 0.
        ValueList occupations = projectile.getSettings().getSpecialTimeOccupations();
        if (occupations.size() > 0) {
            Query q = new Query();
            q.setAccessControl(false);

            q.setDocumentType(DocumentType.TIME_TRACKING);
            // The range starts on the first day of end's month, so only time tracked from that day
            // up to end is counted.
            DateTime start = new DateTime(end);
            start.set(Calendar.DAY_OF_MONTH, 1);

            if (start != null) {
                q.addQueryExpression(new QueryExpression("Date", (byte) 5, new Value(start)));
            }
            if (end != null) {
                q.addQueryExpression(new QueryExpression("Date", (byte) 3, new Value(end)));
            }

            // Each time entry is joined to its Job so it can be filtered by the job's employee and
            // occupation.
            q.add(Query.exp("Job", "->", "Job"));
            q.add(Query.exp("Job.Employee", "=", new Value(employee.createDocumentLink())));

            // One occupation expression is built per configured occupation, and the expressions
            // are combined into a single grouped expression on the query.
            QueryExpression[] expressions = new QueryExpression[occupations.size()];
            for (int i = 0; i < occupations.size(); i++) {
                expressions[i] = new QueryExpression("Job.Occupation", (byte) 0, occupations.get(i));
            }

            q.add(new QueryExpression(false, expressions));

            // Time is named as a required field because it is the only value read from each
            // result.
            q.setSpecialProperty("SQL_FieldRequired_1", new Value("Time"));

            CollectionDocument tts = application.performQuery(q);
            // Sums Time over every returned entry. An empty result leaves 0.
            for (int i = 0; i < tts.getDocumentCount(); i++) {
                Document ttDoc = tts.getDocument(i);
                time = time + ttDoc.doubleValue("Time");
            }
        }
        return time;
    }

    public void reloadActionsAndFields(Application application, WorkflowUser delegator) {
    }


}
