// Stand-in for the platform's execution context of a notice sent outside a workflow: the document it is about.
// A value is read from the document's field of that name; the document's own type name gives a link to it.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ExecutionContext;

public class SimpleExecutionContext implements ExecutionContext
{
   private Document contextItem;

   public void setContextItem( Document contextItem )
   {
      this.contextItem = contextItem;
   }

   public Value unpersist( String name )
   {
      if ( contextItem == null )
         return null;
      if ( contextItem.hasValue( name ) )
         return contextItem.getValue( name );
      if ( name.equalsIgnoreCase( contextItem.getType() ) )
         return new Value( contextItem.createDocumentLink() );
      return null;
   }
}
