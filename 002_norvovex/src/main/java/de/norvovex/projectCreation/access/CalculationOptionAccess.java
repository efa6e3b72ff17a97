/*
 * Defines the calculationOption access key under the project-creation base key, with a localized
 * caption.
 */
package de.norvovex.projectCreation.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class CalculationOptionAccess extends SimpleKey {

  public CalculationOptionAccess() {
    super( ProjectCreationAcl.PROJECT_CREATION
    , "calculationOption"
    , new LocalizedString( "ForwardCalculation"
    					                    , "Calculation option" ) );
  }
  
}
