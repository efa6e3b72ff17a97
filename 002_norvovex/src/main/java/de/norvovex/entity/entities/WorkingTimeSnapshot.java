/*
 * View of one employee's working time on a date: presence, mode and the ordered list of time
 * entries.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.util.time.PureDate;

import de.norvovex.entity.EntitySnapshot;
import de.norvovex.pmkernel.WorkingTimeMode;

import java.util.List;

public interface WorkingTimeSnapshot extends EntitySnapshot {

	PureDate getDate();
	String getPresence();
	EmployeeLink getEmployee();

	List<WorkingTimeBitSnapshot> getTimeBits();

	WorkingTimeMode getMode();
}
