// Stand-in for com.cyteto.v20.gui.dialog.AnswerListener of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.dialog;

public interface AnswerListener {

   /** Called with the answer the user gave. */
   void afterAnswer( com.cyteto.v20.BSM.Answer answer );

}
