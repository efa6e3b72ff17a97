/*
 * Handles lifecycle and field-change events on a goods-receipt line, keeping its internal (net)
 * and external (gross) amounts consistent and checking the line against related records. The field
 * handlers set AmountInternal in one of three ways: quantity times the item's purchase price,
 * hours times price, or a share of a linked budget. validityChecking then balances net against
 * gross using the linked VAT rate. It also compares price and hours with the linked job and limits
 * the total received by the ordered amount. After an update or delete, the parent receipt header
 * is saved again, and a changed net amount triggers a recalculation of the linked foreign invoice
 * line.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.warehouseManagement.WarehouseManagementUtils;
import de.norvovex.pmkernel.ReceiptOfGoodsStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ForeignInvoiceUtil;
import de.norvovex.project.Item;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class BackendListener_ReceiptOfGoodsLine extends DefaultTemplateActionListener {

    public BackendListener_ReceiptOfGoodsLine() {
        super();
    }

    /**
     * Presets ValueAddedTax on a new line from the tax link that Projectile returns for the
     * configured country at the current application time. If no country is configured or no tax
     * link comes back, the field is left as it was.
     */
    public void afterCreate(ActionEvent event, Document doc) throws Exception  {
        Application application = doc.getApplication();

        final Projectile aProjectile = application.getComponentOfType(Projectile.class);
        final ConfigDocument aConfig = aProjectile.getConfig();

        String country = aConfig.getCountry();

        if(country!=null) {
            DocumentLink taxDocLink = aProjectile.getTax(country, application.now(), doc);
            if (taxDocLink != null) {
                doc.setValue("ValueAddedTax", taxDocLink);
            }
        }
    }

    /**
     * A quantity change reuses the item handler, so the amount is recomputed from the new
     * NumberItemDbl.
     */
    public void onChange_NumberItem(ActionEvent e, final Document document) throws Exception {
        onChange_Item(e, document);
    }

    /**
     * Derives AmountInternal as quantity times purchase price only while no Budget is linked,
     * because onChange_Budget sets the amount in that case. An empty quantity is written back as
     * 1, so an item priced at 12.50 with no NumberItemDbl gives 12.50.
     */
    public void onChange_Item(ActionEvent e, final Document document) throws Exception {
        final Application application=document.getApplication();
        Document itemDoc = null;
        double numberItem = 1.0;

        if(document.getValue("Budget").isNull()) {
            if(document.getValue("NumberItemDbl").isNull()) {
                document.setValue("NumberItemDbl", new Value(numberItem));
            } else {
                numberItem = document.doubleValue("NumberItemDbl");
            }
            if(!document.getValue("Item").isNull()) {
                DocumentLink itemLink = document.documentLinkValue("Item");
                // Access control is switched off on this link so the item is read regardless of
                // the current user's rights to it.
                itemLink.setAccessControl(false);
                try {
                    itemDoc = application.getDocument(itemLink);
                } catch (DatastoreException ex) {
                        application.handleException(ex);
                } catch (AccessException ex) {
                        application.handleException(ex);
                }

                // Prices are looked up as of the receipt header's Date when one is set, otherwise
                // as of the current local time, so a back-dated receipt uses the price valid on
                // that day.
                DateTime date = application.getLocalTime().now();
                if(!document.getValue("ReceiptOfGoods").isNull()) {
                    Document rog = document.followLink("ReceiptOfGoods", false);
                    if(rog != null && !rog.getValue("Date").isNull()) {
                        date = rog.dateValue("Date");
                    }
                }

                Item.ItemPriceUtil ipu = Item.getItemPrice(itemDoc, date);

                document.setValue("AmountInternal", numberItem * ipu.getPurchasePrice());

                String description = itemDoc.stringValue("Description");
                // An empty item description leaves any text already on the line untouched.
                if (!StringUtils.isEmpty(description)) {
                    document.setValue("Description", itemDoc.stringValue("Description"));
                }
            }
        }
    }

    /**
     * A price change recomputes the same hours-times-price amount as an hours change.
     */
    public void onChange_Price(ActionEvent e, final Document document) throws Exception {
        onChange_Hours(e, document);
    }

     /**
      * Sets AmountInternal once both fields exist, for example 7.5 hours at 80 gives 600. Only a
      * zero product also sets AmountExternal, to 0; a nonzero product leaves the gross as it was.
      */
     public void onChange_Hours(ActionEvent e, final Document document) throws Exception {
         if (document.hasValue("Hours") && document.hasValue("Price")) {
             double sum = document.doubleValue("Hours")*document.doubleValue("Price");

             document.setValue("AmountInternal", sum);
             if (sum == 0) {
                 document.setValue("AmountExternal", sum);
             }
         }
     }

     /**
      * Sets AmountInternal to the completed share of the linked budget's BudgetIntern. An empty
      * PercentCompleted counts as 100, and 40 percent of a 5000 budget gives 2000.
      */
     public void onChange_Budget(ActionEvent e, final Document document) throws Exception {
        double percentCompleted = 100.0;
        if (!document.getValue("PercentCompleted").isNull()) {
            percentCompleted = document.doubleValue("PercentCompleted");
        }

        if (document.hasValue("Budget") && !document.getValue("Budget").isNull()) {
            Document budgetDoc = document.followLink("Budget");
            document.setValue("AmountInternal", (percentCompleted/100) * budgetDoc.doubleValue("BudgetIntern"));
        }
     }

	/**
	 * Runs the generic field validation, then balances net and gross and adds severity-1 marks for
	 * the job checks and a severity-2 mark for the order-line check. As side effects it writes
	 * AmountExternal or AmountInternal, and Hours, AssignedHours and DiffHours. It returns false
	 * and stores the collected validity on the document when anything was found, otherwise true.
	 */
	@Override
	public boolean validityChecking( ActionEvent e, final Document document ) {
            final Application application = document.getApplication();
            final DocumentValidator validator = new DocumentValidator();
            DocumentValidity validity = validator.validate(document);

            double net = document.doubleValue("AmountInternal");
            double gros = document.doubleValue("AmountExternal");
			Value employee = new Value(Value.TYPE_DOCUMENT_LINK);
			if(document.hasValue("Employee")) {
				employee = document.getValue("Employee");
			}
			// If the VAT document is missing or cannot be read, the rate stays 0, and net and
			// gross are then derived as equal.
			double vat = 0; 

            // Both values start as the current VAT link, and vatOriginal is replaced by the stored
            // value only for a line with nonzero state, so a line in state 0 never counts as a VAT
            // change.
            Value vatNow = document.getValue("ValueAddedTax"); 
            Value vatOriginal = document.getValue("ValueAddedTax");               
            Value job = new Value(Value.TYPE_DOCUMENT_LINK);
            if(document.hasValue("Job")) {
                job = document.getValue("Job");
            }           

            try {
                Document vatDocument = application.getDocument(document.documentLinkValue("ValueAddedTax"));

                if(vatDocument != null) {
                    vat = vatDocument.doubleValue("TaxAmount");
                }
            } catch(Exception ex) {
                application.handleException(ex);
            }

			double netOld = net;
			double grosOld = gros;
			Value employeeOld = employee;
            Value oldJob = new Value(Value.TYPE_DOCUMENT_LINK);

            try {

                // In state 0 the old amounts are taken as 0, so any nonzero amount counts as
                // changed. Otherwise a copy is reloaded to read the persisted values from before
                // this edit.
                if(document.getState()!= 0) {
                    // Reloading a copy gives the saved values without discarding the unsaved edits
                    // held in document itself.
                    Document oldorderLine = new DocumentImpl(document);
                    oldorderLine.cloneFrom(document, true, false, false);
                    oldorderLine.reload();

    				netOld = oldorderLine.doubleValue("AmountInternal");
    				grosOld = oldorderLine.doubleValue("AmountExternal");
                    vatOriginal = oldorderLine.getValue("ValueAddedTax");

    				if(oldorderLine.hasValue("Employee")) {
    					employeeOld = oldorderLine.getValue("Employee");
    				}
                    if(oldorderLine.hasValue("Job")) {
                        oldJob = oldorderLine.getValue("Job");
                    }
                } else {
					netOld = 0.0;
					grosOld = 0.0;
				}

            } catch (DatastoreException ex)  {
                    application.log(ex);
            }

            boolean netChanged = (net != netOld);
            boolean grosChanged = (gros != grosOld);
            boolean vatChanged = !vatOriginal.compareTo((byte) 0, vatNow);

			// Net takes priority: if net or VAT changed and net is positive, gross becomes
			// net*(100+vat)/100, so 100 at 19 gives 119. Otherwise a changed gross or VAT turns
			// 119 back into a net of 100. Both results are rounded to 6 decimals.
			if((netChanged || vatChanged) && net > 0) {
				document.setValue("AmountExternal", Value.round(net*(100+vat)/100, 6));
			} else if(grosChanged || vatChanged) {									
				document.setValue("AmountInternal", Value.round(gros*100/(100+vat),6));
			}

            // The job checks run only when the line has both Job and AssignedHours and the Job
            // field is visible. A missing Visible property counts as visible.
            if (document.hasValue("Job") && document.hasValue("AssignedHours")) {
                Value visible = document.getProperty("Job", "Visible");
                if (visible==null || visible.booleanValue()) {
                    double sumHours = 0.0;

                    if( !document.getValue("Job").isNull() ) {
                        final DocumentLink link = document.documentLinkValue("Job");
                        link.setAccessControl(false);
                        try {
                            final Document jobDoc = application.getDocument(link);
                            Value comparePrice = document.getProperty("Price", "ComparePrice");
                            // The price and ordered-hours checks run only when the Price field
                            // carries a true ComparePrice property.
                            if (comparePrice != null && comparePrice.booleanValue()) {
                                Projectile projectile = application.getComponentOfType(Projectile.class);
                                DateTime date = application.getLocalTime().now();
                                double price = document.doubleValue("Price");
                                double hourlyPriceExternal = ExternalJobPricing.getExternalPrice(jobDoc, projectile.getSettings(),
                                        date, projectile.getComputationCache(), true);
                                // A price above the job's current external hourly price adds a
                                // severity-1 mark on Price, showing that hourly price with two
                                // decimals.
                                if (price > hourlyPriceExternal) {
                                    if(validity == null) {
                                        validity = new DocumentValidity( document, (byte) 1, null );
                                    } else {
                                        validity.add(document.getValidity());
                                    }
                                    String message = new LocalizedString("Validity", "The price exceeds the external hourly price of the job: $0", StringUtils.printPrecision(hourlyPriceExternal, 2)).toString(application);
                                    validity.invalidateField("Price", (byte) 1, message);
                                }
                                // Sums Hours over every line for this job whose receipt header is
                                // not cancelled, using this line's current Hours in place of its
                                // query result. Hours is flagged when the total exceeds the job's
                                // EstimatedTime: 30 here plus 50 elsewhere is 80, which exceeds an
                                // estimate of 70.
                                Query query = new Query();
                                query.setDocumentType("ReceiptOfGoodsLine");
                                query.setAccessControl(false);
                                query.add(Query.exp("Job", "=", new Value(job)));
                                // The join gives each line's header the alias
                                // ReceiptOfGoodsHeader, so the next condition can filter on the
                                // header's status.
                                query.add(Query.exp("ReceiptOfGoodsLine.ReceiptOfGoods", "->", "ReceiptOfGoodsHeader"));
                                query.add(Query.exp("ReceiptOfGoodsHeader.ReceiptOfGoodsStatus", "!=", new Value(ReceiptOfGoodsStatus.CANCELLED.toString())));

                                CollectionDocument orderLines = application.performQuery(query);
                                double estimatedTimeJob = jobDoc.doubleValue("EstimatedTime");
                                double orderedHours = document.doubleValue("Hours");
                                for (int o=0; o<orderLines.getDocumentCount(); o++) {
                                    Document doc = orderLines.getDocument(o);
                                    if (!doc.equals(document)) {
                                        orderedHours += doc.doubleValue("Hours");
                                    }
                                }
                                if (orderedHours > estimatedTimeJob) {
                                    if (validity==null) {
                                        validity = new DocumentValidity(document, (byte) 1, null);
                                    } else {
                                        validity.add(document.getValidity());
                                    }
                                    String message = new LocalizedString("Validity", "The number of hours ordered $0 exceeds estimated time of job: $1", StringUtils.printPrecision(orderedHours, 2), StringUtils.printPrecision(estimatedTimeJob, 2)).toString(application);
                                    validity.invalidateField("Hours", (byte) 1, message);
                                }
                            }
                            // The job's ActualTime becomes the assigned hours. If the job cannot
                            // be read, the value stays 0.
                            sumHours += jobDoc.doubleValue("ActualTime");
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        } catch (AccessException ex) {
                            // do nothing
                        }
                    }
                    // Hours is overwritten with the job's actual time only when the job link
                    // differs from the stored one. On a line in state 0 oldJob is an empty link,
                    // so choosing a job there resets Hours.
                    if (!job.compareTo((byte) 0, oldJob)) {
                        document.setValue("Hours", sumHours);
                    }

                    document.setValue("AssignedHours", sumHours);
                    // DiffHours is Hours minus the assigned hours, so 40 booked against 32 actual
                    // gives 8.
                    double diff = document.doubleValue("Hours") - sumHours;
                    document.setValue("DiffHours", diff);
                }
            }

            if (!document.getValue("OrderLine").isNull()) {
                Query query = new Query();

                query.setDocumentType("ReceiptOfGoodsLine");
                query.setAccessControl(false);
                query.add(Query.exp("OrderLine", "=", document.getValue("OrderLine")));
                // Excludes this line itself, then checks that all received amounts together do not
                // exceed the order line's amount.

                double sumAmount = 0.0;
                CollectionDocument rogLines = application.performQuery(query);
                for (int i=0; i<rogLines.getDocumentCount(); i++) {
                    Document doc = rogLines.getDocument(i);
                    if (!doc.equalKeys(document)) {
                        sumAmount += doc.doubleValue("AmountInternal");
                    }
                }

                // If the order line cannot be found, the ordered amount stays 0 and any positive
                // total is flagged.
                double orderedAmount = 0.0;
                try {
                    Document orderLineDoc = document.followLink("OrderLine");
                    orderedAmount = orderLineDoc.doubleValue("AmountInternal");
                } catch (DataNotFoundException e1) {
                    application.log(e1);
                } catch (AccessException e1) {
                    // do nothing
                }

                double amount = document.doubleValue("AmountInternal");
                // diff is how far all receipts together exceed the order: 300 here plus 800 on
                // other lines, against 1000 ordered, gives 100.
                double diff = amount + sumAmount - orderedAmount;
                if (diff>0.0) {
                    LocalizedString message = new LocalizedString("Validity", "The amount exceeds the ordered amount by $0", application.formatInDefaultCurrency(diff));
                    if (validity==null) {
                        validity = new DocumentValidity(document, (byte) 2, null);
                    } else {
                        validity.add(document.getValidity());
                    }
                    validity.invalidateField("AmountInternal", (byte) 2, message);
                }
            }

            // The stored validity is cleared and then merged with what the document reports. Any
            // non-null result, whatever its severity, is stored and makes the method return false.
            document.setValidity(null);
            if(validity == null) {
                validity = document.getValidity();
            } else {
                validity.add(document.getValidity());
            }

            if(validity != null) {
                document.setValidity(validity);

                return false;
            } else {
                return true;
            }
        }

    /**
     * After a save, this fills an empty Price from the job when the job link changed. It then
     * saves the receipt header again and, if the net amount changed, recalculates the linked
     * foreign invoice line.
     */
    public void afterUpdate(ActionEvent e, final Document document) throws Exception {
        final Application application = document.getApplication();
        Document beforeUpdate = document.getDocumentBeforeUpdate();

        // - updating a price of job == updating a hourly price of external job
        if (document.hasValue("Job")) {
            Value visible = document.getProperty("Job", "Visible");
            if (visible==null || visible.booleanValue()) {
                // This needs a previous state, a changed and non-empty job, and an empty Price, so
                // a price the user entered is not overwritten.
                if (beforeUpdate!=null && ! beforeUpdate.getValue("Job").compareTo((byte) 0, document.getValue("Job")) && !document.getValue("Job").isNull() && document.getValue("Price").isNull()) {
                    ComputationCache recalculateCache;
                    final Document job;
                    try {

                        final DocumentLink jobLink = document.documentLinkValue("Job");
                        jobLink.setAccessControl(false);
                        job = application.getDocument(jobLink);
                        if (job != null) {
                            Projectile projectile = application.getComponentOfType(Projectile.class);
                            recalculateCache = projectile.getComputationCache();
                            // The external hourly price is taken as of the current moment, not the
                            // receipt date.
                            double hourlyPriceExternal = ExternalJobPricing.getExternalPrice(job, projectile.getSettings(), new DateTime(), recalculateCache, true);
                            document.setValue("Price", hourlyPriceExternal);
                            document.save(true);
                        }
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                }
            }
        }

        // Saves the linked header again, with access control off, and does nothing when no header
        // is linked.
        if(document.getValue("ReceiptOfGoods").documentLinkValue()!=null)
        try {
            final DocumentLink link = document.getValue("ReceiptOfGoods").documentLinkValue();
            link.setAccessControl(false);
            Document rogHeader = application.getDocument(link, true);
            rogHeader.save(true);
        } catch (DatastoreException ex) {
            application.handleException(ex);
        } catch (AccessException ex) {
            application.handleException(ex);
        }

        // The foreign invoice line is recalculated when one is linked and either no previous state
        // exists or AmountInternal differs from it.
        if( !document.getValue("ForeignInvoiceLine").isNull() && 
                ( beforeUpdate == null || 
                    !document.getValue("AmountInternal").equals(
                    beforeUpdate.getValue("AmountInternal") ) ) ) {
            try {
                Document fil = document.followLink("ForeignInvoiceLine");

                ForeignInvoiceUtil.recalculateDifferenceForTheLine(
                        fil, 
                        fil.getApplication());
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
        }

    }

    /**
     * Saves the receipt header again once the line is deleted, then has WarehouseManagementUtils
     * remove warehouse references to the deleted line.
     */
    public void afterDelete(ActionEvent e, final Document document) throws Exception {
        final Application application = document.getApplication();

        try {
            final DocumentLink link = document.getValue("ReceiptOfGoods").documentLinkValue();
            // Dropping the cached document on the link and reloading makes the header come fresh
            // from the datastore; a header that no longer exists is ignored.
            link.setDocument(null);
            final Document rogHeader = application.getDocument(link);
            rogHeader.reload();
            rogHeader.save(true);
        } catch (DataNotFoundException ex) {
            // do nothing
        } catch (DatastoreException ex) {
            application.handleException(ex);
        } catch (AccessException ex) {
            application.handleException(ex);
        }

        WarehouseManagementUtils.removeReferenceOnDelete(document);

    }

}
