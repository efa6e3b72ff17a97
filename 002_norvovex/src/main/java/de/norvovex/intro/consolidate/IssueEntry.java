/*
 * Turns an Issue into a consolidate entry dated at its deadline, and maps close and reopen onto
 * the issue state. createEntry derives the time flag, the click action and the closed state. The
 * constructor forwards the issue's update, remove and read permissions to the base class.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.callCenter.IssueState;
import de.norvovex.pmkernel2.entities.Issue;

import java.util.Calendar;
import java.util.Date;

public class IssueEntry extends AbstractConsolidateEntry {

	private Issue issue;

	private IssueEntry(Issue issue, ConsolidatePlugin plugin, Date time,
			Date endTime, boolean hasTime, Action action,
			EntryPriority priority, boolean closed) {
		
		// getUpdateAllowed is passed twice, so two separate base-class flags come from the same
		// permission.
		super(plugin, 
		        time, 
		        endTime, 
		        hasTime, 
		        action, 
		        priority, 
		        closed, 
		        issue.getUpdateAllowed(), 
		        issue.getUpdateAllowed(),
				issue.getRemoveAllowed(), 
				issue.getReadAllowed());
		
		this.issue = issue;
	}

	
	public static IssueEntry createEntry(ConsolidatePlugin plugin,
                						 Issue issue,
                						 LocalizedString caption) {
		
		Date time = issue.getDeadline();

		DateTime dateTime = new DateTime(time);
		// Only hour and minute count: a deadline at 09:15 gives true, while midnight gives a
		// date-only entry.
		boolean hasTime = dateTime.get(Calendar.HOUR_OF_DAY) != 0
				|| dateTime.get(Calendar.MINUTE) != 0;

		Action action = new Action(issue.getId(), caption, issue
				.getId(), true, true, null, null, null, null,
				"blocks_i1_16.gif", null,
				(byte) 5);

		// The entry starts out closed only when the issue state matches CLOSED's name.
		return new IssueEntry(issue, plugin, time, null, hasTime,
				action, EntryPriority.PRIORITY_DEFAULT, StringUtils.equal(
						issue.getState(), IssueState.CLOSED.getName(), true,
						true, false));
	}


	public void close() throws ApplicationException, DatastoreException {
		issue.setState(IssueState.CLOSED.getName());
		issue.save();
	}

	public void reopen() throws ApplicationException, DatastoreException {
		// Reopening always sets PROCESSING, whatever the state was before closing.
		issue.setState(IssueState.PROCESSING.getName());
		issue.save();
	}

	public boolean getMayRemove() {
		return false;
	}

	public void remove() throws ApplicationException, DatastoreException {
		// Deletes the issue entity itself, not just this entry.
		issue.remove();
	}

}
