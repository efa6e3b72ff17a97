/*
 * Binds the template listeners of de.norvovex.templates.application to a stand-alone application
 * over an in-memory H2 database and registers a global CommentHistory template with a single
 * string Comment field. The test saves one ProjectStateHistory entry three times and counts, after
 * each save, the CommentHistory records that link to it. The listener binding is reset after all
 * tests.
 */
package de.norvovex.templates.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Saving a project state history entry writes a comment history record when it is inserted and
 * when a save changes its comment, compared with the stored entry before the update.
 */
class ProjectStateHistoryTest {

   private static Application application;

   @BeforeAll
   static void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:history" + System.nanoTime() ) );
      DocumentHelper commentHistory = new DocumentHelper();
      // The CommentHistory template, with only a Comment field, is added for the Default
      // datastore.
      commentHistory.put( "DocumentType=CommentHistory" );
      commentHistory.put( "FieldName=Comment Type=STRING" );
      Templates.addGlobalTemplate( "Default", new DocumentBasedTemplate( commentHistory.getDocument( null ), "Default", false ) );
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
   }

   /**
    * Counts the CommentHistory records whose ProjectStateHistory field links to the given entry.
    */
   private static int comments( Document entry ) throws Exception {
      Query query = new Query();
      query.setDocumentType( "CommentHistory" );
      query.add( Query.exp( "ProjectStateHistory", "->", new Value( entry.createDocumentLink() ) ) );
      return application.perform( query ).getDocumentCount();
   }

   @Test
   void insertAndChangedCommentWriteHistoryAnUnchangedSaveDoesNot() throws Exception {
      Document entry = application.create( "ProjectStateHistory" );
      entry.setValue( "ProjectStateHistory", new Value( "H1" ) );
      // Project is set to a typed link value with no target.
      entry.setValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ) );
      entry.setValue( "Comment", new Value( "started" ) );
      // The insert writes the first record.
      entry.save();
      assertEquals( 1, comments( entry ) );

      // Saving again with the comment unchanged writes nothing, so the count stays at 1.
      entry.save();
      assertEquals( 1, comments( entry ) );

      entry.setValue( "Comment", new Value( "late" ) );
      // A changed comment differs from the stored entry and writes a second record.
      entry.save();
      assertEquals( 2, comments( entry ) );
   }

   /** the listeners bound here go with the test, as the host's go when it stops */
   @AfterAll
   static void unbindListeners() {
      // Clears the listener binding made in setUp.
      TemplateListeners.reset();
   }

}
