/*
 * Lets the user book stock movements for the positions of a source document. Each qualifying
 * position gets a row with its quantity, its item and a batch to choose, and confirming creates
 * one ChangeInStock per row. The constructor fetches the affected positions and builds the form
 * through install only when there are any. show then either displays the form or skips straight to
 * the callback. getBatches supplies each row's batch choices, filtered by stock and capacity, and
 * the include flag set at construction decides throughout whether stock is booked in or out.
 */
package de.norvovex.modules.warehouseManagement.createChangeInStock;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Log;

import de.norvovex.modules.warehouseManagement.WarehouseManagementUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Set;

public class CreateChangeInStockView extends BasicView implements ExtendedActionListener {

	/**
	 * True books stock in and sets the position's ChangeInStock link; false books it out and sets
	 * ChangeInStockCancel. The flag also flips quantity signs and changes how batches are offered.
	 */
	private boolean include = true;
	private Document origin = null;
	private ValueList positions = null;
	/**
	 * Name of the view action fired on the reopened source document; it keeps this default unless
	 * the constructor receives a non-blank value.
	 */
	private String callbackAction = "includeAfterCISCreation";

	/**
	 * The form is built only when getAffectedPositions returns a non-empty list, otherwise the
	 * view stays empty. The action listener is set in either case, so Confirm and Close reach
	 * actionPerformed.
	 */
	public CreateChangeInStockView(Application application, Document origin, String callbackAction, boolean include) throws Exception {
		super(application);

		getDocument(true);
		// Assigned before install runs, because the row filter and getBatches read this field
		// rather than the argument.
		this.include = include;
		this.origin = origin;
		this.positions = WarehouseManagementUtils.getAffectedPositions(origin, include);

		if (callbackAction != null && callbackAction.trim().length() > 0) {
			this.callbackAction = callbackAction;
		}

		if (positions != null && positions.size() > 0) {
			install(origin);
		}

		setActionListener(this);
	}

	/**
	 * Call after construction. With no positions nothing is displayed, and the source document is
	 * saved, reopened and given the callback at once.
	 */
	public void show() throws Exception {
		if (positions != null && positions.size() > 0) {
			application.show(this);
		} else {
			// No positions to book: run the callback directly
			executeCallbackAction(origin);
		}
	}

	/**
	 * Lays out a grid in the PositionList area: row 0 holds headers, data rows start at row 2, and
	 * every second column is a blank spacer, so a row spans columns 0 to 8. Each shown row n gets
	 * fields Position_n, Description_n, NumberItem_n, Item_n and Batch_n. Count records how many
	 * rows exist, and actionPerformed uses it to walk them.
	 */
	private void install(Document origin) throws Exception {
		RapidView rapidView = null;
		try {
			rapidView = new RapidView(application, this, "CreateChangeInStock.rav");
		} catch (IOException ex) {
			application.log(ex);
			// Without the layout file the view cannot work, so the IOException is logged and
			// rethrown as an unchecked exception.
			throw new RuntimeException("Cannot load rav file: CreateChangeInStock.rav. Reason: " + ex.getMessage());
		}
		rapidView.install(this);

		// The source link is stored on the form so that actionPerformed can reload the origin
		// after confirming.
		document.addValue("SourceDocument", (byte) 8, false);
		document.setValue("SourceDocument", new Value(origin.createDocumentLink()));

		setCaption(application.getCaption("WarehouseManagement", "Creates changes in stocks"));

		// Starts true so the first data row flips it to false and gets Shaded1; later rows
		// alternate Shaded2, Shaded1 and so on.
		boolean colored = true;
		int r = 2;
		int bgColor;
		int listHeaderColor = application.getSystemProperty("ListHeader").intValue();

		int column = 0;
		addLabel(new Geometry(1, 1, column++, 0), application.getCaption("Document", "Position"), "PositionList")
				.setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "  ", "PositionList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), application.getCaption("Document", "Description"), "PositionList").setBackgroundColor(
				listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "  ", "PositionList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), application.getCaption("Document", "NumberItem"), "PositionList").setBackgroundColor(
				listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "  ", "PositionList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), application.getCaption("Document", "Item"), "PositionList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), "  ", "PositionList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, column++, 0), application.getCaption("Document", "Batch"), "PositionList").setBackgroundColor(listHeaderColor);
		

		// counter numbers only the rows actually shown, so field suffixes stay contiguous (0, 1,
		// 2...) even when positions are skipped; r is the matching grid row.
		int counter = 0;
		column = 0;

