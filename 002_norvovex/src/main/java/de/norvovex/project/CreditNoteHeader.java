/*
 * Wraps a credit-note header document (bobData, inherited) and resolves what it links to: the
 * project, value added tax, employee, the project's customer and the CreditNoteLines collection.
 * Each is loaded through the document's Application, and access or not-found failures are logged
 * and turned into null or a skipped entry. Static helpers work on any header document.
 * getVatAmount reads the TaxAmount of the linked tax record, which getCosts treats as a percentage
 * to turn a net total into a gross one. formatDate renders dates with German month names,
 * loadInvoiceAdresses refills an editor view's InvoiceAddress choices from the project's customer,
 * and groupPositionByProjects folds invoice or offer lines into four parallel maps that share
 * their keys.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.DateTime;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * For complex or flow-specific processing related to CreditNote documents. 
 */
public class CreditNoteHeader extends DirectProjectDependant implements Header {

    public CreditNoteHeader( Document bobData ) {
        super( bobData );
    }

    /**
     * Returns the project linked in the Project field, or null when the field is absent or empty.
     * If loading fails with an access or not-found error, the error is logged and null is returned
     * as well. Unlike getLines, this leaves the link's access control as it is.
     */
    public Document getProjectDocument() {
        Value projectLink = bobData.getValue( "Project" );
        if ( projectLink != null && !projectLink.isNull() ) {
            DocumentLink projectTmp = projectLink.documentLinkValue();
            Document projectDoc = null;
            Application app = bobData.getApplication();
            try {
                projectDoc = app.getDocument( projectTmp );
            } catch ( AccessException e ) {
                app.log( e );
            } catch ( DataNotFoundException nf ) {
                app.log( nf );
            }
            return projectDoc;
        }
        return null;
    }

    /**
     * Same lookup as getProjectDocument, for the ValueAddedTax field: the result is null when the
     * field is unset or empty, or when the record can't be loaded, in which case the failure is
     * logged.
     */
    public Document getValueAddedTax() {
        Value link = bobData.getValue( "ValueAddedTax" );
        if ( link != null && !link.isNull() ) {
            DocumentLink vatTmp = link.documentLinkValue();
            Document vatDoc = null;
            Application app = bobData.getApplication();
            try {
                vatDoc = app.getDocument( vatTmp );
            } catch ( AccessException e ) {
                app.log( e );
            } catch ( DataNotFoundException nf ) {
                app.log( nf );
            }
            return vatDoc;
        }
        return null;
    }

    /**
     * Same lookup for the Employee field; a link that is empty or can't be loaded yields null,
     * after logging any load failure.
     */
    public Document getEmployee() {
        Value linktmp = bobData.getValue( "Employee" );
        if ( linktmp != null && !linktmp.isNull() ) {
            DocumentLink kalTmp = linktmp.documentLinkValue();
            Document projectEmployeeDoc = null;
            Application app = bobData.getApplication();
            try {
                projectEmployeeDoc = app.getDocument( kalTmp );
            } catch ( AccessException e ) {
                app.log( e );
            } catch ( DataNotFoundException nf ) {
                app.log( nf );
            }
            return projectEmployeeDoc;
        }
        return null;
    }

