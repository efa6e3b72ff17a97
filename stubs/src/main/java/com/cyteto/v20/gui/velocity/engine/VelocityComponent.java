// Stand-in for the platform GUI's com.cyteto.v20.gui.velocity.engine.VelocityComponent (the renderer is
// not rebuilt here): the application's component making Velocity templates from texts (real Apache
// Velocity). Holds only the members the project calls.
package com.cyteto.v20.gui.velocity.engine;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.io.StringReader;

import org.apache.velocity.Template;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public class VelocityComponent implements ApplicationComponent {

   private static RuntimeInstance runtime;

   public static VelocityComponent getInstance( Application application ) {
      VelocityComponent component = application.getComponentOfType( VelocityComponent.class );
      return component == null ? new VelocityComponent() : component;
   }

   private static synchronized RuntimeInstance getRuntime() throws Exception {
      if( runtime == null ) {
         RuntimeInstance created = new RuntimeInstance();
         created.setProperty( "runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute" );
         created.init();
         runtime = created;
      }
      return runtime;
   }

   /** The template of the adapter's text. */
   public Template getTemplate( com.cyteto.v20.templating.velocity.VelocityTemplateAdapter adapter ) throws Exception {
      return createTemplate( adapter.getText() );
   }

   /** A template of the script text. */
   public Template createTemplate( String script ) throws Exception {
      RuntimeInstance rs = getRuntime();
      SimpleNode node = rs.parse( new StringReader( script ), "script" );
      Template template = new Template();
      template.setRuntimeServices( rs );
      template.setData( node );
      template.initDocument();
      return template;
   }

}
