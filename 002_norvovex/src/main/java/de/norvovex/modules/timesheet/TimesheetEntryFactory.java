/*
 * Builds entries from field values a provider has already parsed, so the provider never names the
 * concrete entry class. TimesheetModule returns a TimesheetModelImpl for this role.
 */
package de.norvovex.modules.timesheet;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.tracking_2.TTType;

/**
 * Factory interface for entries.
 */
public interface TimesheetEntryFactory {
	
	public TimesheetEntry createEntry( 
			Document employee, 
			DateTime date, 
			TTType type,
			String jobOrPresence,
			double duration,
			Time startTime,
			Time endTime,
			double assessableTime,
			String caption,
			String note,
			DocumentLink customer,
			DocumentLink occupation,
			String location,
			byte status,
			byte processing,
			byte mode );

}
