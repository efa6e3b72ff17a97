/*
 * Defines the MultiCurrency2 module under a fixed name, which MultiCurrencyUtils checks with
 * hasModule; the constructor just hands the application and config to SimpleModule.
 */
package de.norvovex.modules.multiCurrency2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class MultiCurrency2
    extends SimpleModule
{

  public static final String MODULE_NAME = "MultiCurrency2";



  public MultiCurrency2( Application application, 
                         DocumentBasedMultiCurrency2Config config )
  {
    super( application, config );
  }

}
