// Stand-in for the platform's condition manager com.cyteto.v20.condition.ConditionManager (the
// platform is not available here): finds a condition by its name among the components the host
// created (the product's conditions are components).
package com.cyteto.v20.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;

public class ConditionManager implements ServerComponent {

   private final Application application;

   public ConditionManager( Application application ) {
      this.application = application;
   }

   public void reload() {
   }

   /**
    * The condition of the name, or null when there is none.
    */
   public Condition get( String clientId, String name ) {
      for( Object component : application.getComponents() ) {
         if( component instanceof Condition && name.equals( ((Condition) component).getName() ) ) {
            return (Condition) component;
         }
      }
      return null;
   }

   /**
    * Whether the condition of the name holds for the item; false when there is no such condition.
    */
   /**
    * Whether the condition of the name, among the given application's components, holds for the
    * item; false when there is no such condition.
    */
   public boolean isTrue( String name, com.cyteto.v20.document.DataItem item, Application application ) {
      for( Object component : application.getComponents() ) {
         if( component instanceof Condition && name.equals( ((Condition) component).getName() ) ) {
            return ((Condition) component).evaluate( new com.cyteto.v20.condition.base.SimpleContext( application, item, null ),
                  ShowMessage.If.Never ).getResult() == com.cyteto.v20.condition.constants.ConditionResult.Type.True;
         }
      }
      return false;
   }

   public boolean isTrue( String name, com.cyteto.v20.document.DataItem item ) {
      Condition condition = get( application.getClientId(), name );
      return condition != null && condition.evaluate( new com.cyteto.v20.condition.base.SimpleContext( application, item, null ),
            ShowMessage.If.Never ).getResult() == com.cyteto.v20.condition.constants.ConditionResult.Type.True;
   }

}
