package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.util.QueryUtils;

import java.util.Calendar;
import java.util.Collection;

/**
*
* <h3>Plugin_SetTravelCheckState</h3>
*
* Sets travels to the CHECKING state
*
*
* <br>
*
*/

public class Plugin_SetTravelCheckState extends AbstractPlugin {


	/**
	 * Travels are provided by getSources, and each one is handled on its own by performAction.
	 */
	public Plugin_SetTravelCheckState (TimedActionPlugins timedActions) {
		super(timedActions, "Set travel check state", RECIPIENTS_AS_DEFINED);
	}


	/**
	 *
	 * @param recipients   not relevant
	 * @param mails   not relevant
	 */
	@Override
	public void performAction (Application application, PlannedAction action, Document travel, MailRecipient[] recipients, CollectedMails mails) {
		try {
			// Once set to CHECKING the travel no longer matches the UNCHECKED filter in
			// getSources.
			travel.setValue("TravelChecked", TravelApplicationStatus.CHECKING.toString());
			// Only travels that have this field get it reset.
			if (travel.hasValue("ResetWriteProtection")) {
				travel.setValue("ResetWriteProtection", false);
			}
			travel.save(true);
			// The rights are recalculated after saving so access reflects the new state.
			travel.rightsChanged();
		} catch (ApplicationException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		}
	}


	/**
	 * Not supported.
	 */

	public void performAction (Application application, PlannedAction action, Document source, User recipient, CollectedMails mails) {
	}


	@Override
	public Collection getSources (Application application, PlannedAction action) {
		// All unchecked travels that are not yet included:
		Query q = new Query();
		q.setDocumentType("Travel");
    	q.setAccessControl(false);
		// Both the byte value 0 and the UNCHECKED text count as unchecked; the two expressions are
		// combined into one.
		QueryExpression exp[] = new QueryExpression[2];
		exp[0] = Query.exp("TravelChecked", "=", new Value(Value.TYPE_STRING));
		exp[1] = Query.exp("TravelChecked", "=", new Value(TravelApplicationStatus.UNCHECKED.toString()));
		q.add ("Status", "!=", new Value(ExportedDocumentStatus.INCLUDED.toString()));
		q.add (new QueryExpression(false, exp));

		// Default interval: the previous month.
		DateTime startDate = new DateTime(); // This moment
		// With today in March: first of March, then first of February at midnight, and the end
		// goes to the last second of February.
		startDate.set(Calendar.DAY_OF_MONTH, 1); // First day
		startDate.add(Calendar.MONTH, -1); // Previous month
		startDate.setMidnight(false);
		DateTime endDate = new DateTime(startDate); // Previous month
		endDate.add(Calendar.MONTH, 1); // First day of current month
		//Reset the DateTime object for the query:
		endDate.setMidnight(false);
		endDate.add(Calendar.SECOND, -1); // Last second of previous month

		// This can be configured by an additional information attached to the performed action:
		DocumentLink addInfoLink = action.getAdditionalInformation();
		Document addInfo = null;
		if (addInfoLink != null){
			addInfoLink.setAccessControl(false);
			try {
				addInfo = application.getDocument(addInfoLink);
			} catch (Exception ex) {}
		}
		if (addInfo != null){
			// Use the period text value (preferred):
			String period = addInfo.stringValue("Text01");
			// The text period takes priority; single dates are used only when no period text is
			// given, and a missing one keeps its default.
			if (period == null){
				// Use the start and end date values (process only existing dates):
				if (addInfo.dateTimeValue("DateTime01") != null) {
					startDate = addInfo.dateTimeValue("DateTime01");
				}
				if (addInfo.dateTimeValue("DateTime02") != null) {
					endDate = addInfo.dateTimeValue("DateTime02");
				}
			}
			else {
				// Create a TimePeriod object from the period string
				TimePeriod timePeriod = DateUtils.createPeriod(period);
				startDate = timePeriod.getStart();
				endDate = timePeriod.getEnd();
				// The period end day is included up to its last second.
				endDate.add(Calendar.DAY_OF_MONTH, 1);
				//subtract one second to get to the last second of the period's end day:
				endDate.add(Calendar.SECOND, -1);
			}
		}

		// The interval expression uses the travel begin and end times; without it no date filter
		// is added.
		QueryExpression dateExp = QueryUtils.getIntervalQuery(startDate, endDate, "TimeBegin", "TimeEnd");
		if (dateExp != null) {
			q.add(dateExp);
		}

		// TODO Check dates within the affected travels.
		return application.performQuery(q).toList();
	}

}
