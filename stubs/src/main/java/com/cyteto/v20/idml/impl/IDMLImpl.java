// Stand-in for the platform's markup renderer: tokenizes the text and hands the tokens to the formatter.
package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDML;
import com.cyteto.v20.idml.IDMLFormatter;

import java.io.StringWriter;
import java.io.Writer;

public class IDMLImpl implements IDML
{
   private final TokenizerImpl tokenizer;
   private final IDMLFormatter formatter;

   public IDMLImpl( TokenizerImpl tokenizer, IDMLFormatter formatter )
   {
      this.tokenizer = tokenizer;
      this.formatter = formatter;
   }

   public String render( String text )
   {
      try
      {
         return render( text, new StringWriter() );
      }
      catch ( RuntimeException ex )
      {
         throw ex;
      }
      catch ( Exception ex )
      {
         throw new IllegalStateException( "Cannot render text", ex );
      }
   }

   public String render( String text, Writer out ) throws Exception
   {
      formatter.format( tokenizer.tokenize( text ), out );
      return out == null ? null : out.toString();
   }
}
