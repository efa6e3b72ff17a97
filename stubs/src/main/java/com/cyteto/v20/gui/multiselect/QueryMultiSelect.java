// Stand-in for com.cyteto.v20.gui.multiselect.QueryMultiSelect of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.locale.LocalizedString;

public class QueryMultiSelect {

   private Application application;
   private LocalizedString caption;
   private Query query;

   public QueryMultiSelect() {
   }

   /** A selection of the documents the query finds, shown under the caption. */
   public QueryMultiSelect( Application application, LocalizedString caption, Query query ) {
      this.application = application;
      this.caption = caption;
      this.query = query;
   }

}