    @Override
    public CollectionDocument getLines() {
        Application application = bobData.getApplication();
        CollectionDocument lines = new CollectionDocumentImpl( application, false );
        ValueList allLines = bobData.collectionValue( "CreditNoteLines" );
        for ( int i=0; i<allLines.size(); i++ ) {
            DocumentLink link = allLines.get(i).documentLinkValue();
            link.setAccessControl( false );
            Document temp = null;
            try {
                temp = application.getDocument( link );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
            if ( temp != null ) {
                lines.addDocument( temp );
            }
            
        }
        return lines;
    }

    /**
     * Reaches the customer in two hops, from the header's Project to the project's Customer, with
     * access control off for both loads. Returns null when either field is empty, and logs the
     * error and returns null when either load fails.
     */
    public Document getCustomer() {
        Document customerByLink = null;
        Application application = bobData.getApplication();
        if ( !bobData.getValue( "Project" ).isNull() ) {
            try {
                DocumentLink projectLink = bobData.documentLinkValue( "Project" );
                projectLink.setAccessControl( false );
                Document project = application.getDocument( projectLink );
                if ( !project.getValue( "Customer" ).isNull() ) {						
                    DocumentLink customerLink = project.documentLinkValue( "Customer" );
                    customerLink.setAccessControl( false );
                    customerByLink = application.getDocument( customerLink );
                }
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        return customerByLink;
    }

    /**
     * Returns the TaxAmount number of the tax record linked in ValueAddedTax, or 0 when that
     * record can't be loaded, after logging the failure. Access control on the link is switched
     * off only for the load and set back to true before returning.
     */
    static public double getVatAmount( Document invoiceHeader ) {
        double vatAmount = 0;
        Application application = invoiceHeader.getApplication();
        DocumentLink vatLink = invoiceHeader.documentLinkValue( "ValueAddedTax" );
        vatLink.setAccessControl( false );
        Document vat = null;
        try {
            vat = application.getDocument( vatLink );
        } catch ( DatastoreException ex ) {
            application.log( ex );
        } catch ( AccessException ex ) {
            application.log( ex );
        }
        if ( vat != null ) {
            Value taxAmount = vat.getValue( "TaxAmount" );
            vatAmount = taxAmount.doubleValue();
        }
        vatLink.setAccessControl( true );
        return vatAmount;
    }

    /**
     * Formats a date as German text: day, period, month name and year when withDay is set,
     * otherwise month name and year only. For example, day 5 with month index 2 gives "5. März "
     * followed by the year. The input is copied into a new DateTime before its fields are read.
     */
    static public String formatDate( DateTime date, boolean withDay ) {
        String formatedDate = "";

        DateTime rawDate = new DateTime( date );
        // 5: day of month, 1: year, 2: month (0-based)
        String tag = new Value( rawDate.get( java.util.Calendar.DAY_OF_MONTH ) ).toString();
        String jahr = new Value( rawDate.get( java.util.Calendar.YEAR ) ).toString();
        String monat = "";
        int monatInt = rawDate.get( java.util.Calendar.MONTH );
        // Calendar.MONTH counts from 0, so index 0 maps to the first month name; an index outside
        // 0..11 leaves the name empty.
        if ( monatInt == 0 ) {
            monat = "Januar";
        } else if ( monatInt == 1 ) {
            monat = "Februar";
        } else if ( monatInt == 2 ) {
            monat = "März";
        } else if ( monatInt == 3 ) {
            monat = "April";
        } else if ( monatInt == 4 ) {
            monat = "Mai";
        } else if ( monatInt == 5 ) {
            monat = "Juni";
        } else if ( monatInt == 6 ) {
            monat = "Juli";
        } else if ( monatInt == 7 ) {
            monat = "August";
        } else if ( monatInt == 8 ) {
            monat = "September";
        } else if ( monatInt == 9 ) {
            monat = "Oktober";
        } else if ( monatInt == 10 ) {
            monat = "November";
        } else if ( monatInt == 11 ) {
            monat = "Dezember";
        }
        if ( withDay ) {
            formatedDate = tag + ". " + monat + " " + jahr;
        } else {
            formatedDate = monat + " " + jahr;
        }
        return formatedDate;
    }

    /**
     * Refreshes the InvoiceAddress choice list in an editor view and keeps the field's value
     * consistent with that list. Does nothing when the document has no InvoiceAddress field. The
     * customer is found through the document's Project link and then the project's Customer link.
     * Any access or not-found failure on the way leaves the customer null instead of stopping the
     * method, and every call that gets past the first check ends with a redisplay.
     */
    public static void loadInvoiceAdresses( View view ) {
        Application application = view.getApplication();
        Document document = view.getDocument();
        if ( !document.hasValue("InvoiceAddress" ) ) {
            return;
        }
        Document project = null;
        Document customer = null;
        try {
            if ( !document.getValue( "Project" ).isNull() ) {
                project = document.followLink( "Project", false );
                if ( project != null ) {
                    if ( !project.getValue( "Customer" ).isNull() ) {
                        DocumentLink customerLink =
                            project.documentLinkValue( "Customer" );
                        if ( customerLink != null ) {
                            customer = application.load( customerLink );
                        }
                    }
                }
            }
        } catch ( DataNotFoundException ex ) {
        } catch ( AccessException ex ) {
        }
        // The field may be missing from this view's layout even though the document has the value;
        // in that case only the redisplay happens.
        if ( view.get( "InvoiceAddress" ) != null ) {
            // Without a customer, the field is pointed at the shared collection named Empty, which
            // is cleared first, and its current value is reset to an empty document link.
            if ( customer == null ) {
                CollectionManager collectionManager =
                    application.getCollectionManager();
                ValueList coll =
                    collectionManager.getCollection( "Empty" );
                coll.clear();
                ((FieldComponent) view.get( "InvoiceAddress" )).setQuery( null );
                ((FieldComponent) view.get(
                    "InvoiceAddress" )).setCollection( "Empty" );
                document.setValue( "InvoiceAddress", new Value( Value.TYPE_DOCUMENT_LINK ) );
            } else {
                // The collection name is built from the customer's string form, so each customer
                // gets its own list.
                String collectionName = "InvoiceAddresss_Of_" + customer;
                ((FieldComponent) view.get( "InvoiceAddress" )).setQuery( null );
                ((FieldComponent) view.get( "InvoiceAddress" ) ).
                        setCollection( collectionName );
                // Starts from a new list built from the customer's Addresses collection; the loop
                // below removes entries from this list.
                ValueList invoiceAddresses =
                    (ValueList) new ValueListImpl(
                                    customer.getValue( "Addresses" ).collectionValue() );
                for ( int addressIndex = 0; addressIndex <
                                            invoiceAddresses.size();
                                            addressIndex++ ) {
                    Document addressDoc = null;
                    try {
                        addressDoc =
                                application.load( invoiceAddresses.
                                                  get( addressIndex ).
                                                  documentLinkValue() );
                    } catch ( DataNotFoundException ex ) {
                        // missing address is dropped from the list below
                    }
                    // Keeps only addresses that load and whose AddressType is Fakturaanschrift or
                    // Lieferanschrift. An address that is not found, has no type or has any other
                    // type is removed.
                    if ( addressDoc == null || addressDoc.getValue( "AddressType" ).
                                               isNull() || (
                                                  !addressDoc.
                                                  stringValue( "AddressType" ).
                                                  equals(
                                                  "Fakturaanschrift" ) && !
                                                  addressDoc.
                                                  stringValue( "AddressType" ).
                                                  equals(
                                                  "Lieferanschrift" ) )
                            ) {
                        invoiceAddresses.remove( addressIndex );
                        // Stepping the index back after a removal makes the next pass look at the
                        // entry that slid into the freed slot. Without it, the entry after each
                        // removed one would be skipped. Example: removing index 1 of 3 moves the
                        // old index 2 to 1, and the decrement keeps the loop at 1.
                        addressIndex--;
                    }
                }
                ValueList invoiceAddresss =
                    new ValueListImpl();
                // sort addresses by caption
                TreeMap<String, Value> map = new TreeMap<String, Value>();
                for ( int k = 0; k < invoiceAddresses.size(); k++ ) {
                    Value v = invoiceAddresses.get( k );
                    DocumentLink link = v.documentLinkValue();
                    map.put( application.getCaption( link ), v );
                }
                for ( Iterator ii = map.keySet().iterator(); ii.hasNext();
                              ) {
                    String caption = (String) ii.next();
                    Value v = map.get( caption );
                    invoiceAddresss.add( v );
                }
                // Registers the sorted list under the customer-specific name that the field
                // component was switched to above.
                application.getCollectionManager().setCollection( collectionName,
                    invoiceAddresss );
                // Membership is tested against the filtered list from before the caption collapse.
                // A current value that is not among the allowed addresses is cleared to an empty
                // link.
                if ( !invoiceAddresses.contains( document.getValue(
                                                 "InvoiceAddress" ) ) ) {
                    document.setValue( "InvoiceAddress",
                                       new Value( Value.TYPE_DOCUMENT_LINK ) );
                }
            }
        }
        view.redisplay();
    }

	/**
	 * The lines of the invoice (InvoiceLines) or offer (OfferLines) grouped by project: [0] names,
	 * [1] price sums, [2] positions by description and [3] units, all by the same key.
	 */
	public static TreeMap[] groupPositionByProjects( Document invoiceHeader, Application application ) {
		// The four maps share keys. A key seen for the first time creates entries in names, prices
		// and positions, plus units for the two project-field groupings. Later lines with the same
		// key add to the price sum and to the positions map.
		TreeMap<String,String> projectNames = new TreeMap<String,String>();
		TreeMap<String,Value> projectPrices = new TreeMap<String,Value>();
		TreeMap<String,TreeMap<String,Document>> projectPositions = new TreeMap<String,TreeMap<String,Document>>();
		TreeMap<String,String> projectUnits = new TreeMap<String,String>();
		
		TreeMap[] result = new TreeMap[4];
		
		// Reads OfferLines when the header has that field, otherwise InvoiceLines.
		ValueList invoiceLines = invoiceHeader.collectionValue(invoiceHeader.hasValue("OfferLines") ? "OfferLines" : "InvoiceLines");
		
		for( int l=0; l<invoiceLines.size(); l++ ) {
	 		Value lineKey = new Value( invoiceLines.get(l).documentLinkValue() );
	 		
	 		DocumentLink link = lineKey.documentLinkValue();
			// Lines are loaded with access control off; a line that fails to load is passed to
			// handleException and contributes nothing.
			link.setAccessControl(false);
			
			Document lineDoc = null;
			try {
				lineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex); 
			} catch (AccessException ex) {
				application.handleException(ex); 
			} /* catch */
			
			if( lineDoc!=null ) {
				Document sourceDoc = null;
				// A Source link that can't be resolved skips the whole line via continue, so the
				// line is neither grouped nor counted.
				if( !lineDoc.getValue("Source").isNull() ) {
					DocumentLink sourceLink = lineDoc.documentLinkValue("Source");
					try {
						sourceDoc = application.getDocument(sourceLink);
					} catch (AccessException ex) {
						application.handleException(ex);
						continue;
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
						continue;
					} /* catch */
				} /* if */
				
				// Within a group, positions are keyed by the line's Description, falling back to
				// its display name. When two lines in one group share that key, only the later
				// document is kept, though both prices are summed.
				String positionKey = lineDoc.getDisplayName(false);
				if( !lineDoc.getValue("Description").isNull() ) {
					positionKey = lineDoc.stringValue("Description");
				} /* if */
				
				if( sourceDoc!=null ) {
					// Sources that carry a Project field, other than contracts, are grouped per
					// project when they are jobs and per line otherwise. All other sources are
					// grouped by the source document itself.
					if( sourceDoc.hasValue("Project") && !sourceDoc.getType().equals("Contract") ) {
						// Wird auf einem Projekt eine Rechnung gestellt, so muss man
						// wie folgt vorgehen:
						// 
						// Entweder ist es ein Auftrag (Job), dann hat man eine Selbstreferenz auf sich selbst mit dem
						// Eintrag "Source".
						// 
						// Dann muss man sich das Projekt (Project) holen und in einer Positionszeile die Beschreibung,
						// sowie bei Multicurrency die Währung in die Rechnungsposition mitnehmen.
						if( sourceDoc.getType().equals("Job") ) {
							// For a job, the project comes from the job's Project field. If that
							// field is empty, no entry is made for the line, and a failed load
							// skips the line.
							Document projectDoc = null;
							
							if( sourceDoc.getType().equals("Project") ) {
								projectDoc = sourceDoc;
							} else {
								// Source ist nicht das Projekt -> wir holen es aus dem Project Feld
								if( sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull() ) {
									DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
									projectLink.setAccessControl(false);
									try {
										projectDoc = application.getDocument(projectLink);
									} catch (AccessException ex) {
										application.handleException(ex);
										continue;
									} catch (DataNotFoundException ex) {
										application.handleException(ex);
										continue;
									} /* catch */
								} /* if */
							} /* if */
							
							if( projectDoc!=null ) {
								// Füge das Projekt bei unten
								String description = "";
								// The price defaults to 0 when the line has no AmountExternal, so
								// such a line adds nothing to the sum but still appears in
								// positions.
								Value price = new Value( 0.0 );
								
								description = projectDoc.getDisplayName(false);
								if( !lineDoc.getValue("AmountExternal").isNull() ) {
									price = lineDoc.getValue("AmountExternal");
								} /* if */
								
								// Der Key
								String key = projectDoc.stringValue("Project") + " " + new Value(new DocumentLink(projectDoc)).stringValue();
								
								// The key joins the project's Project field text with the project
								// link's string form, so lines from every job of the same project
								// land in one group, sorted by that text. The group's name is the
								// project's display name and its unit is h.
								if( !projectNames.containsKey(key) ) {
									projectNames.put(key, description);
									projectPrices.put(key, price);
									
									TreeMap<String,Document> positions = new TreeMap<String,Document>();
									positions.put(positionKey, lineDoc);
									
									projectPositions.put(key, positions);
									
									projectUnits.put(key, "h");
								} else {
									// Example: two job lines of one project with AmountExternal
									// 100 and 50 give a stored price of 150. The stored Value is
									// replaced by a new one rather than changed in place.
									Value priceValue = projectPrices.get(key);
									double sum = priceValue.doubleValue();
									projectPrices.remove(key);
									sum += price.doubleValue();
									projectPrices.put(key, new Value(sum));
									
									TreeMap<String,Document> positions = projectPositions.get(key);
									positions.put(positionKey, lineDoc);
									
									projectPositions.put(key, positions);
									
									// Einheit existiert bereits
								} /* if */
							} /* if */
						} else {
							// Es ist nicht der Job, sondern irgendein Unterelement
							String description = "";
							Value price = new Value( 0.0 );
							
							if( !lineDoc.getValue("Description").isNull() ) {
								description = lineDoc.stringValue("Description");
							} /* if */
							
							if( !lineDoc.getValue("AmountExternal").isNull() ) {
								price = lineDoc.getValue("AmountExternal");
							} /* if */
							
							// Keyed by the line's own link, so each such line forms its own group,
							// named by the line's Description and with unit St.
							String key = new Value(new DocumentLink(lineDoc)).stringValue();
							
							if( !projectNames.containsKey(key) ) {
								projectNames.put(key, description);
								projectPrices.put(key, price);
								
								TreeMap<String,Document> positions = new TreeMap<String,Document>();
								positions.put(positionKey, lineDoc);
								
								projectPositions.put(key, positions);
								
								projectUnits.put(key, "St.");
							} else {
								Value priceValue = projectPrices.get(key);
								double sum = priceValue.doubleValue();
								projectPrices.remove(key);
								sum += price.doubleValue();
								projectPrices.put(key, new Value(sum));
								
								TreeMap<String,Document> positions = projectPositions.get(key);
								positions.put(positionKey, lineDoc);
								
								projectPositions.put(key, positions);
							} /* if */ 
						} /* if */
					} else {
						// Das ist einfach
						String description = "";
						Value price = new Value( 0.0 );
						
						// For contract positions and contracts, the name comes from the invoice
						// line's Description. For other sources it comes from the source's
						// Description when present, and is empty text otherwise.
						if( sourceDoc.getType().equals("ContractPosition") || sourceDoc.getType().equals("Contract") ) {
							// Der Name ist in der Auftragsposition vermerkt
							if( !lineDoc.getValue("Description").isNull() ) {
								description = lineDoc.stringValue("Description");
							} /* if */
						} else if( sourceDoc.hasValue("Description") && !sourceDoc.getValue("Description").isNull() ) {
							description = sourceDoc.stringValue("Description");
						} /* if */
						
						if( !lineDoc.getValue("AmountExternal").isNull() ) {
							price = lineDoc.getValue("AmountExternal");
						} /* if */
					
						// All lines with the same source document share one group. No unit is
						// recorded for these keys, so result[3] has no entry for them.
						String key = new Value(new DocumentLink(sourceDoc)).stringValue();
						
						if( !projectNames.containsKey(key) ) {
							projectNames.put(key, description);
							projectPrices.put(key, price);
							
							TreeMap<String,Document> positions = new TreeMap<String,Document>();
							positions.put(positionKey, lineDoc);
							
							projectPositions.put(key, positions);
						} else {
							Value priceValue = projectPrices.get(key);
							double sum = priceValue.doubleValue();
							projectPrices.remove(key);
							sum += price.doubleValue();
							projectPrices.put(key, new Value(sum));
							
							TreeMap<String,Document> positions = projectPositions.get(key);
							positions.put(positionKey, lineDoc);
							
							projectPositions.put(key, positions);
						} /* if */ 
					} /* if */
				} else {
					// Das ist einfach
					String description = "";
					Value price = new Value( 0.0 );
					
					if( !lineDoc.getValue("Description").isNull() ) {
						description = lineDoc.stringValue("Description");
					} /* if */
					
					if( !lineDoc.getValue("AmountExternal").isNull() ) {
						price = lineDoc.getValue("AmountExternal");
					} /* if */
					
					// Lines without a Source form one group each, keyed by their own link and
					// again without a unit.
					String key = new Value(new DocumentLink(lineDoc)).stringValue();
					
					if( !projectNames.containsKey(key) ) {
						projectNames.put(key, description);
						projectPrices.put(key, price);
						
						TreeMap<String,Document> positions = new TreeMap<String,Document>();
						positions.put(positionKey, lineDoc);
						
						projectPositions.put(key, positions);
					} else {
						Value priceValue = projectPrices.get(key);
						double sum = priceValue.doubleValue();
						projectPrices.remove(key);
						sum += price.doubleValue();
						projectPrices.put(key, new Value(sum));
						
						TreeMap<String,Document> positions = projectPositions.get(key);
						positions.put(positionKey, lineDoc);
						
						projectPositions.put(key, positions);
					} /* if */
				} /* if */
			} /* if */ 
		} /* for */ 
		
		result[0] = projectNames;
		result[1] = projectPrices;
		result[2] = projectPositions;
		result[3] = projectUnits;
		
		return result;
	} /* groupPositionByProjects */

    /**
     * The amount of the header as actual external cost: net, its total (totalField); gross, the
     * total with its value added tax (ValueAddedTax, TaxAmount in percent).
     */
    protected de.norvovex.projectile.Cost getCosts( String totalField ) {
        double netto = bobData.doubleValue( totalField );
        // The gross adds the tax percentage from getVatAmount: a net of 200 with TaxAmount 19
        // gives 200 × 119 / 100 = 238. With no ValueAddedTax link the gross equals the net, and a
        // tax record that can't be loaded counts as 0 percent.
        double brutto = bobData.getValue( "ValueAddedTax" ).isNull() ? netto
            : netto * ( 100 + getVatAmount( bobData ) ) / 100;
        // One zero Value instance fills all of the unused cost slots.
        Value zero = new Value( 0.0 );
        return new de.norvovex.projectile.Cost( zero, zero, zero, new Value( brutto ), zero, new Value( netto ),
            getApplication().getComponentOfType( de.norvovex.projectile.Projectile.class ) );
    }

}
