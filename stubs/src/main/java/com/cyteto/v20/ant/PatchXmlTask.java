// Stand-in for the platform's installation build task com.cyteto.v20.ant.PatchXmlTask (the
// platform's installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Patches the configuration documents of a directory (patchDir) with the documents of a patch
 * directory (diffDir): each XML file of the patch directory (and of its subdirectories when
 * recursive) is a document whose properties, field values and field properties are set on the
 * document in the same place under patchDir; where there is none, the patch file is taken as it
 * is. Nothing when the patch directory does not exist.
 */
public class PatchXmlTask extends Task {

   private String patchDir;
   private String diffDir;
   private boolean recursive;

   public void setPatchDir( String patchDir ) {
      this.patchDir = patchDir;
   }

   public void setDiffDir( String diffDir ) {
      this.diffDir = diffDir;
   }

   public void setRecursive( boolean recursive ) {
      this.recursive = recursive;
   }

   @Override
   public void execute() {
      patch( new File( diffDir ), new File( patchDir ) );
   }

   private void patch( File diffs, File target ) {
      File[] files = diffs.listFiles();
      if( files == null ) {
         return;
      }
      for( File diff : files ) {
         File patched = new File( target, diff.getName() );
         if( diff.isDirectory() ) {
            if( recursive ) {
               patch( diff, patched );
            }
         } else if( diff.getName().endsWith( ".xml" ) ) {
            try {
               Document patch = XmlReader.read( diff, "0" );
               Document document = patched.exists() ? XmlReader.read( patched, "0" ) : patch;
               for( Object name : patch.getPropertyNames() ) {
                  document.setProperty( (String) name, patch.getProperty( (String) name ) );
               }
               for( Object name : patch.getFieldNames() ) {
                  String field = (String) name;
                  document.setValue( field, patch.getValue( field ) );
                  for( Object property : patch.getFieldPropertyNames( field ) ) {
                     document.setProperty( field, (String) property, patch.getProperty( field, (String) property ) );
                  }
               }
               new XmlWriter( document ).write( patched, true );
            } catch( Exception ex ) {
               throw new BuildException( "Cannot patch " + patched + " with " + diff, ex );
            }
         }
      }
   }

}
