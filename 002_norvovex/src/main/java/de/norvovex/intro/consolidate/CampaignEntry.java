/*
 * Turns a Campaign entity into a consolidate entry dated at the campaign's end, and maps close and
 * reopen onto the campaign status. createEntry derives the time flag, the click action and the
 * closed state. The constructor forwards the campaign's update, remove and read permissions to the
 * base class.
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

import de.norvovex.modules.crm.CampaignState;
import de.norvovex.pmkernel2.entities.Campaign;

import java.util.Calendar;
import java.util.Date;

public class CampaignEntry extends AbstractConsolidateEntry {

	private Campaign campaign;

	private CampaignEntry(Campaign campaign, ConsolidatePlugin plugin,
			Date time, Date endTime, boolean hasTime, Action action,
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
		        campaign.getUpdateAllowed(), 
		        campaign.getUpdateAllowed(),
		        campaign.getRemoveAllowed(), 
		        campaign.getReadAllowed());
		
		this.campaign = campaign;
	}

	
	public static CampaignEntry createEntry(ConsolidatePlugin plugin,
                					        Campaign campaign,
                					        LocalizedString caption) {
		
		Date time = campaign.getCampaignEnd();

		DateTime dateTime = new DateTime(time);
		// Only hour and minute count: an end of 17:30 gives true, while 00:00 shows as a date-only
		// entry even with nonzero seconds.
		boolean hasTime = dateTime.get(Calendar.HOUR_OF_DAY) != 0
				|| dateTime.get(Calendar.MINUTE) != 0;

		Action action = new Action(campaign.getId(), caption, campaign
				.getId(), true, true, null, null, null, null,
				"billboard_i1_16.gif", null,
				(byte) 5);

		// The entry starts out closed only when the campaign status matches FINISHED's name.
		return new CampaignEntry(campaign, plugin, time, null, hasTime,
				action, EntryPriority.PRIORITY_DEFAULT, StringUtils.equal(
						campaign.getCampaignStatus(), CampaignState.FINISHED
								.name(), true, true, false));
	}


	public void close() throws ApplicationException, DatastoreException {
		campaign.setCampaignStatus(CampaignState.FINISHED.name());
		campaign.save();
	}

	public void reopen() throws ApplicationException, DatastoreException {
		// Reopening always sets ACTIVE, even if the campaign was RECORDED before it was closed.
		campaign.setCampaignStatus(CampaignState.ACTIVE.name());
		campaign.save();
	}

	public boolean getMayRemove() {
		return false;
	}

	/**
	 * Deletes the campaign entity itself, not just this entry.
	 */
	public void remove() throws ApplicationException, DatastoreException {
		campaign.remove();
	}

}
