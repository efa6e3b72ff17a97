/*
 * Before a service offer is inserted or updated, follows its OfferHeader.Project link. Only when a
 * project is reached does it have a ServiceOffer wrapper create rights for the document, passing
 * false. A null document, or an offer that reaches no project, is left untouched.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.project.ServiceOffer;

import java.awt.event.ActionEvent;

public class ActionListener_ServiceOffer extends DefaultTemplateActionListener
{

  public ActionListener_ServiceOffer()
  {
  }



  public void beforeUpdate ( final ActionEvent actionEvent, final Document document )
    throws Exception
  {
    if ( document != null )
    {
      Document project = document.followLinks ( "OfferHeader.Project", false, false, true, false );
      if ( project != null )
      {
        new ServiceOffer ( document ).createRights ( false );
      }
    }
  }



  public void beforeInsert ( final ActionEvent actionEvent, final Document document )
    throws Exception
  {
    if ( document != null )
    {
      Document project = document.followLinks ( "OfferHeader.Project", false, false, true, false );
      if ( project != null )
      {
        new ServiceOffer ( document ).createRights ( false );
      }
    }
  }

}
