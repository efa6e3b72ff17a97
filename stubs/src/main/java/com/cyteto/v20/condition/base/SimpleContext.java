// Stand-in for the platform's condition context com.cyteto.v20.condition.base.SimpleContext (the
// platform is not available here).
package com.cyteto.v20.condition.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.document.DataItem;

public class SimpleContext implements ConditionContext {

   private final Application application;
   private final DataItem item;
   private final Object parent;

   /**
    * @param parent the enclosing context's data, if any
    */
   public SimpleContext( Application application, DataItem item, Object parent ) {
      this.application = application;
      this.item = item;
      this.parent = parent;
   }

   public Application getApplication() {
      return application;
   }

   public DataItem getItem() {
      return item;
   }

}
