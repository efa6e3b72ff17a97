// Stand-in for the platform's com.cyteto.v20.build.BuildNode (the platform's application building is
// not available here): an entry of the application's navigation tree (menus, areas) that runs an
// action. Holds only the members the project calls.
package com.cyteto.v20.build;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;

public interface BuildNode extends Browseable {

   BuildKey getKey();

   AccessControlKey getAccessControlKey();

   Action getAction();

   Color getBackgroundColor();

   LocalizeableObject getCaption();

   String getGroup();

   boolean getHighlight();

   String getIcon();

   boolean isNewLine();

   boolean isSeparator();

   boolean getAjax();

   void setAjax( boolean ajax );

   boolean getConfirmOnFrontend();

   void setConfirmOnFrontend( boolean confirmOnFrontend );

}
