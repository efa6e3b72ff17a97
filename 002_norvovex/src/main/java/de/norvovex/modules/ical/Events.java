/*
 * Builds iCalendar events from three kinds of source: working-time snapshots, time entry documents
 * and meeting documents. Each converter sets the summary, the start and either an end or a
 * duration, and where the data has them a location, an organizer and attendee, and a description.
 * Each event also gets a uid assembled from identifying fields of its source. mergeable converts
 * two single-entry days into events only to compare them, and fromWorkingTimes then stretches the
 * first day's event across a run of such days.
 */
package de.norvovex.modules.ical;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.collab.icalendar.CalAddress;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.adapter.snapshot.EmployeeSnapshotImpl;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.WorkingTimeBitSnapshot;
import de.norvovex.entity.entities.WorkingTimeSnapshot;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Convert model entities into {@link Event}s.
 *
 *
 */
public class Events {

    /**
     * Create calendar event from working time entry
     * @param workingTimeBit
     * @param application
     * @return event, never null
     */
    public static Event fromWorkingTime(WorkingTimeBitSnapshot workingTimeBit, Application application){
        // A duration-only entry starts at the DateTime built from the date alone; any other entry
        // combines the date with its start time.
        PureDate date = workingTimeBit.getDate();
        Date start = null;
        if (workingTimeBit.durationOnly())
            start = new DateTime(date).getTime();
        else
            start = new DateTime(date,
                         workingTimeBit.getStart()).getTime();
        // The summary is the localized caption of the presence value under the "Value.Presence"
        // key, not the raw value.
        String presence = application.getCaption("Value.Presence", workingTimeBit.getPresence());
        Event event = new Event(start, presence);
        // Duration-only entries get a length in minutes; the others get an end built from the same
        // date and the entry's end time.
        if (workingTimeBit.durationOnly())
            event.setDurationMinutes(workingTimeBit.getDurationMinutes());
        else
            event.setEnd(new DateTime(date,
                                          workingTimeBit.getEnd()).getTime());
        // Stays empty when the employee snapshot is null, so the uid below can still be built with
        // an empty employee part.
        String employeeId = "";
        EmployeeSnapshot employee = workingTimeBit.getEmployee()
            .snapshot(application);
        if (employee != null){
            event.setLocation(employee.getBranchOffice());
            // The organizer and the attendee are only set when an email exists, and both get the
            // same address object.
            if (employee.getEmail() != null){
                CalAddress employeeAddress = new CalAddress(employee.getEmail(), employee.getDecriptiveName());
                event.setOrganizer(employeeAddress);
                event.addAttendee(employeeAddress);
            }
            employeeId = employee.getId();
        }
        event.setDescription(workingTimeBit.getNote());

        // The uid is date, presence, employee id and index joined by underscores, for example
        // "<date>_P_7_2" for presence P, employee 7 and index 2. The index keeps several entries
        // of one employee on one day apart.
        event.setUid(workingTimeBit.getDate().toString()+ "_" + workingTimeBit.getPresence() + "_"
                     + employeeId + "_" + workingTimeBit.getIndex());
        return event;
    }

    /** Determine whether two working time entries can be merged into one.
     * @param workingTime1
     * @param workingTime2
     * @return true if they can be merged ino one event
     */
    public static boolean mergeable(Application application, WorkingTimeSnapshot workingTime1, WorkingTimeSnapshot workingTime2){

        // Absolute day distance of at most 1 means the same day or neighbouring days in either
        // order; a gap of 2 returns false. Each day must hold exactly one time bit.
        if (Math.abs(workingTime1.getDate().distance(workingTime2.getDate())) <= 1
            && workingTime1.getTimeBits().size() == 1
            && workingTime2.getTimeBits().size() == 1){
        
            // The events are built only for comparison. Start, end and uid are not compared, so
            // entries with different times on neighbouring days can still merge.
            Event e1 = fromWorkingTime(workingTime1.getTimeBits().get(0), application);
            Event e2 = fromWorkingTime(workingTime2.getTimeBits().get(0), application);
        
            return J.equal(e1.getSummary(), e2.getSummary())
                && J.equal(e1.getLocation(), e2.getLocation())
                && J.equal(e1.getOrganizer(), e2.getOrganizer())
                && J.equal(e1.getDescription(), e2.getDescription());
        } else return false;
        
    } // mergeable
    
