/*
 * One working-time entry, holding either a start and end time or, when duration-only, a length in
 * hours.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.util.time.Time;

public class WorkingTimeBit {

	private boolean durationOnly;
	private Time start;
	private Time end;
	/**
	 * Null for range entries; set only by the hours constructor.
	 */
	private Double durationHours;

	public WorkingTimeBit( Time start, Time end ) {
		this.start = start;
		this.end = end;
		this.durationOnly = false;
	}

	public WorkingTimeBit( double hours ) {
		this.durationHours = hours;
		this.durationOnly = true;
	}

	public boolean getDurationOnly() {
		return durationOnly;
	}

	public Time getStart() {
		return start;
	}

	public Time getEnd() {
		return end;
	}

	public Double getDurationHours() {
		return durationHours;
	}	

}
