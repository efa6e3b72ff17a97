package de.norvovex.modules.mailmerge;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.util.RegisteredSet;

import de.norvovex.modules.mailmerge.access.MailMergeAcl;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Builds a dialog for a calling document in which the user picks a stored mail merge configuration
 * from the "Settings" datastore, then either runs the merge or opens the configuration for
 * editing. The constructor lays out a grid of title, header labels, a selection field and buttons,
 * and fills the "MailMergeConfigs" value list through reloadMailMergeConfigs. Button presses reach
 * actionPerformed, which reads the selected name from the view document, looks up the matching
 * config and hands it to MailMerge.saveLetterData or shows it. The designer column appears only
 * when the ACL allows it.
 */
public class MailMerge_View extends BasicView implements ExtendedActionListener, MailMergeAcl {

    /**
     * Names of value lists this view has put into the application's collection manager.
     */
    private RegisteredSet collections;

    /**
     * Config name to config document; as a TreeMap it iterates in String order of the names, and a
     * repeated name keeps only the last document loaded.
     */
    private TreeMap mailMergeConfigs;

    /**
     * Back end that receives the selected config when CreateSource is pressed.
     */
    protected MailMerge mailMerge;

    public MailMerge_View(Document callingDocument, MailMerge mailMerge) {
        super(callingDocument.getApplication());
        this.mailMerge=mailMerge;
        setActionListener(this);
        getDocument(true);
        setComponentSpacing(2);
        setCaption(application.getCaption("MailMerge", "MailMerge"));
        Color shaded1 = application.getSystemProperty("Shaded1").colorValue();
        Color shaded2 = application.getSystemProperty("Shaded2").colorValue();
        // Controls both the designer header label and the EditConfig button in column 2.
        boolean showDesigner = application.getAcl().enabledOrNull(MAIL_MERGE_DESIGNER, true);
        int row = 0;

        // The title spans five columns and is not auto-translated because it already holds a
        // localized caption joined with the document's display name.
        ViewComponent component = createViewComponent((byte) 1, "Label_Title", 0, row, 5, 1);
        ((LabelComponent) component).setCaption(application.getCaption("MailMerge", "MailMerge for") + ": " + callingDocument.getDisplayName());
        ((LabelComponent) component).setFontSize(2);
        component.setBackgroundColor(shaded2);
        ((LocalizeableComponent) component).setAutoTranslate(false);
        // Skips a row after the title, leaving an empty line above the headers.
        row = row + 2;

        component = createViewComponent((byte) 1, "Label_Report", 0, row, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("MailMerge", "MailMerge"));
        component.setBackgroundColor(shaded1);
        ((LocalizeableComponent) component).setAutoTranslate(true);

        component = createViewComponent((byte) 1, "Label_MakeReport", 1, row, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("MailMerge", "CreateSource"));
        component.setBackgroundColor(shaded1);
        ((LocalizeableComponent) component).setAutoTranslate(true);

        if (showDesigner) {
            component = createViewComponent((byte) 1, "Label_ReportDesigner", 2, row, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("MailMerge", "MailMergeDesigner"));
            component.setBackgroundColor(shaded1);
            ((LocalizeableComponent) component).setAutoTranslate(true);
        }
        row++;

        // Overrides unregister so that each registered name is removed from the application's
        // collection manager.
        collections = new RegisteredSet() {

            public void unregister(Object object) {
                MailMerge_View.this.application.getCollectionManager().remove((String) object);
            }
        };
        // Must run after collections is created, because reloadMailMergeConfigs adds the list name
        // to it; returns the first config name or null.
        String firstConfig = reloadMailMergeConfigs();
        String defaultConfigCaption = application.getCaption("MailMerge", "Default");
        // Must match the name used in reloadMailMergeConfigs so the field shows that list.
        String collectionName = "MailMergeConfigs";
        component = createViewComponent((byte) 3, "MailMergeConfig", 0, row, 1, 1);
        ((FieldComponent) component).setCollection(collectionName);
        // Seeds the field with the localized Default caption; any exception from addValue is
        // swallowed so construction continues.
        try {
            this.document.addValue("MailMergeConfig", new Value(defaultConfigCaption), false);
        } catch (Exception e) {
        }
        // When at least one config exists, its first name replaces the Default caption as the
        // selection; with configs "Invoice" and "Reminder", "Invoice" is selected.
        if (firstConfig != null) {
            this.document.setValue("MailMergeConfig", firstConfig);
        }

        component = createViewComponent((byte) 2, "CreateSource", 1, row, 1, 1);
        ((ButtonComponent) component).setOnAction("actionEvent:CreateSource");
        ((LabelComponent) component).setImage("perform.gif");

        if (showDesigner) {
            component = createViewComponent((byte) 2, "EditConfig", 2, row, 1, 1);
            ((ButtonComponent) component).setOnAction("actionEvent:EditConfig");
            ((LabelComponent) component).setImage("properties.gif");
        }

        // Registers this instance under a fixed key so other code can reach the open view.
        application.putData("MailMergeConfigView", this);
    }

