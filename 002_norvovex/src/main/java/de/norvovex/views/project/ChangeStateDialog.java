/*
 * Presents a dialog in which the user picks a new state for a project, then carries out the
 * change. Each constructor fills the dialog document with read-only project data and optional
 * comment, due date, hierarchy and subproject fields, and loads a RapidView layout whose optional
 * sections follow a set of definition flags. It then adds two buttons for each allowed target
 * state, and both carry the command "ChangeState_" plus the state name. actionPerformed sends
 * those commands to changeState. changeState builds a request from the dialog fields and the
 * shared fields set at construction, passes it to ProjectStateChangeManager, and then closes,
 * reopens or chains views and shows the log. setSourceProjects only affects a request if it is
 * called before a state button is pressed.
 */
package de.norvovex.views.project;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.changeStateHierarchy.ChangeStateHierarchy;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;
import de.norvovex.project.stateChange.ProjectStateChangeManager;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.project.stateChange.ProjectStateChangeRequest;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A dialog to select a new project state. Will be used from
 * ButtonComponents on any Project view.
 * 
 */
public class ChangeStateDialog extends View implements ExtendedActionListener {

    /**
     * Layout definition that each constructor loads through RapidView; the ravDefinitions set
     * decides which of its optional sections appear.
     */
    private static final String RAV_FILE = "ChangeStateDialog.rav";
    /**
     * Name of the dialog document field that holds the subproject collection; createRequest reads
     * its selected entries back out of this field.
     */
    private static final String SUB_PROJECTS_FIELD = "SubProjects";

    /**
     * Receives every action command that does not start with "ChangeState_", as routed in
     * actionPerformed.
     */
    private ActionListenerHelper actions = new ActionListenerHelper( this );

    /**
     * The project whose state is changed; it is copied into every request that createRequest
     * builds.
     */
    private Document projectDocument;
    /**
     * The project's view; requests carry it, and changeState closes it or shows logs in it.
     */
    private View projectView;
    /**
     * True only when the first constructor finds a DueDate value in the ProjectStateHistory
     * template; the follow-up constructor always leaves it false.
     */
    private boolean firstStage;
    /**
     * State that the transitions start from: the constructor argument if one is given, otherwise
     * the project's Active value.
     */
    private Value sourceState;
    /**
     * Stays null unless setSourceProjects is called; createRequest passes it on unchanged.
     */
    private CollectionDocument sourceProjects = null;


    /**
     * Must be called before a state button is pressed, because createRequest reads this field at
     * that moment.
     */
    public void setSourceProjects(CollectionDocument sourceProjects) {
    	this.sourceProjects = sourceProjects;
    }
    
