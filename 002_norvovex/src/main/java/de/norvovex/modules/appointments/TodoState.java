package de.norvovex.modules.appointments;

/**
 * The states of a todo, stored in its "State" field under their names; a todo without a known
 * state counts as DEFAULT.
 */
public enum TodoState {

   DEFAULT( "Default" ),

   PROCESSING( "Processing" ),

   FINISHED( "Finished" ),

   CANCELLED( "Cancelled" );

   private final String name;

   private TodoState( String name ) {
      this.name = name;
   }

   /**
    * The name stored in a todo's State field.
    */
   public String getName() {
      return name;
   }

   /**
    * The state stored under the name.
    */
   public static TodoState forName( String name ) throws ClassNotFoundException {
      for ( TodoState state : values() ) {
         // The match is case-sensitive, and a null name matches no state.
         if ( state.name.equals( name ) ) {
            return state;
         }
      }
      // A name that is not one of the states, including null, ends here with an exception.
      throw new ClassNotFoundException( "TodoState " + name );
   }

}
