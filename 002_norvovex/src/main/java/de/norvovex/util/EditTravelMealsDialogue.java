/*
 * Lets the user edit the meal ("Food") documents of one travel document in an editable grid.
 * install rebuilds everything: fillDocuments copies each loadable Food document into a row
 * document of type EDIT_MEAL and appends one blank row prefilled from the travel. A RowDocument
 * then defines the grid's columns, and the layout comes from EditMeals.rav. On Save, edited rows
 * are written back to their linked originals, complete blank rows become new Food documents, and
 * install runs again. The meals list is shared by every method and is refilled on each install,
 * and Close asks for confirmation when checkUnsavedData finds differences.
 */
package de.norvovex.util;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;

public class EditTravelMealsDialogue extends View implements ExtendedActionListener{
    /**
     * Used as the view's Gui5Ref name, as the document type of every grid row copy and as the
     * template name that createTemplate checks for.
     */
    public static final String EDIT_MEAL = "EditMeal";

	private Document travel;
	private ValueList meals;
	/**
	 * Field name of the grid collection; it is used for the document value, the tab lookup in
	 * install and reloadColumnConfiguration.
	 */
	private String editorGrid = "RowsTableGridEditMeals";

	

	/**
	 * createTemplate must run before install, because fillDocuments creates EDIT_MEAL documents;
	 * it does nothing if the template is already registered.
	 */
	public EditTravelMealsDialogue( Application application, Document travel )  {
		super( application, new Gui5Ref( EDIT_MEAL, View.createUidRef( ).getEntity( ) ) );
		this.travel = travel;
		meals = new ValueList( application );
        createTemplate( application );
		
		install( );
		// Routes the dialog's button and row-action events to actionPerformed below.
		setActionListener( this );
	}
	
	private void install() {
		clear( );
		document.clear( );
		clear( ); 
		// Refills meals first, so the grid value set just below holds the current rows.
		fillDocuments();
		document.addValue( "TravelType", travel.getValue( "TravelType" ), false );
		document.setProperty( "TravelType", "Collection", new Value( "TravelType" ) );
		document.addValue( editorGrid, ( byte ) 7, false);
		document.setValue( editorGrid, meals );
		// Under gui5 the grid spans the full width and the view height is set to 175.
		if ( application.gui5( ) ) {
			document.setProperty( editorGrid, "FullWidth", true);
			document.setProperty("_Height", 175);
		}
		
		CollectionField collectionField = new CollectionField( document, editorGrid );
		collectionField.setStyle( ListStyle.EditorGrid );
		collectionField.hideAllTools( );
		collectionField.setEnabled( true );
		
		RapidView rapidView = null;
		
		try {
			// A missing or unreadable layout file is logged and turned into a RuntimeException, so
			// install, and with it the constructor, fails.
			rapidView = new RapidView( application, this, "EditMeals.rav", new HashSet( ) );
		}

		catch ( IOException ex ) {
			application.log( ex );
			throw new RuntimeException( "Cannot load rav file: EditMeals.rav. "
					+ "Reason: " + ex.getMessage( ) );
		}
		
		rapidView.install( this );
		// Describes the grid's fields and their types; generateColumnConfig builds one column per
		// field of this row, in the order they are added here.
		RowDocument row = new RowDocument(application);
		row.setType( EDIT_MEAL );
		
		Value value = new Value( Value.TYPE_DOCUMENT_LINK );
		row.addValue( "Travel", value );
		row.setEnabled( "Travel", false );
		value = new Value( Value.TYPE_DOCUMENT_LINK );
		row.addValue( "Employee", value );
		row.setEnabled( "Employee", true );
		row.setProperty( "Employee", "Query", new Value( "Employees" ) );
		value = new Value( Value.TYPE_DATE );
		row.addValue( "Date", value );
		row.setEnabled( "Date", false );
		value = new Value( Value.TYPE_STRING );
		row.addValue( "FoodCost", value );
		row.setEnabled( "FoodCost", true );
		row.setProperty( "FoodCost", "Collection", new Value( "FoodCost" ) );
		row.setProperty( "FoodCost", "CaptionsCategory", new Value( "Value.FoodCost") );
		value = new Value( ( byte ) 1 );
		row.addValue( "Number", value );
		row.setEnabled( "Number", true );
		value = new Value( Value.TYPE_DOUBLE );
		row.addValue( "Amount", value );
		row.setEnabled( "Amount", false );
		
		FieldComponent gridField = (FieldComponent) getFromTab( null, editorGrid );
		ListConfig listConfig = new ListConfig( );
		// Rows cannot be added in the grid, so the single blank row from fillDocuments is the only
		// way to enter a new meal per save.
		listConfig.setAllowAddRow(false);
		collectionField.setShowSort(true);
		listConfig.setRowsClickable(false);
		listConfig.setShowCheckBox(false);
		listConfig.setShowIcon(false);
		listConfig.setShowIndex(true);
		listConfig.setGroupSummary(false);
		listConfig.setShowSum(true);
		// Clicking this action fires "Delete", which actionPerformed resolves to the clicked row
		// through CurrentlyOpenedEntry.
		RowAction rowAction = new RowAction( "Delete", "cancel", 
				new LocalizedString( "Application", "Delete" ), 
				"actionEvent:Delete" );
		listConfig.addRowAction( rowAction );
		// Height grows 25 per row plus 70, for example 3 rows give 3*25+70 = 145; from 100 rows on
		// it is fixed at 2200.
		if ( meals.size( ) < 100 ) {
			listConfig.setHeight( meals.size( ) * 25 + 70 );
		}
		else {
			listConfig.setHeight( 2200 );
		}
		listConfig.setShowSum( true );
		gridField.setListConfig( listConfig );
		gridField.setColumnConfig( generateColumnConfig( row ) );
		
		
		redisplay( );
	}
	

	
	
