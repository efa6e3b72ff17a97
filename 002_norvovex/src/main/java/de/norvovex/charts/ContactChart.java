/*
 * Lists actions as rows of a "default" worksheet, together with details of their linked contact.
 * addColumns defines ten columns, each formatted by a field of the Action or Contact template.
 * evaluate defines them again, takes the actions from the filter or, failing that, queries all
 * Action documents, and sorts them by Date. It then lets evaluateAction append one row per action
 * and finally builds the headers. format prints the title, that worksheet and the parameter info.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;

import java.util.Map;

public class ContactChart
    extends AbstractProjectileChart {

    /**
     * Leaves the chart without columns; only the application constructor calls addColumns.
     */
    public ContactChart() {

    }

    public ContactChart(Application application) {

        super(application,
            "ContactChart");

        addColumns();
    } // constructor

    /**
     * x numbers the columns 0 to 9 in the order written. setFieldValue refers to them by the
     * second argument. Customer and Phone use the Contact template. Checked uses a plain format
     * because its cell holds a caption string.
     */
    private void addColumns() {

        int x = 0;

        DocumentTemplate actionTemplate = application.getTemplate("Action");
        DocumentTemplate contactTemplate = application
            .getTemplate("Contact");

        addColumn("default",
            x++,
            "Date",
            new TemplateBasedValueFormat(actionTemplate,
                "Date"));
        addColumn("default",
            x++,
            "Employee",
            new TemplateBasedValueFormat(actionTemplate,
                "Employee"));
        addColumn("default",
            x++,
            "Customer",
            new TemplateBasedValueFormat(contactTemplate,
                "Customer"));
        addColumn("default",
            x++,
            "Contact",
            new TemplateBasedValueFormat(actionTemplate,
                "Contact"));
        addColumn("default",
            x++,
            "Phone",
            new TemplateBasedValueFormat(contactTemplate,
                "PhoneNumber"));
        addColumn("default",
            x++,
            "Action",
            new TemplateBasedValueFormat(actionTemplate,
                "ToDo"));
        addColumn("default",
            x++,
            "Project",
            new TemplateBasedValueFormat(actionTemplate,
                "Project"));
        addColumn("default",
            x++,
            "Note",
            new TemplateBasedValueFormat(actionTemplate,
                "Note"));
        addColumn("default",
            x++,
            "Checked",
            new TemplateBasedValueFormat());
        addColumn("default",
            x++,
            "DefinitionDate",
            new TemplateBasedValueFormat(actionTemplate,
                "DefinitionDate"));
    } // addColumns

    public boolean evaluate(Document parameters,
                            ChartResult result) {

        ChartInputDataFilter filter = new ChartInputDataFilter
            (application,
                new ContactChartFilter(application),
                application
                    .fullname("./config/charts/ContactChart.xml"));

        addColumns();

        Map data = filter.getSourceData(parameters);

        spreadSheet.setWorksheetProperty("BORDER",
            "1");

        CollectionDocument actions = (CollectionDocument)data.get("Action");

        // Without an Action collection from the filter, every Action document is queried.
        if (actions == null) {

            Query q = new Query();
            q.setDocumentType("Action");
            actions = application.performQuery(q);

        } // if

        // sort actions
        Sorting sorting = new Sorting(application);
        sorting.sort("Date",
            false);
        actions.sort(sorting.getComparator(application));

        for (int actionIndex = 0; actionIndex < actions.getDocumentCount(); actionIndex++) {

            try {

                // Each action is read again through its link. A read error is handled and only
                // that action is skipped.
                evaluateAction(application.getDocument(actions
                    .getDocumentLink(actionIndex)));

            } catch (AccessException ex) {

                application.handleException(ex);

            } catch (DataNotFoundException ex) {

                application.handleException(ex);
            } // catch

        } // for

        // Headers are built after all rows have been written.
        generateColumnHeaders();

        return true;
    } // evaluate

    public void format(DocumentWriter output) {

        // title
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());

        // worksheet
        ChartUtils.addWorksheet(this,
            output,
            null,
            "default");

        ChartUtils.addDefaultParameterInfo(this,
            output);
    } // format

    /**
     * Appends one row after the last existing one. Contact-based cells are filled only when the
     * contact could be read.
     */
    protected void evaluateAction(Document action) {

        int row = spreadSheet.getMaxY() + 1;
        Document contact = null;

        if (action.hasValue("Contact") && !action.getValue("Contact")
            .isNull()) {

            DocumentLink contactLink = action.documentLinkValue("Contact");

            try {

                // An AccessException is not reported; contact stays null, so Customer and Phone
                // remain empty.
                contact = application.getDocument(contactLink);

            } catch (AccessException ex) {
            } catch (DatastoreException ex) {

                application.handleException(ex);

            } // catch
        } // if

        setFieldValue("Date",
            row,
            action
                .getValue("Date"));
        setFieldValue("Employee",
            row,
            action
                .getValue("Employee"));
        // The Contact cell is left empty for actions without a contact link.
        if (action.hasValue("Contact") && !action.getValue("Contact")
            .isNull()) {

            setFieldValue("Contact",
                row,
                action
                    .getValue("Contact"));
        } // if
        setFieldValue("Action",
            row,
            action.getValue("ToDo"));
        setFieldValue("Note",
            row,
            action.getValue("Note"));
        // The Checked value's string form is used as a caption key in the "Chart" group, so the
        // cell shows the translated text.
        setFieldValue("Checked",
            row,
            new Value(application.getCaption("Chart",
                action.getValue("Checked")
                    .toString())));
        setFieldValue("DefinitionDate",
            row,
            action
                .getValue("DefinitionDate"));
        setFieldValue("Project",
            row,
            action
                .getValue("Project"));

        if (contact != null) {

            setFieldValue("Customer",
                row,
                contact
                    .getValue("Customer"));
            setFieldValue("Phone",
                row,
                contact
                    .getValue("PhoneNumber"));
        } // if
    } // evaluateAction


    @Override
    public void registerChart() {

        ChartRegistry.registerChart("ContactChart",
            "ContactChart",
            getClass());
    } // registerChart

} // class ContactChart
