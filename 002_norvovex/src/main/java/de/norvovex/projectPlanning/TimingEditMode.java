/*
 * Uses the same serializable enumeration pattern as TimingColorMode for three edit modes. Ordinals
 * come from a static counter, compareTo orders by them, readResolve returns the canonical
 * constant, and forName looks a constant up by its exact name.
 */
package de.norvovex.projectPlanning;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class TimingEditMode implements Comparable, Serializable
{
  private static final long serialVersionUID=1L;

  private final String name;
  private static int nextOrdinal= 0;
  /**
   * CHECKBOXES gets 0, PREDECESSORS 1 and SUCCESSORS 2, in declaration order; for example,
   * SUCCESSORS compared with CHECKBOXES gives 2.
   */
  private final int ordinal= nextOrdinal++;


  private TimingEditMode(String name)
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
    return ordinal-((TimingEditMode)object).ordinal;
  }


  public static final TimingEditMode CHECKBOXES= new TimingEditMode("CHECKBOXES");
  public static final TimingEditMode PREDECESSORS= new TimingEditMode("PREDECESSORS");
  public static final TimingEditMode SUCCESSORS= new TimingEditMode("SUCCESSORS");


  /**
   * Order must equal the ordinals, because readResolve returns VALS[ordinal].
   */
  private static final TimingEditMode[] VALS= {CHECKBOXES, PREDECESSORS, SUCCESSORS};


  // Needed for Serialization to work
  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }


  /**
   * Case-sensitive; a null or unknown name matches nothing and throws ClassNotFoundException.
   */
  public static TimingEditMode forName(String name) throws ClassNotFoundException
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
