/*
 * Builds a SimpleModule from the application and a DocumentBasedHoaiConfig; MODULE_NAME matches
 * the Hoai key that FeeCalculation uses for its config.
 */
package de.norvovex.modules.hoai;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class HOAIModule extends SimpleModule {

  public static String MODULE_NAME = "Hoai";


  public HOAIModule(
      Application pApplication,
      DocumentBasedHoaiConfig pConfig ) {

    super( pApplication, pConfig );

  }
}
