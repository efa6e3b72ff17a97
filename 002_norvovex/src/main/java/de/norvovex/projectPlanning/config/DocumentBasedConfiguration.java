/*
 * Exposes project-planning view, Gantt and strategy settings that are stored in a single
 * configuration document, and builds and upgrades such documents. setDocument stores the document
 * and at once rebuilds the ordered column list from its numbered Column<i>_ fields. It also caches
 * the application's default settings object, which the strategy getters forward to. Most other
 * getters and setters read or write one named value in the document, so setDocument must run
 * first. createConfigurationDocument and addField write the fields and per-column groups that
 * fetch reads back, and autoUpdate aligns stored documents whose Version is below the current
 * column version with a fresh template and saves them.
 */
package de.norvovex.projectPlanning.config;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectPlanning.FieldColumn;
import de.norvovex.projectPlanning.PlanViewColumn;
import de.norvovex.projectPlanning.TimingColorMode;
import de.norvovex.projectPlanning.TimingEditMode;
import de.norvovex.projectPlanning.column.PlanningColumn;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectPlanning.column.PlanningColumnsImpl;
import de.norvovex.projectile.ProjectileImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements both the Gantt configuration and the planning strategy interfaces: view and Gantt
 * values live in the document, while strategy values come from projectileDefault.
 */
