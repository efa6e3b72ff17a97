// Stand-in for the platform's intro page rights com.cyteto.v20.intro.access.IntroAccessManager (host
// program not in this repository). Holds only the members the project calls.
package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Decides by the application's access control list which intro page plugins a user may use: the
 * key "plugin.Name" below the intro key, allowed unless the list takes it away.
 */
public class IntroAccessManager {

   private static final String KEY = IntroAccessManager.class.getName();

   private final Application application;

   private IntroAccessManager( Application application ) {
      this.application = application;
   }

   public static synchronized IntroAccessManager getInstance( Application application ) {
      IntroAccessManager manager = (IntroAccessManager) application.getData( KEY );
      if( manager == null ) {
         manager = new IntroAccessManager( application );
         application.putData( KEY, manager );
      }
      return manager;
   }

   public boolean getPluginAllowed( Class<?> factoryClass ) {
      String name = factoryClass.getSimpleName();
      return application.getAcl().enabled(
         new SimpleKey( IntroAcl.INTRO, "plugin." + name, new LocalizedString( "Portlet", name ) ), true );
   }

}
