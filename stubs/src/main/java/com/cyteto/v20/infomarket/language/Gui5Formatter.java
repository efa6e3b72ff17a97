// Stand-in for the platform's HTML formatter of info node contents: text escaped with its line breaks, file
// references shown by name.
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.idml.IDMLFormatter;
import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;

import java.io.IOException;
import java.io.Writer;

public class Gui5Formatter implements IDMLFormatter
{
   public Gui5Formatter( Application application )
   {
   }

   public void format( IDMLTokenStream tokens, Writer out )
   {
      try
      {
         while ( tokens.hasNext() )
         {
            IDMLToken token = tokens.next();
            String text = token.getContent().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
            out.write( token.getType() == IDMLToken.Type.FILE ? "[" + text + "]" : text.replace( "\n", "<br/>" ) );
         }
         out.flush();
      }
      catch ( IOException ex )
      {
         throw new IllegalStateException( "Cannot write the formatted content", ex );
      }
   }
}
