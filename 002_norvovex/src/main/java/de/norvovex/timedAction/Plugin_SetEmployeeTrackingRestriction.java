/*
 * Moves the date before which selected employees can no longer change their time tracking forward,
 * and reports working days in the newly closed range that have no tracked time. The employees come
 * from the planned action's additional-information document: an explicit list, unit members
 * (optionally also managers) collected recursively through subunits, and all active employees with
 * a given status. For each active employee whose restriction is missing or earlier than the new
 * date, checkTimesTracked lists the days with estimated working time but no time tracking or
 * working time entry. The Projectile setting read into warnOption decides whether the date is
 * still moved when days are missing and whether recipients get a mail. getSources returns null,
 * and the per-user performAction does nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

// Plugin_SetEmployeeTrackingRestriction

// TimedAction that sets the date before which the selected employees can no longer change their time tracking
// and reports working days without tracked times.
// TODO Must warnings still be displayed when the employee is currently not involved in projects?

public class Plugin_SetEmployeeTrackingRestriction extends AbstractPlugin {

	public Plugin_SetEmployeeTrackingRestriction(TimedActionPlugins timedActions) {

		super(timedActions, "Set Employee Tracking Restriction", AbstractPlugin.RECIPIENTS_AS_DEFINED);

	}

	@Override
	public void performAction(Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails) {
		DocumentLink addInfoLink = action.getAdditionalInformation();

		Projectile projectile = application.getComponentOfType(Projectile.class);
		// The warning setting is read before the null check on the additional information, so the
		// Projectile component is fetched even when the method returns early.
		int warnOption = projectile.getSettings().getTrackingRestrictionWhenTimesMissing();
		
		if (addInfoLink == null) {
			return;
		}
		// Access control is switched off on the link so the settings document loads independently
		// of the current user's rights.
		addInfoLink.setAccessControl(false);
		Document addInfo = null;
		try {
			addInfo = application.getDocument(addInfoLink);
		} catch (Exception ex) {}

		// This same list is extended with unit and status employees below, so the main loop covers
		// all three sources.
		ValueList employees = addInfo.collectionValue("Collection01");
		ValueList units = addInfo.collectionValue("Collection02");
		String employeeStatus = addInfo.stringValue("Text02");
		boolean useManagersToo = false;
		// Managers are included only when Text03 trims to exactly "1"; a null or any other value
		// leaves them out.
		if (!addInfo.getValue("Text03").isNull()) {
			String yesNo = addInfo.stringValue("Text03");
			if (yesNo.trim().equals("1")) {
				useManagersToo = true;
			}
		}
		int daysBack = addInfo.intValue("Number01");

		// A zero or negative offset stops the action, so the restriction date always lies in the
		// past.
		if (daysBack < 1) {
			return;
		}
		DateTime today = application.now();
		// Example: with today the 15th and Number01 set to 5, restrictionDate becomes the 10th,
		// keeping the current time of day.
		DateTime restrictionDate = new DateTime(today);
		restrictionDate.add(Calendar.DAY_OF_MONTH, 0 - daysBack); // days back from today

		for (int u = 0; u < units.size(); u++) {
			DocumentLink unitLink = units.get(u).documentLinkValue();
			addUnit(application, employees, unitLink, useManagersToo);
		}
		if (employeeStatus != null) {
			addStatusEmployees(application, employees, employeeStatus);
		}

		for (int empIndex = 0; empIndex < employees.size(); empIndex++) {
			DocumentLink link = employees.get(empIndex).documentLinkValue();
			// Links of any other document type in the collection are skipped.
			if (link.getType().equals("Employee")) {
				link.setAccessControl(false);
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {}

				// A document that could not be loaded, or an inactive employee, is skipped without
				// a message.
				if (employeeDoc == null)
					continue;
				if (!employeeDoc.booleanValue("Active"))
					continue;

				DateTime last = null;
				if (!employeeDoc.getValue("TrackingRestriction").isNull()) {
					last = employeeDoc.dateValue("TrackingRestriction");
				}

				// The restriction only ever moves forward; if it already equals or is later than
				// the new date, nothing is checked and no mail is sent.
				if ((last == null) || (last.compare(restrictionDate) < 0)) {
					// Without a previous restriction, the month before the restriction date is checked.
					if (last == null) {
						// Example: restrictionDate the 10th of March gives a check range starting
						// on the 10th of February.
						last = new DateTime(restrictionDate);
						last.add(Calendar.MONTH, -1); // one month back
					}
					// Get the days that are missing in the time tracking.
					List allDaysNotCovered = checkTimesTracked(employeeDoc, last, restrictionDate);
					// With no missing days the date is always set; with missing days it is set
					// only when warnOption is below 2, so at 2 or above the old restriction stays.
					if ((allDaysNotCovered.size()==0) || (warnOption < 2)){
						// Update the date before which the employee cannot edit their time tracking.
						employeeDoc.setValue("TrackingRestriction", restrictionDate);
						try {
							employeeDoc.save(true);
						} catch (DatastoreException ex) {
							application.log(ex);
						} catch (ApplicationException ex) {
							application.log(ex);
						}
					}
					// Mails go out only for missing days and only when warnOption is above 0.
					if ((allDaysNotCovered.size() > 0) && (warnOption > 0)){
						boolean internalMail = false;
						SystemConfig systemConfig = application.getComponentOfType(SystemConfig.class);
						if (systemConfig.getTimedActionAsInternalMail()){
							internalMail = true;
						}
						for (int i=0;i<recipients.length;i++) {
							// One message per recipient listing all missing days
							StringBuffer message = new StringBuffer();
							for (int m=0;m<allDaysNotCovered.size();m++) {
								message.append(allDaysNotCovered.get(m));
								message.append("<br>");
							}
							if (internalMail){
								try {
									// For internal mails the list is written to a temporary HTML
									// file, removed when the JVM exits, and sent as an attachment
									// with an empty body.
									File tmpFile = File.createTempFile("mail_text", ".html");
									tmpFile.deleteOnExit();
									PrintWriter out = new PrintWriter(new FileWriter(tmpFile));
									out.println(message.toString());
									out.close();
									Fileset fileset = new Fileset(true);
									fileset.add(tmpFile);
									// The subject depends on warnOption: 1 gives the warning
									// caption and 2 the error caption; any other value adds no
									// internal mail.
									if (warnOption == 1){
										mails.add(recipients[i], application.getCaption("TimedActions", "Warning: time tracking has been incomplete"), "", fileset);
									} else
									if (warnOption == 2){
										mails.add(recipients[i], application.getCaption("TimedActions", "Error: time tracking has been incomplete"), "", fileset);
									}
								} catch (IOException ex){
									application.log(ex);
								}
							} else {
								// Outside internal mail the list is sent as the body, always under
								// the warning caption.
								mails.add(recipients[i], application.getCaption("TimedActions", "Warning: time tracking has been incomplete"), "", message.toString());
							}
						}
					}
				}
			}
		}
	}

	public void performAction(Application application, PlannedAction action, Document source, User recipient, CollectedMails mails) {
	}

	@Override
	public Collection getSources(Application application, PlannedAction action) {
		return null;
	}


	/**
	 * Appends the unit's members, optionally its managers, then recurses depth-first into each
	 * subunit. Each link is loaded and a fresh link is created from the document, so unreadable
	 * members are dropped. A failing member goes to handleException and the loop continues; a
	 * failing unit document stops that unit and all its subunits.
	 */
	private void addUnit(Application application, ValueList employees, DocumentLink unitLink, boolean useManagersToo) {
		unitLink.setAccessControl(false);
		try {
			Document unit = application.getDocument(unitLink);
			ValueList members = unit.collectionValue("UnitMembers");
			for (int i = 0; i < members.size(); i++) {
				DocumentLink employeeLink = members.get(i).documentLinkValue();
				employeeLink.setAccessControl(false);
				try {
					Document employee = application.getDocument(employeeLink);
					employees.add(new Value(employee.createDocumentLink()), (byte) 1);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}
			if (useManagersToo) {
				ValueList managers = unit.collectionValue("UnitManagers");
				for (int i = 0; i < managers.size(); i++) {
					DocumentLink employeeLink = managers.get(i).documentLinkValue();
					employeeLink.setAccessControl(false);
					try {
						Document employee = application.getDocument(employeeLink);
						employees.add(new Value(employee.createDocumentLink()), (byte) 1);
					} catch (Exception ex) {
						application.handleException(ex);
					}
				}
			}
			ValueList subUnits = unit.collectionValue("Subunits");
			for (int i = 0; i < subUnits.size(); i++) {
				DocumentLink subLink = subUnits.get(i).documentLinkValue();
				addUnit(application, employees, subLink, useManagersToo);
			}
		} catch (Exception ex) {
			application.handleException(ex);
		}

	}


	/**
	 * Queries all active employees whose Status equals the given text and appends the whole result
	 * to the list.
	 */
	private void addStatusEmployees(Application application, ValueList employees, String employeeStatus) {
		Query query = Query.create(false, "Employee");
		query.add("Active", "=", new Value(true));
		query.add("Status", "=", new Value(employeeStatus));
		CollectionDocument emps = application.performQuery(query);
		employees.add(emps.getCollection(), false, (byte) 1);
	}


	/**
	 * Returns one localized message per day from start to end inclusive that has estimated working
	 * time above zero but neither a time tracking nor a working time entry.
	 */
	private List<String> checkTimesTracked(Document employee, DateTime start, DateTime end) {
		// TODO Consider Deputy, Project Manager/Administrator "tracked times" etc.?
		Application application = employee.getApplication();
		Employee empUtil = new Employee(employee);
		// A TreeSet compares entries through DateTime's ordering, so a stored date and the
		// generated day must compare equal to count as tracked.
		SortedSet<DateTime> trackedDays = new TreeSet<DateTime>();

		// TT is used for reading tracked times for the employee from each of their jobs.
		Query query = new Query(); // used for TT
		query.setDocumentType (DocumentType.TIME_TRACKING);
		// The time tracking records are joined to their Job, and the Job's employee must be this
		// employee.
		query.add (Query.exp(DocumentType.TIME_TRACKING+".Job", "->", "Job"));
		query.add (Query.exp("Job.Employee", "=", new Value(employee.createDocumentLink())));
		query.add (Query.exp("Date", ">=", new Value(start)));
		query.add (Query.exp("Date", "<=", new Value(end)));
		CollectionDocument tts = application.performQuery(query);
		for (int t=0;t<tts.getDocumentCount();t++) {
			Document ttDoc = tts.getDocument(t);
			trackedDays.add(ttDoc.dateValue("Date"));
		}

		// Days with working time entries count as tracked too.
		query = new Query();  // used for WT
		query.setDocumentType ("WorkingTime");
		query.add (Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
		query.add (Query.exp("Date", ">=", new Value(start)));
		query.add (Query.exp("Date", "<=", new Value(end)));
		CollectionDocument wts = application.performQuery(query);
		for (int w=0;w<wts.getDocumentCount();w++) {
			Document wtDoc = wts.getDocument(w);
			trackedDays.add(wtDoc.dateValue("Date"));
		}

		// The messages name each missing day with an estimated working time.
		DateTime rangeDate = new DateTime(start);
		// The loop date is normalized the same way as the stored entry dates so that contains()
		// matches them.
		rangeDate.setMidnight(false);
		List<String> messages = new ArrayList();
		// The end day is included: with start the 1st and end the 3rd, three days are checked.
		while (rangeDate.compare(end)<=0) {
			try {
				double estTime = empUtil.getEstimatedWorkingTime (rangeDate);
				if ((estTime > 0) && (!trackedDays.contains(rangeDate))){
					String message = new LocalizedString("Application", "No tracked time found on $0 for $1", rangeDate.getDateString(), employee.getDisplayName()).toString(application);
					messages.add(message);
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			rangeDate.add(Calendar.DAY_OF_MONTH, 1); // next day
		}
		return messages;
	}

}
