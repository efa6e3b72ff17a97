// Stand-in for the platform's com.cyteto.v20.build.standard.StandardApplicationBuilder (the platform's
// application building is not available here): the standard keys of the navigation tree. Holds only the
// members the project calls.
package com.cyteto.v20.build.standard;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;

public class StandardApplicationBuilder {

   /** The key under which the areas of the application stand. */
   public static final BuildKey AREAS_KEY = new SimpleBuildKey( null, "areas" );

}
