/*
 * Checks that a business document is ready to be booked to DATEV, turns it into one or more export
 * records and writes them out, and builds the version header string for DATEV files.
 * dokumentBuchen returns early when the skip flag is set and loads the linked project. When
 * movement-data export is requested, it runs checks for each document type and throws a
 * DatevException at the first failed check. It then splits invoices by the configured grouping
 * mode. Depending on the configured mode it writes each record into a KNE data file set plus CSV,
 * into a BS CSV, or only through the record builder. versionsKennung reads the "Datev"
 * customization and returns a comma-separated header.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.thirdparty.datev.DatevManager;
import com.cyteto.v20.thirdparty.datev.kne.KneDataFile;
import com.cyteto.v20.thirdparty.datev.kne.KneSet;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Holds only static methods and one constant, so it keeps no state between calls; all settings
 * come from the Projectile component of the document's application.
 */
public class DatevExport {
    
    /**
     * Name of a boolean field; when a document has this field and it is true, dokumentBuchen
     * returns null without checking, writing or stamping anything.
     */
    public static final String SKIP_DATEV_EXPORT_FIELD_NAME = "SkipDatev";

    /**
     * Books or cancels a document with no fixed export amount and testOnly false, so files are
     * written.
     */
    public static DatevExportRecord dokumentBuchen( Document document,
                                                    boolean cancel,
                                                    boolean bewegungsdatenExport ) throws DatevException {

        return dokumentBuchen( document, null, cancel, bewegungsdatenExport, false );
    }

    /**
     * Same as the first overload, but the caller chooses testOnly, which builds the records
     * without writing any files.
     */
    public static DatevExportRecord dokumentBuchen( Document document,
                                                    boolean cancel,
                                                    boolean bewegungsdatenExport,
                                                    boolean testOnly ) throws DatevException {

        return dokumentBuchen( document, null, cancel, bewegungsdatenExport, testOnly );
    }

