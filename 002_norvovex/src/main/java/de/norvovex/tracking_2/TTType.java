package de.norvovex.tracking_2;

/**
 * The kind of a tracked period: time on a job, a presence (come/leave, holiday ...), a period
 * of a custom kind (e.g. a break), or any kind (for restrictions that hold for all).
 */
public enum TTType {

   JOB( "Job" ), PRESENCE( "Presence" ), CUSTOM( "Custom" ), ANY( "*" );

   private final String name;

   private TTType( String name ) {
      this.name = name;
   }

   /**
    * The name stored in configurations: "Job", "Presence", "Custom", "*" for any.
    */
   public String getName() {
      return name;
   }

   /**
    * The type of that name (case ignored); JOB for an empty name.
    *
    * @throws ClassNotFoundException for an unknown name
    */
   public static TTType forName( String name ) throws ClassNotFoundException {
      // An empty or missing type in a configuration means job time.
      if( name == null || name.trim().length() == 0 ) {
         return JOB;
      }
      for( TTType type : values() ) {
         // Either the stored name ("Job", "*") or the constant name ("JOB", "ANY") matches,
         // trimmed and case ignored.
         if( type.name.equalsIgnoreCase( name.trim() ) || type.name().equalsIgnoreCase( name.trim() ) ) {
            return type;
         }
      }
      // A checked exception, so every caller must decide what an unknown name means.
      throw new ClassNotFoundException( "No time tracker type " + name );
   }

}
