/*
 * Wraps a CalendarEntry and reads its id, timestamp and checksum fields directly. The checksum is
 * built the same way as in ExchangeAppointmentItem (name, seconds, sorted names), so the two
 * checksums follow the same rules.
 */
package com.cyteto.excomm.sync.projectile;

import com.cyteto.excomm.utils.Checksum;
import com.cyteto.syncengine.WestItem;

import de.norvovex.api.team.CalendarEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A calendar entry of the application as the sync sees it. The checksum covers the name, start and
 * end (to the second) and the sorted employees.
 */
public class CalendarItem implements WestItem {

	private CalendarEntry calendarEntry;


	public CalendarItem( CalendarEntry calendarEntry ) {
		this.calendarEntry = calendarEntry;
	}


	public CalendarEntry getCalendarEntry() {
		return calendarEntry;
	}


	@Override
	public String getId() {
		return calendarEntry.getId();
	}


	@Override
	public long getTimestamp() {
		return calendarEntry.getTimestamp();
	}


	@Override
	public String getChecksum() {
		List<String> values = new ArrayList<String>();
		values.add(calendarEntry.getTimeEntry_Name());
		values.add(seconds(calendarEntry.getStart()));
		values.add(seconds(calendarEntry.getEnd()));
		// With no employee list, the checksum covers only the name and the two times.
		if (calendarEntry.getEmployees() != null) {
			// The list is copied before sorting so that the entry's own list keeps its order.
			List<String> employees = new ArrayList<String>(calendarEntry.getEmployees());
			Collections.sort(employees);
			values.addAll(employees);
		}
		return String.valueOf(Checksum.crc(values));
	}


	private static String seconds( Date date ) {
		// Dividing by 1000 drops milliseconds; a null date stays null.
		return date == null ? null : String.valueOf(date.getTime() / 1000);
	}

}
