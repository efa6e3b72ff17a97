package de.norvovex.project;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

/**
 * Server collection of the ways a vacation entitlement is granted in the month a contract begins
 * or ends, the choices of the settings VacationEntitlementContractBegin and
 * VacationEntitlementContractEnd: pro rata by days, for full months only, or only when the contract
 * runs from (or to) the first of the month.
 */
public class VacationEntitlementType extends SimpleServerCollection implements ServerComponent {

   /**
    * The constant names are the values of the collection; renaming one changes the value that
    * settings hold.
    */
   public static enum Type {
      ProRata,
      OnlyFullMonths,
      OnlyFirstOfMonth
   }

   public static final String NAME = "VacationEntitlementType";

   public VacationEntitlementType( ServerCollectionManager serverCollectionManager ) {
      super( serverCollectionManager, NAME );
      // Adds one value per constant, in declaration order, each being the constant's name.
      for ( Type type : Type.values() ) {
         add( new Value( type.name() ) );
      }
   }

}
