/*
 * Offers a small dialog for exporting one project, with a re-import checkbox, the project name and
 * an Export button. Pressing the button writes the export to a temporary CSV file. It then either
 * shows the error log or replaces the dialog with a download view of that file.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExportView extends BasicView {

    private Export export;

    private Document project;

    public ExportView( Document project ) {
        super( project.getApplication() );
        this.project = project;
        // Called before install, which adds the ForReImport value to the view's document.
        getDocument( true );
        export =
                new Export(
                application,
                new MSProject( application ) );

        install();
    }

    private void install() {

        Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
        String header = application.getCaption( "MSProject",
                "Export to MSProject" );

        ViewComponent c;

        setComponentSpacing( 2 );
        setName( "ExportToMSProject" );
        setCaption( header );

        // element type 1: label
        c = createViewComponent( (byte) 1, "Header",
                0, 0, 6, 1 );
        ((LabelComponent) c).setCaption( "<STRONG>" + header + "</STRONG>" );
        ((LabelComponent) c).setFontSize( 2 );
        ((LocalizeableComponent) c).setAutoTranslate( false );
        c.setBackgroundColor( shaded2 );

        int row = 2;

        c = createViewComponent( (byte) 1, 
                "Label_ForReImport", 0, row, 1, 1 );
        ((LabelComponent) c).setCaption( "ForReImport" );
        ((LocalizeableComponent) c).setAutoTranslate( true );
        // The checkbox below is bound by name to this value. It starts false, and if the value
        // already exists the duplicate is ignored and the existing value is kept.
        try { document.addValue( "ForReImport", new Value( false ), false ); } catch( DuplicateValueException ex ) { }
        
        // element type 3: checkbox
        c = createViewComponent( (byte) 3, 
                "ForReImport", 1, row, 1, 1 );

        row++;

        c = createViewComponent( (byte) 1, 
                "Label_Export", 0, row, 1, 1 );
        ((LabelComponent) c).setCaption( project.getDisplayName() );
        ((LocalizeableComponent) c).setAutoTranslate( false );

        // Two increments leave an empty row between the project name and the button.
        row++;row++;
        
        // element type 2: button
        c = createViewComponent( (byte) 2, "Export",
                0, row, 1, 1 );
        ((ButtonComponent) c).setOnAction( "actionEvent:Export" );
        ((LabelComponent) c).setCaption( "Export" );
        ((LocalizeableComponent) c).setAutoTranslate( true );


        setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
                // Matches any command starting with Export, such as the one set by the button's
                // onAction.
                if (e.getActionCommand().startsWith( "Export" )) {
                    start();
                }
            }
        } );

    }

    private void start() throws IOException {

        DownloadableFileset fileset =
                new DownloadableFileset("$tmp", application, false);

        // The file name is the project's string form made file-safe, plus ".csv".
        File file = fileset.add( FileUtils.purifyFileName(
                project.toString() ) + ".csv" );

        PrintWriter out =
                new PrintWriter( new FileWriter( file ) );

        boolean forReImport = document.booleanValue( "ForReImport" );
        MemoryLog log = export.export( project, forReImport, out );
        // Closed before the log is checked; when errors come back nothing was written, so the file
        // stays empty.
        out.close();

        if (log != null && log.size() > 0) {
            showLog( log, false, false );
        } else {
            FilesetView fileView = new FilesetView( application,
                    application.getCaption( "MSProject",
                    "MSProject-Importfile" ), fileset, "MSPROJECT_EXPORT" );

            // The dialog is closed before the download view opens.
            application.close( this );
            application.show( fileView );
        }
    }
}
