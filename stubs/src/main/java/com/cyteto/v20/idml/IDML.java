// Stand-in for the platform's renderer of a text page's markup, written from the application's callers.
package com.cyteto.v20.idml;

import java.io.Writer;

public interface IDML
{
   /** The text formatted by the renderer's formatter. */
   String render( String text );

   /** Formats the text to the writer (a formatter writing elsewhere may get null); returns what was written. */
   String render( String text, Writer out ) throws Exception;
}
