// Stand-in for the platform's com.cyteto.v20.format.block.ViewBasedBlock (the report layout renderer
// is not available here): instead of laying the definition out like a view, it writes the
// definition's texts one a line.
package com.cyteto.v20.format.block;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;

public class ViewBasedBlock implements Block {

   private final ViewBasedBlockDefinition definition;

   private ViewBasedBlock( ViewBasedBlockDefinition definition ) {
      this.definition = definition;
   }

   public static ViewBasedBlock createNew( Application application, ViewBasedBlockDefinition definition ) {
      return new ViewBasedBlock( definition );
   }

   /** One text line for each text field of the definition that holds a text. */
   public TokenStream evaluate( Object context ) {
      TokenStream tokens = new TokenStream();
      Document document = definition.getDefinition();
      for( int i = 0; i < document.size(); i++ ) {
         Value value = document.getValue( i );
         if( value != null && value.getType() == Value.TYPE_STRING && !value.isNull() ) {
            try {
               tokens.write( Text.line( value.stringValue() ) );
            }
            catch( FormatterException ex ) {
               throw new IllegalStateException( ex );
            }
         }
      }
      return tokens;
   }
}
