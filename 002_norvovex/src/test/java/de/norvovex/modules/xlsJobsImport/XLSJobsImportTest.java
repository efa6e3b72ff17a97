/*
 * Drives the project view's XLS import as the logged-in user: it stores an employee under the
 * login, an occupation, an abstract employee holding that occupation as a skill, and a project,
 * then opens the import view from the project. An .xls workbook is written into the upload
 * directory that belongs to the view's document, the Upload field gets its file name, and the
 * Start action runs the import. The Job and Project stores are then queried to check what the rows
 * made. Each row holds a project description, an employee first name and hours, in that cell
 * order.
 */
package de.norvovex.modules.xlsJobsImport;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

/**
 * The project view's XLS import on the running application server: a user uploads a sheet of
 * (project, abstract employee, hours) rows and starts the import, which makes a job per row with
 * the employee's first skill.
 */
class XLSJobsImportTest {

   @Test
   void theRowsOfTheUploadedSheetBecomeJobsOfTheProject() throws Exception {
      // Both tests run with their own number and login; the g2 prefix in the second test keeps its
      // keys and descriptions apart from these, so a query by description finds only that test's
      // project.
      TestServer.runAs( 7101, "ann", application -> {
         stored( application, "Employee", "ann" );
         // This Description is the text that later appears in brackets in the job's description,
         // as in "Main (Developer)".
         Document skill = stored( application, "Occupation", "DEV", "Description", "Developer" );
         // Its FirstName "Dev" is what the sheet's second column names, and the created job is
         // expected to link to this employee.
         Document developer = stored( application, "Employee", "ABS1", "Status", "Abstract", "FirstName", "Dev" );
         developer.collectionValue( "Skills" ).add( new Value( skill.createDocumentLink() ) );
         // Saved again so the skill added to Skills is stored as well.
         developer.save();
         Document project = stored( application, "Project", "P1", "Description", "Main" );

         application.show( project );
         // The import action replaces the current view, so the view read on the next line is the
         // import view and not the project view.
         application.performViewAction( application.getCurrentView(), "XLSImport" );
         View view = application.getCurrentView();
         // the user uploads the sheet into the view's Upload field
         Workbook workbook = new HSSFWorkbook();
         Sheet sheet = workbook.createSheet( "Jobs" );
         Row row = sheet.createRow( 0 );
         // The first row names the existing project by its Description "Main", not by its key
         // "P1".
         row.createCell( 0 ).setCellValue( "Main" );
         row.createCell( 1 ).setCellValue( "Dev" );
         row.createCell( 2 ).setCellValue( 12.0 );
         // a project of no name yet becomes a new subproject, its job linked to it
         row = sheet.createRow( 1 );
         row.createCell( 0 ).setCellValue( "Extra" );
         row.createCell( 1 ).setCellValue( "Dev" );
         row.createCell( 2 ).setCellValue( 4.0 );
         // The directory is the file manager's directory plus Document/, the hexadecimal identity
         // hash of the view's document and /Upload; an identity hash of 255, for example, gives
         // Document/ff/Upload.
         File upload = new File( Server.getServer().getFileManager().getDir(),
            "Document/" + Integer.toHexString( System.identityHashCode( view.getDocument() ) ) + "/Upload" );
         // FileOutputStream does not create missing parent directories, so they are made first.
         upload.mkdirs();
         // Closing the stream before Start leaves the whole workbook on disk when the import reads
         // it.
         try( FileOutputStream out = new FileOutputStream( new File( upload, "jobs.xls" ) ) ) {
            workbook.write( out );
         }
         // Only the bare file name goes into Upload; the directory is the one derived from the
         // view's document above.
         view.getDocument().setValue( "Upload", new Value( "jobs.xls" ) );
         application.performViewAction( view, "Start" );

         Query extra = Query.create( false, "Project" );
         extra.add( Query.exp( "Description", "=", new Value( "Extra" ) ) );
         Document sub = application.performQuery( extra ).getDocument( 0 );
         Query subJobs = Query.create( false, "Job" );
         subJobs.add( Query.exp( "Project", "=", new Value( sub.createDocumentLink() ) ) );
         assertEquals( 1, application.performQuery( subJobs ).getDocumentCount() );
         // The new project's Jobs collection prints as exactly one link in brackets, the same job
         // the query found.
         assertEquals( "[" + application.performQuery( subJobs ).getDocument( 0 ).createDocumentLink() + "]", sub.collectionValue( "Jobs" ).toString() );
         Query mainJobs = Query.create( false, "Job" );
         mainJobs.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
         CollectionDocument jobs = application.performQuery( mainJobs );
         // Exactly one job belongs to the main project, so the "Extra" row is not counted here.
         assertEquals( 1, jobs.getDocumentCount() );
         Document job = jobs.getDocument( 0 );
         assertEquals( project.createDocumentLink(), job.documentLinkValue( "Project" ) );
         assertEquals( developer.createDocumentLink(), job.documentLinkValue( "Employee" ) );
         // The description is the project description followed by the occupation's Description in
         // brackets.
         assertEquals( "Main (Developer)", job.stringValue( "Description" ) );
         assertEquals( 12.0, job.doubleValue( "EstimatedTime" ), 1e-9 );
      } );
   }

