package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Encodings;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.SimpleCompoundComparable;
import de.norvovex.modules.invoiceBilling.InvoiceBillingView;
import de.norvovex.modules.xlsJobsImport.XLSJobsImport;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectCreation.FollowUpProject;
import de.norvovex.projectPlanning.grid.GanttObjectView;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanning;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.eloexport.EloExport;
import de.norvovex.util.projectReport.ProjectReportDialog;
import de.norvovex.views.project.PrintSelectedDocuments;
import de.norvovex.views.project.SelectedDocumentsDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActionListener_Project extends AbstractFrontendListener
{



    public void fillSeveralToolings( final ActionEvent actionEvent, final View view )
    {
        // Unsaved projects are not processed, because the bulk edit loads stored toolings.
        if ( ! checkSaved( view ) ) return;

        final Document project = view.getDocument();
        String fieldName = "ToolingMonitorings1";
        String documentType = "ToolingMonitoring1";
        final Application application = view.getApplication();

        final ValueList toolings = project.collectionValue( fieldName );
        if ( toolings.size() > 0 ) {
            Document selection = new Document( application );

            try {
                // The list is read-only and allows no new entries. The user can only tick existing
                // toolings of this project.
                selection.addValue( fieldName, new Value( (byte) 7 ) );
                selection.setProperty( fieldName, "Enabled", "0" );
                selection.setProperty( fieldName, "ShowNew", "0" );
                selection.setProperty( fieldName, "AllowedDocumentType", documentType );
                selection.setProperty( fieldName, "Type", "COLLECTION" );
                selection.setProperty( fieldName, "ShowListTag", "1" );

                // The column layout is looked up per action command, so each action can keep its
                // own list layout.
                Value columnConfig = project.getProperty( "ColumnConfig_" + actionEvent.getActionCommand() );
                if ( J.notNull( columnConfig ) ) {
                    selection.setProperty( fieldName, "ColumnConfig", columnConfig );
                }

                selection.setValue( fieldName, toolings );
            }
            catch ( DuplicateValueException ex ) {}

            String dialogName = null;

            application.show( new SimpleInputDialog( dialogName, selection, new ExtendedActionListener()
            {
                @Override
				public void actionPerformed( ActionEvent actionEvent ) throws Exception
                {
                    View view = (View) actionEvent.getSource();
                    if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                        Document dialogData = view.getDocument();
                        // The selection is captured as final because the inner listener applies
                        // the form to exactly these toolings.
                        final ValueList selected = dialogData.collectionValue( "ToolingMonitorings1" ).getSelected();
                        if ( selected.size() > 0 ) {
                            Document toolingData = new Document( application );
                            // The first selected tooling acts as the template. Its field
                            // definitions and properties decide which inputs the form shows for
                            // every selected tooling.
                            Document template = application.load( selected.get( 0 ).documentLinkValue() );
                            // A TreeMap gives the form fields in ascending rank order, not in
                            // template order.
                            SortedMap<Comparable<?>,DocumentField> sorted = new TreeMap<Comparable<?>,DocumentField>();
                            for ( int i = 0; i < template.size(); i++ ) {
                                Value property = template.getProperty( i, "FillSeveralToolings" );
                                // Only fields with a positive FillSeveralToolings property appear
                                // in the bulk form. A missing, zero or negative value leaves the
                                // field out.
                                if ( J.notNull( property ) && property.intValue() > 0 ) {
                                    DocumentField field = template.getField( i );
                                    // Enabling the template's field makes it editable in the form,
                                    // even if it is read-only in the tooling.
                                    field.setProperty( "Enabled", "1" );
                                    // The key pairs the FillSeveralToolings rank with the
                                    // insertion count, so fields with equal ranks do not overwrite
                                    // each other in the TreeMap and keep template order. For
                                    // example, ranks 2, 1, 2 give the keys (2,0), (1,1) and (2,2),
                                    // which sort as the second field, then the first, then the
                                    // third.
                                    Comparable<?> key = new SimpleCompoundComparable(
                                        property.intValue(), sorted.size()
                                    );
                                    sorted.put( key, field );
                                }
                            }
                            for ( DocumentField field : sorted.values() ) {
                                // Each form field starts as an empty value of the field's own
                                // type, so untouched inputs stay null.
                                toolingData.add( field, new Value( field.getType() ) );
                            }
                            // Notifications are off while the form is edited, so changes only
                            // collect in toolingData until OK applies them.
                            toolingData.setNotifyOn( false );

                            String dialogName = null;

                            application.show( new SimpleInputDialog( dialogName, toolingData, new ExtendedActionListener()
                            {
                                @Override
								public void actionPerformed( ActionEvent actionEvent )
                                {
                                    View view = (View) actionEvent.getSource();
                                    if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                                        // The log is cleared first, so the view shows only the
                                        // save failures of this run.
                                        view.removeLog();

                                        for ( Value value : selected ) {
                                            try {
                                                Document tooling = application.load( value.documentLinkValue() );
                                                for ( int i = 0; i < toolingData.size(); i++ ) {
                                                    String fieldName = toolingData.getName( i );
                                                    // A value is copied only if the tooling has the
                                                    // field and the user filled it in. Blank inputs
                                                    // never clear existing data.
                                                    if (
                                                        tooling.hasValue( fieldName )
                                                        && ( ! toolingData.getValue( fieldName ).isNull() )
                                                    ) {
                                                        tooling.setValue( fieldName, toolingData.getValue( fieldName ) );
                                                    }
                                                }
                                                // Each tooling is saved on its own, and a failed
                                                // validation is added to the log without stopping
                                                // the rest. On OK the form stays open to show the
                                                // log.
                                                if ( ! tooling.save( false ) ) {
                                                    view.addLog(
                                                        tooling.getValidity().createLog( application ), false, false
                                                    );
                                                }
                                            }
                                            catch ( Exception e ) {
                                                application.log( e );
                                            }
                                        }
                                    }
                                    else {
                                        application.close( view );
                                    }
                                }
                            } ) );
                        }
                        else {
                            view.showError( Phrase.pleaseSelect( Loc.name( "ToolingMonitoring1" ) ) );
                        }
                    }
                    else {
                        application.close( view );
                    }
                }
            } ) );
        }
        else {
            view.showError( Phrase.notFound( Loc.name( "ToolingMonitoring1" ) ) );
        }
    }



    public void copyToolingsFromOtherProjects( final ActionEvent actionEvent, final View view )
    {
        // The project must be saved, because the query compares against its stored Project value.
        if ( ! checkSaved( view ) ) return;

        final Document thisProject = view.getDocument();
        String documentType = thisProject.getType();
        final Application application = view.getApplication();

        // This query finds projects of the same document type in the bracelet tooling category. It
        // excludes those whose Project value equals this one.
        Query query = Query.create( false, documentType );
        query.add( Query.exp(
            "Category",
            "=",
            new Value( "Bracelet Tooling" )
        ) );
        query.add( Query.exp(
            "Project",
            "!=",
            thisProject.getValue( "Project" )
        ) );
        // Projects whose ToolingMonitorings1 equals this type code are filtered out.
        query.add( Query.exp(
            "ToolingMonitorings1",
            "!=",
            new Value( (byte) 7 )
        ) );

        CollectionDocument queryResult = application.perform( query );

        if ( queryResult.getDocumentCount() > 0 ) {
            Document selection = new Document( application );

            try {
                selection.addValue( documentType, new Value( (byte) 7 ) );
                selection.setProperty( documentType, "Enabled", "0" );
                selection.setProperty( documentType, "ShowNew", "0" );
                selection.setProperty( documentType, "AllowedDocumentType", documentType );
                selection.setProperty( documentType, "Type", "COLLECTION" );
                selection.setProperty( documentType, "ShowListTag", "1" );
                // The caption uses the plural-form name of the document type.
                selection.setProperty( documentType, "Caption", Loc.name( 2, documentType ).toString( application ) );

                Value columnConfig = thisProject.getProperty( "ColumnConfig_" + actionEvent.getActionCommand() );
                if ( J.notNull( columnConfig ) ) {
                    selection.setProperty( documentType, "ColumnConfig", columnConfig );
                }

                selection.setValue( documentType, queryResult.getCollection() );
            }
            catch ( DuplicateValueException ex ) {}

            String dialogName = null;

            application.show( new SimpleInputDialog( dialogName, selection, new ExtendedActionListener()
            {
                @Override
				public void actionPerformed( ActionEvent actionEvent )
                {
                    View view = (View) actionEvent.getSource();
                    if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                        Document dialogData = view.getDocument();
                        final ValueList selected = dialogData.collectionValue( documentType ).getSelected();
                        if ( selected.size() > 0 ) {
                            for ( Value value : selected ) {
                                try {
                                    Document project = application.load( value.documentLinkValue() );
                                    for ( Value toolingValue : project.collectionValue( "ToolingMonitorings1" ) ) {
                                        Document tooling = application.load( toolingValue.documentLinkValue() );
                                        // Every tooling of each chosen project is copied as a new
                                        // document.
                                        Document copyTooling = new Document( tooling, false, true );
                                        // The copy is re-pointed to this project before saving, so
                                        // the source project keeps its own tooling.
                                        copyTooling.setValue( "Project", new Value( thisProject ) );
                                        copyTooling.save( true );
                                    }
                                }
                                catch ( Exception e ) {
                                    application.log( e );
                                }
                            }
                            // The dialog closes after all selected projects are processed, even if
                            // some failed.
                            application.close( view );
                        }
                        else {
                            view.showError( Phrase.pleaseSelect( Loc.name( 2, documentType ) ) );
                        }
                    }
                    else {
                        application.close( view );
                    }
                }
            } ) );
        }
        else {
            view.showError( Phrase.notFound( Loc.name( 2, documentType ) ) );
        }
    }



    public void takeAndHandDownDialog( final Application application, final Document project, String type ) throws Exception
    {
        Document dialogData = new Document( application );
        try {
            // The take variants show no project list. Their dialog is only a confirmation, and
            // dialogData stays empty.
            if ( !( type.equals( "BDD2Take" ) || type.equals( "BDD1Take" ) ) ) {
                //underneath projects
                ValueList projectLinks = new ValueList();
                Query query = Query.create( false, "Project" );
                query.add( Query.exp(
                    "ParentProject",
                    "=",
                    new Value( project.createDocumentLink() )
                ) );
                query.add( Query.exp(
                    "Category",
                    "=",
                    new Value( "Bracelet Production" )
                ) );
                CollectionDocument projects = application.performQuery( query );
                for ( Document projectValue : projects ) {
                    projectLinks.add( projectValue.createDocumentLink() );
                }
                dialogData.addValue( "Projects", new Value( projectLinks ), false );
                dialogData.setProperty( "Projects", "Type", new Value( "COLLECTION" ) );
                // This query string repeats the criteria of the query above, so the dialog can
                // refresh the list the same way. Change both together.
                dialogData.setProperty( "Projects", "Query", new Value(
                    "idql:Project:"
                    + "( (ParentProject = \""
                    + project.createDocumentLink() + "\" ) AND ("
                    + "Category = \"Bracelet Production\" ) )"
                ) );
                dialogData.setProperty( "Projects", "ShowListTag", new Value( true ) );
                dialogData.setProperty( "Projects", "DeleteDocuments", new Value( false ) );
                dialogData.setProperty( "Projects", "AllowedDocumentType", new Value( "Project" ) );
                // Duplicates are off, so a subproject cannot be listed twice and so cannot be
                // written twice.
                dialogData.setProperty( "Projects", "AllowDuplicates", new Value( false ) );
                dialogData.setProperty( "Projects", "DefaultExpanded", new Value( true ) );
            }

        }
        catch ( DuplicateValueException ex ) {
        }

        class TakeAndHandDownListener implements ExtendedActionListener
        {

            private Document project;
            private String type;

            public TakeAndHandDownListener( Document project, String type )
            {
                this.project = project;
                this.type = type;
            }

            @Override
            public void actionPerformed( ActionEvent actionEvent ) throws Exception
            {
                View view = (View) actionEvent.getSource();
                Application application = view.getApplication();
                if ( actionEvent.getActionCommand().equals( "OK" ) ) {

                    // The property name picks which fields are transferred. BDD1 types use
                    // CopyBDD1, and BDD2 types use CopyBDD2.
                    String property = "";
                    if ( this.type.equals( "BDD1HandDown" ) || this.type.equals( "BDD1Take" ) ) {
                        property = "CopyBDD1";
                    }
                    else {
                        if ( this.type.equals( "BDD2HandDown" ) || this.type.equals( "BDD2Take" ) ) {
                            property = "CopyBDD2";
                        }
                    }

                    if ( this.type.equals( "BDD2Take" ) || this.type.equals( "BDD1Take" ) ) {
                        // Take only runs when a parent project exists. Otherwise OK just closes
                        // the dialog.
                        if ( J.notNull( project.getValue( "ParentProject" ) ) ) {
                            List<String> fields = takeAllFieldsWithCertainProperty( project, property );
                            Document parentProject = project.followLink( "ParentProject", false );
                            for ( String field : fields ) {
                                // Take overwrites this project's marked fields with the parent's
                                // values, including nulls, and then saves.
                                project.setValue( field, parentProject.getValue( field ) );
                            }

                            project.save( true, false );
                        }
                    }
                    else {
                        Document viewDoc = view.getDocument();
                        // Hand-down uses the list as edited in the dialog. Removing a subproject
                        // there keeps it unchanged.
                        if ( J.notNull( viewDoc.getValue( "Projects" ) ) ) { //hat Projekte unter + gibt Felder her
                            List<String> fields = takeAllFieldsWithCertainProperty( project, property );
                            for ( Value subValue : viewDoc.collectionValue( "Projects" ) ) {
                                Document subProject = application.load( subValue.documentLinkValue() );
                                for ( String field : fields ) {
                                    // Values come from the project document as it was when the
                                    // dialog opened.
                                    subProject.setValue( field, project.getValue( field ) );
                                }
                                subProject.save( true, false );
                            }
                        }
                    }
                    application.close( view );
                }
                else {
                    application.close( view );
                }
            }

        }

        application.show( new SimpleInputDialog( application.getCaption( "Action", type + "Text" ), dialogData, new TakeAndHandDownListener( project, type ) ) );
    }//takeAnd..



    public void bDD2Take( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD2Take" );
        }
    }



    public void bDD2HandDown( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD2HandDown" );
        }
    }



    public void bDD1Take( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD1Take" );
        }
    }



    public void bDD1HandDown( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD1HandDown" );
        }
    }



    private List<String> takeAllFieldsWithCertainProperty( Document project, String property )
    {
        List<String> fields = new ArrayList<String>();
        int size = project.size();

        for ( int i = 0; i < size; i++ ) {
            // The default of false means fields without the property are never transferred.
            if ( project.getProperty( i, property, new Value( false ) ).booleanValue() ) {
                fields.add( project.getName( i ) );
            }
        }
        return fields;
    }



    public void sFGMShipping( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void sFGMShipping_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // The text before the first underscore is the base action. For example,
            // measureProtocol_DesignTemplate gives measureProtocol, so the design step edits the
            // same template that printing uses.
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    public void prototypeShipping( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void prototypeShipping_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    public void cancelInvoices( ActionEvent actionEvent, View view ) throws Exception
    {
        Application application = view.getApplication();
        Document data = new Document( application );
        Document project = view.getDocument();
        try {
            // Start and End stay empty, and the select box holds only this project, so the search
            // finds this project's invoices.
            data.addValue( "Start", new Value( (byte) 4 ), false );
            data.addValue( "End", new Value( (byte) 4 ), false );
            data.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
            data.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
            data.collectionValue( "Projects" ).add( new Value( project.createDocumentLink() ) );

            CollectionDocument invoices = InvoiceBillingView.findInvoices(
                application, data, false
            );

            application.show( new InvoiceBillingView( application, data, invoices, false ) );
        }
        catch ( DuplicateValueException ex ) {
        }
    }



    public void xLSImport( ActionEvent actionEvent, View view ) throws IOException
    {
        Application application = view.getApplication();
        Document project = view.getDocument();
        XLSJobsImport.importJobs( project );
    }



    public void masterDataTransferToOtherProjects( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            SelectedDocumentsDialog.show( view, actionEvent.getActionCommand() );
        }
    }



    public void detailDataTransferToOtherProjects( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            SelectedDocumentsDialog.show( view, actionEvent.getActionCommand() );
        }
    }



    public void createFollowUpProject( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( ! checkSaved( view ) ) return;
        FollowUpProject.createProjectFromOriginal( view );
    }



    public void measureProtocolPrototype( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void measureProtocolPrototype_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    //maessprotokoll
    public void measureProtocol( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void measureProtocol_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    //FIXME: make this a rule and not an action listener
    public void projectTable( ActionEvent actionEvent, View view ) throws Exception
    {
        Application application = view.getApplication();

        Document projectDocument = view.getDocument();

        // write access is needed for the project planning
        if ( application.getAccessManager().getAccess( projectDocument ) < 3 ) {
            view.showError( "Access", "Access denied" /* fixme: localize */ );
            return;
        }

        // The access check runs before the save check, so a user without rights is never asked to
        // save.
        if ( ! checkSaved( view ) ) return;
        if ( application instanceof Gui5Application ) {
            Gui5Application       app    = (Gui5Application) application;
            Gui5Ref         ref    = new Gui5Ref(
                Gui5ProjectPlanning.REF.getEntity(),
                projectDocument /* this is the reference key */
            );
            // An open planning view for this project is reused, so a second click brings it
            // forward instead of opening another.
            Gui5EnabledView ppView = app.getView( ref, false );
            if ( ppView == null ) {
                ppView = new Gui5ProjectPlanning( app, projectDocument );
            }
            app.show( ppView );
        }
        else {
            // Outside Gui5 the application is cast to WebBasedApplication, and any other type
            // throws here.
            BrowserInfo browser = ( (WebBasedApplication) application ).getBrowserInfo();
            // IE6 falls back to the older project planning, with a note to the user.
            if ( browser.getIE6() ) {
                this.projectPlanning( actionEvent, view );
                application.getCurrentView().showInfo( "ProjectPlanning", "New project planning does not support IE6." );
            }
            else {
                // The document is reloaded so the Gantt view starts from the stored state.
                projectDocument.reload();
                application.show( new GanttObjectView( projectDocument ) );
            }
        }
    }



    public void createStatusReport( ActionEvent actionEvent, View view ) throws Exception
    {
        ProjectReportDialog.showDialog( view.getDocument() );
    }



    /**
     * This method is called to export a Project to ELO.
     */
    public void exportToELO(final ActionEvent actionEvent, final View view) {
        Application application = view.getApplication();
        Document project = view.getDocument();
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        try {
            PrintingSettings settings = projectile.getPrintingSettings();
            String invoicePath = settings.getInvoiceFolder();
            String xmlPathName = invoicePath;
            File file = new File(xmlPathName);
            // The folder is created if needed, and the result of mkdirs is not checked.
            file.mkdirs();
            String number = "";
            // The file name ends in the project number. For example, Number 1234 gives
            // Projekt1234.xml, and a project without a number gives Projekt.xml.
            if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
                number = project.stringValue("Number");
            }
            file = new File(file.getPath() + File.separator + "Projekt" + number + ".xml");
            // The export is written as UTF-8.
            Writer writer = Encodings.createWriter(file, Encodings.UTF_8);
            EloExport projectExport = new EloExport(project, application);
            if (writer != null) {
                writer = projectExport.getContent(writer, false);
            }
            writer.close();
            // EloLink is set only when the field exists, and it is not saved here.
            if(project.hasValue("EloLink")){
                project.set("EloLink", "connect.do?cmd=showDocument&uid=ADMINISTRATOR&archive=DSK&mask=ProjektDokumente&index=FAKREN;4779");
            }
        }
        catch (UnsupportedEncodingException ex) {
            application.log(ex);
        }
        catch (IOException ex) {
            application.log(ex);
        }
    }



}
