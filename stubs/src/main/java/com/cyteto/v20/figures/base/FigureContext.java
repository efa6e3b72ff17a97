// Stand-in for the platform's key figure framework (not in this repository): what a Java figure of
// a field is computed in: the application, the document, the figure's named arguments; takes the
// result.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

public class FigureContext {

   private final Application application;
   private final Document document;
   private final Map<String, Object> arguments = new HashMap<>();
   private Value result;
   private Lifetime lifetime = Lifetime.Transaction;

   public FigureContext( Application application, Document document, Map<String, ?> arguments ) {
      this.application = application;
      this.document = document;
      if( arguments != null ) {
         this.arguments.putAll( arguments );
      }
   }

   public Application getApplication() {
      return application;
   }

   public Document getDocument() {
      return document;
   }

   /** The named argument of the figure, null when it is not given. */
   public Object get( String name ) {
      return arguments.get( name );
   }

   public void setResult( Value result ) {
      this.result = result;
   }

   public Value getResult() {
      return result;
   }

   /** How long the result may be kept (by default for the transaction). */
   public void setLifetime( Lifetime lifetime ) {
      this.lifetime = lifetime;
   }

}
