/*
 * Renders one document as a mobile form and writes the edited form values back into it.
 * fetchContext first builds the toolbar from the view's tabs and selects the requested tab. It
 * then uses fetchLayout and applyLayout to turn the label and field components into an ordered
 * "items" list for the template. storeValues later reads that same "items" list to know which
 * request parameters to copy back, so it relies on fetchContext having run before it. Project
 * documents also get a state selector, whose choice setState applies either directly or by
 * starting workflows. Button settings of collection fields go into a static cache keyed by
 * document link, which FieldView reads.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class DocumentView extends MView {

    /** All layout components reorganized as map with following structure:
     key of this map: name of layout table
     value:  layout components in dependence of their position (row, column) */
    private Map<String,Map<Integer,Map<Integer,ViewComponent>>> components = null;
    /**
     * Created on the first fetchContext and reused after that, so later requests keep the same
     * Tabs object and its selected tab.
     */
    private View view = null;
    /**
     * Name of the selected tab. It stays empty until the first fetchContext, which then falls back
     * to the first tab's name.
     */
    private String currentTab = "";
    /**
     * Refreshed by setCaption. It is true while the document has never been persisted, and
     * dummyTbar then leaves out the reload, delete and flyer buttons.
     */
    protected boolean isNew;
    /**
     * When true, label captions are not carried over to the next field, so every field uses its
     * own field caption.
     */
    protected boolean ignoreLabels = false;
    /**
     * Read by getFieldData by document type, then by field name; a hit puts the stored action into
     * the field's "apply" entry.
     */
    private static Map<String,Map<String,String>> onApply = new HashMap<String,Map<String,String>>();
    /**
     * Maps a document link string to field names and their Buttons. getFieldData fills it for
     * collection fields, FieldView reads it, and finalize removes the entry. Both map levels are
     * synchronized.
     */
    public static Map<String,Map<String,Buttons>> buttonCache;

    /** Keys: document type, values: field name mapped to its apply action */
    static {
      Map<String,String> fields = new HashMap<String,String>();
      fields.put( "Customer", "1" );
      onApply.put( "Action", fields );
      buttonCache = Collections.synchronizedMap( new HashMap<String,Map<String,Buttons>>() );
    }

    /**
     * Creates a new document view
     *
     * @param document the document to be represented
     * @throws AccessException if there is not sufficient access rights to write to the document
     */
    public DocumentView( Document document )
                throws AccessException {
      // The access check runs only after the superclass constructor, so a document below level 2
      // still goes through MView construction before it is rejected.
      super( document );
      // 2: write access
      if (document.getAccess() < 2)
      {
        throw new AccessException( document );
      }
    }

    public DocumentView( MServletApplication application, String type ) {
      // Creates a fresh document of the given type through the application; this constructor makes
      // no access check.
      super( application.createDocument( type ) );
    }

    @Override
    protected void init() {
      setTemplate( "document" );
      // The name embeds the document link, the same link string that field views append to their
      // own names and that finalize matches.
      setName( "document-" + getLink().toString() );
      setCaption();
    }

    @Override
    protected boolean fetchContext() {
      // After a save or reload the change state may differ, so the caption and isNew are computed
      // again before dummyTbar reads isNew.
      if ( "save".equals( get( "cmd" ) ) ||
           "reload".equals( get( "cmd" ) ) ) {
        setCaption();
      }
      // Only a non-empty setState parameter triggers a state change, so the selector's placeholder
      // entry does nothing.
      if ( !J.isEmpty( get( "setState" ) ) ) {
        setState();
      }
      try {
        if ( view == null ) {
          view = application.createDocumentView( document );
        }
        Tabs tabs = view.getTabs();
        // Without tabs the method returns false before the toolbar or the items are put into the
        // context.
        if ( tabs == null )
          return false;
        Map<String,String> tabMap = new LinkedHashMap<String,String>();
        for ( Tab tab : tabs ) {
          tabMap.put( tab.getName(), tab.getCaption() );
        }
        contextMap.put( "tbar", dummyTbar( tabMap ) );
        // The default handed to get is the remembered tab, or the first tab's name while no tab is
        // remembered yet.
        currentTab = get( "tab", true, J.onEmpty( currentTab,
                                                  tabs.getTabName( 0 ) ) );
        if ( !J.isEmpty( currentTab ) ) {
          // TODO: don't rebuild all components if tab didn't change
          // during add or remove
          try {
            tabs.select( currentTab );
            setValue( "tab", currentTab );
            // Clearing the grid makes fetchLayout rebuild it from the newly selected tab.
            components = null;
          }
          catch ( ArrayIndexOutOfBoundsException e ) {
            // When the tab name is unknown, components is not reset, so fetchLayout reuses a grid
            // that was built earlier, if there is one.
            String msg = new LocalizedString("*", "Cannot select Tab ({0}). No such Tab.", currentTab).toString(application);
            addProblem( 1, msg );
            application.logWarn( msg + "\n" + e );
          }
        }
        fetchLayout( view );
      }
      catch ( ApplicationException e ) {
        // Failure to create the view is reported at problem level -1 and logged as fatal; the
        // method still returns true.
        String msg = new LocalizedString("*", "Cannot create View ({0})", getName()).toString(application);
        addProblem( -1, msg );
        application.logFatal( msg + "\n" + e );
      }
      return true;
    }

    private void setCaption() {
      isNew = document.getChangeState().notPersistent();
      // Example: an unsaved document captioned Smith is shown as "New: Smith", with the word New
      // localized.
      setCaption( (isNew ? application.name( "New" ) + ": " : "") + document.getCaption() );
    }

    private void setState() {
      String newState = get( "setState" );
      try {
        // The document is reloaded before the comparison, so the Active value checked below is the
        // reloaded one.
        document.reload();
        // Nothing happens when the document has no Active field or already has the requested
        // state.
        if ( document.has( "Active" ) &&
             !document.stringValue( "Active" ).equals( newState ) ) {
          CollectionDocument relevantTransitions = ProjectUtils.getRelevantTransitions(
              application, document.get( "Active" ), new Value( newState ) );
          // A single relevant transition with a non-null TransitionWorkflow is enough to switch
          // from a direct change to starting workflows. The set holds each distinct workflow value
          // only once.
          boolean setDirectly = true;
          Set<Value> workflows = new HashSet<Value>();
          for ( Document transDoc : relevantTransitions ) {
            if ( transDoc.has( "TransitionWorkflow" ) ) {
              Value workflow = transDoc.get( "TransitionWorkflow" );
              if ( !workflow.isNull() ) {
                setDirectly = false;
                workflows.add( transDoc.getValue( "TransitionWorkflow" ) );
              }
            }
          }
          if ( !setDirectly ) {
            startStateWorkflows( newState, workflows );
          } else {
            // Without any workflow, the state is changed at once through ProjectUtils.
            ProjectUtils.changeState( document, ProjectActivity.forName( newState ), newState, null );
          }
        }
      } catch ( DatastoreException e ) {
      }
    }

    private void startStateWorkflows( String newState, Set<Value> workflows ) {
      // Tells the user that the new state will be reached through a workflow, not set at once.
      addProblem(1, new LocalizedString("System", "Workflow has been started to set new project activity state: $0", new LocalizedString("Value.Active",newState).toString(application) ));
      ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(
          ProjectWorkflowConfig.class );
      // Every workflow started in the loop below receives this same argument map.
      Map<String,Object> args = new HashMap<String,Object>();
      // The top project link is passed only when the project workflow configuration asks for it.
      if ( projectWorkflowConfig.getShowTopProject() ) {
        args.put( "top project", document.documentLinkValue( "TopProject" ) );
      }
      args.put( "project", document.createDocumentLink() );
      args.put( "sourceState", document.get( "Active" ) );
      args.put( "targetState", newState );
      String commentField = projectWorkflowConfig.getCommentField();
      // The comment is passed only when a comment field is configured and the document has a value
      // in it.
      if ( commentField != null && document.hasValue(commentField) ) {
        args.put( "DocumentComment", document.stringValue( commentField ) );
      }
      for ( Value workflow : workflows ) {
        // This default name is used when the configuration document cannot be read or its Name is
        // null.
        String workflowName = ProjectileWorkflow.Type.ProjectActivityConfirmation.name();
        DocumentLink link = workflow.documentLinkValue();
        // Access control is switched off on the link before the configuration document is fetched.
        link.setAccessControl( false );
        try {
          Document workflowConfigDoc = application.getDocument( link );
          if ( !workflowConfigDoc.getValue( "Name" ).isNull() ) {
            workflowName = workflowConfigDoc.stringValue( "Name" );
          }
        } catch ( BsmException e ) {
        }
        WorkflowConfigRealm workflowConfigRealm = application.getComponentOfType(
            WorkflowConfigRealm.class );

        // The workflow configuration is looked up by the client id and the workflow name chosen
        // above.
        WorkflowConfig workflowConfig = (WorkflowConfig)workflowConfigRealm.find(
            application.getClientId(),
            WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName );
        WorkflowStarting wfs = application.getComponentOfType(
            WorkflowStarting.class );
        wfs.startWorkflow( application, workflowConfig, args,
                           AfterWorkflowStart.NO_ACTION );
      }
    }

    private void fetchLayout( View view ) {
      Map<Location,ViewComponent> allComponents = view.getAllComponents( true );
      // The grid is built only while components is null, that is on first use or after a tab was
      // selected; otherwise the cached grid is used again.
      if ( components == null ) {
        components = new TreeMap<String,Map<Integer,Map<Integer,ViewComponent>>>();
        for ( Map.Entry<Location,ViewComponent> entry : allComponents.entrySet() ) {
          Location key = entry.getKey();
          ViewComponent value = entry.getValue();
          int vType = value.getType();
          // only label (1) and field (3) components are used
          if ( vType != 1 &&
               vType != 3 ) {
            continue;
          }
          String tKey = key.getTable();
          // TreeMaps keyed by table, then y, then x set the reading order: tables by name, rows
          // from top to bottom, cells from left to right. Example: components at (A, y 2, x 1) and
          // (A, y 1, x 5) come out with (A, 1, 5) first.
          Integer yKey = new Integer( key.getY() );
          Integer xKey = new Integer( key.getX() );
          Map<Integer,Map<Integer,ViewComponent>> tMap = components.get( tKey );
          if ( tMap == null ) {
            tMap = new TreeMap<Integer,Map<Integer,ViewComponent>>();
            components.put( tKey, tMap );
          }
          Map<Integer,ViewComponent> xMap = tMap.get( yKey );
          if ( xMap == null ) {
            xMap = new TreeMap<Integer,ViewComponent>();
            tMap.put( yKey, xMap );
          }
          xMap.put( xKey, value );
        }
      }
      applyLayout( components );
    }

    private void applyLayout( Map<String,Map<Integer,Map<Integer,ViewComponent>>> components ) {
      List<Map<String,Object>> items = new Vector<Map<String,Object>>();
      // Caption of the label seen last. It applies only to the component right after it, because
      // any other component type resets it.
      String caption = null;
      for ( Map<Integer,Map<Integer,ViewComponent>> table : components.values() ) {
        for ( Map<Integer,ViewComponent> row : table.values() ) {
          for ( ViewComponent component : row.values() ) {
            String name = component.getName();
            // 3: field component
            if ( component.getType() == 3 &&
                 document.has( name ) ) {
              FieldComponent cmp = (FieldComponent)component;
              // A field missing from the document adds no item, yet it still clears a pending
              // label caption. Example: label "Phone" followed by field phone gives phone the
              // caption Phone.
              items.add( getFieldData( name, caption, cmp ) );
            }
            // 1: label component, its caption is used for the following field
            if ( component.getType() != 1 ) {
              caption = null;
            } else if ( !ignoreLabels ) {
              caption = ( (LabelComponent)component ).getCaption();
            }
          }
        }
      }
      // storeValues reads this list back to decide which fields to copy from the request.
      contextMap.put( "items", items );
    }

    private Map<String,Object> getFieldData(
              String name, String caption, FieldComponent component ) {
      Map<String,Object> data = new HashMap<String,Object>();
      int index = document.getIndex( name );
      byte type = document.getType( index );
      // A field counts as enabled only when both its view component and the document field are
      // enabled.
      boolean enabled = component.getEnabled() && document.isEnabled( index );
      boolean required = document.isRequired( name );
      // Fields without configured buttons get a default SimpleButtons.
      Buttons buttons = J.onNull( component.getButtons(), new SimpleButtons() );
      data.put( "name", name );
      data.put( "type", Value.typeName( type ) );
      data.put( "value", MobileGuiUtils.encode( document.getLocalizedValue( name ) ) );
      // The caption of the preceding label wins; when it is empty, the field's own localized
      // caption is used.
      data.put( "caption", J.onEmpty( caption,
                                      document.getField( name )
                                              .getCaption()
                                              .toString( application ) ) );
      if ( required ) {
        data.put( "required", "1" );
      }
      if ( !enabled ) {
        data.put( "disabled", "1" );
      }
      Value isPhoneNumber = document.getProperty( index, "isPhoneNumber" );
      if ( isPhoneNumber != null && isPhoneNumber.booleanValue() ) {
        data.put( "dial", "1" );
      }
      Value isLink = document.getProperty( index, "IsLink" );
      if ( isLink != null && isLink.booleanValue() ) {
        Value linkPreference = document.getProperty( index, "LinkPreference" );
        // The link preference is put in front of the encoded value. Example: preference "x:" and
        // value "12345" give "x:12345"; without a preference, the value alone is used.
        data.put( "href", ( linkPreference != null ? linkPreference.stringValue() : "" ) +
                          data.get( "value" ) );
      }
      // 7: collection of document links
      if ( type == 7 ) {
        // Example: a collection with three entries and value text V is shown as "(3) V". An empty
        // collection keeps its value text unchanged.
        int count = document.collectionValue( name ).size();
        if ( count > 0 ) {
          data.put( "value", "(" + count + ") " + data.get( "value" ) );
        }

        // This name has the same "field-<name>-<link>" form that FieldView gives itself, and the
        // buttons stored next are the ones FieldView reads.
        data.put( "details", "field-" + name + "-" + getLink() );
        setButtons( "" + getLink(), name, buttons );
      } else {
        Map<String,String> apply = onApply.get( document.getType() );
        if ( apply != null ) {
          String action = apply.get( name );
          if ( action != null ) {
            data.put( "apply", action );
          }
        }
        // Options are looked up only for enabled fields, so a disabled field never gets a select
        // list.
        Map<String,String> options = enabled
            ? MobileGuiUtils.getOptions( application, document, name ) : null;
        // 3: boolean
        if ( type == 3 ) {
          // A boolean field's param is the text "true" or "false".
          data.put( "param", "" + document.booleanValue( name ) );
        } else if ( options != null ) {
          data.put( "param", options );
          // With options, the raw string value replaces the encoded localized value.
          data.put( "value", document.stringValue( name ) );
        }

        // 8: single document link
        if ( type == 8 ) {
          if ( buttons.getRemove() ) {
            data.put( "remove", name );
          }
          String linkString = document.stringValue( name );
          if ( buttons.getGoto() && !J.isEmpty( linkString ) ) {
            data.put( "link", "document-" + linkString );
          }
          // A single link with no options is marked disabled, which makes storeValues skip it.
          if ( options == null ) {
            data.put( "disabled", "1" );
          }
        }
      }
      return data;
    }

    public static void setButtons( String link, String field, Buttons buttons ) {
      Map<String,Buttons> fields;
      // Finding or creating the inner map happens under the lock, so two callers cannot create
      // separate inner maps for one link. The put that follows relies on the inner map being
      // synchronized.
      synchronized ( buttonCache ) {
        fields = buttonCache.get( link );
        if ( fields == null ) {
          fields = Collections.synchronizedMap( new HashMap<String,Buttons>() );
          buttonCache.put( link, fields );
        }
      }
      fields.put( field, buttons );
    }

    public static Buttons getButtons( String link, String field ) {
      // Returns null when either the link or the field is not cached.
      Map<String,Buttons> fields = buttonCache.get( link );
      if ( fields != null ) {
        return fields.get( field );
      }
      return null;
    }

    public static void removeButtons( String link ) {
      buttonCache.remove( link );
    }

    public String getCurrentTab() {
      return currentTab;
    }

    @Override
    protected boolean beforeClose() {
      // Form values are copied back only when this view is the manager's current view.
      if (equals(application.getMViewManager().getCurrent()))
      {
        storeValues();
      }
      // While changes still need saving, a "Discard changes" prompt is put into the context and
      // closing is refused.
      if ( document.getChangeState().needSave() ) {
        contextMap.put( "discardchanges", new LocalizedString("System", "Discard changes").toString(application) );
        return false;
      }
      return true;
    }

    @Override
    protected boolean beforeSave() {
        // The form values are stored before validation, so the request's edits are the ones that
        // get checked.
        storeValues();
        document.validate();
        DocumentValidity validity = document.getValidity();
        if ( validity != null ) {
            Iterator<String> iter = validity.invalidFields();

            while ( iter.hasNext() ) {
                String fieldname = iter.next();
                // Each invalid field becomes a problem with its validity level and its localized
                // comment, prefixed by the field's name.
                addProblem( validity.getValidity( fieldname ),
                        application.name( fieldname ) + ": " + validity
                                .getComment( fieldname, new Language( application.getLanguage() )
                                ) );
            }
            return validity.isSaveable();
        }

        return true;
    }

    @Override
    protected void storeValues() {
      // On a page reload, no request values are copied into the document.
      if ( isPageReload() ) return;
      List<Map<String,Object>> items = (List<Map<String,Object>>)contextMap.get("items");
      if (items != null)
      {
        for (Map<String,Object> item : items)
        {
          // Disabled items are skipped, including single links that have no options.
          if (item.containsKey("disabled")) continue;
          String name = (String)item.get("name");
          String text = get("field_" + name);
          byte type = document.getField(name).getType();
          if( type == 7 ) {
            continue; // Field View instead
          } else if (type == 3){
            // A checked box sends its field_ parameter and an unchecked one sends none, so
            // presence means true. set is called only when the value differs.
            Value newValue = new Value(text != null);
            if(document.booleanValue(name) != newValue.booleanValue()) document.set(name, newValue);
          } else {
            // The text is written only when StringUtils.equal judges it different from the current
            // string value.
            if (!StringUtils.equal(document.stringValue(name), text, true, true, true))
            {
              document.set(name, new Value(text));
            }
          }
        }
      }
    }

    /**
     * Builds the toolbar as a list of groups of item maps: command buttons first, then the tab
     * selector, then, for projects only, the state selector.
     */
    private List<List> dummyTbar( Map<String,String> tabs ) {
      List<List> tbar = new Vector<List>();
      List<Map> group = new Vector<Map>();
      Map<String,Object> item = new HashMap<String,Object>();
      item.put( "type", "image" );
      item.put( "name", "cmd" );
      item.put( "value", "save" );
      item.put( "param", "images/save_i1_16.gif" );
      item.put( "cssClass", "button" );
      group.add( item );
      if ( !isNew ) {
        item = new HashMap<String,Object>();
        item.put( "type", "image" );
        item.put( "name", "cmd" );
        item.put( "value", "reload" );
        item.put( "param", "images/reload_i1_16.gif" );
        item.put( "cssClass", "button" );
        group.add( item );
        // Folders never get a delete button.
        if ( !"Folder".equals(document.getType()) ) {
          item = new HashMap<String,Object>();
          item.put( "type", "image" );
          item.put( "name", "cmd" );
          item.put( "value", "delete" );
          item.put( "param", "images/delete_document_i1_16.gif" );
          item.put( "cssClass", "button" );
          group.add( item );
        }
        if ( application.hasModule( "Flyer" ) && !"Folder".equals(document.getType()) ) {
          item = new HashMap<String,Object>();
          item.put( "type", "image" );
          item.put( "name", "cmd" );
          // The flyer command carries this document's link after the "flyer-" prefix.
          item.put( "value", "flyer-" + getLink().toString() );
          item.put( "param", "images/folder_i1_16.gif" );
          item.put( "cssClass", "button" );
          group.add( item );
        }
      }
      tbar.add( group );

      group = new Vector<Map>();
      item = new HashMap<String,Object>();
      item.put( "type", "submitselect" );
      item.put( "name", "tab" );
      // The tab selector's param maps each tab name to its caption, in tab order.
      item.put( "param", tabs );
      group.add( item );
      tbar.add( group );

      if ( "Project".equals( document.getType() ) ) {
        group = new Vector<Map>();
        item = new HashMap<String,Object>();
        item.put( "type", "submitselect" );
        item.put( "name", "setState" );
        // The empty key is the placeholder entry "-- SetStatus". Choosing it posts an empty
        // setState, which fetchContext does not pass to setState.
        item.put( "param", getProjectTransitions() );
        group.add( item );
        tbar.add( group );
      }

      return tbar;
    }

    private Map<String,String> getProjectTransitions() {
      Map<String,String> transitions = new LinkedHashMap<String,String>();
      Status status = new Project(document).getTime (true, false, new Hashtable(), false);
      // The project counts as in process when either the time or the state reported by
      // Project.getTime is above zero; allowed transitions depend on this.
      boolean projectInProcess = status.getTime().doubleValue() > 0.0 ||
                                 status.getState().doubleValue() > 0.0;
      Value currentState = document.get("Active");
      Collection<Value> nextStates =
          ProjectUtils.getAllowedTransitions( application, currentState,
                                              projectInProcess, false, false, document );
      // The LinkedHashMap keeps the placeholder first and the states after it in the order
      // ProjectUtils returns them.
      transitions.put( "", "-- " + application.name("SetStatus") );
      for ( Value state : nextStates ) {
        transitions.put( state.stringValue(), new LocalizedString("Value.Activity", state.stringValue()).toString(application) );
      }
      return transitions;
    }

    @Override
    public void finalize() {
      String link = "" + getLink();
      removeButtons(link);
      // Iterates over a copy of the manager's view list while closing views.
      for (MView view : new Vector<MView>(application.getMViewManager().getViews()))
      {
        String name = view.getName();
        // Matches field views of this document, which are named "field-<field>-<link>".
        if (name.startsWith("field-") && name.endsWith(link))
        {
          view.close();
        }
      }
      super.finalize();
    }

}
