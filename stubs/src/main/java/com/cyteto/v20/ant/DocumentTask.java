// Part of the stand-ins for the platform's installation build tasks (com.cyteto.v20.ant, not
// available here): what the document tasks share.
package com.cyteto.v20.ant;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A task that changes a configuration document of the installation being built: the document
 * (attribute document, its file name TYPE_KEY without .xml, e.g. DocumentTemplate_Employee) is
 * read from the installation's config directory (under the property workDir) and written back.
 */
abstract class DocumentTask extends Task {

   protected String document;

   public void setDocument( String document ) {
      this.document = document;
   }

   protected File file( String name ) {
      String workDir = getProject().getProperty( "workDir" );
      if( workDir == null || name == null ) {
         throw new BuildException( "workDir and document must be set", getLocation() );
      }
      return new File( workDir, "config/" + name + ".xml" );
   }

   protected Document read( String name ) {
      try {
         return XmlReader.read( file( name ), "0" );
      } catch( Exception ex ) {
         throw new BuildException( "Cannot read " + file( name ), ex, getLocation() );
      }
   }

   protected void write( String name, Document changed ) {
      try {
         new XmlWriter( changed ).write( file( name ), true );
      } catch( Exception ex ) {
         throw new BuildException( "Cannot write " + file( name ), ex, getLocation() );
      }
   }

   @Override
   public void execute() {
      Document changed = read( changedDocument() );
      change( changed );
      write( changedDocument(), changed );
   }

   /** The name of the document the task changes: the document, unless a task says otherwise. */
   protected String changedDocument() {
      return document;
   }

   /** Changes the document read; it is written back after. */
   protected abstract void change( Document changed );

}