    /**
     * Create one calendar event spanning the given working time days
     * @param days
     * @param application
     * @return event, null if there are no days
     */
    public static Event fromWorkingTimes(List<WorkingTimeSnapshot> days, Application application){
        
        // Stays null when the list is empty, which is the documented null result.
        Event event = null;
        
        for (WorkingTimeSnapshot workingTime: days){
            if (event == null) {
                // Only the first day's first time bit seeds the event, so its summary, location,
                // organizer and description stand for the whole run.
                event = fromWorkingTime(workingTime.getTimeBits().get(0), application);
            } else {
                // Later days zero the duration first; after that only the start and end are moved.
                event.setDurationMinutes(0);
                // Both comparisons work on whole dates via PureDate. Start and end are moved to
                // the DateTime of a day's date alone, with no time of day taken from the entries.
                if (workingTime.getDate().before(new PureDate(event.getStart())))
                    event.setStart(new DateTime(workingTime.getDate()).getTime());
                if (workingTime.getDate().after(new PureDate(event.getEnd())))
                    event.setEnd(new DateTime(workingTime.getDate()).getTime());
            }
        }
        
        
        return event;
    }

    /**
     * Convert Projectile TimeEntry into Event
     * @param timeEntryDoc
     * @param application
     * @return Non-null Event
     */
    public static Event fromTimeEntry(Document timeEntryDoc, Application application){
        // "Date" gives the start and "DateEnd" the end, and "Name" becomes the summary.
        DateTime date = timeEntryDoc.dateTimeValue("Date");
        Date start = date.getTime();
        Event event = new Event(start,
                                timeEntryDoc.stringValue("Name"));
        event.setEnd(timeEntryDoc.dateTimeValue("DateEnd").getTime());
        Document employee = null;
        try {
            // If the inviter cannot be found, the error is logged. A missing access right is
            // ignored. In both cases employee stays null and the event gets no organizer.
            employee = timeEntryDoc.followLink("Inviter", false);
        } catch (DataNotFoundException e) {
            application.log(e);
        } catch (AccessException e) {
        }
        if (employee != null){
            // The raw employee document is wrapped in a snapshot so that email and descriptive
            // name are read the same way as in fromWorkingTime.
            EmployeeSnapshot employeeSnapshot = new EmployeeSnapshotImpl(employee);
            if (employeeSnapshot.getEmail() != null){
                CalAddress employeeAddress = new CalAddress(employeeSnapshot.getEmail(), employeeSnapshot.getDecriptiveName());
                event.setOrganizer(employeeAddress);
                event.addAttendee(employeeAddress);
            }
        }
        // Location is found by matching each visible field's caption against the localized
        // "Location" caption, not by field name. The description comes from a field whose
        // iCalDescription property is true; the default "0" counts as false. If several fields
        // match, the last one wins.
        String locationCaption = Loc.name("Location").toString(application);
        for (int i = 0; i < timeEntryDoc.size(); i++){
            if (timeEntryDoc.isVisible(i)){
                if (timeEntryDoc.getCaption(i).equals(locationCaption)){
                    event.setLocation(timeEntryDoc.stringValue(i));
                } else if (timeEntryDoc.getProperty(i, "iCalDescription", new Value("0")).booleanValue()){
                    event.setDescription(timeEntryDoc.stringValue(i));
                }
            }
        }
        event.setCategory(timeEntryDoc.stringValue("Category"));
        // The uid is type caption, entry id, date and hour of day; an entry 42 starting at 14:30
        // gives "<type>_42_<date>-14". Minutes are not part of it.
        event.setUid(timeEntryDoc.getTypeCaption() + "_"
                     + timeEntryDoc.stringValue("EntryId") + "_"
                     + new PureDate(date).toString() + "-" + date.get(Calendar.HOUR_OF_DAY));
        return event;
    }

    /**
     * Convert Projectile Meeting into Event
     * @param document
     * @param application
     * @return Non-null Event
     */
    public static Event fromMeeting(Document document, Application application){
        // Falls back to the current time unless a visible, non-null field flagged iCalStart
        // exists. The first such field wins because of the break.
        DateTime start = new DateTime();
        for (int i = 0; i < document.size(); i++){
            if (document.isVisible(i)
                && !document.getValue(i).isNull()
                && document.getProperty(i, "iCalStart", new Value("0")).booleanValue()){
                start = document.dateTimeValue(i);
                break;
            }
        }
        Event event = new Event(start,
                                document.stringValue("Title"));
        // End, location and notes are optional and only set when the document's value is not null.
        if (!document.getValue("End").isNull()){
            event.setEnd(document.dateTimeValue("End").getTime());
        }
        if (!document.getValue("Location").isNull()){
            event.setLocation(document.stringValue("Location"));
        }
        if (!document.getValue("Notes").isNull()){
            event.setDescription(document.stringValue("Notes"));
        }
        // Built like the time entry uid, from the type caption, the "Id" field, and the start's
        // date and hour.
        event.setUid(document.getTypeCaption() + "_"
                     + document.stringValue("Id") + "_"
                     + new PureDate(start).toString() + "-" + start.get(Calendar.HOUR_OF_DAY));
        return event;
    }
}