    public void actionPerformed(ActionEvent ae) throws Exception {
        // Prefix matching on the action command tells the two buttons apart.
        if (ae.getActionCommand().startsWith("CreateSource")) {
            String configName = null;
            if (!document.getValue("MailMergeConfig").isNull()) {
                configName = document.stringValue("MailMergeConfig");
            }
            Document oConfigDoc = null;
            // If no config document has the selected name, for example when the Default caption is
            // still selected, DataNotFoundException is swallowed and saveLetterData receives null.
            if (configName != null) {
                try {
                    oConfigDoc = application.getDocument(new DocumentLink("Settings", "MailMergeConfig", new Value(configName)));
                    oConfigDoc.checkStructure(true, false);
                } catch (DataNotFoundException e) {
                }
            }

            mailMerge.saveLetterData(oConfigDoc);
            // The dialog closes after handing off to the back end.
            exit();
        } else if (ae.getActionCommand().startsWith("EditConfig")) {
            String configName = null;
            if (!document.getValue("MailMergeConfig").isNull()) {
                configName = document.stringValue("MailMergeConfig");
            }
            Document oConfigDoc = null;
            // Unlike CreateSource, a missing or unselected config leads to a fresh MailMergeConfig
            // document in Settings being created and shown.
            try {
                if (configName != null) {
                    oConfigDoc = application.getDocument(new DocumentLink("Settings", "MailMergeConfig", new Value(configName)));
                }
            } catch (DataNotFoundException e) {
            }
            if (oConfigDoc == null) {
                oConfigDoc = application.createDocument("Settings", "MailMergeConfig");
            }
            application.show(oConfigDoc);
        }
    }

    /**
     * Rebuilds the map from scratch on each call from every MailMergeConfig document in the
     * Settings datastore, queried in ascending Name order.
     */
    private void loadMailMergeConfigs() {
        mailMergeConfigs = new TreeMap();
        Sorting sorting = new Sorting(application);
        sorting.sort("Name", true);
        Query query = new Query();
        query.setType("MailMergeConfig");
        query.setSorting(sorting);
        CollectionDocument result = application.getDatastore("Settings").query(query);
        for (int i = 0; i < result.getDocumentCount(); i++) {
            Document oMailMergeConfigDoc = result.getDocument(i);
            String name = oMailMergeConfigDoc.stringValue("Name");
            mailMergeConfigs.put(name, oMailMergeConfigDoc);
        }
    }

    /**
     * Puts a new value list under the fixed name on each call and fills it from the map, so the
     * list mirrors the configs as last loaded.
     */
    public String reloadMailMergeConfigs() {
        loadMailMergeConfigs();
        String firstConfig = null;
        ValueList collection = new ValueListImpl(application);
        String collectionName = "MailMergeConfigs";
        application.getCollectionManager().put(collectionName, collection);
        collections.add(collectionName);

        for (Iterator iterator = mailMergeConfigs.keySet().iterator(); iterator.hasNext();) {
            String entry = (String) iterator.next();
            Document oMailMergeConfigDoc = (Document) mailMergeConfigs.get(entry);
            collection.add(new Value(entry));
            // Only the first key is kept, which is the smallest name in String order; with "Brief"
            // and "anschreiben", "Brief" wins because uppercase letters sort before lowercase.
            if (firstConfig == null) {
                firstConfig = oMailMergeConfigDoc.stringValue("Name");
            }
        }
        return firstConfig;
    }

}
