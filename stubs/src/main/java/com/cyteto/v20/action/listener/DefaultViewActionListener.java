// Stand-in for the platform's com.cyteto.v20.action.listener.DefaultViewActionListener (the platform
// action layer is not available here): the base of the listeners of a document view. The host raises
// an event on a view (command "afterViewCreation", "onConfirm_<Name>", a button's action ...);
// actionPerformed runs the listener's method of that name that takes the event and the view. Holds only
// the members the project calls.
package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class DefaultViewActionListener implements ExtendedActionListener {

   public void actionPerformed( ActionEvent event ) throws Exception {
      DefaultTemplateActionListener.dispatch( this, event );
   }

   /** Raised before the view's components are made ("BeforeViewCreation"); nothing by default. */
   public void beforeViewCreation( ActionEvent event, View view ) {
   }

   /**
    * True if the view's document is stored without unsaved changes; else the view shows that it must be
    * saved first.
    */
   public boolean checkSaved( View view ) {
      Document document = view.getDocument();
      if( document != null && document.getChangeState() == ChangeState.Saved ) {
         return true;
      }
      view.showError( new LocalizedString( "System", "Please save the document first" ) );
      return false;
   }

   /** Raised after the view's components are made ("AfterViewCreation"); nothing by default. */
   public void afterViewCreation( ActionEvent event, View view ) throws Exception {
   }

   /** Raised after an action of the view's toolbar ("AfterToolbarAction"); nothing by default. */
   public void afterToolbarAction( ActionEvent event, View view ) throws Exception {
   }

   /** Raised after the view changed to another tab ("AfterTabChange"); nothing by default. */
   public void afterTabChange( ActionEvent event, View view ) throws Exception {
   }

}
