// Stand-in for the platform GUI's com.cyteto.v20.gui.velocity.util.VelocityUtils (the renderer is not
// rebuilt here): merges a Velocity template text with a context (real Apache Velocity). Holds only the
// members the project calls.
package com.cyteto.v20.gui.velocity.util;

import com.cyteto.v20.application.Application;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public class VelocityUtils {

   private static VelocityEngine engine;

   static synchronized VelocityEngine getEngine() {
      if( engine == null ) {
         VelocityEngine created = new VelocityEngine();
         created.setProperty( "runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute" );
         created.init();
         engine = created;
      }
      return engine;
   }

   public static String mergeString( String template, Context context ) {
      StringWriter out = new StringWriter();
      getEngine().evaluate( context, out, "template", template );
      return out.toString();
   }

   /** Merges the template with the values of the map (and the application as "application"). */
   public static String mergeString( Application application, String template, Map<String, Object> values ) {
      VelocityContext context = new VelocityContext();
      context.put( "application", application );
      for( Map.Entry<String, Object> entry : values.entrySet() ) {
         context.put( entry.getKey(), entry.getValue() );
      }
      return mergeString( template, context );
   }

}
