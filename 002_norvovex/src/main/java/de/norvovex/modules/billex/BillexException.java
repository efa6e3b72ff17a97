/*
 * Billex module exception that holds either a message localized under "BillexModule" or a wrapped
 * cause.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class BillexException extends BaseException {

	
  public BillexException (String message) {
    super(new LocalizedString("BillexModule", message));
  }

  
  public BillexException (Exception exception) {
    super(exception);
  }
	
	
}