	/**
	 * Each entry of the travel's Foods collection is loaded with access control switched off and
	 * copied field by field into a new EDIT_MEAL document, copying only names the template also
	 * has. An entry that cannot be loaded is skipped, and one that throws is logged and skipped,
	 * so the rest still load.
	 */
	private void fillDocuments() {
		meals.clear();
		ValueList originals = travel.collectionValue( "Foods" );
		for(int i = 0; i < originals.size(); i++) {
			try {
				DocumentLink ori = originals.get( i ).documentLinkValue();
				ori.setAccessControl( false );
				Document oriDoc = application.getDocument(ori);
				if(oriDoc!= null) {
					Document copy = application.create(EDIT_MEAL);
					for(int s = 0; s < oriDoc.size(); s++) {
						DocumentField df = oriDoc.getField( s );
						String name = df.getName();
						if(copy.hasValue( name )) {
							// Instead of copying it, the row's Food field is set to link back to
							// the original; saveData, checkUnsavedData and the delete branch
							// follow this link.
							if(name.equals( "Food" ))
								copy.setValue( name , oriDoc.createDocumentLink() );
							else
								copy.setValue( name, oriDoc.getValue( name ) );	
						}
					}
					meals.add( new Value( copy.createDocumentLink() ) );
				}	
			}catch ( Exception ex ) {
				application.log( ex );
			}

		}
		// Runs exactly once and appends the single blank row, linked to the travel, with the
		// travel's employee, its TimeBegin date and Number 1.
		for(int max = 0; max < 1; max ++) {
			Document newMeal = application.create(EDIT_MEAL);
			newMeal.setValue( "Travel" , travel.createDocumentLink() );
			newMeal.setValue( "Employee" , travel.getValue("Employee") );
			newMeal.setValue( "Date", travel.dateValue( "TimeBegin" ) );
			newMeal.setValue( "Number", new Value( 1 ) );
			meals.add( new Value( newMeal.createDocumentLink() ) );
		}
	}
	
	
	
	
	/**
	 * Listener method; called when the user pushes a button
	 * 
	 * @param e ActionEvent thrown by the button
	 */
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		// Dialog answers arrive as the dialog's action name with the suffix Yes, as in
		// ReallyCloseYes and ReallyDeleteYes.
		String command = e.getActionCommand( );
		if ( command.equals( "Close" ) ) {
			if(checkUnsavedData()) {
				application.close( this );
			}else {
				showDialog( new ViewDialog( ( byte ) 4, application.getCaption("Mail", 
						"There is unsaved data. Really close?"),
						"actionEvent:ReallyClose", ViewDialog.yesNoOptions( ), 
						ViewDialog.yesNoCaptions( application ) ) );
			}	
		}
		else if ( command.equals( "ReallyCloseYes" ) ) {
			application.close( this );
		}
		
