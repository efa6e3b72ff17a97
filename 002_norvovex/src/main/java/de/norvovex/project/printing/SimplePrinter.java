/*
 * Prints the view's document through an OpenOffice template. The constructor reloads the document
 * and reads the invoice path and template settings. Optional setters override the template name,
 * replacer, placeholder calculation, output name and format, and script parameters. print() and
 * designTemplate() search for matching templates and let the user pick one when several match. The
 * chosen file reaches printExecution through PrintAction, which fills the TemplateReplacer and
 * renders output either as a queued PrintTask or directly with TemplateProcessor. Setters should
 * run before print(), because unset output name, format and replacer are derived on first use and
 * then kept in the fields.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.gui.TemplateDesigning;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The SimplePrinter encapsulates the printing logic required for any
 * document to be printed with a template file. The support of multiple
 * template files is provided.
 */
public class SimplePrinter {
    

    // ========================================================================
    // Fields
    // ========================================================================
    
    protected View view;
    
    /**
     * Reloaded copy obtained through application.load, not the view's own instance; it feeds the
     * template search in print(), the key values of the output name and the default replacer.
     */
    protected Document document;
    
    protected Application application;

    protected PrintingSettings printingSettings;
    
    protected boolean enableOpenOffice;
    
    /**
     * Always stored with the ".odt" suffix; stays null until the setter runs or
     * print()/designTemplate() fall back to the document type.
     */
    protected String openOfficeTemplateFileName;

    protected String ooTemplateDir;
    
    protected String invoicePath;

    /**
     * Null means fillPlaceholder builds one from the reloaded document; the same instance is then
     * handed to the print task or template processor.
     */
    protected TemplateReplacer templateReplacer = null;
    
    private PlaceholderCalculation placeholderCalculation = null;
    
    /**
     * Both stay null until printOOTemplate derives them, after which later prints on this instance
     * reuse the stored values.
     */
    private String outputName;
    private OOFilters.Format outputFormat;
    
    /**
     * Defaults to parameters built from the view; printExecution adds "SelectedTemplate" to
     * whichever map is current.
     */
    private ContextParameters parameters;
    
    
    // ========================================================================
    // Constructor
    // ========================================================================
    
    /**
     * Create a simple printer which supports OpenOffice templates
     *
     * @param view
     */
    public SimplePrinter( View view ) {
        
        this.view = view;
        // load the document
        application = view.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        document = view.getDocument();  
        try {
            // Reloading through a DocumentLink replaces the view's instance; a missing document
            // surfaces as an unchecked RuntimeException, so the constructor declares no checked
            // exception.
            document = application.load(new DocumentLink( document ));
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( ex );
        }

        invoicePath = projectile.getInvoicePath();
        printingSettings = projectile.getPrintingSettings();
        enableOpenOffice = printingSettings.getEnableOpenOffice();
        ooTemplateDir = printingSettings.getOOTemplateDir();
        parameters = new ContextParameters( view );
    }
        
    // ========================================================================
    // Public Methods
    // ========================================================================
    
    public void setOOTemplateName(String openOfficeTemplateFileName) {
        // Callers pass the base name only, e.g. "Invoice" becomes "Invoice.odt".
        this.openOfficeTemplateFileName = openOfficeTemplateFileName + ".odt";
    }
    
    public void setTemplateReplacer(TemplateReplacer templateReplacer) {
        this.templateReplacer = templateReplacer;
    }
    
