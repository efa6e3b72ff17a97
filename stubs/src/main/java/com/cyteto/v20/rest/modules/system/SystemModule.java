// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): the module
// "System" that every REST application has: /{format}/System/Module lists the modules of the
// application with their entities and what each offers.
package com.cyteto.v20.rest.modules.system;

import com.cyteto.v20.rest.Entity;

public class SystemModule extends com.cyteto.v20.rest.Module {

   public SystemModule() {
      name = "System";
      entities.add( new Entity( null, Module.class, null, ModuleResource.class, true, false, true, false,
         false, null ) );
   }

}
