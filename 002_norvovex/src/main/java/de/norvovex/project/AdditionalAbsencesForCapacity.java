package de.norvovex.project;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.WorkingTimeType;

/**
 * Server collection of the presences waiting for approval, the choices of the setting
 * AdditionalAbsencesForCapacity: the chosen ones count as absences when a capacity is computed.
 */
public class AdditionalAbsencesForCapacity extends SimpleServerCollection implements ServerComponent {

   public static final String NAME = "AdditionalAbsencesForCapacity";

   public AdditionalAbsencesForCapacity( ServerCollectionManager serverCollectionManager ) {
      super( serverCollectionManager, NAME );
      // Adds one choice per preliminary working time type, by its name, in the order
      // getAllPreliminary returns them. The list is fixed once the collection is built.
      for ( WorkingTimeType type : WorkingTimeType.getAllPreliminary() ) {
         add( new Value( type.getName() ) );
      }
   }

}
