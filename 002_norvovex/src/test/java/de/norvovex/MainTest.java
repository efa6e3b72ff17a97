/*
 * Checks the usage text that Main prints to standard out when called without arguments and when
 * called with an unknown module name. Each call writes into its own UTF-8 buffer. The original
 * stream is restored in a finally block before the texts are checked.
 */
package de.norvovex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class MainTest {

   @Test
   public void printsUsageWithoutOrWithUnknownModule() throws Exception {
      PrintStream stdout = System.out;
      ByteArrayOutputStream none = new ByteArrayOutputStream();
      ByteArrayOutputStream unknown = new ByteArrayOutputStream();
      try {
         // The stream is created with autoflush, so main's output is in the buffer by the time it
         // is read.
         System.setOut( new PrintStream( none, true, "UTF-8" ) );
         Main.main();
         System.setOut( new PrintStream( unknown, true, "UTF-8" ) );
         Main.main( "nosuchmodule", "x" );
      } finally {
         // Restoring standard out in finally keeps later tests printing to the console even if
         // main throws.
         System.setOut( stdout );
      }
      String noneText = none.toString( "UTF-8" );
      assertTrue( noneText.startsWith( "Argument required" ), noneText );
      assertTrue( noneText.contains( "ci ........... " ), noneText );
      String unknownText = unknown.toString( "UTF-8" );
      assertTrue( unknownText.startsWith( "Unknown module nosuchmodule" ), unknownText );
      assertTrue( unknownText.contains( "usage" ), unknownText );
   }

}
