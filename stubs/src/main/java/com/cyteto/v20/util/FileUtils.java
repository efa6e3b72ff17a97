// Stand-in for the platform's file helper com.cyteto.v20.util.FileUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class FileUtils {

   /** The URL of the file servlet that serves registered files ("?f=..." follows). */
   public static String getUrlBase( com.cyteto.v20.application.Application application, boolean absolute ) {
      String servlet = application instanceof com.cyteto.v20.gui.cgi.ServletApplication
         ? ( (com.cyteto.v20.gui.cgi.ServletApplication)application ).getServletURL() : "";
      return ( absolute ? servlet : "" ) + "file";
   }

   public static String getUrlBase( com.cyteto.v20.application.Application application ) {
      return getUrlBase( application, false );
   }

   /**
    * The text of the file (UTF-8).
    */
   public static StringBuffer readFile( String name ) throws IOException {
      return readFile( new File( name ) );
   }

   public static StringBuffer readFile( File file ) throws IOException {
      return new StringBuffer( new String( java.nio.file.Files.readAllBytes( file.toPath() ), "UTF-8" ) );
   }

   /**
    * Copies everything from in to out; closes neither.
    */
   public static void pipe( InputStream in, OutputStream out ) throws IOException {
      byte[] buffer = new byte[8192];
      int count;
      while( ( count = in.read( buffer ) ) != -1 ) {
         out.write( buffer, 0, count );
      }
      out.flush();
   }

   /**
    * Copies everything from in to out in the default encoding; closes neither.
    */
   public static void pipe( InputStream in, Writer out ) throws IOException {
      pipe( new InputStreamReader( in ), out );
   }

   /**
    * Copies everything from in to out; closes neither.
    */
   public static void pipe( Reader in, Writer out ) throws IOException {
      char[] buffer = new char[8192];
      int count;
      while( ( count = in.read( buffer ) ) != -1 ) {
         out.write( buffer, 0, count );
      }
      out.flush();
   }

   /**
    * Copies in to out in a started daemon thread, which ends at the end of in; closes neither.
    */
   public static Thread pipeBackground( final InputStream in, final OutputStream out ) {
      Thread thread = new Thread( "pipe" ) {
         public void run() {
            try {
               pipe( in, out );
            } catch( IOException ex ) {
               // the reader or writer was closed
            }
         }
      };
      thread.setDaemon( true );
      thread.start();
      return thread;
   }

   /**
    * The files of the directory whose names match the last part of the path, where * stands for
    * any text and ? for one character (e.g. "/export/Invoice_*.txt"), sorted by name; none when
    * the directory does not exist.
    */
   public static File[] dirFiles( String pattern ) {
      File path = new File( pattern );
      File dir = path.getAbsoluteFile().getParentFile();
      StringBuffer regex = new StringBuffer();
      for( char c : path.getName().toCharArray() ) {
         regex.append( c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote( String.valueOf( c ) ) );
      }
      final java.util.regex.Pattern names = java.util.regex.Pattern.compile( regex.toString() );
      File[] files = dir == null ? null : dir.listFiles( new java.io.FileFilter() {
         public boolean accept( File file ) {
            return file.isFile() && names.matcher( file.getName() ).matches();
         }
      } );
      if( files == null ) {
         return new File[0];
      }
      java.util.Arrays.sort( files );
      return files;
   }

   /**
    * A new empty directory in the temporary directory, its name from the prefix and suffix.
    */
   public static File createTempDir( String prefix, String suffix ) throws IOException {
      return java.nio.file.Files.createTempDirectory( prefix + "_" + suffix + "_" ).toFile();
   }

   /** A new empty directory inside the parent directory (created if missing). */
   public static File createTempDir( File parent, String prefix, String suffix ) throws IOException {
      parent.mkdirs();
      return java.nio.file.Files.createTempDirectory( parent.toPath(), prefix + "_" + suffix + "_" ).toFile();
   }

   /** The names of the files the pattern (a directory and a name with '*' wildcards) matches. */
   public static String[] dir( String pattern ) {
      return dir( pattern, false );
   }

   /**
    * The names of the files that dirFiles finds for the pattern, with fullPath their paths.
    */
   public static String[] dir( String pattern, boolean fullPath ) {
      File[] files = dirFiles( pattern );
      String[] names = new String[files.length];
      for( int i = 0; i < files.length; i++ ) {
         names[i] = fullPath ? files[i].getPath() : files[i].getName();
      }
      return names;
   }

   /**
    * Deletes the directory with everything in it (a link is deleted, not followed); true if it is
    * gone afterwards.
    */
   public static boolean rmdir( File dir ) {
      File[] files = dir.isDirectory() && !java.nio.file.Files.isSymbolicLink( dir.toPath() )
         ? dir.listFiles() : null;
      if( files != null ) {
         for( File file : files ) {
            rmdir( file );
         }
      }
      dir.delete();
      return !dir.exists();
   }

   /** Deletes the directory of the path with everything in it, as rmdir( File ). */
   public static boolean rmdir( String dir ) {
      return rmdir( new File( dir ) );
   }

   /**
    * The path with characters a file name may not hold replaced by underscores in its last part.
    */
   public static String beautifyFilename( String path ) {
      int slash = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( java.io.File.separatorChar ) );
      return path.substring( 0, slash + 1 ) + StringUtils.purifyFileName( path.substring( slash + 1 ) );
   }

   /** Moves the file to the target (copied and deleted where it cannot be renamed). */
   public static void move( File file, File target ) throws IOException {
      java.nio.file.Files.move( file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
   }

   /** The text of the file (UTF-8). */
   public static String getText( File file ) throws IOException {
      return readFile( file ).toString();
   }

   /** The file name with the characters a file name may not hold replaced. */
   public static String cleanFileName( String name ) {
      return StringUtils.purifyFileName( name );
   }

   /** The file name with the characters a file name may not hold replaced, as StringUtils.purifyFileName. */
   public static String purifyFileName( String name ) {
      return StringUtils.purifyFileName( name );
   }

   /** As purifyFileName, with umlauts and sharp s spelled out in ASCII (Ae, oe, ss ...). */
   public static String purifyFileNameNoUmlauts( String name ) {
      String ascii = name.replace( "\u00c4", "Ae" ).replace( "\u00d6", "Oe" ).replace( "\u00dc", "Ue" )
         .replace( "\u00e4", "ae" ).replace( "\u00f6", "oe" ).replace( "\u00fc", "ue" ).replace( "\u00df", "ss" );
      return purifyFileName( ascii );
   }

   /** Writes the text into the file (UTF-8), after what it holds when append. */
   public static void setText( File file, String text, boolean append ) throws IOException {
      java.io.Writer out = new java.io.OutputStreamWriter( new java.io.FileOutputStream( file, append ), "UTF-8" );
      try {
         out.write( text );
      } finally {
         out.close();
      }
   }

   /** Copies the file to the target file (replacing it). */
   public static void copy( String file, String target ) throws IOException {
      java.nio.file.Files.copy( new File( file ).toPath(), new File( target ).toPath(),
         java.nio.file.StandardCopyOption.REPLACE_EXISTING );
   }

   /**
    * Copies the file into the directory (keeping its name).
    */
   public static void copy( File file, File directory ) throws IOException {
      java.nio.file.Files.copy( file.toPath(), new File( directory, file.getName() ).toPath(),
         java.nio.file.StandardCopyOption.REPLACE_EXISTING );
   }

   /**
    * Makes link a symbolic link to the file or directory target (absolute); the flag is not used
    * here.
    */
   public static void createLink( File target, File link, boolean unused ) throws IOException {
      java.nio.file.Files.createSymbolicLink( link.toPath(), target.getAbsoluteFile().toPath() );
   }

   /**
    * Adds the text as a line at the end of the file (UTF-8), which is created if missing.
    */
   public static void addText( File file, String text ) throws IOException {
      String before = file.exists() ? getText( file ) : "";
      setText( file, ( before.isEmpty() || before.endsWith( "\n" ) ? "" : "\n" ) + text + "\n", true );
   }

}
