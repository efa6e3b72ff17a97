package de.norvovex.project.printing;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.templating.velocity.VelocityDocumentAdapter;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.calendar.Calendar;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.ConfirmationHeader;
import de.norvovex.project.CreditNoteHeader;
import de.norvovex.project.DeliveryNote;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.views.project.Project_PrintConfirmation;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Every member is static and nothing is instantiated here. The class serves as a namespace for
 * printing helpers and for the grouping and sort-priority constants that groupPositions compares
 * against.
 */
public class PrintOutUtils {

    /**
     * Selects which print routine PrintGroupedAction.call runs. It is separate from
     * PrintingContext.Type, which is used only to build file names and also has DeliveryNote and
     * Order values that this enum lacks.
     */
    public static enum Type {
        Offer, Invoice, Confirmation, Credit
    }

    /**
     * RTF control words. The trailing space ends the control word in RTF, so the text that follows
     * starts the underlined or bold run and does not merge into the keyword.
     */
    public static String RTF_UNDERLINE = "\\ul ";
    public static String RTF_BOLD = "\\b ";

    /**
     * One-character string built from the array. groupPositions uses EURO_SYMBOL_RTF in place of
     * the currency print constant "EUR" when the PrintEuroSymbol customization is on and office
     * printing is disabled.
     */
    private static char euro[] = { '\u0080' };
    public static String EURO_SYMBOL_RTF = new String(euro);

    private static char ala[] = { 225 };
    public static String SYMBOL_ALA = new String(ala);

    private static char euroOpenOffice[] = { '\u20ac' };
    public static String EURO_SYMBOL_OPENOFFICE = new String(euroOpenOffice);

    /**
     * Grouping modes are matched with equals against the GroupingOption string chosen in the
     * dialog. The text of each constant therefore has to match the stored entries of the
     * GroupingOptions collection, or groupPositions falls through to source-link grouping with no
     * special handling.
     */
    public static final String GROUPING_UNDEFINED = "Undefined";
    public static final String GROUPING_NONE = "No grouping";
    public static final String GROUPING_EMPLOYEE = "According to employee";
    public static final String GROUPING_OCCUPATION = "According to occupation";
    public static final String GROUPING_OCCUPATION_TIME = "According to occupation in time tracked";
    public static final String GROUPING_PROCESS = "According to process";
    public static final String GROUPING_PROCESS_EMPLOYEE = "According to process and employee";
    public static final String GROUPING_PROCESS_RECEIPT = "According to process and receipt";
    public static final String GROUPING_PROCESS_EMPLOYEE_LIST = "According to process and employee list";
    public static final String GROUPING_SUB_PROJECT = "According to sub project";
    public static final String GROUPING_SUB_PROJECT2 = "According to sub project 2";
    public static final String GROUPING_TOP_PROJECT = "According to top project";
    public static final String GROUPING_TOP_PROJECT_OTHER_COSTS_SEPARATELY = "According to top project, other costs separately";
    public static final String GROUPING_SPECIAL_FIELD = "According to GroupingField";

    /**
     * getSortPriority maps link types to these letters, and groupPositions puts them at the front
     * of its compound map keys. If the keys compare their first component as text, "B" project
     * entries come before "C" employee entries, and so on up to "O" travel.
     */
    public static final String SORT_PRIO_PROJECT = "B";
    public static final String SORT_PRIO_EMPLOYEE = "C";
    public static final String SORT_PRIO_OCCUPATION = "D";
    public static final String SORT_PRIO_PROCESS = "E";
    public static final String SORT_PRIO_JOB = "F";
    public static final String SORT_PRIO_RESOURCE = "G";
    public static final String SORT_PRIO_BUDGET = "H";
    public static final String SORT_PRIO_RECEIPT = "I";
    public static final String SORT_PRIO_DIRECT_COST = "J";
    public static final String SORT_PRIO_DRIVE = "K";
    public static final String SORT_PRIO_FOREIGNINVOICE_LINE = "L";
    public static final String SORT_PRIO_ITEMSHEET = "M";
    public static final String SORT_PRIO_ITEM = "N";
    public static final String SORT_PRIO_TRAVEL = "O";

    /**
     * "X" keys the separated cost positions and their "Miscellaneous" topic line in
     * groupPositions. "W" is not referenced in this class.
     */
    public static final String SORT_PRIO_PARTIAL = "W";
    public static final String SORT_PRIO_COSTS = "X";

    /**
     * "Y" is the fallback from getSortPriority for null or unlisted link types and the default for
     * GROUPING_SPECIAL_FIELD groups. "Z" marks customer sources, which carry rebates, so they are
     * pushed to the end when keys sort by this letter.
     */
    public static final String SORT_PRIO_MANUAL = "Y";
    public static final String SORT_PRIO_CUSTOMER = "Z";

    public static final int MANDAYS_PRECISION = 3;

    /**
     * Shows dialog to allow the user to select how the document's positions shall be grouped
     * @param document the document to be grouped
     * @param v the view from which eventually to open new view
     */
    public static void showGroupingSelection(Document document, View v, boolean international, File officeTemplate) {
        // Delegates with an output type of zero. The officeTemplate argument is passed through to
        // the five-argument overload unchanged.
        showGroupingSelection(document, v, international, (byte) 0, officeTemplate);
    }

