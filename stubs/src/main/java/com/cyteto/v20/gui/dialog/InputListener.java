// Stand-in for com.cyteto.v20.gui.dialog.InputListener of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.dialog;

public interface InputListener {

   /** Called with the value the user entered. */
   void afterInput( com.cyteto.v20.document.Value input );

}
