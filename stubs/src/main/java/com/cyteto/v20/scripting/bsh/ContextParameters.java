// Stand-in for the platform's parameters handed to a script: the application or document it runs for, the
// object that started it, and named values the script reads and writes. Written from the application's callers.
package com.cyteto.v20.scripting.bsh;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import java.util.HashMap;
import java.util.Map;

public class ContextParameters implements Iterable<String>
{
   private final Application application;
   private final Document document;
   private final Map<String, Object> values = new HashMap<String, Object>();
   private Object source;

   public ContextParameters( Application application )
   {
      this.application = application;
      this.document = null;
   }

   public ContextParameters( Document document )
   {
      this.application = document.getApplication();
      this.document = document;
   }

   /** The parameters of a view: its application and document, the view as parameter "view". */
   public ContextParameters( View view )
   {
      this.application = view.getApplication();
      this.document = view.getDocument();
      values.put( "view", view );
   }

   public Application getApplication()
   {
      return application;
   }

   public Document getDocument()
   {
      return document;
   }

   public Object getSource()
   {
      return source;
   }

   public void setSource( Object source )
   {
      this.source = source;
   }

   /** The view given as parameter "view", or null. */
   public View getView()
   {
      Object view = values.get( "view" );
      return view instanceof View ? (View) view : null;
   }

   /** The names of the values. */
   public java.util.Iterator<String> iterator()
   {
      return values.keySet().iterator();
   }

   public Object get( String name )
   {
      return values.get( name );
   }

   public void put( String name, Object value )
   {
      values.put( name, value );
   }
}
