// Stand-in for the platform GUI's com.cyteto.v20.gui.RapidView (the renderer is not rebuilt here): the
// layout of a view read from a rapid view definition file (".rav") with the parts it defines; install
// hands it to the view for the host to lay out. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

import java.util.Collections;
import java.util.Set;

public class RapidView {

   private final Application application;
   /** The listener of the actions of the laid-out components. */
   private final Object listener;
   private final String file;
   private final Set<String> definitions;

   /** A layout without a listener of its own. */
   public RapidView( Application application, String file ) throws java.io.IOException {
      this( application, null, file );
   }

   /** A layout without a listener of its own, with the parts of the definitions. */
   public RapidView( Application application, String file, Set<String> definitions ) throws java.io.IOException {
      this( application, null, file, definitions );
   }

   public RapidView( Application application, Object listener, String file ) throws java.io.IOException {
      this( application, listener, file, Collections.<String> emptySet() );
   }

   public RapidView( Application application, Object listener, String file, Set<String> definitions ) throws java.io.IOException {
      this.application = application;
      this.listener = listener;
      this.file = file;
      this.definitions = definitions;
   }

   public String getFile() {
      return file;
   }

   /**
    * Hands the layout to the view (kept on it under this class's name) and installs the parts the
    * definition file beside the view's class or the listener's (or a class they extend), or the file
    * of that path (one the installation puts under the application path, e.g. config/views), names,
    * one a line: "TYPE name x y width height" with TYPE LABEL, BUTTON, FIELD or HTML ('#' starts a
    * comment); a line beginning with "[NAME]" is a part only with the definition NAME. Without such
    * a file no parts are made.
    */
   public void install( View view ) {
      view.putData( RapidView.class.getName(), this );
      java.io.InputStream in = null;
      for( Class<?> type = view.getClass(); in == null && type != null; type = type.getSuperclass() ) {
         in = type.getResourceAsStream( file );
      }
      for( Class<?> type = listener == null ? null : listener.getClass(); in == null && type != null; type = type.getSuperclass() ) {
         in = type.getResourceAsStream( file );
      }
      java.io.File path = new java.io.File( file );
      if( in == null && path.getParent() != null && path.isFile() ) {
         try {
            in = new java.io.FileInputStream( path );
         }
         catch( java.io.FileNotFoundException ex ) {
            throw new java.io.UncheckedIOException( ex );
         }
      }
      if( in == null ) {
         return;
      }
      try( java.io.BufferedReader reader = new java.io.BufferedReader( new java.io.InputStreamReader( in,
         java.nio.charset.StandardCharsets.UTF_8 ) ) ) {
         for( String line = reader.readLine(); line != null; line = reader.readLine() ) {
            String[] part = line.trim().split( "\\s+" );
            if( part[0].startsWith( "[" ) && part[0].endsWith( "]" ) ) {
               if( definitions == null || !definitions.contains( part[0].substring( 1, part[0].length() - 1 ) ) ) {
                  continue;
               }
               part = java.util.Arrays.copyOfRange( part, 1, part.length );
            }
            if( line.trim().isEmpty() || part[0].startsWith( "#" ) || part.length < 6 ) {
               continue;
            }
            byte type = "LABEL".equals( part[0] ) ? View.LABEL : "BUTTON".equals( part[0] ) ? View.BUTTON
               : "FIELD".equals( part[0] ) ? View.FIELD : View.HTML;
            view.install( view.createViewComponent( type, part[1], Integer.parseInt( part[2] ), Integer.parseInt( part[3] ),
               Integer.parseInt( part[4] ), Integer.parseInt( part[5] ) ) );
         }
      }
      catch( java.io.IOException ex ) {
         throw new java.io.UncheckedIOException( ex );
      }
   }

}
