// Stand-in for com.cyteto.v20.gui.cgi.Gui4ValidationContext of the platform GUI (renderer not rebuilt
// here): the validation context of a document shown in a view. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.gui.View;

public class Gui4ValidationContext implements ValidationContext {

   private final View view;

   public Gui4ValidationContext( View view ) {
      this.view = view;
   }

}
