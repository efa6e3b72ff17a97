/*
 * Holds one price found for a document: a work price read from a source price document, plus any
 * resource prices added later, with the running total of both. The static getPricings loads a
 * price header, picks its detail documents (optionally only those in a given currency) and turns
 * each into an instance whose root is the caller's document. getEarliestDate and printPrices then
 * read over such lists. The source document is kept as its type, key strings and primary key
 * rather than as a loaded document, and getWorkPriceSource rebuilds a link from them when asked.
 */
package de.norvovex.project.pricing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PricingInformation {

    /**
     * Work price plus every resource price added through addResource; for example a work price of
     * 100 with resources of 20 and 30 gives 150.
     */
    private double totalPrice;
    private double workPrice;
    private double resourcePrice;
    private Double projectCurrencyPrice;

    private DateTime date;

    private List<ResourcePricing> resources = new ArrayList<ResourcePricing>();

    private String workPriceDocumentType;
    /**
     * Key strings of the source document's link, copied one by one in the constructor;
     * getWorkPriceSource uses them only when there is no primary key.
     */
    private String[] workPriceDocumentKeys;
    private Long workPricePrimaryKey;

    private DocumentLink rootDocument;

    /**
     * Price taken from the given source document.
     */
    public PricingInformation(Document rootDocument, Document sourceDocument, DateTime date, double price,
            Double projectCurrencyPrice) {
        if (rootDocument != null) {
            this.rootDocument = rootDocument.createDocumentLink();
        }
        // With a null source document, type, keys and primary key all stay null.
        if (sourceDocument != null) {
            this.workPriceDocumentType = sourceDocument.getType();
            DocumentLink link = sourceDocument.createDocumentLink();
            final int max = link.getKeyCount();
            this.workPriceDocumentKeys = new String[max];
            for (int i = 0; i < max; i++)
                workPriceDocumentKeys[i] = link.getKey(i);
            this.workPricePrimaryKey = sourceDocument.getPrimaryKey();
        }
        this.workPrice = price;
        // totalPrice is still zero here, so after construction it equals the work price; resource
        // prices are added to it later.
        this.totalPrice += price;
        this.projectCurrencyPrice = projectCurrencyPrice;
        this.date = date;
    }

    public PricingInformation(Document sourceDocument, double price, Double projectCurrencyPrice) {
        this(sourceDocument, sourceDocument, null, price, projectCurrencyPrice);
    }

    // use if the price document is directly available
    private PricingInformation(Document sourceDocument) {
        this(sourceDocument, sourceDocument, sourceDocument.dateValue("Date"), sourceDocument.doubleValue("Price"),
                null);
    }

    // use if the price document is directly available
    private PricingInformation(Document rootDocument, Document sourceDocument) {
        // Used by getPricings: the caller's document becomes the root while Date and Price are
        // read from the price detail, and no project currency price is set, so
        // getProjectCurrencyPrice falls back to the work price.
        this(rootDocument, sourceDocument, sourceDocument.dateValue("Date"), sourceDocument.doubleValue("Price"), null);
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public double getWorkPrice() {
        return workPrice;
    }

    public double getResourcePrice() {
        return resourcePrice;
    }

    /**
     * A null date stays null; otherwise a new DateTime built from the field is returned rather
     * than the field object itself.
     */
    public DateTime getDate() {
        return date == null ? null : new DateTime(date);
    }

    /**
     * Returns the price in the project currency if one was given, otherwise the work price.
     */
    public double getProjectCurrencyPrice() {
        if (projectCurrencyPrice != null) {
            return projectCurrencyPrice;
        } else {
            return getWorkPrice();
        }
    }

    public DocumentLink getWorkPriceSource() {
        return getWorkPriceSource(false);
    }

    public DocumentLink getWorkPriceSource(boolean checkDocumentLinkFormat) {

        int keyNumber = workPriceDocumentKeys.length;
        Value[] keys = new Value[keyNumber];

        // A stored primary key takes precedence: the link is built from type and primary key, and
        // the key strings are not used.
        if (workPricePrimaryKey != null) {
            return new DocumentLink("Default", workPriceDocumentType, workPricePrimaryKey);
        }

        for (int i = 0; i < keyNumber; i++) {
            // With the format check on, keys starting with '^' get type TYPE_DOCUMENT_LINK instead of
            // the default; an empty key string would throw here.
            if (checkDocumentLinkFormat && workPriceDocumentKeys[i].charAt(0) == '^') {
                keys[i] = new Value(workPriceDocumentKeys[i], Value.TYPE_DOCUMENT_LINK);
            } else {
                keys[i] = new Value(workPriceDocumentKeys[i]);
            }
        }

        return new DocumentLink("Default", workPriceDocumentType, keys);

    }

    public DocumentLink getRootDocument() {
        return rootDocument;
    }

    public void addResource(Document resourceItem, Document priceItem, double price) {

        // The stored links have their document cleared, so a ResourcePricing keeps only the
        // reference to each item, not the loaded document.
        DocumentLink resourceItemLink = resourceItem.createDocumentLink();
        resourceItemLink.setDocument(null);

        DocumentLink priceItemLink = priceItem.createDocumentLink();
        priceItemLink.setDocument(null);

        ResourcePricing rp = new ResourcePricing(resourceItemLink, priceItemLink, price);

        resources.add(rp);

        // Both sums grow together, keeping totalPrice equal to workPrice plus resourcePrice.
        totalPrice += price;
        resourcePrice += price;

    }

    public int getResourcePricesNumber() {
        return resources.size();
    }

    /**
     * Index runs from 0 to getResourcePricesNumber() - 1; List.get throws
     * IndexOutOfBoundsException outside that range.
     */
    public ResourcePricing getResourcePrice(int index) {
        return resources.get(index);
    }

    /**
     * One resource item with the price item it was priced from and the amount, as recorded by
     * addResource.
     */
    public static class ResourcePricing {

        private DocumentLink resourceItemLink;
        private DocumentLink priceItemLink;
        private double price;

        public ResourcePricing(DocumentLink resourceItemLink, DocumentLink priceItemLink, double price) {
            this.resourceItemLink = resourceItemLink;
            this.priceItemLink = priceItemLink;
            this.price = price;
        }

        public DocumentLink getResourceItemLink() {
            return resourceItemLink;
        }

        public DocumentLink getpPriceItemLink() {
            return priceItemLink;
        }

        public double getPrice() {
            return price;
        }

    }

    public static List<PricingInformation> getPricings(Application application, Document rootDoc,
            DocumentLink priceLink, DocumentLink projectCurrency) {

        List<PricingInformation> pricings = new ArrayList<PricingInformation>();

        if (priceLink != null) {
            // Access control is turned off on the caller's link object itself, so the header loads
            // regardless of the current user's rights.
            priceLink.setAccessControl(false);
            try {
                // load header with all positions
                Document priceHeader = application.load(priceLink);
                // Each entry of JobPriceDetails is a link to one price detail; the order of the
                // result follows this collection.
                ValueList details = priceHeader.collectionValue("JobPriceDetails");
                for (Value linkValue : details) {
                    try {
                        DocumentLink ll = linkValue.documentLinkValue();
                        ll.setAccessControl(false);
                        Document priceDetail = application.load(ll);
                        boolean usePricing = false;
                        // With a project currency, only details whose Currency link equals it are
                        // used, and details with no or a null Currency are skipped; without a
                        // project currency every detail is used.
                        if (projectCurrency != null) {
                            if (priceDetail.has("Currency") && !priceDetail.getValue("Currency").isNull()) {
                                if (priceDetail.documentLinkValue("Currency").equals(projectCurrency)) {
                                    usePricing = true;
                                }
                            }
                        } else {
                            usePricing = true;
                        }

                        if (usePricing) {
                            // use the price detail
                            PricingInformation priceInfo = new PricingInformation(rootDoc, priceDetail);
                            pricings.add(priceInfo);
                        }
                    } catch (DataNotFoundException ex) {
                        // A detail that cannot be found is logged and skipped while the rest are
                        // still processed; a missing header is logged below and leaves the list
                        // empty.
                        application.log(ex); // price detail not found
                    }
                }
            } catch (DataNotFoundException ex) {
                // price header not found
                application.log(ex);
            }
        }

        return pricings;
    }

    public static DateTime getEarliestDate(List<PricingInformation> pricings) {
        // An empty list returns null. Example: dates of the 5th, 2nd and 9th give the 2nd, because
        // a later date replaces the current one only when compare returns a negative value.
        DateTime earliest = null;
        for (int i = 0; i < pricings.size(); i++) {
            PricingInformation priceInfo = pricings.get(i);
            DateTime date = priceInfo.getDate();
            if (earliest == null) {
                earliest = date;
            } else if (date.compare(earliest) < 0) {
                earliest = date;
            }
        }
        return earliest;
    }

    public static String printPrices(List<PricingInformation> prices, double factor) {
        StringList pricesStringList = new StringList("; ");
        for (int i = 0; i < prices.size(); i++) {
            PricingInformation priceInfo = prices.get(i);
            // Each total is multiplied by the factor and printed with two decimals; totals 100 and
            // 50 with factor 1.5 give 150 and 75, separated by "; ".
            pricesStringList.add(StringUtils.printPrecision(priceInfo.getTotalPrice() * factor, 2));
        }
        return pricesStringList.toString();
    }

    @Override
    public String toString() {

        // Parts are joined by spaces: "#", the formatted total, the date if set, and the source
        // type in parentheses if set.
        StringList result = new StringList(" ");
        result.add("#");
        result.add(NumberUtils.formatNumber(totalPrice));

        if (date != null) {
            result.add(date.getDateString());
        }

        if (workPriceDocumentType != null) {
            result.add("(" + workPriceDocumentType + ")");
        }

        return result.toString();
    }

}