   /** Two rows of the same new subproject and employee make one job with their summed hours. */
   @Test
   void twoRowsOfANewSubprojectAndEmployeeMakeOneJob() throws Exception {
      TestServer.runAs( 7104, "g2ann", application -> {
         stored( application, "Employee", "g2ann" );
         Document skill = stored( application, "Occupation", "g2DEV", "Description", "Developer" );
         Document developer = stored( application, "Employee", "g2ABS1", "Status", "Abstract", "FirstName", "g2Dev" );
         developer.collectionValue( "Skills" ).add( new Value( skill.createDocumentLink() ) );
         developer.save();
         Document project = stored( application, "Project", "g2P1", "Description", "g2Main" );

         application.show( project );
         application.performViewAction( application.getCurrentView(), "XLSImport" );
         View view = application.getCurrentView();
         Workbook workbook = new HSSFWorkbook();
         Sheet sheet = workbook.createSheet( "Jobs" );
         for( int r = 0; r < 2; r++ ) {
            Row row = sheet.createRow( r );
            row.createCell( 0 ).setCellValue( "g2Extra" );
            row.createCell( 1 ).setCellValue( "g2Dev" );
            // Row 0 carries 4.0 hours and row 1 carries 5.0 hours, so the single job below is
            // expected to hold 4.0 + 5.0 = 9.0.
            row.createCell( 2 ).setCellValue( 4.0 + r );
         }
         File upload = new File( Server.getServer().getFileManager().getDir(),
            "Document/" + Integer.toHexString( System.identityHashCode( view.getDocument() ) ) + "/Upload" );
         upload.mkdirs();
         try( FileOutputStream out = new FileOutputStream( new File( upload, "jobs.xls" ) ) ) {
            workbook.write( out );
         }
         view.getDocument().setValue( "Upload", new Value( "jobs.xls" ) );
         application.performViewAction( view, "Start" );

         Query extra = Query.create( false, "Project" );
         extra.add( Query.exp( "Description", "=", new Value( "g2Extra" ) ) );
         Document sub = application.performQuery( extra ).getDocument( 0 );
         Query subJobs = Query.create( false, "Job" );
         subJobs.add( Query.exp( "Project", "=", new Value( sub.createDocumentLink() ) ) );
         CollectionDocument jobs = application.performQuery( subJobs );
         assertEquals( 1, jobs.getDocumentCount() );
         assertEquals( 9.0, jobs.getDocument( 0 ).doubleValue( "EstimatedTime" ), 1e-9 );
      } );
   }

}
