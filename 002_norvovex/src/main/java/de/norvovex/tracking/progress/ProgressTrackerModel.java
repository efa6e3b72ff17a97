package de.norvovex.tracking.progress;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

import java.util.Date;

/**
 * The rows of the progress tracker: one job or process each, with its last estimation and the new
 * estimation (date, state of completion, time to completion) entered for it.
 */
public interface ProgressTrackerModel {

   int size();

   EntityType getEntityType();

   /**
    * Indices run from 0 to size() - 1, in the order of the configuration's entities.
    */
   Entity getEntity( int index );

   Date getLastEstimationDate( int index );

   Double getLastState( int index );

   Double getLastTimeToCompletion( int index );

   boolean getRemove( int index );

   void setRemove( int index, boolean remove );

   /**
    * The new estimation entered for the row; the getLast methods give the stored one.
    */
   Date getDate( int index );

   void setDate( int index, Date date );

   Double getState( int index );

   void setState( int index, Double state );

   Double getTimeToCompletion( int index );

   void setTimeToCompletion( int index, Double timeToCompletion );

   /** Reads the rows again from the entities of the configuration. */
   void reload();

   /** Takes the entered values over into the rows. */
   void confirm();

   /** Stores the changed estimations. */
   void save() throws DatastoreException, ApplicationException;

   /** Marks every row as unchanged. */
   void setUnchanged();

}
