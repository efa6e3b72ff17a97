/*
 * Read view of one working-time entry together with the date, employee and presence of its day.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.entity.EntitySnapshot;

public interface WorkingTimeBitSnapshot extends EntitySnapshot {

	PureDate getDate();
	EmployeeLink getEmployee();
	String getPresence();

	boolean durationOnly();

	Time getStart();
	Time getEnd();
	Integer getDurationMinutes();

	int getIndex();

	String getNote();
}
