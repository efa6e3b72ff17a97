// Stand-in for the platform's markup tokenizer. A file of the page's folder is referred to as "{file:name}" (or
// "{file:#n}" for the n-th file); all else is text.
package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.idml.IDMLTokenStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TokenizerImpl
{
   private static final String FILE_START = "{file:";

   public IDMLTokenStream tokenize( String text )
   {
      List<IDMLToken> tokens = new ArrayList<IDMLToken>();
      String rest = text == null ? "" : text;
      while ( rest.length() > 0 )
      {
         int start = rest.indexOf( FILE_START );
         int end = start < 0 ? -1 : rest.indexOf( '}', start );
         if ( end < 0 )
         {
            tokens.add( token( IDMLToken.Type.TEXT, rest ) );
            break;
         }
         if ( start > 0 )
            tokens.add( token( IDMLToken.Type.TEXT, rest.substring( 0, start ) ) );
         tokens.add( token( IDMLToken.Type.FILE, rest.substring( start + FILE_START.length(), end ).trim() ) );
         rest = rest.substring( end + 1 );
      }
      final Iterator<IDMLToken> i = tokens.iterator();
      return new IDMLTokenStream()
      {
         public boolean hasNext()
         {
            return i.hasNext();
         }

         public IDMLToken next()
         {
            return i.next();
         }
      };
   }

   private static IDMLToken token( final IDMLToken.Type type, final String content )
   {
      return new IDMLToken()
      {
         public Type getType()
         {
            return type;
         }

         public String getContent()
         {
            return content;
         }
      };
   }
}
