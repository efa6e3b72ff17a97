// Stand-in for the platform's com.cyteto.v20.format.block.ViewBasedBlockDefinition (the report
// layout renderer is not available here): the definition document of a block laid out like a view.
package com.cyteto.v20.format.block;

import com.cyteto.v20.document.Document;

public class ViewBasedBlockDefinition {

   private final Document definition;

   public ViewBasedBlockDefinition( Document definition ) {
      this.definition = definition;
   }

   Document getDefinition() {
      return definition;
   }
}
