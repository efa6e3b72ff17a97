// Stand-in for the platform GUI's com.cyteto.v20.gui.velocity.engine.TemplateManager (the renderer is not
// rebuilt here): the application's component reading the template files of a GUI module, from the folder
// of the setting "bsm.templates.dir" or else from the class path ("/<module>/<path>"). Holds only the
// members the project calls.
package com.cyteto.v20.gui.velocity.engine;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TemplateManager implements ApplicationComponent {

   private final Map<String, String> cache = new HashMap<String, String>();

   public static TemplateManager getInstance( Application application ) {
      TemplateManager manager = application.getComponentOfType( TemplateManager.class );
      return manager == null ? new TemplateManager() : manager;
   }

   /**
    * The Velocity template of that name (the file "<name>.vm" of the module "gui") for the GUI
    * generation.
    */
   public org.apache.velocity.Template get( String name, com.cyteto.v20.application.GuiLevel guiLevel )
      throws com.cyteto.bsm.webgui.runtime.GuiRuntimeException {
      try {
         String text = importFile( "gui", name + ".vm", true );
         org.apache.velocity.runtime.RuntimeServices services = org.apache.velocity.runtime.RuntimeSingleton.getRuntimeServices();
         if( !org.apache.velocity.runtime.RuntimeSingleton.isInitialized() ) {
            org.apache.velocity.runtime.RuntimeSingleton.init();
         }
         org.apache.velocity.Template template = new org.apache.velocity.Template();
         template.setName( name );
         template.setRuntimeServices( services );
         template.setData( services.parse( new java.io.StringReader( text ), name ) );
         template.initDocument();
         return template;
      } catch( Exception ex ) {
         throw new com.cyteto.bsm.webgui.runtime.GuiRuntimeException( ex );
      }
   }

   /** As get( name, guiLevel ). */
   public org.apache.velocity.Template getTemplate( String name, com.cyteto.v20.application.GuiLevel guiLevel )
      throws com.cyteto.bsm.webgui.runtime.GuiRuntimeException {
      return get( name, guiLevel );
   }

   /**
    * The text of the module's template file (UTF-8); kept for later calls when cache is set.
    */
   public synchronized String importFile( String module, String path, boolean cache ) throws IOException {
      String key = module + "/" + path;
      String text = this.cache.get( key );
      if( text != null ) {
         return text;
      }
      String dir = System.getProperty( "bsm.templates.dir" );
      File file = dir == null ? null : new File( new File( dir, module ), path );
      InputStream in = file != null && file.isFile() ? new FileInputStream( file )
         : TemplateManager.class.getResourceAsStream( "/" + key );
      if( in == null ) {
         throw new FileNotFoundException( "No template " + key );
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for( int n; ( n = in.read( buffer ) ) > 0; ) {
            bytes.write( buffer, 0, n );
         }
         text = new String( bytes.toByteArray(), "UTF-8" );
      } finally {
         in.close();
      }
      if( cache ) {
         this.cache.put( key, text );
      }
      return text;
   }

}
