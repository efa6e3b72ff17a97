// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry (the renderer is not
// rebuilt here): a view with changes not yet committed. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

public class CommitBufferEntry {

   private final Gui5EnabledView view;

   public CommitBufferEntry( Gui5EnabledView view ) {
      this.view = view;
   }

   public Gui5EnabledView getView() {
      return view;
   }

}
