/*
 * Shows a read-only tree of services, products and product components by overriding the hooks of
 * DocumentStructureEditor. prepareFetch reads a reference date from the request payload.
 * prepareDocument then swaps each number entry for its linked component, uses a service's
 * description as its name, and addCosts copies in the cost sums valid on that date.
 * getColumnConfig and getFieldNames list the same thirteen fields, and every column starts hidden.
 * The edit hooks do nothing, isSaveable returns false, and no create menu or drag-and-drop config
 * is offered.
 */
package de.norvovex.gui.ajax;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.util.ServiceCostUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProductStructureViewer extends DocumentStructureEditor {

	public static String PLUGIN_NAME = "psv";
	
	private Date referenceDate;
	
	public static void register() {
		
		// Registers this class's canonical name under PLUGIN_NAME, so the backend can be found by
		// that key.
		ExtPlugins.registerBackend( 
				PLUGIN_NAME,
				de.norvovex.gui.ajax.ProductStructureViewer.class.getCanonicalName() );
		
	}
	
	
	public ProductStructureViewer( 
			Application application, 
			Long jsonid, 
			DocumentLink link ) {
		
		super( application, jsonid, link );
		
		setFolder( "dse" );
	
	}

	
	@Override
	protected void prepareFetch() {
		
		// With no payload, referenceDate keeps its value from the previous fetch. A missing
		// "custom" object, a missing "ReferenceDate" key or an unparsable date all reset it to
		// null, so addCosts then falls back to the current day.
		if ( requestPayload != null ) {
			
			try {
				
				JSONObject data = new JSONObject( requestPayload );
				
				data = data.getJSONObject( "custom" );
			
				String date = data.getString( "ReferenceDate" );
				
				referenceDate = dateFormatter.parse( date );
				
			}
			catch ( Exception e ) {
				
				referenceDate = null;
				
			}
			
		}
		
	}
	
	
	@Override
	protected String getUserPrefName() {
		
		return "projectile.psv.configuration";
		
	}
	
	
	@Override
	public String getIconCss() {
		
		return createIconCss( 
				"Service", 
				"Product",
				"ProductComponent" );
		
	}


	@Override
	public boolean isSaveable() {
		
		// Combined with the empty clearCollection, moveDocument and deleteDocument overrides, this
		// keeps the tree view-only.
		return false;
		
	}


	@Override
	protected Map<String, List<String>> createTypeConfig() {
		
		// Only the "Service" and "Product" types get field lists here; every other type has no
		// entry.
		HashMap<String, List<String>> config = new HashMap<>();

		//Service-Kind
		List<String> fields = new Vector<>();
		fields.add( "SubServices" );
		fields.add( "Products" );
		config.put( "Service", fields );
		
		//Product-Kind
		List<String> productFields = new Vector<>();
		productFields.add( "SubProducts" );
		productFields.add( "ProductComponents" );
		config.put( "Product", productFields );
		
		return config;
		
	}
	

	@Override
	protected boolean includeField( DocumentField field ) {
		
		// A field is included only if it is both required and visible; failing either test
		// excludes it.
		return field.isRequired() && field.isVisible();
		
	}
	

	@Override
	protected void setDefaults( Document document ) {
		
		//empty
		
	}

	
	@Override
	protected JSONArray getColumnConfig() throws JSONException {
		
		JSONArray jArray = new JSONArray();

		DocumentTemplate tplProduct = application.getTemplate( "Product" );
		DocumentTemplate tplNumber = application.getTemplate( "NumberProduct" );
		DocumentTemplate tplCost = application.getTemplate( "ServiceCost" );
		
		// LinkedHashMap keeps insertion order, so columns appear in the order listed. "Amount" is
		// looked up in the NumberProduct template, and the cost sums in ServiceCost.
		Map<String, DocumentTemplate> fields = new LinkedHashMap<>();

		fields.put( "Name", tplProduct );
		fields.put( "Category", tplProduct );
		fields.put( "Status", tplProduct );
		fields.put( "Version", tplProduct );
		fields.put( "Amount", tplNumber );
		fields.put( "OneTimeCostsHSum", tplCost );
		fields.put( "OneTimeCostsSSum", tplCost );
		fields.put( "YearMaintCostsSum", tplCost );
		fields.put( "MonthMaintCostsSum", tplCost );
		fields.put( "OneTimeSetupExpSum", tplCost );
		fields.put( "YearlyExpSum", tplCost );
		fields.put( "OneTimeOtherCostsSum", tplCost );
		fields.put( "YearOtherCostsSum", tplCost );
		
		
		Map<String, SimpleCompoundKey> columns = 
				new LinkedHashMap<>();
		
		for ( String name : fields.keySet() ) {
			
			DocumentTemplate tpl = fields.get( name );
			DocumentField field = tpl.getField( name );
			addFieldToColumn( columns, tpl, field );
			
		}
		
		for ( SimpleCompoundKey value : columns.values() ) {
			
			// Element 1 of each compound key is cast to DocumentField; its name becomes the
			// dataIndex and its caption the header.
			DocumentField field = 
					(DocumentField)value.get( 1 );
			
			JSONObject jObject = new JSONObject();
			
			jObject.put( "dataIndex", field.getName() );
			
			jObject.put( "hidden", true );
			
			jObject.put( "header", 
					field.getCaption().toString( application ) );
			
			jArray.put( jObject );
			
		}

		return jArray;
		
	}
	
	
	@Override
	protected List<String> getFieldNames() {
		
		// These names match the keys used in getColumnConfig, in the same order, so every column
		// has a matching field.
		String[] fieldNames = {
				"Name", 
				"Category", 
				"Status", 
				"Version", 
				"Amount", 
				"OneTimeCostsHSum", 
				"OneTimeCostsSSum", 
				"YearMaintCostsSum", 
				"MonthMaintCostsSum", 
				"OneTimeSetupExpSum", 
				"YearlyExpSum", 
				"OneTimeOtherCostsSum", 
				"YearOtherCostsSum" };
		
		return Arrays.asList( fieldNames );
		
	}

	
	@Override
	protected void clearCollection( Document parent ) {
		
		//empty
		
	}

	@Override
	protected void moveDocument( Document document, Document parent ) {
		
		//empty
		
	}

	@Override
	protected void deleteDocument( Document document, Document parent ) {
		
		//empty
		
	}

	
	@Override
	protected Document prepareDocument( Document document ) {
		
		Document prepared = new Document( document, true, false );
		
		String type = document.getType();
		
		// Example: for a "NumberProduct" document, the displayed node becomes the document its
		// "Component" link points to, with the number's Amount set on it. If followLink throws,
		// the error is logged and the copy made above is kept.
		if ( type.startsWith( "Number" ) ) {
			
			try {
				
				Document component = document.followLink( "Component" );
				
				component.set( 
						"Amount", 
						document.getValue( "Amount" ) );
				
				prepared = component;
				
			}
			catch ( BsmException e ) {
				
				application.log( e );
				
			}
			
		}
		
		if ( J.equal( prepared.getType(), "Service" ) ) {
			
			prepared.set( "Name",  prepared.getValue( "Description" ) );
			
		}

		// Costs are added to whichever document is returned, including a substituted component.
		addCosts( prepared );
		
		return prepared;
		
	}
	
	
	private void addCosts( Document document ) {
		
		// With no reference date the current time is used; setMidnight then normalises either
		// value to the start of that day.
		DateTime date = referenceDate == null ?
				new DateTime() : new DateTime( referenceDate );
				
		date.setMidnight( true );
		
		Document cost = 
				ServiceCostUtils.getActualCost( 
						document, 
						date );
		
		// If no cost is found for that day, the eight cost fields are left untouched.
		if ( cost != null ) {
			
			String[] costFields = {
					"OneTimeCostsHSum",
					"OneTimeCostsSSum",
					"YearMaintCostsSum",
					"MonthMaintCostsSum",
					"OneTimeSetupExpSum",
					"YearlyExpSum",
					"OneTimeOtherCostsSum",
					"YearOtherCostsSum" };
			
			for ( String name : costFields ) {
				
				document.set( name, cost.getValue( name ) );
				
			}
			
		}
		
	}
	

	@Override
	protected String getColor( Document document ) {

		return null;
		
	}

	
	@Override
	public String getCustomTbar() throws JSONException {
		
		String tbar = "['-',{xtype: 'datefieldplus'";
		
		// Formats with the same dateFormatter that prepareFetch parses with, so the field's value
		// can round-trip. It falls back to application.now() when no reference date is set.
		tbar += ",value: '" + 
				dateFormatter.format( 
						(Date)J.onNull( 
								referenceDate, 
								application.now().getTime() ) ) + "'";

		// The render listener binds the date field to the tree's 'ReferenceDate' state, which is
		// the key prepareFetch reads.
		tbar += ",listeners: {render: function( me ) {this.tree.bindState( 'ReferenceDate', me );}, scope: this}}]";
		
		return tbar;
		
	}
	
	
	@Override
	public JSONObject getDDConfig() {
		
		return null;
		
	}


	@Override
	public JSONArray getCreateableTypes() {
		
		//no create menu
		return null;
		
	}
	
}
