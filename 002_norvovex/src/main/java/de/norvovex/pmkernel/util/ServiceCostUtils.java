/*
 * Helpers for service cost documents and the Service, Product and ProductComponent documents that
 * host them. getHost and getActualCost go from a cost to its host and from a host to its currently
 * valid cost. createModifiedFromExisting clones a host together with its current cost as a new
 * design copy, and cancelDocuments sets the same disabled or canceled states that the parent walks
 * treat as inactive. The parent and child walks never link documents directly: they pass through
 * entry documents that hold "Component", "ParentComponent" and "Amount", and they resolve those
 * entries through getParent and getChild.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import java.util.Map;

public class ServiceCostUtils {

    /**
     * The first filled link wins, checked in the order ProductComponent, Product, Service. This is
     * the same field that createModifiedFromExisting fills, because it names the field after the
     * host's type.
     */
    public static Document getHost(Document costs) throws DataNotFoundException, AccessException {
        String host = null;
        if (!costs.getValue("ProductComponent").isNull()) {
            host = "ProductComponent";
        } else if (!costs.getValue("Product").isNull()) {
            host = "Product";
        } else if (!costs.getValue("Service").isNull()) {
            host = "Service";
        }
        return costs.followLink(host, false);
    }

    /**
     * Uses the current moment as the reference time.
     */
    public static Document getActualCost(Document host) {
        return getActualCost(host, new DateTime());
    }

    /**
     * Picks the "Valid" cost with the latest ValidFrom that is not after today. Example: ValidFrom
     * on days 5, 20 and 40 with today at day 30 gives the day-20 cost, since day 40 is in the
     * future and day 5 is earlier than day 20. If two costs share the same ValidFrom, the one
     * listed later wins, because only a strictly later stored date causes a skip. The method
     * returns null when no cost qualifies.
     */
    public static Document getActualCost(Document host, DateTime today) {
        Document serviceCost = null;
        DateTime validFrom = null;
        // A null or empty reference date falls back to now instead of failing.
        if (today == null || today.isNull()) {
            today = new DateTime();
        }
        if (!host.getValue("ServiceCosts").isNull()) {
            Application application = host.getApplication();
            for (Value serviceCostValue : host.collectionValue("ServiceCosts")) {
                try {
                    Document current = application.load(serviceCostValue.documentLinkValue());
                    if (J.equal(current.stringValue("Status"), "Valid")) {
                        DateTime vf = current.dateTimeValue("ValidFrom");
                        if (validFrom != null && validFrom.compare(vf) > 0) {
                            continue;
                        }
                        if (vf.compare(today) > 0) {
                            continue;
                        }
                        serviceCost = current;
                        validFrom = vf;
                    }
                } catch (DataNotFoundException e) {
                    application.log(e);
                }
            }
        }
        return serviceCost;
    }

    /**
     * Creates a new document of the same type as the given host and copies every non-key field
     * whose CopyToDuplicate property is true (true when the property is absent). It then saves the
     * copy, opens it, and links a design copy of the current cost to it.
     */
    public static void createModifiedFromExisting(Document currentServiceCost) throws DatastoreException, ApplicationException {
        Application application = currentServiceCost.getApplication();
        String documentType = currentServiceCost.getType();
        Document newHost = application.create(documentType);
        Document newServiceCost = null;
        for (int i = 0; i < currentServiceCost.size(); i++) {
            String fieldName = currentServiceCost.getName(i);
            boolean copyToDuplicate = currentServiceCost.getProperty(i, "CopyToDuplicate", new Value(true)).booleanValue();
            if (!currentServiceCost.isKey(i) && copyToDuplicate) {
                String type = currentServiceCost.getField(i).getAllowedDocumentType();
                // Link collections pointing at hosts are copied only with their active members.
                // For Service targets, an entry is dropped when the target's state field reads
                // "disabled"; for the other two types it is dropped when the field reads
                // "canceled". Each target names its own state field through its StateField
                // property.
                if (currentServiceCost.getType(i) == 7 && (
                        type.equals("Service") || type.equals("Product") || type.equals("ProductComponent"))) {
                    String disabled1 = type.equals("Service") ? "disabled" : "canceled";
                    ValueList docList = new ValueList();
                    for (Value docLink : currentServiceCost.collectionValue(fieldName)) {
                        try {
                            Document doc = application.load(docLink.documentLinkValue());
                            String stateField = doc.getProperty("StateField").stringValue();
                            if (!J.equal(doc.stringValue(stateField), disabled1))
                                docList.add(docLink);
                        } catch (DataNotFoundException e) {
                            application.log(e);
                        }
                    }
                    newHost.setValue(fieldName, docList);
                } else if (fieldName.equals("ServiceCosts")) {
                    Document actualCost = getActualCost(currentServiceCost);
                    if (actualCost != null) {
                        newServiceCost = new Document(actualCost, false, true);
                        newServiceCost.setValue("Status", "Design");
                    }
                } else
                    newHost.setValue(i, currentServiceCost.getValue(i));
            }
        }
        // The copy keeps a link back to its source until removeLinkToOriginal clears it.
        newHost.setValue("Original", new Value(currentServiceCost));
        // The host is saved before the cost copy is pointed at it, and the cost is then saved
        // through a field named after the host type.
        newHost.save(true, false);
        if (newServiceCost != null) {
            newServiceCost.setValue(documentType, new Value(newHost));
            newServiceCost.save(true, false);
        }
        newHost.reload();
        application.show(newHost);
    }

    /**
     * Clears the Original link by setting an empty document-link value, then saves immediately.
     */
    public static void removeLinkToOriginal(Document document) throws DatastoreException, ApplicationException {
        document.setValue("Original", new Value(Value.TYPE_DOCUMENT_LINK));
        document.save(true, false);
    }

    /**
     * Any exception is passed to the caller and stops the loop, but documents saved before it stay
     * changed. Notifications are turned off on each document before its state is changed.
     */
    public static void cancelDocuments(Application application,
                                       ValueList documentValues) throws Exception {
        for (Value documentValue : documentValues) {
            Document parent = application.load(documentValue.documentLinkValue());
            parent.setNotifyOn(false);
            // Services use Phase/"disabled" and other types use Status/"canceled". These are the
            // values that getParents and createModifiedFromExisting treat as inactive.
            if (parent.getType().equals("Service"))
                parent.setValue("Phase", new Value("disabled"));
            else
                parent.setValue("Status", new Value("canceled"));
            parent.save(true, false);
        }
    }

    /**
     * Collects the active ancestors of a Service, Product or ProductComponent. Any other type
     * gives an empty list. An exception is logged and whatever was collected up to that point is
     * returned.
     */
    public static ValueList getParents(Document document) {
        Application application = document.getApplication();
        String type = document.getType();
        ValueList parentValues = new ValueList();
        try {
            if (type.equals("Service"))
                getServiceParents(document, parentValues);
            else if (type.equals("Product"))
                getProductParents(document, parentValues);
            else if (type.equals("ProductComponent"))
                getProductComponentParents(document, parentValues);
        } catch (Exception ex) {
            application.log(ex);
        }
        return parentValues;
    }

    /**
     * Climbs through ParentServices, adding each active parent and then its own parents
     * depth-first. An inactive parent is neither added nor climbed past. A parent reachable along
     * two paths is added twice.
     */
    private static void getServiceParents(Document currentService,
                                          ValueList parentValues) throws DataNotFoundException, AccessException {
        Application application = currentService.getApplication();
        ValueList parentServiceValues = currentService.collectionValue("ParentServices");
        for (Value parentServiceValue : parentServiceValues) {
            Document parentService = getParent(application, parentServiceValue);
            if (parentService != null && !J.equal(parentService.stringValue("Phase"), "disabled")) {
                parentValues.add(parentServiceValue);
                getServiceParents(parentService, parentValues);
            }
        }
    }

    /**
     * Walks parent products first, each followed by its own ancestors, and then the services the
     * product belongs to, each followed only by service ancestors.
     */
    private static void getProductParents(Document currentProduct,
                                          ValueList parentValues) throws DataNotFoundException, AccessException {
        Application application = currentProduct.getApplication();
        ValueList parentProductsValues = currentProduct.collectionValue("ParentProducts");
        ValueList parentServicesValues = currentProduct.collectionValue("Services");
        for (Value parentProductValue : parentProductsValues) {
            Document parentProduct = getParent(application, parentProductValue);
            if (parentProduct != null && !J.equal(parentProduct.stringValue("Status"), "canceled")) {
                parentValues.add(parentProductValue);
                getProductParents(parentProduct, parentValues);
            }
        }
        for (Value parentServicesValue : parentServicesValues) {
            Document parentService = getParent(application, parentServicesValue);
            if (parentService != null && !J.equal(parentService.stringValue("Phase"), "disabled")) {
                parentValues.add(parentServicesValue);
                getServiceParents(parentService, parentValues);
            }
        }
    }

    /**
     * A component's parents are the products listed in its Products field; from there the walk
     * continues as a product walk.
     */
    private static void getProductComponentParents(Document currentProductComponent,
                                                   ValueList parentValues) throws DataNotFoundException, AccessException {
        Application application = currentProductComponent.getApplication();
        ValueList parentProductsValues = currentProductComponent.collectionValue("Products");
        for (Value parentProductValue : parentProductsValues) {
            Document parentProduct = getParent(application, parentProductValue);
            if (parentProduct != null && !J.equal(parentProduct.stringValue("Status"), "canceled")) {
                parentValues.add(parentProductValue);
                getProductParents(parentProduct, parentValues);
            }
        }
    }

    /**
     * Fills allDocuments with this document and everything below it, each mapped to the Amount of
     * the entry that reached it. Amounts are not multiplied along the path. Example: service S
     * reaching service T through an entry with Amount 2, and T reaching product P through an entry
     * with Amount 3, gives S to currentAmount, T to 2 and P to 3, not 6. A document reached twice
     * keeps the amount from the later visit. A missing document throws and stops the walk.
     */
    public static void getSubDocuments(Document currentDocument, Map<Value, Double> allDocuments, double currentAmount) throws DataNotFoundException {
        Application application = currentDocument.getApplication();
        allDocuments.put(new Value(currentDocument), currentAmount);
        String type = currentDocument.getType();
        if (type.equals("Service")) {
            ValueList subServices = currentDocument.collectionValue("SubServices");
            for (Value sub : subServices) {
                Document subDocument = application.load(sub.documentLinkValue());
                DocumentLink componentLink = subDocument.documentLinkValue("Component");
                Document subService = application.load(componentLink);
                getSubDocuments(subService, allDocuments, subDocument.doubleValue("Amount"));
            }
            ValueList products = currentDocument.collectionValue("Products");
            for (Value product : products) {
                Document subDocument = application.load(product.documentLinkValue());
                DocumentLink componentLink = subDocument.documentLinkValue("Component");
                Document prod = application.load(componentLink);
                getSubDocuments(prod, allDocuments, subDocument.doubleValue("Amount"));
            }
        } else if (type.equals("Product")) {
            ValueList subProducts = currentDocument.collectionValue("SubProducts");
            for (Value sub : subProducts) {
                Document subDocument = application.load(sub.documentLinkValue());
                DocumentLink componentLink = subDocument.documentLinkValue("Component");
                Document subProduct = application.load(componentLink);
                getSubDocuments(subProduct, allDocuments, subDocument.doubleValue("Amount"));
            }
            ValueList productComponents = currentDocument.collectionValue("ProductComponents");
            for (Value component : productComponents) {
                Document subDocument = application.load(component.documentLinkValue());
                DocumentLink componentLink = subDocument.documentLinkValue("Component");
                Document productComponent = application.load(componentLink);
                getSubDocuments(productComponent, allDocuments, subDocument.doubleValue("Amount"));
            }
        }
    }

    /**
     * Takes the minimum of probe over every sub-service at any depth. The start value of 100.0
     * caps the result, and an empty list returns 100.0. Example: probes 40 and 70 give 40. Entries
     * whose child cannot be loaded are skipped.
     */
    public static double getMinFromSubServices(ValueList subs, String probe, Application application) {
        double minFromSub = 100.0;
        for (Value v : subs) {
            Document sub = getChild(application, v);
            if (sub != null) {
                minFromSub = Math.min(sub.doubleValue(probe), minFromSub);
                double min = getMinFromSubServices(sub.collectionValue("SubServices"), probe, application);
                minFromSub = Math.min(min, minFromSub);
            }
        }
        return minFromSub;
    }

    /**
     * The mirror of the minimum walk, starting at 0.0. An empty list returns 0.0 and negative
     * probe values never show up in the result.
     */
    public static double getMaxFromSubServices(ValueList subs, String probe, Application application) {
        double maxFromSub = 0.0;
        for (Value v : subs) {
            Document sub = getChild(application, v);
            if (sub != null) {
                maxFromSub = Math.max(sub.doubleValue(probe), maxFromSub);
                double max = getMaxFromSubServices(sub.collectionValue("SubServices"), probe, application);
                maxFromSub = Math.max(max, maxFromSub);
            }
        }
        return maxFromSub;
    }

    /**
     * Resolves a link entry to the document in its ParentComponent field. If loading fails, the
     * failure is logged and the method returns null.
     */
    public static Document getParent(Application application, Value subValue) {
        Document parent = null;
        try {
            Document sub = application.load(subValue.documentLinkValue());
            parent = application.load(sub.documentLinkValue("ParentComponent"));
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }
        return parent;
    }

    /**
     * Resolves a link entry to the document in its Component field. If loading fails, the failure
     * is logged and the method returns null.
     */
    public static Document getChild(Application application, Value subValue) {
        Document child = null;
        try {
            Document sub = application.load(subValue.documentLinkValue());
            child = application.load(sub.documentLinkValue("Component"));
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }
        return child;
    }

}
