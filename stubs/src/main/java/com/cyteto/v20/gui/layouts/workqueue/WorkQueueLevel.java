// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.workqueue.WorkQueueLevel (the renderer is
// not rebuilt here): one level of a work queue: the layout of its documents and the field that links
// them. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.document.Document;

public class WorkQueueLevel {

   private final Document layout;
   private final String field;

   public WorkQueueLevel( Document layout, String field ) {
      this.layout = layout;
      this.field = field;
   }

   public Document getLayout() {
      return layout;
   }

   public String getField() {
      return field;
   }

}