public class DocumentBasedConfiguration extends SimpleConfiguration implements GanttConfiguration, ProjectPlanningStrategy, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Backing document; every document-based getter and setter looks up its value here by field
     * name, so it must be set through setDocument before use.
     */
    private Document document;
    /**
     * Default settings object obtained in fetch; the strategy methods below forward to it, and it
     * stays null until setDocument has run.
     */
    private ProjectileDefault projectileDefault;

    public DocumentBasedConfiguration() {
    }
    public DocumentBasedConfiguration(ProjectPlanningStrategy projectPlanningStrategy) {
        super(projectPlanningStrategy);
    }
    
    public Document getDocument() {
        return document;
    }
    
    /**
     * Requires a non-null document attached to an application, because fetch reads the application
     * from it; replacing the document rebuilds the column list at once.
     */
    public void setDocument(Document document) {
        this.document = document;
        fetch();
    }
    
    /**
     * Scans the Column<i>_ field groups, turns each named group into a column object and hands the
     * columns to setColumns ordered by their Sort text.
     */
    private void fetch() {
        Application application = document.getApplication();
        PlanningColumns planningColumns = application.getComponentOfType(PlanningColumns.class);
        projectileDefault = ProjectileImpl.getInstance(application).getDefault();
        // Keyed by sort text plus insertion count, so iteration yields columns in sort order and,
        // within equal sort text, in the order they were read.
        SortedMap<Comparable, PlanViewColumn> columnsSorted = new TreeMap<Comparable, PlanViewColumn>();
        // Probes every index from 0 to 999 even across gaps, and only past 999 does it go on while
        // consecutive indices exist; e.g. with columns 0, 5 and 1000 present all three are read,
        // but a column at 1002 after a gap at 1001 is not.
        for (int columnIndex = 0; document.hasValue("Column"+columnIndex+"_Name") || columnIndex<1000; columnIndex++) {
            // A missing index and a present but null Name value both mark an unused slot that is
            // skipped.
            if (document.hasValue("Column"+columnIndex+"_Name") && !document.get("Column"+columnIndex+"_Name").isNull()) {
                PlanViewColumn column = null;
                String pre = "Column"+columnIndex+"_";
                String name = document.stringValue(pre+"Name");
                String sort = document.stringValue(pre+"Sort");
                boolean visible = document.booleanValue(pre+"Visible");
                boolean readOnly = document.booleanValue(pre+"ReadOnly");
                int size = document.intValue(pre+"Size");
                // Known names map to dedicated column classes; the Delete and Split buttons and
                // the Number column are built through ConfigurationUtils helpers instead.
                if (name.equals("EntityTypeIcon")) {
                    column = new EntityTypeColumnImpl();
                } else if (name.equals("DeleteButton")) {
                    column = ConfigurationUtils.createButtonColumn("Delete", "remove_b1_lightgray_22.gif");
                } else if (name.equals("SplitButton")) {
                    column = ConfigurationUtils.createButtonColumn("SplitJob", "documents_b1_lightgray_22.gif");
                } else if (name.equals("FixedField")) {
                    column = new FixedColumn();
                } else if (name.equals("NumberField")) {
                    column = ConfigurationUtils.createFieldColumn("Number", 10);
                } else if (name.equals("DescriptionField")) {
                    column = new DescriptionColumn();
                } else if (name.equals("EstimatedTimeField")) {
                    column = new EstimatedTimeColumn();
                } else if (name.equals("CalculatedTimeField")) {
                    column = new CalculatedTimeColumn();
                } else if (name.equals("BudgetTimeField")) {
                    column = new BudgetTimeColumn();
                } else if (name.equals("BeginDatePlanningField")) {
                    column = new BeginDatePlanningColumn();
                } else if (name.equals("EndDatePlanningField")) {
                    column = new EndDatePlanningColumn();
                } else if (name.equals("ProjectField")) {
                    column = new ProjectColumn();
                } else if (name.equals("EmployeeField")) {
                    column = new EmployeeColumn();
                } else if (name.equals("OccupationField")) {
                    column = new OccupationColumn();
                } else if (name.equals("PhaseField")) {
                    column = new PhaseColumn();
                } else if (name.equals("PriorityField")) {
                    column = new PriorityColumn();
                } else if (name.equals("ExternalField")) {
                    column = new ExternalColumn();
                } else if (name.equals("AutoReleaseForTTField")) {
                    column = new AutoReleaseForTTColumn();
                } else if (name.equals("ResourceField")) {
                    column = new ResourceColumn();
                } else if (name.equals("ProbabilityField")) {
                    column = new ProbabilityColumn();
                } else if (name.equals("ProgressCalculationField")) {
                    column = new ProgressCalculationColumn();
                } else if (name.equals("CustomerApprovedField")) {
                    column = new CustomerApprovedColumn();
                } else if (name.equals("ProfitabilityField")) {
                    column = new ProfitabilityColumn();
                } else if (name.equals("ExternalPriceField")) {
                    column = new ExternalPriceColumn();
                } else if (name.equals("ExternalPrice2Field")) {
                    column = new ExternalPrice2Column();
                } else if (name.equals("InternalPriceField")) {
                    column = new InternalPriceColumn();
                } else if (name.equals("ExternalDayRateField")) {
                    column = new ExternalDayRateColumn();
                } else if (name.equals("ExternalDayRateTypeField")) {
                    column = new ExternalDayRateTypeColumn();
                } else if (name.equals("TypeField")) {
                    column = new TypeColumn();
                } else if (name.equals("JobModulesField")) {
                    column = new JobModulesColumn();
                } else if (name.equals("InternalNoteField")) {
                    column = new InternalNoteColumn();
                } else if (name.equals("MilestoneCategoryField")) {
                    column = new MilestoneCategoryColumn();
                } else if (name.equals("UnitField")) {
                    column = new UnitColumn();
                } else if (name.equals("DescriptionInternalField")) {
                    column = new DescriptionInternalColumn();
                } else if (name.equals("OccupationPriceField")) {
                    column = new OccupationPriceColumn();
                } else if (name.equals("TargetTimeField")) {
                    column = new TargetTimeColumn();
                } else if (name.equals("HourlyPriceBonusField")) {
                    column = new HourlyPriceBonusColumn();
                } else if (name.equals("ValidExternalPriceField")) {
                    column = new ValidExternalPriceColumn();
                } else if (name.equals("HasProjectPlanningsField")) {
                    column = new HasProjectPlannings();
                } else if (name.equals("OccupationSkillLevelsField")) {
                    column = new OccupationSkillLevelsColumn();
                } else {
                    // This wild hack searches columns in the normal column set
                    // that can be visible in the project planning gantt chart
                    // as well. 
                    String shortName = name;
                    // Drops the Field ending before lookup, undoing the Field that
                    // createConfigurationDocument appends to each planning column's field name;
                    // names without that ending are looked up unchanged.
                    if (shortName.endsWith("Field")) {
                        shortName = StringUtils.before(shortName, "Field");
                    }
                    PlanningColumn planningColumn = planningColumns.get(shortName);
                    // A name that is neither built in nor known to PlanningColumns leaves column
                    // null, and the slot is dropped.
                    if (planningColumn!=null) {
                        column = planningColumn;
                    }
                }
                if (column!=null) {
                    // Visibility applies to every column, while the read-only flag and the width
                    // in text columns apply only to field columns.
                    column.setVisible(visible);
                    if (column instanceof FieldColumn) {
                        ((FieldColumn) column).setReadOnly(readOnly);
                        ((FieldColumn) column).setTextColumns(size);
                    }
                    // Using the current map size as the second key part keeps equal sort texts
                    // apart; e.g. two columns both sorted B get (B,0) and (B,1) instead of the
                    // second replacing the first.
                    Comparable sortKey = new SimpleCompoundComparable(sort, new Integer(columnsSorted.size()));
                    columnsSorted.put(sortKey, column);
                }
                // The list is rebuilt and passed to setColumns after each named slot, so the last
                // call carries all columns in sorted order; if no slot holds a name, setColumns is
                // not called and any earlier columns stay.
                List<PlanViewColumn> columns = new ArrayList<PlanViewColumn>();
                columns.addAll(columnsSorted.values());
                setColumns(columns);
            }
        }
    }
    
    /**
     * Builds an unsaved settings document with default values and one field group per column,
     * bound to the Settings datastore; if DocumentHelper reports a duplicate value, the exception
     * is logged and null is returned.
     */
    public static Document createConfigurationDocument(Application application) {

        Document document = null;
        PlanningColumns planningColumns = application.getComponentOfType(PlanningColumns.class);
        DocumentTemplate projectTemplate = application.getTemplate("Project");
        DocumentTemplate jobTemplate = application.getTemplate("Job");
        
        try {
            DocumentHelper dh = new DocumentHelper();
            // Header line sets the document type, the access rights, the default view class and
            // the four tabs that the fields below are assigned to.
            dh.put("DocumentType=ProjectPlanningConfiguration UseAccessRights=1 CreateAccessRights=5000 DefaultView=rav:de.norvovex.projectPlanning.config.DocumentBasedConfiguration Tabs=View,Columns,Strategy,Gantt");

            dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue="+application.getCaption("System", "new")+" Tab=View");
            dh.put("FieldName=ViewMode CaptionsCategory=Value.ProjectPlanningViewMode Type=INTEGER Collection=ProjectPlanningViewModes FieldValue=0 Tab=View");
            // The default 14 here matches the fallback in getDateRange.
            dh.put("FieldName=DateRange CaptionsCategory=DateRanges Type=INTEGER Collection=DateRanges FieldValue=14 Tab=View");
            dh.put("FieldName=JobMode Type=BOOLEAN FieldValue=0 Tab=View");
            dh.put("FieldName=DurationFormat CaptionsCategory=Value.DurationFormat Collection=DurationFormats Type=INTEGER FieldValue=0 Tab=View");
            dh.put("FieldName=ProjectOrder Collection=ProjectOrder Type=STRING FieldValue=EndStart Tab=View");
            dh.put("FieldName=DetailLevel CaptionsCategory=DateIntervals Collection=DateDetailLevels Type=INTEGER FieldValue=3 Tab=View");
            dh.put("FieldName=NewEntityRows Type=INTEGER FieldValue=10 Tab=View");
            // The defaults CHECKBOXES here and NONE below match the fallbacks of getTimingEditMode
            // and getTimingColorMode.
            dh.put("FieldName=TimingEditMode Type=STRING Collection=TimingEditModes FieldValue=CHECKBOXES AutoTranslate=1 Tab=View");
            dh.put("FieldName=TimingColorMode Type=STRING Collection=TimingColorModes FieldValue=NONE AutoTranslate=1 Tab=View");
            dh.put("FieldName=SortDescriptive Type=BOOLEAN FieldValue=0 AutoTranslate=1 Tab=View");
            
            // Built-in columns get consecutive indices from 0 and sort letters from A, advancing
            // together.
            int i = 0;
            char c = 'A';
            
            addField(dh, "EntityTypeIcon", i++, ""+c++);
            addField(dh, "FixedField", i++, ""+c++);
            addField(dh, "NumberField", i++, ""+c++);
            addField(dh, "DescriptionField", i++, ""+c++);
            addField(dh, "EstimatedTimeField", i++, ""+c++);
            addField(dh, "BeginDatePlanningField", i++, ""+c++);
            addField(dh, "EndDatePlanningField", i++, ""+c++);
            addField(dh, "ProjectField", i++, ""+c++);
            addField(dh, "EmployeeField", i++, ""+c++);
            addField(dh, "OccupationField", i++, ""+c++);
            // Optional columns whose field is missing from the Job or Project template still use
            // up their index and letter, so later columns keep fixed slots; e.g. without Phase,
            // index 10 and K stay unused and PriorityField is still index 11 with sort L.
            if (jobTemplate.hasValue("Phase")) {
                addField(dh, "PhaseField", i++, ""+c++);
            } else {
                i++; c++;
            }
            addField(dh, "PriorityField", i++, ""+c++);
            addField(dh, "ExternalField", i++, ""+c++);
            addField(dh, "AutoReleaseForTTField", i++, ""+c++);
            if (jobTemplate.hasValue("ResourceItem")) {
                addField(dh, "ResourceField", i++, ""+c++);
            } else {
                i++; c++;
            }
            addField(dh, "ProbabilityField", i++, ""+c++);
            if (jobTemplate.hasValue("ProgressCalculation")) {
                addField(dh, "ProgressCalculationField", i++, ""+c++);
            } else {
                i++; c++;
            }
            if (jobTemplate.hasValue("CustomerApproved")) {
                addField(dh, "CustomerApprovedField", i++, ""+c++);
            } else {
                i++; c++;
            }
            addField(dh, "ProfitabilityField", i++, ""+c++);
            if (jobTemplate.hasValue("ExternalPrice")) {
                addField(dh, "ExternalPriceField", i++, ""+c++);
            } else {
                i++; c++;
            }
            if (projectTemplate.hasValue("Type")) {
                addField(dh, "TypeField", i++, ""+c++);
            } else {
                i++; c++;
            }
            
            // Additional planning columns use the index and sort text each column provides itself,
            // and their names get a Field ending that fetch strips again for lookup.
            Iterator columnIterator = planningColumns.getColumns().iterator();
            while (columnIterator.hasNext()) {
                PlanningColumn planningColumn = (PlanningColumn) columnIterator.next();
                addField(dh, planningColumn.getField()+"Field", planningColumn.getIndex(), planningColumn.getSort());
            }

            dh.put("FieldName=ShowMilestones Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowProjects Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowProcesses Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowJobs Type=BOOLEAN FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowPlanned Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowTracked Type=BOOLEAN FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowDates Type=BOOLEAN FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowEmployees Type=BOOLEAN FieldValue=0 Tab=Gantt");
            dh.put("FieldName=ShowLinks Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowStates Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowAbsences Type=BOOLEAN FieldValue=1 Tab=Gantt");
            dh.put("FieldName=ShowCriticalPath Type=BOOLEAN FieldValue=0 Tab=Gantt");
            dh.put("FieldName=Width Type=BOOLEAN FieldValue=800 Tab=Gantt");
            dh.put("FieldName=LineHeight Type=BOOLEAN FieldValue=12 Tab=Gantt");
            
            // Only here is the document created from the collected field descriptions and attached
            // to the Settings datastore; nothing is saved.
            document = dh.getDocument(application);
            document.setDatastore(application.getDatastore("Settings"));
            
        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
        return document;
    }
    
    /**
     * Writes the six fields of one column group: a hidden Has flag, the fixed Name, and the
     * editable Sort, Visible, ReadOnly and Size; the Column<index>_ prefix must match the one
     * fetch reads. Visible and ReadOnly default to 0, so new columns start hidden and editable.
     */
    private static void addField(DocumentHelper dh, String field, int index, String sort ) {
        dh.put("FieldName=Has"+index+" Enabled=0 Visible=0 Type=BOOLEAN FieldValue=1");
        dh.put("FieldName=Column"+index+"_Name Enabled=0 Type=STRING "
                        +"Collection=ProjectPlanningColumns FieldValue="+field+" "
                        +"Tab=Columns CaptionsCategory=ProjectPlanning");
        dh.put("FieldName=Column"+index+"_Sort Size=10 Type=STRING" 
                        +" FieldValue="+sort+" Tab=Columns CaptionsCategory=ProjectPlanning");
        dh.put("FieldName=Column"+index+"_Visible Type=BOOLEAN"
                +" FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
        dh.put("FieldName=Column"+index+"_ReadOnly Type=BOOLEAN"
                +" FieldValue=0 Tab=Columns CaptionsCategory=ProjectPlanning");
        dh.put("FieldName=Column"+index+"_Size Size=5 Type=INTEGER"
                +" Tab=Columns CaptionsCategory=ProjectPlanning");
    }

    @Override
    public byte getDetailLevel() {
        // Stored as int and narrowed to byte, so values outside -128..127 wrap; e.g. 300 becomes
        // 44. The same holds for the other byte getters.
        return (byte) document.intValue("DetailLevel");
    }

    @Override
    public void setDetailLevel(byte detailLevel) {
        document.setValue("DetailLevel", detailLevel);
    }

    @Override
    public String getOrder() {
        // Reads the ProjectOrder field, whose default in new documents is EndStart.
        return document.stringValue("ProjectOrder");
    }

    @Override
    public void setOrder(String order) {
        document.setValue("ProjectOrder", order);
    }

    @Override
    public int getNewEntityRowsCount() {
        // New documents start with 10 entity rows.
        return document.intValue("NewEntityRows");
    }

    @Override
    public void setNewEntityRows(int newEntityRows) {
        document.setValue("NewEntityRows", newEntityRows);
    }

    @Override
    public byte getDurationFormat() {
        return (byte) document.intValue("DurationFormat");
    }

    @Override
    public void setDurationFormat(byte durationFormat) {
        document.setValue("DurationFormat", durationFormat);
    }

    @Override
    public byte getViewMode() {
        return (byte) document.intValue("ViewMode");
    }

    @Override
    public void setViewMode(byte viewMode) {
        document.setValue("ViewMode", viewMode);
    }

    @Override
    public byte getDateRange() {
        // Falls back to 14, the default written by createConfigurationDocument, when the document
        // holds no DateRange value.
        if (J.notNull(document.getValue("DateRange"))) {
            return (byte) document.intValue("DateRange");
        } else {
            return 14;
        }
    }

    @Override
    public void setDateRange(byte dateRange) {
        document.setValue("DateRange", dateRange);
    }

    @Override
    public boolean getJobMode() {
        return document.booleanValue("JobMode");
    }

    @Override
    public void setJobMode(boolean jobMode) {
        document.setValue("JobMode", jobMode);
    }
    
    /**
     * Builds one template and applies it to each document of the collection in index order, so all
     * of them share that template.
     */
    public static void autoUpdate(CollectionDocument documents) {
        Application application = documents.getApplication();
        DocumentTemplate template = new DocumentBasedTemplate(ConfigurationUtils.createConfigurationDocument(application), "Dummy", false);
        for (int i=0; i<documents.getDocumentCount(); i++) {
            Document document = documents.getDocument(i);
            autoUpdate(document, template);
        }    
    }
    
    /**
     * Same upgrade for a single document; here a template is built again on every call.
     */
    public static void autoUpdate(Document document) {
        Application application = document.getApplication();
        DocumentTemplate template = new DocumentBasedTemplate(ConfigurationUtils.createConfigurationDocument(application), "Dummy", false);
        autoUpdate(document, template);
    }
    
    /**
     * Upgrades the document only when its Version property is below
     * PlanningColumnsImpl.getVersion(); a missing Version counts as 0.
     */
    private static void autoUpdate(Document document, DocumentTemplate template) {

        int documentVersion = 0;
        if (document.getProperty("Version")!=null) {
            documentVersion = document.getProperty("Version").intValue();
        }
        if (documentVersion < PlanningColumnsImpl.getVersion()) {
            // The template is attached only for checkStructure and detached right after; the
            // document-level properties are then replaced by a copy of the template's properties.
            document.setTemplate(template);
            document.checkStructure(true, true);
            document.setTemplate(null);
            document.setProperties(new HashMap(template.getProperties()));
            // For each field that the template also defines, every property of the template field
            // is copied onto it; fields the template does not know keep their own properties.
            for (int i=0; i<document.size(); i++) {
                String name = document.getName(i);
                DocumentField field = template.getField(name);
                if (field!=null) {
                    Map properties = field.getPropertiesMap();
                    Iterator propertyIterator = properties.keySet().iterator();
                    while (propertyIterator.hasNext()) {
                        String property = (String) propertyIterator.next();
                        document.setProperty(i, property, (Value) properties.get(property));
                    }
                    // Column names are reset to the template defaults, since the name ties an
                    // index to a column kind; Sort, Visible, ReadOnly and Size values keep what
                    // the user set.
                    if (name.endsWith("_Name")) {
                        document.setValue(i, field.getDefaultValue());
                    }
                }
            }
            // Version is stamped before saving, so if save fails the exception is logged and the
            // document in memory already carries the new version.
            try {
                document.setProperty("Version", new Value(PlanningColumnsImpl.getVersion()));
                document.save(true);
            } catch (BsmException ex) {
                document.getApplication().log(ex);
            }
        }
    }

    @Override
    public boolean getShowMilestones() {
        // Each Gantt flag maps one-to-one to a BOOLEAN field on the Gantt tab; new documents show
        // milestones, projects, processes, planned time, links, states and absences, and hide
        // jobs, tracked time, dates, employees and the critical path.
        return document.booleanValue("ShowMilestones");
    }

    @Override
    public void setShowMilestones(boolean showMilestones) {
        document.setValue("ShowMilestones", showMilestones);
    }

    @Override
    public boolean getShowProjects() {
        return document.booleanValue("ShowProjects");
    }

    @Override
    public void setShowProjects(boolean showProjects) {
        document.setValue("ShowProjects", showProjects);
    }

    @Override
    public boolean getShowProcesses() {
        return document.booleanValue("ShowProcesses");
    }

    @Override
    public void setShowProcesses(boolean showProcesses) {
        document.setValue("ShowProcesses", showProcesses);
    }

    @Override
    public boolean getShowJobs() {
        return document.booleanValue("ShowJobs");
    }

    @Override
    public void setShowJobs(boolean showJobs) {
        document.setValue("ShowJobs", showJobs);
    }

    @Override
    public boolean getShowPlanned() {
        return document.booleanValue("ShowPlanned");
    }

    @Override
    public void setShowPlanned(boolean showPlanned) {
        document.setValue("ShowPlanned", showPlanned);
    }

    @Override
    public boolean getShowTracked() {
        return document.booleanValue("ShowTracked");
    }

    @Override
    public void setShowTracked(boolean showTracked) {
        document.setValue("ShowTracked", showTracked);
    }

    @Override
    public boolean getShowDates() {
        return document.booleanValue("ShowDates");
    }

    @Override
    public void setShowDates(boolean showDates) {
        document.setValue("ShowDates", showDates);
    }

    @Override
    public boolean getShowEmployees() {
        return document.booleanValue("ShowEmployees");
    }

    @Override
    public void setShowEmployees(boolean showEmployees) {
        document.setValue("ShowEmployees", showEmployees);
    }

    @Override
    public boolean getShowLinks() {
        return document.booleanValue("ShowLinks");
    }

    @Override
    public void setShowLinks(boolean showLinks) {
        document.setValue("ShowLinks", showLinks);
    }

    @Override
    public boolean getShowStates() {
        return document.booleanValue("ShowStates");
    }

    @Override
    public void setShowStates(boolean showStates) {
        document.setValue("ShowStates", showStates);
    }

    @Override
    public boolean getShowAbsences() {
        return document.booleanValue("ShowAbsences");
    }

    @Override
    public void setShowAbsences(boolean showAbsences) {
        document.setValue("ShowAbsences", showAbsences);
    }

    @Override
    public boolean getShowCriticalPath() {
        return document.booleanValue("ShowCriticalPath");
    }

    @Override
    public void setShowCriticalPath(boolean showCriticalPath) {
        document.setValue("ShowCriticalPath", showCriticalPath);
    }

    @Override
    public void clearPriorityModes() {
        // The strategy methods from here on forward to projectileDefault, not to the document, so
        // they need setDocument to have run first and their changes are not stored in this
        // configuration document.
        projectileDefault.clearPriorityModes();
    }

    @Override
    public Collection<PriorityMode> getPriorityModes() {
        return projectileDefault.getPriorityModes();
    }

    @Override
    public void addPriorityMode(PriorityMode priorityMode) {
        projectileDefault.addPriorityMode(priorityMode);
    }

    @Override
    public ConsumptionMode getConsumptionMode() {
        return projectileDefault.getConsumptionMode();
    }

    @Override
    public int getMaxJobsPerDay() {
        return projectileDefault.getMaxJobsPerDay();
    }

    @Override
    public double getMinHoursPerJob() {
        return projectileDefault.getMinHoursPerJob();
    }

    @Override
    public double getCooperativeDecreaseFactor() {
        return projectileDefault.getCooperativeDecreaseFactor();
    }

    @Override
    public void setApplyEmployeeRestrictions(boolean applyEmployeeRestrictions) {
        // Writes through to the default object rather than the document.
        projectileDefault.setApplyEmployeeRestrictions(applyEmployeeRestrictions);
    }

    @Override
    public boolean getApplyEmployeeRestrictions() {
        return projectileDefault.getApplyEmployeeRestrictions();
    }

    @Override
    public TimingEditMode getTimingEditMode() {
        try {
            // A stored name that forName cannot resolve yields CHECKBOXES, the default written
            // into new documents.
            return TimingEditMode.forName(document.stringValue("TimingEditMode"));
        } catch (ClassNotFoundException ex) {
            return TimingEditMode.CHECKBOXES;
        }
    }

    @Override
    public void setTimingEditMode(TimingEditMode timingEditMode) {
        // Stored as toString() text, which getTimingEditMode parses back with forName.
        document.setValue("TimingEditMode", timingEditMode.toString());
    }

    @Override
    public TimingColorMode getTimingColorMode() {
        try {
            // A stored name that forName cannot resolve yields NONE, the default written into new
            // documents.
            return TimingColorMode.forName(document.stringValue("TimingColorMode"));
        } catch (ClassNotFoundException ex) {
            return TimingColorMode.NONE;
        }
    }

    @Override
    public void setTimingColorMode(TimingColorMode timingColorMode) {
        // Stored as toString() text, which getTimingColorMode parses back with forName.
        document.setValue("TimingColorMode", timingColorMode.toString());
    }

    @Override
    public boolean getSortDescriptive() {
        return document.booleanValue("SortDescriptive");
    }

    @Override
    public void setSortDescriptive(boolean sortDescriptive) {
        document.setValue("SortDescriptive", sortDescriptive);
    }

    @Override
    public boolean getConsiderTrackedTime() {
        // Tracked-time handling is read from the default object, not from the document.
        return projectileDefault.getConsiderTrackedTime();
    }

    @Override
    public boolean getClosedJobsAsTracked() {
        return projectileDefault.getClosedJobsAsTracked();
    }

    @Override
    public int getLineHeight() {
        return document.intValue("LineHeight");
    }

    @Override
    public void setLineHeight(int lineHeight) {
        document.setValue("LineHeight", lineHeight);
    }

    @Override
    public int getWidth() {
        return document.intValue("Width");
    }

    @Override
    public void setWidth(int width) {
        document.setValue("Width", width);
    }

    @Override
    public boolean getNoPlanningInThePast() {
        // The rules for planning in the past also come from the default object.
        return projectileDefault.getNoPlanningInThePast();
    }

    @Override
    public boolean getFixJobStartsInThePast() {
        return projectileDefault.getFixJobStartsInThePast();
    }
}
