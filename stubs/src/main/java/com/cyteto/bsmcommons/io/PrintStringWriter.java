// Stand-in for the platform's com.cyteto.bsmcommons.io.PrintStringWriter (the platform is not
// available here): a print writer whose text is read by toString.
package com.cyteto.bsmcommons.io;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PrintStringWriter extends PrintWriter {

   public PrintStringWriter() {
      super( new StringWriter() );
   }

   public String toString() {
      flush();
      return out.toString();
   }

}
