// Stand-in for the platform's com.cyteto.v20.util.summary.SummaryOptions (the platform is not
// available here): what a document summary takes in besides the document's own fields.
package com.cyteto.v20.util.summary;

import java.util.ArrayList;
import java.util.List;

public class SummaryOptions {

   /**
    * The links the summary follows: "Type.Field" (the documents the field of a document of that
    * type links to) or "Query: Type.OtherType.Field" (the documents of OtherType whose Field links
    * to a document of that type).
    */
   public final List<String> followLinks = new ArrayList<String>();

}
