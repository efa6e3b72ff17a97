/*
 * Shows a form for entering a new ticket and turns the entered values into a saved Ticket
 * document. The constructors run buildView. buildView loads the RapidView layout, adds one
 * document value per ticket field that the Default Ticket template lets show(), and places labels
 * and fields in the form table. saveTicket copies the values in the view's document into a freshly
 * created Ticket and saves it. It then shows either the validity log or a confirmation with a link
 * to the new ticket, and clears the main fields for the next entry. doQuery runs the optional
 * quick search, and onConfirm_ModuleHead refills the version list that FoundVersion selects from.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.pmkernel.document.ModuleHeadDocument;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class EnterTicketsView extends BasicView {

    /**
     * Created with this view as its target. Each constructor installs it only as its last step,
     * after buildView has set up the document and layout.
     */
    private ActionListenerHelper actionDelegator = new ActionListenerHelper(this);

    /**
     * Layout resource that buildView loads through RapidView, together with the definition set
     * built from the module settings.
     */
    private static final String RAV_STANDARD = "EnterTicket.rav";

    private ProductManagementModule module;
    /**
     * Filled on first use by getTicketTemplate and reused by every later show() call.
     */
    private DocumentTemplate ticketTemplate;
    /**
     * Stays null when the view is opened without a preset customer. Otherwise buildView writes it
     * into the Customer value.
     */
    private DocumentLink reservedCustomer = null;

    public EnterTicketsView(Application application) {
        super(application);
        module = application.getComponentOfType(ProductManagementModule.class);
        getDocument(true);
        setIcon("blocks");
        buildView();
        // forwards view events to the handler methods of this class
        setActionListener(actionDelegator);
    }

    /**
     * 
     * @param reservedCustomer customer preset in the form
     */
    public EnterTicketsView(Application application, DocumentLink reservedCustomer) {
        super(application);
        // Must be assigned before buildView runs, because buildView reads this field to preset the
        // Customer value.
        this.reservedCustomer = reservedCustomer;
        module = application.getComponentOfType(ProductManagementModule.class);
        getDocument(true);
        setIcon("blocks");
        buildView();
        // forwards view events to the handler methods of this class
        setActionListener(actionDelegator);
    }

    /**
     * Redraws the view that raised the event and changes no data.
     */
    public void reload(ActionEvent e, View view) throws Exception {
        view.redisplay();
    }
    
    /**
     * Acts only when the form has a FoundVersion value. It empties the shared Ticket_Versions
     * collection and then, if a module head is chosen, refills it with that module head's version
     * documents. It also sets FoundVersion's Collection property to that collection. With no
     * module head chosen the collection is left empty.
     */
    public void onConfirm_ModuleHead(ActionEvent e, View view) throws Exception {
        Document document = view.getDocument();
        if (document.hasValue("FoundVersion")) {
            String collectionName = "Ticket_Versions";
            ValueList versions = application.getCollectionManager().getCollection(collectionName);
            // Cleared first so that versions of a previously chosen module head do not stay
            // selectable.
            versions.clear();
            DocumentLink moduleHeadLink = document.documentLinkValue("ModuleHead");
            if (moduleHeadLink!=null) {
                moduleHeadLink.setAccessControl(false);
                Document moduleHead = application.getDocument(moduleHeadLink);
                ModuleHeadDocument.addVersionDocuments(moduleHead, versions);
                document.setProperty("FoundVersion","Collection", new Value(collectionName));
            }
        }
    }

    /**
     * Reads QueryValue and UseFulltextQuery, which buildView adds only when the module enables
     * quick search. With the flag off, it searches Ticket documents whose Keywords contain the
     * term. With the flag on, it runs a free-text query. The resulting collection is shown by the
     * application.
     */
    public void doQuery(ActionEvent e, View view) throws Exception {
        boolean useAllFields = getDocument().get("UseFulltextQuery").booleanValue();
        String searchTerm = getDocument().get("QueryValue").toString();

        Query q = new Query();
        q.setDocumentType("Ticket");
        if (!useAllFields) {
            q.add(Query.exp("Keywords", "contains", new Value(searchTerm)));
        } else {
            q.setFreetext(searchTerm);
        }

        // Queries the default datastore with the query built above.
        CollectionDocument result = application.getDefaultDatastore().query(q);
        application.show(result);
    }

    /**
     * Builds a new Ticket from the view's document. The form's Name becomes NameLong, and the long
     * description is split over the ticket's quick-edit description fields. Every other value is
     * copied only when the form has it. On a failed save it shows the validity log and hides the
     * confirmation table. On success it resets the form, then shows a message with the new Id and
     * a link to the ticket.
     */
    public void saveTicket(ActionEvent e, View view) throws Exception {
        Document submittedDoc = getDocument();

        Document ticket = application.create("Ticket");
        // The form value is called Name, but on the ticket it is stored as NameLong.
        ticket.setValue("NameLong", submittedDoc.get("Name"));

        if (submittedDoc.has("LongDescription")) {
            String longDesc = submittedDoc.get("LongDescription").toString();

            if (longDesc != null) {
                StringReader reader = new StringReader(longDesc);

                // spread the description over the quick edit description fields
                int c = reader.read();
                // Walks the ticket's fields in index order. It stops when the text is used up or
                // the fields run out, and any text beyond the combined capacity is dropped. c
                // always holds one character read ahead. So when a field fills up, the character
                // already read starts the next field rather than being lost. Example: description
                // fields of Size 4 and 10 with the text abcdefgh give abcd and efgh. After four
                // appends c is already e.
                for (int f = 0; c != -1 && f < ticket.size(); f++) {
                    Value quickEditDescription = ticket.getProperty(f, "QuickEditDescription");

                    // Fields whose QuickEditDescription property is missing or false are skipped
                    // and take no text.
                    if (quickEditDescription != null && quickEditDescription.booleanValue()) {
                        int fieldSize = ticket.getField(f).getSize();

                        StringBuffer fieldText = new StringBuffer();
                        while (c != -1 && fieldText.length() < fieldSize) {
                            fieldText.append((char) c);
                            c = reader.read();
                        }
                        ticket.setValue(f, fieldText.toString());
                    }
                }
            }
        }

        if (submittedDoc.has("Keywords")) {
            ticket.setValue("Keywords", submittedDoc.get("Keywords"));
        }

        // Type and Severity are copied as strings and only when not null. The other values are
        // passed on as they are.
        if (submittedDoc.has("Type") && !submittedDoc.get("Type").isNull()) {
            String type = submittedDoc.get("Type").toString();
            ticket.setValue("Type", type);
        }

        if (submittedDoc.has("Severity") && !submittedDoc.get("Severity").isNull()) {
            String severity = submittedDoc.get("Severity").toString();
            ticket.setValue("Severity", severity);
        }
        if (submittedDoc.has("Developers")) {
            ticket.setValue("Developers", submittedDoc.get("Developers"));
        }
        if (submittedDoc.has("Testers")) {
            ticket.setValue("Testers", submittedDoc.get("Testers"));
        }
        if (submittedDoc.has("Designers")) {
            ticket.setValue("Designers", submittedDoc.get("Designers"));
        }
        if (submittedDoc.has("Customer")) {
            ticket.setValue("Customer", submittedDoc.get("Customer"));
        }
        if (submittedDoc.has("ModuleHead")) {
            ticket.setValue("ModuleHead", submittedDoc.get("ModuleHead"));
        }
        // Uses the same condition under which buildView adds IsStandardFeature, so the value is
        // read only when the form has it.
        if (module.getUseStandardVersion() && show("IsStandardFeature")) {
            ticket.setValue("IsStandardFeature", submittedDoc.get("IsStandardFeature"));
        }
        if (submittedDoc.has("StandardNew")) {
            ticket.setValue("StandardNew", submittedDoc.get("StandardNew"));
        }
        if (submittedDoc.has("Guaranteed")) {
            ticket.setValue("Guaranteed", submittedDoc.get("Guaranteed"));
        }
        if (submittedDoc.has("IsPublic2")) {
            ticket.setValue("IsPublic2", submittedDoc.get("IsPublic2"));
        }
        if (submittedDoc.has("BugCategory")) {
            ticket.setValue("BugCategory", submittedDoc.get("BugCategory"));
        }
        if (submittedDoc.has("Beta")) {
            ticket.setValue("Beta", submittedDoc.get("Beta"));
        }
        if (submittedDoc.has("BackPort")) {
            ticket.setValue("BackPort", submittedDoc.get("BackPort"));
        }
        if (submittedDoc.has("LongTerm")) {
            ticket.setValue("LongTerm", submittedDoc.get("LongTerm"));
        }
        if (submittedDoc.has("CustomerDescription")) {
            ticket.setValue("CustomerDescription", submittedDoc.get("CustomerDescription"));
        }
        if (submittedDoc.has("FoundVersionDate")) {
            ticket.setValue("FoundVersionDate", submittedDoc.get("FoundVersionDate"));
        }
        if (submittedDoc.has("FoundVersion")) {
            ticket.setValue("FoundVersion", submittedDoc.get("FoundVersion"));
        }
        if (submittedDoc.has("FoundLocation")) {
            ticket.setValue("FoundLocation", submittedDoc.get("FoundLocation"));
        }

        // The validity is cleared before save(false). If the save fails, the validity read
        // afterwards is turned into the log that is shown.
        ticket.setValidity(null);
        // A false result means the ticket was not stored. The form keeps its entries so they can
        // be corrected.
        boolean isValid = ticket.save(false);
        if (!isValid) {
            DocumentValidity validity = ticket.getValidity();
            showLog((MemoryLog) validity.createLog(ticket), false);
            get("ConfirmTable").setVisible(false);
        } else {
            // Runs before the confirmation is filled in. resetForm does not touch TicketLink, so
            // the link set below survives.
            resetForm();

            DocumentLink l = ticket.createDocumentLink();
            // Localized text followed by the Id the saved ticket now holds.
            String m = new LocalizedString("EnterTicket", "Ticket has been saved with ID:").toString(application) + " " + ticket.stringValue("Id");

            ((LabelComponent) get("ConfirmMessage")).setCaption(m);
            ((LabelComponent) get("ConfirmLine")).setCaption("<hr width=\"100%\">");
            // Puts the new ticket's link into the TicketLink value that the confirmation area
            // displays.
            getDocument().setValue("TicketLink", l);
            get("ConfirmTable").setVisible(true);
            get("ConfirmMessage").setVisible(true);
            get("TicketLink").setVisible(true);
        }

        // Redraws so the log or the confirmation and the cleared fields become visible.
        redisplay();

    }

    /**
     * Clears only Name, LongDescription, Keywords, Severity, Developers, Designers, Testers and
     * Customer. Type, the version fields and the other flags keep their values for the next
     * ticket. A preset reserved customer is cleared too and is not restored.
     */
    private void resetForm() {
        clear("Name");
        clear("LongDescription");
        clear("Keywords");
        clear("Severity");
        clear("Developers");
        clear("Designers");
        clear("Testers");
        clear("Customer");
        // Sets the flag back to true, the value buildView starts it with.
        if (document.hasValue("IsStandardFeature")) {
            document.setValue("IsStandardFeature", true);
        }
        // Replaces an earlier log with an empty one so old validation messages disappear after a
        // successful save.
        if (logView != null) {
            showLog(new MemoryLog(application), false);
        }
    }

    /**
     * Fields the document lacks are skipped. Otherwise the value becomes a new Value of the same
     * type, with no content.
     */
    private void clear(String field) {
        if (document.has(field)) {
            document.set(field, new Value(document.get(field).getType()));
        }
    }

    /**
     * Closes the view without saving anything.
     */
    public void cancelTicket(ActionEvent e, View view) {
        application.close(this);
    }

    /**
     * Loads the layout, adds to the view's document every value the form uses together with its
     * display properties, and then places each label and field in TicketFormTable. Values for
     * hidden fields are never added, so saveTicket's has() checks skip them.
     */
    private void buildView() {
        Set<String> definitions = new HashSet<String>();
        // The ShowQuickSearch definition is passed to the RapidView loader only when the module
        // enables quick search.
        if (module.showQuickSearch()) {
            definitions.add("ShowQuickSearch");
        }
        RapidView rapidView = null;
        try {
            rapidView = new RapidView(application, this, RAV_STANDARD, definitions);
        } catch (IOException ex) {
            // A layout that cannot be read stops the constructor with an unchecked exception.
            throw new RuntimeException("Error loading rav file", ex);
        }
        rapidView.install(this);

        // Adds the search term and full-text flag that doQuery reads. If either value already
        // exists, the duplicate error is ignored and the existing value stays.
        if (module.showQuickSearch()) {
            try {
                document.addValue("QueryValue", new Value(""), false);
                document.setProperty("QueryValue", "Size", 20);
                document.addValue("UseFulltextQuery", new Value(false), false);
            } catch (DuplicateValueException ex) {
            }
        }

        // Name and LongDescription are always added, whatever the template says. Every value below
        // depends on show().
        document.addValue("Name", new Value(Value.TYPE_STRING), false);
        document.addValue("LongDescription", new Value(Value.TYPE_STRING), false);
        document.setProperty("LongDescription", "TextRows", 8);
        document.setProperty("LongDescription", "TextColumns", 100);
        // Caps the long description at 1024 characters. saveTicket later spreads that text over
        // the ticket's description fields.
        document.setProperty("LongDescription", "Size", 1024);
        if (show("Keywords")) {
            document.addValue("Keywords", new Value((byte) 7), false);
            document.setProperty("Keywords", "Type", "COLLECTION");
            document.setProperty("Keywords", "Collection", "ProductManagement_Keywords");
        }
        if (show("Type")) {
            document.addValue("Type", new Value(Value.TYPE_STRING), false);
            document.setProperty("Type", "Type", "STRING");
            document.setProperty("Type", "Size", 50);
            document.setProperty("Type", "Null", false);
            document.setProperty("Type", "Collection", "Ticket_Type");
        }
        if (show("Severity")) {
            document.addValue("Severity", new Value(Value.TYPE_STRING), false);
            document.setProperty("Severity", "Type", "STRING");
            document.setProperty("Severity", "Size", 50);
            document.setProperty("Severity", "Null", false);
            document.setProperty("Severity", "Collection", "ProductManagement_Ticket_Severity");
        }
        if (show("Developers")) {
            document.addValue("Developers", new Value((byte) 7), false);
            document.setProperty("Developers", "Type", "COLLECTION");
            document.setProperty("Developers", "Null", false);
            document.setProperty("Developers", "ShowSort", true);
            document.setProperty("Developers", "DefaultType", "DOCUMENT_LINK");
            document.setProperty("Developers", "Query", "Employees");
            document.setProperty("Developers", "IsSelectBox", true);
            document.setProperty("Developers", "AllowDuplicates", false);
        }
        if (show("Testers")) {
            document.addValue("Testers", new Value((byte) 7), false);
            document.setProperty("Testers", "Type", "COLLECTION");
            document.setProperty("Testers", "Null", false);
            document.setProperty("Testers", "ShowSort", true);
            document.setProperty("Testers", "DefaultType", "DOCUMENT_LINK");
            document.setProperty("Testers", "Query", "Employees");
            document.setProperty("Testers", "IsSelectBox", true);
            document.setProperty("Testers", "AllowDuplicates", false);
        }
        if (show("Designers")) {
            document.addValue("Designers", new Value((byte) 7), false);
            document.setProperty("Designers", "Type", "COLLECTION");
            document.setProperty("Designers", "Null", false);
            document.setProperty("Designers", "ShowSort", true);
            document.setProperty("Designers", "DefaultType", "DOCUMENT_LINK");
            document.setProperty("Designers", "Query", "Employees");
            document.setProperty("Designers", "IsSelectBox", true);
            document.setProperty("Designers", "AllowDuplicates", false);
        }
        if (show("Customer")) {
            document.addValue("Customer", new Value(Value.TYPE_DOCUMENT_LINK), false);
            document.setProperty("Customer", "Null", false);
            document.setProperty("Customer", "Query", "Customers");
            document.setProperty("Customer", "IsSelectBox", true);
            document.setProperty("Customer", "AllowDuplicates", false);
            document.setProperty("Customer", "ShowPaste", false);
            document.setProperty("Customer", "ShowRemove", false);
            document.setProperty("Customer", "ShowNavigator", false);
        }
        // Applied after Customer has been added, so the preset replaces the empty link.
        if (reservedCustomer != null) {
            document.setValue("Customer", reservedCustomer);
        }
        // Same condition as in saveTicket and in the layout below. IsStandardFeature starts as
        // true.
        if (module.getUseStandardVersion() && show("IsStandardFeature")) {
            document.addValue("IsStandardFeature", new Value(true), false);
        }
        if (show("StandardNew")) {
            document.addValue("StandardNew", new Value(Value.TYPE_STRING));
            document.setProperty("StandardNew", "Collection", "YesNo");
            document.setProperty("StandardNew", "CaptionsCategory", "Value.Boolean");
        }
        if (show("Guaranteed")) {
            document.addValue("Guaranteed", new Value((byte) 3));
        }
        if (show("IsPublic2")) {
            document.addValue("IsPublic2", new Value(Value.TYPE_STRING));
            document.setProperty("IsPublic2", "Collection", "YesNo");
            document.setProperty("IsPublic2", "CaptionsCategory", "Value.Boolean");
            document.setProperty("IsPublic2", "Caption", "TicketIsPublic");
        }
        if (show("BugCategory")) {
            document.addValue("BugCategory", new Value(Value.TYPE_STRING));
            document.setProperty("BugCategory", "Collection", "BugCategory");
        }
        if (show("Beta")) {
            document.addValue("Beta", new Value(true));
        }
        if (show("BackPort")) {
            document.addValue("BackPort", new Value(true));
        }
        if (show("LongTerm")) {
            document.addValue("LongTerm", new Value((byte) 3));
        }
        if (show("CustomerDescription")) {
            document.addValue("CustomerDescription", new Value(Value.TYPE_STRING));
            document.setProperty("CustomerDescription", "TextRows", 8);
            document.setProperty("CustomerDescription", "TextColumns", 100);
            document.setProperty("CustomerDescription", "Size", 1000);
        }
        if (show("FoundVersionDate")) {
            document.addValue("FoundVersionDate", new Value(Value.TYPE_DATE));
        }
        if (show("FoundVersion")) {
            document.addValue("FoundVersion", new Value(Value.TYPE_DOCUMENT_LINK));
            document.setProperty("FoundVersion", "Caption", "Version");
            document.setProperty("FoundVersion", "Collection", "Ticket_Versions");
            document.setProperty("FoundVersion", "ShowPaste", "0");
            document.setProperty("FoundVersion", "ShowRemove", "0");
        }
        if (show("FoundLocation")) {
            document.addValue("FoundLocation", new Value(Value.TYPE_STRING));
            document.setProperty("FoundLocation", "Caption", "System");
        }
        // Always present, and filled by saveTicket with the link to the ticket just saved.
        document.addValue("TicketLink", new Value(Value.TYPE_DOCUMENT_LINK), false);
        document.setProperty("TicketLink", "ShowPaste", false);
        document.setProperty("TicketLink", "ShowRemove", false);

        if (show("ModuleHead")) {
            document.addValue("ModuleHead", new Value(Value.TYPE_DOCUMENT_LINK), false);
            document.setProperty("ModuleHead", "Null", false);
            document.setProperty("ModuleHead", "Query", "ModuleHeads");
            document.setProperty("ModuleHead", "IsSelectBox", true);
            document.setProperty("ModuleHead", "AllowDuplicates", false);
            document.setProperty("ModuleHead", "ShowPaste", false);
            document.setProperty("ModuleHead", "ShowRemove", false);
            document.setProperty("ModuleHead", "ShowNavigator", false);
            document.setProperty("ModuleHead", "Hierarchy2", "ModuleHead.Parent");
            // Event fired when a module head is confirmed. onConfirm_ModuleHead handles it and
            // refills the versions that FoundVersion offers.
            document.setProperty("ModuleHead", "OnConfirm", "actionEvent:OnConfirm_ModuleHead");
        }

        // The caption comes from the Caption property of the template's NameLong field, with Name
        // as the fallback. Either one is then looked up through getCaption.
        String nameCaption = "Name";
        DocumentTemplate ticketTemplate = application.getTemplate("Ticket");
        if (ticketTemplate != null) {
            Value captionProperty = ticketTemplate.getField("NameLong").getProperty("Caption");
            if (captionProperty != null) {
                nameCaption = captionProperty.stringValue();
            }
        }
        nameCaption = application.getCaption("Document", nameCaption);

        // Each label and its field take two cells. next() steps to the following cell, newLine()
        // starts a row, and scale(4, 1) widens the text and link fields.
        Geometry g = new Geometry();

        String table = "TicketFormTable";

        // Red captions are used for Name, Type, Severity, StandardNew and BugCategory. Developers
        // and Testers get red captions only when the module says they are required.
        addLabel(g, nameCaption, table).setForegroundColor(Color.RED);
        g = g.next();
        addField(g.scale(4, 1), "Name", table);
        g = g.newLine();
        addLabel(g, "LongDescription", table);
        g = g.next();
        addField(g.scale(4, 1), "LongDescription", table);
        g = g.newLine();
        if (show("CustomerDescription")) {
            addLabel(g, application.getCaption("Document", "CustomerDescription"), table);
            g = g.next();
            addField(g.scale(4, 1), "CustomerDescription", table);
            g = g.newLine();
        }
        // Keywords and Developers share one row. A new row is started only if at least one of them
        // was placed, so no empty row appears.
        boolean needNewLine = false;
        if (show("Keywords")) {
            addLabel(g, "Keywords", table);
            g = g.next();
            addField(g, "Keywords", table);
            g = g.next();
            needNewLine = true;
        }
        if (show("Developers")) {
            LabelComponent lc = addLabel(g, "Developers", table);
            g = g.next();
            if (module.isDeveloperRequired()) {
                lc.setForegroundColor(Color.RED);
            }
            addField(g, "Developers", table);
            needNewLine = true;
        }
        if (needNewLine) {
            g = g.newLine();
        }
        // Type and Testers share the next row, with the same rule for starting a new line.
        needNewLine = false;
        if (show("Type")) {
            addLabel(g, "Type", table).setForegroundColor(Color.RED);
            g = g.next();
            addField(g, "Type", table);
            g = g.next();
            needNewLine = true;
        }
        if (show("Testers")) {
            LabelComponent lc = addLabel(g, "Testers", table);
            g = g.next();
            if (module.isTesterRequired()) {
                lc.setForegroundColor(Color.RED);
            }
            addField(g, "Testers", table);
            needNewLine = true;
        }
        if (needNewLine) {
            g = g.newLine();
        }
        // Severity and Designers share a row. If Designers is hidden, Severity ends the row
        // itself.
        if (show("Severity")) {
            addLabel(g, "Severity", table).setForegroundColor(Color.RED);
            g = g.next();
            addField(g, "Severity", table);
            if (!show("Designers")) {
                g = g.newLine();
            }
        }
        if (show("Designers")) {
            // Steps past the Severity field cell before the Designers label is placed.
            g = g.next();
            addLabel(g, "Designers", table);
            g = g.next();
            addField(g, "Designers", table);
            g = g.newLine();
        }
        if (module.getUseStandardVersion() && show("IsStandardFeature")) {
            addLabel(g, "IsStandardFeature", table);
            g = g.next();
            addField(g, "IsStandardFeature", table);
            g = g.newLine();
        }
        needNewLine = false;
        if (show("StandardNew")) {
            addLabel(g, "StandardNew", table).setForegroundColor(Color.RED);
            g = g.next();
            addField(g, "StandardNew", table);
            g = g.newLine();
        }
        if (show("Guaranteed")) {
            addLabel(g, "Guaranteed", table);
            g = g.next();
            addField(g, "Guaranteed", table);
            g = g.newLine();
        }
        if (show("IsPublic2")) {
            addLabel(g, "TicketIsPublic", table);
            g = g.next();
            addField(g, "IsPublic2", table);
            g = g.newLine();
        }
        if (show("BugCategory")) {
            addLabel(g, "BugCategory", table).setForegroundColor(Color.RED);
            g = g.next();
            addField(g, "BugCategory", table);
            g = g.newLine();
        }
        // Beta, BackPort and LongTerm share one row, ended once if any of them was placed.
        if (show("Beta")) {
            addLabel(g, "Beta", table);
            g = g.next();
            addField(g, "Beta", table);
            g = g.next();
            needNewLine = true;
        }
        if (show("BackPort")) {
            addLabel(g, "BackPort", table);
            g = g.next();
            addField(g, "BackPort", table);
            g = g.next();
            needNewLine = true;
        }
        if (show("LongTerm")) {
            addLabel(g, "LongTerm", table);
            g = g.next();
            addField(g, "LongTerm", table);
            needNewLine = true;
        }
        if (needNewLine) {
            g = g.newLine();
        }
        if (show("Customer")) {
            addLabel(g, application.getCaption("EnterTicket", "Customer"), table);
            g = g.next();
            addField(g.scale(4, 1), "Customer", table);
            g = g.newLine();
        }
        if (show("ModuleHead")) {
            addLabel(g, application.getCaption("Document", "ModuleHead"), table);
            g = g.next();
            addField(g.scale(4, 1), "ModuleHead", table);
            g = g.newLine();
        }
        // FoundVersionDate, FoundVersion and FoundLocation are placed side by side on the last
        // row.
        if (show("FoundVersionDate")) {
            addLabel(g, application.getCaption("Document", "FoundVersionDate"), table);
            g = g.next();
            addField(g, "FoundVersionDate", table);
            g = g.next();
        }
        needNewLine = false;
        if (show("FoundVersion")) {
            addLabel(g, application.getCaption("Document", "Version"), table);
            g = g.next();
            addField(g, "FoundVersion", table);
            g = g.next();
        }
        if (show("FoundLocation")) {
            addLabel(g, application.getCaption("Document", "System"), table);
            g = g.next();
            addField(g, "FoundLocation", table);
            g = g.next();
        }

        get("ConfirmTable").setVisible(false);
    }

    /**
     * A field shows only if the template has it and it is visible. When both hold, a QuickEdit
     * property decides, and a missing property counts as true. Example: a visible field without
     * QuickEdit shows, while one with QuickEdit false stays hidden.
     */
    private boolean show(String field) {
        DocumentTemplate template = getTicketTemplate();
        if (template.hasValue(field) && template.getField(field).isVisible()) {
            Value quickEdit = template.getField(field).getProperty("QuickEdit");
            return (quickEdit != null ? quickEdit.booleanValue() : true);
        } else {
            return false;
        }
    }

    /**
     * The template is loaded on the first call and cached in the field. While the lookup returns
     * null, each call tries again.
     */
    private DocumentTemplate getTicketTemplate() {
        if (ticketTemplate == null) {
            ticketTemplate = application.getTemplate("Default", "Ticket");
        }
        return ticketTemplate;
    }

}
