// Stand-in for the platform's intro page com.cyteto.v20.intro.my.impl.ListPortlet (host program not in
// this repository). Holds only the members the project calls.
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.BasePortlet;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;

/**
 * A portlet that shows a list of documents: its view's document holds them in the field "List".
 */
public abstract class ListPortlet extends BasePortlet {

   private final View view;

   protected ListPortlet( Application application, PortalView portalView, PortletConfig portletConfig ) {
      super( application, portalView, portletConfig );
      Document document = new DocumentImpl( application );
      document.setValue( "List", new Value( Value.TYPE_COLLECTION ) );
      view = new View( document );
   }

   /** The links of the listed documents. */
   protected abstract ValueList getListData();

   public Document getDocument() {
      return view.getDocument();
   }

   /**
    * The view with the list filled from the data.
    */
   public View getView() {
      view.getDocument().setValue( "List", new Value( getListData() ) );
      return view;
   }

}
