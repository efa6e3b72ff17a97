// Stand-in for the platform's parser of info node contents (the text page markup, see TokenizerImpl).
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.idml.impl.TokenizerImpl;

public class Parser
{
   public IDMLTokenStream parse( String content )
   {
      return new TokenizerImpl().tokenize( content );
   }
}
