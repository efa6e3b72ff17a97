/*
 * A hand-written enumeration of four assessable time modes, each a single shared instance with a
 * name and an ordinal. The ordinal comes from a static counter as each constant is built, so NONE
 * is 0, EXTERNAL_PROJECT 1, EXTERNAL_JOB 2 and ALL 3, matching the positions in VALS. DEFAULT is
 * the ALL instance itself, not a fifth mode.
 */
package de.norvovex.tracking_2.config;

import com.cyteto.v20.locale.Translator;

import java.io.ObjectStreamException;

/**
 * Enum of available assessable time modes.
 * 
 */
public class AssessableTimeMode {

  private final String name;

  private AssessableTimeMode( String name ) {

    this.name = name;
  }

  public String getName() {

    return name;
  }

  public String toString() {
    return getName();
  }
  
  /**
   * Looks up the caption with the group key "AssessableTimeMode" and the raw name, for example
   * "EXTERNAL_JOB".
   */
  public String toString( Translator translator ) {
    return translator.getCaption( "AssessableTimeMode", getName() );
  }

  public int compareTo( Object o ) {
    // Orders by declaration. NONE against ALL gives 0 - 3 = -3. Any argument that is not an
    // AssessableTimeMode throws ClassCastException.
    return ordinal - ( (AssessableTimeMode) o ).ordinal;
  }

  private final int ordinal = nextOrdinal++;
  /**
   * This must stay above the constants, or its "= 0" would run after them and reset the counter.
   */
  private static int nextOrdinal = 0;

  public static final AssessableTimeMode NONE = new AssessableTimeMode( "NONE" );
  public static final AssessableTimeMode EXTERNAL_PROJECT = new AssessableTimeMode( "EXTERNAL_PROJECT" );
  public static final AssessableTimeMode EXTERNAL_JOB = new AssessableTimeMode( "EXTERNAL_JOB" );
  public static final AssessableTimeMode ALL = new AssessableTimeMode( "ALL" );
  public static final AssessableTimeMode DEFAULT = ALL;

  private static final AssessableTimeMode[] VALS = { NONE, EXTERNAL_PROJECT, EXTERNAL_JOB, ALL };

  private Object readResolve() throws ObjectStreamException {
    return VALS[ ordinal ]; // Canonicalize
  }

  /**
   * Matching is exact and case-sensitive. A null name matches nothing and ends in the exception
   * below.
   */
  public static AssessableTimeMode forName( String name )
      throws ClassNotFoundException {
    for ( int i = 0; i < VALS.length; i++ ) {
      if ( VALS[ i ].name.equals( name ) ) {
        return VALS[ i ];
      }
    }
    throw new ClassNotFoundException(
        "Invalid assessable time mode: '" + name + "'" );
  }

}
