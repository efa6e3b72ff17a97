// Stand-in for the platform's zip helper com.cyteto.v20.util.ZipUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

   /**
    * Packs the files under the directory into the zip file, with paths relative to the directory.
    */
   public static void zip( File dir, File zip ) throws IOException {
      ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) );
      try {
         add( out, dir, "" );
      } finally {
         out.close();
      }
   }

   private static void add( ZipOutputStream out, File dir, String path ) throws IOException {
      File[] files = dir.listFiles();
      if( files == null ) {
         return;
      }
      for( File file : files ) {
         if( file.isDirectory() ) {
            out.putNextEntry( new ZipEntry( path + file.getName() + "/" ) );
            out.closeEntry();
            add( out, file, path + file.getName() + "/" );
         } else {
            out.putNextEntry( new ZipEntry( path + file.getName() ) );
            InputStream in = new FileInputStream( file );
            try {
               FileUtils.pipe( in, out );
            } finally {
               in.close();
            }
            out.closeEntry();
         }
      }
   }

   /**
    * Unpacks the zip file into the directory (created if missing).
    */
   public static void unzip( File zip, File dir ) throws IOException {
      ZipInputStream in = new ZipInputStream( new FileInputStream( zip ) );
      try {
         for( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() ) {
            File file = new File( dir, entry.getName() );
            if( entry.isDirectory() ) {
               file.mkdirs();
            } else {
               file.getParentFile().mkdirs();
               OutputStream out = new FileOutputStream( file );
               try {
                  FileUtils.pipe( in, out );
               } finally {
                  out.close();
               }
            }
         }
      } finally {
         in.close();
      }
   }

}
