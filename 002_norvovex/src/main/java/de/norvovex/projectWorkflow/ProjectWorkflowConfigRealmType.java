/*
 * Defines a fixed set of two entity types in type-safe enum style, each with a name and an ordinal
 * drawn from a static counter in creation order. forName, has and getAll scan VALS by name, and
 * readResolve maps a deserialized ordinal back to the shared instance. getDefaultImplementation
 * links each type to its implementation class.
 */
package de.norvovex.projectWorkflow;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import de.norvovex.projectWorkflow.impl.ProjectTransitionImpl;
import de.norvovex.projectWorkflow.impl.ProjectWorkflowConfigImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ProjectWorkflowConfigRealmType
  implements EntityType, EntityTypes, Comparable, Serializable {

  private final String name;

  /**
   * Static initializers run in text order, so this counter is 0 when the constants below are
   * built: PROJECT_WORKFLOW_CONFIG takes 0 and PROJECT_TRANSITION takes 1.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;


  private ProjectWorkflowConfigRealmType( String name ) {
    this.name = name;
  }


  public String getName() { return name; }
  public String toString() { return getName(); }

  public int compareTo( Object o ) {
    // Orders by subtraction, so PROJECT_WORKFLOW_CONFIG compared to PROJECT_TRANSITION gives 0 - 1
    // = -1; an argument of another type throws ClassCastException.
    return ordinal - ((ProjectWorkflowConfigRealmType)o).ordinal;
  }


  public final static ProjectWorkflowConfigRealmType PROJECT_WORKFLOW_CONFIG =
    new ProjectWorkflowConfigRealmType( "ProjectWorkflowConfig" );

  public final static ProjectWorkflowConfigRealmType PROJECT_TRANSITION =
    new ProjectWorkflowConfigRealmType( "ProjectTransition" );

  /**
   * The order here must match the ordinals because readResolve uses the ordinal as an index, so a
   * new constant must be appended in its declaration order.
   */
  private final static ProjectWorkflowConfigRealmType[] VALS = {
    PROJECT_WORKFLOW_CONFIG,
    PROJECT_TRANSITION,};

  /**
   *   Gibt automatisch das Objekt (Enum) zurück, wenn es über ObjectStream gelesen wird.
   */
  private Object readResolve()
    throws ObjectStreamException {
    // Returning the shared constant in place of the fresh deserialized copy keeps the == checks in
    // getDefaultImplementation working.
    return VALS[ ordinal ];
  }


  public static ProjectWorkflowConfigRealmType forName( String name )
    throws ClassNotFoundException {

    // Exact, case-sensitive match; a null name matches nothing and ends in the exception.
    for (int i=0; i < VALS.length; i++)
      if ((VALS[i].name).equals( name ))
	return(VALS[i]);

    throw new ClassNotFoundException(
      "Invalid ProjectWorkflowConfigRealmType name: '" + name + "'" );

  }


  public EntityType get( String name )
    throws ClassNotFoundException  {

    return forName( name );

  }


  public Class getDefaultImplementation() {

    if (this==PROJECT_WORKFLOW_CONFIG) return ProjectWorkflowConfigImpl.class;
    else
    if (this==PROJECT_TRANSITION) return ProjectTransitionImpl.class;
    else
    return null;

  }


  public List getAll() {

    return Arrays.asList( VALS );

  }


  public static ProjectWorkflowConfigRealmType[] all(){
    return VALS;
  }


  /**
   * Uses the same scan as forName, but reports a miss as false instead of throwing.
   */
  public boolean has( String typeName ) {

    for (int i=0; i < VALS.length; i++)
      if (VALS[i].getName().equals( typeName )) return true;

    return false;

  }


}