		else if ( command.equals( "Save" ) ) {
			saveData();
			// Rebuilds the rows from the travel so the grid shows a fresh state and a new blank
			// row.
			install();
		}
		else if (command.equals("Delete")) {
			Value displayDocument = CurrentlyOpenedEntry.getValue( application );
			Document document = displayDocument.documentLinkValue( ).getDocument( );
			// Only rows linked to a stored Food document ask for confirmation; Delete on the blank
			// row does nothing.
			if( !document.getValue( "Food" ).isNull()) {
				showDialog( new ViewDialog( ( byte ) 4, application.getCaption( 
						"Application", "Really delete" ) + "?",
						"actionEvent:ReallyDelete", ViewDialog.yesNoOptions( ), 
						ViewDialog.yesNoCaptions( application ) ) );
			}	
		}
		else if(command.equals("ReallyDeleteYes")) {
			Value displayDocument = CurrentlyOpenedEntry.getValue( application );
			Document document = displayDocument.documentLinkValue( ).getDocument( );
			
			if(document != null) {
				try {
					// Deletes the linked original, not the row copy; any failure is logged, and
					// install then reloads the rows.
					Document meal = document.followLink( "Food", false );
					if(meal != null)
						meal.delete(true,true,ArchiveManagerContainer.DEFAULT);
				}catch ( Exception ex ) {
					application.log( ex );
				}	
			}
			install();
		}
	}
	
	

	/**
	 * TravelType is saved on the travel only when it is set. Each linked row then copies every
	 * field the original also has, except Food, and saves it. An unlinked row becomes a new Food
	 * document only when Employee, Number, FoodCost and Date are all set; otherwise it is dropped.
	 * A failing row is logged and the loop goes on.
	 */
	private void saveData() {
		if( !document.getValue( "TravelType" ).isNull() ) {
			try {
				travel.setValue( "TravelType", document.getValue( "TravelType" ) );
				travel.save( true, false );
			}
			catch ( Exception ex ) {
				application.log( ex );
			}
		}
		for(int i = 0; i < meals.size(); i++) {
			Document editMealDoc = meals.get( i ).documentLinkValue().getDocument( );
			try {
				if(!editMealDoc.getValue( "Food" ).isNull()) {
					Document original = editMealDoc.followLink( "Food", false );
					for(int s = 0; s < editMealDoc.size(); s++) {
						DocumentField df = editMealDoc.getField( s );
						String name = df.getName();
						if(original.hasValue( name ) && !name.equals( "Food" )) {
							original.setValue( name, editMealDoc.getValue( name ) );	
						}
					}
					original.save( true, false );
				}else {
					if( !editMealDoc.getValue( "Employee" ).isNull()
							&& !editMealDoc.getValue( "Number" ).isNull()
							&& !editMealDoc.getValue( "FoodCost" ).isNull()
							&& !editMealDoc.getValue( "Date" ).isNull()) {
						// The new document gets the travel link directly, and the copy loop below
						// then fills in the remaining matching fields.
						Document newMeal = application.create("Food");
						newMeal.setValue( "Travel" , travel.createDocumentLink() );
						for(int s = 0; s < editMealDoc.size(); s++) {
							DocumentField df = editMealDoc.getField( s );
							String name = df.getName();
							if(newMeal.hasValue( name ) && !name.equals( "Food" )) {
								newMeal.setValue( name, editMealDoc.getValue( name ) );	
							}
						}
						newMeal.save( true, false );
						
					}
				}
			}catch ( Exception ex ) {
				application.log( ex );
			}
		}
	}
	
	/**
	 * Returns false when a field of any linked row differs from its original, or when an unlinked
	 * row is complete enough for saveData to create it. A row that throws is ignored and counts as
	 * saved.
	 */
	private boolean checkUnsavedData() {
		boolean allSaved = true;
		for(int i = 0; i < meals.size(); i++) {
			Document editMealDoc = meals.get( i ).documentLinkValue().getDocument( );
			try {
				if(!editMealDoc.getValue( "Food" ).isNull()) {
					Document original = editMealDoc.followLink( "Food", false );
					for(int s = 0; s < editMealDoc.size(); s++) {
						DocumentField df = editMealDoc.getField( s );
						String name = df.getName();
						if(original.hasValue( name ) && !name.equals( "Food" )) {
							if(!original.getValue( name ).compareTo( ( byte ) 0 , editMealDoc.getValue( name ) )) {
								allSaved = false;
							}
						}
					}
				}else {
					if( !editMealDoc.getValue( "Employee" ).isNull() 
							&& !editMealDoc.getValue( "Date" ).isNull()
							&& !editMealDoc.getValue( "FoodCost" ).isNull()
							&& !editMealDoc.getValue( "Number" ).isNull()) {
								allSaved = false;
					}
				}
			}catch ( Exception ex ) {
			}
		}
		return allSaved;
		
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ExtendedActionListener getActionListener( ) {
		return actionListener;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActionListener( ExtendedActionListener actionListener ) {
		this.actionListener = actionListener;
	}
	
	
	
/**
 * FoodCost and Employee get select-field columns whose loaders read the edited row through a
 * CurrentRowContext. All other fields get plain value columns, with an editor only under gui5 or
 * for Date and Number. Amount is captioned FoodAmount.
 */
private ColumnConfig generateColumnConfig( RowDocument row ) {
		
		SimpleColumnConfig scc = new SimpleColumnConfig( application );
		reloadColumnConfiguration( editorGrid );
		boolean gui5 = application.gui5( );
		// Rows are added in the order of meals, so a grid row index maps to the matching row
		// document in CurrentRowContext.
		CollectionDocument mealsCD = new CollectionDocument(application);
		for(int i = 0; i < meals.size(); i++) {
			Document editMealDoc = meals.get( i ).documentLinkValue().getDocument( );
			mealsCD.addDocument( editMealDoc );
		}
		for ( DocumentField field : row.getFields( ) ) {
			String name = field.getName( );
			ValueFormat valueFormat = null;
			
			boolean editField = false;
			LocalizedString caption = new LocalizedString( "Document", name );
			if(name.equals( "Amount" ))
				caption = new LocalizedString( "Document", "FoodAmount" );
			
			if(name.equals( "Date" ) || name.equals( "FoodCost" ) || name.equals( "Employee" ) || name.equals( "Number" ) ) {
				editField = true;
			}
			
			ListColumn column = null;
			
			boolean showSum = false;
			if(name.equals( "Time" ))
				showSum = true;
			
			if ( ! ( name.equals( "FoodCost" ) || name.equals( "Employee" ) ) ) {
			
				column = new ListColumn( name, caption, 
                            SortOrder.UNSORTED, valueFormat, null,
						ColumnType.VALUE, null, showSum, ( gui5 || editField ) 
						? EditorType.forField( field ) : null, null );
				if(showSum) {
					column.setAlign( Align.Right );
				}
			}
			else {
				ListLoader listLoader = ListMaster.createLoader( application, field, new CurrentRowContext(EDIT_MEAL, mealsCD), 
						true );
				
				column = new ListColumn( name, caption, 
                            SortOrder.UNSORTED, valueFormat, null,
						ColumnType.VALUE, null, showSum, EditorType.Selectfield, listLoader );
				
				if ( listLoader != null ) {
					column.setForceLoadOnExpand( true );
				}
			}
			
			
			// Marks each column as server side; every column, whichever branch built it, passes
			// through here before being added.
			column.setServerSide( true );
			
			scc.add( column );
		}
		
		return scc;
	}
	

	/**
	 * Gives list loaders the row document at a grid index, so choices can depend on the row being
	 * edited; a negative index yields null, and isNull always reports false.
	 */
	private class CurrentRowContext implements LoadContext {
		
		String documentType;
		Application application;
		CollectionDocument meals;

		
		/**
		 * Constructor
		 * 
		 * @param documentType   Type
		 * @param mealsCD        Rows of the editor grid
		 */
		
		public CurrentRowContext( String documentType, CollectionDocument mealsCD ) {
			this.documentType = documentType;
			application = mealsCD.getApplication( );
			meals = mealsCD;
		}


		public Document getContextDocument( int gridRow ) {
			if ( gridRow >= 0  ) {
				return meals.getDocument( gridRow );
			}

			else {
				return null;
			}
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		public boolean isNull( ) {
			return false;
		}
		
	}
	
	
	
	/**
	 * Builds the EDIT_MEAL template from field-spec strings and registers it as a session template
	 * named Default, only when none exists. A DuplicateValueException is logged and the template
	 * is not added.
	 */
	public static void createTemplate( Application application ) {
		if ( application.getTemplate( EDIT_MEAL ) 
				== null ) {
			try {
				DocumentHelper dh = new DocumentHelper( );
				dh.put( "DocumentType=EditMeal" );
				dh.put( "FieldName=Food Type=DOCUMENT_LINK AllowedDocumentType=Food" );
				dh.put( "FieldName=Travel Type=DOCUMENT_LINK AllowedDocumentType=Travel" );
				dh.put( "FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee Query=Employees" );
				dh.put( "FieldName=Date Type=DATE" );
				dh.put( "FieldName=FoodCost Type=STRING Collection=FoodCost" );
                dh.put( "FieldName=Number Type=INTEGER" );
				dh.put( "FieldName=Amount Type=FLOAT SubType=MONEY" );

				Document template = dh.getDocument( application );

				Templates.addSessionTemplate( application, "Default", 
						new DocumentBasedTemplate( template, 
						"Default", false ) );

			}

			catch ( DuplicateValueException ex ) {
				application.log( ex );
			}

		}
	}
	
	
}