    /** Speichert das Dokument im Datev Format oder storniert es. **/
    public static DatevExportRecord dokumentBuchen( Document document,
                                                    Double exportAmount,
                                                    boolean cancel,
                                                    boolean bewegungsdatenExport,
                                                    boolean testOnly )
                                      throws DatevException {

        // Stays null when the skip flag is set or when bewegungsdatenExport is false; otherwise it
        // ends up holding the last record built.
        DatevExportRecord datevExportRecord = null;

        // hasValue is checked first so that document types without the skip field are never asked
        // for its boolean value.
        if ( document.hasValue( SKIP_DATEV_EXPORT_FIELD_NAME ) &&
             document.booleanValue( SKIP_DATEV_EXPORT_FIELD_NAME ) ) {

            return datevExportRecord;
        }

        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        DatevConfig datevConfig = projectile.getDatevConfig();
        // The print constant of the default currency is passed to every record built below.
        String printConstant = projectile.getDefaultCurrency().getPrintConstant();
        Document project = null;

        // The project is loaded with access control switched off. Load failures go to
        // handleException and leave project null; only the invoice branch treats a missing project
        // as an error.
        if ( document.hasValue( "Project" ) && !document.getValue("Project").isNull() ) {
            try {
                DocumentLink projectLink = document.documentLinkValue( "Project" );
                projectLink.setAccessControl( false );
                project = application.getDocument( projectLink );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            }
        }

        // All checks and all writing happen only in this branch; with bewegungsdatenExport false
        // the method only stamps the export date.
        if ( bewegungsdatenExport ) {
            // DatevUtils derives the amount from the document, the cancel flag and the optional
            // fixed amount; a result of exactly zero stops the export before any file is touched.
            double amount = DatevUtils.betragBestimmen( document, cancel, exportAmount );

            if ( amount == 0 ) {
                String message = "Export of documents without any amount not possible";
                throw new DatevException( message );
            }

            if ( document.getType().equals( "InvoiceHeader" ) ) {
                ValueList configBillingPeriods = datevConfig.getBillingPeriods();
                // Defaults to an empty Value, so an invoice type without a BillingPeriod field
                // passes only if the configured periods list contains an empty value.
                Value invoiceBillingPeriod = new Value( "" );

                if ( document.hasValue( "BillingPeriod" ) ) {
                    invoiceBillingPeriod = document.getValue( "BillingPeriod" );
                }

                // The billing period is checked before the project, so an invoice with a wrong
                // period and no project reports the period error.
                if ( !configBillingPeriods.contains( invoiceBillingPeriod ) ) {
                    String message =
                        	"Invoice of this billing period may not be booked to Datev";
                    throw new DatevException( message );
                }

                boolean takeProjectEarningsAccount = false;

                if ( project == null ) {
                    String message = "Invoice has no project";
                    throw new DatevException( message );
                }

                // If the project type has an EarningsAccount field, that field must be set, and
                // the VAT document's accounts are then not checked.
                if ( project.hasValue( "EarningsAccount" ) ) {
                    takeProjectEarningsAccount = true;
                    
                    if ( project.getValue( "EarningsAccount" ).isNull() ) {
                        String message = "Project of invoice lacks an earnings account";
                        throw new DatevException( message );
                    }
                }

                if ( !takeProjectEarningsAccount &&
                     document.hasValue( "ValueAddedTax" ) &&
                     !document.getValue( "ValueAddedTax" ).isNull() ) {
                    
                    DocumentLink vatLink = document.documentLinkValue( "ValueAddedTax" );
                    vatLink.setAccessControl( false );
                    Document vatDoc = null;
                    try {
                        vatDoc = application.getDocument( vatLink );
                    } catch ( DataNotFoundException ex ) {
                        application.handleException( ex );
                    } catch ( AccessException ex ) {
                        application.handleException( ex );
                    }

                    /* todo: account at borders .. */
                    if ( vatDoc != null &&
                         vatDoc.hasValue( "AutomaticAccount" ) &&
                         vatDoc.hasValue( "EarningsAccount" ) &&
                         vatDoc.getValue( "AutomaticAccount" ).isNull() &&
                         vatDoc.getValue( "EarningsAccount" ).isNull() ) {

                        String message = "Account in value added tax document missing";
                        throw new DatevException( message );
                    }
                }

                // The customer from the InvoiceHeader helper is the fallback; a set Customer link
                // on the invoice replaces it, and if following that link fails the error is logged
                // and the helper's customer is kept.
                InvoiceHeader invUtil = new InvoiceHeader( document );
                Document customer = invUtil.getCustomer();
                
                if ( document.hasValue("Customer") && !document.getValue( "Customer" ).isNull()) {
                    try {
                        customer = document.followLink( "Customer", false );
                    } catch ( Exception ex ) {
                        application.log( ex );
                    }
                }

				if (customer == null) {
					String message = "Customer to invoice cannot be found";
					throw new DatevException(message);
				}

                // Customers with a FinancialDocuments or FiBuData field skip the account number
                // check. Otherwise, when a Debtor field exists, either CustomerNumber or Debtor is
                // enough; without it, CustomerNumber must be set.
                if (!customer.hasValue("FinancialDocuments") && !customer.hasValue("FiBuData")) {
                    if ( customer.hasValue( "Debtor" ) ) {
						if (customer.getValue("CustomerNumber").isNull() && customer.getValue("Debtor").isNull()) {
	                        String message = "Customer does not have Datev debtor account number";
	                        throw new DatevException( message );
	                    }
                    } else {
						if (customer.getValue("CustomerNumber").isNull()) {
	                        String message = "Customer does not have Datev debitor/creditor account number";
	                        throw new DatevException( message );
						}
					}
				}
            }

            // Credits get the same VAT account check as invoices, but it does not depend on the
            // project's earnings account.
            if ( document.getType().equals( "Credit" ) ) {
                if ( document.hasValue( "ValueAddedTax" ) &&
                     !document.getValue( "ValueAddedTax" ).isNull() ) {
                    
                    DocumentLink vatLink = document.documentLinkValue( "ValueAddedTax" );
                    vatLink.setAccessControl( false );
                    Document vatDoc = null;
                    try {
                        vatDoc = application.getDocument( vatLink );
                    } catch ( DataNotFoundException ex ) {
                        application.handleException( ex );
                    } catch ( AccessException ex ) {
                        application.handleException( ex );
                    }
                    /* todo: account at borders .. */
                    if ( vatDoc != null &&
                         vatDoc.hasValue( "AutomaticAccount" ) &&
                         vatDoc.hasValue( "EarningsAccount" ) &&
                         vatDoc.getValue( "AutomaticAccount" ).isNull() &&
                         vatDoc.getValue( "EarningsAccount" ).isNull() ) {

                        String message = "Account in value added tax document missing";
                        throw new DatevException( message );
                    }
                }

                // For a credit, the customer is taken from the linked project's Customer field,
                // not from the credit itself.
                if ( !document.getValue( "Project" ).isNull() ) {
                	DocumentLink projectLink = document.documentLinkValue( "Project" );
                    projectLink.setAccessControl( false );
                    Document projectDoc = null;
                    try {
                        projectDoc = application.getDocument( projectLink );
                    } catch ( DataNotFoundException ex ) {
                        application.handleException( ex );
                    } catch ( AccessException ex ) {
                        application.handleException( ex );
                    }

                    Document customer = null;

                    // If the project failed to load or has no customer, customer stays null and
                    // the credit is rejected as having no customer.
                    if ( projectDoc != null &&
                    	 !projectDoc.getValue( "Customer" ).isNull() ) {

                    	DocumentLink customerLink = projectDoc.documentLinkValue( "Customer" );
                        customerLink.setAccessControl( false );
                        
                    	try {
                        	customer = application.getDocument( customerLink );
                    	} catch ( DataNotFoundException ex ) {
	                        application.handleException( ex );
    	                } catch ( AccessException ex ) {
        	                application.handleException( ex );
            	        }
					}

					if (customer == null) {
						String message = "Customer to credit cannot be found";
						throw new DatevException( message );
					}

					// Same rule as for invoice customers, with Creditor in place of Debtor, but
					// with no FinancialDocuments or FiBuData exemption.
					if (customer.hasValue("Creditor")) {
						if (customer.getValue("CustomerNumber").isNull() && customer.getValue("Creditor").isNull()) {
							String message = "Customer does not have Datev creditor account number";
							throw new DatevException( message );
						}
					}
					else {
						if (customer.getValue("CustomerNumber").isNull()) {
							String message = "Customer does not have Datev debitor/creditor account number";
							throw new DatevException( message );
						}
					}

				}


			}

            // The supplier is found through the chain line → Invoice → Supplier; any load failure
            // along the chain leaves supplier null, so the line is rejected below.
            if ( document.getType().equals( "ForeignInvoiceLine" ) ) {

                Document supplier = null;
                try {
                    if ( !document.getValue(  "Invoice" ).isNull() ) {
                        
                        Document foreignInvoice = null;
                        DocumentLink forLink = document.documentLinkValue( "Invoice" );
                        forLink.setAccessControl( false );
    
                        foreignInvoice = application.getDocument( forLink );
                        if ( foreignInvoice != null && !foreignInvoice.getValue( "Supplier" ).isNull() ) {
                            DocumentLink supplierLink = foreignInvoice.documentLinkValue( "Supplier" );
                            supplierLink.setAccessControl( false );
                            supplier = application.getDocument( supplierLink );
                        }
                    }
                } catch ( AccessException ex ) {
                    application.handleException( ex );
                } catch ( DataNotFoundException ex ) {
                    application.handleException( ex );
                }

                if ( supplier == null ) {
                    String message = "Supplier to foreign invoice cannot be found";
                    throw new DatevException( message );
                }

                // Suppliers with a FiBuData field skip the account number check; otherwise
                // CustomerNumber or, where the field exists, Creditor must be set.
                if ( !supplier.hasValue( "FiBuData" ) ) {
                    if ( supplier.hasValue( "Creditor" ) ) {
                        if ( supplier.getValue( "CustomerNumber" ).isNull() && supplier.getValue( "Creditor" ).isNull() ) {
                            String message = "Supplier does not have Datev creditor account number";
                            throw new DatevException( message );
                        }
                    } else {
                        if ( supplier.getValue( "CustomerNumber" ).isNull() ) {
                            String message = "Supplier does not have Datev debitor/creditor account number";
                            throw new DatevException( message );
                        }
                    }
                }
            }
            
            // ForeignInvoiceLine appears here as well, so foreign invoice lines pass both the
            // supplier checks above and the cost checks below.
            if ( document.getType().equals( "Receipt" ) ||
                 document.getType().equals( "Drive" ) ||
                 document.getType().equals( "Travel" ) ||
                 document.getType().equals( "ItemSheet" ) ||
                 document.getType().equals( "PeriodCosts" ) ||
                 document.getType().equals( "PeriodCostPosition" ) ||
                 document.getType().equals( "ForeignInvoiceLine" ) ) {
            	
                // A Cost field that exists must be set, must link to a document that can be
                // loaded, and that document's DatevCostAccount, if present, must be set.
                if ( document.hasValue( "Cost" ) ) {
                    if ( document.getValue( "Cost" ).isNull() ) {
                        String message = "Cost document missing";
                        throw new DatevException( message );
                    }
                    DocumentLink costLink = document.documentLinkValue( "Cost" );
                    costLink.setAccessControl( false );
                    Document costDoc = null;
                    try {
                        costDoc = application.getDocument( costLink );
                    } catch ( DataNotFoundException ex ) {
                        application.handleException( ex );
                    } catch ( AccessException ex ) {
                        application.handleException( ex );
                    }
                    if ( costDoc == null ) {
                        String message = "Cost document missing";
                        throw new DatevException( message );
                    }
                    if ( costDoc.hasValue( "DatevCostAccount" ) ) {
                        if ( costDoc.getValue( "DatevCostAccount" ).isNull() ) {
                            String message = "Account in cost document missing";
                            throw new DatevException( message );
                        }
                        String datevCostAccount = costDoc.stringValue( "DatevCostAccount" );
                        ValueList notAccountable = datevConfig.getNotAccountables();
                        // The cost account must not be on the configured not-accountable list; for
                        // example, if that list holds "4400" and the cost document's account is
                        // "4400", the document is rejected.
                        if ( notAccountable.contains( new Value( datevCostAccount ) ) ) {
                            String message = "Account of invoice must be used for transactions";
                            throw new DatevException( message );
                        }
                    }
                }

                if ( document.getType().equals( "Drive" ) ) {
                	LexwareConfig lexwareConfig = projectile.getLexwareConfig();
                    String vehicle = lexwareConfig.getPrivateVehicle();
                    // The car check applies only when a non-blank private vehicle is configured in
                    // the Lexware settings and the drive names a car.
                    if ( vehicle != null &&
                         vehicle.trim().length() > 0 &&
                         !document.getValue( "CarCharacteristic" ).isNull() ) {

                        DocumentLink carLink = document.documentLinkValue( "CarCharacteristic" );
                        carLink.setAccessControl( false );
                        String carName = null;

                        try {
                            // A failed key lookup is only logged; carName then stays null and is
                            // still compared with the configured vehicle name.
                            carName = Links.getFirstKey( application, carLink );
                        } catch ( DataNotFoundException ex ) {
                            application.log( ex );
                        }
                        
                        // The first key of the linked car must match the configured private
                        // vehicle name, or the drive is rejected.
                        if ( !J.equal( carName, vehicle ) ) {
                            String message =
                            "Only drives for privately owned cars may be exported to Datev";

                            throw new DatevException( message );
                        }
                    }
                }
                
                if ( document.getType().equals( "PeriodCosts" ) ||
                     document.getType().equals( "PeriodCostPosition" ) ) {

                    // A PeriodCosts document is its own period cost. A position is replaced by its
                    // parent only when its PeriodCost link is set and the parent loads; otherwise
                    // the position itself is used.
                    Document periodCost = document;

                    if ( document.getType().equals( "PeriodCostPosition" ) &&
                         !document.getValue( "PeriodCost" ).isNull() ) {

                        DocumentLink periodCostLink = document.documentLinkValue( "PeriodCost" );
                        periodCostLink.setAccessControl( false );
                        try {
                            periodCost = application.getDocument( periodCostLink );
                        } catch ( DataNotFoundException ex ) {
                            application.handleException( ex );
                        } catch ( AccessException ex ) {
                            application.handleException( ex );
                        }
                    }


                    Document supplier = null;

                    // Because periodCost starts as the document, this triggers only when
                    // getDocument itself returns null.
                    if ( periodCost == null ) {
                        String message = "Period cost document to position could not be found";
                        throw new DatevException( message );
                    }
                        
                    if ( !periodCost.getValue( "Supplier" ).isNull() ) {
                        DocumentLink supplierLink = periodCost.documentLinkValue( "Supplier" );
                        supplierLink.setAccessControl( false );
                        try {
                            supplier = application.getDocument( supplierLink );
                        } catch ( DataNotFoundException ex ) {
                            application.handleException( ex );
                        } catch ( AccessException ex ) {
                            application.handleException( ex );
                        }
                    }

                    // Unlike a foreign invoice line, a period cost without a supplier is accepted;
                    // account numbers are checked only when a supplier was found.
                    if ( supplier != null ) {
                        if ( supplier.hasValue( "Creditor" ) ) {
                            if ( supplier.getValue( "Creditor" ).isNull() &&
                                 supplier.getValue( "CustomerNumber" ).isNull() ) {

                                String message =
                                	"Supplier does not have Datev creditor account number";

                                throw new DatevException( message );
                            }
                        }
                        else {
                            if ( supplier.getValue( "CustomerNumber" ).isNull() ) {
                                String message =
                                	"Supplier does not have Datev debitor/creditor account number";

                                throw new DatevException( message );
                            }
                        }
                    }
                }
                

                // Fails only for types that have a ReceiptDate field left empty; types without the
                // field pass.
                if ( document.hasValue( "ReceiptDate" ) &&
                     document.getValue( "ReceiptDate" ).isNull() ) {
                
                    String message = "Receipt date must be set";
                    throw new DatevException( message );
                }
            }


            // Read once and used by the KNE and BS branches; the third branch reads the same
            // setting again.
            byte groupingMode = datevConfig.getGroupingMode();

            if ( datevConfig.getModus().equals( "KNE" ) ) {
                CollectionDocument exportDocuments
                    = new CollectionDocumentImpl( application );

                // With grouping set, an invoice is split into per-account line documents and each
                // is exported separately; every other type, and invoices without grouping, become
                // a single export document.
                if ( document.getType().equals( "InvoiceHeader" ) ) {
                    if ( groupingMode != DatevUtils.GROUPING_NONE ) {
                        try {
                            CollectionDocument lines =
                                DatevEarningsAccounts.splitInvoiceForDatev(
                                    document, groupingMode );

                            for ( int i = 0; i < lines.getDocumentCount(); i++ ) {
                                Document lineDoc = lines.getDocument( i );
                                exportDocuments.addDocument( lineDoc );
                            }
                        } catch ( CostCenterException ex ) {
                            // A cost center error during splitting is wrapped, so callers only
                            // need to handle DatevException.
                            throw new DatevException( ex );
                        }
                    } else {
                        exportDocuments.addDocument( document );
                    }
                } else {
                    exportDocuments.addDocument( document );
                }

                // Each pass overwrites datevExportRecord, so the method returns the record of the
                // last export document.
                for ( int e = 0; e < exportDocuments.getDocumentCount(); e ++ ) {
                    Document exportDocument = exportDocuments.getDocument( e );

                    // The KNE and BS branches pass false as the sixth argument, while the third
                    // branch passes true; apart from that, the calls are the same.
                    datevExportRecord =
                        DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(
                            application, exportDocument, exportAmount,
                            printConstant, cancel, false, testOnly );

                    // In test mode the record is still built, but no directory, data file or CSV
                    // is created.
                    if ( !testOnly ) {
                        try {
                            // The export path is worked out from the original document and the
                            // current record, then resolved by the application into a full file
                            // name.
                            File exportDirectory =
                                new File( application.fullname(
                                    datevConfig.getExportPath(
                                        document, datevExportRecord ) ) );

                            DatevManager datevManager =
                                new DatevManager( exportDirectory,
                                                  datevConfig.getConsultantNumber(),
                                                  datevConfig.getConsultantName() );

                            KneSet kneSet = datevManager.getKneSet();
                            KneDataFile kneDataFile = null;
                            List kneDataFiles = kneSet.getDataFiles();

                            // In append mode each transaction goes into the last existing data
                            // file of the set. A new file is created only when the set is empty.
                            if ( datevConfig.getAppendTransactions() && kneDataFiles.size() > 0 ) {
                                kneDataFile = (KneDataFile)kneDataFiles.get( kneDataFiles.size() - 1 );
                            } else {
        						// Otherwise the index of the data file in use is kept in the
        						// current transaction, keyed by this thread and KneDataFile.class.
        						// That way, later calls in the same transaction on the same thread
        						// keep writing to the same file.
        						Integer currentFileIndex = ( Integer )
        							application.currentTransaction().
        								get( Thread.currentThread(), KneDataFile.class );

    							List dataFiles = kneSet.getDataFiles();
    							
        						// A stored index that is no longer below the file count is
        						// ignored, so a new data file is added instead.
        						if ( currentFileIndex != null &&
        							 currentFileIndex.intValue() < dataFiles.size() ) {

        							kneDataFile = ( KneDataFile ) dataFiles.get( currentFileIndex );
        						}
        						
        						if ( kneDataFile == null ) {
                                    // The index of the newly added file is the last position; for
                                    // example, a set that had 3 files now has 4, and index 3 is
                                    // stored.
                                    kneDataFile = DatevUtils.addDataFile( kneSet, datevConfig );
        							application.currentTransaction()
            						 	.put( Thread.currentThread(), KneDataFile.class,
                                       new Integer( kneSet.getDataFiles().size() - 1 ) );
        						}
                            }
                            
                            // The transaction is added and the CSV written before the set is
                            // saved, so the saved set already contains the new transaction.
                            DatevUtils.addTransaction( projectile, kneDataFile, datevExportRecord );
                            DatevUtils.writeToCSV( application, datevExportRecord, datevConfig, document );
                            kneSet.save();
                        } catch ( IOException ex ) {
                            throw new DatevException( ex );
                        } catch ( TextFormatException ex ) {
                            throw new DatevException( ex );
                        }
                    }
                }
            } else if ( datevConfig.getModus().equals( "BS" ) ) {
                CollectionDocument exportDocuments
                    = new CollectionDocumentImpl( application );

                if ( document.getType().equals( "InvoiceHeader" ) ) {
                    if ( groupingMode != DatevUtils.GROUPING_NONE ) {
                        try {
                            CollectionDocument lines =
                                DatevEarningsAccounts.splitInvoiceForDatev(
                                    document, groupingMode );

                            for ( int i = 0; i < lines.getDocumentCount(); i++ ) {
                                Document lineDoc = lines.getDocument( i );
                                exportDocuments.addDocument( lineDoc );
                            }
                        } catch ( CostCenterException ex ) {
                            throw new DatevException( ex );
                        }
                    } else {
                        exportDocuments.addDocument( document );
                    }
                } else {
                    exportDocuments.addDocument( document );
                }

                for ( int e = 0; e < exportDocuments.getDocumentCount(); e ++ ) {
                    Document exportDocument = exportDocuments.getDocument( e );

                    datevExportRecord =
                        DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(
                            application, exportDocument, exportAmount,
                            printConstant, cancel, false, testOnly );

                    if ( !testOnly ) {
                        DatevUtils.createBScsv( application, datevExportRecord, datevConfig, document );
                    }
                }
            } else {
                // In any other mode, grouped invoices first have their original lines checked; if
                // any line fails, no record is built at all.
                if ( document.getType().equals( "InvoiceHeader" ) ) {
                    if ( datevConfig.getGroupingMode() != DatevUtils.GROUPING_NONE ) {
                        InvoiceHeader invUtil = new InvoiceHeader( document );
                        CollectionDocument lines = invUtil.getLines();

                        for ( int i = 0; i < lines.getDocumentCount(); i++ ) {
                            Document lineDoc = lines.getDocument( i );
                            // Only lines whose EarningsAccount field carries a CheckAccount
                            // property are checked; such a line needs an earnings account and a
                            // non-zero AmountExternal.
                            if ( lineDoc.getProperty( "EarningsAccount", "CheckAccount" ) != null ) {
                                if ( lineDoc.getValue( "EarningsAccount" ).isNull() ) {
                                    String message = "Invoice line does not have an earnings account";
                                    throw new DatevException( message );
                                } else if ( lineDoc.doubleValue( "AmountExternal" ) == 0 ) {
                                    String message = "Invoice line does not have an external amount";
                                    throw new DatevException( message );
                                }
                            }
                        }
                
                        try {
                            CollectionDocument exportLines =
                                DatevEarningsAccounts.splitInvoiceForDatev( document, groupingMode );
                            
                            // Every split line gets a record, but only the last one is kept as the
                            // return value.
                            for ( int i = 0; i < exportLines.getDocumentCount(); i++ ) {
                                Document lineDoc = exportLines.getDocument( i );
                                datevExportRecord = 
                                	DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(
	                                    application, lineDoc, exportAmount,
    	                                printConstant, cancel, true, testOnly );
                            }
                        } catch ( CostCenterException ex ) {
                            throw new DatevException( ex );
                        }
                        
                        
                    } else {
                        // Invoice Header ohne Groupierung bei Nicht-KNE-Schnittstelle
                        datevExportRecord =
                            DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(
                                application, document, exportAmount,
                                printConstant, cancel, true, testOnly );
                    }
                } else {
                    // Non-invoice documents are exported as a single record in this mode.
                    datevExportRecord =
                        DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(
                            application, document, exportAmount,
                            printConstant, cancel, true, testOnly );
                }

            }
        }

        // The export date is stamped only when booking, not when cancelling, and only on types
        // with a DatevExportDate field. This is reached on every path that did not throw,
        // including test mode and calls with bewegungsdatenExport false.
        if ( !cancel ) {
            if ( document.hasValue( "DatevExportDate" ) ) {
                document.setValue( "DatevExportDate", application.getLocalTime().today() );
            }
        }

        // Returns null for skipped documents and whenever bewegungsdatenExport was false.
        return datevExportRecord;
    }

