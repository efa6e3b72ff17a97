/*
 * Stamps and logs time-bit documents around updates. Before an update, it assigns a missing Id
 * from a generator shared by all instances. When the document carries an Editor value, it also
 * records the current user's directory document as Editor and the current time as EditDate. After
 * an update, it works out which code called Document.save and passes that label, the pre-update
 * copy and the updated document to TimeBitUtils.logTimeBitChange.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleIdGenerator;

import de.norvovex.tracking_2.util.TimeBitUtils;

import java.awt.event.ActionEvent;
import java.util.Date;

public class ActionListener_TimeBit extends DefaultTemplateActionListener {
    
   /**
    * Static, so all listener instances draw Ids from this one generator.
    */
   private static SimpleIdGenerator ids = new SimpleIdGenerator();
    
   public void afterInsert( ActionEvent actionEvent, Document document ) throws Exception {      

   }

   public void afterUpdate( ActionEvent actionEvent, Document document ) throws Exception {      

      String source = null;
        
      // Frames run from this method outward toward the callers. After a Document.save frame is
      // found, the next frame with a file name gives the label: a frame in Foo.java, method bar,
      // gives "Foo.bar".
      for ( StackTraceElement element : Thread.currentThread().getStackTrace() ) {
            
         if ( element.getClassName().equals( Document.class.getName() ) && element.getMethodName().equals( "save" ) ) {
                
            source = element.toString();
                
         }
         else if ( source != null ) {
                
            String fileName = element.getFileName();
            if ( fileName != null ) {
               int index = fileName.indexOf( ".java" );
               if ( index != -1 ) {
                  fileName = fileName.substring( 0, index );                    
               }
               source = fileName + "." + element.getMethodName();
               break;
            }                
         }            
      }
        
      // No save frame on the stack falls back to this fixed label; a save frame with no later
      // named frame keeps that frame's full text.
      if ( source == null ) {
         source = "ActionListener_TimeBit.afterUpdate";
      }      
        
      TimeBitUtils.logTimeBitChange( document.getApplication(), document.getDocumentBeforeUpdate(), document, source );

   }

   public void beforeUpdate( ActionEvent actionEvent, Document document ) throws Exception {

      if( document.getValue( "Id" ).isNull() )
         document.setValue( "Id", ids.newId() );

      Application application = document.getApplication();

      if ( document.hasValue( "Editor" ) ) {

         User editor = application.getUser();

         DirectoryService directoryService
            = application.getComponentOfType( DirectoryService.class );
            
         Document editorDocument = directoryService.remapUser( editor );

         // If the directory service maps the user to no document, Editor keeps its previous value.
         if ( editorDocument != null ) {

            document.setValue(
               "Editor",
               new Value( editorDocument.createDocumentLink() )
            );
            
         }

         // EditDate is refreshed only inside the Editor block, so a document without an Editor
         // value never gets an EditDate from here.
         if ( document.hasValue( "EditDate" ) )
            document.setValue("EditDate", new Value(new Date()));

      }

   }

   public void afterDelete( ActionEvent actionEvent, Document document ) throws Exception {

   }
}
