/*
 * Builds a project template from a semicolon-separated CSV matrix and hands it to the project
 * creation. loadMatrixFiles finds matrix files in the configured template directory and either
 * reads the only one or lets the user pick one. readMatrixFile opens the chosen file as a CSV
 * datastore, collects project types and their parameters, and shows a type chooser. After optional
 * parameter presets, showMatrix shows one editable line per relevant matrix row and stores that
 * row's occupation efforts as Package objects in packages. On Ok, createTemplates turns dialogData
 * and packages into a text template of projects, subprojects and jobs through createSubProject and
 * createJob, so readMatrixFile must run before showMatrix, and showMatrix before createTemplates.
 */
package de.norvovex.modules.aventis;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.ProjectCreationView;
import de.norvovex.projectCreation.ProjectTemplatesCreator;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Beinhaltet die Projektschablonen, die auf Grundlage einer CSV Datei erzeugt werden
 */
public class AventisMatrix extends BorderView
{
    /**
     * Application used for configuration, collections, captions, dialogs and closing the view; set
     * once in the constructor.
     */
    protected Application application;
    protected String matrixCsv;
    /**
     * Holds one entry per displayed matrix line, in display order: entry i is a Vector of Package
     * objects for the line whose dialog fields start with "Line" followed by i + 1; showMatrix
     * fills it, and the Ok check and createTemplates read it.
     */
    protected Vector packages;
    /**
     * The view's own document, holding the Type chooser and all LineN. fields; readMatrixFile
     * empties it before rebuilding.
     */
    protected Document dialogData;
    /**
     * Grid row for the next components: readMatrixFile leaves it at 3, showMatrix advances it per
     * heading row and per line, and the Ok button lands two rows below the last line.
     */
    protected int row;

    /**
     * Created in readMatrixFile and queried again in showMatrix, so showMatrix needs a prior call
     * to readMatrixFile.
     */
    protected Datastore csvDatastore;

    /**
     * Index of the first CSV column holding occupation efforts; showMatrix reads columns 0 to 5 as
     * parameter name, short name, name, cost center, cost category and text item.
     */
    protected final int occupationOffset = 7;

    // Auswahleintrag für alle Projektarten
    static final String ALL_TYPES = "00 - all types";

    // Kennzeichnung für eine neue Teilprojektleiste in der Matrix
    static final String IDENT_STRING = "Projektschablone";

    // Enthält die zu erzeugenden "TEILPROJEKT"s nach Projektart
    private List<String> typesInvolved;
    // Name der gewählten Matrix-CSV-Datei
    String matrixName = "";

    // Zählnummern für Jobs und Teilprojekte
    int jobNumber = 0;
    /**
     * Starts at 1 because P001 is the main project; createSubProject increments before use, so the
     * first subproject becomes P002, and createJob attaches its jobs to the current value.
     */
    int subProjectNumber = 1;

    /**
     * Verknüpft jede Projektart mit der Liste ihrer Parameter
     */
    private Map<String, List<String>> parametersByType = new HashMap<>();

    /**
     * Gespeicherte Vorgaben zu den Parametern
     */
    private ValuePresets valuePresets;

    /**
     * Sets the caption and installs the action listener before loading files, so the Template
     * chooser set up in loadMatrixFiles already has a handler for its confirm action; csvPath is
     * only used when exactly one matrix file is found.
     */
    public AventisMatrix( Application _application, String csvPath )
    {
        super( _application );

        application = _application;

        setCaption( "Projektschablonen" );
        setActionListener();
        loadMatrixFiles( csvPath );
    }

    /**
     * Sucht alle Abgleichdateien im Project Creation Ordner
     */
    public void loadMatrixFiles( String csvPath )
    {
        Document document = getDocument( true );
        // The template directory comes from ProjectCreationConfig; a null or blank value stops
        // here with an error.
        ProjectCreationConfig projectCreationConfig =
            application.getComponentOfType( ProjectCreationConfig.class );
        String directory = projectCreationConfig.getTemplateDirectory();
        if ( directory == null || directory.trim().length() == 0 )
        {
            showError( "ProjectCreator", "unable to find import directory" );
            return;
        }
        // The directory is resolved by Fullname and given a trailing separator so the file
        // patterns below can be appended directly.
        directory = Fullname.fullname( directory );
        if ( !directory.endsWith( File.separator ) )
        {
            directory += File.separator;
        }
        // The first listing must succeed: a null result ends loading with an error dialog, while a
        // null result for the second pattern is simply skipped.
        String[] files = FileUtils.dir( directory + "AventisMatrix_.csv", false );
        if ( files == null )
        {
            showDialog(
                new ViewDialog( (byte) 2,
                    application.getCaption( "ProjectCreator", "unable to find import directory" ), null ) );
            return;
        }
        // The shared collection ProjectCreator_Files is cleared and refilled with every name from
        // both listings; it also supplies the choices of the Template field below, and a failure
        // while adding one name is ignored so the rest are still added.
        ValueList filenames = application.getCollectionManager().getCollection( "ProjectCreator_Files" );
        filenames.clear();
        for ( int i = 0; i < files.length; i++ )
        {
            try
            {
                filenames.add( new Value( files[ i ] ) );
            }
            catch ( Exception ex )
            {
            }
        }
        files = FileUtils.dir( directory + "PharmaMatrix_*.csv", false );
        if ( files != null )
        {
            for ( int i = 0; i < files.length; i++ )
            {
                try
                {
                    filenames.add( new Value( files[ i ] ) );
                }
                catch ( Exception ex )
                {
                }
            }
        }
        // Both listings may return empty arrays, so the collected count is checked again.
        if ( filenames.size() == 0 )
        {
            showDialog(
                new ViewDialog( (byte) 2,
                    application.getCaption( "ProjectCreator", "unable to find import directory" ), null ) );
            return;
        }
        if ( filenames.size() < 2 )
        {
            // With one file it is taken directly; with none, an error is shown above.
            matrixName = filenames.get( 0 ).stringValue();
            readMatrixFile( csvPath, filenames.get( 0 ).stringValue() );
        }
        else
        {
            // With two or more files, a Template field starting empty is bound to the file
            // collection; confirming a choice raises OnConfirmTemplateSelection, which
            // setActionListener handles by reading the chosen file.
            String templateFilename = "";
            try
            {
                document.addValue( "Template", new Value( templateFilename ), false );
            }
            catch ( Exception ex )
            {
            }
            document.setProperty( "Template", "OnConfirm", "actionEvent:OnConfirmTemplateSelection" );
            document.setProperty( "Template", "Collection", "ProjectCreator_Files" );
            // Shows the view so the user can pick a file; reading happens only after the confirm
            // action.
            install( (byte) 0, false, 1, false );
        }
    }

