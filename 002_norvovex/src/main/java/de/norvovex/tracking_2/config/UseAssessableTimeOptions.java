/*
 * A serializable enumeration of three options for using assessable time, named "0", "1" and "2".
 * Each option is a single shared instance with an ordinal counted in declaration order: NONE 0,
 * USE_AND_SHOW 1, USE_BUT_HIDE 2. VALS lists them in that same order, so both forName and
 * readResolve map back to the shared instances. DEFAULT is NONE.
 */
package de.norvovex.tracking_2.config;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Possible options on how to use assessable or external time in the time tracker.
 *
 */
public class UseAssessableTimeOptions
    implements
      Comparable,
      Serializable {

  private final String name;

  private UseAssessableTimeOptions( String name ) {

    this.name = name;
  }

  public String getName() {

    return name;
  }

  public String toString() {
    return getName();
  }

  public int compareTo( Object o ) {
    // Compares by ordinal. USE_BUT_HIDE against NONE gives 2 - 0 = 2.
    return ordinal - ( (UseAssessableTimeOptions) o ).ordinal;
  }

  private final int ordinal = nextOrdinal++;
  /**
   * Declared before the static block, so the counter is 0 when NONE is built.
   */
  private static int nextOrdinal = 0;

  public static final UseAssessableTimeOptions NONE;
  public static final UseAssessableTimeOptions USE_AND_SHOW;
  public static final UseAssessableTimeOptions USE_BUT_HIDE;
  public static final UseAssessableTimeOptions DEFAULT;

  static {
    
    NONE = new UseAssessableTimeOptions( "0" );
    USE_AND_SHOW = new UseAssessableTimeOptions( "1" );
    USE_BUT_HIDE = new UseAssessableTimeOptions( "2" );
    DEFAULT = NONE;
    
  }
  
  private static final UseAssessableTimeOptions[] VALS = { NONE, USE_AND_SHOW, USE_BUT_HIDE };

  private Object readResolve() throws ObjectStreamException {
    // Deserialization yields the shared instance at the stored ordinal, so == comparisons keep
    // working after a round trip.
    return VALS[ ordinal ]; // Canonicalize
  }

  public static UseAssessableTimeOptions forName( String name )
      throws ClassNotFoundException {
    // The lookup is by the digit string, for example forName("1") returns USE_AND_SHOW. An unknown
    // name, or null, throws ClassNotFoundException.
    for ( int i = 0; i < VALS.length; i++ ) {
      if ( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }
    }
    throw new ClassNotFoundException(
        "Invalid option on how to use assessable time name: '" + name + "'" );
  }

}
