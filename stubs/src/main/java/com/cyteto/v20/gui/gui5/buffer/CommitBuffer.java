// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.buffer.CommitBuffer (the renderer is not
// rebuilt here): the views of the web GUI with changes not yet committed, by reference. Holds only the
// members the project calls.
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommitBuffer {

   private final Map<Gui5Ref, CommitBufferEntry> entries = new LinkedHashMap<Gui5Ref, CommitBufferEntry>();

   public synchronized void put( Gui5EnabledView view ) {
      entries.put( view.getRef(), new CommitBufferEntry( view ) );
   }

   public synchronized CommitBufferEntry get( Gui5Ref ref ) {
      return entries.get( ref );
   }

   /** The buffered view of that reference; null if none. */
   public synchronized Gui5EnabledView find( Gui5Ref ref ) {
      CommitBufferEntry entry = entries.get( ref );
      return entry == null ? null : entry.getView();
   }

}
