/*
 * Turns one stored working-time document into a snapshot. The constructor reads date, employee,
 * presence and mode once, then expands the document's time and note fields into an ordered list of
 * bit snapshots, and the getters return what was read. Bits and notes are paired by position, and
 * each bit snapshot receives this object and its index.
 */
package de.norvovex.entity.adapter.snapshot;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.time.DurationUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.Employees;
import de.norvovex.entity.entities.WorkingTimeBit;
import de.norvovex.entity.entities.WorkingTimeBitSnapshot;
import de.norvovex.entity.entities.WorkingTimeSnapshot;
import de.norvovex.entity.entities.WorkingTimes;
import de.norvovex.pmkernel.WorkingTimeMode;

import java.util.ArrayList;
import java.util.List;

public class WorkingTimeSnapshotImpl implements WorkingTimeSnapshot {

	private PureDate date;
	private EmployeeLink employee;
	private String presence;
	private List<WorkingTimeBitSnapshot> timeBits;
	private WorkingTimeMode mode;

	public WorkingTimeSnapshotImpl( Document d ) {

		this.timeBits = new ArrayList<>();

		Application application = d.getApplication();

		this.date = new PureDate( d.dateValue( "Date" ) );

		this.employee = Employees.createLink( application, d.getClientId(), d.documentLinkValue( "Employee" ) );

		this.presence = d.stringValue( "Presence" );

		this.mode = WorkingTimeMode.forInt( d.intValue( "Mode" ) );

		// Notes and times are parsed separately and matched by list position below, so the note
		// list may be shorter than the bit list.
		List<String> notes = WorkingTimes.parseNotes( d.stringValue( "Note" ), d.documentLinkValue( "FurtherNote" ), d.getApplication() );
		List<WorkingTimeBit> bits = WorkingTimes.parseTimes( d.stringValue( "Times" ) );

		// A document with no parsable time ranges still yields one bit, built from the plain
		// Duration field as a duration-only entry.
		if( bits.size() == 0 )
			bits.add( new WorkingTimeBit( d.doubleValue( "Duration" ) ) );

		int i = 0;
		for( WorkingTimeBit bit : bits ) {
			boolean durationOnly = bit.getDurationOnly();
			Time start = bit.getStart();
			Time end = bit.getEnd();
			// Minutes are set only for duration-only bits that have hours; range bits keep null
			// and carry start and end instead.
			Integer durationMinutes = null;
			if( durationOnly && bit.getDurationHours() != null )
				durationMinutes = DurationUtils.hoursToMinutes( bit.getDurationHours() );

			String note = null;

			// With three bits and two notes, the bit at index 2 gets a null note.
			if( i < notes.size() )
				note = notes.get( i );

			timeBits.add( new WorkingTimeBitSnapshotImpl( this, i, durationOnly, start, end, durationMinutes, note ) );
			i++;
		}

	}


	@Override
	public PureDate getDate() {
		return date;
	}

	@Override
	public EmployeeLink getEmployee() {
		return employee;
	}

	@Override
	public String getPresence() {
		return presence;
	}

	@Override
	public List<WorkingTimeBitSnapshot> getTimeBits() {
		return timeBits;
	}


	@Override
	public WorkingTimeMode getMode() {
		return mode;
	}
}
