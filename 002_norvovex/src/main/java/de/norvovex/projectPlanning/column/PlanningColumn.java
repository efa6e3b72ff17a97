package de.norvovex.projectPlanning.column;

import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.projectPlanning.FieldColumn;

/**
 * An extra column of the project planning, supplied as a component beside the built-in ones. It
 * reads and writes its field of the entities it supports itself, and says where it goes in the
 * planning configuration.
 */
public interface PlanningColumn extends FieldColumn {

   /**
    * True if the column has a value for entities of the type.
    */
   boolean supports( EntityType entityType );

   /**
    * For entity types that supports() rejects, the column has no value.
    */
   Value getValue( Entity entity );

   void setValue( Entity entity, Value value );

   /**
    * The column's index in the planning configuration; outside the built-in range 0..21.
    */
   int getIndex();

   /**
    * The sort key of the column in the planning configuration.
    */
   String getSort();

}