    /**
     * Shows dialog to allow the user to select how the document's positions shall be grouped
     * @param document the document to be grouped
     * @param v the view from which eventually to open new view
     * @param international - true for English printouts
     * @param outputType - the output type passed on to the print-out
     */
    public static void showGroupingSelection(Document document, View v, boolean international, byte outputType,
            File officeTemplate) {
        // The dialog edits a new scratch document, not the header, so cancelling leaves the header
        // unchanged. The header reaches the listener only through the hidden "Document" link added
        // below.
        Application application = document.getApplication();
        Document dialogData = new Document(application);
        String groupingOption = GROUPING_NONE;
        Value enabled = null;
        // Preselects the header's stored grouping option and copies its "Enabled" property, so a
        // header that locks its option shows it read-only. A missing or null option falls back to
        // GROUPING_NONE and leaves Enabled unset.
        if (document.hasValue("GroupingOption") && (!document.getValue("GroupingOption").isNull())) {
            groupingOption = document.stringValue("GroupingOption");
            enabled = document.getProperty("GroupingOption", "Enabled");
        }
        Projectile projectile = application.getComponentOfType(Projectile.class);
        ProjectileDefault pd = projectile.getDefault();
        // This runs after the header's Enabled property is read, so it overrides it: with
        // rounding-difference compensation on, the field is always shown disabled, whatever the
        // header says.
        if (pd.getCompensateForRoundingDifferences()) {
            enabled = new Value("0"); // grouping option cannot be changed when rounding differences are compensated
        }
        dialogData.addValue("GroupingOption", new Value(groupingOption), false);
        // Collection and CaptionsCategory turn the field into a choice list. The entries come from
        // the "GroupingOptions" collection, and their display texts are looked up under
        // "Value.GroupingOptions".
        dialogData.setProperty("GroupingOption", "Collection", new Value("GroupingOptions"));
        dialogData.setProperty("GroupingOption", "CaptionsCategory", new Value("Value.GroupingOptions"));
        if (enabled != null) {
            dialogData.setProperty("GroupingOption", "Enabled", enabled);
        }
        // Document, International and OutputType are hidden carrier fields. GroupingActions only
        // receives the view, so it reads these three values back from the same dialog document to
        // know what to print and how.
        dialogData.addValue("Document", new Value(document.createDocumentLink()), false);
        dialogData.setProperty("Document", "Visible", new Value("0"));
        dialogData.addValue("International", new Value(international), false);
        dialogData.setProperty("International", "Visible", new Value("0"));
        dialogData.addValue("OutputType", new Value((int) outputType), false);
        dialogData.setProperty("OutputType", "Visible", new Value("0"));
        String caption = application.getCaption("Application", "Select grouping option");
        String caption2 = application.getCaption("Application",
                "Select how positions of document shall be grouped before print-out");
        // The message is HTML: a bold title, a line break, then the explanation. GroupingActions
        // receives every button command of this dialog.
        SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>" + caption + "</STRONG><BR>" + caption2, dialogData,
                new GroupingActions());
        application.show(dialog);
    }

    /**
     * Action listener of the grouping dialog. On "OK" the linked document is printed with the selected
     * grouping option, otherwise the dialog's view is closed.
     */
    private static class GroupingActions implements ExtendedActionListener {
        /**
         * On "OK" the listener reads the choices back and derives the output file. It then finds
         * office templates for the header type and prints, either directly or through
         * selectOfficeTemplate when several templates match. Any other command closes the dialog
         * view. The OK path itself does not close the view.
         */
        @Override
        public void actionPerformed(ActionEvent e) throws Exception {
            View view = (View) e.getSource();
            Document data = view.getDocument();
            Application application = data.getApplication();
            if (e.getActionCommand().equals("OK")) {
                Projectile projectile = application.getComponentOfType(Projectile.class);
                PrintingSettings settings = projectile.getPrintingSettings();
                String selectedGroupingOption = GROUPING_NONE;
                // A cleared choice prints with GROUPING_NONE, so each line stays its own position.
                if (!data.getValue("GroupingOption").isNull()) {
                    selectedGroupingOption = data.stringValue("GroupingOption");
                }
                // The header is loaded from the hidden link, and its type string picks both the
                // file pattern and the print branch below.
                Document headerDocument = data.followLink("Document");
                String documentType = headerDocument.getType();
                boolean international = data.booleanValue("International");
                byte outputType = (byte) data.intValue("OutputType");
                String name = null;
                // The header's first key becomes part of the default file name and of the servlet
                // URLs built in PrintGroupedAction. If the lookup fails, the exception is logged
                // and name stays null.
                try {
                    name = Links.getFirstKey(application, headerDocument.createDocumentLink());
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                }
                // Creates the invoice directory and any missing parents before a file is placed
                // there. If the directory already exists, mkdirs simply returns false, which is
                // ignored.
                String invoicePath = projectile.getInvoicePath();
                new File(invoicePath).mkdirs();

                // new print out with pattern: //
                String pattern = null;
                PrintingContext.Type type = null;
                // File patterns are read only with office printing enabled; otherwise pattern
                // stays null and the default name is used. For invoices the PrintingContext type
                // is narrowed: the listed credit output types yield Credit and the listed delivery
                // output types yield DeliveryNote, while the invoice pattern stays in use.
                if (settings.getEnableOpenOffice() == true) {
                    if (documentType.equals("InvoiceHeader")) {
                        pattern = settings.getFilePatternInvoice();
                        type = PrintingContext.Type.Invoice;
                        if (outputType == InvoicePrintOut.PRINT_CREDIT || outputType == InvoicePrintOut.PRINT_1702_CREDIT || outputType == InvoicePrintOut.PRINT_1359_CREDIT || outputType == InvoicePrintOut.PRINT_1601_CREDIT
                                || outputType == InvoicePrintOut.PRINT_1449_CREDIT || outputType == InvoicePrintOut.PRINT_1449v2_CREDIT || outputType == InvoicePrintOut.PRINT_1449v3_CREDIT) {
                            type = PrintingContext.Type.Credit;
                        } else {
                            if (outputType == InvoicePrintOut.PRINT_DELIVERY || outputType == InvoicePrintOut.PRINT_1104_DELIVERY || outputType == InvoicePrintOut.PRINT_843_DELIVERY) {
                                type = PrintingContext.Type.DeliveryNote;
                            }
                        }
                    } else {
                        if (documentType.equals("OfferHeader")) {
                            pattern = settings.getFilePatternOffer();
                            type = PrintingContext.Type.Offer;
                        } else {
                            if (documentType.equals("ConfirmationHeader")) {
                                pattern = settings.getFilePatternConfirmation();
                                type = PrintingContext.Type.Confirmation;
                            } else {
                                if (documentType.equals("CreditNoteHeader")) {
                                    pattern = settings.getFilePatternCreditHeader();
                                    type = PrintingContext.Type.Credit;
                                } else {
                                    if (documentType.equals("OrderHeader")) {
                                        pattern = settings.getFilePatternOrder();
                                        type = PrintingContext.Type.Order;
                                    }
                                }
                            }
                        }
                    }
                }
                // Default name, e.g. an invoice header with key "R17" gives "InvoiceHeader_R17". A
                // non-empty pattern replaces it with the rendered result of getFileName for the
                // header in a PrintingContext of the chosen type.
                String outputName = documentType + "_" + name;
                if (StringUtils.isNotEmpty(pattern)) {
                    PrintingContext context = new PrintingContext(application, type, headerDocument);
                    outputName = getFileName(pattern, context);
                }
                outputName = StringUtils.purifyFileName(outputName);
                // The file lies in the invoice directory with extension "rtf". Its name is
                // purified first so that characters from keys or patterns are made fit for a file
                // name.
                EasyFile printFileName = new EasyFile(new File(invoicePath), outputName, "rtf");
                // For the two listed offer output types, the descriptive name from getOutputName
                // replaces both the default and the pattern result. Only the name without
                // extension is changed, so the "rtf" extension stays.
                if ((outputType == OfferPrintOut.PRINT_EFFORT || outputType == OfferPrintOut.PRINT_1509)
                        && headerDocument.getType().equals("OfferHeader")) {
                    String temp = PrintOutUtils.getOutputName(headerDocument, outputType);
                    printFileName.setNameNoExt(temp);
                }

                // displayManDays is never set to true in this listener, so invoices printed from
                // this dialog always pass false for it.
                boolean displayManDays = false;
                // Each header type repeats the same steps. Templates are searched only when office
                // printing is enabled. A PrintGroupedAction is then built, and with more than one
                // template the user chooses; with one, it is used directly; with none, null is
                // passed. Header types other than the four handled here print nothing in this
                // listener.
                if (documentType.equals("OfferHeader")) {
                    boolean enableOpenOffice = settings.getEnableOpenOffice();
                    List<File> offerTemplates = Collections.emptyList();
                    if (enableOpenOffice) {
                        String offerTemplateName = settings.getOOOfferTemplate();
                        offerTemplates = findTemplates(new File(Fullname.fullname(settings.getOOTemplateDir())),
                                offerTemplateName, headerDocument);
                    }
                    // Offers, confirmations and credit notes are built with international false.
                    // Only the invoice branch forwards the dialog's International value.
                    PrintGroupedAction printGroupedTemplate = new PrintGroupedAction(Type.Offer, application,
                            projectile, settings, true, headerDocument, printFileName, outputType,
                            selectedGroupingOption, name, false, false);
                    // When several templates match, printing waits: selectOfficeTemplate shows a
                    // choice dialog, and PrintGroupedAction.call runs later with the picked file.
                    if (offerTemplates.size() > 1) {
                        selectOfficeTemplate(view, offerTemplates, printGroupedTemplate);
                    } else {
                        File template = null;
                        if (offerTemplates.size() > 0) {
                            template = offerTemplates.iterator().next();
                        }
                        printGroupedTemplate.call(template);
                    }
                } else {
                    if (documentType.equals("InvoiceHeader")) {
                        boolean enableOpenOffice = settings.getEnableOpenOffice();
                        List<File> offerTemplates = Collections.emptyList();
                        if (enableOpenOffice) {
                            String offerTemplateName = settings.getOOInvoiceTemplate();
                            offerTemplates = findTemplates(new File(Fullname.fullname(settings.getOOTemplateDir())),
                                    offerTemplateName, headerDocument);
                        }
                        // Invoice printing receives displayManDays and the international flag, and
                        // carries useSelectionDialog into InvoicePrintOut.print.
                        PrintGroupedAction printGroupedTemplate = new PrintGroupedAction(Type.Invoice, application,
                                projectile, settings, true, headerDocument, printFileName, outputType,
                                selectedGroupingOption, name, displayManDays, international);
                        // useSelectionDialog is set only when more than one template matched. With
                        // one template or none it stays false.
                        if (offerTemplates.size() > 1) {
                            // force user to make a selection:
                            printGroupedTemplate.useSelectionDialog(true);
                            selectOfficeTemplate(view, offerTemplates, printGroupedTemplate);
                        } else {
                            File template = null;
                            if (offerTemplates.size() > 0) {
                                template = offerTemplates.iterator().next();
                            }
                            printGroupedTemplate.call(template);
                        }
                    } else {
                        if (documentType.equals("ConfirmationHeader")) {
                            boolean enableOpenOffice = settings.getEnableOpenOffice();
                            List<File> offerTemplates = Collections.emptyList();
                            if (enableOpenOffice) {
                                String offerTemplateName = settings.getOOConfirmationTemplate();
                                offerTemplates = findTemplates(new File(Fullname.fullname(settings.getOOTemplateDir())),
                                        offerTemplateName, headerDocument);
                            }
                            PrintGroupedAction printGroupedTemplate = new PrintGroupedAction(Type.Confirmation,
                                    application, projectile, settings, true, headerDocument, printFileName, outputType,
                                    selectedGroupingOption, name, false, false);
                            if (offerTemplates.size() > 1) {
                                selectOfficeTemplate(view, offerTemplates, printGroupedTemplate);
                            } else {
                                File template = null;
                                if (offerTemplates.size() > 0) {
                                    template = offerTemplates.iterator().next();
                                }
                                printGroupedTemplate.call(template);
                            }
                        } else {
                            if (documentType.equals("CreditNoteHeader")) {
                                boolean enableOpenOffice = settings.getEnableOpenOffice();
                                List<File> creditTemplates = Collections.emptyList();
                                if (enableOpenOffice) {
                                    String creditTemplateName = settings.getOOCreditHeaderTemplate();
                                    creditTemplates = findTemplates(
                                            new File(Fullname.fullname(settings.getOOTemplateDir())),
                                            creditTemplateName, headerDocument);
                                }
                                PrintGroupedAction printGroupedTemplate = new PrintGroupedAction(Type.Credit,
                                        application, projectile, settings, true, headerDocument, printFileName,
                                        outputType, selectedGroupingOption, name, false, false);
                                if (creditTemplates.size() > 1) {
                                    selectOfficeTemplate(view, creditTemplates, printGroupedTemplate);
                                } else {
                                    File template = null;
                                    if (creditTemplates.size() > 0) {
                                        template = creditTemplates.iterator().next();
                                    }
                                    printGroupedTemplate.call(template);
                                }
                            }
                        }
                    }
                }
            } else {
                // Any command other than "OK" closes the dialog view without printing.
                application.close(view);
            }
        }
    }

    /**
     * Groups the positions of an offer, or invoice or confirmation documents.
     * This method always returns the positions and never has side effects on the document.
     * @param document document holding positions that shall be grouped
     * @param groupingMode string value indicating grouping mode
     * @param template  the Template used for printing amounts (also needed to create the Positions)
     * @param rate rate applied to the positions
     * @return grouped and sorted positions, or null if the project of the document cannot be loaded
     */
    public static SortedMap<SimpleCompoundComparable, Position> groupPositions(Document document, String groupingMode,
            TemplateReplacer template, double rate) {
        // Delegates with international set to false, so the travel-expenses prefix in position
        // names is looked up in the application's current language.
        return groupPositions(document, groupingMode, template, false, rate);
    }

    /**
     * Groups the positions of an offer, or invoice or confirmation documents.
     * This method always returns the positions and never has side effects on the document.
     * @param document document holding positions that shall be grouped
     * @param groupingMode string value indicating grouping mode
     * @param template  the Template used for printing amounts (also needed to create the Positions)
     * @param international whether to use English names for travel costs
     * @param rate rate applied to the positions
     * @return grouped and sorted positions, or null if the project of the document cannot be loaded
     */
    public static SortedMap<SimpleCompoundComparable, Position> groupPositions(Document document, String groupingMode,
            TemplateReplacer template, boolean international, double rate) {
        // The configuration document is used further down only for the PrintEuroSymbol switch.
        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("Projectile");

        // get standard working time per working day of the configured branch
        String branch = projectile.getConfig().getFiliale();
        // Working hours per day come from the calendar of the configured branch. This divisor
        // later turns hours into person days: 20 hours on a line whose unit is "Pd" add 2.5 units
        // on an 8-hour calendar.
        Calendar calendar = projectile.getCalendar(branch);
        double workingHoursDay = 8.0;
        if (calendar != null) {
            workingHoursDay = calendar.getWorkingHoursDay();
        }
        // A missing calendar keeps 8.0, and a zero or negative calendar value is also replaced by
        // 8.0. This rules out division by zero at the person-day conversion.
        if (workingHoursDay <= 0.0) {
            workingHoursDay = 8.0; // default
        }

        // separateCostPositions moves cost-type sources (see isCostPosition) out of the normal
        // groups. separateRebatePosition keeps customer sources apart in the top-project modes.
        PrintingSettings settings = projectile.getPrintingSettings();
        boolean separateCostPositions = settings.getSeparateCostPositions();
        boolean separateRebatePosition = settings.getSeparateRebatePosition();

        // Adds up the Hours of every line whose resolved source is a Job, in every grouping mode
        // except GROUPING_SPECIAL_FIELD, which skips this step. The total is written to the
        // "SummeStunden" placeholder with two decimals at the end.
        double sumHours = 0;

        // Starts with the default currency and its print constant. Both may be replaced below by
        // the project's currency and by the RTF symbol.
        Currency currency = projectile.getDefaultCurrency();
        String printConstant = currency.getPrintConstant();

        // allLines stays empty for header types not handled below. Then only the optional
        // top-project line can appear in the result.
        CollectionDocument allLines = new CollectionDocument(application);
        if (document.getType().equals("OfferHeader")) {
            OfferHeader offerUtil = new OfferHeader(document);
            allLines = offerUtil.getLines();
            // When the header carries a second amount field with a value, the rate passed in is
            // replaced by 1.0 for all positions. Delivery notes never change the rate.
            if (document.hasValue("Amount2") && !document.getValue("Amount2").isNull()) {
                rate = 1.0;
            }
        } else {
            if (document.getType().equals("InvoiceHeader")) {
                InvoiceHeader invUtil = new InvoiceHeader(document);
                CollectionDocument temp = invUtil.getLines();
                // Invoice lines are copied one by one so that rounding positions can be left out.
                // Offers, confirmations, delivery notes and credit notes take all lines from
                // getLines.
                for (Document line : temp) {
                    boolean add = true;
                    // A rounding position is dropped only when its SkipPrinting property exists,
                    // is not null and is true. A missing or null property keeps the line.
                    if (line.hasValue("RoundingPosition") && (line.booleanValue("RoundingPosition") == true)) {
                        Value skip = line.getProperty("RoundingPosition", "SkipPrinting");
                        if ((skip == null) || skip.isNull() || (skip.booleanValue() == false)) {
                            // do nothing:
                        } else {
                            add = false;
                        }
                    }
                    if (add) {
                        allLines.addDocument(line);
                    }
                }
                if (document.hasValue("InvoiceAmount2") && !document.getValue("InvoiceAmount2").isNull()) {
                    rate = 1.0;
                }
            } else {
                if (document.getType().equals("ConfirmationHeader")) {
                    ConfirmationHeader convUtil = new ConfirmationHeader(document);
                    allLines = convUtil.getLines();
                    if (document.hasValue("Amount2") && !document.getValue("Amount2").isNull()) {
                        rate = 1.0;
                    }
                } else {
                    if (document.getType().equals("DeliveryNote")) {
                        DeliveryNote delUtil = new DeliveryNote(document);
                        allLines = delUtil.getLines();
                    } else {
                        if (document.getType().equals("CreditNoteHeader")) {
                            CreditNoteHeader credUtil = new CreditNoteHeader(document);
                            allLines = credUtil.getLines();
                            if (document.hasValue("Amount2") && !document.getValue("Amount2").isNull()) {
                                rate = 1.0;
                            }
                        }
                    }
                }
            }
        }
        // vat stays 0.0 when the header has no ValueAddedTax field or the tax document cannot be
        // loaded. Each Position receives this one rate.
        double vat = 0.0;
        if (document.hasValue("ValueAddedTax")) {
            DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
            // Access control is switched off on this link before loading, so the tax document is
            // read even when the current user could not open it.
            taxLink.setAccessControl(false);
            Document taxDocument = null;
            try {
                taxDocument = application.load(taxLink);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            if (taxDocument != null) {
                vat = taxDocument.doubleValue("TaxAmount");
            }
        }

        // The project link is read before the null check because the top-project modes and the
        // top-project line use it as a grouping link.
        DocumentLink projectLink = document.documentLinkValue("Project");
        Document projectDoc = null;
        // An AccessException is ignored without logging, while other datastore errors are logged.
        // In both cases projectDoc stays null.
        if (!document.getValue("Project").isNull()) {
            try {
                projectDoc = document.followLink("Project", false);
            } catch (AccessException ex) {
                // ignore exception
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }
        // Without a loaded project, the method returns null before writing anything to the
        // template, so callers must allow for a null result.
        if (projectDoc == null) {
            return null;
        }
        // The project's currency replaces the default only when it is found and differs from it.
        // Both the Positions and the print constant then use it.
        Currency projectCurrency = projectile.getCurrencyByLink(projectDoc.documentLinkValue("Currency"));
        if (projectCurrency != null && !projectCurrency.equals(projectile.getDefaultCurrency())) {
            printConstant = projectCurrency.getPrintConstant();
            currency = projectCurrency;
        }

        boolean enableOpenOffice = settings.getEnableOpenOffice();
        // The RTF character replaces "EUR" only when the customization asks for it, office
        // printing is off and the print constant is exactly "EUR".
        if (config != null && config.hasValue("PrintEuroSymbol") && (config.booleanValue("PrintEuroSymbol")
                && !enableOpenOffice && printConstant.equals("EUR"))) {
            printConstant = EURO_SYMBOL_RTF;
        }

        // Each key decides both merging, since lines with an equal key add into one Position, and
        // print order, since the TreeMap iterates in key order.
        SortedMap<SimpleCompoundComparable, Position> groupingMap = new TreeMap<SimpleCompoundComparable, Position>();
        // Used only in GROUPING_PROCESS_RECEIPT: the first receipt link seen for a description is
        // reused for later receipts with the same description, so they share a group.
        HashMap<String, DocumentLink> receiptDescriptionMap = new HashMap<String, DocumentLink>();
        // Stays null unless normalisation is switched on and at least one line's source is a Job.
        // It is handed to every non-customer position as its norm price.
        Double mostExpensiveJobPrice = null;

        // Pre-pass over all lines to find the highest UnitPrice among Job sources. For job lines
        // priced 90, 120 and 100, mostExpensiveJobPrice ends at 120. A line that cannot be
        // followed to its source is skipped.
        if (projectile.getSettings().getNormaliseJobsInInvoicePrintout()) {
            for (int i = 0; i < allLines.getDocumentCount(); i++) {
                Document positionDoc = allLines.getDocument(i);
                Document sourceDoc = null;
                if (!positionDoc.getValue("Source").isNull()) {
                    try {
                        sourceDoc = positionDoc.followLink("Source", false);
                        if (sourceDoc.getType().equals("Job")) {
                            if (sourceDoc.getType().equals("Job")) {
                                double price = positionDoc.doubleValue("UnitPrice");
                                if (mostExpensiveJobPrice == null) {
                                    mostExpensiveJobPrice = new Double(price);
                                } else {
                                    if (mostExpensiveJobPrice < price) {
                                        mostExpensiveJobPrice = new Double(price);
                                    }
                                }
                            }
                        }
                    } catch (AccessException ex) {
                        // ignore exception
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                }
            }

        }

        // Main pass: each line either joins an existing Position with an equal key or starts a new
        // one. Three paths exist: GROUPING_SPECIAL_FIELD, lines with a resolved source, and lines
        // without one.
        for (int i = 0; i < allLines.getDocumentCount(); i++) {
            Document positionDoc = allLines.getDocument(i);

            // An explicit QuantityUnit on the line wins and sets unitComesFromPositionDocument.
            // The flag later stops the type defaults (HOURS, PIECE, FIX_PRICE, blank) from
            // replacing a unit the user entered.
            boolean unitComesFromPositionDocument = false;
            String unitField = "QuantityUnit";
            String unit;
            if (positionDoc.hasValue(unitField) && !positionDoc.getValue(unitField).isNull()) {
                unit = positionDoc.stringValue(unitField);
                unitComesFromPositionDocument = true;
            } else {
                // Without an explicit unit, header line types default to Position.PIECE and any
                // other line type to an empty unit. The unit is also the last key component, so
                // lines with different units never merge.
                if (positionDoc.getType().equals("OfferLine") || positionDoc.getType().equals("InvoiceLine")
                        || positionDoc.getType().equals("CreditNotesLine")
                        || positionDoc.getType().equals("DeliveryNoteLine")
                        || positionDoc.getType().equals("ConfirmationLine")) {
                    unit = Position.PIECE;
                } else {
                    unit = "";
                }
            }

            // One-based position of the line, written with two digits. For GROUPING_NONE it leads
            // the key so lines print in their original order, and separated cost positions use it
            // as a tiebreak.
            String sortIndex = StringUtils.writeDigits(i + 1, 2);
            Document sourceDoc = null;
            // Access errors leave sourceDoc null and send the line down the no-source path further
            // below. Datastore errors are logged.
            if (!positionDoc.getValue("Source").isNull()) {
                try {
                    sourceDoc = positionDoc.followLink("Source", false);
                    // For a ForeignInvoiceLine, the first entry of a visible "Jobs" list replaces
                    // the source, so the line is grouped like the job it was booked for. A missing
                    // Visible property counts as visible.
                    if (sourceDoc.getType().equals("ForeignInvoiceLine") && sourceDoc.hasValue("Jobs")) {
                        // take source at the first position of a visible list
                        Value visible = sourceDoc.getProperty("Jobs", "Visible");
                        if (visible == null || visible.booleanValue()) { // either not set or true
                            ValueList jobs = sourceDoc.collectionValue("Jobs");
                            if (jobs.size() > 0) { // TODO try other jobs if 1st one is not listed due to access control!
                                sourceDoc = application.getDocument(jobs.get(0).documentLinkValue(), false);
                            }
                        }
                    }
                    // This check runs on the source left by the previous step, so it applies only
                    // while the source is still a ForeignInvoiceLine. A visible, non-null "Job"
                    // link then replaces it.
                    if (sourceDoc.getType().equals("ForeignInvoiceLine") && sourceDoc.hasValue("Job")) {
                        // take the linked job as source if the field is visible
                        Value visible = sourceDoc.getProperty("Job", "Visible");
                        if (visible == null || visible.booleanValue()) { // either not set or true
                            if (!sourceDoc.getValue("Job").isNull()) {
                                sourceDoc = application.getDocument(sourceDoc.documentLinkValue("Job"), false);
                            }
                        }
                    }
                } catch (AccessException ex) {
                    // ignore exception
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
            // Stays 0 except in GROUPING_EMPLOYEE with GroupEmployeesAndPrice set. Then it holds
            // the unit price, so the same employee billed at 100 and at 120 per hour ends up in
            // two positions.
            Double priceComp = new Double(0);
            // grouping mode according to one field of each (invoice) position
            if (groupingMode.equals(GROUPING_SPECIAL_FIELD)) {
                DocumentLink groupLink = positionDoc.createDocumentLink();
                String groupString = null; // value as string - either from GroupingField or description
                // The GroupingField value is preferred, then Description. Only when neither field
                // exists does the line's own caption serve as the key text.
                if (positionDoc.hasValue("GroupingField")) {
                    groupString = positionDoc.stringValue("GroupingField");
                } else {
                    if (positionDoc.hasValue("Description")) {
                        groupString = positionDoc.stringValue("Description");
                    }
                }
                String groupKey = (groupString == null ? application.getCaption(groupLink, false) : groupString);
                // Customer sources get "Z" and all others "Y", so customer groups and manual
                // groups with the same text stay apart.
                String sortPrio = SORT_PRIO_MANUAL;
                if (sourceDoc != null) {
                    if (sourceDoc.getType().equals("Customer")) {
                        sortPrio = SORT_PRIO_CUSTOMER;
                    }
                }
                SimpleCompoundComparable scc = new SimpleCompoundComparable(sortPrio, groupKey);
                Position position = null;
                // For an existing key the line's Hours are added as units, and prices are added
                // through the Position's per-line calculations.
                if (groupingMap.containsKey(scc)) {
                    position = groupingMap.get(scc);
                    position.addNumberUnits(positionDoc.doubleValue("Hours"), positionDoc);
                    double amount = position.getTotalPriceOfPosition(positionDoc);
                    position.addTotalPrice(amount, positionDoc);
                    double totalPriceBeforeDiscount = position.getTotalPriceBeforeDiscountOfPosition(positionDoc);
                    position.addTotalPriceBeforeDiscount(totalPriceBeforeDiscount, positionDoc);
                    // The discount added is the difference of the two totals: 1000 before discount
                    // and 900 after adds 100.
                    position.addDiscount(totalPriceBeforeDiscount - amount, positionDoc);
                } else {
                    // The first line of a group creates the Position. An explicit group text
                    // becomes its name; otherwise the Position keeps the name it got from the
                    // line.
                    position = new Position(positionDoc, currency, groupLink, vat, unit, positionDoc);
                    if (groupString != null) {
                        position.setName(groupString);
                    }
                    groupingMap.put(scc, position);
                }
                // Skips all source-based grouping for this line.
                continue; // position was grouped
            }
            // grouping mode according to source (job or direct cost or ...) object:
            if (sourceDoc != null) {
                // The line itself is the default group, so GROUPING_NONE keeps one position per
                // line. Every other mode starts from the source document.
                DocumentLink groupLink = positionDoc.createDocumentLink();
                DocumentLink groupLinkSecondary = null;
                // eventually change grouping link later //
                if (!groupingMode.equals(GROUPING_NONE)) {
                    groupLink = sourceDoc.createDocumentLink();
                }
                // Only Job sources add hours to the total, counted before any grouping decision.
                if (sourceDoc.getType().equals("Job")) {
                    sumHours += positionDoc.doubleValue("Hours");
                }
                DocumentLink sourceProjectLink = null;
                DocumentLink sourceProcessLink = null;
                boolean hasBeenGrouped = false;
                // In both top-project modes most lines collapse into one group under the header's
                // project link.
                if (groupingMode.equals(GROUPING_TOP_PROJECT)
                        || groupingMode.equals(GROUPING_TOP_PROJECT_OTHER_COSTS_SEPARATELY)) {
                    // With rebate separation, customer sources (rebates) keep their source link
                    // and stay separate positions. All others go to the project.
                    if (separateRebatePosition) {
                        if (sourceDoc == null || !sourceDoc.getType().equals("Customer")) {
                            groupLink = projectLink;
                        } else { // sourceDoc == customer => rabatt!
                             // no grouping
                        }
                    } else {
                        // Without rebate separation, the "other costs separately" mode puts Travel
                        // and ForeignInvoiceLine sources under a link taken from an empty
                        // document-link Value. getPositionName names that group with the localized
                        // "OtherCosts" text.
                        if (groupingMode.equals(GROUPING_TOP_PROJECT_OTHER_COSTS_SEPARATELY)
                                && (sourceDoc.getType().equals("Travel")
                                        || sourceDoc.getType().equals("ForeignInvoiceLine"))) {
                            groupLink = new Value(Value.TYPE_DOCUMENT_LINK).documentLinkValue(); // goes to topic "other cost"
                        } else {
                            groupLink = projectLink;
                        }
                    }
                } else {
                    // Cost sources are split from the work groups in every mode except NONE and
                    // the two sub-project modes.
                    if (!groupingMode.equals(GROUPING_NONE) && separateCostPositions
                            && !groupingMode.equals(GROUPING_SUB_PROJECT) && !groupingMode.equals(GROUPING_SUB_PROJECT2)
                            && isCostPosition(sourceDoc)) {
                        // SORT_PRIO_PROJECT - TODO and: one group "miscellanous" overall
                        SimpleCompoundComparable scc = new SimpleCompoundComparable(SORT_PRIO_COSTS, unit); // for topic "miscellaneous"
                        // A "Miscellaneous" topic Position is added once per unit under the key
                        // ("X", unit). It is not counted in line numbers.
                        if (!groupingMap.containsKey(scc)) {
                            Position position = new Position(sourceDoc, currency, groupLink, vat, unit, positionDoc);
                            position.setForceEmptyLine(true);
                            position.setIsTopicPosition(true); // topic - not to be counted in line numbers
                            position.setName(application.getCaption("Printing", "Miscellaneous"));
                            groupingMap.put(scc, position);
                        }
                        // Each cost line is keyed by its source link and unit behind "X", and its
                        // own Position is stored with hasBeenGrouped set. Other lines therefore
                        // never add into it.
                        scc = new SimpleCompoundComparable(SORT_PRIO_COSTS, getSortPriority(sourceDoc.createDocumentLink()),
                                new Value(sourceDoc.createDocumentLink()), unit);
                        Position position = new Position(positionDoc, currency, groupLink, vat,
                                (!unitComesFromPositionDocument ? Position.PIECE : unit), positionDoc);
                        groupingMap.put(scc, position);
                        hasBeenGrouped = true;
                    } else {
                        // With subproject pre-grouping on (outside the sub-project modes), each
                        // sub-project gets a header Position. The entries of that sub-project
                        // share its first key component, so they sort right after it.
                        if (!groupingMode.equals(GROUPING_NONE) && settings.getPreGroupSubprojects()) {
                            if (!groupingMode.equals(GROUPING_SUB_PROJECT)
                                    && !groupingMode.equals(GROUPING_SUB_PROJECT2)) {
                                // A source that belongs to a project is lifted by getProjectLink
                                // to the direct sub-project of the top project. For example, a job
                                // in P3, whose parent P2 is a direct sub-project of top project
                                // P1, is placed under P2.
                                if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()
                                        && !sourceDoc.getType().equals("Project")) {
                                    // additional pre-grouping of position to sub-projects //
                                    sourceProjectLink = sourceDoc.documentLinkValue("Project");
                                    // sourceProjectLink stays set after this block. At the key
                                    // choice below, it makes the line's key start with the same
                                    // sub-project sort string as this header.
                                    sourceProjectLink = getProjectLink(projectDoc, sourceProjectLink, groupingMode);
                                    Document sourceProjectDoc = null;
                                    try {
                                        sourceProjectDoc = application.load(sourceProjectLink);
                                        if (sourceProjectDoc != null) {
                                            // The header Position is built from the sub-project
                                            // document. put replaces any header already stored
                                            // under the same key, so one header remains per
                                            // sub-project and unit.
                                            SimpleCompoundComparable scc = new SimpleCompoundComparable(
                                                    getSubprojectSortingComparable(application, sourceProjectLink),
                                                    getSortPriority(sourceProjectLink),
                                                    new Value(sourceProjectLink), unit);
                                            Position position = new Position(sourceProjectDoc, currency, groupLink, vat,
                                                    unit, positionDoc);
                                            groupingMap.put(scc, position);
                                        }
                                    } catch (DatastoreException ex) {
                                        application.log(ex);
                                    }
                                } else if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()
                                        && sourceDoc.getType().equals("Project")) {
                                    // documents to project itself => put into topic //
                                    sourceProjectLink = sourceDoc.createDocumentLink();
                                    sourceProjectLink = getProjectLink(projectDoc, sourceProjectLink, groupingMode);
                                    Document sourceProjectDoc = null;
                                    try {
                                        sourceProjectDoc = application.load(sourceProjectLink);
                                        if (sourceProjectDoc != null) {
                                            // A line billed against a project itself becomes a
                                            // fixed-price Position, unless the line has its own
                                            // unit. It is named after the mapped project and keyed
                                            // next to that project's header. hasBeenGrouped stops
                                            // further handling.
                                            SimpleCompoundComparable scc = new SimpleCompoundComparable(
                                                    getSubprojectSortingComparable(application,
                                                            sourceDoc.createDocumentLink()),
                                                    getSortPriority(sourceProjectLink),
                                                    new Value(sourceProjectLink), unit);
                                            Position position = new Position(positionDoc, currency, groupLink, vat,
                                                    (!unitComesFromPositionDocument ? Position.FIX_PRICE : unit),
                                                    positionDoc);
                                            position.setName(sourceProjectDoc.getDisplayName(false));
                                            position.setIsTopicPosition(false);
                                            position.setForceEmptyLine(true);
                                            groupingMap.put(scc, position);
                                            hasBeenGrouped = true; // ignore further grouping below
                                        }
                                    } catch (DatastoreException ex) {
                                        application.log(ex);
                                    }
                                }
                            }

                            // Cost lines are keyed by the project's sort letter and caption, then
                            // priceComp, sortIndex and unit. sortIndex keeps each cost line a
                            // separate Position in line order. A source without a project of its
                            // own falls back to "Y".
                            if (separateCostPositions && isCostPosition(sourceDoc)) {
                                if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()
                                        && !sourceDoc.getType().equals("Project")) {
                                    // additional pre-grouping of position to sub-projects //
                                    sourceProjectLink = sourceDoc.documentLinkValue("Project");
                                    sourceProjectLink = getProjectLink(projectDoc, sourceProjectLink, groupingMode);
                                    // Access control is switched off on this link so the caption
                                    // lookup below still resolves a sub-project the user cannot
                                    // open.
                                    sourceProjectLink.setAccessControl(false); // otherwise the project might not exist in the list
                                }
                                // TODO better sorting key?
                                SimpleCompoundComparable scc = new SimpleCompoundComparable(
                                        getSortPriority(sourceProjectLink),
                                        new Value(application.getCaption(sourceProjectLink, false)), priceComp,
                                        sortIndex, unit);
                                Position position = new Position(positionDoc, currency, groupLink, vat,
                                        (!unitComesFromPositionDocument ? Position.PIECE : unit), positionDoc);
                                groupingMap.put(scc, position);
                                hasBeenGrouped = true; // ignore further grouping below
                            }

                        }
                        // In GROUPING_PROCESS_EMPLOYEE_LIST, each process gets a header keyed
                        // (process caption, "B", process link, unit). Employee groups are later
                        // keyed (process caption, "E", …), so they sort after their process
                        // header.
                        if (groupingMode.equals(GROUPING_PROCESS_EMPLOYEE_LIST) && sourceDoc.hasValue("Process")
                                && !sourceDoc.getValue("Process").isNull() && !sourceDoc.getType().equals("Process")) {
                            // additional pre-grouping of position to processes //
                            sourceProcessLink = sourceDoc.documentLinkValue("Process");
                            Document sourceProcessDoc = null;
                            try {
                                sourceProcessDoc = application.load(sourceProcessLink);
                                if (sourceProcessDoc != null) {
                                    SimpleCompoundComparable scc = new SimpleCompoundComparable(
                                            application.getCaption(sourceProcessLink, false), "B",
                                            new Value(sourceProcessLink), unit);
                                    Position position = new Position(sourceProcessDoc, currency, groupLink, vat, unit,
                                            positionDoc);
                                    groupingMap.put(scc, position);
                                }
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            }
                        }
                        // In employee mode priceComp is filled first, then the group link becomes
                        // the source's Employee. A source without an employee keeps its own link.
                        if (groupingMode.equals(GROUPING_EMPLOYEE)) {
                            // Without a UnitPrice field, the unit price is worked out as the
                            // external amount divided by Hours, with AmountExternal2 preferred
                            // when set. 800 over 8 hours gives 100.0, and zero hours gives 0.
                            if (settings.getGroupEmployeesAndPrice()) {
                                if (positionDoc.hasValue("UnitPrice")) {
                                    priceComp = new Double(positionDoc.doubleValue("UnitPrice"));
                                } else {
                                    double unitPrice = 0;
                                    double hours = positionDoc.doubleValue("Hours");
                                    double amount = positionDoc.doubleValue("AmountExternal");
                                    if (positionDoc.hasValue("AmountExternal2")
                                            && !positionDoc.getValue("AmountExternal2").isNull()) {
                                        amount = positionDoc.doubleValue("AmountExternal2");
                                    }
                                    if (hours != 0) {
                                        unitPrice = amount / hours;
                                    }
                                    priceComp = new Double(unitPrice);
                                }
                            }
                            if (sourceDoc.hasValue("Employee") && !sourceDoc.getValue("Employee").isNull()) {
                                groupLink = sourceDoc.documentLinkValue("Employee");
                            }
                        } else {
                            // Occupation mode groups only Job sources by occupation. Other sources
                            // keep their own link and therefore stay apart.
                            if (groupingMode.equals(GROUPING_OCCUPATION)) {
                                if (sourceDoc.getType().equals("Job")) {
                                    groupLink = sourceDoc.documentLinkValue("Occupation");
                                }
                            } else {
                                // The time-tracking variant prefers the occupation recorded on the
                                // line itself over the job's occupation.
                                if (groupingMode.equals(GROUPING_OCCUPATION_TIME)) {
                                    if (sourceDoc.getType().equals("Job")) {
                                        groupLink = sourceDoc.documentLinkValue("Occupation");
                                        if (positionDoc.hasValue("Occupation")
                                                && !positionDoc.getValue("Occupation").isNull()) {
                                            groupLink = positionDoc.documentLinkValue("Occupation");
                                        }
                                    }
                                } else {
                                    // Process mode groups only Job sources by their process.
                                    if (groupingMode.equals(GROUPING_PROCESS)) {
                                        if (sourceDoc.getType().equals("Job")) {
                                            groupLink = sourceDoc.documentLinkValue("Process");
                                        }
                                    } else if (groupingMode.equals(GROUPING_PROCESS_RECEIPT)) {
                                        // Receipts are grouped by description through
                                        // receiptDescriptionMap, so all receipts with the text
                                        // "Hotel" share the link of the first one seen.
                                        if (sourceDoc.getType().equals("Job")) {
                                            groupLink = sourceDoc.documentLinkValue("Process");
                                        } else if (sourceDoc.getType().equals("Receipt")) {
                                            String desc = sourceDoc.stringValue("Description");
                                            if (receiptDescriptionMap.containsKey(desc)) {
                                                groupLink = receiptDescriptionMap.get(desc);
                                            } else {
                                                groupLink = sourceDoc.createDocumentLink();
                                                receiptDescriptionMap.put(desc, groupLink);
                                            }
                                        }
                                    } else if (groupingMode.equals(GROUPING_PROCESS_EMPLOYEE_LIST)) {
                                        // sort by employee name
                                        if (sourceDoc.getType().equals("Job")) {
                                            groupLink = sourceDoc.documentLinkValue("Employee");
                                        }
                                    } else if (groupingMode.equals(GROUPING_PROCESS_EMPLOYEE)) {
                                        // In extended mode, jobs are grouped by employee with the
                                        // process as secondary link, and travels by employee
                                        // alone. Otherwise jobs use process first and employee
                                        // second, and travels keep their own link.
                                        if (sourceDoc.getType().equals("Job") || sourceDoc.getType().equals("Travel")) {
                                            if (settings.getExtendedGroupingProcessEmployee()) {
                                                groupLink = sourceDoc.documentLinkValue("Employee");
                                                if (sourceDoc.getType().equals("Job")) {
                                                    groupLinkSecondary = sourceDoc.documentLinkValue("Process");
                                                }
                                            } else {
                                                if (sourceDoc.getType().equals("Job")) {
                                                    groupLink = sourceDoc.documentLinkValue("Process");
                                                    groupLinkSecondary = sourceDoc.documentLinkValue("Employee");
                                                }
                                            }
                                        }
                                    } else if (groupingMode.equals(GROUPING_SUB_PROJECT)
                                            || groupingMode.equals(GROUPING_SUB_PROJECT2)) {
                                        // Sub-project modes group by the source's project, or by
                                        // the source itself when it is a project. getProjectLink
                                        // then lifts it to a direct sub-project, except in
                                        // SUB_PROJECT2. Sources without a Project field keep their
                                        // own link.
                                        if (sourceDoc.hasValue("Project")) {
                                            if (sourceDoc.getType().equals("Project")) {
                                                groupLink = sourceDoc.createDocumentLink();
                                            } else {
                                                groupLink = sourceDoc.documentLinkValue("Project");
                                            }
                                            groupLink = getProjectLink(projectDoc, groupLink, groupingMode);
                                        }
                                    } // else: no grouping //
                                }

                            }
                        }
                    }
                }
                // Lines already stored by a pre-grouping step skip this block. Otherwise a second
                // put with a different key would add the same line again.
                if (hasBeenGrouped == false) { // ignore remaining grouping if it had happened (to avoid overwriting key)
                    String caption = application.getCaption(groupLink, false);
                    // The caption joins the primary and secondary link captions. In extended mode
                    // it gets "O" for travels or "F" for jobs, so within a section job groups come
                    // before travel groups.
                    if (groupingMode.equals(GROUPING_PROCESS_EMPLOYEE)) {
                        caption = application.getCaption(groupLink, false) + " "
                                + application.getCaption(groupLinkSecondary, false);
                        if (settings.getExtendedGroupingProcessEmployee()) {
                            if (sourceDoc.getType().equals("Travel")) {
                                caption = "O" + caption; // put all travels after all other positions
                            } else {
                                if (sourceDoc.getType().equals("Job")) {
                                    caption = "F" + caption; // put all jobs at beginning of section
                                }
                            }
                        }
                    }
                    // The GROUPING_NONE key starts with sortIndex, so every line keeps its own
                    // position in its original order. Any other mode replaces it just below.
                    SimpleCompoundComparable scc = new SimpleCompoundComparable(sortIndex, new Value(caption),
                            priceComp, unit);
                    if (!groupingMode.equals(GROUPING_NONE)) {
                        // Without sub-project pre-grouping the key starts with the group link's
                        // sort letter, e.g. ("D", occupation caption, priceComp, unit). Receipts
                        // in GROUPING_PROCESS_RECEIPT also get their description appended to the
                        // letter, so different descriptions never merge.
                        if (sourceProjectLink == null) {
                            String sortingPrio = getSortPriority(groupLink);
                            if (groupingMode.equals(GROUPING_PROCESS_RECEIPT)
                                    && sourceDoc.getType().equals("Receipt")) {
                                sortingPrio = sortingPrio + "_" + sourceDoc.stringValue("Description");
                            }
                            scc = new SimpleCompoundComparable(sortingPrio, new Value(caption), priceComp, unit);
                        } else {
                            // With pre-grouping, the key starts with the sub-project sort string.
                            // The line therefore sorts next to the header that was keyed with the
                            // same string.
                            scc = new SimpleCompoundComparable(
                                    getSubprojectSortingComparable(application, sourceProjectLink),
                                    getSortPriority(groupLink), new Value(groupLink), priceComp, unit);
                            // TODO position sort index!?!
                        }
                        // Process-employee-list keys override both cases: lines without a process
                        // use the plain letter key, and lines with one sort under their process
                        // header through the "E" marker.
                        if (groupingMode.equals(GROUPING_PROCESS_EMPLOYEE_LIST)) {
                            if (sourceProcessLink == null) {
                                scc = new SimpleCompoundComparable(getSortPriority(groupLink), new Value(caption),
                                        priceComp, unit);
                            } else {
                                scc = new SimpleCompoundComparable(application.getCaption(sourceProcessLink, false),
                                        "E", new Value(groupLink), priceComp, unit);
                            }
                        }
                    }
                    // Merging adds the line's quantities by source type, then its prices and
                    // discount, into the Position already stored under the key.
                    Position position = null;
                    if (groupingMap.containsKey(scc)) {
                        position = groupingMap.get(scc);
                        // Job hours are added as units. When the line has a QuantityUnit field and
                        // the unit is "Pd" or "Person days", hours are divided by the working day:
                        // 12 hours on an 8-hour day add 1.5.
                        if (sourceDoc.getType().equals("Job")) {
                            if (positionDoc.hasValue(unitField)) {
                                if (unit.equals("Pd") || unit.equals("Person days")) {
                                    position.addNumberUnits(positionDoc.doubleValue("Hours") / workingHoursDay,
                                            positionDoc);
                                } else {
                                    position.addNumberUnits(positionDoc.doubleValue("Hours"), positionDoc);
                                }
                            } else {
                                position.addNumberUnits(positionDoc.doubleValue("Hours"), positionDoc);
                            }
                            // Man days always get the raw hours, however the units were converted.
                            position.addManDays(positionDoc.doubleValue("Hours"), positionDoc);
                            position.setUnit(!unitComesFromPositionDocument ? Position.HOURS : unit);
                        }
                        // A ForeignInvoiceLine adds the line's Hours as units only when its
                        // NumberItemDbl field is flagged UseNumberForBilling. Otherwise only its
                        // price joins the group.
                        if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                            Value useNumberForBilling = sourceDoc.getProperty("NumberItemDbl", "UseNumberForBilling");
                            if (useNumberForBilling != null && !useNumberForBilling.isNull()
                                    && useNumberForBilling.booleanValue() == true) {
                                position.addNumberUnits(positionDoc.doubleValue("Hours"), positionDoc);
                            }
                        }
                        // Travel quantities come from TravelUtils.getPrintingHours. In extended
                        // process-employee mode the count is then set back to 1, so a travel group
                        // prints as a single unit.
                        if (sourceDoc.getType().equals("Travel")) {
                            position.addNumberUnits(
                                    TravelUtils.getPrintingHours(sourceDoc, positionDoc,
                                            positionDoc.doubleValue("Hours")),
                                    positionDoc);
                            if (settings.getExtendedGroupingProcessEmployee()
                                    && groupingMode.equals(GROUPING_PROCESS_EMPLOYEE)) {
                                position.setNumberUnits(1.0); // reset to 1
                            }
                        }
                        // Totals and discount are added the same way as in the special-field path.
                        double amount = position.getTotalPriceOfPosition(positionDoc);
                        position.addTotalPrice(amount, positionDoc);
                        double totalPriceBeforeDiscount = position.getTotalPriceBeforeDiscountOfPosition(positionDoc);
                        position.addTotalPriceBeforeDiscount(totalPriceBeforeDiscount, positionDoc);
                        position.addDiscount(totalPriceBeforeDiscount - amount, positionDoc);
                        // In process modes, each merged line adds the source's Note, or else the
                        // note of the source's occupation, to the group's notes.
                        if (groupingMode.equals(GROUPING_PROCESS) || groupingMode.equals(GROUPING_PROCESS_RECEIPT)) {
                            if (!sourceDoc.getValue("Note").isNull()) {
                                position.addNote(sourceDoc.stringValue("Note"), positionDoc);
                            } else if (sourceDoc.hasValue("Occupation") && !sourceDoc.getValue("Occupation").isNull()) {
                                try {
                                    Document occDoc = sourceDoc.followLink("Occupation", false);
                                    if (!occDoc.getValue("Note").isNull()) {
                                        position.addNote(occDoc.stringValue("Note"), positionDoc);
                                    }
                                } catch (DatastoreException ex) {
                                    application.log(ex);
                                } catch (AccessException ex) {
                                    // ignore exception
                                }
                            }
                        }
                    } else {
                        // The first line of a group creates the Position. Its name comes from
                        // getPositionName, which looks at the group link's type.
                        position = new Position(positionDoc, currency, groupLink, vat, unit, positionDoc);
                        position.setName(getPositionName(document, positionDoc, groupLink, groupLinkSecondary, settings,
                                international, groupingMode));
                        // In the process-employee list, non-job entries get a forced empty line
                        // and are not numbered as counted positions.
                        if (groupingMode.equals(GROUPING_PROCESS_EMPLOYEE_LIST)
                                && !sourceDoc.getType().equals("Job")) {
                            position.setForceEmptyLine(true);
                        }
                        // A job's unit defaults to HOURS. Its note is taken from the line, else
                        // from the job, else from the job's occupation.
                        if (sourceDoc.getType().equals("Job")) {
                            position.setUnit(!unitComesFromPositionDocument ? Position.HOURS : unit);
                            if (!positionDoc.getValue("Note").isNull()) {
                                position.setNote(positionDoc.stringValue("Note"));
                            } else if (!sourceDoc.getValue("Note").isNull()) {
                                position.setNote(sourceDoc.stringValue("Note"));
                            } else if (!sourceDoc.getValue("Occupation").isNull()) {
                                try {
                                    Document occDoc = sourceDoc.followLink("Occupation", false);
                                    if (!occDoc.getValue("Note").isNull()) {
                                        position.setNote(occDoc.stringValue("Note"));
                                    }
                                } catch (DatastoreException ex) {
                                    application.log(ex);
                                } catch (AccessException ex) {
                                    // ignore exception
                                }
                            }
                        } else {
                            // Sources other than jobs and travels default to PIECE, and expense
                            // sources to a single space. Travels keep the unit picked before. An
                            // explicit line unit always wins.
                            if (!sourceDoc.getType().equals("Travel")) {
                                position.setUnit(!unitComesFromPositionDocument ? Position.PIECE : unit);
                                if (sourceDoc.hasValue("Expenses") && sourceDoc.booleanValue("Expenses"))
                                {
                                    position.setUnit(!unitComesFromPositionDocument ? " " : unit);
                                }
                            }
                        }
                        // In GROUPING_NONE, offer lines may show just the job description, and a
                        // trade discount is added to the name as text.
                        if (groupingMode.equals(GROUPING_NONE)) {
                            if (settings.getShowOnlyJobDescription() && positionDoc.getType().equals("OfferLine")
                                    && sourceDoc.getType().equals("Job")) {
                                position.setName(sourceDoc.stringValue("Description"));
                            }
                            if (positionDoc.hasValue("TradeDiscount") && !positionDoc.getValue("TradeDiscount").isNull()) {
                                double tradeDiscount = positionDoc.doubleValue("TradeDiscount");
                                // A positive discount uses the "minus $0 % trade discount" caption
                                // and a negative one the surcharge caption with the sign flipped.
                                // 5 prints 5 with one decimal in the first, −3 prints 3 in the
                                // second.
                                if (tradeDiscount != 0) { // add line with discount description
                                    LocalizedString discountInfo = new LocalizedString("", "");
                                    String rateDisc = StringUtils.printPrecision(tradeDiscount, 1);
                                    String rateDisc2 = StringUtils.printPrecision((0 - tradeDiscount),
                                            1); // make negative value
                                    if (tradeDiscount > 0) { // discount for customer
                                        discountInfo = new LocalizedString("Printing", "minus $0 % trade discount",
                                                rateDisc);
                                    } else { // surcharge for customer
                                        discountInfo = new LocalizedString("Printing", "plus $0 % surcharge", rateDisc2);
                                    }
                                    String bezeichnung = " " + discountInfo.toString(application);
                                    position.setName(position.getName() + " " + bezeichnung);
                                }
                            }
                        }
                        // Project groups in the sub-project modes, with cost separation on, are
                        // marked as topic lines, and so are customer groups.
                        if (separateCostPositions && (groupingMode.equals(GROUPING_SUB_PROJECT)
                                || groupingMode.equals(GROUPING_SUB_PROJECT2))
                                && groupLink.getType().equals("Project")) {
                            position.setForceEmptyLine(true); // mark as topic position
                        }
                        if (J.notNull(groupLink) && groupLink.getType().equals("Customer")) {
                            position.setForceEmptyLine(true); // mark as topic position
                        }
                    }
                    // For an existing key this stores the same Position object again. For a new
                    // key it adds the Position.
                    groupingMap.put(scc, position);
                }
            } else { // sourceDoc not available
                // Without a source, the line is its own group, or the header project in the
                // top-project modes.
                DocumentLink groupLink = positionDoc.createDocumentLink();
                if (groupingMode.equals(GROUPING_TOP_PROJECT)
                        || groupingMode.equals(GROUPING_TOP_PROJECT_OTHER_COSTS_SEPARATELY)) {
                    groupLink = projectLink;
                }
                // Compensation lines, flagged as such or booked on the "Diff" cost link, are
                // regrouped by their own Occupation, Employee, Project or Process field. The mode
                // decides which field is used.
                if (positionDoc.hasValue("Compensation")) {
                    Value costDiff = new Value(new DocumentLink("Default", "Cost", new Value("Diff")));
                    if (positionDoc.booleanValue("Compensation") || positionDoc.getValue("Cost").equals(costDiff)) {
                        if ((groupingMode.equals(GROUPING_OCCUPATION) || groupingMode.equals(GROUPING_OCCUPATION_TIME))
                                && (positionDoc.hasValue("Occupation"))
                                && (!positionDoc.getValue("Occupation").isNull())) {
                            groupLink = positionDoc.documentLinkValue("Occupation");
                        } else if (groupingMode.equals(GROUPING_EMPLOYEE) && (positionDoc.hasValue("Employee"))
                                && (!positionDoc.getValue("Employee").isNull())) {
                            groupLink = positionDoc.documentLinkValue("Employee");
                        } else if ((groupingMode.equals(GROUPING_SUB_PROJECT)
                                || groupingMode.equals(GROUPING_SUB_PROJECT2)) && (positionDoc.hasValue("Project"))
                                && (!positionDoc.getValue("Project").isNull())) {
                            groupLink = positionDoc.documentLinkValue("Project");
                        } else if ((groupingMode.equals(GROUPING_PROCESS)
                                || groupingMode.equals(GROUPING_PROCESS_RECEIPT)) && (positionDoc.hasValue("Process"))
                                && (!positionDoc.getValue("Process").isNull())) {
                            groupLink = positionDoc.documentLinkValue("Process");
                        }
                    }
                }
                // Lines without a source are keyed by sortIndex for GROUPING_NONE and by sort
                // letter and caption otherwise. priceComp is always 0 here.
                SimpleCompoundComparable scc = new SimpleCompoundComparable(sortIndex,
                        new Value(application.getCaption(groupLink, false)), unit);
                if (!groupingMode.equals(GROUPING_NONE)) {
                    scc = new SimpleCompoundComparable(getSortPriority(groupLink),
                            new Value(application.getCaption(groupLink, false)), priceComp, unit);
                }
                Position position = null;
                // Merging here adds only the totals. Units and discount are not accumulated for
                // lines without a source.
                if (groupingMap.containsKey(scc)) {
                    position = groupingMap.get(scc);
                    double amount = position.getTotalPriceOfPosition(positionDoc);
                    position.addTotalPrice(amount, positionDoc);
                    double totalPriceBeforeDiscount = position.getTotalPriceBeforeDiscountOfPosition(positionDoc);
                    position.addTotalPriceBeforeDiscount(totalPriceBeforeDiscount, positionDoc);
                } else {
                    position = new Position(positionDoc, currency, groupLink, vat, unit, positionDoc);
                    position.setName(getPositionName(document, positionDoc, groupLink, null, settings, international,
                            groupingMode));
                }
                groupingMap.put(scc, position);
            }
        }

        // Adds a line for the top project when the setting asks for it and a grouping mode other
        // than NONE is active. It is left out when a Position with the same key already exists.
        if (settings.getShowTopProjectLine() && (!groupingMode.equals(GROUPING_NONE))) {
            if (!groupingMode.equals(GROUPING_SUB_PROJECT) && !groupingMode.equals(GROUPING_SUB_PROJECT2)) { // summarize sub-projects
                // Outside the sub-project modes (and not in GROUPING_TOP_PROJECT), the key starts
                // with the top project's sub-project sort string. In the sub-project modes it is
                // ("B", project caption).
                if (!groupingMode.equals(GROUPING_TOP_PROJECT)) {
                    SimpleCompoundComparable scc = new SimpleCompoundComparable(
                            getSubprojectSortingComparable(application, projectLink), getSortPriority(projectLink),
                            new Value(projectLink));
                    Position position = new Position(projectDoc, currency, projectLink, vat, "", null);
                    position.setForceEmptyLine(false);
                    if (!groupingMap.containsKey(scc)) {
                        groupingMap.put(scc, position);
                    }
                }
            } else {
                SimpleCompoundComparable scc = new SimpleCompoundComparable(getSortPriority(projectLink),
                        new Value(application.getCaption(projectLink, false)));
                Position position = new Position(projectDoc, currency, projectLink, vat, "", null);
                position.setForceEmptyLine(false);
                if (!groupingMap.containsKey(scc)) {
                    groupingMap.put(scc, position);
                }
            }
        }

        SortedMap<SimpleCompoundComparable, Position> groupingMapSorted;
        // With the invoice setting on, a rank by the grouping document's type and the price per
        // unit (descending) are put in front of each key, which builds a new map.
        if (document.getType().equals("InvoiceHeader") && settings.getAdditionalSortingForInvoiceLines()) {
            // additional sorting keys in front:
            groupingMapSorted = new TreeMap<>();
            for (SimpleCompoundComparable scc : groupingMap.keySet()) {
                Position position = groupingMap.get(scc);
                // Ranks: 1 job or occupation, 2 invoice line with expense type 0, 3 contract, 4
                // project or milestone, 5 ForeignInvoiceLine, 6 any other loaded type, 7 other
                // expense types. 8 covers an unloadable link or an invoice line whose ExpenseType
                // is missing or rejected by the J.notNull check.
                int sortedKey = 8; // other
                DocumentLink groupingLink = position.getGroupingLink();
                if (groupingLink != null) {
                    Document groupingDocument = null;
                    try {
                        groupingDocument = application.load(groupingLink);
                    } catch (DataNotFoundException e) {
                        application.log(e);
                    }
                    if (groupingDocument != null) {
                        if (groupingDocument.getType().equals("Job")
                                || groupingDocument.getType().equals("Occupation")) {
                            sortedKey = 1;
                        } else {
                            if (groupingDocument.getType().equals("InvoiceLine")) {
                                if (groupingDocument.hasValue("ExpenseType")
                                        && J.notNull(groupingDocument.getValue("ExpenseType"))) {
                                    int expenseType = groupingDocument.intValue("ExpenseType");
                                    if (expenseType == 0) {
                                        sortedKey = 2;
                                    } else {
                                        sortedKey = 7;
                                    }
                                }
                            } else {
                                if (groupingDocument.getType().equals("Contract")) {
                                    sortedKey = 3;
                                } else {
                                    if (groupingDocument.getType().equals("Project")
                                            || groupingDocument.getType().equals("Milestone")) {
                                        sortedKey = 4;
                                    } else {
                                        if (groupingDocument.getType().equals("ForeignInvoiceLine")) {
                                            sortedKey = 5;
                                        } else {
                                            sortedKey = 6;
                                        }
                                    }
                                }
                            }
                        }
                    } // (groupingDocument != null)
                } // (groupingLink != null)
                SimpleCompoundComparable newScc = new SimpleCompoundComparable();
                newScc.add(sortedKey); // new additional sorting key
                // Within one rank, higher unit prices come first: job groups at 120 and 90 per
                // hour print as 120, then 90. The old key components follow as tiebreak.
                newScc.add(position.getPricePerUnit(), false); // new additional sorting key - descending
                for (int i = 0; i < scc.size(); i++) {
                    newScc.add(scc.getComparable(i));
                }
                groupingMapSorted.put(newScc, position);
            }
        } else {
            groupingMapSorted = groupingMap;
        }

        // Numbering: the counter advances only after a counted Position. A topic line therefore
        // shares the index of the next counted line, so topic, item, item get indexes 1, 1, 2.
        int i = 1;
        for (SimpleCompoundComparable scc : groupingMapSorted.keySet()) {
            Position position = groupingMapSorted.get(scc);
            String posIndex = StringUtils.writeDigits(i, 2);
            position.setPositionIndex(posIndex);
            // The rate chosen above is applied to every Position, including topic lines.
            position.setRate(rate);
            // Customer positions (rebates) never receive the norm price. Every other Position gets
            // it, which is null when normalisation is off.
            if (position.getGroupingLink() == null || !position.getGroupingLink().getType().equals("Customer")) {
                position.setnormPrice(mostExpensiveJobPrice);
            }
            // group by sub or top projects without quantity
            if (settings.getVersion2183()
                    && (groupingMode.equals(PrintOutUtils.GROUPING_SUB_PROJECT)
                            || groupingMode.equals(PrintOutUtils.GROUPING_SUB_PROJECT2)
                            || groupingMode.equals(PrintOutUtils.GROUPING_TOP_PROJECT)
                            || groupingMode.equals(PrintOutUtils.GROUPING_TOP_PROJECT_OTHER_COSTS_SEPARATELY))) {
                // With the getVersion2183 setting and a sub-project or top-project mode, every
                // Position prints a quantity of 1.
                position.setNumberUnits(1.0);
            }

            // Each Position writes itself into the template in map order, using the international
            // flag for its texts.
            position.printMe(template, application, international);
            if (!position.getIsTopicPosition() && !position.getForceEmptyLine()) {
                i++; // line numbers do not grow for topic positions
            }
        }

        // Invoices get an extra line for the rounding difference, based on InvoiceTotal and the
        // settings' decimal format and smallest rounding amount. The German strings are the
        // template's placeholder names.
        if (document.getType().equals("InvoiceHeader")) {
            template.addLineForRoundingDifference(application, "Positionen", "BruttoPosition", "Bezeichnung",
                    "Gesamtbetrag", document.doubleValue("InvoiceTotal"), settings.createDecimalFormat(),
                    settings.getSmallestPossibleRoundingAmount());
        }

        template.replace("SummeStunden", StringUtils.printPrecision(sumHours, 2));

        // Returns the re-keyed map when invoice sorting applied, otherwise groupingMap itself. The
        // Positions in it have already been written into the template.
        return groupingMapSorted;
    }

    /**
     * Maps a link's document type to its SORT_PRIO letter, e.g. Occupation gives "D". A null link
     * or an unlisted type gives SORT_PRIO_MANUAL.
     */
    private static String getSortPriority(DocumentLink link) {
        String prio = SORT_PRIO_MANUAL;
        if (link != null) {
            if (link.getType().equals("Project")) {
                prio = SORT_PRIO_PROJECT;
            } else if (link.getType().equals("Occupation")) {
                prio = SORT_PRIO_OCCUPATION;
            } else if (link.getType().equals("Employee")) {
                prio = SORT_PRIO_EMPLOYEE;
            } else if (link.getType().equals("Job")) {
                prio = SORT_PRIO_JOB;
            } else if (link.getType().equals("Process")) {
                prio = SORT_PRIO_PROCESS;
            } else if (link.getType().equals("ResourceItem")) {
                prio = SORT_PRIO_RESOURCE;
            } else if (link.getType().equals("Receipt")) {
                prio = SORT_PRIO_RECEIPT;
            } else if (link.getType().equals("Travel")) {
                prio = SORT_PRIO_TRAVEL;
            } else if (link.getType().equals("Drive")) {
                prio = SORT_PRIO_DRIVE;
            } else if (link.getType().equals("DirectCost")) {
                prio = SORT_PRIO_DIRECT_COST;
            } else if (link.getType().equals("Budget")) {
                prio = SORT_PRIO_BUDGET;
            } else if (link.getType().equals("Item")) {
                prio = SORT_PRIO_ITEM;
            } else if (link.getType().equals("ItemSheet")) {
                prio = SORT_PRIO_ITEMSHEET;
            } else if (link.getType().equals("ForeignInvoiceLine")) {
                prio = SORT_PRIO_FOREIGNINVOICE_LINE;
            } else if (link.getType().equals("Customer")) {
                prio = SORT_PRIO_CUSTOMER;
            }
        }
        return prio;
    }

    /**
     * Builds caption + "###" + first key, e.g. "Website###P-12". The key suffix keeps two projects
     * with the same caption apart. If the key lookup fails, it is logged and the suffix reads
     * "null".
     */
    protected static String getSubprojectSortingComparable(Application application, DocumentLink projectLink) {
        String projectKey = null;
        try {
            projectKey = Links.getFirstKey(application, projectLink);
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }
        return application.getCaption(projectLink, false) + "###" + projectKey;
    }

    /**
     * Maps a project link to the direct sub-project of topProject so deeper projects merge into
     * their level-one ancestor. In SUB_PROJECT2 the link is returned unchanged.
     */
    private static DocumentLink getProjectLink(Document topProject, DocumentLink projectLink, String groupingMode) {
        DocumentLink groupingLink = projectLink;
        if (groupingMode.equals(GROUPING_SUB_PROJECT2)) {
            return groupingLink; // allow sub-projects at any level to be shown separately
        }
        // deeper projects are mapped to the direct sub-project of the top project //
        Application application = topProject.getApplication();
        String projectKey = null;
        try {
            projectKey = Links.getFirstKey(application, projectLink);
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }
        // The top project itself and its direct sub-projects are returned unchanged.
        if (J.equal(topProject.stringValue("Project"), projectKey)) {
            return groupingLink; // don't modify - it's the top-project
        }
        ValueList subProjects = topProject.collectionValue("Subprojects");
        if (subProjects.contains(new Value(projectLink))) {
            return groupingLink; // don't modify
        }
        try {
            Document parentProject = application.getDocument(projectLink);
            // Walks up ParentProject links, e.g. P3 → P2 stops at P2 when P2 is listed in the top
            // project's Subprojects. A missing parent returns the top project link. Access or
            // datastore errors end the walk and return the last link reached.
            while (!subProjects.contains(new Value(groupingLink))) { // move up one level
                if (parentProject == null) // fail safe: return top project not to produce nullpointer exception
                {
                    groupingLink = topProject.createDocumentLink();
                    return groupingLink; // early exit from function
                }
                groupingLink = parentProject.documentLinkValue("ParentProject");
                parentProject = application.getDocument(groupingLink);
            }
        } catch (AccessException ex) {
            // ignore exception
        } catch (DatastoreException ex) {
            // ignore exception
        }
        return groupingLink;
    }

    /**
     * The seven source types that count as costs: receipts, drives, direct costs, travels, item
     * sheets, items and ForeignInvoiceLine entries. Every other type, jobs included, returns
     * false.
     */
    private static boolean isCostPosition(Document sourceDoc) {
        String docType = sourceDoc.getType();
        if (!docType.equals("Receipt") && !docType.equals("Drive") && !docType.equals("DirectCost")
                && !docType.equals("Travel") && !docType.equals("ItemSheet") && !docType.equals("Item")
                && !docType.equals("ForeignInvoiceLine")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the name of the position based on the grouping link and its type
     * @param headerDoc the header document
     * @param positionDoc the position document
     * @param groupingLink the link the position is grouped by
     * @param groupingLinkSecondary an optional secondary grouping link
     * @param settings the printing settings
     * @return the name of the position
     */
    private static String getPositionName(Document headerDoc, Document positionDoc, DocumentLink groupingLink,
            DocumentLink groupingLinkSecondary, PrintingSettings settings, boolean international, String groupingMode) {
        // Starts from the line's Description, then replaces or extends it according to the type of
        // the group link. An expense ForeignInvoiceLine source overrides everything at the end.
        Application application = positionDoc.getApplication();
        String name = positionDoc.stringValue("Description");
        Document billedDocument = null;
        if (!positionDoc.getValue("Source").isNull()) {
            DocumentLink sourceLink = positionDoc.documentLinkValue("Source");
            try {
                billedDocument = application.load(sourceLink);
            } catch (DataNotFoundException e) {
                application.log(e);
            }
        }
        String linkType = "";
        if (J.notNull(groupingLink)) {
            linkType = groupingLink.getType();
            if (groupingLink.getType().equals("Travel")) {
                // getCaption uses the application's current language, so it is switched to English
                // for international print-outs and restored right after. The change applies to the
                // whole application while it lasts.
                String originalLanguage = application.getLanguage();
                if (international == true) {
                    application.setLanguage("English");
                }
                name = application.getCaption("Printing", "Travel expenses") + " " + name;
                application.setLanguage(originalLanguage);
            }
        } else {
            // Runs when the group link is the empty "other costs" link from the top-project mode.
            // Travel and ForeignInvoiceLine groups are then named with the localized "OtherCosts"
            // text.
            if (groupingMode.equals(GROUPING_TOP_PROJECT_OTHER_COSTS_SEPARATELY)
                    && (billedDocument.getType().equals("Travel")
                            || billedDocument.getType().equals("ForeignInvoiceLine"))) {
                name = (new LocalizedString("Chart", "OtherCosts")).toString(application);
            }
        }
        boolean showLinkType = settings.getShowGroupingLinkType();
        // For Occupation, Employee, Process and Project groups, the group's caption replaces the
        // description, with its type prefixed when ShowGroupingLinkType is set. The rule is
        // skipped when the line itself has the link's type.
        if (!positionDoc.getType().equals(linkType) && (linkType.equals("Occupation") || linkType.equals("Employee")
                || linkType.equals("Process") || linkType.equals("Project"))) {
            name = application.getCaption(groupingLink, showLinkType);
            // TODO string with LineWithoutKey and printing one longer instead of only with short caption:
            Projectile projectile = application.getComponentOfType(Projectile.class);
            Document config = projectile.getCustomization("Projectile");
            if (linkType.equals("Process") || linkType.equals("Project")) {
                // With the LineWithoutKey customization, process and project groups are named by
                // the linked document's Description instead of its caption. A secondary link is
                // appended as " / " plus its caption.
                if (config != null && config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey")) {
                    try {
                        Document groupDoc = application.load(groupingLink);
                        name = groupDoc.stringValue("Description");
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                }
                if (groupingLinkSecondary != null) {
                    name = name + " / " + application.getCaption(groupingLinkSecondary, false);
                }
            }

            // In extended process-employee grouping, an employee group with a process reads
            // "process caption", a newline, then "employee caption". Travel groups read the
            // "TravelCosts" text plus the employee.
            if (linkType.equals("Employee") && settings.getExtendedGroupingProcessEmployee() == true) {

                String employeeCaption = application.getCaption(groupingLink, false);
                if (groupingLinkSecondary != null && groupingLinkSecondary.getType().equals("Process")) {
                    name = application.getCaption(groupingLinkSecondary, false) + "\n"
                            + employeeCaption;
                } else {
                    if (billedDocument != null && billedDocument.getType().equals("Travel")) {
                        name = Loc.name("TravelCosts").toString(application) + " " + employeeCaption;
                    }
                }
            }
            // With PrintOccupationDescription, the occupation's localized Description is used. A
            // ProjectwiseOccupation entry for the header's project overrides it, but only when the
            // query finds exactly one.
            if (linkType.equals("Occupation") && settings.getPrintOccupationDescription()) {
                try {
                    Document groupDoc = application.load(groupingLink);
                    name = groupDoc.getLocalizedValue("Description");
                    if (headerDoc.hasValue("Project") && !headerDoc.getValue("Project").isNull()) {
                        Query query = Query.create(false, "ProjectwiseOccupation");
                        query.add(Query.exp("Project", "=", headerDoc.getValue("Project")));
                        query.add(Query.exp("Occupation", "=", Value.create(groupingLink)));
                        query.setSpecialProperty("MaxResultSize", Value.create(1));
                        CollectionDocument queryResult = application.perform(query);
                        if (queryResult.getDocumentCount() == 1) {
                            Document projectwiseOccupation = queryResult.get(0);
                            name = projectwiseOccupation.getLocalizedValue("Description");
                        }
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

            }
        }
        // Expense ForeignInvoiceLine sources are always named "Expenses" plus the employee's
        // caption, or plus an empty string when no employee is set.
        if ((billedDocument != null) && billedDocument.getType().equals("ForeignInvoiceLine")
                && (billedDocument.hasValue("Expenses")) && billedDocument.booleanValue("Expenses")) {
            // use employee as expense group tag
            String employeeName = "";
            if (!billedDocument.getValue("Employee").isNull()) {
                employeeName = application.getCaption(billedDocument.documentLinkValue("Employee"), false);
            }
            name = application.getCaption("Document", "Expenses") + " " + employeeName;
        }

        return name;
    }

    /**
     * Returns the name, that will be used to produce printable name for the given offer and given type of document.
     */
    public static String getOutputName(Document offer, byte outputType) {
        // Builds the file name for the two offer output types from the offer description, the
        // project number (Number preferred over Project) and the offer date. Any other type
        // returns an empty string, which is then purified.
        String name = "";
        String offerDescription = offer.stringValue("Description");
        String projectNumber = "";
        try {
            Document project = offer.followLink("Project", false);
            projectNumber = project.stringValue("Project");
            if (!project.getValue("Number").isNull()) {
                projectNumber = project.stringValue("Number");
            }
        } catch (AccessException ex) {
            // ignore exception
        } catch (DatastoreException ex) {
            // ignore exception
        }
        String date = "";
        if (!offer.getValue("OfferDate").isNull()) {
            DateTime temp = offer.dateValue("OfferDate");
            // java.util.Calendar months start at zero, so 1 is added and months below 9 are
            // padded. MONTH 2 with day 5 gives "-03-05", and MONTH 9 gives "10" unpadded.
            int day = temp.get(java.util.Calendar.DAY_OF_MONTH);
            int month = temp.get(java.util.Calendar.MONTH);
            String dayStr = day + "";
            if (day < 10) {
                dayStr = "0" + dayStr;
            }
            String monthStr = (month + 1) + "";
            if (month < 9) {
                monthStr = "0" + monthStr;
            }
            date = temp.get(java.util.Calendar.YEAR) + "-" + monthStr + "-" + dayStr;
        }
        if (outputType == OfferPrintOut.PRINT_1509) {
            name = "Angebot_PT" + projectNumber + "_" + offerDescription + "_" + date;
        } else {
            if (outputType == OfferPrintOut.PRINT_EFFORT) {
                name = "Leistungsbeschreibung_Angebot_PT" + projectNumber + "_" + offerDescription + "_" + date;
            }
        }
        return StringUtils.purifyFileName(name);
    }

    /**
     * Returns a sorted set with all files that have a matching name.
     * @param dir Directory to look in for templates
     * @param baseTemplateName relative file name of the template with extension
     * @return a sorted list of templates that you can find in the same directory as the baseTemplateName
     */
    public static SortedSet<File> findTemplates(File dir, String baseTemplateName) {
        // Splits the base name at its last dot and returns the files whose names start with
        // "base." and end with ".ext". For "offer.odt" both "offer.odt" and "offer.english.odt"
        // match, but "offer2.odt" does not.
        SortedSet<File> templates = new TreeSet<File>();
        // A null directory or name, or a name without a dot, gives an empty set. The TreeSet
        // orders the files by path name.
        if (dir != null && baseTemplateName != null && baseTemplateName.lastIndexOf('.') != -1) {
            int sep = baseTemplateName.lastIndexOf('.');
            final String pureName = baseTemplateName.substring(0, sep);
            final String ext = baseTemplateName.substring(sep + 1);
            class TemplateFilter implements FilenameFilter {
                private String pureName;
                private String ext;

                TemplateFilter(String pureName, String ext) {
                    this.pureName = pureName;
                    this.ext = ext;
                }

                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(pureName + ".") && name.endsWith("." + ext);
                }
            }
            String[] fileNames = dir.list(new TemplateFilter(pureName, ext));
            if (fileNames != null) { // null if the directory does not exist
                for (String fileName : fileNames) {
                    templates.add(new File(dir, fileName));
                }
            }
        }
        return templates;
    }

    /**
     * Returns a list of templates for a document and calls an optional BeanShell-Script, when the property
     * PrintTemplateSelection is set to "bshclass:&lt;BeanShellFilename&gt;" and returns the templates,
     * that are left in the "Templates"-key of the parameters.
     * Otherwise the method findTemplates is called.
     * @param dir Directory to look in for templates
     * @param baseTemplateName relative file name of the template with extension
     * @param document the document (invoice header, offer header, etc.)
     * @return a list of templates that you can find in the same directory as the baseTemplateName
     */
    public static List<File> findTemplates(File dir, String baseTemplateName, Document document) {
        // Delegates with no extra script parameters.
        return findTemplates(dir, baseTemplateName, document, null);
    }

    /**
     * Returns a list of templates for a document and calls an optional BeanShell-Script, when the property
     * PrintTemplateSelection is set to "bshclass:&lt;BeanShellFilename&gt;" and returns the templates,
     * that are left in the "Templates"-key of the parameters.
     * Otherwise the method findTemplates is called.
     * @param dir Directory to look in for templates
     * @param baseTemplateName relative file name of the template with extension
     * @param document the document (invoice header, offer header, etc.)
     * @param contextParameters some parameters that are passed to the script
     * @return a list of templates that you can find in the same directory as the baseTemplateName or a singleton list when the document presets an existing template file
     */
    public static List<File> findTemplates(File dir, String baseTemplateName, Document document,
            ContextParameters contextParameters) {
        // A preset template on the document wins when the file exists relative to dir. Otherwise a
        // "bshclass:" script may choose the templates, and the name search is the fallback. The
        // result is copied into a list in set order.
        SortedSet<File> templates = new TreeSet<File>();

        String presetOOField = "PresetOOTemplate";
        File presetOOFile = null;
        if (document != null && document.hasValue(presetOOField) && !document.getValue(presetOOField).isNull()) {
            presetOOFile = new File(dir, document.stringValue(presetOOField));
        }
        if (presetOOFile != null && presetOOFile.exists()) {
            templates.add(presetOOFile); // use only this OO-file
        } else {
            // A null document skips both the preset and the script and goes straight to the name
            // search.
            String templateSelection = document != null ? document.getPropertyString("PrintTemplateSelection", "")
                    : "";
            if (J.notEmpty(templateSelection) && templateSelection.startsWith("bshclass:")) {
                templateSelection = J.after(templateSelection, "bshclass:").trim();
                ContextParameters context = new ContextParameters(document);
                if (contextParameters != null) {
                    for (String param : contextParameters) {
                        context.put(param, contextParameters.get(param));
                    }
                }
                // The script sees the document context, every caller parameter, and "Path" set to
                // the template directory. Its "Templates" entry is read back as a sorted set of
                // files.
                context.put("Path", dir);
                runBshScript(context, templateSelection);
                @SuppressWarnings("unchecked")
                SortedSet<File> newTemplates = (SortedSet<File>) context.get("Templates");
                // The script should leave a sorted set of files under "Templates"; if it leaves
                // none, the file name search below is used.
                if (newTemplates != null) {
                    templates = newTemplates;
                }
            }
            // The name search also runs when the script left an empty set, not only when it left
            // none.
            if (templates.isEmpty()) {
                templates = findTemplates(dir, baseTemplateName);
            }
        }
        return new ArrayList<File>(templates);
    }

    /**
     * Given a view and a list of templates, will display a dialog to choose the Template
     * @param view
     * @param offerTemplates
     * @param callback
     */
    public static void selectOfficeTemplate(View view, List<File> offerTemplates, TemplateSelectedCallback callback) {
        // Options are the list indexes as strings. Names with more than one dot show the part
        // after the first dot, e.g. "offer.english.odt" shows "english.odt". "offer.odt" is shown
        // unchanged because prefix plus suffix equals the whole name.
        String[] options = new String[offerTemplates.size()];
        String[] captions = new String[offerTemplates.size()];
        for (int i = 0; i < offerTemplates.size(); i++) {
            options[i] = "" + i;
            String name = offerTemplates.get(i).getName();
            captions[i] = name;
            if (name.indexOf('.') != -1) {
                String prefix = name.substring(0, name.indexOf('.'));
                String suffix = name.substring(name.lastIndexOf('.'));
                if (!name.equals(prefix + suffix)) {
                    captions[i] = name.substring(name.indexOf('.') + 1);
                }
            }
        }
        Application application = view.getApplication();
        String message = application.getCaption("System", "Available templates") + " "
                + application.getCaption("Application", "Please select");
        // The current time in milliseconds serves as a per-dialog command prefix, so the wrapper
        // can tell this dialog's answers apart from the view's other commands.
        String unlikelyActionName = "" + System.currentTimeMillis();
        // The constructor installs the wrapper as the view's listener, so no reference to it needs
        // to be kept here.
        new ActionListenerWrapper(view, offerTemplates, unlikelyActionName, callback);
        view.showDialog(new ViewDialog((byte) 4, message, "actionEvent:" + unlikelyActionName + "_",
                options, captions, false));
    }

    // receives the template selection by wrapping the view's original action listener
    static class ActionListenerWrapper implements ExtendedActionListener {

        /**
         * State for one template choice: the candidates, the command prefix, the callback that
         * prints, and the view's original listener that receives every other command.
         */
        private List<File> offerTemplates;
        private String unlikelyActionName;
        private TemplateSelectedCallback callback;
        private ExtendedActionListener wrappedActionListener;

        /**
         * Unwraps any earlier wrappers before taking over, so each new dialog delegates straight
         * to the view's real listener and the chain never grows.
         */
        public ActionListenerWrapper(View view, List<File> offerTemplates, String unlikelyActionName,
                TemplateSelectedCallback callback) {
            this.offerTemplates = offerTemplates;
            this.unlikelyActionName = unlikelyActionName;
            this.callback = callback;
            wrappedActionListener = view.getActionListener();
            while (wrappedActionListener != null && wrappedActionListener instanceof ActionListenerWrapper) {
                wrappedActionListener = ((ActionListenerWrapper) wrappedActionListener).getWrappedActionListener();
            }
            view.setActionListener(this);
        }

        private ExtendedActionListener getWrappedActionListener() {
            return wrappedActionListener;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) throws Exception {
            String actionCommand = actionEvent.getActionCommand();
            // A command such as "<prefix>_2" picks index 2, the third template, and hands it to
            // the callback. The wrapper stays installed afterwards, and later non-matching
            // commands keep passing through.
            if (actionCommand.startsWith(unlikelyActionName)) {
                int index = Value.toInt(StringUtils.after(actionCommand, unlikelyActionName + "_"));
                callback.call(offerTemplates.get(index));
            } else {
                wrappedActionListener.actionPerformed(actionEvent);
            }
        }

    }

    /**
     * Holds everything GroupingActions gathered, so the print can run later, either straight away
     * or once the user has picked a template.
     */
    static class PrintGroupedAction implements TemplateSelectedCallback {
        private Type type;
        private Application application;
        private PrintingSettings settings;
        private boolean displayResult;
        private Document headerDocument;
        private EasyFile printFile;
        private byte outputType;
        private String selectedGroupingOption;
        private String name;
        private boolean displayManDays;
        private boolean international;
        private Projectile projectile;
        /**
         * Forwarded only to invoice printing, which receives it as the useSelectionDialog
         * argument.
         */
        private boolean useSelectionDialog = false; // force user to make a selection

        public void useSelectionDialog(boolean useSelectionDialog) {
            this.useSelectionDialog = useSelectionDialog;
        }

        public PrintGroupedAction(Type type, Application application, Projectile projectile,
                PrintingSettings settings, boolean displayResult, Document headerDocument, EasyFile printFile,
                byte outputType, String selectedGroupingOption, String name, boolean displayManDays,
                boolean international) {
            this.type = type;
            this.application = application;
            this.projectile = projectile;
            this.settings = settings;
            this.displayResult = displayResult;
            this.headerDocument = headerDocument;
            this.printFile = printFile;
            this.outputType = outputType;
            this.selectedGroupingOption = selectedGroupingOption;
            this.name = name;
            this.displayManDays = displayManDays;
            this.international = international;
        }

        @Override
        public void call(File selectedTemplate) {
            // The servlet base and "?f=$invoices/<Type>_<name>" form the link handed to offer and
            // invoice printing.
            String fileServlet = FileUtils.getUrlBase(application, true);
            EasyFile resultFile = null;
            // queueMode is handed to the offer and invoice routines and read again after printing.
            // When it reads true, the result is neither filed nor shown here.
            Value queueMode = new Value(false);
            if (type == Type.Offer) {
                resultFile = OfferPrintOut.print(printFile, headerDocument,
                        fileServlet + "?f=$invoices/Offer_" + name, outputType, selectedGroupingOption, selectedTemplate,
                        queueMode);
            } else {
                if (type == Type.Invoice) {
                    // A header whose InvoiceStatus equals CANCELLED is printed with the cancel
                    // flag. A null status counts as not cancelled.
                    boolean cancel = false;
                    if (!headerDocument.getValue("InvoiceStatus").isNull()) {
                        cancel = headerDocument.stringValue("InvoiceStatus")
                                .equals(InvoiceStatus.CANCELLED.toString());
                    }
                    resultFile = InvoicePrintOut.print(printFile, headerDocument,
                            fileServlet + "?f=$invoices/Invoice_" + name, outputType, selectedGroupingOption,
                            displayManDays, international, cancel, selectedTemplate, useSelectionDialog, queueMode);
                } else {
                    if (type == Type.Confirmation) {
                        Project_PrintConfirmation.printConfirmationImpl(application, projectile, settings,
                                headerDocument, selectedTemplate, false, selectedGroupingOption, outputType);
                    } else {
                        if (type == Type.Credit) {
                            CreditPrintOut.printCreditImpl(settings, headerDocument, selectedTemplate,
                                    selectedGroupingOption);
                        }
                    }
                }
            }
            // Only offers and invoices return a file here. Confirmation and credit printing leave
            // resultFile null, so this method does not file or show those results.
            if (displayResult && resultFile != null && !queueMode.booleanValue()) {
                linkAndDisplayResult(application, settings, resultFile, headerDocument);
            }
        }

    }

    /**
     * Wraps the single result file in a downloadable fileset rooted at "$invoices/" and shows it
     * in a new view with target "_new".
     */
    public static void displayResult(Application application, EasyFile resultFile, String caption) {

        DownloadableFileset fileset = new DownloadableFileset("$invoices/", application, false);
        fileset.add(resultFile.getFile());
        FilesetView filesetView = new FilesetView(application, caption, fileset, "_new");
        application.show(filesetView);
    }

    /**
     * Copies the result into the project's folder. Invoices use the invoice folder setting and
     * every other header type uses the offer folder setting.
     */
    public static void linkResult(Application application, PrintingSettings settings, EasyFile resultFile,
            Document headerDocument) {
        String folderName = "";
        if (headerDocument.getType().equals("InvoiceHeader")) {
            folderName = settings.getInvoiceFolder();
        } else {
            folderName = settings.getOfferFolder();
        }
        // A blank folder setting skips filing. "$project_folder" files straight into the project's
        // root folder, and any other name goes to a subfolder of that name.
        if (!folderName.trim().equals("") || folderName.trim().equals("$project_folder")) {
            try {
                Document project = headerDocument.followLink("Project", false);
                if (project != null) {
                    Flyer flyer = (Flyer) application.getModule("Flyer");
                    if (flyer != null) {
                        Folder folder = flyer.getFolder(project);
                        if (folder != null) {
                            Folder offerFolder = folder;
                            // The subfolder is used only when the project folder reports a
                            // non-null list of folders. Otherwise the file goes to the root
                            // folder.
                            if (!folderName.trim().equals("$project_folder") && folder.getFolders(false) != null) {
                                offerFolder = folder.getFolder(folderName, true);
                            }
                            offerFolder.addFile(resultFile.getFileName(),
                                    new FileInputStream(resultFile.getFile()), application.getUser(), null);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while filing is logged and not rethrown, so the result is still
                // displayed afterwards.
                application.log(ex);
            }
        }
    }

    public static void linkAndDisplayResult(Application application, PrintingSettings settings, EasyFile resultFile,
            Document headerDocument) {
        // Files the result first and then shows it.
        linkResult(application, settings, resultFile, headerDocument);
        displayResult(application, resultFile, application.getCaption("Document", "Offer"));
    }

    /**
     * Renders the pattern as a Velocity template with the context, application, today, now,
     * timestamp and a document adapter. If the template sets $name, e.g. #set($name = "X"), the
     * value "X" wins over the rendered text.
     */
    public static String getFileName(String pattern, PrintingContext context) {
        String name = "";

        Application application = context.getApplication();
        VelocityComponent velocity = VelocityComponent.getInstance(application);
        // The context type's text names the template, so each pattern is registered under its
        // document type.
        VelocityTemplateAdapter templateAdapter = new StringTemplateAdapter("" + context.getType(), pattern);

        try {
            Template template = velocity.getTemplate(templateAdapter);
            StringWriter result = new StringWriter();
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("context", context);
            velocityContext.put("application", application);
            velocityContext.put("today", application.getLocalTime().today().getDateString());
            velocityContext.put("now", application.getLocalTime().now().getDateTimeString());
            velocityContext.put("timestamp", application.getLocalTime().now().getTime());
            velocityContext.put("document", new VelocityDocumentAdapter(context.getDocument()));
            template.merge(velocityContext, result);
            if (velocityContext.containsKey("name")) {
                name = "" + velocityContext.get("name");
            } else {
                name = result.toString();
            }
            return StringUtils.purifyFileName(name);
        } catch (Exception ex) {
            BSM.fatal(ex, "Error creating file name from pattern");
        }

        // If the rendering fails and BSM.fatal returns, the file name falls back to the context
        // type's text.
        return "" + context.getType();
    }

    /**
     * Runs the DefaultPlaceholderReplacement script first, then the PlaceholderReplacement script,
     * both with one shared context that holds the replacer under "Replacer". A null document or
     * replacer does nothing.
     */
    public static void replaceFromScript(Document document, TemplateReplacer replacer, ContextParameters parameters) {
        if (document == null || replacer == null) {
            return;
        }
        ContextParameters context = new ContextParameters(document);
        if (parameters != null) {
            for (String param : parameters) {
                context.put(param, parameters.get(param));
            }
        }
        context.put("Replacer", replacer);

        Value dprValue = document.getProperty("DefaultPlaceholderReplacement");
        replaceFromScript(dprValue, context);
        Value prValue = document.getProperty("PlaceholderReplacement");
        replaceFromScript(prValue, context);
    }

    /**
     * Only values that start with "bshclass:" run a script. The rest of the value, trimmed, is
     * taken as the script name.
     */
    public static void replaceFromScript(Value prValue, ContextParameters parameters) {
        if (prValue != null && !prValue.isNull() && prValue.stringValue().startsWith("bshclass:")) {
            String pr = StringUtils.after(prValue.stringValue(), "bshclass:").trim();
            runBshScript(parameters, pr);
        }
    }

    /**
     * Script names are resolved under "scripts/" through Fullname.fullname. Errors are reported
     * through BSM.fatal and not rethrown from this method.
     */
    private static void runBshScript(ContextParameters parameters, String scriptName) {
        String fileName = Fullname.fullname("scripts/" + scriptName);
        try {
            BshUtils.runAsClass(new File(fileName), parameters);
        } catch (Exception ex) {
            BSM.fatal(ex, "Error running bsh-script: '" + fileName + "'");
        }
    }

    /**
     * Writes a default QuantityUnit derived from the line's source. It acts only when the line has
     * the field and a non-null Source, and it overwrites any unit already present.
     */
    public static void setPositionUnit(Document positionDoc) {
        String quantityUnitField = "QuantityUnit";
        String sourceField = "Source";
        if (positionDoc.hasValue(quantityUnitField) && positionDoc.hasValue(sourceField)
                && !positionDoc.getValue(sourceField).isNull()) {
            Application application = positionDoc.getApplication();
            Document sourceDoc = null;
            try {
                sourceDoc = application.load(positionDoc.documentLinkValue(sourceField));
            } catch (DataNotFoundException e) {
                application.log(e);
            }
            if (sourceDoc != null) {
                Projectile projectile = ProjectileImpl.getInstance(positionDoc.getApplication());
                PrintingSettings printingSettings = projectile.getPrintingSettings();
                // "Pieces" stays when no rule below applies, e.g. for a travel not billed as a
                // daily flat rate.
                Value unit = Value.create("Pieces");
                // Jobs take the project's QuantityUnitJob, else the job unit from printing
                // settings. An inaccessible project is skipped without logging.
                if (sourceDoc.getType().equals("Job")) {
                    Document project = null;
                    try {
                        project = sourceDoc.followLink("Project", false);
                    } catch (DataNotFoundException e) {
                        application.log(e);
                    } catch (AccessException e) {
                        // do nothing - no logging - app. user does not have access to project
                    }
                    if (project != null && project.hasValue("QuantityUnitJob")
                            && !project.getValue("QuantityUnitJob").isNull()) {
                        unit = project.getValue("QuantityUnitJob");
                    } else if (J.notNull(printingSettings.getUnitJob())) {
                        unit = printingSettings.getUnitJob();
                    }
                } else if (sourceDoc.getType().equals("Project")) {
                    if (J.notNull(printingSettings.getUnitProject())) {
                        unit = printingSettings.getUnitProject();
                    }
                } else if (sourceDoc.getType().equals("Travel")) {
                    // Travels get the travel unit only when billed as a daily flat rate and a unit
                    // is configured.
                    if (sourceDoc.hasValue("BillingType") && !sourceDoc.getValue("BillingType").isNull()
                            && sourceDoc.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)
                            && J.notNull(printingSettings.getUnitTravel())) {
                        unit = printingSettings.getUnitTravel();
                    }
                } else if (sourceDoc.getType().equals("ForeignInvoiceLine") || sourceDoc.getType().equals("Budget")
                        || sourceDoc.getType().equals("ItemSheet")) {
                    // For these three types the type-specific setting wins. Otherwise the linked
                    // item's Unit is used when present.
                    Value printingSettingsUnit = null;
                    if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                        if (J.notNull(printingSettings.getUnitForeignInvoiceLine())) {
                            printingSettingsUnit = printingSettings.getUnitForeignInvoiceLine();
                        }
                    } else if (sourceDoc.getType().equals("Budget")) {
                        if (J.notNull(printingSettings.getUnitBudget())) {
                            printingSettingsUnit = printingSettings.getUnitBudget();
                        }
                    } else if (sourceDoc.getType().equals("ItemSheet")) {
                        if (J.notNull(printingSettings.getUnitItemSheet())) {
                            printingSettingsUnit = printingSettings.getUnitItemSheet();
                        }
                    }
                    if (J.notNull(printingSettingsUnit)) {
                        unit = printingSettingsUnit;
                    } else if (sourceDoc.hasValue("Item") && !sourceDoc.getValue("Item").isNull()) {
                        Document item = null;
                        try {
                            item = sourceDoc.followLink("Item", false);
                        } catch (DataNotFoundException e) {
                            application.log(e);
                        } catch (AccessException e) {
                            application.log(e);
                        }
                        if (item != null && !item.getValue("Unit").isNull()) {
                            unit = item.getValue("Unit");
                        }
                    }
                } else if (sourceDoc.getType().equals("Item")) {
                    // Items use the configured item unit, else their own Unit field.
                    if (J.notNull(printingSettings.getUnitItem())) {
                        unit = printingSettings.getUnitItem();
                    } else if (!sourceDoc.getValue("Unit").isNull()) {
                        unit = sourceDoc.getValue("Unit");
                    }
                }
                positionDoc.setValue(quantityUnitField, unit);
            }
        }
    }

    /**
     * Switches the application language for printing. The first of project, contact and customer
     * whose UseLanguageForPrinting property is true and whose Language is set decides. Otherwise
     * the current language stays.
     */
    public static void changePrintingLanguage(Application application, Document project, Document contact,
            Document customer) {

        // The current language is stored under "DefaultLanguage" before it is changed, so a caller
        // can restore it once printing is done.
        String defaultLanguage = application.getLanguage();
        application.putData("DefaultLanguage", defaultLanguage);
        String printingLanguage = defaultLanguage;
        String propertyName = "UseLanguageForPrinting";
        String languageField = "Language";
        // Only the project is checked with hasValue. Contact and customer are read directly, so
        // their documents must contain a Language field.
        if (project != null && project.hasValue(languageField) && !project.getValue(languageField).isNull()
                && project.getProperty(propertyName) != null && !project.getProperty(propertyName).isNull()
                && project.getProperty(propertyName).booleanValue() == true) {
            printingLanguage = project.stringValue(languageField);
        } else {
            if (contact != null && !contact.getValue(languageField).isNull()
                    && contact.getProperty(propertyName) != null && !contact.getProperty(propertyName).isNull()
                    && contact.getProperty(propertyName).booleanValue() == true) {
                printingLanguage = contact.stringValue(languageField);
            } else {
                if (customer != null && !customer.getValue(languageField).isNull()
                        && customer.getProperty(propertyName) != null && !customer.getProperty(propertyName).isNull()
                        && customer.getProperty(propertyName).booleanValue() == true) {
                    printingLanguage = customer.stringValue(languageField);
                }
            }
        }
        // The language applies to the whole application until it is set again.
        application.setLanguage(printingLanguage);
    }

}
