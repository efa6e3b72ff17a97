// Stand-in for the platform's class com.cyteto.v20.util.time.PersonTime (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

/**
 * A part of a person's working day: 0.0 at its start (morning), 1.0 at its end (evening).
 */
public class PersonTime {

   public static final PersonTime MORNING = new PersonTime( 0.0 );
   public static final PersonTime EVENING = new PersonTime( 1.0 );

   private final double time;

   public PersonTime( double time ) {
      this.time = time;
   }

   public double getTime() {
      return time;
   }

   public boolean equals( Object o ) {
      return o instanceof PersonTime && Double.compare( time, ( ( PersonTime )o ).time ) == 0;
   }

   public int hashCode() {
      return Double.valueOf( time ).hashCode();
   }

}
