// Stand-in for the platform's com.cyteto.v20.util.textdiff.PrettyHtml (the platform is not
// available here): shows a text difference as HTML.
package com.cyteto.v20.util.textdiff;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class PrettyHtml {

   /**
    * Writes the difference as a table of two columns: the first text with its deletions marked,
    * the second with its insertions marked; as a whole HTML page when page is set.
    */
   public static void sideBySideHtml( List<diff_match_patch.Diff> diffs, Writer out, boolean page ) throws IOException {
      StringBuilder left = new StringBuilder();
      StringBuilder right = new StringBuilder();
      for( diff_match_patch.Diff diff : diffs ) {
         String text = diff.text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
            .replace( "\n", "<br/>\n" );
         if( diff.operation == diff_match_patch.Operation.EQUAL ) {
            left.append( text );
            right.append( text );
         } else if( diff.operation == diff_match_patch.Operation.DELETE ) {
            left.append( "<del style=\"background:#ffd0d0\">" ).append( text ).append( "</del>" );
         } else {
            right.append( "<ins style=\"background:#d0ffd0\">" ).append( text ).append( "</ins>" );
         }
      }
      if( page ) {
         out.write( "<html><body>\n" );
      }
      out.write( "<table border=\"1\"><tr><td valign=\"top\">" + left + "</td><td valign=\"top\">" + right
         + "</td></tr></table>\n" );
      if( page ) {
         out.write( "</body></html>\n" );
      }
      out.flush();
   }

}
