/*
 * Template listener that keeps the inherited event dispatch and adds only a validity check. The
 * generic DocumentValidator result is combined with the validity already stored on the document,
 * and any resulting validity is written back and rejects the change. The creation hook only
 * fetches the application and changes nothing.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_Sample extends DefaultTemplateActionListener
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
    document.getApplication ();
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
    // appended.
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
