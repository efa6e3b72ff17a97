// Stand-in for the platform's token of a text page's markup, written from the application's callers.
package com.cyteto.v20.idml;

public interface IDMLToken
{
   /** Kinds of tokens: plain text, or a reference to a file of the page's folder. */
   enum Type
   {
      TEXT, FILE
   }

   Type getType();

   /** The text, or the name of the file ("#n" for the n-th file of the folder). */
   String getContent();
}
