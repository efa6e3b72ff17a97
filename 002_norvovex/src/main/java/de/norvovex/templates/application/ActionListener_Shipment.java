/*
 * Stamps a new shipment document's Date with the application's local time when the document is
 * created. Validation combines the generic DocumentValidator result with the validity already
 * stored on the document. Any non-null combined validity is written back and makes the check fail,
 * and other events go through the inherited template dispatch.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_Shipment extends DefaultTemplateActionListener
{



  @Override
  public void actionPerformed ( ActionEvent actionEvent )
    throws Exception
  {
    super.actionPerformed ( actionEvent );
  }



  public void afterCreate ( ActionEvent actionEvent, Document document )
    throws Exception
  {
    Application application = document.getApplication ();
    document.setValue ( "Date", application.getLocalTime ().now () );
  }



  private boolean acceptChange ( Document document )
  {
    DocumentValidity validity = null;

    if ( validity != null )
    {
      document.setValidity ( validity );
      return false;
    }
    return true;
  }



  @Override
  public boolean validityChecking ( ActionEvent actionEvent, Document document )
  {
    DocumentValidator validator = new DocumentValidator ();

    DocumentValidity validity = validator.validate ( document );

    acceptChange ( document );

    // A null validator result falls back to the stored validity; otherwise the stored validity is
    // added to it.
    if ( validity == null )
    {
      validity = document.getValidity ();
    }
    else
    {
      validity.add ( document.getValidity () );
    }

    if ( validity != null )
    {
      document.setValidity ( validity );
      return false;
    }
    return true;
  }

}
