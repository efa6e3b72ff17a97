/*
 * Handles actions on plan project views. They open a create-project dialog, compare this plan's
 * earned value with another plan of the same baseline, show a Gantt view, and run an earned value
 * chart either directly or through a chart dialog. Each chart run builds an "EarnedValue" document
 * with Inputdata links and a Start/End taken from the project's planning begin and end dates. The
 * chart-dialog callbacks share one parameter document, read from application data under
 * "CurrentChart_" plus the project Id. confirmChartPeriod writes the chosen period into it, and
 * performBackground saves it and queues a background chart action.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.ChartBackgroundAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.earnedValue.EarnedValueChart;
import de.norvovex.charts.earnedValue.ReportEarnedValueCompare;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.modules.projectBaseline.CreateProjectDialog;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectPlanning.GanttDialog;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * FrontendListener PlanProject.
 */
public class FrontendListener_PlanProject extends AbstractFrontendListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Any exception, including one thrown while building the dialog, is shown to the user through
     * application.show.
     */
    public void createProject (ActionEvent e, View view)
    {
        Application application = view.getApplication ();

        try
        {
            CreateProjectDialog dialog = new CreateProjectDialog(view.getDocument());
            application.show (dialog);
        }
        catch (Exception ex)
        {
            application.show (ex);
        }
    }

    /**
     * Builds a selection dialog with a fixed PlanProject, a ComparePlan chosen from a named
     * collection, a hidden Project and a Display mode. The collection holds the baseline source
     * project first, then every plan of the baseline's PlanProjects that the user can open, except
     * this plan.
     */
    public void performReportEarnedValueCompare (ActionEvent e, View view)
    {
        final Application application = view.getApplication ();
        final Document planProject = view.getDocument ();
        // Without a document, Baseline or BaselineSource, the method returns with no message.
        if (planProject == null || planProject.getValue ("Baseline").isNull () || planProject.getValue (
                "BaselineSource").isNull ()) return;
        final Document data = new Document (application);
        try
        {
            Document project = planProject.followLink ("BaselineSource", false);
            Document baseline = planProject.followLink ("Baseline", false);
            // This Id is compared below to keep the current plan out of the list.
            final String pplKey = planProject.stringValue ("Id");

            if (project != null && baseline != null)
            {
                // Each project gets its own collection name; for example, a Project value "P100"
                // gives "PlanProjects_P100".
                String collectionName = "PlanProjects_" + project.stringValue ("Project");
                ValueList allPlans = baseline.collectionValue ("PlanProjects");
                ValueList otherPlans = new ValueList (application);

                //Add the baseline source project at the first position
                otherPlans.add (new Value (project.createDocumentLink ()));

                //Suche andere plans
                for (int i = 0; i < allPlans.size (); i++)
                {
                    DocumentLink ppl = allPlans.get (i).documentLinkValue ();
                    // Access control stays on for this link so only plans the user may open
                    // get looked up.
                    ppl.setAccessControl (true);

                    Document otherPlanDoc = null;
                    try
                    {
                        // An AccessException leaves otherPlanDoc null, so the plan is skipped.
                        // Other exceptions reach the outer catch and abort the whole action with
                        // only a log entry.
                        otherPlanDoc = application.getDocument (ppl);
                    }
                    catch (AccessException ex)
                    {
                        // a plan the user may not open is left out
                    }
                    // The original Value from allPlans is added, not a new link.
                    if (otherPlanDoc != null && !otherPlanDoc.stringValue ("Id").equals (pplKey)) otherPlans.add (allPlans.get (i));
                }
                allPlans.sort (application);

                // register the selectable plans as a named collection
                application.getCollectionManager ().setCollection (collectionName, otherPlans);

                data.addValue ("PlanProject", new Value (planProject.createDocumentLink ()), false);
                data.setProperty ("PlanProject", "Enabled", new Value ("0"));
                data.addValue ("ComparePlan", new Value (Value.TYPE_DOCUMENT_LINK), false);
                data.setProperty ("ComparePlan", "Collection", new Value (collectionName));

                data.addValue ("Project", new Value (project.createDocumentLink ()), false);
                data.setProperty ("Project", "Visible", new Value ("0"));

                // pass the display mode list from dictionary
                data.addValue ("Display", new Value (Value.TYPE_STRING));
                data.setProperty ("Display", "Collection", new Value ("Chart_DisplayMode"));

                final String title = application.getCaption ("EarnedValue", "Earned value compare");

                // On "OK" the listener requires ComparePlan; if it is empty, a bubble message
                // appears and the dialog stays open. Otherwise it builds EarnedValue parameters
                // with two Inputdata links (this plan first, then the compare plan), the project's
                // planning period and the chosen Display, and runs ReportEarnedValueCompare. Any
                // other command closes the dialog.
                SimpleInputDialog dialog = new SimpleInputDialog (title, data, new ExtendedActionListener ()
                {
                    @Override
                    public void actionPerformed (ActionEvent e) throws Exception
                    {
                        View view = (View) e.getSource ();
                        Document data = view.getDocument ();
                        Application application = view.getApplication ();
                        if (e.getActionCommand ().equals ("OK"))
                        {
                            if (data.getValue ("ComparePlan").isNull ())
                            {
                                application.bubble (Phrase.mustNotBeEmpty (data.getCaption ("ComparePlan")));
                            }
                            else
                            {
                                Document document = view.getDocument ();

                                Document parameters = application.createDocument ("EarnedValue");

                                parameters.setValue ("ChartAction", "dummy");

                                Document project = document.followLink ("Project", false);
                                parameters.collectionValue ("Inputdata").add (document.getValue ("PlanProject"));
                                parameters.collectionValue ("Inputdata").add (document.getValue ("ComparePlan"));
                                parameters.setValue ("Start", new DateTime (project.dateValue ("ProjectBeginDatePlanning")));
                                parameters.setValue ("End", new DateTime (project.dateValue ("ProjectEndDatePlanning")));
                                parameters.setValue ("Display", data.getValue ("Display"));

                                ReportEarnedValueCompare chart = new ReportEarnedValueCompare (application);

                                ChartResult result = chart.execute (new DocumentBasedChartParameters (parameters), true);

                                // An invalid result shows its error message in the current view
                                // instead of opening a chart.
                                if (result.getValid ())
                                {
                                    application.showView (result.getView (), true);
                                }
                                else
                                {
                                    application.getCurrentView ().showMessage (result.getErrorMessage ().toString (application));
                                }
                            }
                        }
                        else
                        {
                            application.close (view);
                        }
                    }
                });

                dialog.setCaption (application.getCaption ("System", "Show selection"));
                application.show (dialog);
            }
        }
        catch (Exception ex)
        {
            // Every exception from the lookups and setup above is only logged, and the user sees
            // no dialog.
            application.log (ex);
        }
    }

    /**
     * Returns early when checkNotNew returns false. The Gantt configuration is read from the fixed
     * link Clients/ProjectPlanning/Chart, and a new empty set collects the entities the Gantt
     * dialog reports as changed.
     */
    public void executeGantt (ActionEvent actionEvent, View view) throws Exception
    {
        if (!checkNotNew (view))
            return;

        Document document = view.getDocument ();
        Application application = document.getApplication ();
        Projectile projectile = application.getComponentOfType (Projectile.class);
        Set<Entity> changedEntities = new HashSet<Entity> ();
        SimpleGanttConfiguration configuration = GanttDialog.createGanttConfig (new DocumentLink ("Clients", "ProjectPlanning",
                new Value ("Chart")), application);
        Project project = new ProjectDocument (document);
        View ganttView = new GanttDialog (projectile, null, project, configuration, changedEntities, null, true);
        application.showView (ganttView, true);
    }

    /**
     * The customization flag ShowChartDialogInProjects chooses between opening the chart dialog
     * and running the chart at once. It counts as false when the customization or the value is
     * missing.
     */
    public void executeEarnedValue (ActionEvent actionEvent, View view) throws Exception
    {
        if (!checkNotNew (view))
            return;
        Document document = view.getDocument ();
        Application application = document.getApplication ();

        // create input parameters
        Document parameters = application.createDocument ("EarnedValue");
        // The direct earned value run uses ChartAction "EVA", while the compare report above uses
        // "dummy".
        parameters.setValue ("ChartAction", "EVA");
        Document project = document;

        DocumentLink projectLink = document.createDocumentLink ();

        parameters.collectionValue ("Inputdata").add (new Value (projectLink));
        parameters.setValue ("Start", new DateTime (project.dateValue ("ProjectBeginDatePlanning")));
        parameters.setValue ("End", new DateTime (project.dateValue ("ProjectEndDatePlanning")));

        // Check whether the chart dialog should be shown instead of executing the chart directly
        boolean showChartDialog = false;
        Projectile projectile = application.getComponentOfType (Projectile.class);
        Document config = projectile.getCustomization ("Projectile");
        if (config != null && config.hasValue ("ShowChartDialogInProjects"))
        {
            showChartDialog = config.booleanValue ("ShowChartDialogInProjects");
        }

        if (showChartDialog)
        {
            // The prepared parameters are handed to the dialog together with this listener.
            ProjectUtils.showChartDialogue (view, parameters, "EarnedValue", this);
        }
        else
        {
            // execute chart
            EarnedValueChart chart = new EarnedValueChart (application);
            ChartResult result = chart.execute (new DocumentBasedChartParameters (parameters), true);

            if (result.getValid ())
            {
                application.showView (result.getView (), true);
            }
            else
            {
                application.getCurrentView ().showMessage (result.getErrorMessage ().toString (application));
            }
        }
    }

    /**
     * The work is left to ProjectUtils.performChartNow, which receives the dialog document.
     */
    public void performChartOK (ActionEvent e, View view) throws Exception
    {
        Document dialog = view.getDocument ();
        Application application = dialog.getApplication ();

        ProjectUtils.performChartNow (application, view, dialog);
    }

    /**
     * DateUtils.createPeriod turns the ChartPeriod name into start and end dates. These are
     * written to the dialog and, when the dialog has a Project, to the stored chart parameters. A
     * null period changes nothing, but the dialog is still redisplayed.
     */
    public void confirmChartPeriod (ActionEvent e, View view) throws Exception
    {
        Document dialog = view.getDocument ();
        Application application = dialog.getApplication ();

        // read the selected period
        String periodName = dialog.stringValue ("ChartPeriod");
        if (periodName != null)
        {
            TimePeriod period = DateUtils.createPeriod (periodName);

            // store begin/end date
            dialog.setValue ("Start", period.getStart ());
            dialog.setValue ("End", period.getEnd ());

            // store period also in current chart settings
            if (dialog.hasValue ("Project"))
            {
                Document project = dialog.followLink ("Project");
                // The stored parameters are found by project Id; when none are stored, only the
                // dialog receives the dates.
                Document parameters = (Document) application.getData ("CurrentChart_" + project.stringValue ("Id"));
                if (parameters != null)
                {
                    parameters.setValue ("Start", period.getStart ());
                    parameters.setValue ("End", period.getEnd ());
                }
            }
        }

        // show dialog again
        view.redisplay ();
    }

    /**
     * Does nothing, with no message, when the dialog has no Project or no parameters are stored
     * for it.
     */
    public void performBackground (ActionEvent e, View view) throws Exception
    {
        Document dialog = view.getDocument ();
        Application application = dialog.getApplication ();

        if (dialog.hasValue ("Project"))
        {
            Document project = dialog.followLink ("Project");
            Document parameters = (Document) application.getData ("CurrentChart_" + project.stringValue ("Id"));

            if (parameters != null)
            {
                try
                {
                    // store underlying parameter document currently kept by the application
                    parameters.save (true, false);

                    // add background chart action to the timed action manager
                    Server.getServer ().getTimedActionManager ().addTransientAction (new ChartBackgroundAction (parameters));
                    // The message appears only after both the save and the queuing succeed; a
                    // failure in either is only logged.
                    view.showMessage (application.getCaption ("System", "Your action will be performed in background"));
                }
                catch (Exception ex)
                {
                    application.log (ex);
                }
            }
        }
    }

}
