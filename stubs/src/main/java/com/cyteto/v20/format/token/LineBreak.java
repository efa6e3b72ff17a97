// Stand-in for the platform's line break token com.cyteto.v20.format.token.LineBreak (the platform
// is not available here).
package com.cyteto.v20.format.token;

public class LineBreak {

   public LineBreak() {
   }

}
