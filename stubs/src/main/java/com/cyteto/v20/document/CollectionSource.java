// Stand-in for the platform's com.cyteto.v20.document.CollectionSource (the platform is not available
// here): where the choice list of a list column comes from, loaded per row. Holds only the members the
// project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public interface CollectionSource {

   /** The type of the values of the list. */
   byte getValueType();

   /** The values for the row context (may be null); with forceReload not from a cache. */
   ValueList getValues( Application application, Document context, boolean forceReload );

   /** Sets the properties of the document's field that name this source. */
   void setFieldProperty( Document document, String fieldName );

}
