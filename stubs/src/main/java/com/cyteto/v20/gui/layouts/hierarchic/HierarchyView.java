// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.hierarchic.HierarchyView (the renderer is
// not rebuilt here): a view of a document and the documents below it, level by level. Holds only the
// members the project calls.
package com.cyteto.v20.gui.layouts.hierarchic;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

public class HierarchyView extends View {

   private final HierarchyConfig config;

   public HierarchyView( Application application, Document document, HierarchyConfig config ) {
      super( application );
      setDocument( document );
      this.config = config;
      setCaption( config.getDisplayName() );
   }

   public HierarchyConfig getConfig() {
      return config;
   }

}