    /**
     * Liest die Matrix-CSV-Datei ein, sammelt die Projektarten (Zeilen, deren Kurzbezeichnung
     * mit "Projektschablone " beginnt) samt ihren Parametern und zeigt die Auswahl der
     * Projektart an.
     */
    public void readMatrixFile( String csvPath, String matrixFileName )
    {
        // Verbindung mit der CSV Datei "XXX_.csv"
        SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration( "AventisJobs" );
        // Removes components left from a previous file, so choosing another file rebuilds the view
        // from scratch.
        clear();
        // Dokumenttyp: Dateiname ohne "_.csv"
        int index = matrixFileName.indexOf( "_.csv" );
        // The name must contain "_.csv"; the text before it is the document type queried below,
        // e.g. "AventisMatrix_.csv" becomes "AventisMatrix".
        matrixFileName = matrixFileName.substring( 0, index );
        // Konfigurationsdaten
        config.setPath( csvPath );
        // Rows are split on semicolons and strings are quoted with double quotes; the first line
        // holds the column names that showMatrix later uses as occupation names.
        config.setItemSeparator( ";" );
        config.setStringDelimiter( "\"" );
        config.setHeaderLine( true );
        config.setEncoded( false );
        config.setEncodedHeaderLine( false );
        config.setStringForced( false );
        config.setCreateMostLikely( true );
        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        // csvPath is the datastore location, while the document type set on each query picks the
        // file.
        csvDatastore = new CSVDatastore( application, config, poolConfig );

        // "typesInvolved" erhält alle zu erzeugenden "TEILPROJEKT"e nach Projektart
        typesInvolved = new ArrayList<>();

        // AventisMatrix als Eigentümer der dialogData verwenden..
        dialogData = getDocument( true );

        // Reset dialogData.
        while ( dialogData.size() > 0 )
        {
            // Removing index 0 until the document is empty drops the Type field and all LineN.
            // fields of an earlier file.
            dialogData.removeValue( 0 );
        }
        /*
         * ProjectType enthält die Auswahlmöglichkeiten "00 - all types" und je
         * Projektschablone deren Projektart
         */
        ValueList typesCollection = application.getCollectionManager().getCollection( "ProjectType" );
        // The ProjectType collection is rebuilt on each read: first ALL_TYPES, then one entry per
        // header row in file order.
        typesCollection.clear();

        // Alle Zeilen der Matrix abfragen
        Query query = new Query();
        query.setDocumentType( matrixFileName );
        CollectionDocument records = csvDatastore.query( query );
        // "packages" enthält alle Einträge pro Jobleiste
        packages = new Vector();

        // "typesCollection" erhält alle Projektarten
        typesCollection.add( new Value( ALL_TYPES ), (byte) 1 );
        // Stays empty unless record 0 is itself a header row, in which case the chooser preselects
        // that row's type.
        String defaultType = ""; // Vorauswahl: Projektart der ersten Zeile

        parametersByType.clear();

        // Header rows start with the marker plus a space, and the rest of the short name is the
        // type, e.g. "Projektschablone XY" gives "XY"; every later row up to the next header
        // belongs to that type.
        String identifier = IDENT_STRING + " ";
        String currentType = null;
        for ( int recordIndex = 0; recordIndex < records
            .getDocumentCount(); recordIndex++ )
        {
            Document record = records.getDocument( recordIndex );
            // Column 1 carries the header marker; column 0 is the parameter name, gathered per
            // type in first-seen order with duplicates dropped.
            String recordName = record.getValue( 1 ).stringValue();
            // Diese Zeile leitet eine neue Projektart ein
            if ( recordName != null && recordName.startsWith( identifier ) )
            {
                currentType = recordName.substring( identifier.length() );
                if ( recordIndex == 0 )
                {
                    defaultType = currentType;
                }
                typesCollection.add( new Value( currentType ), (byte) 1 );
            }
            String parameterName = record.getValue( 0 ).stringValue();
            if ( StringUtils.isNotEmpty( currentType ) && StringUtils.isNotEmpty( parameterName ) )
            {
                List<String> parameters = parametersByType.get( currentType );
                if ( parameters == null )
                {
                    parameters = new ArrayList<>();
                    parametersByType.put( currentType, parameters );
                }
                if ( !parameters.contains( parameterName ) )
                {
                    parameters.add( parameterName );
                }
            }
        }
        /*
         * Beschriftung "Projektschablone", Auswahl der Projektart und Button in einer Zeile
         */
        ViewComponent component = null;
        row = 1;
        // The label at column 2, the type chooser at column 4 and the button at column 6 all share
        // row 1.
        component = createViewComponent( (byte) 1, "Projektschablone  ", 2, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Projektschablone  " );

        try
        {
            // The Type field takes its choices from ProjectType and starts on defaultType; if
            // adding throws DuplicateValueException, the remaining setup of this field and its
            // chooser component are skipped.
            dialogData.addValue( "Type", new Value( Value.TYPE_STRING ), false );
            dialogData.setProperty( "Type", "Collection", new Value( "ProjectType" ) );
            dialogData.setValue( "Type", new Value( defaultType ) );
            dialogData.setProperty( "Type", "CaptionsCategory", new Value( "ProjectCreator" ) );
            component = createViewComponent( (byte) 3, "Type", 4, row, 1, 1 );
        }
        catch ( DuplicateValueException ex )
        {
        }

        // Weiter in der selben Zeile
        // Button "Select Template"
        String buttonName = Phrase.select( BSM.name( "Template2" ) ).toString( application );
        // The caption is a localized phrase; the button's action "Select Template" is handled in
        // setActionListener.
        component = createViewComponent( (byte) 2, buttonName, 6, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( buttonName );
        ( (ButtonComponent) component ).setOnAction( "actionEvent:Select Template" );

        // Leaves an empty row after the chooser line, so showMatrix starts its headings at row 3.
        row += 2;

        redisplay( false, true );
    }

    protected void setActionListener()
    {
        // One listener handles every action of this view, told apart by the action command.
        setActionListener( new ExtendedActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                // Nur ausführen, wenn sich der actionCommand auf das ComboBox
                // "Template" bezieht..
                if ( event.getActionCommand().equals( "OnConfirmTemplateSelection" ) )
                {
                    // The chosen file is read from the directory in the ProjectCreation
                    // customization rather than from the constructor's csvPath; an empty Template
                    // field does nothing.
                    Projectile projectile = application.getComponentOfType( Projectile.class );
                    String csvPath = "";
                    Document config = projectile.getCustomization( "ProjectCreation" );
                    if ( config != null && config.hasValue( "TemplateDirectory" ) )
                    {
                        csvPath = config.stringValue( "TemplateDirectory" );
                    }
                    String matrixFileName = "";
                    if ( !document.getValue( "Template" ).isNull() )
                    {
                        matrixFileName = document.stringValue( "Template" );
                        matrixName = matrixFileName;
                        readMatrixFile( csvPath, matrixFileName );
                    }
                }
                // Nur ausführen, wenn sich der actionCommand auf den button
                // "Select Template" bezieht..
                else if ( event.getActionCommand().equals( "Select Template" ) )
                {
                    // A type with a collected parameter list first opens the ValuePresets dialog,
                    // whose callback shows the matrix; a type without a parameter list goes
                    // straight to the matrix.
                    String type = dialogData.getValue( "Type" ).stringValue();

                    List<String> parameters = parametersByType.get( type );
                    if ( ObjectUtils.isNotNull( parameters ) )
                    {
                        showParametersDialog( parameters );
                    }
                    else
                    {
                        showMatrix();
                    }
                }

                // "Ok" - Button
                if ( event.getActionCommand().equals( "Ok" ) )
                {
                    // Alle Leistbeschreibungen müssen gesetzt sein.
                    for ( int lines = 0; lines < packages.size(); lines++ )
                    {
                        // Line names are built as in showMatrix, Line1. for index 0, so each
                        // packages entry is checked against its own Description field; a missing
                        // field (null) passes, and only an existing empty value blocks with a
                        // message.
                        Value value = dialogData.getValue( "Line" + new Value( lines + 1 )
                            .stringValue() + "." + "Description" );
                        if ( value != null && value.isNull() )
                        {
                            showDialog(
                                new ViewDialog( (byte) 1,
                                    application.getCaption( "Alle Dokumentfelder zur Komplexität müssen gefüllt werden!" ), null ) );
                            return;
                        }
                    }
                    // Templates are built before the view closes, since createTemplates reads
                    // dialogData and packages.
                    createTemplates();
                    View view = (View) event.getSource();
                    application.close( view );
                }
            }
        } );
    }

