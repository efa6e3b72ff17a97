package de.norvovex.tracking_2;

/**
 * The kind of a tracked period: time on a job, a presence (come/leave, holiday ...), a period
 * of a custom kind (e.g. a break), or any kind (for restrictions that hold for all).
 */
public enum TTType {

   JOB, PRESENCE, CUSTOM, ANY;

   /**
    * The type of that name (case ignored); JOB for an empty name.
    *
    * @throws IllegalArgumentException for an unknown name
    */
   public static TTType forName( String name ) {
      if( name == null || name.trim().length() == 0 ) {
         return JOB;
      }
      return valueOf( name.trim().toUpperCase() );
   }

}