    /**
     * Create the dialog view for a specific source state.
     *
     * @param projectView
     */
    public ChangeStateDialog( View projectView, boolean showSubProjects, Value sourceStateSpecial ) {
        // The view reference is built from this class and a link to the project document, so each
        // dialog is tied to one project document.
        super( projectView.getDocument().getApplication(),
                new Gui5Ref( ChangeStateDialog.class,
                    new DocumentLink( projectView.getDocument() ).toString() ) );
        this.projectView = projectView;
        this.projectDocument = projectView.getDocument();
                
        // firstStage is decided from scratch in each constructor, from the templates read below.
        firstStage = false;	
        boolean showCommentField = false;	
        boolean showDueDate = false;
        boolean showChangeStateHierarchy = false;
        boolean disableEditFields = false;
        
        // The comment field appears only if a WorkflowConfig/ProjectTransition template exists and
        // has a CommentRequired value; a missing template means no comment field.
        DocumentTemplate temp = application.getTemplate("WorkflowConfig", "ProjectTransition");
        if (temp != null) {
            if (temp.hasValue("CommentRequired")) {
            	showCommentField = true;
            }
	        
        }
        
        // If the history template has a DueDate value, the dialog is marked as the first stage and
        // edit fields are disabled. Both the due date flag and the comment flag end up false, so
        // neither field's block below runs in this constructor.
        DocumentTemplate projectStateHistory = application.getTemplate("ProjectStateHistory");
        if (projectStateHistory != null) {
            if (projectStateHistory.hasValue("DueDate")) {
            	showDueDate = true;
            	disableEditFields = true;
            	firstStage = true;
            	showCommentField = false; // deactivate field
            	showDueDate = false; // deactivate field
            }
        }
        
        // The hierarchy section is shown whenever the module is installed, unless the config
        // template exists and has HideChangeStateHierarchy; a missing template does not hide it.
        if (application.hasModule("ChangeStateHierarchy")){
        	if(
        			(temp == null) ||
                    (!temp.hasValue("HideChangeStateHierarchy"))
        	){
        		showChangeStateHierarchy = true;        		
        	}
        }
        
        
        Document document = getDocument();
        setActionListener( this );
        // An explicit source state lets callers start transitions from a state other than the
        // project's current Active value.
        if (sourceStateSpecial != null) {
        	sourceState = sourceStateSpecial;
        	
        } else {
        	sourceState = projectDocument.getValue( "Active" );
        }
        Value projectNumber = projectDocument.getValue( "Number" );
        Value projectDescription = projectDocument.getValue( "Description" );
        
        Project projectUtil = new Project( projectDocument );
        
        {
	        // Recalculation runs only when RecalculateBeforeStateChange is present, non-null and
	        // true. Subprojects are recalculated too only when RecalculateSubProjects is also
	        // true. Any exception is logged, and the dialog is still built.
	        Value recalc = projectDocument.getProperty( "RecalculateBeforeStateChange" );
	        Value recalcSubProjects = projectDocument.getProperty( "RecalculateSubProjects" );
	        if( (recalc != null) && (!recalc.isNull()) && recalc.booleanValue() ){
		        try {
		            if( (recalcSubProjects != null) && (!recalcSubProjects.isNull()) && recalcSubProjects.booleanValue() ){
			            ProjectUtils.recalculate( projectDocument, true );		            	
		            } else {
			            ProjectUtils.recalculate( projectDocument );		            	
		            }
		        }
		        catch( Exception ex ) {
		            application.log( ex );
		        }	        	
	        }
        }
        
        // Active is added before the layout is installed so the layout can bind to it; its
        // Collection property is set after installation.
        document.addValue( "Active", new Value( Value.TYPE_STRING ), false );
        
        Projectile projectile = application.getComponentOfType(
                Projectile.class );
        // Only the transitions the manager allows from sourceState become buttons; an empty result
        // leaves the state table without rows.
        Collection<Value> nextStates = ProjectStateChangeManager.getAllowedTransitions( application, projectDocument, sourceState );
        boolean sortStates = projectile.getSettings().getSortProjectActivities();
       	// Keyed by localized caption, so with sorting enabled the rows follow the captions' string
       	// order rather than the raw state names.
       	SortedMap<String, Value> sortActivitiesMap = new TreeMap<String, Value>();
        for( Value newStateValue : nextStates ){
            LocalizedString caption = new LocalizedString( "Value.Activity", newStateValue.toString() );
            sortActivitiesMap.put(caption.toString( application), newStateValue);
        }
        
        // Each flag switches on one optional section of the layout, so a field added without its
        // flag has no visible control.
        Set<String> ravDefinitions = new HashSet<String>();
        if( showSubProjects ){
        	ravDefinitions.add( "ShowSubProjects" );
        }
        if( showCommentField ){
        	ravDefinitions.add( "ShowComment" );
        }
		if( showDueDate ){
        	ravDefinitions.add( "ShowDueDate" );
		}
		if( showChangeStateHierarchy ){
        	ravDefinitions.add( "ShowChangeStateHierarchy" );
		}
        
        // A layout that cannot be read aborts construction with an unchecked exception.
        try {
            RapidView rapidView = new RapidView( application, this, RAV_FILE,
            		ravDefinitions );
            rapidView.install( this );
        }
        catch( IOException ex ) {
            throw new RuntimeException(
                    "Error loading view definition", ex );
        }
        
        // Set after installation, together with the read-only fields below, which hold the project
        // number, the description and the localized caption of the source state.
        document.setProperty( "Active", "Collection", new Value( "ActivityNew" ) );
        document.addValue( "ProjectNumber", projectNumber );
        document.setProperty( "ProjectNumber", "Enabled", false );
        
        document.addValue( "ProjectDescription", projectDescription );
        document.setProperty( "ProjectDescription", "Enabled", false );
        document.addValue( "CurrentState", 
                application.getCaption( "Value.Activity", sourceState.stringValue()));
        document.setProperty( "CurrentState", "Enabled", false );
        // Added whenever the module exists, even if the config hides the section, so createRequest
        // still sends the current hierarchy value taken from the project.
        if( application.hasModule( "ChangeStateHierarchy" ) ){
	        document.addValue( "ChangeStateHierarchy", new Value( Value.TYPE_STRING ) );
	        // init value
	        document.setValue("ChangeStateHierarchy",
	        		ChangeStateHierarchy.getChangeStateHierarchy( projectDocument ));
	        document.setProperty( "ChangeStateHierarchy", "Collection", new Value ("ChangeStateHierarchyTypes" ));
	        document.setProperty( "ChangeStateHierarchy", "CaptionsCategory", new Value("Value.ChangeStateHierarchyTypes" ));
        }
        
        // Each state gets one row of two cells, an icon button and a text button with the same
        // command; g.next moves to the second cell and g.newLine starts the next row.
        Geometry g = new Geometry();
        if (sortStates){
            // iteration sorted
            Iterator<String> iterator = sortActivitiesMap.keySet().iterator();
            while (iterator.hasNext()) {
                Value newStateValue = sortActivitiesMap.get(iterator.next());
                String name = newStateValue.toString();
                LocalizedString caption = 
                    new LocalizedString( "Value.Activity", name );
                
                ButtonComponent button;
                button = addButton( 
                        g, null, "menu_action_12.gif", caption, 
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                g = g.next();
                button = addButton( 
                        g, caption, null, null,
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                button.setShowButtonAsText( true );
                g = g.newLine();	
            	
            }
        } else {
            // Without sorting, rows keep the order in which getAllowedTransitions returned the
            // states.
            for( Value newStateValue : nextStates ){ 
                String name = newStateValue.toString();
                LocalizedString caption = 
                    new LocalizedString( "Value.Activity", name );
                
                ButtonComponent button;
                button = addButton( 
                        g, null, "menu_action_12.gif", caption, 
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                g = g.next();
                button = addButton( 
                        g, caption, null, null,
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                button.setShowButtonAsText( true );
                g = g.newLine();
            }
        }
        
        // add DueDate field
        if(showDueDate){
            // Only reached when showDueDate is still true at this point.
            document.addValue( "DueDate", new Value( Value.TYPE_DATE ) );

            // try to load an existing old value:
            // last due date from project state history
            Query query = Query.create( false, "ProjectStateHistory" );
            query.add( "Project","=",new Value ( projectDocument.createDocumentLink() ) );
            query.sort( "Date", false );
            CollectionDocument psthis = application.performQuery( query );
            if( psthis.getDocumentCount() > 0 ){
            	Document lastHist = psthis.getDocument( 0 );
            	if( (lastHist != null) && (lastHist.hasValue( "DueDate" )) && (!lastHist.getValue( "DueDate" ).isNull()) ){
                    document.setValue( "DueDate", lastHist.getValue( "DueDate" ) );	
            	}
            }
            
            // With disableEditFields set, the user sees the prefilled date but cannot change it.
            if(disableEditFields){
                document.setProperty( "DueDate", "Enabled", new Value( false ) );            	
            }
        }

        // add Comment Field if needed
        if( showCommentField ){
            // The comment starts empty; a Size property on the template's Comment field, if set,
            // is copied so the input has the configured size.
            document.addValue("Comment", "");
        	if (temp != null) if (temp.hasValue("Comment")){
            	if (temp.getField("Comment").getProperty( "Size")!=null){
                    document.setProperty("Comment", "Size", new Value( temp.getField("Comment").getProperty( "Size" ) ) );
            	}
            }   
            
            if(disableEditFields){
                document.setProperty( "Comment", "Enabled", new Value( false ) );            	
            }
        }
        
    	// The subproject list is read-only and is shown only when the caller asks for it.
    	if( showSubProjects ){
            CollectionDocument subProjects = new CollectionDocument( application );
            
            // Subprojects in any other state are left out. For example, with a source state of
            // "Active", a subproject in "Closed" is not listed.
            for( Document subProject : projectUtil.getSubprojects( true ) ){
                // show only subprojects that are in the same state as the main project!
            	if (J.equal(subProject.stringValue("Active"), sourceState.stringValue())){
            		subProjects.addDocument( subProject );
            	}
            }
            // set the caption of the sub project label
            for (ViewComponent viewComponent : this.getForName("SubProjectsL").values()){
            	if( viewComponent instanceof LabelComponent ){
                	String caption = Phrase.pleaseSelect( Loc.name( 2, "SubProject" ) ).toString(application);
                	((LabelComponent) viewComponent).setCaption( caption );
                	break;
            	}
            	
            }
    		// Adds the field with the given type code, then fills it with the filtered subproject
    		// collection.
    		document.addValue( SUB_PROJECTS_FIELD, (byte) 7 );
    		document.setValue( SUB_PROJECTS_FIELD, subProjects.getCollection() );
    		// The list is disabled with tools hidden but shows invert, so createRequest reads
    		// whatever getSelected returns for it.
    		CollectionField collectionField = new CollectionField(
    				document, SUB_PROJECTS_FIELD );
    		collectionField.setStyle(ListStyle.Classic );
    		collectionField.hideAllTools();
            collectionField.setShowInvert( true );
            collectionField.setShowExpand( false );
            collectionField.setDefaultExpanded( true );
            collectionField.setEnabled( false );    		
    	}
    }
    
    
    
    
    /**
     * Constructor for a following stage with a fixed target state.
     * @param projectView
     * @param showSubProjects
     * @param sourceStateSpecial
     * @param targetState
     * @param dueDate
     */
    public ChangeStateDialog( View projectView, boolean showSubProjects, Value sourceStateSpecial, String targetState, Value dueDate ) {
        // Builds the follow-up dialog that changeState opens for a next stage, with the same view
        // reference as the first constructor.
        super( projectView.getDocument().getApplication(),
                new Gui5Ref( ChangeStateDialog.class,
                    new DocumentLink( projectView.getDocument() ).toString() ) );
        this.projectView = projectView;
        this.projectDocument = projectView.getDocument();

        // Here firstStage stays false, no recalculation happens, and comment and due date keep the
        // flags their templates give them, with edit fields left enabled.
        firstStage = false;	
        boolean showCommentField = false;	
        boolean showDueDate = false;
        boolean showChangeStateHierarchy = false;
        
        DocumentTemplate temp = application.getTemplate("WorkflowConfig", "ProjectTransition");
        if (temp != null) {
            if (temp.hasValue("CommentRequired")) {
            	showCommentField = true;
            }	        
        }
        
        DocumentTemplate projectStateHistory = application.getTemplate("ProjectStateHistory");
        if (projectStateHistory != null) {
            // Unlike the first constructor, a DueDate value in the history template keeps the due
            // date field visible.
            if (projectStateHistory.hasValue("DueDate")) {
            	showDueDate = true;
            }
        }
        
        if (application.hasModule("ChangeStateHierarchy")){
        	if(
        			(temp == null) ||
                    (!temp.hasValue("HideChangeStateHierarchy"))
        	){
        		showChangeStateHierarchy = true;        		
        	}
        }
        
        Document document = getDocument();
        setActionListener( this );
        if (sourceStateSpecial != null) {
        	sourceState = sourceStateSpecial;
        	
        } else {
        	sourceState = projectDocument.getValue( "Active" );
        }
        Value projectNumber = projectDocument.getValue( "Number" );
        Value projectDescription = projectDocument.getValue( "Description" );
        
        Project projectUtil = new Project( projectDocument );
        
        document.addValue( "Active", new Value( Value.TYPE_STRING ), false );
        
        Projectile projectile = application.getComponentOfType(
                Projectile.class );
        
        // Only the fixed target state is offered, so the table has exactly one row.
        Collection<Value> nextStates = new ArrayList<Value>();
        nextStates.add(new Value(targetState.toString()));
        boolean sortStates = projectile.getSettings().getSortProjectActivities();
       	SortedMap<String, Value> sortActivitiesMap = new TreeMap<String, Value>();
        for( Value newStateValue : nextStates ){
            LocalizedString caption = new LocalizedString( "Value.Activity", newStateValue.toString() );
            sortActivitiesMap.put(caption.toString( application), newStateValue);
        }
        
        Set<String> ravDefinitions = new HashSet<String>();
        if( showSubProjects ){
        	ravDefinitions.add( "ShowSubProjects" );
        }
        if( showCommentField ){
        	ravDefinitions.add( "ShowComment" );
        }
		// The due date field is added before the layout is installed and is prefilled from the
		// passed dueDate when that is non-null.
		if( showDueDate ){
            // add DueDate field
            document.addValue( "DueDate", new Value( Value.TYPE_DATE ) );
        	ravDefinitions.add( "ShowDueDate" );
            if( (dueDate != null) && (!dueDate.isNull()) ){
            	document.setValue( "DueDate", dueDate );
            }
		}
		if( showChangeStateHierarchy ){
        	ravDefinitions.add( "ShowChangeStateHierarchy" );
		}

        try {
            RapidView rapidView = new RapidView( application, this, RAV_FILE,
            		ravDefinitions );
            rapidView.install( this );
        }
        catch( IOException ex ) {
            throw new RuntimeException(
                    "Error loading view definition", ex );
        }
        
        // Same read-only project fields and hierarchy setup as in the first constructor.
        document.setProperty( "Active", "Collection", new Value( "ActivityNew" ) );
        document.addValue( "ProjectNumber", projectNumber );
        document.setProperty( "ProjectNumber", "Enabled", false );

        document.addValue( "ProjectDescription", projectDescription );
        document.setProperty( "ProjectDescription", "Enabled", false );
        document.addValue( "CurrentState", 
                application.getCaption( "Value.Activity", sourceState.stringValue()));
        document.setProperty( "CurrentState", "Enabled", false );
        if( application.hasModule( "ChangeStateHierarchy" ) ){
	        document.addValue( "ChangeStateHierarchy", new Value( Value.TYPE_STRING ) );
	        // init value
	        document.setValue("ChangeStateHierarchy",
	        		ChangeStateHierarchy.getChangeStateHierarchy( projectDocument ));
	        document.setProperty( "ChangeStateHierarchy", "Collection", new Value ("ChangeStateHierarchyTypes" ));
	        document.setProperty( "ChangeStateHierarchy", "CaptionsCategory", new Value("Value.ChangeStateHierarchyTypes" ));
        }
        
        // Same two-cell row layout as in the first constructor, here for the single target state.
        Geometry g = new Geometry();
        if (sortStates){
            // iteration sorted
            Iterator<String> iterator = sortActivitiesMap.keySet().iterator();
            while (iterator.hasNext()) {
                Value newStateValue = sortActivitiesMap.get(iterator.next());
                String name = newStateValue.toString();
                LocalizedString caption = 
                    new LocalizedString( "Value.Activity", name );
                
                ButtonComponent button;
                button = addButton( 
                        g, null, "menu_action_12.gif", caption, 
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                g = g.next();
                button = addButton( 
                        g, caption, null, null,
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                button.setShowButtonAsText( true );
                g = g.newLine();	
            	
            }
        } else {
            for( Value newStateValue : nextStates ){ 
                String name = newStateValue.toString();
                LocalizedString caption = 
                    new LocalizedString( "Value.Activity", name );
                
                ButtonComponent button;
                button = addButton( 
                        g, null, "menu_action_12.gif", caption, 
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                g = g.next();
                button = addButton( 
                        g, caption, null, null,
                        "actionEvent:ChangeState_" + name,
                        "NextStatesTable" );
                button.setShowButtonAsText( true );
                g = g.newLine();
            }
        }
        
        // add Comment Field if needed
        if( showCommentField ){
            document.addValue("Comment", "");
        	if (temp != null) if (temp.hasValue("Comment")){
            	if (temp.getField("Comment").getProperty( "Size")!=null){
                    document.setProperty("Comment", "Size", new Value( temp.getField("Comment").getProperty( "Size" ) ) );
            	}
            }   
        }
        
    	// Same filtering and read-only list as in the first constructor: only subprojects in the
    	// source state are listed.
    	if( showSubProjects ){
            CollectionDocument subProjects = new CollectionDocument( application );
            
            for( Document subProject : projectUtil.getSubprojects( true ) ){
                // show only subprojects that are in the same state as the main project!
            	if (J.equal(subProject.stringValue("Active"), sourceState.stringValue())){
            		subProjects.addDocument( subProject );
            	}
            }
            // set the caption of the sub project label
            for (ViewComponent viewComponent : this.getForName("SubProjectsL").values()){
            	if( viewComponent instanceof LabelComponent ){
                	String caption = Phrase.pleaseSelect( Loc.name( 2, "SubProject" ) ).toString(application);
                	((LabelComponent) viewComponent).setCaption( caption );
                	break;
            	}
            	
            }
    		document.addValue( SUB_PROJECTS_FIELD, (byte) 7 );
    		document.setValue( SUB_PROJECTS_FIELD, subProjects.getCollection() );
    		CollectionField collectionField = new CollectionField(
    				document, SUB_PROJECTS_FIELD );
    		collectionField.setStyle(ListStyle.Classic );
    		collectionField.hideAllTools();
            collectionField.setShowInvert( true );
            collectionField.setShowExpand( false );
            collectionField.setDefaultExpanded( true );
            collectionField.setEnabled( false );    		
    	}
    }
    
    /**
     * Create the dialog view for the current state of the project.
     *
     * @param projectView
     */
    public ChangeStateDialog( View projectView) {
        // Starts from the project's current Active state and leaves out the subproject list.
        this( projectView, false, null );
    }
    

    /**
     * Commands starting with "ChangeState_" carry the target state name after the prefix;
     * everything else goes to the helper.
     */
    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        String actionCommand = actionEvent.getActionCommand();
        
        if( actionCommand.startsWith( "ChangeState_" ) ){
            // new state transition; the view is the source of the event
            String newState = StringUtils.after( actionCommand, "ChangeState_" );
            // The event source must be a View; any other source fails the cast.
            View view = (View) actionEvent.getSource();
            changeState( view, newState );

        } else {
            actions.handle( actionEvent );
        }
    }

    /**
     * Common call for both dialogs. see possible actions above.
     * @param view
     * @param newState
     * @throws Exception
     */
    public void changeState( View view, String newState ) throws Exception{
        // Order matters: the request is built from the dialog fields before the manager runs and
        // before any view is closed.
        ProjectStateChangeRequest request = createRequest( view, newState );
        
        ProjectStateChangeReply reply = ProjectStateChangeManager.changeState( request );

        
        // Closing is skipped when no view is passed in, even if the reply asks for it.
        if( reply.closeView && (view != null) ){
        	// there is a view and it has to be closed
            application.close( view );
        }
        // The follow-up dialog uses the new state as its fixed target and the reply's due date. It
        // passes no source state, so its source becomes the project's Active value at that time.
        if( reply.startNextStage ){
            ChangeStateDialog changeStateDialog = new ChangeStateDialog(
            		projectView, 
            		false, null, newState, reply.dueDate );
            application.show( changeStateDialog );
		} else if( reply.reopenProject ){
			application.close( request.projectView );
			application.show( request.projectDocument );
		}
        
        // The log goes to the project view unless the reply names a project to open instead; then
        // it goes to the view that is current after showing that project, which also gets that
        // project's validity.
        View logView = request.projectView;
        if( reply.invalidProject != null ){
        	// open this project instead
            application.show( reply.invalidProject );
            logView = application.getCurrentView();
            logView.setViewValidity( reply.invalidProject.getValidity() );
        }
            
        if( !reply.getLog().isEmpty() ){
        	// The log goes to logView when the dialog closed, when the reply asks for the project
        	// view, or when there is no view; otherwise it goes to the view passed in.
        	if( reply.closeView || reply.showLogInProjectView || (view == null) ){
        		logView.showLog( reply.getLog() );
        	} else {
        		view.showLog( reply.getLog() );
        	}
        }
    }
    
    /**
     * Application and fields come from the passed view, or from projectView when none is given;
     * the request's view field stays null in that case.
     */
    private ProjectStateChangeRequest createRequest( View view, String newState )
			throws DataNotFoundException {
        View currentView = ( view != null ) ? view : projectView;
        ProjectStateChangeRequest request = new ProjectStateChangeRequest();
        request.view = view;
        request.projectView = projectView;
        request.application = currentView.getApplication();
        request.projectDocument = projectDocument;
        request.sourceState = sourceState;
        request.newState = newState;
        request.sourceProjects = sourceProjects;
        request.firstStage = firstStage;
        
        Document document = currentView.getDocument();
        // Each optional field is copied only if the document has it, so request members for absent
        // sections are not set here.
        if (document.hasValue("Comment")) {
            request.comment = document.getValue( "Comment" );
        }
        if (document.hasValue("DueDate")) {
            request.dueDate = document.getValue( "DueDate" );
        }

        if (document.hasValue("ChangeStateHierarchy")) {
            request.hierarchy = document.stringValue( "ChangeStateHierarchy" );
        }
    	// Subprojects are sent only if the field exists and is non-null; each selected value is
    	// turned into a string.
    	if( document.hasValue( SUB_PROJECTS_FIELD ) 
    			&& ( !document.getValue( SUB_PROJECTS_FIELD ).isNull() ) ){
    		request.subProjects = new ArrayList<String>();
    		
    		for( Value value : document.collectionValue( SUB_PROJECTS_FIELD ).getSelected() ){
    			request.subProjects.add( value.toString() );
    		}
    	}
        
        
        return request;
	}

	/**
	 * Closes the given view through that view's own application.
	 */
	public void cancel( ActionEvent actionEvent, View view ) throws Exception {
    	view.getApplication().close( view );
    }
    
}
