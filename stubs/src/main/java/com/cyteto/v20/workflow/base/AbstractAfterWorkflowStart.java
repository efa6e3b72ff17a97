// Stand-in for the platform's base of callbacks run after a workflow start on a document, written from the
// application's callers.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.AfterWorkflowStart;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAfterWorkflowStart implements AfterWorkflowStart
{
   protected final Application application;
   protected final Document document;
   private final Map<String, Object> values = new HashMap<String, Object>();

   public AbstractAfterWorkflowStart( Application application, Document document )
   {
      this.application = application;
      this.document = document;
   }

   /** Keeps a value for the callback. */
   public void set( String name, Object value )
   {
      values.put( name, value );
   }

   public Object get( String name )
   {
      return values.get( name );
   }
}
