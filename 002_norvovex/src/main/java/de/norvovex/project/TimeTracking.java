package de.norvovex.project;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.util.TimeBitUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A collection of <code>"TimeBit"</code> documents that belong together. The
 * time bits must all have the same job and date.
 *
 * @see DependentTimePeriod
 */
public class TimeTracking implements Iterable<Document>, TimeTrackerConstants,
		OldOrNewTimeTracking {

	/**
	 * The time bits of this instance.
	 */
	private List<Document> timeBits;

	/**
	 * The application in which the time bits live.
	 */
	private Application application;

	/**
	 * Cached setting whether a missing assessable time counts as zero.
	 */
	private Boolean noAssessableTimeIsZero;

	/**
	 * Creates a new time tracking with the passed list of time bits. The list
	 * is used directly, not copied.
	 *
	 * @param timeBits
	 *            The time bits of the created tracker.
	 */
	public TimeTracking(Application application, List<Document> timeBits) {
		this.timeBits = timeBits;
		this.application = application;
	}

	/**
	 * Creates a new tracker for the passed time bits.
	 *
	 * @param timeBits
	 *            The time bits to add to the tracker. They are copied into a
	 *            new list.
	 */
	public TimeTracking(CollectionDocument timeBits) {
		this(timeBits.getApplication(), new ArrayList<Document>(timeBits
				.toList()));
	}

	/**
	 * Creates a new, empty timetracking.
	 */
	private TimeTracking(Application application) {
		this(application, new ArrayList<Document>());
	}

	/**
	 * Adds a new time bit to the bottle.
	 *
	 * @param timeBit
	 *            the bit to add.
	 */
	private void addTimeBit(Document timeBit) {
		timeBits.add(timeBit);
	}

	/**
	 * Gets a time bit at a given position. If the index is beyond the last
	 * time bit, the null value is returned.
	 *
	 * @param index
	 *            the time bit index (0-based).
	 * @return
	 *         the time bit or null.
	 */
	public Document getTimeBit(int index) {
		Document timeBit = null;

		if (timeBits != null && index < timeBits.size()) {
			timeBit = timeBits.get(index);
		}

		return timeBit;
	}

	/**
	 * Gets the job id of the first time bit. As a group the tracking must have
	 * all the same job id.
	 *
	 * @return
	 *         the job id of the timetracking.
	 */
	@Override
	public String getJobId() {
		if (timeBits.size() > 0) {
			try {
				return Links.getFirstKey(application, timeBits.get(0)
						.documentLinkValue("Job"));
			}
			catch (DataNotFoundException ex) {
				return null;
			}
		}

		return null;
	}

	private boolean noAssessableTimeIsZero() {
		if (noAssessableTimeIsZero == null) {
			noAssessableTimeIsZero = ProjectileDefault.getInstance()
					.getNoAssessableTimeIsZero();
		}

		return noAssessableTimeIsZero;
	}

	/**
	 * Gets the number of time periods in this timetracking.
	 *
	 * @return
	 *         the number of time bits.
	 */
	@Override
	public int getPeriodCount() {
		return timeBits.size();
	}

	/**
	 * Gets a time period with a given index.
	 *
	 * @param index
	 *            a 0-based value representing a time period number.
	 * @return
	 *         the requested time period.
	 */
	public TimePeriod getPeriod(int index) {
		Document timeBit = timeBits.get(index);
		DateTime date = timeBit.dateValue("Date");
		String startString = timeBit.stringValue("Start");
		DateTime start = null;

		if (J.notEmpty(startString)) {
			start = new DateTime(date);
			// "Start" and "End" are read as "HHMM": the first two characters give the hour and the
			// rest give the minutes. For example, "0830" becomes 08:30 on the time bit's date. A
			// value shorter than two characters, or one that is not numeric, throws here.
			start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startString
					.substring(0, 2)));
			start.set(Calendar.MINUTE, Integer
					.parseInt(startString.substring(2)));
		}

		String endString = timeBit.stringValue("End");
		DateTime end = null;

		if (J.notEmpty(endString)) {
			end = new DateTime(date);
			end.set(Calendar.HOUR_OF_DAY, Integer
					.parseInt(endString.substring(0, 2)));
			end.set(Calendar.MINUTE, Integer.parseInt(endString.substring(2)));
		}

		// A full period needs both a start and an end. If either one is missing, the bit is
		// treated as a duration and anchored at the start of the day with zero length.
		if (start != null && end != null) {
			return new TimePeriod(start, end);
		}
		else {
			start = new DateTime(date);
			start.setMidnight(false);
			end = new DateTime(start);

			TimePeriod period = new TimePeriod(start, end);
			// The length of such a period comes only from "Time". A one-sided "Start" or "End" is
			// dropped, not kept.
			period.setTimeInHours(timeBit.doubleValue("Time"));
			return period;
		}
	}

	/**
	 * Checks whether a given period has neither a start nor an end time, i.e.
	 * specifies only a duration.
	 *
	 * @param periodIndex
	 *            the time period to check.
	 * @return
	 *         <code>true</code> if the period has just durations (hours).
	 */
	public boolean isHoursOnly(int periodIndex) {
		Document timeBit = timeBits.get(periodIndex);
		return J.isEmpty(timeBit.stringValue("Start"))
				&& J.isEmpty(timeBit.stringValue("End"));
	}

	/**
	 * Gets the time of a time bit.
	 *
	 * @param periodIndex
	 *            the index of the time period whose time to return.
	 * @return
	 *         a double time in hours.
	 */
	public double getPeriodTime(int periodIndex) {
		return getTimeBit(periodIndex).doubleValue("Time");
	}

	/**
	 * Gets the date of the time tracking.
	 */
	public DateTime getDate() {
		return getTimeBit(0).dateTimeValue("Date");
	}

	/**
	 * Gets a time period with a given index expanded to a dependent time
	 * period.
	 *
	 * @param index
	 *            a 0-based index of the period to return.
	 *
	 * @return
	 *         the requested dependent time period.
	 */
	@Override
	public DependentTimePeriod getDependentPeriod(int index) {
		Document timeBit = timeBits.get(index);
		DependentTimePeriod period = null;
		String jobName = null;

		try {
			jobName = Links.getFirstKey(application, timeBit
					.documentLinkValue("Job"));
		}
		catch (DataNotFoundException ex) {
			application.log(ex);
		}

		DateTime date = timeBit.dateValue("Date");
		DateTime start = TimeBitUtils
				.getTime(date, timeBit.stringValue("Start"));
		DateTime end = TimeBitUtils.getTime(date, timeBit.stringValue("End"));

		Double time = null;

		// Start and end times take precedence over "Time". The stored duration is passed on only
		// when both are absent, so the period's hours come from either the clock times or the
		// stored time, never from both.
		if (start == null && end == null) {
			time = timeBit.doubleValue("Time");
		}

		// The constructor arguments are positional. The null and zero slots are values this class
		// does not keep per time bit, so check the DependentTimePeriod constructor before
		// reordering anything.
		period = new DependentTimePeriod(date, start, end, time, TTType.JOB,
				jobName, getNote(index), getInternalNote(index), null, null,
				getCustomer(index), getOccupation(index), getLocation(index),
				getContract(index), getCostUnit(index), getTicket(index),
				getNetworkSection(index), getTravelType(index),
				getTravelResource(index), getClearance(index),
				getKilometers(index), null, getPlanPercent(index), (byte) 0,
				null, null, getChecked(index), getDiamantExportState(index));

		period.setAssessableTime(timeBit.getValue("AssessableTime"));
		period.setNormalizedTime(timeBit.getValue("NormalizedTime"));

		// When no industrial time is stored, it defaults to the period's own hours, so callers
		// never see it as unset.
		if (timeBit.getValue("IndustrialTime").isNull()) {
			period.setIndustrialHours(period.getHours());
		}
		else {
			period.setIndustrialHours(timeBit.doubleValue("IndustrialTime"));
		}

		period.setInvoice(getInvoice(index));
		period.setInvoiceLine(getInvoiceLine(index));
		period.setBilled(getBilled(index));

		// A running bit is reopened on the period. Callers use isOpen() on the result to find and
		// close it.
		if (timeBit.booleanValue("Running")) {
			period.open();
		}

		if (timeBit.hasValue("ToBeBilled")) {
			period.setToBeBilled(timeBit.booleanValue("ToBeBilled"));
		}

		if (timeBit.hasValue("ITSMRecord")) {
			period.setITSMRecord(timeBit.getValue("ITSMRecord"));
		}

		if (timeBit.hasValue("ConfirmationLine")) {
			period.setConfirmationLine(timeBit
					.documentLinkValue("ConfirmationLine"));
		}

		return period;
	}

	/**
	 * Gets the assessable time of a time period of the timetracking.
	 *
	 * @param index
	 *            The index of the period to fetch the time from.
	 * @return
	 *         The assessable time. This is a value expressed in hours.
	 */
	@Override
	public double getAssessableTime(int index) {
		return TimeBitUtils.getAssessableTime(getTimeBit(index),
				noAssessableTimeIsZero());
	}

	/**
	 * Gets the sum of all assessable times.
	 *
	 * @return
	 *         the sum of all assessable times. The value is expressed in hours.
	 */
	public double getAssessableTime() {
		double time = 0.0d;

		for (int i = 0; i < getPeriodCount(); i++) {
			time += getAssessableTime(i);
		}

		return time;
	}

	/**
	 * Gets the customer of a given time bit.
	 *
	 * @param index
	 *            the time bit index.
	 * @return
	 *         the customer id link.
	 */
	@Override
	public DocumentLink getCustomer(int index) {
		return getTimeBit(index).documentLinkValue("Customer");
	}

	/**
	 * Gets the occupation of a given time bit.
	 *
	 * @param index
	 *            the time bit index.
	 * @return
	 *         the occupation id link.
	 */
	@Override
	public DocumentLink getOccupation(int index) {
		return getTimeBit(index).documentLinkValue("Occupation");
	}

	/**
	 * Returns the working place of the time tracking, stored in the time bit
	 * as "Location" string.
	 *
	 * @param index
	 *            the index of the time bit to fetch the location from.
	 *
	 * @return
	 *         the working location.
	 */
	@Override
	public String getLocation(int index) {
		return getTimeBit(index).stringValue("Location");
	}

	/**
	 * Gets the contract link from a time tracking.
	 *
	 * @param index
	 *            the time bit index.
	 *
	 * @return
	 *         the requested contract document link if any.
	 */
	@Override
	public DocumentLink getContract(int index) {
		Document timeBit = getTimeBit(index);

		if (timeBit.hasValue("Contract")) {
			return timeBit.documentLinkValue("Contract");
		}
		else {
			return null;
		}
	}

	@Override
	public DocumentLink getCostUnit(int index) {
		Document timeBit = getTimeBit(index);

		if (timeBit.hasValue("CostUnit")) {
			return timeBit.documentLinkValue("CostUnit");
		}
		else {
			return null;
		}
	}

	/**
	 * Gets the ticket assigned to the time tracking for a given time bit.
	 *
	 * @param index
	 *            the time bit index to fetch ticket from.
	 * @return
	 *         the ticket id assigned to the time tracking or null.
	 */
	@Override
	public DocumentLink getTicket(int index) {
		return getTimeBit(index).documentLinkValue("Ticket");
	}

	/**
	 * @return the exportstate of the timebit, if any
	 */
	public String getDiamantExportState(int index) {
		Document timeBit = getTimeBit(index);

		// A field that is absent and a field that is present but empty are told apart here. Only a
		// present field is read.
		if (timeBit.hasValue("DiamantExportState")) {
			return timeBit.stringValue("DiamantExportState");
		}
		else {
			return null;
		}
	}

	@Override
	public String getNetworkSection(int index) {
		Document timeBit = getTimeBit(index);

		if (timeBit.hasValue("NetworkSection")) {
			return timeBit.stringValue("NetworkSection");
		}
		else {
			return null;
		}
	}

	/**
	 * Gets the travel type of a time bit, if any.
	 *
	 * @param index the time bit index.
	 * @return the travel type.
	 */
	@Override
	public String getTravelType(int index) {
		// This getter and the ones below read the list directly. An index past the end throws
		// instead of giving null, as getTimeBit does.
		Document timeBit = timeBits.get(index);

		if ((timeBit != null) && timeBit.hasValue("TravelType")) {
			return timeBit.stringValue("TravelType");
		}
		else {
			return null;
		}
	}

	/**
	 * Gets the travel resource of a time bit, if any.
	 *
	 * @param index the time bit index.
	 *
	 * @return the travel resource.
	 */
	@Override
	public String getTravelResource(int index) {
		Document timeBit = timeBits.get(index);

		if ((timeBit != null) && timeBit.hasValue("TravelResource")) {
			return timeBit.stringValue("TravelResource");
		}
		else {
			return null;
		}
	}

	@Override
	public String getClearance(int index) {
		Document timeBit = timeBits.get(index);

		if ((timeBit != null) && timeBit.hasValue("Clearance")) {
			return timeBit.stringValue("Clearance");
		}
		else {
			return null;
		}
	}

	@Override
	public Integer getKilometers(int index) {
		Document timeBit = timeBits.get(index);

		if ((timeBit != null) && timeBit.hasValue("Kilometers")) {
			Value value = timeBit.getValue("Kilometers");

			// The field can exist but hold null. That case gives null, not 0.
			return value.isNull() ? null : value.intValue();
		}
		else {
			return null;
		}
	}

	/**
	 * Checks whether the bottle contains a running period or not.
	 *
	 * @return
	 *         <code>true</code> if and only if there is a running period in the
	 *         bottle.
	 */
	public boolean isRunning() {
		return getRunning() != -1;
	}

	/**
	 * Gets the index of the running time bit.
	 *
	 * @return
	 *         the index of the running time bit. If there is none, -1 is
	 *         returned.
	 */
	public int getRunning() {
		// Returns the first running bit only. If several bits are marked running, the later ones
		// are not reported.
		for (int i = 0; i < timeBits.size(); i++) {
			if (timeBits.get(i).booleanValue("Running")) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gets the notes from all time bits of the timetracking
	 *
	 * @return A string representation of all the notes or an empty one if no
	 *         notes are there.
	 */
	public String getNote() {
		StringBuffer result = new StringBuffer();

		// we gather all notes from each period
		for (int i = 0; i < getPeriodCount(); i++) {
			// Separators are added per period even for empty notes. With three periods and notes
			// only on the first and third, the result is "a\n\nc". With no periods, the result is
			// the empty string.
			if (i > 0) {
				result.append('\n');
			}

			String note = getNote(i);

			if (note != null) {
				result.append(note);
			}
		}

		return result.toString();
	}

	/**
	 * Gets note of a timebit.
	 *
	 * @param index
	 *            the index of the time bit to fetch the note from.
	 * @return
	 *         the contained note.
	 */
	@Override
	public String getNote(int index) {
		return getTimeBit(index).stringValue("Note");
	}

	/**
	 * Gets internal notes from all time bits of the timetracking.
	 *
	 * @return A string representation of all the internal notes as one string
	 *         or an empty one if no internal notes are there.
	 */
	public String getInternalNote() {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < getPeriodCount(); i++) {
			if (i > 0) {
				result.append('\n');
			}

			String internalNote = getInternalNote(i);

			if (internalNote != null) {
				result.append(internalNote);
			}
		}

		return result.toString();
	}

	/**
	 * Gets internal note of a timebit.
	 *
	 * @param index
	 *            the index of the time bit to fetch the internal note from.
	 * @return
	 *         the contained internal note.
	 */
	@Override
	public String getInternalNote(int index) {
		return getTimeBit(index).stringValue("InternalNote");
	}

	/**
	 * Gets the job document the timetracking belongs to.
	 *
	 * @return
	 *         the requested job as a document or null.
	 */
	public Document getJob() {
		Document job = null;
		DocumentLink jobLink = null;

		// should all come from the same job
		jobLink = getTimeBit(0).documentLinkValue("Job");
		// Access checks are switched off on the link, so the load below cannot fail on rights.
		// That is why the AccessException branch does nothing.
		jobLink.setAccessControl(false);

		try {
			job = getApplication().getDocument(jobLink);
		}
		catch (AccessException ex) {
			// cannot occur since access is explicitely turned off
		}
		catch (DataNotFoundException ex) {
			getApplication().log(ex);
		}

		return job;
	}

	/**
	 * Returns whether the timebit has been checked.
	 *
	 * @param index
	 *            index of the time bit to query request.
	 */
	@Override
	public boolean getChecked(int index) {
		return getTimeBit(index).booleanValue("Checked");
	}

	/**
	 * Sets whether the time bit is checked state.
	 */
	public static void setChecked(Document timeBit, int index, boolean checked)
			throws AccessException, DatastoreException, ApplicationException {
		if (timeBit == null) {
			return;
		}

		timeBit.setValue("Checked", checked);
		timeBit.save(true);
	}

	/**
	 * Gets the employee document the timetracking belongs to.
	 *
	 * @return
	 *         the requested employee as a document or null.
	 */
	public Document getEmployee() {
		Document employee = null;

		try {
			employee = getJob().followLink("Employee", false);
		}
		catch (AccessException ex) {
			// can't occur since we turn off access check
		}
		catch (DataNotFoundException ex) {
			getApplication().log(ex);
		}

		return employee;
	}

	/**
	 * Gets the employee of a time tracking, using a map to cache employee
	 * documents so that they don't have to be loaded over and over again from
	 * the data base. If a new employee is loaded it is also stored in the
	 * cache under the job link as key.
	 *
	 * @param timeTracking
	 *            The time tracking of which the employee shall be retrieved.
	 * @param cache
	 *            A map used to query for the employee of the job. If the
	 *            queried object is not yet in the cache, it is loaded from the
	 *            data store.
	 * @return
	 *         the employee document or null.
	 * @see #getProject(TimeTracking,Map)
	 */
	public static Document getEmployee(TimeTracking timeTracking, Map<DocumentLink, Document> cache) {
		Document employeeDoc = null;
		DocumentLink jobLink = timeTracking.getTimeBit(0).documentLinkValue("Job");
		Application application = timeTracking.getApplication();

		// Only a cached non-null employee short-circuits. A key that is present with a null value
		// still causes a reload.
		if ((jobLink != null) && (cache != null) && cache.containsKey(jobLink)) {
			employeeDoc = cache.get(jobLink);
		}

		if (employeeDoc != null) {
			return employeeDoc;
		}

		// This runs even when jobLink is null and nothing was cached, so a first bit without a job
		// throws here. The Document overload returns null in that case instead.
		jobLink.setAccessControl(false);

		Document jobDoc = null;

		try {
			jobDoc = application.getDocument(jobLink);
		}
		catch (AccessException ex) {
			// can't occur since we turn off access check
		}
		catch (DataNotFoundException ex) {
			application.log(ex);
		}

		// A job without an employee gives null, and nothing is cached, so later calls query the
		// job again.
		if ((jobDoc != null) && !jobDoc.getValue("Employee").isNull()) {
			DocumentLink empLink = jobDoc.documentLinkValue("Employee");
			empLink.setAccessControl(false);

			try {
				employeeDoc = application.getDocument(empLink);
			}
			catch (AccessException ex) {
				// can't occur since we turn off access check
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}

			if (employeeDoc != null && cache != null) {
				// The cache is keyed by the job link, not the employee link. A map shared with
				// getProject would mix employees and projects under the same keys.
				cache.put(jobLink, employeeDoc);
			}
		}

		return employeeDoc;
	}

	/**
	 * Gets the employee of a time bit document, using a map to cache employee
	 * documents so that they don't have to be loaded over and over again from
	 * the data base. If a new employee is loaded it is also stored in the
	 * cache under the job link as key.
	 *
	 * @param timeTracking
	 *            The time bit of which the employee shall be retrieved.
	 * @param cache
	 *            A map used to query for the employee of the job. If the
	 *            queried object is not yet in the cache, it is loaded from the
	 *            data store.
	 * @return
	 *         the employee document or null.
	 * @see #getProject(Document,Map)
	 */
	public static Document getEmployee(Document timeTracking,
			Map<DocumentLink, Document> cache) {
		Document employeeDoc = null;

		if (timeTracking == null) {
			return employeeDoc;
		}

		Application application = timeTracking.getApplication();
		DocumentLink jobLink = null;

		if (!timeTracking.getValue("Job").isNull()) {
			jobLink = timeTracking.documentLinkValue("Job");
		}

		if ((jobLink != null) && (cache != null) && cache.containsKey(jobLink)) {
			employeeDoc = cache.get(jobLink);
		}

		if (employeeDoc != null) {
			return employeeDoc;
		}

		// A time bit without a job returns null without touching the data store.
		if (jobLink == null) {
			return employeeDoc;
		}

		jobLink.setAccessControl(false);

		Document jobDoc = null;

		try {
			jobDoc = application.getDocument(jobLink);
		}
		catch (AccessException ex) {
			// can't occur since we turn off access check
		}
		catch (DataNotFoundException ex) {
			application.log(ex);
		}

		if ((jobDoc != null) && !jobDoc.getValue("Employee").isNull()) {
			DocumentLink empLink = jobDoc.documentLinkValue("Employee");
			empLink.setAccessControl(false);

			try {
				employeeDoc = application.getDocument(empLink);
			}
			catch (AccessException ex) {
				// can't occur since we turn off access check
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}

			if (employeeDoc != null && cache != null) {
				cache.put(jobLink, employeeDoc);
			}
		}

		return employeeDoc;
	}

	/**
	 * Gets the project of a time tracking, using a map to cache project
	 * documents so that they don't have to be loaded over and over again from
	 * the data base. If a new project is loaded it is also stored in the
	 * cache under the job link as key.
	 *
	 * @param timeTracking
	 *            The time tracking of which the project shall be retrieved.
	 * @param cache
	 *            A map used to query for the project of the job. If the
	 *            queried object is not yet in the cache, it is loaded from the
	 *            data store.
	 * @return
	 *         the project document or null.
	 * @see #getEmployee(TimeTracking,Map)
	 */
	public static Document getProject(TimeTracking timeTracking, Map<DocumentLink, Document> cache) {
		Document projectDoc = null;
		Application application = timeTracking.getApplication();
		DocumentLink jobLink = timeTracking.getTimeBit(0).documentLinkValue("Job");

		if ((jobLink != null) && (cache != null) && cache.containsKey(jobLink)) {
			projectDoc = cache.get(jobLink);
		}

		if (projectDoc != null) {
			return projectDoc;
		}

		jobLink.setAccessControl(false);

		Document jobDoc = null;

		try {
			jobDoc = application.getDocument(jobLink);
		}
		catch (AccessException ex) {
			// can't occur since we turn off access check
		}
		catch (DataNotFoundException ex) {
			application.log(ex);
		}

		if ((jobDoc != null) && !jobDoc.getValue("Project").isNull()) {
			DocumentLink projectLink = jobDoc.documentLinkValue("Project");
			projectLink.setAccessControl(false);

			try {
				projectDoc = application.getDocument(projectLink);
			}
			catch (AccessException ex) {
				// can't occur since we turn off access check
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}
			if (projectDoc != null && cache != null) {
				// The cache is keyed by the job link. Do not pass a map that getEmployee also
				// fills, or the two kinds of documents collide.
				cache.put(jobLink, projectDoc);
			}
		}

		return projectDoc;
	}

	/**
	 * Gets the project of a time bit document, using a map to cache project
	 * documents so that they don't have to be loaded over and over again from
	 * the data base. If a new project is loaded it is also stored in the
	 * cache under the job link as key.
	 *
	 * @param timeBit
	 *            The time bit containing the project to look for
	 * @param cache
	 *            A map used to query for the project of the job. If the
	 *            queried object is not yet in the cache, it is loaded from the
	 *            data store.
	 * @return
	 *         the project document or null.
	 * @see #getEmployee(TimeTracking,Map)
	 * @see #getProject(TimeTracking, Map)
	 */
	public static Document getProject(Document timeBit,
			Map<DocumentLink, Document> cache) {
		Document projectDoc = null;

		if (timeBit == null) {
			return projectDoc;
		}

		Application application = timeBit.getApplication();
		DocumentLink jobLink = null;

		if (!timeBit.getValue("Job").isNull()) {
			jobLink = timeBit.documentLinkValue("Job");
		}

		if ((jobLink != null) && (cache != null) && cache.containsKey(jobLink)) {
			projectDoc = cache.get(jobLink);
		}

		if (projectDoc != null) {
			return projectDoc;
		}

		if (jobLink == null) {
			return projectDoc;
		}

		jobLink.setAccessControl(false);

		Document jobDoc = null;

		try {
			jobDoc = application.getDocument(jobLink);
		}
		catch (AccessException ex) {
			// can't occur since we turn off access check
		}
		catch (DataNotFoundException ex) {
			application.log(ex);
		}

		if ((jobDoc != null) && !jobDoc.getValue("Project").isNull()) {
			DocumentLink projectLink = jobDoc.documentLinkValue("Project");
			projectLink.setAccessControl(false);

			try {
				projectDoc = application.getDocument(projectLink);
			}
			catch (AccessException ex) {
				// can't occur since we turn off access check
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}

			if (projectDoc != null && cache != null) {
				cache.put(jobLink, projectDoc);
			}
		}

		return projectDoc;
	}

	/**
	 * Gets the id of a job document of the passed time tracking.
	 *
	 * @param timeBit
	 *            the time bit to get the job id from.
	 * @return
	 *         the requested job id or null.
	 */
	public static String getJobId(Document timeBit) throws DataNotFoundException {
		return Links.getFirstKey(timeBit.getApplication(), timeBit.documentLinkValue("Job"));
	}

	/**
	 * Parses a string containing time periods (e.g.
	 * &quot;08:00&ndash;15:30&quot;) or just hours in a list separated by
	 * semicolons or commas. If an error occurs, an empty list is returned and
	 * a warning is logged.
	 *
	 * @param text
	 *            the text to parse.
	 * @param date
	 *            the date that the text is about (in order to be able to create
	 *            absolute times.
	 * @return
	 *         a list of periods and times. Periods are instances of
	 *         <code>TimePeriod</code>, times are <code>Double</code>
	 *         instances.
	 */
	public static List<Object> parse(String text, DateTime date) {
		List<Object> periods = new ArrayList<Object>();

		try {
			if (text != null) {
				StringTokenizer tokenizer = new StringTokenizer(text.trim(),
						";,");

				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken().trim();

					// Any token containing a hyphen is taken as a period. Everything else must
					// parse as a plain number of hours, for example "08:00-12:00;1.5" gives one
					// TimePeriod and the Double 1.5.
					if (token.indexOf("-") != -1) {
						TimePeriod period = TimePeriod.parse(token, date);

						// A period that TimePeriod.parse rejects by returning null is skipped
						// silently. It does not fail the whole text.
						if (period != null) {
							periods.add(period);
						}
					}
					else {
						// A non-numeric token throws. The catch below then discards every entry
						// parsed so far, so one bad token empties the result.
						Double time = new Double(token);
						periods.add(time);
					}
				}
			}

			return periods;
		}
		catch (Exception ex) {
			Server
					.getServer()
					.log(
							new ApplicationException(
									ex,
									new LocalizedString("Error",
											"Warning: could not parse \""
													+ text
													+ "\": times ignored")));

			return new ArrayList<Object>();
		}
	}

	/**
	 * Closes running time bits of the job on that day and sets / creates an
	 * estimation.
	 */
	public static void setState(Application application,
			DocumentLink jobLink, DateTime date, Value state) {
		/** * next, we look for running time bits of that day *** */
		Query q = new Query();
		// The query loads every matching bit for the given job and day, with access control off,
		// so bits of all users are seen.
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setAccessControl(false);
		q.setDocumentType(DocumentType.TIME_BIT);
		q.add(Query.exp("Job", "=", new Value(jobLink)));
		q.add(Query.exp("Date", "=", new Value(date)));

		CollectionDocument timeBits = application.performQuery(q);

		if (timeBits.getDocumentCount() > 0) {
			Collection<TimeTracking> timeTrackings = getTimeTrackings(timeBits);

			// Running bits are closed only when the bits of that day form exactly one tracking.
			// Since job and date are both fixed by the query, this holds whenever any bits exist.
			if (timeTrackings.size() == 1) {
				TimeTracking timeTracking = timeTrackings
						.iterator().next();

				for (int i = 0; i < timeTracking.getPeriodCount(); i++) {
					DependentTimePeriod period = timeTracking
							.getDependentPeriod(i);

					if (period.isOpen()) {
						// The period is closed at the current time, and the bit is then replaced:
						// the old one is deleted and a new one is built from the closed period.
						// The change log gets both the old and the new bit.
						period.close(application.now());

						try {
							Document oldTimeBit = timeTracking.getTimeBit(i);
							// The new bit is saved before the old one is deleted. If saving fails,
							// the error is logged and the running bit is kept.
							Document newTimeBit = period.createTimeBit(
									application, jobLink);
							newTimeBit.save(true);

							application.getDefaultDatastore().delete(oldTimeBit,
									"Shredder");

							TimeBitUtils.logTimeBitChange(application,
									oldTimeBit, newTimeBit,
									"TimeTracking.setState");
						}
						catch (DataNotFoundException ex) {
						}
						catch (DatastoreException ex) {
							application.log(ex);
						}
						catch (ApplicationException ex) {

							application.log(ex);
						}
					}
				}
			}
		}

		// The estimation is looked up or created regardless of what happened to the bits. A newly
		// created one is saved only when state is given.
		Document estimation = getEstimation(application, date, jobLink);

		if (estimation == null) {
			estimation = application.createDocument(DocumentType.ESTIMATION);
			estimation.setValue("Date", date);
			estimation.setValue("Job", new Value(jobLink));
		}

		if (state != null) {
			estimation.setValue("State", state);

			// set the TimeToCompletion to 0 if the state is 100%
			if (state.doubleValue() >= 100) {
				estimation.setValue("TimeToCompletion", new Value(0.0));
			}

			try {
				estimation.save(true);
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
			catch (ApplicationException ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * Creates all access rights for all time bits by finding their jobs and
	 * their projects.
	 *
	 * @param projectile
	 *            a projectile configuration.
	 */
	public static void createRights(Projectile projectile) {
		final Application application = projectile.getApplication();
		/** * first, we load all jobs *** */
		Query query = new Query();
		query.setAccessControl(false);
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.setDocumentType("Job");

		CollectionDocument allJobs = application.performQuery(query);

		final Map<String, Document> jobs = new HashMap<String, Document>();

		for (int i = 0; i < allJobs.getDocumentCount(); i++) {
			// Jobs are indexed by their "Job" string value. Time bits are matched by that same
			// value below, so a bit whose job is not in the map gets null here and fails inside
			// createRights.
			jobs.put(allJobs.getDocument(i).stringValue("Job"), allJobs
					.getDocument(i));
		}

		// The collection is released before the full scan of time bits so it does not stay in
		// memory during the long query.
		allJobs = null; // don't need it any longer

		/** * then, we load all time tracking documents *** */
		query.setDocumentType(DocumentType.TIME_BIT);

		application.getCurrentDatastore().query(query,
				new QueryResultIterator(application, query) {
					public boolean iterateImpl(Document document) {
						try {
							TimeTracking.createRights(document, jobs
									.get(document.stringValue("Job")), true);
						}
						catch (Exception ex) {
							document.getApplication().log(ex);
						}

						// Returning true keeps the iteration going after a failed bit, so one bad
						// bit does not stop the rest.
						return true;
					}
				});
	}

	/**
	 * Creates rights for time bits belonging to a given job. Searches the
	 * associated project if it exists, otherwise it takes the rights of the
	 * job.
	 *
	 * @param job
	 *            The job to look for.
	 */
	public static void createRights(final Document job, final boolean save)
			throws DatastoreException, ApplicationException {
		// Groups and owner are looked up once per job and shared by every bit, instead of once for
		// each bit.
		final Integer[] access = findAccessGroups(job);
		final Integer owner = findOwner(job);

		/** * then, we load all time bits of the job *** */
		Application application = job.getApplication();
		Query query = Query.create(false, DocumentType.TIME_BIT);
		query.setSpecialProperty("SQL_LoadAll", new Value(true));
		query.add(Query.exp("Job", "=", new Value(job
				.createDocumentLink())));

		application.getCurrentDatastore().query(query, new QueryIterator() {
			@Override
			public boolean iterate(Document document, boolean useAccessControl) {
				try {
					TimeTracking.createRights(document, job, access, owner,
							save);
				}
				catch (Exception ex) {
					// swallow the exception
				}

				return true;
			}
		});
	}

	/**
	 * Creates the rights for a given time bit using the job as its parent
	 * document. This avoids the tedious job of identifying the job to pick the
	 * rights from - we simply pass it!
	 *
	 * @param timeTracking
	 *            the time bit of interest.
	 * @param job
	 *            the job to take project and customer rights from.
	 * @param save
	 *            set whether to save the time bit.
	 */
	public static void createRights(Document timeTracking, Document job,
			boolean save) throws DatastoreException, ApplicationException {
		TimeTracking.createRights(timeTracking, job, null, null, save);
	}

	/**
	 * Creates the rights for a given time bit using the job as its parent
	 * document. This avoids the tedious job of identifying the job to pick the
	 * rights from - we simply pass it!
	 *
	 * @param timeTracking
	 *            the time bit of interest.
	 * @param job
	 *            the job to take project and customer rights from.
	 * @param access
	 *            an array with 2 elements or null. First the relatives group,
	 *            second the friends group.
	 * @param owner
	 *            an integer owner id for the entity to set as exclusive owner
	 *            or null.
	 * @param save
	 *            if set, the time bit is saved with any new rights
	 */
	public static void createRights(Document timeTracking, Document job,
			Integer[] access, Integer owner, boolean save)
			throws DatastoreException, ApplicationException {
		Application application = timeTracking.getApplication();

		// A null access or owner is looked up from the job. The three-argument overload always
		// relies on this.
		if (access == null) {
			access = findAccessGroups(job);
		}

		if (owner == null) {
			owner = findOwner(job);
		}

		IndividualAccessRights accessRights = AccessManager.getRights(timeTracking, true);
		boolean changes = false;

		// Each right is written only when it differs, and the bit is saved only if something
		// changed. This avoids needless writes on repeated runs.
		if (!accessRights.getRelatives().equals(access[0])) {
			accessRights.setRelatives(access[0]);
			changes = true;
		}

		if (!accessRights.getFriends().equals(access[1])) {
			accessRights.setFriends(access[1]);
			changes = true;
		}

		// Owner is the employee of the job, so a bit's owner follows its job and not whoever
		// created the bit.
		if (!accessRights.getOwner().equals(owner)) {
			accessRights.setOwner(owner);
			changes = true;
		}

		if (changes && save) {
			try {
				timeTracking.save(true);
			}
			catch (ApplicationException ex) {

				application.log(ex);
			}
		}
	}

	/**
	 * Gives the groups a given job. This might be the projects groups, if there
	 * is a project link &ndash; if there is no project link, the groups of that
	 * job are returned.
	 */
	private static Integer[] findAccessGroups(Document job) throws DatastoreException, ApplicationException {
		Application application = job.getApplication();
		String clientId = job.getClientId();
		AccessManager accessManager = application.getAccessManager();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Integer[] access = null;

		// A linked project takes precedence. Its manager and team groups are made sure to exist
		// first, then the access IDs come from the project data. Without a project, they come from
		// the job itself.
		if (job.documentLinkValue("Project") != null) {
			Project project = new Job(job).getProject();
			AccessUtils.assureGroup(accessManager, clientId, project.getProjectManagerGroupName());
			AccessUtils.assureGroup(accessManager, clientId, project.getProjectTeamGroupName());
			access = projectile.getAccessIDs(project.getBobData());
		}
		else {
			access = projectile.getAccessIDs(job);
		}
		return access;
	}

	private static Integer findOwner(Document job) throws DataNotFoundException {
		Application application = job.getApplication();
		String clientId = job.getClientId();
		AccessManager accessManager = application.getAccessManager();
		DocumentLink employee = job.documentLinkValue("Employee");
		// The employee's first key is used as the user name. A job without an employee, or one
		// with no matching user, fails here.
		User user = accessManager.getUserByName(clientId, Links
				.getFirstKey(application, employee));
		return user.getId();
	}

	/**
	 * Gets the normalized time of a time period of the timetracking.
	 *
	 * @param index
	 *            The index of the period to fetch the time from.
	 * @return
	 *         The normalized time. This is a value expressed in hours.
	 */
	@Override
	public double getNormalizedTime(int index) {
		Document timeBit = getTimeBit(index);

		return timeBit.doubleValue("NormalizedTime");
	}

	/**
	 * Gets the sum of all normalized times.
	 *
	 * @return
	 *         the sum of all normalized times. The value is expressed in hours.
	 */
	public double getNormalizedTime() {
		double time = 0.0d;

		for (int i = 0; i < getPeriodCount(); i++) {
			time += getNormalizedTime(i);
		}

		return time;
	}

	/**
	 * Gets the sum of all times.
	 *
	 * @return
	 *         the sum of all times. The value is expressed in hours.
	 */
	public double getTime() {
		double timeSum = 0.0d;

		for (int i = 0; i < getPeriodCount(); i++) {
			Document timeBit = getTimeBit(i);

			if (timeBit != null && !timeBit.getValue("Time").isNull()) {
				timeSum = timeSum + timeBit.doubleValue("Time");
			}
		}

		return timeSum;
	}

	/**
	 * Gets the start and end times of all periods as a comma separated,
	 * human readable string, e.g. 10:30-18:30.
	 *
	 * @return
	 *         the time periods as a String.
	 */
	public String getTimes() {
		String times = "";

		for (int i = 0; i < getPeriodCount(); i++) {
			Document period = getTimeBit(i);

			if (i > 0) {
				times = times + ",";
			}

			String start = period.stringValue("Start");
			String end = period.stringValue("End");

			// Only bits that have both a start and an end add times, but the comma is added for
			// every bit. For example, a duration-only bit between two periods gives
			// "08:00-12:00,,13:00-17:00".
			if (J.notEmpty(start) && J.notEmpty(end)) {
				times = times + start.substring(0, 2) + ":"
						+ start.substring(2) + "-" + end.substring(0, 2) + ":"
						+ end.substring(2);
			}
		}

		return times;
	}

	/**
	 * Gets a normalized time value from a time tracking document. If the
	 * document has no normalized time, the time is returned instead.
	 *
	 * @param timeTracking
	 *            the time tracking document.
	 * @param normalizedTimeIndex
	 *            the index of the value to read.
	 *
	 * @return
	 *         the normalized time, or the time as fall back.
	 */
	public static double getNormalizedTime(Document timeTracking, int normalizedTimeIndex) {
		if (timeTracking.hasValue("NormalizedTime")) {
			// The value is read by column index, not by name. Only the hours before a colon are
			// kept, so "7:30" gives 7.0, not 7.5.
			String time = timeTracking.stringValue(normalizedTimeIndex);

			if (time != null) {
				if (time.indexOf(":") != -1) {
					time = time.substring(0, time.indexOf(":"));
				}

				return Value.create(time).doubleValue();
			}
			else {
				return timeTracking.doubleValue("Time"); // fall back to the time
			}
		}
		else {
			return timeTracking.doubleValue("Time"); // fall back to the time
		}
	}

	/**
	 * Gets the plan percentage from a time bit.
	 *
	 * @param index
	 *            the time bit index.
	 *
	 * @return
	 *         the plan percent if available, else null.
	 */
	@Override
	public Double getPlanPercent(int index) {
		Document timeBit = getTimeBit(index);

		// A field that is absent and a field holding null both give null, so callers can tell "no
		// plan" from 0.
		if (timeBit.hasValue("PlanPercent")) {
			if (timeBit.getValue("PlanPercent").isNull()) {
				return null;
			}
			else {
				return timeBit.doubleValue("PlanPercent");
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Gets the sum of all plan percentages.
	 *
	 * @return
	 *         the sum of all plan percentages or null if no period has set the
	 *         plan value.
	 */
	public Double getPlanPercent() {
		Double time = null;

		for (int i = 0; i < getPeriodCount(); i++) {
			Double part = getPlanPercent(i);

			if (part != null) {
				// The sum starts at null and becomes a number only when some period has a value.
				// Zero planned bits give null, not 0.0.
				if (time == null) {
					time = 0.0d;
				}

				time += part;
			}
		}

		return time;
	}

	/**
	 * Set an invoice for a given time bit.
	 *
	 * @param timeBit
	 *            the time bit to adjust.
	 * @param invoiceLink
	 *            a link to the invoice.
	 */
	public static void setInvoice(Document timeBit, int index, DocumentLink invoiceLink)
			throws AccessException, DatastoreException, ApplicationException {
		if (timeBit == null) {
			return;
		}

		timeBit.setValue("InvoiceHeader", invoiceLink);
		timeBit.save(true);
	}

	/**
	 * Set an occupation for a given time bit.
	 *
	 * @param timeBit
	 *            the time bit to adjust.
	 * @param occupationLink
	 *            a link to a given occupation.
	 */
	public static void setOccupation(Document timeBit, int index, DocumentLink occupationLink)
			throws AccessException, DatastoreException, ApplicationException {
		if (timeBit == null) {
			return;
		}

		timeBit.setValue("Occupation", occupationLink);
		timeBit.save(true);
	}

	/**
	 * Gets the invoice of a given time bit.
	 *
	 * @param index
	 *            the time bit index.
	 *
	 * @return
	 *         the invoice document link.
	 */
	@Override
	public DocumentLink getInvoice(int index) {
		return getTimeBit(index).documentLinkValue("InvoiceHeader");
	}

	/**
	 * Set an invoice line for a given time bit.
	 *
	 * @param timeBit
	 *            the time bit to adjust.
	 * @param invoiceLineLink
	 *            a link to a given invoice line.
	 */
	public static void setInvoiceLine(Document timeBit, int index, DocumentLink invoiceLineLink)
			throws AccessException, DatastoreException, ApplicationException {
		if (timeBit == null) {
			return;
		}

		timeBit.setValue("InvoiceLine", invoiceLineLink);
		timeBit.save(true);
	}

	/**
	 * Gets the invoice line of a given time bit.
	 *
	 * @param index
	 *            the index of the time bit to look for the invoice line.
	 *
	 * @return
	 *         the invoice line.
	 */
	@Override
	public DocumentLink getInvoiceLine(int index) {
		return getTimeBit(index).documentLinkValue("InvoiceLine");
	}

	/**
	 * Gets the billed state of a time bit.
	 *
	 * @param index
	 *            the index of the time bit.
	 */
	@Override
	public boolean getBilled(int index) {
		return getTimeBit(index).booleanValue("Billed");
	}

	/**
	 * Sets the billed state of a time bit.
	 *
	 * @param timeBit
	 *            the time bit to adjust.
	 */
	public static void setBilled(Document timeBit, int index, boolean billed)
			throws AccessException, DatastoreException, ApplicationException {
		if (timeBit == null) {
			return;
		}

		timeBit.setValue("Billed", billed);
		timeBit.save(true);
	}

	/**
	 * Extracts all time trackings from a passed collection by collecting all
	 * time bits with the same date / job combination.
	 *
	 * @param timeBits
	 *            the collection of time bits to extract time trackings from.
	 * @return
	 *         a collection of objects of type <code>TimeTracking</code>.
	 */
	public static Collection<TimeTracking> getTimeTrackings(CollectionDocument timeBits) {
		Application application = timeBits.getApplication();
		Map<String, TimeTracking> timeTrackings = new LinkedHashMap<String, TimeTracking>();

		for (Document timeBit : timeBits) {
			// Bits are grouped by date and job text. The LinkedHashMap keeps the trackings in the
			// order their first bit was seen.
			String key = timeBit.dateValue("Date") + " "
					+ timeBit.documentLinkValue("Job");
			TimeTracking timeTracking = timeTrackings.get(key);

			if (timeTracking == null) {
				timeTracking = new TimeTracking(application);
				timeTrackings.put(key, timeTracking);
			}

			timeTracking.addTimeBit(timeBit);
		}

		return timeTrackings.values();
	}

	/**
	 * Gets the application instance a time bit lives in. It gets the application
	 * from the time bit.
	 *
	 * @return
	 *         the application instance a time bit lives in.
	 */
	public Application getApplication() {
		if (application == null) {
			// This is lazily taken from the first bit. Constructors normally set the application,
			// but if it is null on an empty tracking, this throws.
			application = getTimeBit(0).getApplication();
		}

		return application;
	}

	/**
	 * Gets an estimation using the date and job as key.
	 *
	 * @param date
	 *            the date of the estimation to search for.
	 * @param jobLink
	 *            a link to the job to search for.
	 *
	 * @return
	 *         the estimation document or <code>null</code> if the estimation
	 *         hasn't been found.
	 */
	public static Document getEstimation(Application application,
			DateTime date, DocumentLink jobLink) {
		Document estimation = null;
		Query query = Query.create(false, "Estimation");
		SQLDatastore.loadAll(query);
		query.add(Query.exp("Date", "=", new Value(date)));
		query.add(Query.exp("Job", "=", new Value(jobLink)));

		CollectionDocument estimations = application.performQuery(query);

		// Only a unique match counts. If two estimations exist for the same date and job, the
		// result is null, and callers may then create a third.
		if (estimations.getDocumentCount() == 1) {
			estimation = estimations.get(0);
		}

		return estimation;
	}

	/**
	 * Creates, edites or removes an estimation. If <code>state</code> and
	 * <code>timeToCompletion</code> are <code>null</code> the estimation is removed.
	 *
	 * @param application
	 *            The application object to read and write the estimation
	 *            document.
	 * @param date
	 *            the estimation date.
	 * @param jobLink
	 *            the job link.
	 * @param state
	 *            the state or null.
	 * @param timeToCompletion
	 *            the time to completion in hours or null.
	 *
	 * @throws DatastoreException
	 *             if loading / saving the estimation from / to the store fails.
	 * @throws ApplicationException
	 *             if loading / saving the estimation from / to the store fails.
	 */
	public static void updateEstimation(Application application,
			DateTime date, DocumentLink jobLink, Value state, Value timeToCompletion)
			throws DatastoreException, ApplicationException {
		Document estimation = getEstimation(application, date, jobLink);

		// When both values are null, an existing estimation is removed. When both are null and
		// none exists, nothing happens.
		if ((estimation != null) && J.isNull(state)
				&& J.isNull(timeToCompletion)) {
			try {
				estimation.delete(true, true, null);
			}
			catch (AccessException e) {
				// nothing to perform
			}
		}
		else {
			if ((estimation == null)
					&& (J.notNull(state) || J.notNull(timeToCompletion))) {
				estimation = application.createDocument("Estimation");
				estimation.setValue("Date", new Value(date));
				estimation.setValue("Job", jobLink);
			}

			if (estimation != null) {
				// Null values are written as given, so one argument that is null clears that field
				// on an estimation that is kept.
				estimation.setValue("State", state);
				estimation.setValue("TimeToCompletion", timeToCompletion);

				// The job is reused if it is already loaded and otherwise loaded, because the
				// estimation takes its rights from the job.
				Document job = jobLink.checkDocument();

				if (job == null) {
					job = application.load(jobLink);
				}

				// Rights are set without saving, and the single save below writes both the values
				// and the rights.
				TimeTracking.createRights(estimation, job, false);

				estimation.save(false);
			}
		}
	}

	/**
	 * Iterates over all time bits of this time tracking.
	 *
	 * @return
	 *         an iterator upon the time bits of this time tracking.
	 */
	@Override
	public Iterator<Document> iterator() {
		return timeBits.iterator();
	}

	public int size() {
		return timeBits.size();
	}

	public Document get(int index) {
		return getTimeBit(index);
	}

}
