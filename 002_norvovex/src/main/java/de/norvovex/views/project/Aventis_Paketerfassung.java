/*
 * Builds a package-entry form for a project and all its subprojects, with one row per project
 * billed by piece: an item, a count, a unit price and a read-only total. The constructor stores
 * the project, builds the rows in install, then fills prices with recalculate. The Recalculate
 * button repeats that pricing, and the Apply button books the rows. install, recalculate and the
 * Apply handler each rebuild the same sorted project list and use its index i as the suffix of
 * each row's value names, so all three must see the same projects in the same order.
 */
package de.norvovex.views.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class Aventis_Paketerfassung extends BasicView {

	/**
	 * Root project of the form; install, recalculate and Apply each rebuild their project list
	 * from it, so it must be set before install runs.
	 */
	protected Document topProject;


	public Aventis_Paketerfassung(
		Application app,
		Document project )
		throws DatastoreException {

		super( app );
		topProject = project;
		// Order matters: the form document must exist before install adds values to it, and
		// recalculate reads the Item_, Number_ and Factor2_ values that install creates.
		getDocument( true );
		install();
		setActionListener();
		recalculate();
		setCaption( "Paketerfassung f\u00fcr " + project.getDisplayName() );
		redisplay();

	}


	protected void install() {

		// Clearing both the components and the document lets install run again without value names
		// from an earlier build colliding.
		clear();
		document.clear();
		try {

			ViewComponent component;
			component = createViewComponent(
				(byte) 2,
				"Button_Recalculate",
				2,
				0,
				1,
				1 );
			((LabelComponent)component).setCaption( "Neu Berechnen" );
			((ButtonComponent)component).setOnAction( "actionEvent:Recalculate" );
			component = createViewComponent(
				(byte) 2,
				"Button_Apply",
				4,
				0,
				1,
				1 );
			((LabelComponent)component).setCaption( "Anwenden" );
			((ButtonComponent)component).setOnAction( "actionEvent:Apply" );
			document.addValue( "Date", new Value( new DateTime(), Value.TYPE_DATE ), false );
			component = createViewComponent(
				(byte) 3,
				"Date",
				0,
				0,
				1,
				1 );
			component = createViewComponent(
				(byte) 1,
				"Label_Project",
				0,
				2,
				1,
				1 );
			((LabelComponent)component).setCaption( "Projekt" );
			component = createViewComponent(
				(byte) 1,
				"Label_Item",
				2,
				2,
				1,
				1 );
			((LabelComponent)component).setCaption( "Paket" );
			component = createViewComponent(
				(byte) 1,
				"Label_Amount",
				4,
				2,
				1,
				1 );
			((LabelComponent)component).setCaption( "Anzahl" );
			component = createViewComponent(
				(byte) 1,
				"Label_SellingPrice",
				6,
				2,
				1,
				1 );
			((LabelComponent)component).setCaption( "Preis" );
			component = createViewComponent(
				(byte) 1,
				"Label_AmountTotal",
				8,
				2,
				1,
				1 );
			((LabelComponent)component).setCaption( "Gesamtpreis" );

			// Item choice stays locked unless the Projectile customization sets
			// Paketerfassung_ErlaubeAuswahl; with no customization or no such value the flag stays
			// false.
			boolean enableItems = false;
			Document config = application.getComponentOfType( Projectile.class ).getCustomization( "Projectile" );
			if (config != null && config.hasValue( "Paketerfassung_ErlaubeAuswahl" )) {

				enableItems = config.booleanValue( "Paketerfassung_ErlaubeAuswahl" );

			}

			CollectionDocument allProjects = new CollectionDocumentImpl( application, false );
			allProjects.addDocument( topProject );
			Project projectUtil = new Project( topProject );
			allProjects.add(
				projectUtil.getSubprojects( true, false ),
				false,
				(byte) 1 );
			// The sort fixes the index i used in every value name, and recalculate and Apply
			// repeat the same sort to find the matching rows.
			allProjects.sort( application.getDescriptiveSorting() );

			// Header labels sit on row 2, so the increment below puts the first project row on row
			// 3.
			int row = 2;
			for (int i = 0; i < allProjects.getDocumentCount(); i++) {

				Document subProject = allProjects.getDocument( i );
				// Only projects with no billing category, or with "Stück", get a row. Skipped
				// projects still use up their index, so value names can have gaps, e.g. Project_0
				// and Project_2 with no Project_1.
				if (!subProject.hasValue( "BillingCategory" ) || subProject.stringValue( "BillingCategory" ) == null || subProject.stringValue( "BillingCategory" ).equals( "St\u00fcck" )) {

					row++;
					// The item starts as the one stored in the subproject's additional
					// information; if one is found and choosing is off, the item field is disabled.
					DocumentLink item = getItem( subProject );
					double amount = 1;
					double factor2 = getFactor2( subProject );
					double price = 0;
					double total = 0;
					document.addValue( "Project_" + i, new Value( subProject.createDocumentLink() ), false );
					document.setProperty( "Project_" + i, "Enabled", new Value( false ) );
					component = createViewComponent(
						(byte) 3,
						"Project_" + i,
						0,
						row,
						1,
						1 );
					document.addValue( "Item_" + i, new Value( item ), false );
					if (item != null && !enableItems) {
						
						document.setProperty( "Item_" + i, "Enabled", new Value( false ) );
						
					} else {
						
						// With no stored item, or with choosing allowed, the field gets the
						// "Items" query so the user can pick an item.
						document.setProperty( "Item_" + i, "Query", new Value( "Items" ) );
						
					}
					component = createViewComponent(
						(byte) 3,
						"Item_" + i,
						2,
						row,
						1,
						1 );

					// The count starts at 1, and the price and total start at 0 until recalculate
					// sets them from the item.
					document.addValue( "Number_" + i, new Value( amount ), false );
					component = createViewComponent(
						(byte) 3,
						"Number_" + i,
						4,
						row,
						1,
						1 );
					((FieldComponent)component).setTextColumns( 8 );
					document.addValue( "SellingPrice_" + i, new Value( price ), false );
					component = createViewComponent(
						(byte) 3,
						"SellingPrice_" + i,
						6,
						row,
						1,
						1 );
					((FieldComponent)component).setTextColumns( 8 );
					document.addValue( "AmountTotal_" + i, new Value( total ), false );
					document.setProperty( "AmountTotal_" + i, "Enabled", new Value( false ) );
					component = createViewComponent(
						(byte) 3,
						"AmountTotal_" + i,
						8,
						row,
						1,
						1 );
					((FieldComponent)component).setTextColumns( 8 );
					// Factor2 has no component; it is a hidden multiplier that recalculate reads.
					document.addValue( "Factor2_" + i, new Value( factor2 ), false );

				}

			}

		} catch (DuplicateValueException ex) {
		}

	}


	protected void setActionListener() {

		setActionListener(
			new ExtendedActionListener() {
				public void actionPerformed( ActionEvent e ) throws Exception {

					Projectile projectile = application.getComponentOfType( Projectile.class );

					if (e.getActionCommand().equals( "Apply" )) {

						// The project cost is looked up once and put on every item sheet saved in
						// this run.
						DocumentLink cost = CostManager.getInstance().getProjectCost( application );
						CollectionDocument allProjects = new CollectionDocumentImpl( application, false );
						allProjects.addDocument( topProject );
						Project projectUtil = new Project( topProject );
						allProjects.add(
							projectUtil.getSubprojects( true, false ),
							false,
							(byte) 1 );
						allProjects.sort( application.getDescriptiveSorting() );
						for (int i = 0; i < allProjects.getDocumentCount(); i++) {

							// Rows without a chosen item are not booked, and neither are indices
							// of skipped projects, which have no Item_ value at all.
							if (document.hasValue( "Item_" + i ) && !document.getValue( "Item_" + i ).isNull()) {

								DocumentLink subLink = allProjects.get( i ).createDocumentLink();
								// Each booked row becomes one new ItemSheet for the current user,
								// copying the form's date, count, price and total.
								Document itemSheet = application.createDocument( "ItemSheet" );
								itemSheet.setValue( "Item", document.getValue( "Item_" + i ) );
								itemSheet.setValue( "Employee", new Value( new DocumentLink( projectile.getUser() ) ) );
								itemSheet.setValue( "Project", subLink );
								itemSheet.setValue( "Date", document.getValue( "Date" ) );
								itemSheet.setValue( "Cost", cost );
								itemSheet.setValue( "Number", document.getValue( "Number_" + i ) );
								itemSheet.setValue( "SellingPrice", document.getValue( "SellingPrice_" + i ) );
								itemSheet.setValue( "AmountTotal", document.getValue( "AmountTotal_" + i ) );
								itemSheet.save( true );
								subLink.setAccessControl( false );
								Document addInfo = application.getDocument( subLink ).getAdditionalInformation( true );
								try {

									// The item's first key goes into Text10 of the subproject's
									// additional information, the field getItem reads, so the next
									// form for this project starts with the same item. If no key
									// is found, the error is logged and the additional information
									// is still saved.
									String key = Links.getFirstKey( application, document.documentLinkValue( "Item_" + i ) );
									addInfo.setValue( "Text10", key );

								} catch (DataNotFoundException ex) {

									application.log( ex );

								}
								addInfo.save( true );

							}

						}
						// The view closes only after all rows are booked; if a save throws first,
						// the exception leaves the listener and the view stays open.
						application.close( (View)e.getSource() );

					} else if (e.getActionCommand().equals( "Recalculate" )) {

						recalculate();

					}

				}


			} );

	}


	/**
	 * Looks up the Item whose "Item" value equals Text10 of the subproject's additional
	 * information and returns a link to the first match. With no additional information, or with
	 * no match, it returns null.
	 */
	protected DocumentLink getItem( Document subProject ) {

		Document additionalInformation = subProject.getAdditionalInformation( false );
		if (additionalInformation != null) {

			String itemName = additionalInformation.stringValue( "Text10" );
			Query itemQuery = new Query();
			itemQuery.setDocumentType( "Item" );
			itemQuery.addQueryExpression( new QueryExpression( "Item", (byte) 0, new Value( itemName ) ) );
			CollectionDocument items = application.performQuery( itemQuery );
			if (items.getDocumentCount() == 0) {
				
				return null;
				
			} else {
			
				return items.getDocumentLink( 0 );
				
			}

		}

		return null;

	}


	/**
	 * Returns Number02 from the subproject's additional information as a price multiplier, or 1
	 * when there is no additional information or Number02 is null.
	 */
	protected double getFactor2( Document subProject ) {

		Document additionalInformation = subProject.getAdditionalInformation( false );
		if (additionalInformation != null && !additionalInformation.getValue( "Number02" ).isNull()) {

			return additionalInformation.doubleValue( "Number02" );
			
		}

		return 1;

		
	}


	/**
	 * Sets each row's unit price to the item's SellingPrice times the row's Factor2, and its total
	 * to that price times the count. For example, a SellingPrice of 20 with Factor2 1.5 gives 30,
	 * and a count of 4 gives a total of 120.
	 */
	protected void recalculate() throws DatastoreException {

		CollectionDocument allProjects = new CollectionDocumentImpl( application, false );
		allProjects.addDocument( topProject );
		Project projectUtil = new Project( topProject );
		allProjects.add(
			projectUtil.getSubprojects( true, false ),
			false,
			(byte) 1 );
		allProjects.sort( application.getDescriptiveSorting() );

		for (int i = 0; i < allProjects.getDocumentCount(); i++) {

			if (document.hasValue( "Item_" + i )) {

				DocumentLink itemLink = document.documentLinkValue( "Item_" + i );
				if (itemLink != null) {

					itemLink.setAccessControl( false );
					try {
						
						// If loading the item throws AccessException, the row keeps its previous
						// price and total.
						Document item = application.getDocument( itemLink );
						double sellingPrice = item.doubleValue( "SellingPrice" );
						sellingPrice = sellingPrice * document.doubleValue( "Factor2_" + i );
						document.setValue( "SellingPrice_" + i, sellingPrice );
						document.setValue( "AmountTotal_" + i, sellingPrice * document.doubleValue( "Number_" + i ) );

					} catch (AccessException ex) {
					}

				} else {

					// With no item, the price and total are set to empty double values rather than
					// 0.
					document.setValue( "SellingPrice_" + i, new Value( Value.TYPE_DOUBLE ) );
					document.setValue( "AmountTotal_" + i, new Value( Value.TYPE_DOUBLE ) );

				}

			}

		}

	}

}
