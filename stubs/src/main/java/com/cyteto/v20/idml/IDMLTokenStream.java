// Stand-in for the platform's stream of markup tokens, written from the application's callers.
package com.cyteto.v20.idml;

public interface IDMLTokenStream
{
   boolean hasNext();

   IDMLToken next();
}
