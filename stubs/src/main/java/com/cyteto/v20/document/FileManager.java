// Stand-in for the platform's store of uploaded files com.cyteto.v20.document.FileManager (the platform
// is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.util.FileUtils;

import java.io.File;

/**
 * Keeps the files uploaded into a document's field in the directory DIR/type/key/field, DIR being
 * the file manager's directory under the application path; those of a document without type and
 * key (a dialog's or view's own document) in DIR/Document/ID/field, ID its identity hash code in hex.
 */
public class FileManager {

   private final File dir;

   public FileManager( File dir ) {
      this.dir = dir;
   }

   public File getDir() {
      return dir;
   }

   private File getDir( Document document, String field ) {
      String key = document.getKeyValue().stringValue();
      return new File( new File( new File( dir, key == null ? "Document" : document.getType() ),
         key == null ? Integer.toHexString( System.identityHashCode( document ) ) : key ), field );
   }

   /**
    * The files uploaded into the field of the document (none: an empty array).
    */
   public File[] getFileObjects( Document document, String field ) {
      File[] files = getDir( document, field ).listFiles();
      return files == null ? new File[0] : files;
   }

   /**
    * Removes the files uploaded into the field of the document.
    */
   public void deleteFiles( Document document, String field ) {
      FileUtils.rmdir( getDir( document, field ) );
   }

}
