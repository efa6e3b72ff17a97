package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.appointments.TodoState;
import de.norvovex.pmkernel2.entities.Todo;

import java.util.Calendar;
import java.util.Date;

/**
 * A todo in the consolidate view.
 */
public class TodosEntry extends AbstractConsolidateEntry {


    private Todo entity;


    public TodosEntry(            
            Todo entity,
            ConsolidatePlugin consolidatePlugin, 
            Date startTime,
            Date endTime, 
            boolean hasTime, 
            Action action, 
            EntryPriority priority,
            boolean closed ) {
        
        // The update permission is passed for two of the four permission arguments, followed by
        // the remove and read permissions.
        super(
              consolidatePlugin, 
              startTime, 
              endTime, 
              hasTime, 
              action, 
              priority, 
              closed, 
              entity.getUpdateAllowed(), 
              entity.getUpdateAllowed(), 
              entity.getRemoveAllowed(), 
              entity.getReadAllowed() );
          
        this.entity = entity;
    }
    

    public static TodosEntry createEntry(     
            ConsolidatePlugin plugin, 
            Todo entity,
            LocalizedString caption ) {

        Date date = entity.getDate();
        DateTime dateTime = new DateTime( date );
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
                "todo_i1_16.gif",
                null, 
                (byte) 5
                );

        TodoState state = TodoState.DEFAULT;
        try {
        	
        	state = TodoState.forName( entity.getState() );
        	 
        } catch( ClassNotFoundException ex ) {
        	
        	// ignored
        	
        }
        
        TodosEntry entry = 
        	new TodosEntry( 
        			entity, 
        			plugin, 
        			date, 
        			null, 
        			hasTime, 
        			action, 
        			EntryPriority.PRIORITY_DEFAULT,
        			(state == TodoState.CANCELLED || state == TodoState.FINISHED) );

        return entry;
        
    }

    
	public void close() throws ApplicationException, DatastoreException {
		
    	// Closing always writes FINISHED, never CANCELLED.
    	entity.setState( TodoState.FINISHED.getName() );
    	entity.save();
    }


	public void reopen() throws ApplicationException, DatastoreException {
		
    	entity.setState( TodoState.PROCESSING.getName() );
    	entity.save();
    	
	}


	public boolean getMayRemove() {
		
		return false;
		
	}

	
	public void remove() throws ApplicationException, DatastoreException {

		entity.remove();

	}

}
