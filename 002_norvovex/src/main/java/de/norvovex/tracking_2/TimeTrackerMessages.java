package de.norvovex.tracking_2;

import com.cyteto.v20.locale.LocalizedString;

/**
 * The messages of the return codes of the time tracker (0: done; any other code: the period was
 * not taken, and why).
 */
public class TimeTrackerMessages {

   private static final String CATEGORY = "TimeTracker";

   public static final byte OK = 0;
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
      switch( code ) {
         case OK:
            return new LocalizedString( CATEGORY, "OK" );
         case ALREADY_EXISTS:
            return new LocalizedString( CATEGORY, "The entry is already tracked" );
         case NOT_FOUND:
            return new LocalizedString( CATEGORY, "The entry is not tracked" );
         case NOT_PROCESSED:
            return new LocalizedString( CATEGORY, "The entry was not processed" );
         default:
            return new LocalizedString( CATEGORY, "The time tracking was refused (code $0)", Byte.valueOf( code ) );
      }
   }

}
