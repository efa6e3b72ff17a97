/*
 * Backs an Ext tree-grid editor that shows a document and its linked child documents as a JSON
 * tree and writes client edits back. json renders the tree, and commit either caches single-field
 * edits, saves a submitted tree or stores GUI state. Between requests the instance keeps documents
 * that failed to save, documents it created, the last validation errors, client expand states and
 * a map from saved links back to temporary client ids. Rendering walks collection fields
 * recursively from the root document. Subclasses decide which types, fields and columns appear and
 * how moving, deleting and defaults work.
 */
package de.norvovex.gui.ajax;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugin;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DocumentStructureEditor extends ExtPlugin {

    protected Application application;

    protected Document document;

    protected String requestPayload;

    private UserPreferences userPreferences;

    private Map<String, List<String>> config;

    /**
     * Links already emitted during one tree build; cleared at the start of each build so a
     * document reachable through several parents, or through a cycle, is output only once.
     */
    private ValueList visited = new ValueList();

    private Map<String, Byte> includedColumns = new HashMap<String, Byte>();

    /**
     * Documents whose save failed, keyed by link; rendering prefers these over freshly loaded
     * copies, and close refuses while any remain.
     */
    private StrictMap<DocumentLink, Document> unsaved = new StrictHashMap<DocumentLink, Document>();

    /**
     * Documents created for client-side temporary ids in this session; they are deleted on reload
     * and on a successful close, and removed here once saved successfully.
     */
    private StrictMap<DocumentLink, Document> created = new StrictHashMap<DocumentLink, Document>();

    private Map<String, JSONArray> cachedErrors = new HashMap<String, JSONArray>();

    /**
     * Maps the link string of a document that failed to save to the client id it was submitted
     * under, which cachedChanges uses as its key.
     */
    private Map<String, String> newIds = new HashMap<String, String>();

    /**
     * Pending client field values per client id, reapplied to rendered and submitted documents
     * until a save succeeds.
     */
    private Map<String, Map<String, String>> cachedChanges = new HashMap<String, Map<String, String>>();

    /**
     * Expand state reported by the client in the last save, keyed by client id; it overrides the
     * expand default for that type.
     */
    private Map<String, Boolean> expandedDocuments = new HashMap<String, Boolean>();

    protected SimpleDateFormat dateTimeFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );

    protected SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );

    public DocumentStructureEditor( Application application, Long jsonid, DocumentLink link )
    {
        super( application, jsonid, link );
        this.userPreferences = application.getComponentOfType( UserPreferences.class );
        this.application = application;
        // Falls back to the application's current document when document is still null after the
        // super constructor.
        if( this.document == null ) {
            this.document = application.getCurrentDocument();
        }
    }

    /**
     * Child collection fields configured for a document type; a missing config or type yields an
     * empty list, so such documents render without children.
     */
    private List<String> getConfig( String type )
    {
        List<String> empty = new Vector<String>();
        if( this.config == null ) {
            return empty;
        } else {
            List<String> fields = this.config.get( type );
            return fields == null ? empty : fields;
        }
    }

    /**
     * Entry point for rendering: lets the subclass prepare, stores the type config used by
     * getConfig, then builds the tree with expand flags.
     */
    protected JSONObject createDocument( Map<String, List<String>> config ) throws JSONException
    {
        prepareFetch();
        this.config = config;
        return createDocument( true );
    }

    private JSONObject createDocument( boolean expanded ) throws JSONException
    {
        // Reset per build, otherwise documents from a previous response would be skipped as
        // already visited.
        this.visited.clear();

        JSONArray jArray = new JSONArray();
        JSONObject jRoot = new JSONObject();
        jRoot.put( "docs", jArray );

        try {
            document.reload();
        } catch( Exception ex ) {
            // reload failures are ignored
        }

        DocumentLink link = document.createDocumentLink();
        // A root that failed to save is shown in its unsaved form, so the client keeps seeing its
        // pending edits instead of the stored state.
        Document root = J.onNull( unsaved.get( link ), document );

        jArray.put( fetchDocument( root, true, expanded ) );

        return jRoot;
    }

    /**
     * Serialises one document as id, type, children, the values of getFieldNames, expand state,
     * errors and color, and then overlays cached client changes.
     */
    private JSONObject fetchDocument( Document document, boolean deep, boolean expanded )
            throws JSONException
    {

        JSONObject jDocument = new JSONObject();

        document = prepareDocument( document );

        Value link = new Value( document.createDocumentLink() );

        // Marked before recursing into children, so a child that links back to this document is
        // not expanded again.
        visited.add( link );

        jDocument.put( "id", link.stringValue() );
        jDocument.put( "type", document.getType() );
        jDocument.put( "children", fetchChildren( document, deep ) );

        for( String field : getFieldNames() ) {
            // Collection fields (type 7) are skipped here because their contents are rendered as
            // children.
            if( document.hasValue( field ) && document.getType( field ) != 7 ) {
                String realFieldName = getDocumentFieldName( document, field );
                int index = document.getIndex( realFieldName );
                Value value = document.getValueForView( index );
                jDocument.put( field, document.getLocalizedValue( index, value ) );
            }
        }

        if( expanded ) {
            // Example: a save that sent expanded=false for a node keeps it collapsed on the next
            // render even when expand returns true for its type.
            if( expandedDocuments.containsKey( link.stringValue() ) ) {
                jDocument.put( "expanded", expandedDocuments.get( link.stringValue() ) );
            } else {
                jDocument.put( "expanded", expand( document.getType() ) );
            }
        }

        // When the document currently has no validity object, the errors cached from the last
        // render are sent again; a fresh validity replaces the cache.
        JSONArray jErrors = cachedErrors.get( link.stringValue() );
        DocumentValidity v = document.getValidity();
        if( v != null ) {
            jErrors = JsonUtils.getValidity( document, false );
            cachedErrors.put( link.stringValue(), jErrors );
        }
        if( jErrors != null ) {
            jDocument.put( "errors", jErrors );
        }
        String color = getColor( document );

        if( color != null )
            jDocument.put( "color", color );

        mergeChanges( jDocument );

        return jDocument;
    }

    /**
     * Collects the documents linked through the collection fields configured for this type,
     * recursing when deep, or emitting stubs with empty children otherwise.
     */
    private JSONArray fetchChildren( Document document, boolean deep ) throws JSONException
    {

        JSONArray jChildren = new JSONArray();

        String type = document.getType();
        List<String> fields = getConfig( type );
        for( String field : fields ) {

            byte fieldType = document.getField( field ).getType();

            // collection fields hold the child document links
            if ( fieldType == 7) {

                // Sorted with getComparator before the loop reads the collection, so children
                // appear in that order.
                document.collectionValue( field ).sort( getComparator() );

                for( Value v : document.collectionValue( field ) ) {

                    // Already visited children are dropped silently, so each document appears at
                    // most once per tree.
                    if( !visited.contains( v ) ) {

                        if( deep ) {

                            try {
                                // Prefers the unsaved copy of a child so failed edits stay
                                // visible; a child that can no longer be loaded is logged and left
                                // out.
                                Document child = unsaved.get( v.documentLinkValue() );
                                if( child == null ) {
                                    child = application.load( v.documentLinkValue() );
                                }
                                jChildren.put( fetchDocument( child, deep, true ) );
                            } catch( DataNotFoundException e ) {
                                application.log( e );
                                continue;
                            }

                        } else {

                            visited.add( v );
                            JSONObject jChild = new JSONObject();
                            jChild.put( "id", v.documentLinkValue().toString() );
                            jChild.put( "children", new JSONArray() );
                            jChildren.put( jChild );

                        }
                    }
                }
            }
        }
        return jChildren;
    }

    protected Comparator<Value> getComparator()
    {
        return application.getDescriptiveSorting();
    }

    /**
     * Stores one edit sent in cache mode under its client id. Ids starting with "-" are temporary
     * client ids and are used as is; other ids count only if newIds maps them back to a client id,
     * otherwise the edit is ignored.
     */
    private void cacheChanges( String data ) throws JSONException
    {
        JSONObject jData = new JSONObject( data );
        String id = jData.getString( "id" );
        if( !id.startsWith( "-" ) ) {
            id = newIds.get( id );
            if( id == null )
                return;
        }
        if( !cachedChanges.containsKey( id ) )
            cachedChanges.put( id, new HashMap<String, String>() );

        // A message without both field and value still registers the id with an empty change map.
        if( jData.has( "field" ) && jData.has( "value" ) ) {
            String field = jData.getString( "field" );
            String value = jData.getString( "value" );
            cachedChanges.get( id ).put( field, value );
        }
    }

    /**
     * Looks up the cached changes through newIds, so they only reach documents that failed to save
     * after being submitted under a client id. Example: client id "-3" is created as link L,
     * saving fails, newIds[L] = "-3"; the next render with id L gets the values cached under "-3".
     * The children and deleted keys are never copied.
     */
    private void mergeChanges( JSONObject jObject ) throws JSONException
    {
        String id = newIds.get( jObject.getString( "id" ) );
        Map<String, String> values = cachedChanges.get( id );
        if( values != null ) {
            for( String key : values.keySet() ) {
                if( !key.equals( "children" ) && !key.equals( "deleted" ) )
                    jObject.put( key, values.get( key ) );
            }
        }
    }

    /**
     * Saves a submitted tree: error and expand caches are cleared, documents are saved
     * recursively, afterSave runs, all views of the root are redisplayed and the rebuilt tree is
     * returned.
     */
    private JSONObject save( String data ) throws JSONException
    {
        this.cachedErrors.clear();
        this.expandedDocuments.clear();
        JSONObject jData = new JSONObject( data );
        JSONArray docs = jData.getJSONArray( "docs" );
        saveDocuments( docs, null );

        afterSave( document );

        for( View v : application.getViewManager().getViewsForDocument( this.document.createDocumentLink() ) )
            v.redisplay();
        return createDocument( true );
    }

    private void saveDocuments( JSONArray docs, Document parent ) throws JSONException
    {
        for( int i = 0; i < docs.length(); i++ ) {
            JSONObject doc = docs.getJSONObject( i );
            // Cached edits are merged into each submitted node first, so they are saved along with
            // the values sent.
            mergeChanges( doc );
            saveDocument( doc, parent );
        }
    }

    /**
     * Empties the parent's collection through clearCollection before the deletions, even when the
     * list is empty; saveDocument calls this before saving children, which then go through
     * moveDocument with this parent.
     */
    private void deleteDocuments( JSONArray docs, Document parent ) throws JSONException,
            DataNotFoundException, MalformedDocumentLinkException
    {
        clearCollection( parent );
        for( int i = 0; i < docs.length(); i++ ) {
            String linkDelete = docs.getString( i );
            Document documentDelete = application.load( new DocumentLink( linkDelete ) );
            deleteDocument( documentDelete, parent );
        }
    }

    /**
     * Creates and immediately saves a document of the given type with subclass defaults, so it
     * gets a link; on failure this is logged and null is returned, and saveDocument then returns
     * false.
     */
    private Document createNewDocument( String type, String id )
    {
        Document document = application.create( type );
        setDefaults( document );
        try {
            document.save( true );
            created.put( document.createDocumentLink(), document );
            return document;
        } catch( BsmException e ) {
            application.log( e );
            return null;
        }
    }

    /**
     * Saves one submitted node and its subtree; it returns true only when the document ends up
     * saved, and leaves it in unsaved on a failed save.
     */
    private boolean saveDocument( JSONObject jDoc, Document parent ) throws JSONException
    {
        String link = jDoc.getString( "id" );
        // Ids starting with "-" create a new document, other ids load an existing one, preferring
        // documents created in this session.
        Document document = getDocument( link, jDoc.getString( "type" ) );
        if( document == null )
            return false;

        this.expandedDocuments.put( link, jDoc.has( "expanded" ) && jDoc.getBoolean( "expanded" ) );

        if( parent != null )
            moveDocument( document, parent );

        try {

            // Each node must carry deleted and children arrays; getJSONArray is called for both
            // before any deletion or child save.
            JSONArray deleted = jDoc.getJSONArray( "deleted" );
            JSONArray children = jDoc.getJSONArray( "children" );

            deleteDocuments( deleted, document );
            saveDocuments( children, document );

            // Every key in the node, including id, type, children and deleted, is offered to
            // isEditable; the default returns false, so nothing is written unless a subclass
            // allows it.
            for( String field : JSONObject.getNames( jDoc ) ) {
                String realFieldName = getDocumentFieldName( document, field );
                if( isEditable( document, field ) ) {
                    try {
                        JsonUtils.setValue( jDoc.getString( field ), realFieldName, document,
                                this.dateTimeFormatter, this.dateFormatter );
                    } catch( MalformedDocumentLinkException e ) {
                        application.log( e );
                    } catch( ParseException e ) {
                        application.log( e );
                    }
                }
            }

            beforeDocumentSave( document, parent );

            // A document that is already in the saved state is not saved again but still counts as
            // saved.
            boolean saved = document.getChangeState() == ChangeState.Saved;
            try {
                if( !saved )
                    saved = document.save( false, true );

                if( !saved ) {

                    String newLink = document.createDocumentLink().toString();
                    unsaved.put( document.createDocumentLink(), document );
                    // Only the first mapping is kept, so repeated failed saves still point to the
                    // original client id.
                    if( !newIds.containsKey( newLink ) )
                        newIds.put( newLink, link );
                    return false;
                } else {

                    afterDocumentSave( document, parent );

                    // After a successful save the document leaves both the unsaved and the created
                    // maps, so a later reload or close no longer deletes it.
                    unsaved.remove( document.createDocumentLink() );
                    created.remove( document.createDocumentLink() );
                    return true;
                }
            } catch( BsmException e ) {
                application.log( e );
                unsaved.put( document.createDocumentLink(), document );
            }
        } catch( DataNotFoundException e ) {
            application.log( e );
        } catch( MalformedDocumentLinkException e ) {
            application.log( e );
        }

        return false;
    }

    private Document getDocument( String link, String type )
    {
        Document document = null;
        if( link.startsWith( "-" ) ) {
            document = createNewDocument( type, link );

        } else {

            try {
                DocumentLink documentLink = new DocumentLink( link );

                if( created.containsKey( documentLink ) ) {
                    document = created.get( documentLink );
                } else {
                    try {
                        document = application.load( documentLink );
                    } catch( DataNotFoundException e ) {
                        application.log( e );
                    }
                }
            } catch( MalformedDocumentLinkException ex ) {
                application.log( ex );
            }
        }
        return document;
    }

    /**
     * Renders the tree; mode=reload first discards pending edits, error caches and id mappings and
     * deletes the documents created in this session.
     */
    @Override
    public void json( String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime )
    {
        try {
            PrintWriter out = res.getWriter();

            String mode = req.getParameter( "mode" );
            if( J.equal( mode, "reload" ) ) {
                unsaved.clear();
                this.cachedErrors.clear();
                this.cachedChanges.clear();
                this.newIds.clear();
                for( Document remove : created.values() )
                    remove.delete( "Shredder" );
                created.clear();
            }

            out.println( createDocument( createTypeConfig() ).toString() );

        } catch( Exception ex ) {
            BsmLogger.log( ex );
        }
    }

    protected abstract void prepareFetch();

    protected abstract Map<String, List<String>> createTypeConfig();

    /**
     * Handles client posts: only the first line of the UTF-8 body is read as the payload and kept
     * in requestPayload. Mode cache stores an edit, save writes the rebuilt tree, and guistate
     * stores the payload as a user preference; failures are logged only.
     */
    @Override
    public void commit( String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime )
    {
        try {
            BufferedReader reader = new BufferedReader( new InputStreamReader(
                    req.getInputStream(), "utf-8" ) );
            String data = this.requestPayload = reader.readLine();

            PrintWriter out = res.getWriter();

            String mode = req.getParameter( "mode" );

            if( J.equal( mode, "cache" ) ) {

                cacheChanges( data );

            } else if( J.equal( mode, "save" ) ) {

                out.println( save( data ) );

            } else if( mode.equals( "guistate" ) ) {

                setUserPrefs( data );

            }
        } catch( Exception ex ) {
            BsmLogger.log( ex );
        }
    }

    /**
     * Stores the raw client GUI state under the subclass's preference name.
     */
    public void setUserPrefs( String config )
    {
        userPreferences.set( getUserPrefName(), new Value( config ) );
    }

    protected abstract String getUserPrefName();

    public String getUserPrefs()
    {
        Value config = userPreferences.get( getUserPrefName() );
        // Returns the text null when no preference is stored.
        return config != null ? config.toString() : "null";
    }

    /**
     * Allows closing only when no document is waiting in unsaved; otherwise the documents created
     * in this session are deleted. The response is a JSON object with the close flag.
     */
    @Override
    public boolean close( String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime )
    {
        boolean mayClose = true;
        PrintWriter out = null;
        JSONObject root = new JSONObject();

        try {
            out = res.getWriter();
            if( unsaved.size() > 0 ) {
                mayClose = false;
            } else {
                for( Document remove : created.values() )
                    remove.delete( "Shredder" );
                created.clear();
            }

            root.put( "close", mayClose );
        } catch( Exception ex ) {
            BsmLogger.logger.fatal( ex.getMessage(), ex );
            out.println( "[{ id: '" + jsonid + ".e" + "'; text: '" + ex.getMessage() + "' }]" );
        }

        if( root != null )
            out.println( root.toString() );

        out.close();
        return mayClose;
    }

    @Override
    public abstract String getIconCss();

    /**
     * Builds one CSS rule per type that sets its tree node icon; e.g. a type Task with icon task
     * gives ".gantt-event-type-Task img.x-tree-node-icon {background: url(images/task_i1_16.gif)
     * no-repeat;}".
     */
    public final String createIconCss( String... types )
    {
        String cls = "";
        for( String type : types ) {
            String icon = application.getIcon( "Default", type );
            cls += "\n.gantt-event-type-" + type + " img.x-tree-node-icon {";
            cls += "background: url(images/" + icon + "_i1_16.gif) no-repeat;";
            cls += "}\n";
        }
        return cls;
    }

    @Override
    public abstract JSONObject getDDConfig() throws JSONException;

    @Override
    public abstract JSONArray getCreateableTypes() throws JSONException;

    @Override
    public abstract boolean isSaveable();

    @Override
    public abstract String getCustomTbar() throws JSONException;

    /**
     * Clears includedColumns before the subclass builds the column config.
     */
    public final JSONArray getColumns() throws JSONException
    {
        this.includedColumns.clear();
        return getColumnConfig();
    }

    protected abstract JSONArray getColumnConfig() throws JSONException;

    protected abstract List<String> getFieldNames();

    protected abstract boolean includeField( DocumentField field );

    protected abstract Document prepareDocument( Document document );

    protected abstract void moveDocument( Document document, Document parent );

    protected abstract void deleteDocument( Document document, Document parent );

    protected abstract void clearCollection( Document parent );

    /**
     * Default expand state for nodes the client has not reported on; every type starts expanded.
     */
    protected boolean expand( String documentType )
    {
        return true;
    }

    protected abstract void setDefaults( Document document );

    /**
     * Registers a field as a column under its name, keeping the template and field of the first
     * registration; a later field with that name and a different type byte is only logged, and the
     * first entry stays.
     */
    protected final void addFieldToColumn( Map<String, SimpleCompoundKey> columns,
            DocumentTemplate template, DocumentField field )
    {
        String name = field.getName();
        Byte type = field.getType();

        SimpleCompoundKey entry = columns.get( name );
        if( entry == null ) {
            entry = new SimpleCompoundKey( field );
            columns.put( field.getName(), new SimpleCompoundKey( template, field ) );
        } else {
            // Index 1 of the stored key is the field, given the (template, field) order used when
            // it was added.
            DocumentField old = (DocumentField) entry.get( 1 );
            if( old.getType() != type.byteValue() ) {
                try {

                    // The exception is thrown and caught only so it can be logged; callers never
                    // see it.
                    throw new RuntimeException( "WARNING: Incompatible Column types: " + name + ", "
                                                + old.getType() + " <> " + type );

                } catch( RuntimeException e ) {
                    application.log( e );
                }
            }
        }
    }

    /**
     * Decides which submitted keys are written to a document on save; no key is editable by
     * default.
     */
    protected boolean isEditable( Document document, String field )
    {
        return false;
    }

    /**
     * Maps a grid column name to the document field it reads and writes; both are the same by
     * default.
     */
    protected String getDocumentFieldName( Document document, String field )
    {
        return field;
    }

    protected abstract String getColor( Document document );

    /**
     * Runs after values are applied and before the save attempt, whether or not the document is
     * already saved.
     */
    protected void beforeDocumentSave( Document document, Document parent )
    {
    }

    /**
     * Runs only when the document ended up saved, before it leaves the unsaved and created maps.
     */
    protected void afterDocumentSave( Document document, Document parent )
    {
    }

    protected void afterSave( Document document )
    {
    }
}
