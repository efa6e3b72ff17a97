/*
 * Builds a dialog that proposes one asset change per project in the input document and books the
 * changes the user selects. fillDocuments creates an unsaved AssetChange document for each
 * project. Its AssetAmount is chargeable turnover up to the estimation date, minus invoiced
 * amounts and earlier asset changes. The rows go into an editor grid where only AssetAmount can be
 * edited and all rows start selected. After the user confirms Save, saveData re-checks each
 * selected row, saves it, hands it to the export module when that module is present and stamps the
 * project. The public static helpers only need a project or application.
 */
package de.norvovex.tracking.invoice;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.modules.exportDaedalus.ExportDaedalusModule;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 * A view that is its own action listener, so every button command reaches actionPerformed.
 */
public class AssetChangeDialog
				extends View
				implements ExtendedActionListener {
	
	/**
	 * Cut-off date for every sum and query in fillDocuments. It stays null when the input has no
	 * End value or End is null.
	 */
	private DateTime estimationDate;
	/**
	 * Project links taken from the input's Projects collection, with one grid row built for each
	 * project that loads without error.
	 */
	private ValueList projects;
	private String editorGrid = "RowsTableGridAsset";
	/**
	 * Links to the unsaved AssetChange documents from fillDocuments. The list becomes the grid's
	 * value and also sets the grid height.
	 */
	private ValueList assetProjects;
	
	public AssetChangeDialog( Application application,
			Document data ) {
		
		super( application );
		
		setIcon("perform");
		
		if ( data.hasValue("End") && !data.getValue("End").isNull() ) {
			estimationDate = data.dateValue("End");		
		}
		projects = data.collectionValue("Projects");
		assetProjects = new ValueList( application );

		// Must run after estimationDate, projects and assetProjects are set, because fillDocuments
		// reads all three.
		install();		
		
		setActionListener( this );
		
	}
	
	private void install() {
		
		// The view and its document are emptied before anything is rebuilt, so install starts from
		// a blank dialog.
		clear();
		document.clear();
		clear();

		// Runs before the grid value is added, because assetProjects is filled here and then
		// stored in the document.
		fillDocuments(estimationDate);

		// Add the EditorGrid properly.
		document.addValue(editorGrid, (byte) 7, false);
		document.setValue(editorGrid, assetProjects);

		// The list is read back from the document because the selection flags on this collection
		// are what saveData reads later.
		ValueList selectedColumns = document.collectionValue(editorGrid);

		// Select all entries the first time when creating the dialog.
		selectedColumns.selectAll(true);

		// Binds a grid to the editorGrid value. It is shown as an editor grid with its tools
		// hidden.
		CollectionField collectionField = new CollectionField(
				document,
				editorGrid);
		
		collectionField.setStyle(ListStyle.EditorGrid);
		collectionField.hideAllTools();
		collectionField.setEnabled(true);
		
		RapidView rapidView = null;
		
		// The layout file is required. If loading fails, the error is logged and construction
		// stops with a RuntimeException.
		try {
			rapidView = new RapidView( 
					application, 
					this, 
					"AssetChange.rav", 
					new HashSet()
			);
		}
		catch ( IOException ex ) {
			application.log(ex);
			throw new RuntimeException(
					"Cannot load rav file: AssetChange.rav" +
					". Reason: " + ex.getMessage() );
		}
		
		// Installs the layout components into this view, which the getFromTab lookup further down
		// relies on.
		rapidView.install( this );
		
		// Describes the columns of one grid row, and generateColumnConfig turns each of its fields
		// into a column.
		RowDocument row = new RowDocument( application );
		row.setType( "AssetChange");
		
		DocumentTemplate AssetChangeTemplate = application.getTemplate("AssetChange");
		
		// Copies each AssetChange template field into the row, except the id, the dates, the
		// invoice link and the contract and cost breakdowns, which are stored on the documents but
		// not shown. Captions are carried over, and every copied field except AssetAmount is
		// read-only.
		for (int t=0;t<AssetChangeTemplate.size();t++) {
			DocumentField df = AssetChangeTemplate.getField(t);
			String name = df.getName();
			if (! name.equals("Id")
					&& ! name.equals("AssetChangeType")
					&& ! name.equals("PrevEstimationDate")
					&& ! name.equals("EstimationDate")
					&& ! name.equals("CreationDate")
					&& ! name.equals("InvoiceHeader")
					&& ! name.equals("ContractValueInternal")
					&& ! name.equals("ContractValueExternal")
					&& ! name.equals("ContractValueTravel")
					&& ! name.equals("CostAmountInternal")
					&& ! name.equals("CostAmountExternal")
					&& ! name.equals("CostAmountTravel")) {
				row.addValue(name, df.getType());
				if ( df.getProperty("Caption") != null && !df.getProperty("Caption").isNull() ) {
					row.setProperty( name, "Caption", df.getProperty("Caption") ); 
				}	
				if ( !name.equals( "AssetAmount")) {
					row.setEnabled( name, false );
				}
				else {
					row.setEnabled( name, true );
				}
				
			}
		}
		
		// Found by value name, so this must come after rapidView.install.
		FieldComponent gridField = (FieldComponent) getFromTab( null, editorGrid );
		ListConfig listConfig = new ListConfig();
		
		listConfig.setAllowAddRow( false );
		collectionField.setShowSort( false );
		listConfig.setRowsClickable(false);
		listConfig.setShowCheckBox( true );
		listConfig.setShowIcon( false );
		listConfig.setShowIndex( true );
		listConfig.setGroupSummary( false );
		// 27 per row plus 90 for the frame; for example, 4 projects give 4*27+90 = 198.
		listConfig.setHeight( assetProjects.size() * 27 + 90 );
		gridField.setListConfig( listConfig );
		ColumnConfig cc = generateColumnConfig( row );
		
		gridField.setColumnConfig( cc );
		
		redisplay();
				
	}
	
	/**
	 * Creates an AssetChange-Document for each project.
	 * @param estimationDate Date of the estimation.
	 */
	private void fillDocuments(DateTime estimationDate) {
		
		double invoicedAmount;
		double currentAssetAmount;
		double initialAssetAmount;
		double assetInvoicedAmount;
		double contractValueInternal;
		double contractValueExternal;
		double contractValueTravel;
		double assetAmount;
		double costAmountInternal;
		double costAmountExternal;
		double costAmountTravel;
		double allExternalCosts;
		double chargingPreliminary;
		double rebateAmount;
		
		// Rebuilds the list from scratch. Each project gets one estimate-type AssetChange that is
		// only created here and never saved here; saveData later saves just the selected rows.
		assetProjects.clear();
		
		for ( int p=0; p<projects.size(); p++ ) {
					
			// Any failure for a project is logged and that project is left out, so the grid can
			// have fewer rows than projects.
			try {
			
				DocumentLink pl = projects.get( p ).documentLinkValue();
				// Access control is switched off on the link so the project document can be
				// loaded.
				pl.setAccessControl( false );
				Document projectDoc = application.getDocument( pl );
				
				// Newest EstimationDate among the project's earlier estimate records, or null if
				// there are none.
				DateTime lastEstimation = getLastEstimationDate( projectDoc );
				boolean isEffort = projectDoc.stringValue("TypeCommision").equals("Aufwand");
				
				Document assetChange = application.create( "AssetChange" );
				assetChange.setValue( "EstimationDate", estimationDate );
				assetChange.setValue( "PrevEstimationDate", lastEstimation );
				assetChange.setValue( "AssetChangeType", AssetChange.TYPE_ESTIMATE );
				assetChange.setValue( "Project", projectDoc.createDocumentLink() );
				assetChange.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
				assetChange.setValue( "ProjectDescription", projectDoc.getValue( "Description" ) );
				
				assetChange.setValue( "TypeCommision", projectDoc.getValue( "TypeCommision" ) );
				assetChange.setValue( "Active", projectDoc.getValue( "Active" ) );
				
				assetChange.setValue( "Customer", projectDoc.getValue( "Customer" ) );
				
				// Start is null, so invoices and turnover are counted from the beginning up to
				// estimationDate.
				double[] invoiceTemp = sumInvoices(projectDoc,null,estimationDate);
				allExternalCosts = getExternalCosts( projectDoc, null, estimationDate );
				double estimateAmount = sumAssetsEstimates(projectDoc);
				
				invoicedAmount = invoiceTemp[0];
				// The total including InitialAssetAmount is used only for the clamp below. The
				// value without it feeds the formula and the CurrentAssetAmount field.
				currentAssetAmount = sumAssetChanges(projectDoc);
				double currentAssetAmountWithoutInit = sumAssetChangesWithoutInit(projectDoc);
				
				assetAmount = 0;
				
				chargingPreliminary = invoiceTemp[2];
				rebateAmount = invoiceTemp[3];
				
				// For example, invoiced 6000 plus charged preliminary 1000 plus rebate 500 gives
				// 7500.
				assetInvoicedAmount = invoicedAmount + chargingPreliminary + rebateAmount;
				
				initialAssetAmount = 0;
				if (projectDoc.hasValue("InitialAssetAmount") ) {
					initialAssetAmount = projectDoc.doubleValue("InitialAssetAmount");
				}
				
				contractValueInternal = 0;
				if (projectDoc.hasValue("AmountIntEmp") ) {
					// Each contract figure is recalculated before it is read, so the project field
					// is refreshed before the value is copied.
					projectDoc.recalculateFigure("AmountIntEmp", new FigureAgeDefinition( 0 ), false, true, true );
					contractValueInternal = projectDoc.doubleValue("AmountIntEmp");
				}
				
				contractValueExternal = 0;
				if (projectDoc.hasValue("AmountExtEmp") ) {
					projectDoc.recalculateFigure("AmountExtEmp", new FigureAgeDefinition( 0 ), false, true, true );
					contractValueExternal = projectDoc.doubleValue("AmountExtEmp");
				}
				
				contractValueTravel = 0;
				if (projectDoc.hasValue("AmountTravel") ) {
					projectDoc.recalculateFigure("AmountTravel", new FigureAgeDefinition( 0 ), false, true, true );
					contractValueTravel = projectDoc.doubleValue("AmountTravel");
				}

				// For example, turnover 10000 minus 7500 invoiced, minus 500 initial, minus 1200
				// earlier changes gives 800.
				assetAmount = allExternalCosts - assetInvoicedAmount - projectDoc.doubleValue("InitialAssetAmount") - currentAssetAmountWithoutInit;
				
				// A negative change may not reduce the total asset amount below zero.
				if ( assetAmount < 0) {
					// For example, total 100 and proposed -150 give diff -50, so the amount
					// becomes -150-(-50) = -100 and the total ends at 0. When diff is zero or
					// more, the amount is kept.
					double diff = currentAssetAmount + assetAmount;
					if (diff < 0) {
						assetAmount = assetAmount - diff;
					}
				}
				
				// The cost breakdown is stored on the document only and does not enter the asset
				// amount formula.
				double[] costs = getInternalCosts( projectDoc, estimationDate );
				
				costAmountInternal = costs[0];
				costAmountExternal = costs[1];
				costAmountTravel = costs[2];
				
				assetChange.setValue( "TurnoverChargeable", allExternalCosts );
				// Chargeable turnover of the project's previous estimate record, or 0 when there
				// is none.
				assetChange.setValue("TurnoverChargeableOld", getLastChargeTurnover(projectDoc, application));
				assetChange.setValue( "InvoicedAmount", invoicedAmount );
				assetChange.setValue( "ChargingPreliminary", chargingPreliminary );
				assetChange.setValue( "RebateAmount", rebateAmount );
				assetChange.setValue( "AssetInvoicedAmount", assetInvoicedAmount );
				assetChange.setValue( "CurrentAssetAmount", currentAssetAmountWithoutInit );
				assetChange.setValue( "AssetAmount", assetAmount );
				assetChange.setValue( "InitialAssetAmount", initialAssetAmount );
				assetChange.setValue( "ContractValueInternal", contractValueInternal );
				assetChange.setValue( "ContractValueExternal", contractValueExternal );
				assetChange.setValue( "ContractValueTravel", contractValueTravel );
				assetChange.setValue( "CostAmountInternal", costAmountInternal );
				assetChange.setValue( "CostAmountExternal", costAmountExternal );
				assetChange.setValue( "CostAmountTravel", costAmountTravel );	
				
				AccessControlKey aclKey = null; 
				aclKey = new Credential( "AssetChange", 
						new LocalizedString( "Access", "Asset change" ) );
				// The result drives the Enabled property of AssetAmount: "1" when the AssetChange
				// credential is granted, otherwise "0".
				boolean accessGranted = application.getAcl().enabledOrNull( aclKey, true );
				
				if ( accessGranted == true ) {
					assetChange.setProperty("AssetAmount", "Enabled", new Value("1") );
				}
				else {
					assetChange.setProperty("AssetAmount", "Enabled", new Value("0") );
				}

				// Only a link is kept, and the document stays unsaved until saveData.
				assetProjects.add( new Value( assetChange.createDocumentLink() ) );

			} catch ( Exception ex ) {
				application.log( ex );
			}
			
		}
		
	}
	
	public void actionPerformed( ActionEvent e )
			throws Exception {

		String command = e.getActionCommand();
		
		if  ( command.equals( "Close" ) ) {
			// The else branch asks for confirmation, and a yes answer returns as ReallyCloseYes.
			if ( checkUnsavedData() == true ) {
				application.close( this );
			}
			else {
				showDialog( new ViewDialog(
					(byte) 4,
					application.getCaption( "Mail",
						"There is unsaved data. Really close?" ),
					"actionEvent:ReallyClose",
					ViewDialog.yesNoOptions(),
					ViewDialog.yesNoCaptions( application ) ) );
			}
		}
		else if  ( command.equals( "ReallyCloseYes" ) ) {
			application.close( this );
		}
		else if ( command.equals( "Save" ) ) {
			// Save writes nothing itself; it only asks for confirmation. ConfirmExport starts the
			// saving, and CancelExport has no branch in this method.
			String msg = application.getCaption("AssetChange", "You are going to create a booking in SAP. This process can not be undone.");
			String question = application.getCaption("AssetChange", "Create booking in SAP?");
			
			String[] options = null;

			options = new String[ 2 ];
			options[ 0 ] = "actionEvent:ConfirmExport";
			options[ 1 ] = "actionEvent:CancelExport";
			
			showDialog( new ViewDialog (
					(byte) 4,
					msg + "\n\n" + question + "\n\n",
					null,
					options,
					ViewDialog.yesNoCaptions( application ), true ) ); 					
			
		}
		
		else if ( command.equals( "ConfirmExport" ) ) {
			// Saving comes before close, and close happens even if some rows failed and were only
			// logged.
			saveData();
			application.close( this );
		}
	
	}
	
	private void saveData() {

		// The grid collection in the document holds the user's checkbox selection and any
		// AssetAmount edits.
		ValueList list = document.collectionValue( this.editorGrid );
		
		for ( int i=0; i<list.size(); i++ ) {
			if ( list.isSelected(i) )  {
				Document doc = list.get( i ).documentLinkValue().getDocument();
				try {
					DateTime now = application.getLocalTime().now();
					doc.setValue( "CreationDate", now );
					// The clamp is applied again because AssetAmount may have been edited in the
					// grid. It uses the same rule as fillDocuments, against the total including
					// the initial amount.
					Document projectDoc = doc.followLink( "Project", false );
					if ( projectDoc != null ) {
						double currentAssetAmount = AssetChangeDialog.sumAssetChanges( projectDoc );
						double assetAmount = doc.doubleValue( "AssetAmount" );
						if ( assetAmount < 0) {
							double diff = currentAssetAmount + assetAmount;
							if (diff < 0) {
								assetAmount = assetAmount - diff;
								doc.setValue( "AssetAmount", assetAmount );
							}
						}
					}
					// The document is saved before export, so the export module gets the stored
					// record.
					doc.save( true, false );
					if ( application.hasModule("ExportDaedalus") ) {
						ExportDaedalusModule module = (ExportDaedalusModule) Server.getServer().getModule("ExportDaedalus");
						module.exportDocument( doc, false );
					}
					// The project is followed again and its DateChangeAsset is set to the booking
					// time only when the project has that field.
					Document project = doc.followLink("Project", false);
					if (project != null && project.hasValue("DateChangeAsset")) {
						project.setValue("DateChangeAsset", now);
						project.save(true, false);
					}
				} catch ( Exception ex ) {
					// A failing row is logged and the loop goes on. A row can therefore be saved
					// but not exported, or left out while others are written.
					application.log(ex);
				}
			}
		}
		
	}
	
	/**
	 * Always returns true. No editing possible.
	 * 
	 * @return True
	 */
	private boolean checkUnsavedData() {
		boolean allSaved = true;
		
		return allSaved;
	}
	
	public ExtendedActionListener getActionListener() {
		return actionListener;
	}

	public void setActionListener( ExtendedActionListener actionListener ) {
		this.actionListener = actionListener;
	}
	
	/**
	 * Makes one server-side column for each row field except Project. The caption comes from the
	 * field's Caption property, or else from its name. Active uses the project template's visual
	 * format. Only AssetAmount is marked as an amount column, and only it gets an editor built
	 * from its field.
	 */
	private ColumnConfig generateColumnConfig(RowDocument row) {
		SimpleColumnConfig scc = new SimpleColumnConfig( this.application );
		reloadColumnConfiguration(editorGrid);
		for( DocumentField field : row.getFields() ){
			String name = field.getName();
			ValueFormat valueFormat = null;
			boolean isAmountField = false;
			
			if ( !name.equals("Project") ) {
				LocalizedString caption = new LocalizedString( "Document", name);
				
				if ( field.getProperty("Caption") != null && !field.getProperty("Caption").isNull() ) {
					caption = new LocalizedString( "Document", field.getProperty("Caption").stringValue() );
				}	
				
				ValueBasedFormats vbf = null;
	
				if ( name.equals("Active")) {
					DocumentTemplate projectTemplate = application.getTemplate( "Default", "Project" );
					ValueFormatContainer valueFormatContainer = application.getComponentOfType( ValueFormatContainer.class );
					vbf = valueFormatContainer.getVisualFormat( application , projectTemplate, "Active" );
				}
				if ( name.equals("AssetAmount")) {
					isAmountField = true;
				}
				ListColumn column = new ListColumn(
						name,
						caption,
						SortOrder.UNSORTED,
						valueFormat,
						vbf,
						ColumnType.VALUE,
						null,
						isAmountField,
						isAmountField ? EditorType.forField( field ) : null,
						null
				);
				column.setServerSide( true );
	
				scc.add( column );
			}
			
		}
		return scc;
	}
	
	/**
	 * Returns the latest non-null EstimationDate among the project's estimate-type AssetChange
	 * records, or null when there is none.
	 */
	private DateTime getLastEstimationDate( Document project ) {
		DateTime lastEstimation = null;
		
		Query assetChangesQuery = null;
		
		assetChangesQuery = Query.create(false, "AssetChange" );
		assetChangesQuery.add("Project","=",new Value(project.createDocumentLink()) );
		assetChangesQuery.add("AssetChangeType", "=", new Value(AssetChange.TYPE_ESTIMATE));

		CollectionDocument assets = application.performQuery( assetChangesQuery );
		
		for ( int a=0; a<assets.getDocumentCount(); a++ ) {
			Document asset = assets.getDocument( a );
			if (!asset.getValue("EstimationDate").isNull()) {
				DateTime estDate = asset.dateValue( "EstimationDate" );
				if (lastEstimation == null ) {
					lastEstimation = estDate;
				}
				else {
					// Replaces the kept date whenever it is earlier than this record's date, so
					// the maximum survives.
					if ( lastEstimation.compareTo( estDate ) < 0 ) {
						lastEstimation = estDate;
					}
				}
			}
		}		
		
		return lastEstimation;

	}
	
	/**
	 * InitialAssetAmount plus the AssetAmount of every AssetChange of any type linked to the
	 * project. Returns 0 for a null project, and only the initial amount when the AssetChange
	 * template is absent.
	 */
	public static double sumAssetChanges(Document project) {
		
		double sum=0;
		
		if (project != null) {
			
			Application application = project.getApplication();
			
			if (project.hasValue("InitialAssetAmount")) {
				sum += project.doubleValue("InitialAssetAmount");
			}
			
			DocumentTemplate assetChange = application.getTemplate("AssetChange");
			if (assetChange != null) {
				Query assetChangesQuery = null;
				
				assetChangesQuery = Query.create(false, "AssetChange" );
				assetChangesQuery.add("Project","=",new Value(project.createDocumentLink()) );
				
				CollectionDocument assets = application.performQuery( assetChangesQuery );
				
				for ( int a=0; a<assets.getDocumentCount(); a++ ) {
					Document asset = assets.getDocument( a );
					sum += asset.doubleValue( "AssetAmount" );
				}
			}
			

		}
		
		return sum;
	}
	
	/**
	 * Same sum as sumAssetChanges without InitialAssetAmount, so the two differ by exactly that
	 * amount.
	 */
	public static double sumAssetChangesWithoutInit(Document project) {
		
		double sum=0;
		
		if (project != null) {
			
			Application application = project.getApplication();
			
			DocumentTemplate assetChange = application.getTemplate("AssetChange");
			if (assetChange != null) {
				Query assetChangesQuery = null;
				
				assetChangesQuery = Query.create(false, "AssetChange" );
				assetChangesQuery.add("Project","=",new Value(project.createDocumentLink()) );
				
				CollectionDocument assets = application.performQuery( assetChangesQuery );
				
				for ( int a=0; a<assets.getDocumentCount(); a++ ) {
					Document asset = assets.getDocument( a );
					sum += asset.doubleValue( "AssetAmount" );
				}
			}
			

		}
		
		return sum;
	}
	
	/**
	 * True only when the AssetChange template exists and the invoice either lacks SkipExport or
	 * has it false.
	 */
	public static boolean useAssets(Document invoice) {
		boolean useAssets = Server.getServer().getTemplate("AssetChange") != null;
 		if (useAssets) useAssets = !invoice.hasValue("SkipExport") || !invoice.booleanValue("SkipExport");
		return useAssets;
	}
	
	/**
	 * Sums up all invoices of a project. Only invoices with state
	 * "Billed" are summed up.
	 * 
	 * @param project Project document.
	 * @param start Earliest booking date, or null for no lower limit.
	 * @param end Latest booking date.
	 * @return Invoiced amount, cost sum, charged preliminary amount and rebate amount.
	 */
	private double[] sumInvoices(Document project,DateTime start,DateTime end) {
		
		// The starting value is the project's BilledTimeSum2 when that field exists, and billed
		// invoice amounts are added to it.
		double invoiceSum = 0;
		
		if ( project.hasValue("BilledTimeSum2") ) {
			invoiceSum += project.doubleValue("BilledTimeSum2");
		}
		double costSum = 0;
		double chargingPreliminary = 0;
		double rebateAmount = 0;
		
		Document invoice;
		// Billed invoices of the project with BookingDate up to end (and from start when given),
		// excluding the PreliminaryInvoice, PreliminaryMove and Maintenance billing periods.
		Query query = Query.create( false, "InvoiceHeader" );
		query.add("Project", "=", new Value(project.createDocumentLink()));
		if (start != null) query.add( "BookingDate", ">=", new Value(start) );
		query.add( "BookingDate", "<=", new Value(end));
		query.add("InvoiceStatus","=",new Value(InvoiceStatus.BILLED.toString()) );
		query.add("BillingPeriod", "!=",new Value("PreliminaryInvoice") );
		query.add("BillingPeriod", "!=",new Value("PreliminaryMove") );
		query.add("BillingPeriod", "!=",new Value("Maintenance") );
		CollectionDocument invoices = application.performQuery( query );
		for ( int i=0;i<invoices.getDocumentCount(); i++ ) {
			invoice = invoices.getDocument( i );
			invoiceSum += invoice.doubleValue("InvoiceAmount");
			InvoiceHeader invUtil = new InvoiceHeader(invoice);
			CollectionDocument lines = invUtil.getLines();
			for (int l=0; l<lines.getDocumentCount(); l++) {
				Document line = lines.getDocument(l);
				// Lines from cost sources add AmountExternal to costSum. Customer-sourced rebate
				// lines are subtracted, so a rebate line of -200 adds 200 to rebateAmount.
				if (! line.getValue("Source").isNull()) {
					DocumentLink sourceLink = line.documentLinkValue("Source");
					if (sourceLink != null) {
						String type = sourceLink.getType();
						if ( type.equals("Job") 
								|| type.equals("Drive")
								|| type.equals("Receipt")
								|| type.equals("Travel")
								|| type.equals("ItemSheet")
								|| type.equals("ForeignInvoiceLine")) {
							costSum += line.doubleValue("AmountExternal");
						}
						else if ( type.equals("Customer") ) {
							if (line.hasValue("RebatePosition") && line.booleanValue("RebatePosition") ) {
								rebateAmount -= line.doubleValue("AmountExternal");
							}
						}
					}
				}
				else if (line.hasValue("RebatePosition") && line.booleanValue("RebatePosition")
						&& line.doubleValue("AmountExternal") < 0
						&& ! line.booleanValue("ChargingPreliminaryInvoice")) {
					rebateAmount -= line.doubleValue("AmountExternal");
				}
				// Checked for every line whatever its source. Negative amounts turn positive here,
				// so -1000 adds 1000.
				if (line.booleanValue( "ChargingPreliminaryInvoice") ) {
					chargingPreliminary -= line.doubleValue("AmountExternal");
				}
			}
		}

		// Index order that callers rely on: 0 invoiced, 1 cost sum, 2 charged preliminary, 3
		// rebate.
		double[] sums = new double[4];
		sums[0] = invoiceSum;
		sums[1] = costSum;
		sums[2] = chargingPreliminary;
		sums[3] = rebateAmount;		

		return sums;
	}
	
	/**
	 * Returns {internal, external, travel} costs. Internal is the work cost of each job up to end.
	 * External is the AmountInternal of foreign invoice lines on non-cancelled invoices dated up
	 * to end. Travel is the sum of drives, receipts and travels.
	 */
	private double[] getInternalCosts( Document project, DateTime end ) {
		
		double costInternal = 0;
		double costExternal = 0;
		double costTravel = 0;
		
		Project projectUtil = new Project( project );
		
		CollectionDocument allJobs = projectUtil.getJobs( true, false );
		
		ComputationCache computationCache = ComputationCache.getInstance( application );
		
		for ( int j=0; j<allJobs.getDocumentCount(); j++ ) {
			Document job = allJobs.getDocument( j );
			Job jobUtil = new Job( job );
			try {
				costInternal += jobUtil.getWorkCostDouble(true, true, null, end, computationCache, false);
			} catch ( Exception ex ) {
				// Jobs whose work cost cannot be computed are skipped.
			}
		}
		
		Vector<QueryExpression> expressions = new Vector<QueryExpression>();
		
		expressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
		expressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString())));
		expressions.addElement(Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)));
		CollectionDocument foreignInvoiceLines = projectUtil.getActualOfType(true, false, "ForeignInvoiceLine",new Vector(), expressions );
		for ( int f=0; f<foreignInvoiceLines.getDocumentCount(); f++ ) {
			costExternal += foreignInvoiceLines.getDocument(f).doubleValue("AmountInternal");
		}

		// These three lists are fetched without any date bounds, unlike the other two sums.
		CollectionDocument drives = projectUtil.getActualDrives(true, false); 
		CollectionDocument receipts = projectUtil.getActualReceipts(true, false); 
		CollectionDocument travels = projectUtil.getActualTravels(true, false); 
		
		for (int d=0;d<drives.getDocumentCount();d++) {
			costTravel += drives.getDocument(d).doubleValue("Amount");
		}
		for (int r=0;r<receipts.getDocumentCount();r++) {
			costTravel += receipts.getDocument(r).doubleValue("AmountTotal");
		}
		for (int t=0;t<travels.getDocumentCount();t++) {
			costTravel += travels.getDocument(t).doubleValue("Sum");
		}
		double[] costs = new double[3];
		
		costs[0] = costInternal;
		costs[1] = costExternal;
		costs[2] = costTravel;
		
		return costs;
	}
	
	/**
	 * Chargeable turnover between start and end. It adds ActRevenue, the chargeable turnover
	 * figure of each job, the billable travels, receipt, drive and item costs, and the billed
	 * foreign invoice lines marked ToBeBilled. For fixed-price or cost-ceiling projects the result
	 * is capped at getCostCeiling.
	 */
	private double getExternalCosts(Document project,DateTime start,DateTime end) {
		
		double turnover = 0;
		
		FiguresManager figuresManager = application
				.getComponentOfType( FiguresManager.class );
		FigureId figureId = new SimpleFigureId( ProjectileFigureType.TURNOVER,
				ProjectileFigureSource.CHARGEABLE, "Job" );
		FigureAgeDefinition figureAgeDefinition = new FigureAgeDefinition( 0 );
		FigureParam figureParam = null;
		Date startDate = null;
		if (start != null){ startDate = start.getTime(); }
		Date endDate = null;
		if (end != null) { endDate = end.getTime(); }
		
		if ( project.hasValue("ActRevenue") ) {
			turnover += project.doubleValue("ActRevenue");
		}
		
		Project projectUtil = new Project( project );
		
		CollectionDocument jobs = projectUtil.getJobs( true, false );
		
		for ( int j=0; j<jobs.getDocumentCount(); j++ ) {
			Document job = jobs.getDocument( j );
			
			Result figureResult = null;
			figureParam = new BasicParam(
					job,
					FigureRange.DEFAULT,
					TimeInterval.DEFAULT,
					startDate,
					endDate,
					false );
			figureResult = figuresManager.getFigure(
					application.getClientId(),
					figureId,
					figureParam,
					figureAgeDefinition,
					true );
			
			// A job with no figure result or value adds nothing.
			if ( figureResult != null ) {
				if ( figureResult.getValue() != null ) {
					turnover += figureResult.getValue().getValue().doubleValue();
				}
			}
		}
		
		CollectionDocument travels = projectUtil.getActualTravels( true, false, start, end );
		
		double travelCost = 0;
		
		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		Document projectileConfig = projectile.getCustomization( "Projectile" );
		
		boolean ignorePassengerCosts = false;
		
		// Reads the IgnorePassengerCostsBilling setting, which defaults to false when the
		// customization is missing or lacks the field.
		if ( projectileConfig != null ) { 
			
			if ( projectileConfig.hasValue( "IgnorePassengerCostsBilling" ) 
					&& projectileConfig.booleanValue( "IgnorePassengerCostsBilling" ) == true  ) {
				ignorePassengerCosts = true;
			}
		}
		
		boolean billReceiptsIndependently = projectile.getProjectileDefault().getBillReceiptsIndependently();
		
		for ( int i=0; i<travels.getDocumentCount(); i++ ) {
			
			Document travelDoc = travels.getDocument( i );
			
			// Travels with no billing type or BILLING_NONE are skipped. For individual billing, a
			// set BillAmount replaces the computed amount.
			if ( !travelDoc.getValue( "BillingType" ).isNull() && !travelDoc.stringValue( "BillingType").equals( TravelUtils.BILLING_NONE ) ) {
				double tc = Travel.getAmountToBeBilled( 
							application,
							travelDoc,
							null,
							ignorePassengerCosts,
							true, billReceiptsIndependently )[ 0 ];	
				if ( travelDoc.stringValue( "BillingType").equals( TravelUtils.BILLING_INDIVIDUAL ) &&
						travelDoc.hasValue( "BillAmount" ) && !travelDoc.getValue( "BillAmount" ).isNull() ) {
					tc = travelDoc.doubleValue( "BillAmount" );
				}
				travelCost += tc;
			}
			
		}
		
		// Only index 1 of each of these three arrays is added to the turnover.
		double[] receiptCost = projectUtil.getActualReceiptCost( start, end, true );
		double[] driveCost = projectUtil.getActualDriveCost( start, end, true );
		double[] itemCost = projectUtil.getActualItemCost( start, end, true );
		double foreignInvoiceCost = 0;
		
		Vector queryExpressions = new Vector();
		queryExpressions.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
		queryExpressions.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
		if (start != null) queryExpressions.add( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( start ) ) );
		queryExpressions.add( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) );
		queryExpressions.add( Query.exp( "ToBeBilled", "=", new Value( true ) ) );

		CollectionDocument forIvLines = projectUtil.getActualOfType( 
				true,
				false, "ForeignInvoiceLine", null, queryExpressions );		
		for ( int t=0; t<forIvLines.getDocumentCount(); t++ ) {
			Document forInvLine = forIvLines.getDocument( t );
			double fc = forInvLine.doubleValue("AmountInternal");
			
			// A set BillAmount overrides the line's AmountInternal.
			if ( forInvLine.hasValue( "BillAmount" ) && !forInvLine.getValue( "BillAmount" ).isNull() ) {
				fc = forInvLine.doubleValue( "BillAmount" );
			}
			
			foreignInvoiceCost += fc;
		}
		
		turnover += receiptCost[1] + driveCost[1] + travelCost + itemCost[1] + foreignInvoiceCost;

		boolean costCeiling = false;
		String typeCommission = "";
		String typeCommissionEffort = "";
		
		if (!project.getValue("TypeCommision").isNull()) {
			typeCommission = project.stringValue("TypeCommision");
		}
		if ( project.hasValue("TypeCommissionEffort") && !project.getValue("TypeCommissionEffort").isNull()) {
			typeCommissionEffort = project.stringValue("TypeCommissionEffort");
		}
		
		if (typeCommission.equals("Festpreis")) { // Fixed price
			costCeiling = true; 
		}
		if (typeCommissionEffort.equals("Kostendach")) { // Cost ceiling
			costCeiling = true;
		}

		// For example, turnover 12000 with a ceiling of 10000 becomes 10000. A ceiling of 0 turns
		// any positive turnover into 0.
		if (costCeiling) {
			
			double maxCost = getCostCeiling( application, project );
			
			if (turnover > maxCost) {
				turnover = maxCost;
			}
		}
		return turnover;
	}
	
	/**
	 * Uses the first BookingDateLimit valid up to now, sorted on ValidDate, or returns null when
	 * none exists.
	 */
	public static DateTime getCurrentBookingDate( Application application ) {
		
		DateTime bookingDate = null;
		
		Query q = Query.create(false,"BookingDateLimit");
		q.add(Query.exp("ValidDate", "<=", new Value(new DateTime())));
		q.sort("ValidDate", false);
		CollectionDocument bookings = application.perform(q);
		if (bookings.getDocumentCount() > 0) {
			bookingDate = bookings.get(0).dateValue("BookingDate");
			// Last day of the month following the booking date's month.
			bookingDate.set( Calendar.DAY_OF_MONTH, 1 );
			bookingDate.add( Calendar.MONTH, 2);
			bookingDate.add( Calendar.DAY_OF_MONTH, -1 );
		}
		return bookingDate;
	}
	
	/**
	 * AssetChange turnover of the first estimate record sorted on EstimationDate, or 0 when the
	 * project has none.
	 */
	public static double getLastChargeTurnover( Document project, Application application) {
		double lastTurnover = 0;
		
		Query assetChangesQuery = null;
		
		assetChangesQuery = Query.create(false, "AssetChange" );
		assetChangesQuery.add("Project","=",new Value(project.createDocumentLink()) );
		assetChangesQuery.add("AssetChangeType", "=", new Value(AssetChange.TYPE_ESTIMATE));
		assetChangesQuery.sort("EstimationDate", false);

		CollectionDocument assets = application.performQuery( assetChangesQuery );
		
		if (assets.getDocumentCount() > 0) {
			Document asset = assets.getDocument( 0 );
			lastTurnover = asset.doubleValue( "TurnoverChargeable" );
		}
		
		return lastTurnover;
	}
	
	/**
	 * Sums AssetAmount over estimate-type AssetChange records only, unlike sumAssetChanges, which
	 * takes every type.
	 */
	private double sumAssetsEstimates( Document project ) {

		double amount = 0;
		
		Query assetChangesQuery = null;
		
		assetChangesQuery = Query.create(false,"AssetChange" );
		assetChangesQuery.add("Project","=",new Value(project.createDocumentLink()) );
		assetChangesQuery.add("AssetChangeType","=",new Value(AssetChange.TYPE_ESTIMATE) );
		
		CollectionDocument assets = application.performQuery( assetChangesQuery );
		
		for ( int a=0; a<assets.getDocumentCount(); a++ ) {
			Document asset = assets.getDocument( a );
			amount += asset.doubleValue( "AssetAmount" );
		}
		
		return amount;
	}
	
	/**
	 * Uses the recalculated OrderValueSum, and falls back to PotConfValue when that is 0 or
	 * absent. Returns 0 when neither field gives a value.
	 */
	public static double getCostCeiling( Application application, Document project )  {
		double maxCost = 0;
		
		if (project.hasValue("OrderValueSum")) {
			project.recalculateFigure("OrderValueSum", new FigureAgeDefinition( 0 ), false, true, true );
			maxCost = project.doubleValue("OrderValueSum");
		}
		if ( maxCost == 0 && project.hasValue("PotConfValue")) {
			maxCost = project.doubleValue("PotConfValue");
		}
		

		return maxCost;
	}
	
}
