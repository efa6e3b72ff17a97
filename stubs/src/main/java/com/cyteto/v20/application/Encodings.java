// Stand-in for the platform's com.cyteto.v20.application.Encodings (the platform is not available
// here): the character encodings the platform writes files in. Holds only the members the project calls.
package com.cyteto.v20.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Encodings {

   public static final String UTF_8 = "UTF-8";

   /** A writer of the file (made anew) in the encoding. */
   public static Writer createWriter( File file, String encoding ) throws IOException {
      return new OutputStreamWriter( new FileOutputStream( file ), encoding );
   }

}