    public void setPlaceholderCalculation(PlaceholderCalculation placeholderCalculation) {
        this.placeholderCalculation = placeholderCalculation;
    }
    
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }
    
    public void setOutputFormat(OOFilters.Format outputFormat) {
        this.outputFormat = outputFormat;
    }
    
    public void setParameters(ContextParameters parameters) {
        this.parameters = parameters;
    }
    
    public void print() throws Exception {
        
        // With the OpenOffice interface disabled the user sees an error and no template is
        // searched.
        if( enableOpenOffice == false ) {
            view.showError( Phrase.mustBeEnabled(Loc.name("OpenOffice interface") ) );
            return;
        }

        // The fallback name uses the view's document type, e.g. type "Offer" gives "Offer.odt".
        if( openOfficeTemplateFileName == null ) {
            Document document = view.getDocument();
            openOfficeTemplateFileName = document.getType() + ".odt";
        }
        
        // search templates
        List<File> findTemplates = Collections.emptyList();
        // The directory is resolved by Fullname.fullname; the reloaded document and the parameters
        // take part in the search.
        findTemplates = PrintOutUtils.findTemplates( new File( Fullname.fullname( ooTemplateDir ) ), 
                                                          openOfficeTemplateFileName, 
                                                          this.document,
                                                          parameters );
        
        // An empty result reports the expected path, built as template dir, separator and file
        // name.
        if( findTemplates.size() == 0 ) {
            LocalizedString message = Loc.name( "OpenOffice template" );
            message.append( Phrase.notFound( 
                    Loc.name( "\"" + ooTemplateDir + File.separator 
                        + openOfficeTemplateFileName + "\"" ) ) );
            view.showError( message );
            return;
        }

        // Action to perform, after selection of the template
        PrintAction printAction = new PrintAction();
        
        try {
            // Several matches open a selection dialog on the current view that later calls
            // PrintAction; a single match prints at once without asking.
            if( findTemplates.size() > 1 ) {
                PrintOutUtils.selectOfficeTemplate( application.getCurrentView(), findTemplates, printAction );
            } else {
                File openOfficeTemplateFile = null;
                if( findTemplates.size() == 1 ) {
                    openOfficeTemplateFile = findTemplates.get( 0 );
                }
                printAction.call( openOfficeTemplateFile );
            }
        } catch ( Throwable ex ) {
            // Exceptions are rethrown unchanged, while Errors are wrapped in RuntimeException so
            // the method keeps its throws Exception signature.
            if(ex instanceof Exception) {
                throw (Exception) ex;
            } else {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Print the document to the selected OpenOffice template
     * 
     * @param selectedTemplate
     */
    protected void printExecution(
            File selectedTemplate ) {

        // Stores the chosen file name so the script run inside fillPlaceholder can read it; it
        // must be set before that call.
        parameters.put("SelectedTemplate", selectedTemplate.getName() );

        // Placeholders must be filled before rendering, since printOOTemplate hands the replacer
        // on as it stands.
        fillPlaceholder();

        printOOTemplate( selectedTemplate );
    }

    /**
     * Opens the selected OpenOffice template for editing
     * @throws Exception 
     */
    public void designTemplate( String pathAddition ) throws Exception {

        if( enableOpenOffice == false ) {
            view.showError( Phrase.mustBeEnabled(Loc.name("OpenOffice interface") ) );

            return;
        }

        // Unlike print(), this method searches with the view's document rather than the reloaded
        // field.
        Document document = view.getDocument();
        if( openOfficeTemplateFileName == null ) {
            openOfficeTemplateFileName = document.getType() + ".odt";
        }

        List<File> findTemplates = Collections.emptyList();
        // search templates
        if( pathAddition != null ) {
            findTemplates = PrintOutUtils.findTemplates( 
                    new File( Fullname.fullname( ooTemplateDir + pathAddition ) ),
                    openOfficeTemplateFileName,
                    document,
                    parameters );
        } else {
            findTemplates = PrintOutUtils.findTemplates( 
                    new File( Fullname.fullname( ooTemplateDir ) ),
                    openOfficeTemplateFileName,
                    document,
                    parameters );
        }

        if( findTemplates.size() == 0 ) {
            LocalizedString message = Loc.name( "OpenOffice template" );
            if( pathAddition != null ) {
                message.append( Phrase.notFound(
                    Loc.name( "\"" + ooTemplateDir + pathAddition + File.separator
                            + openOfficeTemplateFileName + "\"" ) ) );
            } else {
                message.append( Phrase.notFound(
                    Loc.name( "\"" + ooTemplateDir + File.separator
                            + openOfficeTemplateFileName + "\"" ) ) );
            }
            view.showError( message );

            return;
        }
        
        PrintAction printAction = new PrintAction();
        // The print callback is handed on to the TemplateDesigning view, which receives it
        // together with the selected file.
        DesignAction designTemplate = new DesignAction( printAction );

            // Zero matches already returned above, so only a single match or a user choice opens
            // the designer.
            if( findTemplates.size() == 1 ) {
                designTemplate.call( findTemplates.get( 0 ) );
            } else if( findTemplates.size() > 1 ) {
                PrintOutUtils.selectOfficeTemplate( view, findTemplates, designTemplate );
            }

    }

    /**
     * Searches ooTemplateDir itself, without a subdirectory.
     */
    public void designTemplate() throws Exception {
        designTemplate(null);
    }

    
    // ========================================================================
    // OpenOfficeActions
    // ========================================================================
    
    class PrintAction implements TemplateSelectedCallback {

        /**
         * Bridges the template selection callback to printExecution.
         */
        @Override
        public void call( File selectedTemplate ) {
            printExecution( selectedTemplate );
        }
    }
    
    class DesignAction implements TemplateSelectedCallback {

        private TemplateSelectedCallback printAction;

        public DesignAction( TemplateSelectedCallback printAction ) {
            this.printAction = printAction;
        }

        @Override
        public void call( File selectedTemplate ) throws Exception {
            // Opens the designer with the fixed action event name, the chosen file, the print
            // callback and the current template file name.
            application.show(
                    new TemplateDesigning(
                                application,
                                view, 
                                "actionEvent:GenericOpenOfficePrint",
                                selectedTemplate,
                                printAction,
                                openOfficeTemplateFileName ) );
        }
    }
    
    // ========================================================================
    // Templating
    // ========================================================================
    
    /**
     * Creates the final invoice document with the selection of the OpenOffice
     * Template as the input file
     * 
     * @param openOfficeTemplateFile
     */
    protected void printOOTemplate( File openOfficeTemplateFile ) {
        
        // Without a template no output file is produced.
        if( openOfficeTemplateFile == null ) return;

        // An unset format falls back to the format from the printing settings.
        if( outputFormat == null ) {
            outputFormat = printingSettings.getOutputFormat();
        }
        // For example, template "Invoice.odt" with key values "A17" and "North Office" gives
        // "Invoice_A17_North Office", which becomes "Invoice_A17_North_Office" once spaces are
        // replaced, assuming cleanFileName keeps those characters.
        if( outputName == null ) {
            outputName = new EasyFile(openOfficeTemplateFile).getNameNoExt();
            String separator = "_";
            String key = "";
            // The raw double cast lets the key indexes be iterated as Integers; their localized
            // values are joined with "_".
            for( Integer i : (List<Integer>) (List) document.getKeyIndexes() ) {
                if( ! key.isEmpty() ) {
                    key += separator;
                }
                key += document.getLocalizedValue(i);
            }
            outputName += separator + key;
            outputName = FileUtils.cleanFileName(outputName);
            outputName = StringUtils.replace(outputName, " ", separator);
        }
        
        // The output file lies in invoicePath and is named outputName plus the extension matching
        // the chosen format.
        String extension = OOFilters.getExtension( outputFormat );
        
        EasyFile printFile = new EasyFile( 
                new File( invoicePath ), outputName, extension );
        
        // The system property bsm.openoffice.queue, false by default, chooses between a queued
        // background task and direct rendering.
        if( Value.toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) ) ) {
            String language = application.getLanguage();
            // The current language is captured before switching to the "DefaultLanguage"
            // application data, and the captured value is handed to the PrintTask.
            String defaultLanguage = (String) application.getData( "DefaultLanguage" );
            if( defaultLanguage != null ) {
                application.setLanguage( defaultLanguage );
            }
            // A local result action carries the output file and document type so that, once the
            // queued task finishes, perform shows the download view through printFinished.
            class PresentPrintResult extends SimplePresentResultAction {

                private static final long serialVersionUID = 1L;
                private EasyFile printFile;
                private String documentType;

                public PresentPrintResult(EasyFile printFile, String documentType) {
                    super( Loc.untranslated( "Print " + documentType) );
                    this.printFile = printFile;
                    this.documentType = documentType;
                }

                @Override
                public void perform( Application application ) {
                    printFinished(application, printFile, documentType);
                }
            }
            PresentResultAction presentResultAction = new PresentPrintResult( printFile, document.getType() );
            PrintTask printTask = new PrintTask( application.getClientId(), 
                    application.getUserId(),
                    null,
                    presentResultAction, 
                    templateReplacer, 
                    openOfficeTemplateFile, 
                    printFile, 
                    outputFormat,
                    language,
                    false );
            try {
                // QueueUtils needs a WebBasedApplication, so this cast fails for other application
                // types; exceptions from queuing are shown to the user instead of being thrown.
                QueueUtils.performTask( (WebBasedApplication) application, printTask, new Execution() );
            } catch (Exception ex) {
                application.show( ex );
            }
        } else {
        
            // The direct path renders synchronously over a pooled OpenOffice connection and shows
            // the result right after.
            OOConnectionPool connectionPool = application.getComponentOfType( OOConnectionPool.class );

            TemplateProcessor templateProcessor = new TemplateProcessor();
            templateProcessor.replace( application, 
                                       connectionPool, 
                                       templateReplacer, 
                                       openOfficeTemplateFile, 
                                       printFile, 
                                       outputFormat );

            printFinished(application, printFile, document.getType());
        }
    }

    private void printFinished(Application application, EasyFile printFile, String documentType) {
        // Only the bare file name is added, so the file is addressed relative to the "$invoices/"
        // root of the fileset.
        DownloadableFileset fileset = new DownloadableFileset( "$invoices/", application, false );
        fileset.add( printFile.getFileName() );

        // The view title is the localized document type, and "_new" is passed as the target.
        FilesetView filesetView = new FilesetView( application, 
                Loc.name( documentType ).toString( application ), 
                fileset, "_new" );
        application.show( filesetView );
    }
    
    /**
     * Fill the placeholder with the replaced values.
     */
    private void fillPlaceholder() {
        
        // init. replacer
        if( templateReplacer == null ) {
            // The default replacer is built from the reloaded document, not the view's instance.
            templateReplacer = new TemplateReplacer( document );
        }

        // Let the placeholder calculation fill the placeholders
        if( placeholderCalculation != null ) {
            // The custom calculation runs first; then the script replacement works on the same
            // replacer, with parameters that include "SelectedTemplate".
            placeholderCalculation.calculate( templateReplacer );
        }
        
        PrintOutUtils.replaceFromScript( document, templateReplacer, parameters );
    }
}
