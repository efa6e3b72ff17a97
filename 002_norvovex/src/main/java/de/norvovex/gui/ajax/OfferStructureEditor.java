/*
 * Binds the grouping editor to offer types and builds a configurable grid from the field lists of
 * OfferStructureEditorConfig. getColumnConfig walks the header, block, grouping position and line
 * templates in that order. It merges fields of the same name into one Column that records, per
 * document type, whether the field is visible and editable, as decided by the private isVisible
 * and isEditable rules. addEditor then attaches a combo, text or number editor to columns editable
 * in some type, but only while the config reports the header as saveable. Row-level edits use the
 * same per-type rules through the isEditable override.
 */
package de.norvovex.gui.ajax;

import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.modules.groupingPositions.OfferStructureEditorConfig;
import de.norvovex.pmkernel.DocumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OfferStructureEditor extends GroupingStructureEditor {
	
	
	
	public static String PLUGIN_NAME = "ose";

	/**
	 * Field order and the visible subset, both read from OfferStructureEditorConfig at
	 * construction.
	 */
	private List<String> fields;
	private List<String> visibles;
	
	private String[] editableNames = new String[] {
		"Description",
		"HoursManual",
		"Hours",
		"VA",
		"Placeholder",
		"Margin",
		"TradeDiscount",
		"SurchargeInternalCost",
		"DayRate",
		"HourlyPrice",
		"CareDayRate",
		"CostOnceOne",
		"CostYearOne",
		"CostMonthOne",
		"EffortYearOne",
		"TermContract4",
		"CycleMaintenancePayments"
	};
	
	
	/**
	 * Fields that may ever be edited; the private isEditable further limits each to certain
	 * document types.
	 */
	private List<String> editables = Arrays.asList(editableNames);
	
	public OfferStructureEditor(
			Application application, 
			Long jsonid, 
			DocumentLink link
		) {
		
			super(
				application, 
				jsonid, 
				link,
				"OfferHeader",
				"OfferLine",
				DocumentType.OFFER_BLOCK,
				DocumentType.OFFER_GROUPING_POSITION,
				"Offer"
			);
				
			fields = OfferStructureEditorConfig.getFields();
			visibles = OfferStructureEditorConfig.getVisibleFields();
		
		}
		
		public static void register() {
			
			ExtPlugins.registerBackend(
				PLUGIN_NAME, 
				OfferStructureEditor.class.getCanonicalName()
			);
			
		}
			
		
		@Override
		protected String getUserPrefName() {
			
			return "projectile." + PLUGIN_NAME + ".configuration";
			
		}
		
		@Override
		public boolean isSaveable() {
			// Saving, and with it every column editor, depends on the config's check of the edited
			// header.
			return OfferStructureEditorConfig.isEnabled(
				document
			);
		}

		
		
		@Override
		public JSONArray getColumnConfig() throws JSONException {
			
			JSONArray jArray = new JSONArray();
			
			String docs[] = new String[] {
					"OfferHeader",
					DocumentType.OFFER_BLOCK,
					DocumentType.OFFER_GROUPING_POSITION,
					"OfferLine"
			};
			
			Map<String,Column> columns = new LinkedHashMap<String,Column>();
									
			DocumentTemplate template = application.getTemplate(
					"OfferHeader"
			);
			
			DocumentField field = template.getField(
					"PositionNumber"
			);
			
			// PositionNumber is visible but never editable and is registered for the header type
			// only.
			columns.put(
					"PositionNumber",
					new Column(field, "OfferHeader", true, false)
			);
			
			template = application.getTemplate("OfferLine");
			field = template.getField("Description");
			// The Description column takes its caption from the OfferLine field and starts visible
			// and editable in all four types; later addTemplate calls in the loop replace a type's
			// flags with the computed ones.
			Column column = new Column(field, "OfferHeader", true, true);
			
			column.addTemplate(DocumentType.OFFER_BLOCK, true, true);
			column.addTemplate(DocumentType.OFFER_GROUPING_POSITION, true, true);
			column.addTemplate("OfferLine", true, true);
			
			columns.put(
					"Description", 
					column
			);
			
			for(String doc : docs) {

				template = application.getTemplate(doc);
				
				// A null template is skipped; only fields named in the config list become columns.
				for(int i = 0; template != null && i < template.size(); i++) {
					
					field = template.getField(i);
										
					if(fields.contains(field.getName())) {
						
						column = columns.get(field.getName());
												
						boolean visible = isVisible(field.getName(), doc);
						boolean editable = isEditable(field.getName(), doc);
						
						// When no column exists yet for the field name, this template's field
						// defines it; later templates only add their flags.
						if(column == null) {
							column = new Column(field, doc, visible, editable);
							columns.put(
									field.getName(),
									column
							);
						} else {
							column.addTemplate(doc, visible, editable);
						}
					}
				}
			}
			
			boolean savable = isSaveable();
			
			for(Column col : columns.values()) {
				
				JSONObject jObject = new JSONObject();
				jObject.put("dataIndex", col.getName());
				// A column is hidden only when no document type marks it visible.
				jObject.put("hidden", !col.isVisible());
				jObject.put("header", col.field.getCaption().toString(application));
				
				addEditor(jObject, col, savable);
				
				jArray.put(jObject);
			}
			
			return jArray;
		}
		
		private boolean isVisible(
				String field,
				String template
		) {
			// Fields outside the visible list are hidden everywhere. Within it, PositionNumber and
			// Description are always visible, HoursManual and HoursPT everywhere but lines, VA
			// everywhere but the header, and Placeholder only in blocks; for example VA on
			// OfferHeader gives false.
			if(visibles.contains(field)) {				
				boolean visible = (
						
						field.equals(
								"PositionNumber"
						)
										
						||	field.equals(
								"Description"
						)
						
						||	(!template.equals(
								"OfferLine") 
							&&
								(	field.equals(
										"HoursManual"
									)
								||	field.equals(
										"HoursPT"
									)
								))
										
						|| 	(!template.equals(
								"OfferHeader")
							&& 
								field.equals(
									"VA")
						)
										
						||	(template.equals(
								DocumentType.OFFER_BLOCK)
							&& 
								field.equals(
									"Placeholder")
						)
						
					);
				return visible;
			} else {
				return false;
			}
		}
		
		@Override
		protected boolean isEditable(
			Document document, 
			String field
		) {		
			if(!document.hasValue(field))
				return false;
			
			// A document needs the field, and then the per-type rule below decides.
			return isEditable(field, document.getType());
		}
		
		@Override
		protected boolean expand(String documentType) {
			// Every type but grouping positions is shown expanded.
			return !documentType.equals(
				DocumentType.OFFER_GROUPING_POSITION
			);
		}

		@Override
		protected String getDocumentFieldName(
			Document document, 
			String field
		) {
			// In a header row the Description column reads Title when the header has that field.
			if(
				document.getType().equals(
					"OfferHeader"
				) && 
				field.equals(
					"Description"
				) &&
				document.hasValue(
					"Title"	
				)
			) {
				return "Title";
			} else {
				return field;
			}		
		}
		
		@Override
		protected List<String> getFieldNames() {
			
			return fields;
			
		}
		
		private boolean isEditable(
			String field, 
			String template
		) {
			// Description is editable in every type; HoursManual only in grouping positions, Hours
			// only in lines, VA outside the header and Placeholder only in blocks. Margin,
			// TradeDiscount, SurchargeInternalCost, DayRate and CareDayRate are editable in header
			// and lines, while HourlyPrice and the cost, effort, term and cycle fields are
			// editable in lines only. For example DayRate on a block gives false.
			if(editables.contains(field)) {
				boolean editable = (
						
					field.equals(
						"Description"
					)
					
				||	(field.equals(
						"HoursManual"
					) && 
						template.equals(
						DocumentType.OFFER_GROUPING_POSITION))
					
				||	(field.equals(
						"Hours"
					) && 
						template.equals(
						"OfferLine"))
					
				|| 	(field.equals(
						"VA") &&
						!template.equals(
								"OfferHeader")
					)
					
				||	(field.equals(
						"Placeholder")
					&&
						template.equals(
							DocumentType.OFFER_BLOCK)
					)
			
				|| (
					(
					template.equals(
					"OfferHeader")
						&& 
					(
					field.equals(
						"Margin")
					||	field.equals(
						"TradeDiscount")							
					|| 	field.equals(
						"SurchargeInternalCost")
					||	field.equals(
						"DayRate")
					||	field.equals(
						"CareDayRate")
					
					))
				|| (
					template.equals(
					"OfferLine")
						&&
					((
					field.equals(
						"Margin")
					||	field.equals(
						"TradeDiscount")							
					||	field.equals(
						"SurchargeInternalCost")
					|| 	field.equals(
						"DayRate")
					||	field.equals(
						"HourlyPrice")
					|| 	field.equals(
						"CareDayRate")
					||	field.equals(
						"CostOnceOne")
					||	field.equals(
						"CostYearOne")
					|| 	field.equals(
						"CostMonthOne")
					||	field.equals(
						"EffortYearOne")
					||	field.equals(
						"TermContract4")
					||	field.equals(
						"CycleMaintenancePayments")
					
					))))
				);
				
				return editable;
			} else {
				return false;
			}		
		}
		
		private void addEditor(
			JSONObject jObject, 
			Column column,
			boolean savable
		) throws JSONException {					
			// No editor is added unless some type allows editing and the editor is saveable; field
			// types other than a value selection, 0 or 2 get none.
			if(column.isEditable() && savable) {
				if(column.field.hasValueSelection()) {
					JSONObject jEditor = new JSONObject();
					
					jObject.put("editor", jEditor);
					// Lists the document types whose rows may edit this column.
					jObject.put("editableTypes", new JSONArray(
							column.getEditables())
					);
					
					// The combo shows localized captions under key "v" and stores the raw value
					// under key "k", with forceSelection limiting input to the listed options.
					jEditor.put("xtype", "combo");
					jEditor.put("displayField", "v");
					jEditor.put("valueField", "k");
					jEditor.put("triggerAction", "all");
					jEditor.put("forceSelection", true);
					jEditor.put("mode", "local");
					
					JSONObject jStore = new JSONObject();
					jEditor.put("store", jStore);
					
					jStore.put("xtype", "arraystore");
					jStore.put("fields", new JSONArray(
							"['k','v']"));
					
					ValueList options = column.field.getAvailableValues(application);
										
					JSONArray jData = new JSONArray();
					// Each option becomes a value string and localized caption pair for the local
					// array store.
					for(Value entry : options) {
						String caption = column.field.formatAndLocalize(
								application, entry);
						
						JSONArray jEntry = new JSONArray();
						jEntry.put(entry.stringValue());
						jEntry.put(caption);
						jData.put(jEntry);
					}
					jStore.put("data", jData);
					
				} else if(column.getType() == 0) {
					// text field type
					JSONObject jEditor = new JSONObject();
					
					jObject.put("editor", jEditor);
					jObject.put("editableTypes", new JSONArray(
								column.getEditables()
					));
					
					jEditor.put("xtype", "textfield");
					// Required fields may not be left blank.
					jEditor.put("allowBlank", !column.field.isRequired());
				} else if(column.getType() == 2) {
					// number field type
					JSONObject jEditor = new JSONObject();
					
					jObject.put("editor", jEditor);
					jObject.put("editableTypes", new JSONArray(
								column.getEditables()
					));
					
					jEditor.put("xtype", "numberfield");
					jEditor.put("allowBlank", !column.field.isRequired());
				}				
			}
		}
		
		/**
		 * One grid column: a field plus, per document type, a pair of flags with visible at index
		 * 0 and editable at index 1.
		 */
		private class Column {
		
			DocumentField field;
			Map<String,Boolean[]> templates;
			
			public Column(DocumentField field, String template, boolean visible, boolean editable) {
				this.templates = new HashMap<String,Boolean[]>();
				
				this.field = field;
				
				templates.put(template, new Boolean[] {visible,editable});
			}
			
			public void addTemplate(String template, boolean visible, boolean editable) {
				// Adding the same type again replaces its flags.
				templates.put(template, new Boolean[] {visible,editable});
			}
			
			public String getName() {
				return field.getName();
			}
			
			public byte getType() {
				return field.getType();
			}
			
			public boolean isVisible() {
				// True if any type marks the column visible; isEditable below does the same for
				// the editable flag.
				for(Boolean[] flags : templates.values()) {
					if(flags[0])
						return true;
				}
				return false;
			}
			
			public boolean isEditable() {
				for(Boolean[] flags : templates.values()) {
					if(flags[1])
						return true;
				}
				return false;
			}
			
			@SuppressWarnings( "unused" )
			public List<String> getVisibles() {
				List<String> visibles = new ArrayList<String>();
				for(Map.Entry<String,Boolean[]> template : templates.entrySet()) {
					if(template.getValue()[0])
						visibles.add(template.getKey());
				}
				return visibles;
			}
			
			public List<String> getEditables() {
				List<String> editables = new ArrayList<String>();
				for(Map.Entry<String,Boolean[]> template : templates.entrySet()) {
					if(template.getValue()[1])
						editables.add(template.getKey());
				}
				return editables;
			}
			
			@Override
			public String toString()
			{
				return field.getName();
			}
		}

		@Override
		protected String getColor(Document document) {
			// Row color comes from the config for each document.
			return OfferStructureEditorConfig.getColor(
				document, 
				application
			);
		}
	
}
