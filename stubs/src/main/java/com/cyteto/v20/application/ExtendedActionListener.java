// Stand-in for the platform's com.cyteto.v20.application.ExtendedActionListener (the platform GUI is not
// available here): what a view, dialog or document template hands its actions to. The host calls
// actionPerformed with the command of the action and the view or document as source. Holds only the
// members the project calls.
package com.cyteto.v20.application;

import java.awt.event.ActionEvent;

public interface ExtendedActionListener {

   void actionPerformed( ActionEvent event ) throws Exception;

}
