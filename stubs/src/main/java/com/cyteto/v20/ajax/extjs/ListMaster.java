// Stand-in for com.cyteto.v20.ajax.extjs.ListMaster of the platform AJAX/JSON layer: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.template.DocumentField;

public class ListMaster {

   /**
    * The loader of the field's choice list for the rows of a grid; the stand-in renderer loads the
    * lists itself, so the loader carries nothing.
    */
   public static ListLoader createLoader( Application application, DocumentField field, LoadContext context,
      boolean perRow ) {
      return new ListLoader();
   }

   public static ListLoader createLoader( Application application, DocumentField field, LoadContext context ) {
      return createLoader( application, field, context, true );
   }

   /** The loader of the field's choice list, without a grid row as context. */
   public static ListLoader createLoader( Application application, DocumentField field ) {
      return createLoader( application, field, null );
   }

   /** The loader of a choice list from the source; the stand-in renderer loads the lists itself. */
   public static ListLoader createLoader( Application application, com.cyteto.v20.document.CollectionSource source,
      LoadContext context, boolean forceLoadOnExpand ) {
      return new ListLoader();
   }

}
