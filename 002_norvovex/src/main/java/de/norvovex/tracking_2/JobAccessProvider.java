package de.norvovex.tracking_2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

/**
 * Tells the time tracking which jobs the user of a tracking view may track on: the view
 * (or a request made without one) answers for the jobs it shows.
 */
public interface JobAccessProvider {

   /**
    * The access the user has to the job of the given name (negative: none known).
    */
   public int getJobAccess( String jobName );

   /**
    * Whether a job of the name exists; where not, the message ($0: the job name) goes to the log.
    */
   public boolean jobExists( String jobName, String message );

   /**
    * The internal index of the job of the given name.
    */
   public int getJobIndexInternal( String jobName );

   /**
    * The job document at the internal index (null if none).
    */
   public Document getJobInternal( int index );

   /**
    * Whether the job is closed for tracking on the given day.
    */
   public boolean isJobClosed( String jobName, DateTime day );

}
