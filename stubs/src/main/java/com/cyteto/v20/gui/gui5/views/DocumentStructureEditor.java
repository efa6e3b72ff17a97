// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.DocumentStructureEditor (the renderer is
// not rebuilt here): a web GUI view editing the structure below root documents as its configuration
// says. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;

import java.util.Arrays;
import java.util.List;

public class DocumentStructureEditor extends View {

   private final DocumentStructureEditorConfig config;
   private final List<Document> roots;

   public DocumentStructureEditor( Gui5Application application, DocumentStructureEditorConfig config,
      Document[] roots ) {
      super( (Application) application );
      this.config = config;
      this.roots = Arrays.asList( roots );
      setIcon( config.getIcon() );
      if( roots.length == 1 ) {
         setDocument( roots[0] );
      }
   }

   public DocumentStructureEditorConfig getConfig() {
      return config;
   }

}