		for (int x = 0; x < positions.size(); x++) {
			DocumentLink positionDLink = positions.get(x).documentLinkValue();
			positionDLink.setAccessControl(false);
			Document position = application.load(positionDLink);
			
			Document item = null;
			double numberItem = 0;

			// A position whose item is missing or not accessible is only logged. item stays null
			// and numberItem stays 0, so the row filter below skips it.
			try {
				item = WarehouseManagementUtils.getItem(position);
				numberItem = WarehouseManagementUtils.getItemNumber(position);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}

			// Inclusion needs a linked item, a positive quantity and no booked ChangeInStock yet;
			// exclusion needs a linked item and no ChangeInStockCancel yet. Both require a non-null
			// item, which the Item and Batches steps below rely on.
			if (
					(item != null && numberItem > 0 && include && position.getValue("ChangeInStock").isNull()) || 
					(item != null && !include && position.getValue("ChangeInStockCancel").isNull())
				) { // Artikelverknüpft

				column = 0;
				colored = !colored;

				bgColor = application.getSystemProperty("Shaded1").intValue();
				if ((colored)) {
					bgColor = application.getSystemProperty("Shaded2").intValue();
				}

				/*********************/
				/* Position        */
				/*********************/

				document.addValue("Position" + "_" + counter, (byte) 8, false);
				document.setValue("Position" + "_" + counter, positionDLink);
				document.setProperty("Position" + "_" + counter, "Enabled", "0"); // Read only

				addField(new Geometry(1, 1, column, r), "Position" + "_" + counter, "PositionList").setBackgroundColor(bgColor);

				column++;
				addSpace(new Geometry(1, 1, column, r), "PositionList").setBackgroundColor(bgColor);

				/*********************/
				/* Description     */
				/*********************/

				document.addValue("Description" + "_" + counter, (byte) 0, false);
				// OrderLine and ReceiptOfGoodsLine rows show the position's own Description value;
				// any other type shows its display name.
				Value description = new Value("");
				if (position.getType().equals("OrderLine") || position.getType().equals("ReceiptOfGoodsLine")) {
					description = position.getValue("Description");
				} else {
					description = new Value(position.getDisplayName(false));
				}
				document.setValue("Description" + "_" + counter, description);
				document.setProperty("Description" + "_" + counter, "Enabled", "0"); // Read only

				column++;
				addField(new Geometry(1, 1, column, r), "Description" + "_" + counter, "PositionList").setBackgroundColor(bgColor);

				column++;
				addSpace(new Geometry(1, 1, column, r), "PositionList").setBackgroundColor(bgColor);

				/*********************/
				/*    NumberItem    */
				/*********************/

				document.addValue("NumberItem" + "_" + counter, (byte) 2, false);
				document.setValue("NumberItem" + "_" + counter, new Value(numberItem));
				document.setProperty("NumberItem" + "_" + counter, "Enabled", "0"); // Read only

				column++;
				addField(new Geometry(1, 1, column, r), "NumberItem" + "_" + counter, "PositionList").setBackgroundColor(bgColor);

				column++;
				addSpace(new Geometry(1, 1, column, r), "PositionList").setBackgroundColor(bgColor);

				/*********************/
				/*      Item     */
				/*********************/
				document.addValue("Item" + "_" + counter, (byte) 8, false);
				document.setValue("Item" + "_" + counter, item.createDocumentLink());
				document.setProperty("Item" + "_" + counter, "Enabled", "0"); // Read only

				column++;
				addField(new Geometry(1, 1, column, r), "Item" + "_" + counter, "PositionList").setBackgroundColor(bgColor);

				column++;
				addSpace(new Geometry(1, 1, column, r), "PositionList").setBackgroundColor(bgColor);
				
				/**********************/
				/*       Batches     */
				/**********************/
				String collectionName = "Batches" + "_" + numberItem + "_" + item.toString();
				ValueList batches = getBatches(item, numberItem, position);
				application.getCollectionManager().setCollection(collectionName, batches);
				
				document.addValue("Batch" + "_" + counter, (byte) 8, false);
				document.setProperty("Batch" + "_" + counter, "Collection", new Value(collectionName));
				// With exactly one candidate the batch is preset, and when booking out it is also
				// made read only. With zero or several candidates the field stays empty, and
				// Confirm fails until the user picks one.
				if(batches.size() == 1) {
					document.setValue("Batch" + "_" + counter, batches.get(0));
					
					if(!include) {
						document.setProperty("Batch" + "_" + counter, "Enabled", new Value("0"));
					}
				}
					
				column++;
				addField(new Geometry(1, 1, column, r), "Batch" + "_" + counter, "PositionList").setBackgroundColor(bgColor);

				column++;
				
				counter++;
				r++;
			}
		}
		// Written after the loop, so it equals the number of rows shown. Zero rows means Confirm
		// books nothing and goes straight to the callback.
		document.addValue("Count", (byte) 1);
		document.setValue("Count", new Value(counter));
	}

	/**
	 * Saves the origin, logging a failed save without rethrowing, and closes every open view of it
	 * without the unsaved-data prompt. It then opens a fresh view and performs the callback action
	 * on that view.
	 */
	private void executeCallbackAction(Document origin) throws Exception {
		if (origin != null) {
			try {
				origin.save(true, false);
			} catch (Exception ex) {
				application.log(ex);
			}
			Set<View> views = application.getViewManager().getViewsForDocument(origin.createDocumentLink());

			for (View v : views) {
				v.setWarnUnsavedData(false);
				application.close(v);
			}

			View view = application.createDocumentView(origin);
			application.show(view);
			if (view != null) {
				application.performViewAction(view, "actionEvent:" + callbackAction);
			}
		}
	}

	/**
	 * Collects candidate batches for one row and returns links to those whose stock after the
	 * booking stays within bounds.
	 */
	private ValueList getBatches(Document item, double numberItem, Document position) throws DataNotFoundException, AccessException {
		
		CollectionDocument batches = new CollectionDocument(application);
		
		// Booking in offers unblocked batches stored at a location of this item, with stock at
		// least the quantity.
		if(include) {
			// Inklusion - Zugang
			// Artikel und Bestand >= numberItem
			Query q = new Query();
			q.setDocumentType("Batch");
			q.add(Query.exp("StockLocation", "->", "StockLocation"));
			q.add(Query.exp("StockLocation.Item", "=", new Value(item.createDocumentLink())));
			q.add(Query.exp("Stock", ">=", new Value(numberItem)));
			q.add(Query.exp("Blocked", "!=", new Value(true)));
			batches = application.perform(q);
		} else {
			// Exklusion - Abgang
			
			// Verwende Partien die bereits für die Positionen verwendet wurden
			Query q = Query.create(false, "ChangeInStock");
			q.add(Query.exp("Batch", "->", "Batch"));
			q.add(Query.exp("Batch.Blocked", "!=", new Value(true)));
			
			// The earlier ChangeInStock is matched through its OrderLine or ReceiptOfGoodsLine
			// field; for other position types no position filter is added.
			if (position.getType().equals("OrderLine")) {
				q.add(Query.exp("OrderLine", "=", new Value(position.createDocumentLink())));
			} else if (position.getType().equals("ReceiptOfGoodsLine")) {
				q.add(Query.exp("ReceiptOfGoodsLine", "=", new Value(position.createDocumentLink())));
			}

			Document batch = null;

			CollectionDocument cis = application.performQuery(q);
			
			// Only the first match is used, and its batch becomes the single candidate. If no
			// match exists or following the link fails, every unblocked batch of the item is
			// offered instead.
			if (cis.getDocumentCount() > 0) {
				Document changeInStock = cis.getDocument(0);
				
				if (changeInStock != null && (!changeInStock.getValue("Batch").isNull())) {
					try {
						batch = changeInStock.followLink("Batch", false);
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
			
			if (batch == null) {
				// Sonst alle nicht gesperrten Partien des Artikels
				q = Query.create(false, "Batch");
				q.add(Query.exp("StockLocation", "->", "StockLocation"));
				q.add(Query.exp("StockLocation.Item", "=", new Value(item.createDocumentLink())));
				q.add(Query.exp("Blocked", "!=", new Value(true)));
				batches = application.perform(q);
			} else {
				batches.addDocument(batch);
			}
			// Abgang ist in numberItem negativ: -numberItem
			numberItem = 0 - numberItem;
		}

		ValueList vl = new ValueListImpl();

		// Worked example: booking in 5 onto stock 10 with capacity 12 gives 15, which is above 12,
		// so the batch is dropped. Booking out 5 (numberItem -5) from stock 3 gives -2, which is
		// below 0, so it is dropped too.
		for (int i = 0; i < batches.getDocumentCount(); i++) {
			Document batch = batches.get(i);
			Document location = batch.followLink("StockLocation", false);
			// -1 means no known capacity. The location's Capacity is used, otherwise the
			// warehouse's, and if neither is set the upper check is skipped.
			double capacity = -1;
			if (location.getValue("Capacity").isNull()) {
				Document warehouse = location.followLink("Warehouse");
				if (!warehouse.getValue("Capacity").isNull()) {
					capacity = warehouse.doubleValue("Capacity");
				}
			} else {
				capacity = location.doubleValue("Capacity");
			}

			// Bei Inklusion darf Kapazität nicht überschritten werden, bei Exklusion
			// dürfen nicht mehr Artikel abgebucht werden als im Lager vorhanden sind
			if ((capacity < 0 || numberItem + batch.doubleValue("Stock") <= capacity) && numberItem + batch.doubleValue("Stock") >= 0) {
				vl.add(new Value(batch.createDocumentLink()));
			}
		}
		return vl;
	}

	/**
	 * On Confirm, walks rows 0 to Count-1 and stops at the first row without a batch or whose
	 * ChangeInStock fails to save. Rows before it stay saved and linked, and the view stays open
	 * to show the log. Close closes the view without booking.
	 */
	public void
			actionPerformed(ActionEvent e) throws Exception {

		View view = (View) e.getSource();

		Log log = new Log();
		String action = e.getActionCommand();
		Document doc = view.getDocument();

		if (action.equals("Confirm")) {

			int count = doc.intValue("Count");
			boolean valid = true;

			for (int x = 0; x < count && valid; x++) {
				DocumentLink position = doc.documentLinkValue("Position" + "_" + x);

				if (doc.getValue("Batch" + "_" + x).isNull()) {
					valid = false;
					log.log(Log.ERROR, new LocalizedString("Warehouse", "No batch found or selected for $0", application.getCaption(position)));
				} else {
					DocumentLink batch = doc.documentLinkValue("Batch" + "_" + x);
					double numberItem = doc.doubleValue("NumberItem" + "_" + x);

					// create ChangeInStock
					Document changeInStock = application.create("ChangeInStock");
					changeInStock.setValue("Batch", new Value(batch));
					
					// Sign rules: the quantity is negated for ItemSheet and negated again when
					// booking out. For 4 units, an OrderLine gives +4 booked in and -4 booked out,
					// and an ItemSheet gives -4 booked in and +4 booked out.
					if (position.getDocumentType().equals("ItemSheet")) {
						numberItem = 0 - numberItem;
					}
					
					double quantity;
					if(include) {
						quantity = numberItem;
					} else {
						quantity = 0 - numberItem;
					}
					
					changeInStock.setValue("Quantity", new Value(quantity));
					
					if (position.getDocumentType().equals("OrderLine")) {
						changeInStock.setValue("OrderLine", new Value(position));
					} else if (position.getDocumentType().equals("ReceiptOfGoodsLine")) {
						changeInStock.setValue("ReceiptOfGoodsLine", new Value(position));
					} else if (position.getDocumentType().equals("ItemSheet")) {
						changeInStock.setValue("ItemSheet", new Value(position));
					}

					// save(false) returns whether the ChangeInStock was stored; false ends the
					// loop through valid.
					valid = changeInStock.save(false);
					
					if (!valid) {
						// Validity prüfen
						DocumentValidity validity = changeInStock.getValidity();
						
						// Only a validity level of 2 is set on the document and copied into the
						// log shown to the user.
						if (validity!= null && validity.getValidity() == 2) {
							changeInStock.setValidity(validity);
							log.logAll(validity.createLog(changeInStock));
						}
					} else {
						
						position.setAccessControl(false);
						Document positionDoc = application.load(position);
						// Notifications stay off while the position receives its link and status
						// and is saved, and are switched back on afterwards.
						positionDoc.setNotifyOn(false);
						
						// Position corresponding to CIS
						if(include) {
							positionDoc.setValue("ChangeInStock", new Value(changeInStock.createDocumentLink()));
						} else {
							positionDoc.setValue("ChangeInStockCancel", new Value(changeInStock.createDocumentLink()));
						}
						
						// ItemSheet positions that have a WarehouseStatus value also record
						// "included" or "cancelled".
						if(positionDoc.getType().equals("ItemSheet")) {
							if(positionDoc.hasValue("WarehouseStatus")) {
								if(include) {
									positionDoc.setValue("WarehouseStatus", "included");
								} else {
									positionDoc.setValue("WarehouseStatus", "cancelled");
								}
							}
						}
						
						positionDoc.save(true);
						positionDoc.setNotifyOn(true);
					}
				}
			}
			if (valid) {
				application.close(view);

				// On success perform callback.
				DocumentLink originDLink = doc.documentLinkValue("SourceDocument");
				originDLink.setAccessControl(false);
				Document origin = application.load(originDLink);
				executeCallbackAction(origin);
			} else {
				if (log != null && log.size() > 0) {
					view.showLog(log, false);
				}
			}
		} else if (action.equals("Close")) {
			application.close(this);
		}
	}
}
