/*
 * Defines a fixed set of four colour modes as a type-safe enumeration that survives serialization.
 * Each constant takes an ordinal from a static counter in declaration order, and compareTo orders
 * by it. readResolve maps a deserialized copy back to the shared constant, so comparing by
 * identity keeps working. forName finds a constant by its exact name.
 */
package de.norvovex.projectPlanning;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class TimingColorMode implements Comparable, Serializable
{
  private static final long serialVersionUID=1L;

  private final String name;
  private static int nextOrdinal= 0;
  /**
   * Static initializers run in declaration order, giving NONE 0, MILESTONE_LINKS 1, JOB_LINKS 2
   * and ALL 3.
   */
  private final int ordinal= nextOrdinal++;


  private TimingColorMode(String name)
  {
    this.name= name;
  }


  public String getName()
  {
    return name;
  }


  public String toString()
  {
    return getName();
  }


  public int compareTo(Object object)
  {
    // The sign follows the ordinal distance; ALL compared with NONE gives 3 - 0 = 3. An argument
    // of another type throws ClassCastException.
    return ordinal-((TimingColorMode)object).ordinal;
  }


  public static final TimingColorMode NONE= new TimingColorMode("NONE");
  public static final TimingColorMode MILESTONE_LINKS= new TimingColorMode("MILESTONE_LINKS");
  public static final TimingColorMode JOB_LINKS= new TimingColorMode("JOB_LINKS");
  public static final TimingColorMode ALL= new TimingColorMode("ALL");


  /**
   * Must list the constants in ordinal order, since readResolve indexes this array by ordinal.
   */
  private static final TimingColorMode[] VALS= {NONE, MILESTONE_LINKS, JOB_LINKS, ALL};


  // Needed for Serialization to work
  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }


  /**
   * The match is exact and case-sensitive, so "all" or a null name matches nothing and ends in
   * ClassNotFoundException.
   */
  public static TimingColorMode forName(String name) throws ClassNotFoundException
  {
    for (int i= 0; i < VALS.length; i++)
    {
      if (VALS[i].name.equals(name))
      {
        return VALS[i];
      }
    }
    throw new ClassNotFoundException("Invalid entity type name: '" + name + "'");
  }
}