    private void showParametersDialog( List<String> parameters )
    {
        // The dialog is kept in valuePresets so showMatrix can read factor and weight per
        // parameter name; the callback passed in calls showMatrix.
        valuePresets = new ValuePresets( application, parameters, new Callback()
        {
            @Override
            public void callback()
            {
                showMatrix();
            }
        } );
        application.show( valuePresets );
    }

    private void showMatrix()
    {
        int column = 2;

        // Removes the chooser row and any earlier matrix before the headings are laid out in the
        // current row.
        clear();
        // The chosen type decides which header rows make their following rows visible, and whether
        // the extra type column is shown.
        String type = dialogData.getValue( "Type" ).stringValue();

        // Spaltenüberschriften
        ViewComponent component = createViewComponent( (byte) 1, "Faktor ", column++, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Faktor " );
        component = createViewComponent( (byte) 1, "Gewichtung ", column++, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Gewichtung " );

        // Bei allen Projektarten zusätzlich die Spalte der Schablone
        if ( type.equals( ALL_TYPES ) )
        {
            component = createViewComponent( (byte) 1, "Schablone ", column++, row, 1, 1 );
            ( (LabelComponent) component ).setCaption( "Schablone " );
        }

        component = createViewComponent( (byte) 1, "Bezeichnung ", column++, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Bezeichnung " );
        component = createViewComponent( (byte) 1, "Beginn", column++, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Beginn" );
        component = createViewComponent( (byte) 1, "Ende", column++, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Ende" );

        row += 2;

        // Dokumenttyp für den CSVDatastore: Dateiname ohne "_.csv"
        int ext = matrixName.indexOf( "_.csv" );
        // matrixName still carries the file suffix here; the text before "_.csv" selects the same
        // document type as readMatrixFile, e.g. "AventisMatrix_.csv" becomes "AventisMatrix".
        matrixName = matrixName.substring( 0, ext );

        // Alle Projektarten sollen auf Jobleisten untersucht werden
        Query query = new Query();
        query.setDocumentType( matrixName );
        // Re-reads all rows; header rows switch relevance on or off for the rows that follow them.
        CollectionDocument records = csvDatastore.query( query );
        // "setOfPackages" enthält die Jobs der aktuellen Leiste
        Vector setOfPackages = new Vector();

        // Komplexitäten existieren i. allgemeinen direkt in der Zeile oder in den
        // beiden Folgezeilen
        boolean hasComplexity = false;

        // Job nur dann einlesen, wenn er zum beschriebenen Teilprojekt gehört
        boolean recordIsRelevant = false;

        // Oberfläche: Zeilen abwechselnd einfärben (zum optischen Trennen)
        boolean colored = true;
        // Zeile pro Projektleiste in der Oberfläche
        int viewLine = 1;

        // "typeOfRecord" enthält den Typ des Jobs zur Anzeige
        // im Falls des Zutreffens von ALL_TYPES
        String typeOfRecord = null;

        // Each pass handles one row, or a three-row complexity block when the row starts one.
        for ( int recordIndex = 0; recordIndex < records.getDocumentCount(); recordIndex++ )
        {
            // colored starts true and flips before use, so row 0 gets Shaded1 and row 1 Shaded2;
            // skipped rows flip it too, so displayed lines need not alternate strictly.
            colored = colored ? false : true;
            // Hintergrundfarbe abwechselnd "Shaded1" / "Shaded2"
            int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
            if ( colored )
            {
                bgColor = application.getSystemProperty( "Shaded2" ).intValue();
            }
            Document record = records.getDocument( recordIndex );
            // Parametername
            String parameterName = record.getValue( 0 ).stringValue();
            // Kurzbezeichnung bzw. "Projektschablone ..."
            String recordShortName = record.getValue( 1 ).stringValue();
            // Bezeichnung
            String recordName = record.getValue( 2 ).stringValue();
            // Cost Center - optional
            String aventisCostCenter = record.getValue( 3 ).stringValue();
            // Kostenkategorie - optional
            String costCategory = record.getValue( 4 ).stringValue();
            // Text-Element - optional
            String itemName = record.getValue( 5 ).stringValue();

            // Nur mit einer Projektleiste die Variable "recordIsRelevant" neu
            // setzen
            if ( recordShortName != null && recordShortName.startsWith( IDENT_STRING ) )
            {

                // In ALL_TYPES mode every header is relevant and its type is recorded in
                // typesInvolved, giving one subproject per type; the type is the short name after
                // the marker and six more characters.
                if ( type.equals( ALL_TYPES ) )
                {
                    recordIsRelevant = true;
                    // Entferne "Projektschablone" und die folgenden 6 Zeichen
                    int index = IDENT_STRING.length();
                    typeOfRecord = recordShortName.substring( index + 6 );
                    // Trage den untertypen für die Erstellung von Subprojekten
                    // ein
                    typesInvolved.add( typeOfRecord );
                }
                // Nur Leisten der gewählten Projektart einbeziehen
                else if ( recordShortName.indexOf( type ) > 0 )
                {
                    // For a single type, a header is relevant only when the type occurs in its
                    // short name at an index above 0.
                    recordIsRelevant = true;
                }
                else
                {
                    recordIsRelevant = false;
                }
            }
            // Nur relevante Zeilen mit Bezeichnung werden übernommen
            if ( record.getValue( 1 ) != null && recordName != null && recordIsRelevant )
            {
                // Komplexitätsbezeichnungen als Zeilenbezeichnung
                String currentRecord = "";
                String currentRecord2 = "";
                String currentRecord3 = "";

                // Eine Bezeichnung mit " - Low" leitet einen Block aus drei
                // Komplexitätszeilen ein
                if ( recordName.indexOf( " - Low" ) > 0 )
                {
                    // Zeilenbezeichnung
                    currentRecord = recordName;
                    // A " - Low" row is followed by two rows used as the medium and high levels;
                    // the two following rows must exist, and their names become the second and
                    // third choices, each prefixed with its own short name.
                    Document record2 = records.getDocument( recordIndex + 1 );
                    currentRecord2 = record2.getValue( 2 ).stringValue();
                    String recordShortName2 = record2.getValue( 1 ).stringValue();
                    Document record3 = records.getDocument( recordIndex + 2 );
                    currentRecord3 = record3.getValue( 2 ).stringValue();
                    String recordShortName3 = record3.getValue( 1 ).stringValue();
                    // Kurzbezeichnung nebst Leerzeichen voranstellen
                    if ( recordShortName != null )
                    {
                        currentRecord = recordShortName + " " + currentRecord;
                        currentRecord2 = recordShortName2 + " " + currentRecord2;
                        currentRecord3 = recordShortName3 + " " + currentRecord3;
                    }
                    // hasComplexity drives both the Description chooser and the effort lookup
                    // below, and makes the loop skip the two extra rows.
                    hasComplexity = true;
                }
                else
                {
                    currentRecord = recordName;
                    hasComplexity = false;
                }

                // Lines are numbered Line1., Line2. and so on by displayed order, independent of
                // the CSV row index, matching the order of packages.
                String line = "Line" + new Value( viewLine )
                    .stringValue() + ".";
                viewLine++;

                try
                {
                    column = 2;
                    // Both factors default to 1 when no presets dialog has been shown or the row
                    // has no parameter name; valuePresets keeps its last values across later calls
                    // to showMatrix.
                    double factor1 = 1d;
                    if ( parameterName != null && valuePresets != null )
                    {
                        factor1 = valuePresets.getFactor( parameterName );
                    }
                    double factor2 = 1d;
                    if ( parameterName != null && valuePresets != null )
                    {
                        factor2 = valuePresets.getWeigth( parameterName );
                    }

                    // Factor1 and Factor2 are editable five-column numeric fields, read back by
                    // createTemplates as the two multipliers of every job on the line.
                    dialogData.addValue( line + "Factor1", new Value( Value.TYPE_DOUBLE ), false );
                    dialogData.setValue( line + "Factor1", factor1 );
                    component = createViewComponent( (byte) 3, line + "Factor1", column++, row, 1, 1 );
                    ( (FieldComponent) component ).setTextColumns( 5 );
                    component.setBackgroundColor( bgColor );
                    dialogData.addValue( line + "Factor2", new Value( Value.TYPE_DOUBLE ), false );
                    dialogData.setValue( line + "Factor2", factor2 );
                    component = createViewComponent( (byte) 3, line + "Factor2", column++, row, 1, 1 );
                    ( (FieldComponent) component ).setTextColumns( 5 );
                    component.setBackgroundColor( bgColor );
                    if ( type.equals( ALL_TYPES ) )
                    {
                        // The line's type is shown read-only; createTemplates uses it to find the
                        // type's subproject as parent.
                        dialogData.addValue( line + "Type", new Value( Value.TYPE_STRING ), false );
                        dialogData.setValue( line + "Type", new Value( typeOfRecord ) );
                        component = createViewComponent( (byte) 3, line + "Type", column++, row, 1, 1 );
                        component.setBackgroundColor( bgColor );
                        dialogData.setProperty( line + "Type", "Enabled", new Value( false ) );
                    }
                    if ( hasComplexity )
                    {
                        // Each complexity line gets its own collection named after its prefix,
                        // with choices starting "1 - ", "2 - " and "3 - "; the leading digit is
                        // what createJob passes to Package.getDuration, and the first choice is
                        // preselected.
                        ValueList complexitiesCollection = application.getCollectionManager()
                            .getCollection( line + "ComplexitiesCollection" );
                        complexitiesCollection.clear();
                        complexitiesCollection.add( new Value( "1 - " + currentRecord ) );
                        complexitiesCollection.add( new Value( "2 - " + currentRecord2 ) );
                        complexitiesCollection.add( new Value( "3 - " + currentRecord3 ) );
                        dialogData.addValue( line + "Description", new Value( Value.TYPE_STRING ), false );
                        dialogData.setProperty( line + "Description", "Collection",
                            new Value( line + "ComplexitiesCollection" ) );
                        dialogData.setValue( line + "Description", new Value( "1 - " + currentRecord ) );
                        component = createViewComponent( (byte) 3, line + "Description", column++, row, 1, 1 );
                        component.setBackgroundColor( bgColor );
                    }
                    else
                    {
                        // A line without complexity shows its name read-only in a wide field; both
                        // branches store the same text.
                        dialogData.addValue( line + "Description", new Value( Value.TYPE_STRING ), false );
                        dialogData.setProperty( line + "Description", "TextColumns", new Value( "80" ) );
                        if ( recordShortName != null )
                            dialogData.setValue( line + "Description", new Value( currentRecord ) );
                        else
                            dialogData.setValue( line + "Description", new Value( currentRecord ) );
                        component = createViewComponent( (byte) 3, line + "Description", column++, row, 1, 1 );
                        dialogData.setProperty( line + "Description", "Enabled", new Value( false ) );
                        component.setBackgroundColor( bgColor );
                    }
                    // Start and End start empty; createSubProject and createJob then fall back to
                    // the main project's dates.
                    dialogData.addValue( line + "Start", new Value( Value.TYPE_DATE ), false );
                    component = createViewComponent( (byte) 3, line + "Start", column++, row, 1, 1 );
                    component.setBackgroundColor( bgColor );
                    dialogData.addValue( line + "End", new Value( Value.TYPE_DATE ), false );
                    component = createViewComponent( (byte) 3, line + "End", column++, row, 1, 1 );
                    component.setBackgroundColor( bgColor );

                    // Dummy - Element für optionales Aventis Cost Center...
                    dialogData.addValue( line + "AventisCostCenter", new Value( Value.TYPE_STRING ), false );
                    // Cost center, cost category and text item go into hidden, disabled fields so
                    // createTemplates can read them back per line and write them as Category3,
                    // Category4 and Text10 entries.
                    component =
                        createViewComponent( (byte) 3, line + "AventisCostCenter", column++, row, 1, 1 );
                    dialogData.setValue( line + "AventisCostCenter", new Value( aventisCostCenter ) );
                    dialogData.setProperty( line + "AventisCostCenter", "Visible", new Value( false ) );
                    dialogData.setProperty( line + "AventisCostCenter", "Enabled", new Value( false ) );

                    // Dummy - Element für optionale Aventis Kostenkategorie...
                    dialogData.addValue( line + "CostCategory", new Value( Value.TYPE_STRING ), false );
                    component = createViewComponent( (byte) 3, line + "CostCategory", column++, row, 1, 1 );
                    dialogData.setValue( line + "CostCategory", new Value( costCategory ) );
                    dialogData.setProperty( line + "CostCategory", "Visible", new Value( false ) );
                    dialogData.setProperty( line + "CostCategory", "Enabled", new Value( false ) );

                    // Dummy - Element für optionalen Comment-Text...
                    dialogData.addValue( line + "Item", new Value( Value.TYPE_STRING ), false );
                    component = createViewComponent( (byte) 3, line + "Item", column++, row, 1, 1 );
                    dialogData.setValue( line + "Item", new Value( itemName ) );
                    dialogData.setProperty( line + "Item", "Visible", new Value( false ) );
                    dialogData.setProperty( line + "Item", "Enabled", new Value( false ) );

                }
                catch ( DuplicateValueException ex )
                {
                }

                /*
                 * Sammle alle Jobs einer Leiste ab der Spalte "occupationOffset"
                 */
                for ( int occupationIndex = occupationOffset; occupationIndex < record.size(); occupationIndex++ )
                {
                    // Occupation columns run from occupationOffset to the last column; the column
                    // heading is the occupation name, and each non-empty cell becomes one Package.
                    String recordDesc = record.getName( occupationIndex );

                    if ( !record.getValue( occupationIndex ).isNull() )
                    {
                        // Aufwand des Jobs je Komplexitätsstufe
                        double low = ( record.doubleValue( occupationIndex ) );
                        double medium = ( record.doubleValue( occupationIndex ) );
                        double high = ( record.doubleValue( occupationIndex ) );
                        // Without complexity all three levels get this row's value, so the chosen
                        // level makes no difference; with complexity the medium and high values
                        // come from the same column of the next two rows, e.g. 2, 3 and 5 down a
                        // column give low 2, medium 3 and high 5.
                        if ( hasComplexity )
                        {
                            Document record2 = records.getDocument( recordIndex + 1 );
                            Document record3 = records.getDocument( recordIndex + 2 );
                            medium = ( record2.doubleValue( occupationIndex ) );
                            high = ( record3.doubleValue( occupationIndex ) );
                        }

                        Package pack = new Package( recordDesc, low, medium, high );
                        setOfPackages.addElement( pack );
                    }
                }
                // One entry is added per displayed line, even when it has no jobs, keeping
                // packages index-aligned with the LineN. fields.
                packages.addElement( setOfPackages );
                setOfPackages = new Vector();
                row += 1;
                // Jumping two rows plus the loop increment moves past the medium and high rows.
                if ( hasComplexity )
                {
                    // ÜBERSPRINGE die Komplexitäten
                    recordIndex += 2;
                }
            }
        }

        // The Ok button sits two rows below the last line; its action runs the Description check
        // and then createTemplates.
        component = createViewComponent( (byte) 2, "Ok", 2, row + 2, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Ok" );
        ( (ButtonComponent) component ).setOnAction( "actionEvent:Ok" );

        redisplay();
    }

    /**
     * Speichert die Dauer eines Jobs je Komplexitätsstufe. getDuration erwartet die
     * Komplexität als "1", "2" oder "3"; null liefert "low", alles andere "high".
     */
    public class Package
    {
        /**
         * The occupation column heading, used by createJob for the job name, occupation and
         * employee entries.
         */
        protected String name;
        /**
         * Efforts per complexity level in days, which createJob multiplies by the working hours
         * per day.
         */
        protected double low, medium, high;

        public Package( String _name, double _low, double _medium, double _high )
        {
            name = _name;
            low = _low;
            medium = _medium;
            high = _high;
        }

        public double getDuration( String complexity )
        {
            if ( complexity == null )
            {
                return low;
            }
            if ( complexity.equals( "1" ) )
            {
                return low;
            }
            if ( complexity.equals( "2" ) )
            {
                return medium;
            }
            if ( complexity.equals( "3" ) )
            {
                return high;
            }
            return high;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Erzeugt aus den Dialogdaten die Projektschablone (Hauptprojekt, Teilprojekte und Jobs)
     * und setzt damit die Projekterzeugung fort.
     */
    protected void createTemplates()
    {
        // The main project P001 carries the placeholders $Name, $Start and $Ende; entries below
        // refer to its dates as $P001.Start and $P001.End.
        String completeTemplate = "";
        // Hauptprojekt
        completeTemplate =
            "[Project]:P001\n" +
                "ParentProject:\n" +
                "Name:$Name\n" +
                "Start:$Start\n" +
                "End:$Ende\n\n";

        /*
         * "typesProjectsMap" verknüpft die je Projektart angelegten Teilprojekte mit
         * ihrer Projektart.
         */
        Map<String, String> typesProjectsMap = new HashMap<>();

        // Each entry of typesInvolved, which only showMatrix fills in ALL_TYPES mode, first gets
        // its own subproject under P001, named by the type, with empty dates and byte 1 factors.
        for ( int i = 0; i < typesInvolved.size(); i++ )
        {
            String type = typesInvolved.get( i );
            completeTemplate += createSubProject( null, new Value( type ),
                new Value( Value.TYPE_DATE ), new Value( Value.TYPE_DATE ),
                new Value( Value.TYPE_STRING ), new Value( Value.TYPE_STRING ),
                new Value( (byte) 1 ), new Value( (byte) 1 ),
                new Value( Value.TYPE_STRING ) );


            // The id is built after createSubProject has incremented subProjectNumber, so it names
            // the subproject just written, e.g. number 2 gives P002.
            String projectId = "P00" + subProjectNumber;
            typesProjectsMap.put( type, projectId );
        }

        // Each displayed line becomes a subproject followed directly by its jobs; createJob reads
        // subProjectNumber, so the jobs must be generated right after their subproject.
        for ( int i = 0; i < packages.size(); i++ )
        {
            String linePrefix = "Line" + new Value( i + 1 ).stringValue() + ".";

            Value fakt1 = dialogData.getValue( linePrefix + "Factor1" );
            Value fakt2 = dialogData.getValue( linePrefix + "Factor2" );
            Value description = dialogData.getValue( linePrefix + "Description" );
            Value start = dialogData.getValue( linePrefix + "Start" );
            Value end = dialogData.getValue( linePrefix + "End" );
            Value aventisCostCenter = dialogData.getValue( linePrefix + "AventisCostCenter" );
            Value costCategory = dialogData.getValue( linePrefix + "CostCategory" );
            Value itemName = dialogData.getValue( linePrefix + "Item" );

            String parentProject = null;
            // Only ALL_TYPES lines have a Type field; their parent is the type's subproject, while
            // other lines pass null and so sit under P001.
            if ( dialogData.hasValue( linePrefix + "Type" ) )
            {
                String type = dialogData.stringValue( linePrefix + "Type" );
                parentProject = typesProjectsMap.get( type );
            }

            completeTemplate += createSubProject( parentProject, description, start, end,
                aventisCostCenter, costCategory, fakt1, fakt2, itemName );

            /*
             * Alle Jobs einer Leiste als Jobs des Teilprojekts anlegen
             */
            Vector linePackages = (Vector) packages.elementAt( i );
            if ( linePackages != null )
            {
                Enumeration elements = linePackages.elements();
                while ( elements.hasMoreElements() )
                {
                    Package item = (Package) elements.nextElement();
                    // Jobs are left out when the product of the two factors is 0, e.g. a weight of
                    // 0 drops every job of the line, while the subproject is still written.
                    if ( fakt1.doubleValue() * fakt2.doubleValue() != 0 )
                        completeTemplate += createJob( item, fakt1, fakt2, start, end,
                            description );
                }
            }
        }

        // The whole template text is handed over as a reader, and creation continues in
        // ProjectCreationView with this creator.
        BufferedReader reader = new BufferedReader( new StringReader( completeTemplate ) );
        // Übergabe der Jobdaten

        ProjectTemplatesCreator ptc = new ProjectTemplatesCreator( application, application.getCurrentDatastore(), null,
            null, reader );
        ProjectCreationView.continueProjectCreation( application, ptc, 2, (byte) 0, false, null );
    }

    /**
     * Erzeugt aus den übergebenen Daten den Schablonen-Eintrag eines Jobs im aktuellen
     * Teilprojekt. Liefert einen leeren String, wenn die Dauer nicht positiv ist.
     */
    protected String createJob( Package jobValues, Value fakt1, Value
        fakt2, Value start, Value end, Value description )
    {
        // Komplexität aus dem ersten Zeichen der Beschreibung
        String complexityStr = "";
        if ( description != null )
        {
            // The first character of the Description is the complexity digit on complexity lines,
            // e.g. "2 - ..." gives "2" and the medium effort; on other lines it is any character,
            // and all three levels hold the same value there.
            complexityStr = description.toString().substring( 0, 1 );
        }
        Projectile projectile = application.getComponentOfType( Projectile.class );

        Calendar calendar = projectile.getStandardCalendar();
        // Without a standard calendar the hours per day stay 0, which makes the duration 0, so the
        // job is skipped with an empty string that adds nothing to the template.
        double arbeitstag = 0;
        if ( calendar != null )
        {
            arbeitstag = calendar.getWorkingHoursDay();
        }

        // Tage x Arbeitsstunden pro Tag
        double duration = jobValues.getDuration( complexityStr ) * arbeitstag;
        // Fehlerquelle ausschließen
        if ( duration <= 0 )
        {
            return "";
        }
        // Effort in days times hours per day, then times both factors: 2 days at 8 hours with
        // factors 1.5 and 1 give 2 × 8 × 1.5 × 1 = 24.
        double durationC = fakt1.doubleValue() * fakt2.doubleValue() * duration;
        String durationStr = new Value( durationC ).stringValue();
        // Every "." is removed from the number's text before it goes into the Duration entry.
        durationStr = StringUtils.change( ".", "", durationStr );

        // Laufende Jobnummer, dreistellig
        String jobNumberStr = "00" + ++jobNumber;
        // jobNumber is incremented first and padded by keeping the last three characters: 7 gives
        // "007", 12 gives "0012" and then "012"; the count runs on across all subprojects of this
        // instance.
        int len = jobNumberStr.length();
        jobNumberStr = jobNumberStr.substring( len - 3, len );

        // Both length branches keep the whole string, so the number is just prefixed with "00": 2
        // gives "002" and 12 gives "0012", the same id createSubProject wrote for that value.
        String subProjectNumberStr = "00" + subProjectNumber;
        len = subProjectNumberStr.length();
        if ( len == 3 )
        {
            subProjectNumberStr = subProjectNumberStr.substring( len - 3, len );
        }
        else if ( len == 4 )
        {
            subProjectNumberStr = subProjectNumberStr.substring( len - 4, len );
        }

        // Each job names its subproject, uses the occupation as name prefix and occupation,
        // carries the computed duration and dates, and gets an employee entry built from "N.N. "
        // and the occupation.
        String jobString = "[Job]:J" + jobNumberStr + "\n";
        jobString += "Project:P" + subProjectNumberStr + "\n" +
            "Name:" + jobValues.name + " " + description.toString() + "\n" +
            "Occupation:" + jobValues.name + "\n" +
            "Duration:" + durationStr + "\n";

        // Ohne Datum die Termine des Hauptprojekts verwenden
        if ( !start.isNull() )
        {
            // A date chosen on the line wins; otherwise the job takes the main project's start,
            // and End below follows the same rule.
            jobString += "Start:" + start.dateValue().getDateString() + "\n";
        }
        else

        {
            jobString += "Start:$P001.Start\n";
        }


        if ( !end.isNull() )
        {
            jobString += "End:" + end.dateValue().getDateString() + "\n";
        }
        else
        {
            jobString += "End:$P001.End\n";
        }
        jobString += "Employee:" + "N.N. " + jobValues.name + "\n";

        // The blank line ends the entry, as in createSubProject.
        jobString += "\n";

        return jobString;
    }

    /**
     * Erzeugt aus den übergebenen Daten den Schablonen-Eintrag eines Teilprojekts und
     * erhöht dabei die Teilprojektnummer.
     */
    protected String createSubProject( String parentProject, Value description,
                                       Value start, Value end,
                                       Value aventisCostCenter, Value costCategory,
                                       Value fakt1, Value fakt2,
                                       Value item )
    {
        // The number is incremented before formatting, so this entry and the later createJob calls
        // share the new value; both length branches leave the "00"-prefixed string unchanged.
        String subProjectNumberStr = "00" + ++subProjectNumber;
        int len = subProjectNumberStr.length();
        if ( len == 3 )
        {
            subProjectNumberStr = subProjectNumberStr.substring( len - 3, len );
        }
        else if ( len == 4 )
        {
            subProjectNumberStr = subProjectNumberStr.substring( len - 4, len );
        }

        String subProjectString = "[Project]:P" + subProjectNumberStr + "\n";
        // A null parent puts the subproject directly under the main project P001.
        if ( parentProject == null )
        {
            subProjectString += "ParentProject:P001\n";
        }
        else
        {
            subProjectString += "ParentProject:" + parentProject + "\n";
        }
        // The name is the Description text: the chosen "n - ..." entry on complexity lines, the
        // plain row name on other lines, and the type name for type subprojects.
        subProjectString += "Name:" + description.stringValue() + "\n";
        if ( !start.isNull() )
        {
            subProjectString += "Start:" + start.dateValue().getDateString() + "\n";
        }
        else
        {
            subProjectString += "Start:$P001.Start\n";
        }
        if ( !end.isNull() )
        {
            subProjectString += "End:" + end.dateValue().getDateString() + "\n";
        }
        else
        {
            subProjectString += "End:$P001.End\n";
        }

        // Zusatzbezeichnungen
        if ( !aventisCostCenter.isNull() )
        {
            // Cost center and cost category go into Category3 and Category4 only when set, taken
            // from the hidden fields of the line.
            subProjectString += "Category3:" + aventisCostCenter.stringValue() + "\n";
        }
        if ( !costCategory.isNull() )
        {
            subProjectString += "Category4:" + costCategory.stringValue() + "\n";
        }
        // The text item is tested by its string rather than by isNull, so it is written whenever
        // stringValue returns non-null.
        if ( item.stringValue() != null )
        {
            subProjectString += "AdditionalInformation.Text10:" + item.stringValue() + "\n";
        }

        // Faktoren als Zahlenfelder
        if ( !fakt1.isNull() )
        {
            // The two factors are stored as Number01 and Number02; for type subprojects they are
            // the byte 1 values passed in by createTemplates.
            subProjectString += "AdditionalInformation.Number01:" + fakt1.stringValue() + "\n";
        }
        if ( !fakt2.isNull() )
        {
            subProjectString += "AdditionalInformation.Number02:" + fakt2.stringValue() + "\n";
        }

        subProjectString += "\n";

        return subProjectString;
    }
}
