/*
 * Lets a user pick an employee and a date range, then enter one receipt row per working day in
 * that range and save the rows as Receipt documents. The static installParameters fills a given
 * view with the parameter form, and its Start action validates the entries and opens an instance
 * built from that parameter document. The constructor copies employee, begin and end into fields.
 * install then builds a grid whose edit fields are document values suffixed with the row key y, so
 * saveData can read them back under the same names. Existing receipts are fetched by loadReceipts
 * into a date-keyed map, both when the grid is built and again on each save, and every save
 * rebuilds the whole grid through install. The isSpain flag switches on fixed project and cost
 * values, a comment column, and receipt queries restricted to one cost type.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.util.RealtechUtil;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * View for entering receipt data of an employee day by day within a period
 */
public class EnterReceiptDataView
        extends BasicView {

    /**
     * Set only by the Document constructor and read by install, isDayEmpty and saveData, so an
     * instance made with the Application constructor has these null.
     */
    private Document employee;
    private DateTime begin;
    private DateTime end;

    /**
     * True only when both checks in the Document constructor pass. It adds the comment column,
     * disables the project and cost fields, and narrows loadReceipts to one cost type.
     */
    private boolean isSpain = false;

    // rows whose amount was empty or zero at the last save
    private boolean[] skipList = null;


    /**
     * Null until the Document constructor looks it up; install and both receipt loads read
     * settings through it.
     */
    public Projectile projectile = null;

    /**
     * Leaves employee, begin, end and projectile unset and builds no grid.
     */
    public EnterReceiptDataView(Application application) {
        super(application);
    }


    /**
     * Reads Employee, Begin and End from the parameter document built by installParameters. With
     * no employee linked, it shows a "no data" message on the current view and returns before
     * install, so the view keeps only its name and caption.
     */
    public EnterReceiptDataView(Document document) throws Exception {
        super(document.getApplication());
        projectile = application.getComponentOfType(Projectile.class);
        if (projectile.getSettings().getIsRealtechVersion()) {
            if (RealtechUtil.isRealtechSpainVersion(document)) {
                EnterReceiptDataView.this.isSpain = true;
            }
        }

        EnterReceiptDataView.this.setName(EnterReceiptDataView.this.application.getCaption("EnterTravelsData", "EnterReceiptsView"));
        EnterReceiptDataView.this.setCaption(EnterReceiptDataView.this.application.getCaption("EnterTravelsData", "EnterReceiptsView"));
        EnterReceiptDataView.this.redisplay();

        employee = null;
        if (!document.getValue("Employee").isNull()) {
            employee = document.followLink("Employee", false);
        }
        begin = document.dateTimeValue("Begin");
        end = document.dateTimeValue("End");
        if (employee == null) {

            EnterReceiptDataView.this.application.getCurrentView().showMessage(EnterReceiptDataView.this.application.getCaption("System", "No data found"));
            return;
        }
        EnterReceiptDataView.this.install();
        EnterReceiptDataView.this.redisplay();
    }


    public static void installParameters(View view) {


        Application application = view.getApplication();

        // A fresh empty document replaces whatever the view held, and clear removes existing
        // components, so the form is rebuilt from scratch on every call.
        view.setDocument(new DocumentImpl(application));
        view.setName(application.getCaption("EnterTravelsData", "Enter receipts data parameter"));
        view.setCaption(application.getCaption("EnterTravelsData", "Enter receipts Parameter"));
        view.redisplay();

        view.clear();

        // The default range is the current month: the date is moved to day 1, and the end is one
        // month later minus one day. For example, any day in March gives 1 to 31 March, and any
        // day of a non-leap February gives 1 to 28 February.
        DateTime defaultBegin = new DateTime();
        defaultBegin.setMidnight(false);
        defaultBegin.set(Calendar.DATE, 1);

        DateTime defaultEnd = new DateTime(defaultBegin);
        defaultEnd.add(Calendar.MONTH, 1);
        defaultEnd.add(Calendar.DATE, -1);

        // A DuplicateValueException from any addValue ends this block early, so values and
        // properties after the failing one are not added; the layout below is still built.
        try {
            Document user = application.getComponentOfType(Projectile.class).getUser();
            Document document = view.getDocument();

            // adding new value employee
            document.addValue("Employee", new Value(Value.TYPE_DOCUMENT_LINK), false);
            // The employee link is preset to the user returned by Projectile and disabled, so this
            // form offers no other employee; its lookup uses the Employees query and accepts only
            // Employee documents.
            document.setProperty("Employee", "Enabled", new Value("0"));
            document.setProperty("Employee", "Query", new Value("Employees"));
            document.setProperty("Employee", "ShowNew", new Value(false));
            document.setProperty("Employee", "AllowedDocumentType", new Value("Employee"));
            document.setValue("Employee", new Value(new DocumentLink(user)));
            document.addValue("Begin", new Value(defaultBegin, Value.TYPE_DATE), false);
            document.addValue("End", new Value(defaultEnd, Value.TYPE_DATE), false);

            // collection for the selection of charttimes
            document.addValue("ChartPeriod", new Value("ActualMonth"), false);
            // Confirming a ChartPeriod fires OnConfirm_ChartPeriod, which the listener below
            // handles by overwriting Begin and End.
            document.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
            document.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:OnConfirm_ChartPeriod"));

        } catch (DuplicateValueException ex) {
        }

        // set up a form
        Color shaded2 = application.getSystemProperty("Shaded2").colorValue();

        // Row counter for the form layout; the double increment after the header leaves row 1
        // empty. Type 1 components are cast to LabelComponent, type 2 to ButtonComponent, and type
        // 3 is created under a document value name so it edits that value.
        int row = 0;
        ViewComponent c = view.createViewComponent((byte) 1, "HeaderLabel", 0, row, 3, 1);
        ((LabelComponent) c).setCaption(application.getCaption("EnterTravelsData", "<b>Enter receipt data header text</b>"));
        c.setBackgroundColor(shaded2);

        row++;
        row++;

        // row of the employee
        c = view.createViewComponent((byte) 1, "Employee_Label", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Employee"));
        // Fields sit in column 2, leaving column 1 empty between label and field.
        c = view.createViewComponent((byte) 3, "Employee", 2, row, 1, 1);
        row++;

        // row of begin
        c = view.createViewComponent((byte) 1, "Begin_Label", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Begin"));
        c = view.createViewComponent((byte) 3, "Begin", 2, row, 1, 1);
        row++;

        // row of end
        c = view.createViewComponent((byte) 1, "End_Label", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "End"));
        c = view.createViewComponent((byte) 3, "End", 2, row, 1, 1);
        row++;

        // row of period selection
        c = view.createViewComponent((byte) 1, "Period_Label", 0, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Period"));
        c = view.createViewComponent((byte) 3, "ChartPeriod", 2, row, 1, 1);
        row++;

        //row of start button
        c = view.createViewComponent((byte) 2, "Button_Start", 0, row, 1, 3);
        ((LabelComponent) c).setCaption(application.getCaption("Application", "Start"));
        ((ButtonComponent) c).setOnAction("actionEvent:Start");

        // add own action listener
        view.setActionListener(new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
                    throws Exception {

                // Document and application are taken from the event source, so the listener acts
                // on whichever view fired the event.
                View view = (View) e.getSource();
                Document document = view.getDocument();
                Application application = view.getApplication();

                // Start after entering parameters
                if (e.getActionCommand().equals("Start")) {
                    // validate the parameters and collect all errors
                    StringList message = new StringList("\n");
                    // Every check runs and adds its own message, so one dialog lists all problems
                    // at once. The End-before-Begin check runs only when both dates are set,
                    // because compare needs two values.
                    if (document.dateTimeValue("Begin") == null) {
                        message.add(application.getCaption("EnterTravelsData", "Begin must be set"));
                    }
                    if (document.dateTimeValue("End") == null) {
                        message.add(application.getCaption("EnterTravelsData", "End must be set"));
                    }
                    if ((document.dateTimeValue("End") != null) && (document.dateTimeValue("Begin") != null)) {
                        if (document.dateTimeValue("End").compare(document.dateTimeValue("Begin")) < 0) {
                            message.add(application.getCaption("EnterTravelsData", "End must be after Begin"));
                        }
                    }

                    boolean employeeSet = false;
                    // hasValue is checked before getValue, so a document that lacks an Employee
                    // value counts as unset rather than failing.
                    if (document.hasValue("Employee") && !document.getValue("Employee").isNull()) {
                        employeeSet = true;
                    }

                    if (!employeeSet) {
                        message.add(application.getCaption("EnterTravelsData", "At least one employee must be selected"));
                    }

                    // those errors occured
                    if (message.toString().length() > 0) {
                        // this errors are shown
                        view.showDialog(new ViewDialog((byte) 2,
                                message.toString(),
                                null));
                        // Any collected message stops here, so no receipt view opens with missing
                        // or reversed dates or without an employee.
                        return;
                    }

                    // The new view gets the parameter document itself and reads Employee, Begin
                    // and End from it in its constructor.
                    application.showView(new EnterReceiptDataView(view.getDocument()));
                    view.redisplay();
                } else if (e.getActionCommand().equals("OnConfirm_ChartPeriod")) {
                    // A null period name leaves Begin and End untouched; otherwise DateUtils turns
                    // the collection entry into a TimePeriod whose start and end replace both
                    // fields.
                    String periodName = document.stringValue("ChartPeriod");
                    if (periodName != null) {
                        TimePeriod period = DateUtils.createPeriod(periodName);
                        document.setValue("Begin", period.getStart());
                        document.setValue("End", period.getEnd());
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the whole grid each time, because it replaces the document and clears all
     * components; this is why the Save action can call it again to show the stored state.
     */
    protected void install() {

        // Defaults come from the EnterTravels module's config document only when both module and
        // config exist. Otherwise an empty description, no VAT and amount 0 are used, and each
        // default is taken only when its config value is non-null.
        EnterTravelsDialog module = (EnterTravelsDialog) (Server.getServer()).getModule("EnterTravels");
        String defaultDescription = "";

        DocumentLink defaultVAT = null;
        double defaultAmount = 0;



        if (module != null) {
            Document config = ((DocumentBasedEnterTravelsConfig) module.getConfig()).getDocument();
            if (config != null) {

                if (!config.getValue("DefaultDescription").isNull()) {
                    defaultDescription = config.stringValue("DefaultDescription");
                }
                if (!config.getValue("DefaultVAT").isNull()) {
                    defaultVAT = config.documentLinkValue("DefaultVAT");
                }
                if (!config.getValue("DefaultAmount").isNull()) {
                    defaultAmount = config.doubleValue("DefaultAmount");
                }

            }
        }



        // Replacing the document discards all row values of a previous build, so after a save the
        // rows are filled from stored receipts again rather than from the edited fields.
        setDocument(new DocumentImpl(application));
        clear();

        setName(application.getCaption("EnterTravelsData", "Enter receipts") + " " + employee.getDisplayName());
        setCaption(application.getCaption("EnterTravelsData", "Enter receipts") + " " + employee.getDisplayName());
        redisplay();

        DateTime today = application.getLocalTime().now();
        DateTime nextMonthDay = new DateTime(today);
        nextMonthDay.add(Calendar.MONTH, 1);
        ViewComponent c = null;
        // Save and Close appear both in row 0 and below the last day, and each pair fires the same
        // action commands.
        c = createViewComponent((byte) 2, "Button_Save", 0, 0, 2, 1);

        ((LabelComponent) c).setCaption(application.getCaption("TrackEmployeePresencesView", "Save"));
        ((ButtonComponent) c).setOnAction("actionEvent:Save");
        c = createViewComponent((byte) 2, "Button_Cancel", 2, 0, 2, 1);

        ((LabelComponent) c).setCaption(application.getCaption("TrackEmployeePresencesView", "Close"));
        ((ButtonComponent) c).setOnAction("actionEvent:Cancel");


        // Despite its name, this label heads the weekday and date columns with the Date caption.
        c = createViewComponent((byte) 1, "Employee_Name", 0, 1, 2, 1);



        c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Date"));

        // Existing receipts of the employee in the range, keyed by their Date value; each editable
        // row looks up its day here.
        Map<DateTime, Document> dateMap = loadReceipts(
                employee,
                begin,
                end,
                projectile.getSettings().getCostTypeForRestaurantTickets()
        );



        // absX is the column of the current cell and y the row key used in value names. A day's
        // grid row is absY = y + 1, so the first day lands on row 3, below the buttons in row 0
        // and the headers in row 1.
        int absX = 0; // absolut position
        int y = 2; // relative to start of loop

        // iterate over each day between begin and end
        for (DateTime day = new DateTime(begin); day.compare(end) <= 0; day.add(Calendar.DATE, 1)) {
            int absY = y + 1;

            // Saturdays and Sundays get fixed colors on their weekday and date labels; this first
            // pass draws only those two label columns.
            boolean weekend = false;
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                weekend = true;
            }
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                weekend = true;
            }

            // The caption is the first two characters of the localized weekday name followed by a
            // space.
            c = createViewComponent((byte) 1, "Day_Label_" + absX + "_" + absY, absX, absY, 1, 1);

            ((LabelComponent) c).setCaption(application.getCaption("Document", projectile.getWeekDay(day)).substring(0, 2) + " ");




            if (weekend) {
                c.setForegroundColor(16711680);
                c.setBackgroundColor(14606046);
            }
            c = createViewComponent((byte) 1, "Date_Label1" + "_" + (absX + 1) + "_" + absY, absX + 1, absY, 1, 1);
            ((LabelComponent) c).setCaption(day.getDateString());

            if (weekend) {
                c.setForegroundColor(16711680);
                c.setBackgroundColor(14606046);
            }

            y++;



        }

        // Data columns start at column 2, right after weekday and date.
        absX += 2;

        // x stays 0, so the names of the placeholder labels below differ only by y.
        int x = 0;

        c = createViewComponent((byte) 1, "Label" + 1, absX, 1, 1, 1);

        c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Description"));

        c = createViewComponent((byte) 1, "Label" + 2, absX + 1, 1, 1, 1);

        c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Project"));

        c = createViewComponent((byte) 1, "Label" + 3, absX + 2, 1, 1, 1);

        c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
        ((LabelComponent) c).setCaption(application.getCaption("Document", "ValueAddedTax"));

        c = createViewComponent((byte) 1, "Label" + 4, absX + 3, 1, 1, 1);

        c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Amount"));

        c = createViewComponent((byte) 1, "Label" + 5, absX + 4, 1, 1, 1);
        c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Cost"));

        // The Comment header, like each row's Comment field, exists only under the flag, so column
        // 7 is absent otherwise.
        if (isSpain) {
            c = createViewComponent((byte) 1, "Label" + 6, absX + 5, 1, 1, 1);

            c.setBackgroundColor(application.getSystemProperty("ListHeader").intValue());
            ((LabelComponent) c).setCaption(application.getCaption("Document", "Comment"));
        }

        // The Receipt template supplies the Query and Collection properties for the Project,
        // ValueAddedTax and Cost fields, so the row pickers offer the same choices as that
        // template defines.
        DocumentTemplate receiptTemplate = application.getTemplate("Receipt");

        // Amount fields offer the AmountsNew collection, which holds 0 and the configured default
        // amount, e.g. 0 and 8.5 when the config sets 8.5. Choosing 0 makes saveData delete an
        // existing receipt and mark the row in skipList.
        ValueList checkedNew = new ValueListImpl(application);
        checkedNew.add(Double.valueOf(0.0D));
        checkedNew.add(Double.valueOf(defaultAmount));

        application.getCollectionManager().setCollection("AmountsNew", checkedNew);

        // Second pass over the same days with y reset to 2, so each day's fields share the grid
        // row of its labels from the first pass.
        y = 2;
        for (DateTime day = new DateTime(begin); day.compare(end) <= 0; day.add(Calendar.DATE, 1)) {
            int absY = y + 1;
            // If the working-time lookup throws a DatastoreException, it is logged and
            // workTimeOnDay stays 0, so the day is drawn as a blank non-working cell.
            double workTimeOnDay = 0.0D;
            try {
                Employee employeeObject = new Employee(employee);
                workTimeOnDay = employeeObject.getEstimatedWorkingTime(day);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
            // Each day falls into one of three cases. Other working time on record gives an
            // informational label, zero estimated working time gives a grey blank cell, and only a
            // working day with nothing recorded gets editable fields.
            if (isDayEmpty(day)) {
                if (workTimeOnDay <= 0.0D) {
                    c = createViewComponent((byte) 1, "Description_" + x + "_" + y, absX, absY, 1, 1);
                    c.setBackgroundColor(14606046);
                } else {
                    // A DuplicateValueException from any addValue leaves the rest of that row
                    // unbuilt, and saveData then skips the row because one of its six required
                    // values is missing.
                    try {
                        // Date_y stores the day so saveData can map the row back to its date and
                        // to the receipt in its map.
                        document.addValue("Date_" + y, new Value(day), false);
                        String description = defaultDescription;
                        double amount = 0.0D;
                        if ((skipList != null) && (skipList[y])) {
                            amount = 0.0D;
                        }
                        DocumentLink vat = defaultVAT;
                        DocumentLink project = null;
                        DocumentLink cost = null;
                        String comment = null;
                        Document receiptDoc = null;

                        // An existing receipt fills the row from its stored values, but the amount
                        // is always replaced by the configured default. For example, a stored 7.0
                        // with default 8.5 shows 8.5, and saving then writes 8.5 back because the
                        // amounts differ.
                        if (dateMap.containsKey(day)) {
                            receiptDoc = dateMap.get(day);
                            if (receiptDoc != null) {
                                description = receiptDoc.stringValue("Description2");
                                amount = receiptDoc.doubleValue("Amount");
                                if (amount != defaultAmount) {
                                    amount = defaultAmount;
                                }
                                vat = receiptDoc.documentLinkValue("ValueAddedTax");
                                project = receiptDoc.documentLinkValue("Project");
                                cost = receiptDoc.documentLinkValue("Cost");
                                if (receiptDoc.hasValue("Comment")) {
                                    comment = receiptDoc.stringValue("Comment");
                                }
                            }
                        } else if (this.isSpain) {
                            project = this.projectile.getSettings().getProjectForRestaurantTickets();
                            cost = this.projectile.getSettings().getCostTypeForRestaurantTickets();
                        }

                        // Each value name ends in _y and matches its component name, which binds
                        // the component to the value; saveData reads the same names back.
                        document.addValue("Description_" + y, new Value(description), false);
                        document.setProperty("Description_" + y, "CaptionsCategory", new Value("TrackEmployeePresencesView"));
                        document.setProperty("Description_" + y, "Collection", new Value("ReceiptDescriptions"));

                        c = createViewComponent((byte) 3, "Description_" + y, absX, absY, 1, 1);
                        // absX moves one column per field. Description, Project, ValueAddedTax,
                        // Amount and Cost fill columns 2 to 6, and Comment fills column 7 under
                        // the flag.
                        absX++;

                        document.addValue("Project_" + y, new Value(project), false);
                        document.setProperty("Project_" + y, "Query", receiptTemplate.getField("Project").getProperty("Query"));
                        document.setProperty("Project_" + y, "ShowFind", new Value("0"));
                        document.setProperty("Project_" + y, "ShowPaste", new Value("0"));
                        document.setProperty("Project_" + y, "ShowRemove", new Value("0"));
                        if (isSpain) {
                            document.setProperty("Project_" + y, "Enabled", new Value("0"));
                        }

                        c = createViewComponent((byte) 3, "Project_" + y, absX, absY, 1, 1);
                        absX++;

                        document.addValue("ValueAddedTax_" + y, new Value(vat), false);
                        document.setProperty("ValueAddedTax_" + y, "Query", receiptTemplate.getField("ValueAddedTax").getProperty("Query"));
                        document.setProperty("ValueAddedTax_" + y, "ShowFind", new Value("0"));
                        document.setProperty("ValueAddedTax_" + y, "ShowPaste", new Value("0"));
                        document.setProperty("ValueAddedTax_" + y, "ShowRemove", new Value("0"));

                        c = createViewComponent((byte) 3, "ValueAddedTax_" + y, absX, absY, 1, 1);
                        absX++;

                        document.addValue("Amount_" + y, new Value(amount), false);
                        // The MONEY subtype and the AmountsNew collection shape how the amount is
                        // entered.
                        document.setProperty("Amount_" + y, "Collection", new Value("AmountsNew"));
                        document.setProperty("Amount_" + y, "SubType", new Value("MONEY"));

                        c = createViewComponent((byte) 3, "Amount_" + y, absX, absY, 1, 1);
                        absX++;

                        document.addValue("Cost_" + y, new Value(cost), false);
                        document.setProperty("Cost_" + y, "Collection", receiptTemplate.getField("Cost").getProperty("Collection"));
                        document.setProperty("Cost_" + y, "ShowFind", new Value("0"));
                        document.setProperty("Cost_" + y, "ShowPaste", new Value("0"));
                        document.setProperty("Cost_" + y, "ShowRemove", new Value("0"));
                        document.setProperty("Cost_" + y, "AllowedDocumentType", new Value("Cost"));
                        if (isSpain) {
                            document.setProperty("Cost_" + y, "Enabled", new Value("0"));
                        }

                        c = createViewComponent((byte) 3, "Cost_" + y, absX, absY, 1, 1);

                        if (isSpain) {
                            absX++;

                            document.addValue("Comment_" + y, new Value(comment), false);
                            c = createViewComponent((byte) 3, "Comment_" + y, absX, absY, 1, 1);
                        }
                    } catch (DuplicateValueException ex) {
                    }
                }
            } else {

                // This label replaces the editable fields, so the day gets no Date_y value and
                // saveData leaves it alone.
                c = createViewComponent((byte) 1, "Description_" + x + "_" + y, absX, absY, 1, 1);
                ((LabelComponent) c).setCaption(application.getCaption("TrackEmployeePresencesView", "On this day something else was tracked"));
                c.setBackgroundColor(14606046);
            }
            // Reset so the next day's fields start again in column 2.
            absX = 2;

            y++;
        }

        absX++;
        // daysTill gives the days from begin to end, e.g. 30 for 1 to 31 March. The last day then
        // sits on row 3 + 30 = 33, so the lower buttons at maxRow + 4 = 34 sit directly under it.
        int maxRow = (int) begin.daysTill(end);

        c = createViewComponent((byte) 2, "Button_Save1", 0, maxRow + 4, 2, 1);

        ((LabelComponent) c).setCaption(application.getCaption("TrackEmployeePresencesView", "Save"));
        ((ButtonComponent) c).setOnAction("actionEvent:Save");
        c = createViewComponent((byte) 2, "Button_Cancel1", 2, maxRow + 4, 2, 1);

        ((LabelComponent) c).setCaption(application.getCaption("TrackEmployeePresencesView", "Close"));
        ((ButtonComponent) c).setOnAction("actionEvent:Cancel");


        // Each install sets this listener again, replacing the one from the previous build.
        setActionListener(new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
                    throws Exception {

                View view = (View) e.getSource();

                if (e.getActionCommand().equals("Save")) {
                    if (EnterReceiptDataView.this.getLogView() != null) {

                        EnterReceiptDataView.this.removeLog();
                    }
                    // Receipts are reloaded at save time instead of reusing the map from install,
                    // so a receipt stored since the grid was built is updated rather than created
                    // a second time.
                    Map<DateTime, Document> dateMap = loadReceipts(
                            EnterReceiptDataView.this.employee,
                            EnterReceiptDataView.this.begin,
                            EnterReceiptDataView.this.end,
                            EnterReceiptDataView.this.projectile.getSettings().getCostTypeForRestaurantTickets()
                    );

                    // The event comes from this view, so its document is the grid document created
                    // in install.
                    Document data = view.getDocument();
                    saveData(data, dateMap);
                    // Rebuilding fills every row from the stored receipts again, so deletions and
                    // new receipts show up immediately.
                    EnterReceiptDataView.this.install();
                    EnterReceiptDataView.this.redisplay();
                } else if (e.getActionCommand().equals("Cancel")) {

                    // Cancel closes the view without saving, and unsaved edits are lost.
                    EnterReceiptDataView.this.application.close(view);
                }
            }
        });
    }

    /**
     * Returns true when the query finds no WorkingTime record of the employee on the date. Each
     * preliminary type adds a Presence != condition, so records of those types are left out.
     * Access control is off, so records hidden from the current user still count.
     */
    private boolean isDayEmpty(DateTime date) {
        Query query = new Query();
        query.setDocumentType("WorkingTime");
        query.setAccessControl(false);
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        query.add(Query.exp("Date", "=", new Value(date)));

        List preliminaryAbsences = WorkingTimeType.getAllPreliminary(true);
        for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext();) {
            WorkingTimeType type = (WorkingTimeType) iterator.next();
            query.add(Query.exp("Presence", "!=", new Value(type.toString())));
        }

        CollectionDocument absences = application.performQuery(query);
        if (absences.getDocumentCount() > 0) {
            return false;
        }
        return true;

    }

    /**
     * Writes grid rows back as Receipt documents, using dateMap to decide between creating,
     * updating and deleting, and records per row whether the amount was empty or zero.
     */
    private void saveData(Document document, Map dateMap) {
        // Row keys run from 2 to daysTill + 2, e.g. 2 to 32 for 1 to 31 March, so looping 0 to
        // maxRow covers them all; rows 0 and 1 never have values and are skipped.
        int maxRow = (int) begin.daysTill(end) + 2;
        // Recreated on each save with one slot per row key; rows skipped by the check below keep
        // false.
        skipList = new boolean[maxRow + 1];
        for (int y = 0; y <= maxRow; y++) {
            // A row missing any of the six values is a blank, grey or other-tracked day, or a row
            // cut short by a DuplicateValueException.
            if ((!document.hasValue("Date_" + y)) || (!document.hasValue("Description_" + y)) || (!document.hasValue("Project_" + y)) || (!document.hasValue("ValueAddedTax_" + y)) || (!document.hasValue("Amount_" + y)) || (!document.hasValue("Cost_" + y))) {

                continue;
            }
            DateTime date = document.dateValue("Date_" + y);
            Value descV = document.getValue("Description_" + y);
            Value projV = document.getValue("Project_" + y);
            Value vatV = document.getValue("ValueAddedTax_" + y);
            Value amountV = document.getValue("Amount_" + y);
            Value costV = document.getValue("Cost_" + y);
            Value commentV = document.getValue("Comment_" + y);
            // A row is written only when description, project, VAT, amount and cost are all
            // non-null; otherwise nothing is created, changed or deleted and only skipList is
            // updated.
            if ((!descV.isNull()) && (!projV.isNull()) && (!vatV.isNull())
                    && (!amountV.isNull()) && (!costV.isNull())) {

                Document receiptDoc = null;
                // Looks up the receipt loaded for this row's date; a date absent from the map
                // leads to a new Receipt.
                if (dateMap.containsKey(date)) {
                    receiptDoc = (Document) dateMap.get(date);
                }

                boolean changes = false;
                // A new receipt under the flag is saved only with an amount above 0; without the
                // flag it is saved even when the amount is 0.
                if (receiptDoc == null) {
                    receiptDoc = application.create("Receipt");
                    receiptDoc.setValue("Date", date);
                    receiptDoc.setValue("Description2", descV);
                    receiptDoc.setValue("Project", projV);
                    receiptDoc.setValue("ValueAddedTax", vatV);
                    receiptDoc.setValue("Amount", amountV);
                    receiptDoc.setValue("Cost", costV);
                    if (isSpain) {
                        receiptDoc.setValue("Comment", commentV);
                        if (amountV.doubleValue() > 0.0D) {
                            changes = true;
                        }
                    } else {
                        changes = true;
                    }

                } else if ((!amountV.isNull())
                        && (amountV.doubleValue() != 0.0D)) {
                    if (!receiptDoc.getValue("Description2").compareTo((byte) 0, descV)) {
                        receiptDoc.setValue("Description2", descV);
                        changes = true;
                    }

                    if (!receiptDoc.getValue("Project").compareTo((byte) 0, projV)) {
                        receiptDoc.setValue("Project", projV);
                        changes = true;
                    }

                    if (!receiptDoc.getValue("ValueAddedTax").compareTo((byte) 0, vatV)) {
                        receiptDoc.setValue("ValueAddedTax", vatV);
                        changes = true;
                    }

                    if (!receiptDoc.getValue("Amount").compareTo((byte) 0, amountV)) {
                        receiptDoc.setValue("Amount", amountV);
                        changes = true;
                    }

                    if (!receiptDoc.getValue("Cost").compareTo((byte) 0, costV)) {
                        receiptDoc.setValue("Cost", costV);
                        changes = true;
                    }
                    if (isSpain) {
                        if (!receiptDoc.getValue("Comment").compareTo((byte) 0, commentV)) {
                            receiptDoc.setValue("Comment", commentV);
                            changes = true;
                        }
                    }

                } else {
                    // an existing receipt without amount is removed
                    try {
                        // The amount is non-null here because of the earlier check, so this branch
                        // means an existing receipt set to 0. Delete failures are logged and the
                        // loop continues with the next row.
                        receiptDoc.delete(true, true, "Shredder");
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (ApplicationException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }
                }

                if (changes) {
                    try {
                        // Save failures are logged, and the remaining rows are still processed.
                        receiptDoc.save(false, true);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (ApplicationException ex) {
                        application.log(ex);
                    }
                }
            }
            // isNull is tested first, so doubleValue is never called on a null amount. A row that
            // passed the field check but had an empty amount is marked, even though nothing was
            // stored for it.
            if ((amountV.isNull()) || (amountV.doubleValue() == 0.0D)) {
                skipList[y] = true;
            } else {
                skipList[y] = false;
            }
        }
    }

    /**
     * Queries Receipt documents of the employee with Date between begin and end inclusive, without
     * access control. Under the flag, only receipts whose Cost equals costLink are returned.
     */
    private Map<DateTime, Document> loadReceipts(Document employee, DateTime begin, DateTime end, DocumentLink costLink) {
        Map<DateTime, Document> dateMap = new HashMap<DateTime, Document>();
        Application application = employee.getApplication();

        Query query = new Query();

        query.setDocumentType("Receipt");
        query.setAccessControl(false);
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        query.add(Query.exp("Date", ">=", new Value(begin)));
        query.add(Query.exp("Date", "<=", new Value(end)));
        if (isSpain) {
            query.add(Query.exp("Cost", "=", new Value(costLink)));
        }

        CollectionDocument receipts = application.performQuery(query);
        for (int r = 0; r < receipts.getDocumentCount(); r++) {
            Document receiptDoc = receipts.getDocument(r);

            // Receipts sharing a date collapse into one entry, and the one later in the query
            // result replaces the earlier.
            dateMap.put(receiptDoc.dateValue("Date"), receiptDoc);
        }
        return dateMap;
    }
}
