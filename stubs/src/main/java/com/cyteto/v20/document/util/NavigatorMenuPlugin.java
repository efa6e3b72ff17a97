// Stand-in for the platform GUI's navigator plugin com.cyteto.v20.document.util.NavigatorMenuPlugin (the
// renderer is not rebuilt here): shows a list of documents in the navigator, from which the user pastes
// into a target. Holds only the members the project calls.
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Pastable;
import com.cyteto.v20.gui.View;

public class NavigatorMenuPlugin {

   /**
    * Shows the linked documents as a list with the caption; what the user pastes from the list goes
    * to the target (kept on the list's view under Pastable's name).
    */
   public void showCollection( View view, String caption, Pastable target, ValueList links ) {
      View list = new View( new CollectionDocument( view.getApplication(), caption, links ) );
      list.setCaption( caption );
      list.putData( Pastable.class.getName(), target );
      view.getApplication().show( list );
   }

}
