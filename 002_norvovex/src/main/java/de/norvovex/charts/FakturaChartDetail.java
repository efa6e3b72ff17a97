/*
 * Builds a five-worksheet detail chart for each project, listing offer lines, billed invoice lines
 * with their credit notes, foreign invoice lines, payments and foreign payments, with amounts in
 * the default currency and optionally converted into a secondary currency. The public evaluate
 * defines the columns, gets the filtered source data keyed by document type, resolves and sorts
 * the project list, and then calls the protected evaluate once per project. That method runs
 * addLinesofHeaders once per worksheet. addLinesofHeaders uses getHeadersFromLine to find the
 * project's header documents, keeps only billed or included ones, and passes each line to
 * printLine, which writes one row and returns the next row index. After all projects,
 * generateHeaderLines adds column headers, currency captions and a totals row to each worksheet,
 * and format renders the worksheets.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.project.ForeignPayment;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Map;

public class FakturaChartDetail extends AbstractProjectileChart
{
    /**
     * Comparator settings that order the project list. The application constructor sets them to
     * ascending by "Project".
     */
    protected Sorting sorting;
    /**
     * Controls whether the three second-currency columns (currency code plus two converted
     * amounts) are added to every worksheet. It is true unless the ShowSecondCurrency system
     * property exists, is non-null and is false.
     */
    private boolean secondCurrency;

    /**
     * All fields keep their Java defaults here: sorting is null and secondCurrency is false. The
     * public evaluate dereferences sorting, so it needs the state set by the application
     * constructor.
     */
    public FakturaChartDetail()
    {
    }

    /**
     * Registers the chart with the superclass under the name "FakturaChartDetail" and reads the
     * second-currency switch before any columns are defined.
     */
    public FakturaChartDetail(Application application)
    {
        super(application, "FakturaChartDetail");
        // Defaulting to true shows the second currency when the property is absent or null. Only
        // an explicit false value hides it.
        secondCurrency=true;
        // Both checks are needed: hasSystemProperty guards the lookup, and the isNull check keeps
        // a present but empty property from overriding the default.
        if(application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull())
        {
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }
        // The comparator built from this sorting is applied to the project collection in evaluate,
        // just before rows are written, so projects appear in this order on every worksheet.
        sorting = new Sorting(application);
        sorting.sort("Project", true);
    }

    /**
     * Declares each worksheet's columns by name and index. x restarts at 0 for each worksheet, so
     * indices are local to a sheet. The second column of each sheet is named after the sheet
     * itself, which lets addLinesofHeaders write a header's display name with setFieldValue(label,
     * ...). For example, Offer has 10 columns (0-9), or 13 when secondCurrency adds Currency2,
     * ExternalNetto2 and InternalNetto2 at 10-12.
     */
    protected void addColumns()
    {
        int x=0;
        addColumn("Offer", x++, "Project", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "Offer", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "Employee", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "Date", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "MwSt", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "Description", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "CostType", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "Currency1", new TemplateBasedValueFormat());
        addColumn("Offer", x++, "ExternalNetto1", new DoubleFormat());
        addColumn("Offer", x++, "InternalNetto1", new DoubleFormat());
        // The second-currency columns always come after the first-currency amounts, so turning
        // them off only removes trailing indices and leaves earlier positions unchanged.
        if(secondCurrency)
        {
            addColumn("Offer", x++, "Currency2", new TemplateBasedValueFormat());
            addColumn("Offer", x++, "ExternalNetto2", new DoubleFormat());
            addColumn("Offer", x++, "InternalNetto2", new DoubleFormat());
        }

        // Invoice columns list Internal before External, while the Offer sheet lists ExternalNetto
        // before InternalNetto. Column order here sets display order only, since values are
        // addressed by name.
        x=0;
        addColumn("Invoice", x++, "Project", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "Invoice", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "Employee", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "Date", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "MwSt", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "Description", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "CostType", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "Currency1", new TemplateBasedValueFormat());
        addColumn("Invoice", x++, "Internal1", new DoubleFormat());
        addColumn("Invoice", x++, "External1", new DoubleFormat());
        if(secondCurrency)
        {
            addColumn("Invoice", x++, "Currency2", new TemplateBasedValueFormat());
            addColumn("Invoice", x++, "Internal2", new DoubleFormat());
            addColumn("Invoice", x++, "External2", new DoubleFormat());
        }

        // The Payment and ForeignPayment sheets share the same column names: InvoiceAmount, then
        // Brutto and Difference per currency. This lets createSum total both with the same name
        // lookups.
        x=0;
        addColumn("Payment", x++, "Project", new TemplateBasedValueFormat());
        addColumn("Payment", x++, "Payment", new TemplateBasedValueFormat());
        addColumn("Payment", x++, "Date", new TemplateBasedValueFormat());
        addColumn("Payment", x++, "InvoiceAmount", new DoubleFormat());
        addColumn("Payment", x++, "Currency1", new TemplateBasedValueFormat());
        addColumn("Payment", x++, "Brutto1", new DoubleFormat());
        addColumn("Payment", x++, "Difference1", new DoubleFormat());
        if(secondCurrency)
        {
            addColumn("Payment", x++, "Currency2", new TemplateBasedValueFormat());
            addColumn("Payment", x++, "Brutto2", new DoubleFormat());
            addColumn("Payment", x++, "Difference2", new DoubleFormat());
        }

        x=0;
        addColumn("ForeignPayment", x++, "Project", new TemplateBasedValueFormat());
        addColumn("ForeignPayment", x++, "ForeignPayment", new TemplateBasedValueFormat());
        addColumn("ForeignPayment", x++, "Date", new TemplateBasedValueFormat());
        addColumn("ForeignPayment", x++, "InvoiceAmount", new DoubleFormat());
        addColumn("ForeignPayment", x++, "Currency1", new TemplateBasedValueFormat());
        addColumn("ForeignPayment", x++, "Brutto1", new DoubleFormat());
        addColumn("ForeignPayment", x++, "Difference1", new DoubleFormat());
        if(secondCurrency)
        {
            addColumn("ForeignPayment", x++, "Currency2", new TemplateBasedValueFormat());
            addColumn("ForeignPayment", x++, "Brutto2", new DoubleFormat());
            addColumn("ForeignPayment", x++, "Difference2", new DoubleFormat());
        }

        // The ForeignInvoice sheet uses Netto/Brutto names instead of Internal/External.
        // printForeignInvoiceLine fills them from AmountInternal and AmountExternal respectively.
        x=0;
        addColumn("ForeignInvoice", x++, "Project", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "ForeignInvoice", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "Employee", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "Date", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "MwSt", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "Description", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "CostType", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "Currency1", new TemplateBasedValueFormat());
        addColumn("ForeignInvoice", x++, "Netto1", new DoubleFormat());
        addColumn("ForeignInvoice", x++, "Brutto1", new DoubleFormat());
        if(secondCurrency)
        {
            addColumn("ForeignInvoice", x++, "Currency2", new TemplateBasedValueFormat());
            addColumn("ForeignInvoice", x++, "Netto2", new DoubleFormat());
            addColumn("ForeignInvoice", x++, "Brutto2", new DoubleFormat());
        }
    }

    /**
     * Entry point that fills all worksheets. Order matters: columns first, then data rows per
     * project, then headers and totals, because createSum measures the rows already written.
     * Returns true whether or not individual projects failed to load.
     */
    public boolean evaluate(Document parameters, ChartResult result)
    {
        // Columns are registered before any row is written, so the name lookups by setFieldValue
        // and getColumn later in this run can find them.
        addColumns();
        // The filter takes its settings from the AssessmentChart.xml configuration and returns
        // collections keyed by document type name ("Project", "OfferLine", "InvoiceHeader", ...).
        // A missing key is treated throughout as "no restriction for this type".
        ChartInputDataFilter _filter =
            new ChartInputDataFilter(application, new FakturaChartFilter(application),application.fullname("./config/charts/AssessmentChart.xml") );
        Map<String,CollectionDocument> data = _filter.getSourceData(parameters);

        SpreadSheet s = spreadSheet;
        // Draws cell borders on the whole worksheet output.
        s.setWorksheetProperty("BORDER","1");

        Projectile projectile = application.getComponentOfType(Projectile.class);
        // The print constants become the currency captions in row 0, and the precisions are passed
        // down through every printer and createSum.
        String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        int precision1 = projectile.getDefaultCurrency().getPrecision();
        int precision2 = projectile.getSecondaryCurrency().getPrecision();

        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        // factor is the value of one unit of the default currency in the secondary currency at the
        // current time, e.g. 1.1, which turns 200 into 220. If no exchange rate exists, the
        // exception is only logged and factor stays 0, so every second-currency amount is written
        // as 0.
        double factor=0;
        try
        {
            factor = moneyExchange.convert(1.0,fromCurrency,toCurrency, new DateTime());
        }
        catch (NoExchangeRateException ex)
        {
            application.log(ex);
        }

        // Without a filtered project collection, every Project document is loaded (SQL_LoadAll)
        // and the list is restricted afterwards.
        CollectionDocument projects = data.get("Project");
        if ( projects == null )
        {
            Query q = new Query();
            q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
            q.setDocumentType( "Project" );
            projects = application.performQuery( q );
        }
        // The list is first reduced to top-level projects. Subprojects are added back unless
        // TopProjectsOnly is set.
        projects = projectile.getTopProjects(projects);
        if(!parameters.booleanValue("TopProjectsOnly"))
            projects = projectile.addSubProjects(projects);
        projects.sort( sorting.getComparator( application ) );

        // The same TopProjectsOnly flag becomes subProjectsAlso. When only top projects are
        // listed, each one also collects its subprojects' documents, so their data rolls up under
        // the parent. Otherwise every project, including subprojects, gets its own block holding
        // only its own documents.
        for ( int i = 0; i < projects.getDocumentCount(); i++ )
        {
            try
            {
                evaluate(application.getDocument(projects.getDocumentLink(i)),parameters.booleanValue("TopProjectsOnly"), s , data,factor,precision1,precision2);
            }
            catch (AccessException ex)
            {
                // A project that cannot be read because of access rights or missing data is
                // reported and skipped, and the loop continues with the next project.
                application.handleException(ex);
            }
            catch (DataNotFoundException ex)
            {
               application.handleException(ex);
            }
        }
        // Headers and totals are generated last because createSum sums up to the current maximum
        // row and writes the total one row below it.
        generateHeaderLines(s,fromCurrency, toCurrency, precision1,precision2);

        return true;
    }

    /**
     * Applies the same steps to each worksheet in turn. It selects the sheet, generates its column
     * headers, writes the currency print constants into row 0 of the currency columns, and appends
     * the totals row. Currency2 is written only when that column exists.
     */
    protected void generateHeaderLines(SpreadSheet sheet,String currency1, String currency2, int precision1, int precision2)
    {
        sheet.selectWorksheet("Offer");
        generateColumnHeaders();
        setFieldValue( "Currency1", 0, new Cell(currency1) );
        if (secondCurrency)
            setFieldValue( "Currency2", 0, new Cell(currency2) );
        createSum(sheet, precision1, precision2);

        sheet.selectWorksheet("Invoice");
        generateColumnHeaders();
        setFieldValue( "Currency1", 0, new Cell(currency1) );
        if (secondCurrency)
            setFieldValue( "Currency2", 0, new Cell(currency2) );
        createSum(sheet, precision1, precision2);

        sheet.selectWorksheet("ForeignInvoice");
        generateColumnHeaders();
        setFieldValue( "Currency1", 0, new Cell(currency1) );
        if (secondCurrency)
            setFieldValue( "Currency2", 0, new Cell(currency2) );
        createSum(sheet, precision1, precision2);

        sheet.selectWorksheet("Payment");
        generateColumnHeaders();
        setFieldValue( "Currency1", 0, new Cell(currency1) );
        if (secondCurrency)
            setFieldValue( "Currency2", 0, new Cell(currency2) );
        createSum(sheet, precision1, precision2);

        sheet.selectWorksheet("ForeignPayment");
        generateColumnHeaders();
        setFieldValue( "Currency1", 0, new Cell(currency1) );
        if (secondCurrency)
            setFieldValue( "Currency2", 0, new Cell(currency2) );
        createSum(sheet, precision1, precision2);
    }

    /**
     * Sums every numeric column of the selected worksheet over rows 0..getMaxY() and writes the
     * totals into the next row. getColumn returning null gives an index of -1, which skips that
     * column. Empty cells (null) add nothing. Example: a Payment sheet with rows 0-4 gives lines =
     * 5, and Brutto1 cells 100 and 50 give sum9 = 150 in row 5.
     */
    protected void createSum(SpreadSheet sheet, int precision1, int precision2)
    {
        int lines = sheet.getMaxY();
        // lines is both the exclusive loop bound, covering row getMaxY() itself, and the row that
        // receives the totals.
        lines++;
        int internal1=getColumn("Internal1")==null? -1:getColumn("Internal1").index;
        int internal2=getColumn("Internal2")==null? -1:getColumn("Internal2").index;
        int internal3=getColumn("InternalNetto1")==null? -1:getColumn("InternalNetto1").index;
        int internal4=getColumn("InternalNetto2")==null? -1:getColumn("InternalNetto2").index;
        int external1=getColumn("External1")==null? -1:getColumn("External1").index;
        int external2=getColumn("External2")==null? -1:getColumn("External2").index;
        int external3=getColumn("ExternalNetto1")==null? -1:getColumn("ExternalNetto1").index;
        int external4=getColumn("ExternalNetto2")==null? -1:getColumn("ExternalNetto2").index;
        int brutto1=getColumn("Brutto1")==null? -1:getColumn("Brutto1").index;
        int brutto2=getColumn("Brutto2")==null? -1:getColumn("Brutto2").index;
        int difference1=getColumn("Difference1")==null? -1:getColumn("Difference1").index;
        int difference2=getColumn("Difference2")==null? -1:getColumn("Difference2").index;
        int invoiceTotal=getColumn("InvoiceAmount")==null? -1:getColumn("InvoiceAmount").index;
        int netto1=getColumn("Netto1")==null? -1:getColumn("Netto1").index;
        int netto2=getColumn("Netto2")==null? -1:getColumn("Netto2").index;


        // The sums are numbered in loop order, not by field name: sum1/2 Internal1/2, sum3/4
        // External1/2, sum5/6 ExternalNetto1/2, sum7/8 InternalNetto1/2, sum9/10 Brutto1/2,
        // sum11/12 Difference1/2, sum13 InvoiceAmount, sum14/15 Netto1/2. A new summed column
        // needs an index, a sum and a setFieldValue entry kept in step.
        double sum1=0;
        double sum2=0;
        double sum3=0;
        double sum4=0;
        double sum5=0;
        double sum6=0;
        double sum7=0;
        double sum8=0;
        double sum9=0;
        double sum10=0;
        double sum11=0;
        double sum12=0;
        double sum13=0;
        double sum14=0;
        double sum15=0;


        for(int i=0;i<lines;i++)
        {
            if (internal1!=-1)
            {
                Cell cell = sheet.get(internal1, i);
                if(cell!=null)
                    sum1+=cell.getNumber();
            }
            if (internal2!=-1)
            {
                Cell cell = sheet.get(internal2, i);
                if(cell!=null)
                   sum2+=cell.getNumber();
            }
            if (external1!=-1)
            {
                Cell cell = sheet.get(external1, i);
                if(cell!=null)
                    sum3+=cell.getNumber();
            }
            if (external2!=-1)
            {
                Cell cell = sheet.get(external2, i);
                if(cell!=null)
                    sum4+=cell.getNumber();
            }
            if (external3!=-1)
            {
                Cell cell = sheet.get(external3, i);
                if(cell!=null)
                    sum5+=cell.getNumber();
            }
            if (external4!=-1)
            {
                Cell cell = sheet.get(external4, i);
                if(cell!=null)
                    sum6+=cell.getNumber();
            }
            if (internal3!=-1)
            {
                Cell cell = sheet.get(internal3, i);
                if(cell!=null)
                    sum7+=cell.getNumber();
            }
            if (internal4!=-1)
            {
                Cell cell = sheet.get(internal4, i);
                if(cell!=null)
                    sum8+=cell.getNumber();
            }
            if (brutto1!=-1)
            {
                Cell cell = sheet.get(brutto1, i);
                if(cell!=null)
                    sum9+=cell.getNumber();
            }
            if (brutto2!=-1)
            {
                Cell cell = sheet.get(brutto2, i);
                if(cell!=null)
                    sum10+=cell.getNumber();
            }
            if (difference1!=-1)
            {
                Cell cell = sheet.get(difference1, i);
                if(cell!=null)
                    sum11+=cell.getNumber();
            }
            if (difference2!=-1)
            {
                Cell cell = sheet.get(difference2, i);
                if(cell!=null)
                    sum12+=cell.getNumber();
            }
            if (invoiceTotal!=-1)
            {
                Cell cell = sheet.get(invoiceTotal, i);
                if(cell!=null)
                    sum13+=cell.getNumber();
            }
            if (netto1!=-1)
            {
                Cell cell = sheet.get(netto1, i);
                if(cell!=null)
                    sum14+=cell.getNumber();
            }
            if (netto2!=-1)
            {
                Cell cell = sheet.get(netto2, i);
                if(cell!=null)
                    sum15+=cell.getNumber();
            }
        }


        // The totals row is labelled in the Project column with the "Total" caption. All fifteen
        // sums are then written by name, whichever of them belong to the selected worksheet.
        setFieldValue("Project", lines, application.getCaption( "Chart", "Total" ) );
        setFieldValue("Internal1",lines,sum1);
        setFieldValue("Internal2",lines,sum2);
        setFieldValue("External1",lines,sum3);
        setFieldValue("External2",lines,sum4);
        setFieldValue("ExternalNetto1",lines,sum5);
        setFieldValue("ExternalNetto2",lines,sum6);
        setFieldValue("InternalNetto1",lines,sum7);
        setFieldValue("InternalNetto2",lines,sum8);
        setFieldValue("Brutto1",lines,sum9);
        setFieldValue("Brutto2",lines,sum10);
        setFieldValue("Difference1",lines,sum11);
        setFieldValue("Difference2",lines,sum12);
        setFieldValue("InvoiceAmount",lines,sum13);
        setFieldValue("Netto1",lines,sum14);
        setFieldValue("Netto2",lines,sum15);
    }


    /**
     * Fills one project's block on each worksheet in the order Offer, Invoice, Payment,
     * ForeignInvoice, ForeignPayment. Offers, invoices and payments match headers by the header's
     * own Project field (filterInHeaderLinesAlso). Foreign invoices match by the line's Project
     * field (filterInLinesAlso). Foreign payments use neither flag. Payments and foreign payments
     * are found through their invoice headers and read from the header collections "Payments" and
     * "ForeignPayments".
     */
    protected void evaluate(Document project, boolean subProjectsAlso , SpreadSheet sheet, Map<String,CollectionDocument> data, double factor,int precision1, int precision2)
    {
        //Offers
        addLinesofHeaders(sheet,project,subProjectsAlso,data,"OfferLine","OfferHeader","Offer","OfferLines","Offer", true,false,factor,precision1,precision2);
        //Invoices from Invoice

        addLinesofHeaders(sheet,project,subProjectsAlso,data,"InvoiceLine","InvoiceHeader","Invoice","InvoiceLines","Invoice", true,false,factor,precision1,precision2);
        //Payments from Invoice
        addLinesofHeaders(sheet,project,subProjectsAlso,data,"Payment","InvoiceHeader","Invoice","Payments","Payment", true ,false,factor,precision1,precision2);
        //ForeignInvoices
        addLinesofHeaders(sheet,project,subProjectsAlso,data,"ForeignInvoiceLine","ForeignInvoiceHeader","Invoice","ForeignInvoiceLines","ForeignInvoice", false, true,factor,precision1,precision2);
        //ForeignPayments
        addLinesofHeaders(sheet,project,subProjectsAlso,data,"ForeignInvoiceLine","ForeignInvoiceHeader","Invoice","ForeignPayments","ForeignPayment", false, false,factor,precision1,precision2);
    }

    /**
     * Writes one project's rows to the worksheet named by label. lineType and headerType are
     * source-data keys and document types. headerField is the line field pointing to its header,
     * and lineField is the header collection whose entries are printed. Every caller passes one of
     * the three header types that get a status filter, so only billed invoices and included
     * offers, and the payments reached through them, are listed.
     */
    protected void addLinesofHeaders(SpreadSheet sheet,Document project, boolean subProjectsAlso, Map<String,CollectionDocument> data,
                                     String lineType, String headerType, String headerField, String lineField, String label, boolean filterInHeaderLinesAlso, boolean filterInLinesAlso, double factor,
                                     int precision1, int precision2)
    {
        // Collects the header documents belonging to the project, and to its subprojects when
        // subProjectsAlso is set, using the filter flags described in getHeadersFromLine.
        CollectionDocument offerHeaders = getHeadersFromLine( project,subProjectsAlso, data, lineType, headerType, headerField,filterInHeaderLinesAlso,filterInLinesAlso);
        //Only billed invoices and included offers
        if(headerType.equals("ForeignInvoiceHeader") || headerType.equals("InvoiceHeader") || headerType.equals("OfferHeader") )
        {
            // Narrows the headers by status with a full-load query. Invoice and foreign invoice
            // headers must have InvoiceStatus BILLED, and offer headers must have OfferStatus
            // "Offer Included".
            Query q = new Query(offerHeaders);
            q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
            if(!headerType.equals("OfferHeader"))
                q.addQueryExpression(new QueryExpression("InvoiceStatus",  (byte)0, new Value(InvoiceStatus.BILLED.toString())));
            else
                q.addQueryExpression(new QueryExpression("OfferStatus",  (byte)0, new Value("Offer Included")));
            // Without a header collection the project contributes nothing to this worksheet.
            if (offerHeaders == null)
                return ;
            else
                offerHeaders = offerHeaders.filterDocuments(q);
        }

        // The filtered line collection from the source data, if any, decides below which of a
        // header's lines may be printed.
        CollectionDocument offerLines = data.get(lineType);
        // Only projects with at least one matching header get a block, so a project without
        // documents leaves no row on this worksheet.
        if (offerHeaders.getDocumentCount()!=0)
        {
            sheet.selectWorksheet(label);
            // The block starts one row below the current last row. The project name goes into the
            // first row, and each header name goes into the row of its first printed line.
            // Example: start at row 5, header A with two lines fills rows 5-6, and header B starts
            // at row 7. A header with no printed lines shares its row with the next header, which
            // overwrites its name.
            int row = sheet.getMaxY() + 1;
            setFieldValue( "Project", row, project.getDisplayName(false) );
            for ( int i = 0; i < offerHeaders.getDocumentCount(); i++ )
            {
                DocumentLink headerLink = offerHeaders.getDocumentLink( i );
                Document header = null;
                try
                {
                    header = application.getDocument( headerLink );
                }
                catch (AccessException ex)
                {
                    // A header the user may not read is skipped without a message. Datastore
                    // errors are reported before skipping.
                    continue;
                }
                catch (DatastoreException ex)
                {
                    application.handleException(ex);
                    continue;
                }
                setFieldValue(label, row, header.getDisplayName( false ) );
                ValueList collection = header.collectionValue(lineField);
                for (int j=0;j<collection.size(); j++)
                {
                    Value lineValue = collection.get(j);
                    // With either flag set and filter data present, only lines contained in the
                    // filtered line collection are printed. Without filter data for lineType,
                    // every line of the header is printed.
                    if (filterInLinesAlso || filterInHeaderLinesAlso)
                    {
                        if (offerLines!=null)
                        {
                            if (!offerLines.getCollection().contains(lineValue))
                                continue;
                        }
                    }
                    DocumentLink lineLink = lineValue.documentLinkValue();
                    Document line = null;
                    try
                    {
                        line = application.getDocument( lineLink );
                    }
                    catch (AccessException ex)
                    {
                        continue;
                    }
                    catch (DatastoreException ex)
                    {
                        application.handleException(ex);
                        continue;
                    }
                    // With filterInLinesAlso a line is printed only when its own Project link
                    // equals this project. Lines of the same header booked to other projects are
                    // skipped without advancing the row.
                    if (filterInLinesAlso)
                    {
                        if (line.documentLinkValue("Project").equals(new DocumentLink(project)))
                            row = printLine(label,sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
                        continue;
                    }
                    else
                        row = printLine(label,sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
                }
                // On the Invoice sheet, the header's credit notes are printed after its invoice
                // lines. They pass through the same line filter and are dispatched to
                // printInvoiceLine, which treats a CreditNote document as a negative net amount.
                if (label.equals("Invoice") && headerType.equals("InvoiceHeader"))
                {
                    if(header.hasValue("CreditNotes") )
                    {
                        // The credit-note collection is copied into a new list before it is
                        // iterated.
                        collection = new ValueListImpl(header.collectionValue("CreditNotes"));
                        for (int j=0;j<collection.size(); j++)
                        {
                            Value lineValue = collection.get(j);
                            if (filterInLinesAlso || filterInHeaderLinesAlso)
                            {
                                if (offerLines!=null)
                                {
                                    if (!offerLines.getCollection().contains(lineValue))
                                        continue;
                                }
                            }
                            DocumentLink lineLink = lineValue.documentLinkValue();
                            Document creditNoteDoc = null;
                            try
                            {
                                creditNoteDoc = application.getDocument( lineLink );
                                // A credit note without a status counts as NOT_INCLUDED and is
                                // printed. Only CANCELLED credit notes are skipped.
                                String status = CreditNoteStatus.NOT_INCLUDED.toString();
                                if(!creditNoteDoc.getValue("CreditNoteStatus").isNull())
                                {
                                    status = creditNoteDoc.stringValue("CreditNoteStatus");
                                }
                                if(status.equals(CreditNoteStatus.CANCELLED.toString()))
                                    continue;
                            }
                            catch (AccessException ex)
                            {
                                continue;
                            }
                            catch (DatastoreException ex)
                            {
                                application.handleException(ex);
                                continue;
                            }
                            row = printLine(label,sheet,creditNoteDoc,project,subProjectsAlso,row,factor,precision1,precision2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the row printer for the worksheet label and returns the next free row. Labels are
     * compared with ==, which matches here because evaluate passes the same string literals, and
     * Java interns identical literals. A label built at runtime would fall through to the default
     * branch, which writes nothing and only advances the row.
     */
    protected int printLine(String type, SpreadSheet sheet,Document line,Document project,boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
    {
        if(type=="Offer")
            return printOfferLine(sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
        else
        if(type=="Invoice")
            return printInvoiceLine(sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
        else
        if(type=="ForeignInvoice")
            return printForeignInvoiceLine(sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
        else
        if(type=="Payment")
            return printPaymentLine(sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
        else
        if(type=="ForeignPayment")
            return printForeignPaymentLine(sheet,line,project,subProjectsAlso,row,factor,precision1,precision2);
        else
            return row+1;
    }

    /**
     * Writes one offer line. Amounts come from the line itself, while MwSt, Employee and Date come
     * from the offer document it links to. If that document cannot be read (access denied or a
     * datastore error), the amounts are still written and those three cells stay empty.
     */
    protected int printOfferLine(SpreadSheet sheet,Document line,Document project, boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
    {
        DocumentLink offerLink = line.documentLinkValue("Offer");
        Document offer = null;
        try
        {
            offer = application.getDocument( offerLink );
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.handleException(ex);
        }

        String costKey = null;
        try
        {
            // The cost type shown is the first key of the linked Cost document. If the key cannot
            // be found, the error is logged and a null cost type is written.
            costKey = Links.getFirstKey( application, line.documentLinkValue( "Cost" ) );
        }
        catch (DataNotFoundException ex)
        {
            application.log(ex);
        }
        setFieldValue( "CostType", row, costKey );

        setFieldValue( "Description", row, line.getDisplayName( false ) );
        //Netto
        setFieldValue( "ExternalNetto1", row, line.doubleValue("AmountExternal"));
        setFieldValue( "InternalNetto1", row, line.doubleValue("AmountInternal"));
        // Second-currency amounts are the first-currency amounts times factor, e.g. AmountExternal
        // 1000 at factor 1.1 gives 1100. They are computed even when the Currency2 columns are not
        // shown.
        setFieldValue( "ExternalNetto2", row, line.doubleValue("AmountExternal")*factor);
        setFieldValue( "InternalNetto2", row, line.doubleValue("AmountInternal")*factor);

        if(offer!=null)
        {
            setFieldValue( "MwSt", row, application.getCaption(offer.documentLinkValue( "ValueAddedTax" ), false) );
        }

        if(offer!=null)
            setFieldValue( "Employee", row, application.getCaption (offer.documentLinkValue( "Employee" ),false) );

        if(offer!=null)
            setFieldValue( "Date", row, offer.stringValue("OfferDate") );
        return row+1;
    }


    /**
     * Handles two kinds of row on the Invoice sheet. An InvoiceLine gets its cost type,
     * description, amounts and, when the invoice can be read, its tax, employee and invoice date.
     * A CreditNote is written as a negative net amount. Any other document type, or a credit note
     * whose invoice cannot be read, leaves the row empty but still advances it.
     */
    protected int printInvoiceLine(SpreadSheet sheet,Document line,Document project,boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
     {
       DocumentLink invoiceLink = line.documentLinkValue("Invoice");
        Document invoice = null;
        try
        {
            invoice = application.getDocument( invoiceLink );
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.handleException(ex);
        }
        if (line.getType().equals("InvoiceLine"))
        {
            String costKey = null;
            try
            {
                costKey = Links.getFirstKey( application, line.documentLinkValue( "Cost" ) );
            }
            catch (DataNotFoundException ex)
            {
                application.log(ex);
            }
            setFieldValue( "CostType", row, costKey );
            setFieldValue( "Description", row, line.getDisplayName( false ) );

            setFieldValue( "External1", row, line.doubleValue("AmountExternal"));
            setFieldValue( "Internal1", row, line.doubleValue("AmountInternal"));

            setFieldValue( "External2", row, line.doubleValue("AmountExternal")*factor);
            setFieldValue( "Internal2", row, line.doubleValue("AmountInternal")*factor);

            if(invoice!=null)
            {
                setFieldValue( "MwSt", row, application.getCaption(invoice.documentLinkValue( "ValueAddedTax" ), false) );
            }

            if(invoice!=null)
                setFieldValue( "Employee", row, application.getCaption (invoice.documentLinkValue( "Employee" ),false) );
            if(invoice!=null)
                setFieldValue( "Date", row, invoice.stringValue("InvoiceDate") );
        }
        else
        if (line.getType().equals("CreditNote") && invoice!=null)
        {
            if(invoice.hasValue("CreditNotes") )
            {
                // The credit note's gross Amount is turned into a net amount using the invoice's
                // VAT rate: net = amount / ((100 + vat) / 100). Example: 119 at 19 gives 100,
                // written as -100 in External1, or -110 in External2 at factor 1.1. A missing
                // Amount gives 0. The Internal columns get 0.0 and the text cells a single space.
                double vatAmount = InvoiceHeader.getVatAmount(invoice);
                double creditNetto = 0;
                if(!line.getValue("Amount").isNull())
                {
                    creditNetto = line.doubleValue("Amount");
                    creditNetto = creditNetto / ((100+vatAmount)/100);
                }
                setFieldValue( "CostType", row, " " );
                setFieldValue( "Description", row, line.getDisplayName() );
                setFieldValue( "External1", row, 0-creditNetto);
                setFieldValue( "Internal1", row, 0.0);
                setFieldValue( "External2", row, (0-creditNetto)*factor);
                setFieldValue( "Internal2", row, 0.0);
                setFieldValue( "MwSt", row, " " );
                setFieldValue( "Employee", row, " " );
                setFieldValue( "Date", row, " " );
            }

        }
        return row+1;
    }

     /**
      * Writes credit notes of the line's invoice into the Offer-style Netto columns, negating the
      * raw Amount with no VAT adjustment and using CreditNoteID as the description. Each credit
      * note writes into the same row, and the row advances by one whether or not anything was
      * written.
      */
     protected int printCreditLine(SpreadSheet sheet,Document line,Document project,boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
     {
        DocumentLink invoiceLink = line.documentLinkValue("Invoice");
        Document invoice = null;
        try
        {
            invoice = application.getDocument( invoiceLink );
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.handleException(ex);
        }
        if (invoice!=null && invoice.hasValue("CreditNotes"))
        {
            ValueList creditNotes = invoice.collectionValue("CreditNotes");
            for(int i=0;i<creditNotes.size();i++)
            {
                DocumentLink link = creditNotes.get(i).documentLinkValue();
                link.setAccessControl(false);
                Document creditNoteDoc = null;
                try
                {
                    creditNoteDoc = application.getDocument( link );
                }
                catch (DataNotFoundException ex)
                {
                    application.handleException(ex);
                }
                catch (AccessException ex)
                {
                    application.handleException(ex);
                }
                if(creditNoteDoc!=null)
                {
                    double creditNetto = 0;
                    if (!creditNoteDoc.getValue("Amount").isNull())
                    {
                         creditNetto = creditNoteDoc.doubleValue("Amount");
                    }
                    setFieldValue( "CostType", row, " " );
                    setFieldValue( "Description", row, creditNoteDoc.stringValue("CreditNoteID") );
                    setFieldValue( "ExternalNetto1", row, 0 - creditNetto);
                    setFieldValue( "InternalNetto1", row, 0.0);
                    setFieldValue( "ExternalNetto2", row, (0-creditNetto)*factor);
                    setFieldValue( "InternalNetto2", row, 0.0);
                    setFieldValue( "MwSt", row, " " );
                    setFieldValue( "Employee", row, " " );
                    setFieldValue( "Date", row, " " );
                }
            }
        }
        return row+1;
    }

     /**
      * Writes one payment row from the payment document's Sum (InvoiceAmount), Receipt (Brutto)
      * and Difference fields. Example: Sum 500, Receipt 450 and Difference 50 at factor 1.1 give
      * Brutto2 495 and Difference2 55. Employee and Date are written only when the linked invoice
      * can be read.
      */
     protected int printPaymentLine(SpreadSheet sheet,Document line,Document project,boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
     {
          DocumentLink invoiceLink = line.documentLinkValue("Invoice");
        Document invoice = null;
        try
        {
            invoice = application.getDocument( invoiceLink );
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.handleException(ex);
        }
        setFieldValue( "Description", row, line.getDisplayName( false ) );
        //invoice amount

              setFieldValue( "InvoiceAmount", row, line.doubleValue("Sum"));
        //payment amount
              setFieldValue( "Brutto1", row, line.doubleValue("Receipt"));
              setFieldValue( "Difference1", row, line.doubleValue("Difference"));
              setFieldValue( "Brutto2", row, line.doubleValue("Receipt")*factor);
              setFieldValue( "Difference2", row, line.doubleValue("Difference")*factor);

        if(invoice!=null)
            setFieldValue( "Employee", row, application.getCaption( invoice.documentLinkValue( "Employee" ),false) );
        if(invoice!=null)
             setFieldValue( "Date", row, line.stringValue("Date") );
        return row+1;
    }
     /**
      * Writes one foreign-payment row using amounts attributed to this project. The received
      * amount is the payment's external actual gross cost for the project, the invoice amount is
      * the foreign invoice's cost for the same project, and the difference is invoice minus
      * received. Example: 1000 invoiced and 600 received give 400. If the invoice cannot be read,
      * InvoiceAmount and both Differences stay empty.
      */
     protected int printForeignPaymentLine(SpreadSheet sheet,Document line,Document project,boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
     {
          DocumentLink invoiceLink = line.documentLinkValue("Invoice");
        Document invoice = null;
        try
        {
            invoice = application.getDocument( invoiceLink );
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.handleException(ex);
        }
        ForeignPayment foreignPaymentUtil = new ForeignPayment(line);
        setFieldValue( "Description", row, line.getDisplayName( false ) );
        if(invoice!=null)
            setFieldValue( "Employee", row, application.getCaption( invoice.documentLinkValue( "Employee" ),false) );
        setFieldValue( "Date", row, line.stringValue("Date") );

        //payment amount
        Cost received = foreignPaymentUtil.getCosts(new DocumentLink(project));
        double receivedAmount = received.getExternalActualBrutto().doubleValue();
              setFieldValue( "Brutto1", row, receivedAmount);
              setFieldValue( "Brutto2", row, receivedAmount*factor);

        if(invoice!=null)
        {
            ForeignInvoice foreignInvoiceUtil = new ForeignInvoice(invoice);
            Cost total = foreignInvoiceUtil.getCosts(new DocumentLink(project));
            double totalAmount = total.getExternalActualBrutto().doubleValue();
            setFieldValue( "InvoiceAmount", row, totalAmount);
            setFieldValue( "Difference1", row, (totalAmount-receivedAmount));
            setFieldValue( "Difference2", row, (totalAmount-receivedAmount)*factor);
        }

        return row+1;
    }
     /**
      * Writes one foreign invoice line. AmountExternal goes into Brutto and AmountInternal into
      * Netto, with the second currency scaled by factor. MwSt is taken from the line's own
      * ValueAddedTax link, while Employee and Date come from the invoice. All three are written
      * only when the invoice can be read.
      */
     protected int printForeignInvoiceLine(SpreadSheet sheet,Document line,Document project,boolean subProjectsAlso,int row,double factor,int precision1,int precision2)
    {
        DocumentLink invoiceLink = line.documentLinkValue("Invoice");
        Document invoice = null;
        try
        {
            invoice = application.getDocument( invoiceLink );
        }
        catch (AccessException ex)
        {
        }
        catch (DatastoreException ex)
        {
            application.handleException(ex);
        }

        String costKey = null;
        try
        {
            costKey = Links.getFirstKey( application, line.documentLinkValue( "Cost" ) );
        }
        catch (DataNotFoundException ex)
        {
            application.log(ex);
        }
        setFieldValue( "CostType", row, costKey );

        setFieldValue( "Description", row, line.getDisplayName( false ) );

        setFieldValue( "Brutto1", row, line.doubleValue("AmountExternal"));
        setFieldValue( "Netto1", row, line.doubleValue("AmountInternal"));
        setFieldValue( "Brutto2", row, line.doubleValue("AmountExternal")*factor);
        setFieldValue( "Netto2", row, line.doubleValue("AmountInternal")*factor);

        if(invoice!=null)
        {
            setFieldValue( "MwSt", row, application.getCaption(line.documentLinkValue( "ValueAddedTax" ), false) );
        }

        if(invoice!=null)
            setFieldValue( "Employee", row, application.getCaption (invoice.documentLinkValue( "Employee" ),false) );
        if(invoice!=null)
            setFieldValue( "Date", row, invoice.stringValue("InvoiceDate") );
        return row+1;
    }


    /**
     * Returns the header documents (such as offers or invoices) that belong to the project. With
     * subProjectsAlso it recurses once: the project's own headers first, then each readable
     * subproject's headers merged in, with subprojects found by getSubprojects(true). Otherwise it
     * combines the source data in up to four steps. It narrows the lines to this project, narrows
     * or rebuilds the headers according to the flags, intersects the headers with those the lines
     * reference, and derives the headers from lines when no header data exists.
     */
    protected CollectionDocument getHeadersFromLine( Document project,boolean subProjectsAlso ,Map<String,CollectionDocument> data, String lineType,String headerType, String field, boolean filterInHeaderLinesAlso,boolean filterInLinesAlso )
    {
        if (subProjectsAlso)
        {
            Project projectUtil = new Project(project);
            CollectionDocument subProjects = projectUtil.getSubprojects(true);
            // The recursive calls pass false, so the expansion goes only one level deep from this
            // call. The collection computed for the project itself is the one that receives the
            // subprojects' headers and is returned.
            CollectionDocument allHeaders = getHeadersFromLine(project,false,data,lineType,headerType,field,filterInHeaderLinesAlso,filterInLinesAlso);
            for(int i = 0; i<subProjects.getDocumentCount() ; i++)
            {
                DocumentLink link = subProjects.getDocumentLink(i);
                Document document=null;
                try
                {
                    document = application.getDocument(link);
                }
                catch(AccessException ex)
                {
                    continue;
                }
                catch (DatastoreException ex)
                {
                    application.handleException(ex);
                    continue;
                }
                allHeaders.add(getHeadersFromLine(document,false,data,lineType,headerType,field,filterInHeaderLinesAlso,filterInLinesAlso),false,(byte)1);
            }
            return allHeaders;
        }
        else
        {   CollectionDocument offerLines = data.get(lineType);
            // Filtered lines are narrowed to those whose Project link equals this project. Without
            // line data, offerLines stays null and the later steps treat lines as unrestricted or
            // query them.
            if ( offerLines != null )
            {
                Query query = new Query();
                query.addQueryExpression(
                    new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) ) ) );
                offerLines = offerLines.filterDocuments( query );
            }
            CollectionDocument offerHeaders = data.get(headerType);


            // When the source data holds headers: with filterInHeaderLinesAlso, keep the headers
            // whose own Project is this project. With filterInLinesAlso, replace the header set by
            // the headers referenced from this project's lines, which are queried from the
            // datastore if the source data had none. With neither flag the header set stays as
            // given.
            if ( offerHeaders != null )
            {   if (filterInHeaderLinesAlso)
                {
                    Query query = new Query();
                    query.addQueryExpression(
                        new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) ) ) );
                    offerHeaders = offerHeaders.filterDocuments( query );
                }
                else
                if (filterInLinesAlso)
                {   if (offerLines==null)
                    {
                        Query q = new Query();
                        q.setDocumentType (lineType );
                        q.addQueryExpression( new QueryExpression( "Project", (byte) 0,
                             new Value( new DocumentLink( project ) ) ) );
                        q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
                        offerLines= application.performQuery( q );
                    }
                    CollectionDocument temp = new CollectionDocumentImpl( application,"",false );
                    for ( int i = 0; i < offerLines.getDocumentCount(); i++ )
                    {
                        DocumentLink lineLink = offerLines.getDocumentLink( i );
                        // When checkDocument yields null, the line is fetched with getDocument.
                        // Unreadable lines are skipped, and datastore errors are also reported.
                        Document line = lineLink.checkDocument();
                        if ( line == null )
                        {
                            try
                            {
                                line = application.getDocument( lineLink );
                            }
                            catch (AccessException ex)
                            {
                                continue;
                            }
                            catch (DatastoreException ex)
                            {
                                application.handleException(ex);
                                continue;
                            }
                        }
                        DocumentLink headerLink = line.documentLinkValue( field );
                        if (line.documentLinkValue("Project").equals(new DocumentLink( project )))
                            temp.addDocumentLink( headerLink );
                    }
                    offerHeaders = temp;
                }
            }
            // When both headers and lines are known, the result keeps, in line order, each header
            // that some line of this project references and that is in the header set. Example:
            // lines L1→H1 and L2→H2 against headers {H1, H3} give {H1}. This step runs after the
            // flag step above, so it can only remove headers.
            if ( offerHeaders != null && offerLines!= null )
            {
                CollectionDocument headers = new CollectionDocumentImpl( application,"" ,false);
                ValueList headerCollection = offerHeaders.getCollection();
                for ( int i = 0; i < offerLines.getDocumentCount(); i++ )
                {
                    DocumentLink lineLink = offerLines.getDocumentLink( i );
                    Document line = lineLink.checkDocument();
                    if ( line == null )
                    {
                        try
                        {
                            line = application.getDocument( lineLink );
                        }
                        catch (AccessException ex)
                        {
                            continue;
                        }
                        catch (DatastoreException ex)
                        {
                            application.handleException(ex);
                            continue;
                        }
                    }
                    DocumentLink headerLink = line.documentLinkValue( field );
                    Value value = new Value(headerLink);
                    if (headerCollection.contains(value))
                        headers.addDocumentLink( headerLink, (byte)1 );
                }
                offerHeaders = headers;
            }


            // Without header data, headers are derived from lines. If the source data has no lines
            // either, every lineType document is loaded, restricted to this project only with
            // filterInLinesAlso. Then, per line: with filterInHeaderLinesAlso, the header is
            // loaded and kept if its own Project is this project; with filterInLinesAlso, it is
            // kept if the line's Project is; with neither flag, every referenced header is kept.
            if ( offerHeaders == null )
            {
                if ( offerLines == null )
                {
                    Query q = new Query();
                    q.setDocumentType( lineType );
                    if (filterInLinesAlso)
                        q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
                    q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
                    offerLines = application.performQuery( q );
                }
                CollectionDocument headers = new CollectionDocumentImpl( application,"", false );
                for ( int i = 0; i < offerLines.getDocumentCount(); i++ )
                {
                    DocumentLink lineLink = offerLines.getDocumentLink( i );
                    Document line = lineLink.checkDocument();
                    if ( line == null )
                    {
                        try
                        {
                            line = application.getDocument( lineLink );
                        }
                        catch (AccessException ex)
                        {
                            continue;
                        }
                        catch (DatastoreException ex)
                        {
                            application.handleException(ex);
                            continue;
                        }
                    }
                    DocumentLink headerLink = line.documentLinkValue( field );
                    // This branch loads each header to compare its Project field, which costs one
                    // document fetch per line. Unreadable headers are skipped.
                    if (filterInHeaderLinesAlso)
                    {   Document header = null;
                        try
                        {
                            header = application.getDocument( headerLink );
                        }
                        catch (AccessException ex)
                        {
                            continue;
                        }
                        catch (DatastoreException ex)
                        {
                            application.handleException(ex);
                            continue;
                        }
                        if (header.documentLinkValue("Project").equals(new DocumentLink( project )))
                            headers.addDocumentLink( headerLink, (byte)1 );
                    }
                    else
                    if (filterInLinesAlso)
                    {
                        if (line.documentLinkValue("Project").equals(new DocumentLink( project )))
                            headers.addDocumentLink( headerLink, (byte)1 );
                    }
                    else
                        headers.addDocumentLink( headerLink, (byte)1 );
                }
                offerHeaders = headers;
            }
            // The result may still contain headers with any status; addLinesofHeaders applies the
            // status filter afterwards.
            return offerHeaders;
        }
    }



    /**
     * Renders the chart. A bold title and a space come first, then the worksheets in the order
     * Offer, Invoice, ForeignInvoice, Payment, ForeignPayment, each with its caption from the
     * "Chart" group, and finally the default parameter summary. The render order differs from the
     * fill order in evaluate, which only affects the rows, not the output layout.
     */
    public void format( DocumentWriter output )
    {
        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        ChartUtils.addWorksheet(this,output,application.getCaption( "Chart", "Offers" ),"Offer");
        ChartUtils.addWorksheet(this,output,application.getCaption( "Chart", "Invoices" ),"Invoice");
        ChartUtils.addWorksheet(this,output,application.getCaption( "Chart", "ForeignInvoices" ),"ForeignInvoice");
        ChartUtils.addWorksheet(this,output,application.getCaption( "Chart", "Payments" ),"Payment");
        ChartUtils.addWorksheet(this,output,application.getCaption( "Chart", "ForeignPayments" ),"ForeignPayment");

        ChartUtils.addDefaultParameterInfo(this,output);
    }

    @Override
    public void registerChart()
    {
        // Registers this class in the chart registry under the group "AssessmentChart" with the
        // name "FakturaDetailChart". This name is separate from the "FakturaChartDetail" passed to
        // the superclass constructor.
        ChartRegistry.registerChart("AssessmentChart","FakturaDetailChart",this.getClass());
    }
}
