package de.norvovex.tracking_2;

/**
 * Tells the time tracking what the user of a tracking view may track as presence (absences and
 * other presence types).
 */
public interface PresenceAccessProvider {

   /**
    * The access the user has to presence entries.
    */
   public int getPresenceAccess();

   /**
    * Whether the user may track the presence of the given name.
    */
   public boolean checkAllowTrackingOfPresence( String presence );

}
