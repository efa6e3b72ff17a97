package de.norvovex.tracking_2;

import com.cyteto.v20.locale.LocalizedString;

/**
 * The messages of the return codes of the time tracker (0: done; any other code: the period was
 * not taken, and why).
 */
public class TimeTrackerMessages {

   /**
    * All messages are looked up under this one localization category.
    */
   private static final String CATEGORY = "TimeTracker";

   /**
    * Only OK means the period was taken; callers test the result against 0.
    */
   public static final byte OK = 0;
   /** The day lies outside the tracker's days. */
   public static final byte OUT_OF_RANGE = 10;
   /** The period lies in the future, which the configuration does not allow. */
   public static final byte IN_FUTURE = 11;
   /** A job period names no job of the employee. */
   public static final byte UNKNOWN_JOB = 12;
   /** The job period overlaps another one, which the configuration does not allow. */
   public static final byte OVERLAP = 13;
   /** A presence names no known presence. */
   public static final byte UNKNOWN_PRESENCE = 14;
   /** The period is billed or checked and stays as it is. */
   public static final byte LOCKED = 45;
   /** The entry to insert is already tracked. */
   public static final byte ALREADY_EXISTS = 32;
   /** The entry to change is not tracked. */
   public static final byte NOT_FOUND = 33;
   /** Nothing was done with the entry. */
   public static final byte NOT_PROCESSED = 34;

   /**
    * The message of the return code.
    */
   public static LocalizedString get( byte code ) {
      // The codes are not consecutive (10 to 14, 32 to 34, 45). A new code needs a value of its
      // own and a case here to get its own message.
      switch( code ) {
         case OK:
            return new LocalizedString( CATEGORY, "OK" );
         case ALREADY_EXISTS:
            return new LocalizedString( CATEGORY, "The entry is already tracked" );
         case NOT_FOUND:
            return new LocalizedString( CATEGORY, "The entry is not tracked" );
         case NOT_PROCESSED:
            return new LocalizedString( CATEGORY, "The entry was not processed" );
         case OUT_OF_RANGE:
            return new LocalizedString( CATEGORY, "The day is not one of the tracked days" );
         case IN_FUTURE:
            return new LocalizedString( CATEGORY, "Times in the future may not be tracked" );
         case UNKNOWN_JOB:
            return new LocalizedString( CATEGORY, "The job is not one of the employee's jobs" );
         case OVERLAP:
            return new LocalizedString( CATEGORY, "The time overlaps another tracked time" );
         case UNKNOWN_PRESENCE:
            return new LocalizedString( CATEGORY, "The presence is not known" );
         case LOCKED:
            return new LocalizedString( CATEGORY, "The time is billed or checked and cannot be changed" );
         default:
            // An unlisted code is reported with its number as $0, e.g. code 20 gives "The time
            // tracking was refused (code 20)".
            return new LocalizedString( CATEGORY, "The time tracking was refused (code $0)", Byte.valueOf( code ) );
      }
   }

}
