/*
 * A hand-written enumeration of realm types with one constant, TIME_TRACKER. Each instance gets an
 * ordinal from a static counter as it is constructed. The ordinal drives both the ordering in
 * compareTo and the lookup of the canonical instance after deserialization. Name lookups scan the
 * VALS array.
 */
package de.norvovex.projectile;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import de.norvovex.projectile.impl.TimeTrackerImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ProjectileConfigRealmType implements EntityType, EntityTypes, Comparable, Serializable {


  private final String name;

  public String getName() {
    return name;
  }


  private ProjectileConfigRealmType( String name ) {
    this.name = name;
  }


  private static int nextOrdinal = 0;
  /**
   * nextOrdinal is declared before TIME_TRACKER, so it is already 0 when that constant is created,
   * and TIME_TRACKER gets ordinal 0. Adding a constant means placing it after nextOrdinal and
   * listing it in VALS at the index of its ordinal.
   */
  private final int ordinal = nextOrdinal++;

  public String toString() {
    return getName();
  }

  public int compareTo( Object o ) {
    // Subtracts the ordinals, so TIME_TRACKER compared with itself gives 0. An argument of any
    // other class throws ClassCastException.
    return ( ordinal - ( (ProjectileConfigRealmType)o ).ordinal );
  }


  public static final ProjectileConfigRealmType TIME_TRACKER = new ProjectileConfigRealmType( "TimeTracker" );

  private static final ProjectileConfigRealmType[] VALS = { TIME_TRACKER };


  private Object readResolve() throws ObjectStreamException {
    // Returns the canonical instance for the serialized ordinal, so a deserialized TIME_TRACKER is
    // the same object again. getDefaultImplementation relies on this because it compares with ==.
    return VALS[ordinal];
  }


  public static ProjectileConfigRealmType forName( String name ) throws ClassNotFoundException {
    for ( int i = 0; i < VALS.length; i++ )
      if ( VALS[i].name.equals( name ) ) {
        return VALS[i];
      }
    // An unknown or null name throws rather than returning null. equals is called on the stored
    // name, so a null argument just fails to match.
    throw new ClassNotFoundException( "Invalid ProjectileConfigRealmType name: '" + name + "'" );
  }


  public EntityType get( String type ) throws ClassNotFoundException {
    return forName( type );
  }


  public Class getDefaultImplementation() {
    if ( this == TIME_TRACKER ) {
      return TimeTrackerImpl.class;
    }
    // Returns null for any instance other than TIME_TRACKER. No such instance exists while VALS
    // holds only that constant.
    return null;
  }


  public List getAll() {
    // Arrays.asList gives a fixed-size list backed by VALS, and all() returns the array itself.
    // Changes written through either one reach the shared array.
    return Arrays.asList( VALS );
  }


  public static ProjectileConfigRealmType[] all() {
    return VALS;
  }


  public boolean has( String type ) {
    for ( int i = 0; i < VALS.length; i++ ) {
      if ( VALS[i].getName().equals( type ) ) {
        return true;
      }
    }
    return false;
  }


}
