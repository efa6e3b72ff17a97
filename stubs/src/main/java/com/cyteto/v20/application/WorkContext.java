// Stand-in for the platform's com.cyteto.v20.application.WorkContext (the platform is not available
// here): what a view registers in the current transaction while it saves documents it holds in
// memory, so that links followed during those saves reach its documents instead of the stored
// ones (see Transaction.setWorkContext, Document.followLink).
package com.cyteto.v20.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public interface WorkContext {

   /**
    * The document the context holds for the link, or null when the stored one counts.
    */
   Document getContextDocument( DocumentLink link );

}
