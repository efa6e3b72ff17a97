// Stand-in for the platform's token list com.cyteto.v20.format.token.TokenStream (the platform is
// not available here).
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Writer;

import java.util.ArrayList;
import java.util.List;

/**
 * Formatted output kept as its tokens, in order, to be handed on to another stream or writer.
 */
public class TokenStream implements Block, Writer {

   private final List<Object> tokens = new ArrayList<Object>();

   public TokenStream() {
   }

   public List<Object> getTokens() {
      return tokens;
   }

   public void write( Table table ) throws FormatterException {
      tokens.add( table );
   }

   public void write( SimpleCell cell ) throws FormatterException {
      tokens.add( cell );
   }

   public void write( Cell cell ) throws FormatterException {
      tokens.add( cell );
   }

   public void write( Text text ) throws FormatterException {
      tokens.add( text );
   }

   public void write( Image image ) throws FormatterException {
      tokens.add( image );
   }

   public void write( LineBreak lineBreak ) throws FormatterException {
      tokens.add( lineBreak );
   }

   /**
    * Ends the table opened last.
    */
   public void close( Table table ) throws FormatterException {
      tokens.add( new Close( table ) );
   }

   /**
    * Ends a cell; cells end by themselves, so nothing is kept.
    */
   public void close( Cell cell ) throws FormatterException {
   }

   /**
    * Hands all tokens on to the other stream.
    */
   public void flush( TokenStream target ) throws FormatterException {
      target.tokens.addAll( tokens );
   }

   /**
    * Hands all tokens on to the writer.
    */
   public void flush( Writer writer ) throws FormatterException {
      for( Object token : tokens ) {
         if( token instanceof Table ) {
            writer.write( (Table) token );
         }
         else if( token instanceof SimpleCell ) {
            writer.write( (SimpleCell) token );
         }
         else if( token instanceof Cell ) {
            writer.write( new SimpleCell( ((Cell) token).getTokenString() ) );
         }
         else if( token instanceof Text ) {
            writer.write( (Text) token );
         }
         else if( token instanceof Image ) {
            writer.write( (Image) token );
         }
         else if( token instanceof LineBreak ) {
            writer.write( Text.line( "" ) );
         }
         else if( token instanceof Close ) {
            writer.close( ((Close) token).table );
         }
      }
   }

   /**
    * A token stream stands for itself in any context.
    */
   public TokenStream evaluate( Object context ) {
      return this;
   }

   private static class Close {

      private final Table table;

      Close( Table table ) {
         this.table = table;
      }

   }

}
