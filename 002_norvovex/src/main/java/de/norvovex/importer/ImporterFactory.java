/*
 * Turns an import dialog configuration into what an import run needs: an importer chosen by the
 * dialog's type string, an input source opened from a datastore, a URL or a local file, a view
 * chosen by the importer's runtime class, and a logger that may wrap the shared importer logger to
 * send email notices. The four methods are static and share no fields. createImportView picks a
 * view from the class of the importer that createImporter built, so the dialog's type string
 * decides both choices.
 */
package de.norvovex.importer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.log.Logger;

import de.norvovex.importer.absences.AbsenceImporter;
import de.norvovex.importer.dis.EmployeeDisImportView;
import de.norvovex.importer.dis.EmployeeDisImporter;
import de.norvovex.importer.dis.ProjectDisImportView;
import de.norvovex.importer.dis.ProjectDisImporter;
import de.norvovex.importer.interflex.InterflexImportView;
import de.norvovex.importer.interflex.InterflexImporter;
import de.norvovex.importer.loga.LOGAImportView;
import de.norvovex.importer.loga.LOGAImporter;
import de.norvovex.importer.staff.StaffImportView;
import de.norvovex.importer.staff.StaffImporter;
import de.norvovex.importer.staff.StaffTimeApproverImportView;
import de.norvovex.importer.staff.StaffTimeApproverImporter;
import de.norvovex.importer.staff.StaffUnitImportView;
import de.norvovex.importer.staff.StaffUnitImporter;
import de.norvovex.importer.update.UpdateAddressImportView;
import de.norvovex.importer.update.UpdateAddressImporter;
import de.norvovex.importer.update.UpdateCustomerImportView;
import de.norvovex.importer.update.UpdateCustomerImporter;
import de.norvovex.importer.update.UpdatePersonImportView;
import de.norvovex.importer.update.UpdatePersonImporter;
import de.norvovex.importer.zeus.ZeusEmployeeImportView;
import de.norvovex.importer.zeus.ZeusEmployeeImporter;
import de.norvovex.importer.zeus.ZeusTimesImportView;
import de.norvovex.importer.zeus.ZeusTimesImporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public class ImporterFactory {

  /**
   * Compares the type string exactly and case-sensitively, and the first equal string wins.
   * AbsenceImport is the only branch that also passes the dialog's source type. An unmatched
   * string throws instead of returning null, so callers never receive a null importer. A null type
   * string makes the first equals call throw NullPointerException.
   */
  public static Importer createImporter( final ImportDialogConfigType dialog, Application app, Logger logger ) {
    
    if( dialog == null ) throw new IllegalArgumentException( "import dialog type should not be null" );
    
    Importer importer = null;
    
    if( dialog.getType().equals( "EmployeeDisImport" ) ) {
      importer = new EmployeeDisImporter( app, logger );
    } else if( dialog.getType().equals( "ProjectDisImport" ) ) {
      importer = new ProjectDisImporter( app, logger );
    } else if( dialog.getType().equals( "InterflexImport" ) ) {
      importer = new InterflexImporter( app, logger );
    } else if( dialog.getType().equals( "StaffImport" ) ) {
      importer = new StaffImporter( app, logger );
    } else if( dialog.getType().equals( "StaffUnitImport" ) ) {
      importer = new StaffUnitImporter( app, logger );
    } else if( dialog.getType().equals( "StaffTimeApproverImport" ) ) {
      importer = new StaffTimeApproverImporter( app, logger );
    } else if( dialog.getType().equals( "CompanyUpdateImport" ) ) {
      importer = new UpdateCustomerImporter( app, logger );
    } else if( dialog.getType().equals( "PersonUpdateImport" ) ) {
      importer = new UpdatePersonImporter( app, logger );
    } else if( dialog.getType().equals( "AddAddressUpdateImport" ) ) {
      importer = new UpdateAddressImporter( app, logger );
    } else if( dialog.getType().equals( "LOGA" ) ) {
      importer = new LOGAImporter( app, logger );
    } else if( dialog.getType().equals( "ZeusTimesImport" ) ) {
      importer = new ZeusTimesImporter( app, logger );
    } else if( dialog.getType().equals( "ZeusEmployeeImport" ) ) {
      importer = new ZeusEmployeeImporter( app, logger );
    } else if( dialog.getType().equals( "AbsenceImport" ) ) {
      importer = new AbsenceImporter( app, logger, dialog.getSourceType() );
    } else {
      throw new IllegalArgumentException( "Unknown import dialog type: " + dialog.getType() );
    }
    
    return importer;
    
  }

  
  /**
   * Opens the input here and not later: URL and File sources get an open stream handed to
   * ImportSource, while Datastore sources get the datastore looked up by the configured name plus
   * the template name. Failures while opening become ImportException, and a source type with no
   * branch becomes IllegalArgumentException.
   */
  public static ImportSource createImportSource( final ImportDialogConfigType dialog, Application app ) throws ImportException {
    
    if( dialog == null ) throw new IllegalArgumentException( "import dialog type should not be null" );
    
    ImportSource importSource = null;

    // A null source type throws NullPointerException at this comparison, before the check for an
    // unknown type is reached.
    if( dialog.getSourceType().equals( ImportDialogSourceType.Datastore ) ) {
      
      Datastore datastore = app.getDatastore( dialog.getDatastore() );
      importSource = new ImportSource( datastore, dialog.getTemplateName() );
      
    } else if( dialog.getSourceType().equals( ImportDialogSourceType.URL ) ) {
      
      try {
        // The URL constructor throws MalformedURLException for a string with no known protocol.
        // Both that and a read failure from openStream are wrapped the same way.
        URL url = new URL( dialog.getURL() );
        importSource = new ImportSource( url.openStream() );
      } catch( MalformedURLException e ) {
        throw new ImportException( e );
      } catch( IOException e ) {
        throw new ImportException( e );
      }
      
    } else if( dialog.getSourceType().equals( ImportDialogSourceType.File ) ) {
      
      try {
        // The configured string is URL-decoded before it is used as a path, so "C:/in%20box/a.csv"
        // becomes "C:/in box/a.csv"; URLDecoder also turns '+' into a space. A missing file raises
        // FileNotFoundException, which the IOException handler catches.
        File file = new File( URLDecoder.decode( dialog.getURL() ) );
        importSource = new ImportSource( new FileInputStream( file ) );
      } catch( IOException e ) {
        throw new ImportException( e );
      }
      
    } else {
      throw new IllegalArgumentException( "Unknown source type: " + dialog.getSourceType() );
    }
    
    return importSource;
    
  }

  
  /**
   * Chooses a view with instanceof tests on the importer's runtime class, and the first branch
   * that matches wins. Any importer class with no branch of its own gets a generic view. A null
   * importer fails every instanceof test, reaches the fallback and throws NullPointerException at
   * getClass.
   */
  public static ImportView createImportView( Application app, Importer importer, ImportSource source, boolean provideImportDataChanges  ) {
    
    ImportView view = null;
    
    if( importer instanceof EmployeeDisImporter ) {
      view = new EmployeeDisImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof ProjectDisImporter ) {
      view = new ProjectDisImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof UpdateCustomerImporter ) {
      view = new UpdateCustomerImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof UpdatePersonImporter ) {
      view = new UpdatePersonImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof UpdateAddressImporter ) {
      view = new UpdateAddressImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof InterflexImporter ) {
      view = new InterflexImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof StaffImporter ) {
      view = new StaffImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof StaffUnitImporter ) {
      view = new StaffUnitImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof StaffTimeApproverImporter ) {
      view = new StaffTimeApproverImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof LOGAImporter ) {
      view = new LOGAImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof ZeusEmployeeImporter ) {
      view = new ZeusEmployeeImportView( app, importer, source, provideImportDataChanges );
    } else if( importer instanceof ZeusTimesImporter ) {
      view = new ZeusTimesImportView( app, importer, source, provideImportDataChanges );
    } else {
      // The generic view reports no custom fields (null) and does no custom preparation, and it
      // receives the importer's fully qualified class name as its last constructor argument. Only
      // this branch calls setup() in this method; the named views are returned without a setup
      // call from here.
      view = new ImportView( 
          app, 
          importer, 
          source, 
          provideImportDataChanges, importer.getClass().getName() ) {
        @Override
        protected Map<String, Byte> getCustomFields() {
          return null;
        }
        @Override
        protected void prepareCustom() {
        }
      };
      view.setup();
    }

    return view;
  }

  
  
  /**
   * Starts from the shared logger named "importer". It wraps that logger in an EmailLogger only
   * when notifications are not NONE and at least one recipient is configured. When notifications
   * are on but there are no recipients, it writes one line naming the dialog and returns the plain
   * logger, so the import still runs, without email.
   */
  public static Logger createImportLogger(
      ImportDialogConfigType dialog,
      Application app) {

    Logger logger = null;
    
    if( dialog == null ) throw new IllegalArgumentException( "import dialog type should not be null" );
    
    logger = BSM.getLogger( "importer" );
    
    if( ! dialog.getNotificationType().equals( ImportDialogConfigType.NotificationType.NONE ) ) {
      ValueList recipients = dialog.getNotificationEmployees();
      if( recipients == null || recipients.size() < 1 ) {
        logger.log( "recipients in the config " + dialog.getName() );
      } else {
        logger = new EmailLogger( app, logger, recipients, dialog.getNotificationType(), dialog.getName() );
      }
    }

    return logger;
  }
  
}