    /** Liefert die Versionskennung **/
    public static String versionsKennung( Application application ) {

        // Returns four comma-separated parts: version number, account length for transactions,
        // account length for master data, and product abbreviation. With no customization this
        // gives "1,8,8,SELF".
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // The customization may be null; each part then keeps its default.
        Document datevConfig = projectile.getCustomization( "Datev" );
        String versionsNr = "1";
        String trennzeichen = ",";
        String laengeSachkonto = "8";

        // Only the first character of the configured account length is used, after the fill string
        // is appended. For example, "6" stays "6", "12" becomes "1" and is raised to the minimum
        // "4", and "9" is cut to "8".
        if ( datevConfig != null && datevConfig.hasValue( "Kontenlaenge" ) ) {
            laengeSachkonto = datevConfig.stringValue( "Kontenlaenge" );
            laengeSachkonto = laengeSachkonto + DatevUtils.returnFills( 2 );
            laengeSachkonto = laengeSachkonto.substring( 0, 1 );

            // If the first character is blank, the default of 8 is used instead of converting it.
            if ( laengeSachkonto.trim().equals( "" ) ) {
                laengeSachkonto = "8";
            } else {
                int laenge = new Value( laengeSachkonto ).intValue();
                if ( laenge < 4 ) {
                    laengeSachkonto = "4";
                } else if ( laenge > 8 ) {
                    laengeSachkonto = "8";
                }
            }
        }

        // Stammdaten
        String laengeSachkontoStamm = "8";

        // Master-data account length follows the same rule: first character only, blank becomes 8,
        // and the value is clamped to the range 4 to 8.
        if ( datevConfig != null && datevConfig.hasValue( "KontenlaengeStammdaten" ) ) {
            laengeSachkontoStamm = datevConfig.stringValue( "KontenlaengeStammdaten" );
            laengeSachkontoStamm = laengeSachkontoStamm + DatevUtils.returnFills( 2 );
            laengeSachkontoStamm = laengeSachkontoStamm.substring( 0, 1 );

            if ( laengeSachkontoStamm.trim().equals( "" ) ) {
                laengeSachkontoStamm = "8";
            } else {
                int laenge = new Value( laengeSachkontoStamm ).intValue();
                if ( laenge < 4 ) {
                    laengeSachkontoStamm = "4";
                } else if ( laenge > 8 ) {
                    laengeSachkontoStamm = "8";
                }
            }
        }

        String produktKuerzel = "SELF";

        // The product abbreviation is padded with five fill characters and cut to exactly four;
        // for example, "ABCDEF" becomes "ABCD", and "AB" becomes "AB" followed by two fill
        // characters.
        if ( datevConfig != null && datevConfig.hasValue( "ProduktKuerzel" ) ) {
            produktKuerzel = datevConfig.stringValue( "ProduktKuerzel" );
            produktKuerzel = produktKuerzel + DatevUtils.returnFills( 5 );
            produktKuerzel = produktKuerzel.substring( 0, 4 );
        }
        
        // For example, account lengths 6 and 8 with abbreviation "ABCD" give "1,6,8,ABCD".
        String result = versionsNr
                            + trennzeichen
                            + laengeSachkonto
                            + trennzeichen
                            + laengeSachkontoStamm
                            + trennzeichen
                            + produktKuerzel;

        return result;
    }
}
