/*
 * Presents a project's planned end date as a read-only consolidate-view entry. createEntry takes
 * the date from the project and marks the entry timed when that date is not at midnight. It
 * derives the closed state from the project's activity state. The entry grants only read
 * permission, and its close, reopen and remove do nothing.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Calendar;
import java.util.Date;

public class ProjectEndsEntry extends AbstractConsolidateEntry {
	
	
	private ProjectEndsEntry( 
			Project entity,
            ConsolidatePlugin consolidatePlugin,
            Date date,
            Date endDate,
            boolean hasTime,
            Action action,
            EntryPriority entryPriority,
            boolean closed ) {
		
        // The three permission arguments before read are fixed to false, so only the project's
        // read permission reaches the entry.
        super(
            consolidatePlugin,
            date,
            endDate,
            hasTime,
            action,
            entryPriority,
            closed,
            false,
            false,
            false,
            entity.getReadAllowed() );

    }
	
	
	public static ProjectEndsEntry createEntry( 
			 ConsolidatePlugin plugin, 
			 Project entity, 
			 LocalizedString caption ) {

        Date date = entity.getProjectEndDatePlanning();
        DateTime dateTime = new DateTime( date );
        // As in the other entries, 00:00 gives an untimed entry and any other hour or minute, such
        // as 09:15, gives a timed one.
        boolean hasTime = 
            dateTime.get( Calendar.HOUR_OF_DAY ) != 0 
            || dateTime.get( Calendar.MINUTE ) != 0;
        
        Action action = new Action(
        	entity.getId(),
        	caption,
            entity.getId(),
            true,
            true,
            null,
            null,
            null,
            null,
            "project_i1_16.gif",
            null, 
            (byte) 5
            );
        
        // The closed state is decided by the project's Active value, looked up as a
        // ProjectActivity.
        ProjectActivity projectActivity = ProjectActivity.forName( entity.getActive() );
        
        ProjectEndsEntry entry = 
        	new ProjectEndsEntry( entity, plugin, date, null, hasTime, action, EntryPriority.PRIORITY_DEFAULT, projectActivity.isClosed() );
        
        return entry;

    }


	public void close() {

    	// not implemented for ProjectEndsEntry
		
	}

	
	public void reopen() {

		// not implemented for ProjectEndsEntry
		
	}

	
	public void remove() {

		// not implemented for ProjectEndsEntry
		
	}

}
