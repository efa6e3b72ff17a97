// Stand-in for the platform's formatter writing markup tokens in an output format, written from the
// application's implementers.
package com.cyteto.v20.idml;

import java.io.Writer;

public interface IDMLFormatter
{
   void format( IDMLTokenStream tokens, Writer out ) throws Exception;
}
