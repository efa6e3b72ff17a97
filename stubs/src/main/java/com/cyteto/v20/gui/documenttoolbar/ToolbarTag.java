// Stand-in for com.cyteto.v20.gui.documenttoolbar.ToolbarTag of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.v20.document.Document;

public class ToolbarTag {

   /** Puts the document toolbar's actions on the document (the toolbar is the GUI's: nothing here). */
   public static void installActionsCollection( Document document ) {
   }

}
