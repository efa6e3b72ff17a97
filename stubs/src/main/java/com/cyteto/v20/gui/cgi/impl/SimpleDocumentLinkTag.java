// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.impl.SimpleDocumentLinkTag (the renderer is not
// rebuilt here): an HTML link that opens a document in the web GUI. Holds only the members the project
// calls.
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.cgi.ServletApplication;

public class SimpleDocumentLinkTag {

   private final ServletApplication application;
   private final DocumentLink link;
   private boolean showDocumentType = true;
   private boolean showIcon = true;

   public SimpleDocumentLinkTag( ServletApplication application, DocumentLink link ) {
      this.application = application;
      this.link = link;
   }

   public void setShowDocumentType( boolean showDocumentType ) {
      this.showDocumentType = showDocumentType;
   }

   public void setShowIcon( boolean showIcon ) {
      this.showIcon = showIcon;
   }

   public String toString() {
      String text = ( showDocumentType ? link.getType() + " " : "" ) + link.getKey();
      String icon = showIcon ? "<img src=\"icons/16/" + link.getType() + ".png\"> " : "";
      return "<a href=\"" + application.getServletURL() + "?show=" + link + "\">" + icon
         + text.replace( "&", "&amp;" ).replace( "<", "&lt;" ) + "</a>";
   }

}
