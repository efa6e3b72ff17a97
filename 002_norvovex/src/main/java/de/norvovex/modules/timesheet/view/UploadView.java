/*
 * Accepts an .xls upload in the "Files" value, moves the file into a private temporary directory
 * and parses it with a column-mapped SimpleXlsProvider. It then reads the result into an
 * ImportSession and opens an ImportView for it. The temporary directory is created once in the
 * constructor. deleteUploads empties it before each move, after each upload attempt and in
 * finalize.
 */
package de.norvovex.modules.timesheet.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.modules.timesheet.ImportSession;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetModule;
import de.norvovex.modules.timesheet.provider.SimpleXlsProvider;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Allows uploading of .xls files.
 */
public class UploadView
        extends View
        implements ExtendedActionListener, TimeTrackerConstants, TimesheetConstants {
    
    private ActionListenerHelper actionListenerHelper;
    /**
     * Supplies the entry factory, the configuration and the import session for an upload; the
     * constructor ensures it is not null.
     */
    private TimesheetModule module;


    /**
     * Temporary directory for uploads.
     */
    private java.io.File tempDir;


    public UploadView( Application application ) {
        super( application );

        // The view cannot work without the Timesheet module, so construction fails with a
        // RuntimeException when it is absent.
        module = (TimesheetModule)application.getModule( "Timesheet" );

        if ( module == null )
            throw new RuntimeException( "Module 'Timesheet' is not installed or not activated" );

        getDocument( true );
        
        try {
            // Sets up the Files value to load files limited to the xls extension; a duplicate
            // value is ignored.
            document.addValue( "Files", new Value( Value.TYPE_STRING ), false );
            document.setProperty( "Files", "ShowLoadButton", new Value( "1" ) );
            document.setProperty( "Files", "AllowedExtensions", new Value( "xls" ) );
            document.setProperty( "Files", "DefaultType", new Value( "STRING" ) );
            document.setProperty( "Multipart", new Value( "1" ) );
            // hide copy and cut buttons
            document.setProperty( "Files", "ShowCopy", new Value( "0" ) );
            document.setProperty( "Files", "ShowCut", new Value( "0" ) );
        } catch ( DuplicateValueException x ) {}

        actionListenerHelper = new ActionListenerHelper( this );
        setActionListener( this );
        
        try {
            // createTempFile reserves a unique name; that file is deleted and a directory of the
            // same name is made in its place. On failure tempDir may be null or not a directory;
            // deleteUploads checks for both.
            tempDir = java.io.File.createTempFile( "ImporterUploads", "" );
            tempDir.delete();
            tempDir.mkdirs();
        } catch ( IOException x ) {
            application.log( x );
            show( new BaseException( x ) );
        }

        // A failure to read "UploadView.rav" is only logged.
        loadRav();
    }
    
    
    /**
     * Loads and installs the visual definition.
     */
    private void loadRav() {
        try {
            RapidView rv = new RapidView( application, this, "UploadView.rav" );
            rv.install( this );
            redisplay();
        } catch ( IOException x ) {
            application.log( x );
        }        
    }


    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        actionListenerHelper.handle( e );
    }
    
    
    /**
     * Handler for the upload action. Any exception is logged and shown in this view instead of
     * opening the import list. The temporary files are removed in every case, after the session
     * has already read them.
     */
    public void upload( ActionEvent e, View v ) {
        java.io.File inputFile;

        try {
            SimpleXlsProvider xlsProvider = new SimpleXlsProvider( application, module.createTimesheetEntryFactory() );
            
            // the .xls starts with header line
            xlsProvider.setFirstRow( 1 );

            // define the columns in the .xls 
            xlsProvider.defineProcessing( 1 );
            // Columns 4 to 6 of the sheet are not mapped to any field.
            xlsProvider.defineDate( 2 );
            xlsProvider.defineDuration( 3 );
            xlsProvider.defineName( 7 );
            xlsProvider.defineNote( 8 );
            xlsProvider.defineStart( 9 );
            xlsProvider.defineEnd( 10 );
            xlsProvider.defineLocation( 11 );

            // use the timesheet module configuration
            xlsProvider.setConfig( module );

            // upload the file and add the resulting file to the provider
            inputFile = upload();
            // With no upload, the provider gets no input stream, yet the session is still created
            // and read.
            if ( inputFile != null ) {
                xlsProvider.addInputStream( new FileInputStream( inputFile ) );
            }
            
            // create the import session
            ImportSession importSession = module.createImportSession( xlsProvider );

            // read the import entries from the file
            importSession.read();

            // create the import pane (the import list)
            application.show( new ImportView( application, importSession ) );

        } catch ( Exception x ) {
            application.log( x );
            show( new BaseException( x ) );
            // The finally block still runs after this return.
            return;

        } finally {
            // Also runs on success, which is possible because importSession.read has finished by
            // then.
            deleteUploads();
        }
}


    /**
     * Upload the file
     * @return The uploaded file
     * @throws IOException
     */
    private java.io.File upload() throws IOException {
        // get the uploaded files
        java.io.File [] uploadedFiles = Server.getServer().getFileManager()
            .getFileObjects( getDocument(), "Files" );

        // if there was a file uploaded, move it to the temporary location
        if ( uploadedFiles != null && uploadedFiles.length > 0 ) {
            // Earlier files are removed first, so the directory holds only this upload.
            deleteUploads();
            // Only the first uploaded file is used, and it keeps its own name inside tempDir.
            java.io.File localFile = new java.io.File( tempDir, uploadedFiles[ 0 ].getName() );
            // Marks the file for deletion when the JVM exits, in case it is not removed earlier.
            localFile.deleteOnExit();
            FileUtils.move( uploadedFiles[ 0 ], localFile );
            return localFile;
        }

        // Null means nothing was uploaded.
        return null;
    }
    
    
    /**
     * Delete uploaded files
     */
    @Override
    protected void finalize() throws Throwable {
        // Empties the temporary directory when the view is collected.
        deleteUploads();
    }
    
    
    /**
     * Delete all files in the temporary directory.
     */
    private void deleteUploads() {
        // Removes only the files directly inside tempDir; the directory itself stays, and failed
        // deletions are ignored.
        if ( tempDir != null && tempDir.exists() ) {
            java.io.File [] files = tempDir.listFiles();

            for ( int i = 0; files != null && i < files.length; i++ ) {
                try {
                    files[ i ].delete();
                } catch ( Exception x ) {}
            }
        }
    }
    
}
