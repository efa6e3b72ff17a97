/*
 * Runs a confirmation workflow that settles an employee's flexible-time balance at the end of a
 * period. initActions copies the period end and the employee link from the transient variables
 * into persisted context data. approvalActions and rejectionActions read them back under the same
 * names and then book hours against the employee. On approval, hours above the contract threshold
 * go to overtime up to the configured maximum, and the rest is written off. On rejection,
 * everything above the flexible-hours limit is written off. The employee link is shown read-only
 * in the ballot and in both message kinds.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.project.Employee;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NewOverTimeConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass implements ProjectileWorkflowStandards {


	protected String getRelatedDocumentFieldName() {
		return "employeeLink";
	}


	public NewOverTimeConfirmation (Application app) {
		super (
			app.getComponentOfType (Voters.class) , app, ProjectileWorkflow.Type.NewOverTimeConfirmation.name ()
		);
		// Copies the Employee field of the Default/Job template and sets "Enabled" to false, so
		// voters can see the linked employee but cannot edit it.
		SimpleDocumentField sdf = new SimpleDocumentField (
			app.getTemplate ("Default", "Job").getField ("Employee")
		);
		sdf.getPropertiesMap ().put ("Enabled", new Value (false));
		SimpleWorkflowField swf = new SimpleWorkflowField ("employeeLink", sdf);
		swf.setShowInBallotView (true);
		swf.setShowInShortMessage (true);
		swf.setShowInLongMessage (true);
		super.workflowProperties.addField (swf);
	}


	public List<Action> getActions () {
		return extraActions;
	}


	public WorkflowProperties getWorkflowProperties () {
		return workflowProperties;
	}


	@Override
	public boolean hasStarted (Application app, Map<String, Object> args) {
		return false;
	}


	/**
	 * The step argument is not used. The transient "end" must be a DateTime and "employeeLink" a
	 * Value, or the casts throw ClassCastException. The persisted names must match those
	 * unpersisted in approvalActions and rejectionActions.
	 */
	public void initActions (ContextData contextData, int step) throws WorkflowException {
		DateTime end = (DateTime) contextData.getTransientVars ().get ("end");
		DocumentLink employeeLink = ((Value) contextData.getTransientVars ().get ("employeeLink")).documentLinkValue ();
		contextData.persist ("end", new Value (end, Value.TYPE_DATE));
		contextData.persist ("employeeLink", new Value (employeeLink));
	}


	/**
	 * Any failure is logged by its message only and rethrown as a WorkflowException with generic
	 * text and no cause attached.
	 */
	public void approvalActions (ContextData contextData) throws WorkflowException {
		Application app = contextData.getApplication ();
		try {
			Document employeeDoc = app.load (contextData.unpersist ("employeeLink").documentLinkValue ());
			DateTime end = contextData.unpersist ("end").dateValue ();
			DateTime bookingDateTime = null; 
			DateTime checkUntilDate = new DateTime (end);
			// Balances are read up to one day past the end, so that entries on
			// the end date itself are included.
			checkUntilDate.add (Calendar.DAY_OF_MONTH, 1);
			Employee employee = new Employee (employeeDoc);
			// Bookings fall on the period end, unless the employee's last flexible-time entry is
			// later; then they fall on the day after that entry.
			bookingDateTime = new DateTime (end);
			// book after the last flexible time entry if that lies beyond the period end
			DateTime dateEntryFlexibleTime = employeeDoc.dateTimeValue ("DateEntryFlexibleTime");
			if (dateEntryFlexibleTime != null && dateEntryFlexibleTime.compare (bookingDateTime) > 0) {
				bookingDateTime = new DateTime (dateEntryFlexibleTime);
				bookingDateTime.add (Calendar.DAY_OF_MONTH, 1);
			}
			// Bookings happen only when the contract valid at the end date has a non-null
			// FlexibleWorkingHoursLimit.
			Document contract = employee.getContract (end);
			if (
				contract != null &&
				contract.hasValue ("FlexibleWorkingHoursLimit") &&
				! contract.getValue ("FlexibleWorkingHoursLimit").isNull ()
			) {
				TTConfigAdapter ttca = app.getComponentOfType (TTConfigAdapter.class);
				TimeTracker config = ttca.getConfig ();
				double flexibleWorkingHoursLimit = contract.doubleValue ("FlexibleWorkingHoursLimit");
				double maxOverTime = config.getMaxOverTime ();
				// The overtime threshold is the limit plus InclusiveHours. For example, a limit of
				// 20 with 10 inclusive hours gives 30.
				double above = flexibleWorkingHoursLimit;
				if (contract.hasValue ("InclusiveHours"))
					above += contract.doubleValue ("InclusiveHours");
				double currentFlexibleTime = Employee.getFlexTime (employee, checkUntilDate);
				double currentOverTime = Employee.getOverTime (employee, checkUntilDate);
				// Example: flex 50, overtime 5, max 20, limit 20, inclusive 10. bookToOverTime is
				// 50 - 30 = 20, and 20 + 5 exceeds 20, so excess = 20 - 15 = 5 and bookToOverTime
				// becomes 15.
				double bookToOverTime = currentFlexibleTime - above;
				double excess = 0;
				// cap the transfer at the maximum overtime; the rest is excess
				if (bookToOverTime + currentOverTime > maxOverTime) {
					excess = bookToOverTime - Math.max (0, maxOverTime - currentOverTime);
					// The room left under the maximum is floored at zero. If overtime already
					// meets the maximum, the whole amount above the threshold becomes excess.
					bookToOverTime = Math.max (0, maxOverTime - currentOverTime);
				}
				if (bookToOverTime > 0) {
					Employee.transferTimes (
						"Flexible Time",
						"OverTime",
						bookToOverTime,
						app.getCaption ("OverTime") + " " + end.getDateString (),
						bookingDateTime,
						employee
					);
				}
				// This branch runs only when inclusive hours are positive. It writes off flex
				// between the limit and the threshold that was neither booked nor counted as
				// excess. Continuing the example: 50 - 20 - 15 - 5 = 10 is written off, leaving
				// exactly the limit of 20.
				if (above > flexibleWorkingHoursLimit) {
					double tooMuch = currentFlexibleTime - flexibleWorkingHoursLimit;
					if (bookToOverTime > 0)
						tooMuch -= bookToOverTime;
					if (excess > 0)
						tooMuch -= excess;
					if (tooMuch > 0)
					Employee.transferTimes (
						"Flexible Time",
						null,
						tooMuch,
						app.getCaption ("FlexibleTime Period below threshold") + " " + end.getDateString (),
						bookingDateTime,
						employee
					);
				}
				// Excess is written off separately under its own caption. In the example, 15 + 10
				// + 5 = 30 hours are removed from the flexible-time account.
				if (excess > 0) {
					Employee.transferTimes (
						"Flexible Time",
						null,
						excess,
						app.getCaption ("FlexibleTime Period above max. overtime limit") + " " + end.getDateString (),
						bookingDateTime,
						employee
					);
				}
			}
		}
		catch (Exception e) {
			app.log (e.getMessage ());
			throw new WorkflowException ("Error is occured. See log for more details.");
		}
	}


	/**
	 * Uses the same date and booking-date logic as approval but books no overtime. Flex above the
	 * limit is written off with the below-threshold caption. Example: flex 50 with a limit of 20
	 * writes off 30.
	 */
	public void rejectionActions (ContextData contextData) throws WorkflowException {
		Application app = contextData.getApplication ();
		try {
			Document employeeDoc = app.load (contextData.unpersist ("employeeLink").documentLinkValue ());
			DateTime end = contextData.unpersist ("end").dateValue ();
			DateTime bookingDateTime = null; 
			DateTime checkUntilDate = new DateTime (end);
			checkUntilDate.add (Calendar.DAY_OF_MONTH, 1);
			Employee employee = new Employee (employeeDoc);
			bookingDateTime = new DateTime (end);
			DateTime dateEntryFlexibleTime = employeeDoc.dateTimeValue ("DateEntryFlexibleTime");
			if (dateEntryFlexibleTime != null && dateEntryFlexibleTime.compare (bookingDateTime) > 0) {
				bookingDateTime = new DateTime (dateEntryFlexibleTime);
				bookingDateTime.add (Calendar.DAY_OF_MONTH, 1);
			}
			Document contract = employee.getContract (end);
			// Besides the limit, NoFlexTime and NoOvertime must be present on the contract. Only
			// their presence is checked; their values are not read.
			if (
				contract != null &&
				contract.hasValue ("FlexibleWorkingHoursLimit") &&
				! contract.getValue ("FlexibleWorkingHoursLimit").isNull () &&
				contract.hasValue ("NoFlexTime") &&
				contract.hasValue ("NoOvertime")
			) {
				double flexibleWorkingHoursLimit = contract.doubleValue ("FlexibleWorkingHoursLimit");
				double currentFlexibleTime = Employee.getFlexTime (employee, checkUntilDate);
				if (currentFlexibleTime > flexibleWorkingHoursLimit)
				Employee.transferTimes (
					"Flexible Time",
					null,
					currentFlexibleTime - flexibleWorkingHoursLimit,
					app.getCaption ("FlexibleTime Period below threshold") + " " + end.getDateString (),
					bookingDateTime,
					employee
				);
			}
		}
		catch (Exception e) {
			app.log (e.getMessage ());
			throw new WorkflowException ("Error is occured. See log for more details.");
		}
	}


	public void cancelActions (ContextData contextData) throws WorkflowException {

	}

	public void reloadActionsAndFields (Application app, WorkflowUser owner) {

	}
}
