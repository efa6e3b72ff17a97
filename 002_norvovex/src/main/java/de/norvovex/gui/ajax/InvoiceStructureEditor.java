/*
 * Binds the grouping editor to invoice types: headers, lines, invoice blocks and grouping
 * positions, with the "Invoice" field as the header link. It registers itself as an ExtPlugins
 * backend under "ise", builds grid columns for position number, description, hours and unit price,
 * and lets only the description be edited.
 */
package de.norvovex.gui.ajax;

import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.DocumentType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvoiceStructureEditor extends GroupingStructureEditor {
	
	public static String PLUGIN_NAME = "ise";

	
	
	public InvoiceStructureEditor(
		Application application, 
		Long jsonid, 
		DocumentLink link
	) {
	
		
		super(
			application, 
			jsonid, 
			link,
			"InvoiceHeader",
			"InvoiceLine",
			DocumentType.INVOICE_BLOCK,
			DocumentType.INVOICE_GROUPING_POSITION,
			"Invoice"
		);
	
	}
	
	
	
	public static void register() {
		
		// Maps the plugin name to this class's canonical name so the backend can be looked up by
		// "ise".
		ExtPlugins.registerBackend(
			PLUGIN_NAME, 
			InvoiceStructureEditor.class.getCanonicalName()
		);
		
	}
	
	
	
	@Override
	protected String getUserPrefName() {
		
		// Gives "projectile.ise.configuration".
		return "projectile." + PLUGIN_NAME + ".configuration";
		
	}

	
	
	@Override
	public JSONArray getColumnConfig() throws JSONException {
		
		JSONArray jArray = new JSONArray();
		
		// A LinkedHashMap keeps insertion order, which becomes the column order: PositionNumber
		// from the header template first, then the line fields.
		Map<String,SimpleCompoundKey> columns = new LinkedHashMap<String,SimpleCompoundKey>();
		
		DocumentTemplate template = application.getTemplate("InvoiceHeader");
		DocumentField field = template.getField("PositionNumber");
		columns.put(
			"PositionNumber",
			new SimpleCompoundKey(template, field)
		);
		template = application.getTemplate("InvoiceLine");
		
		String[] columnFields = new String[]{
			"Description",
			"Hours",
			"UnitPrice"
			};
		
		for(int i = 0; i < columnFields.length; i++) {
			String columnField = columnFields[i];
			
			// Line fields missing from the InvoiceLine template are skipped and get no column.
			if(template.hasValue(columnField)) {
				field = template.getField(columnField);
				columns.put(
					columnField, new SimpleCompoundKey(template, field)
				);
			}
		}
		
		for(SimpleCompoundKey value : columns.values()) {
			// The compound key holds the template at index 0 and the field at index 1, as put in
			// above.
			template = (DocumentTemplate)value.get(0);
			field = (DocumentField)value.get(1);
						
			JSONObject jObject = new JSONObject();
			jObject.put("dataIndex", field.getName());
			jObject.put("hidden", false);
			jObject.put("header", field.getCaption().toString(application));
			
			getFieldConfig(jObject, template, field);
			
			jArray.put(jObject);
		}
		
		return jArray;
	}
	
	protected void getFieldConfig(
		JSONObject jObject, 
		DocumentTemplate template, 
		DocumentField field
	) throws JSONException {
		// Only the Description column gets an editor: a non-blank text field, editable in block,
		// grouping position and line rows.
		if(field.getName().equals("Description")) {
			JSONObject jEditor = new JSONObject();
			jObject.put("hidden", false);
			jObject.put("editor", jEditor);
			jObject.put("editableTypes", new JSONArray(
				"['"+ blockType + "','" + groupingPositionType + "','" + lineType + "']"));
			
			jEditor.put("xtype", "textfield");
			jEditor.put("allowBlank", false);
		}
		
	}

	
	
	@Override
	protected List<String> getFieldNames() {
		
		String[] fieldNames = new String[]{
			"PositionNumber",
			"Description",
			"Hours",
			"UnitPrice"
		};
		
		return Arrays.asList(fieldNames);
		
	}

	
	
	@Override
	protected boolean isEditable(
		Document document, 
		String field
	) {		
		// A document without the field is never editable.
		if(!document.hasValue(field))
			return false;
		
		return field.equals(
			"Description"
		);
	}
	
	@Override
	protected String getColor(Document document) {
		return null;
	}
}
