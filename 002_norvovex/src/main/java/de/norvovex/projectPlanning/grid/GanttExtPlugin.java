/*
 * Serves the backend of the gantt Ext plugin. register links the plugin key to this class. The
 * constructor builds one grid model from the linked document, or from the current document when
 * there is no link: a JobList when the type is "JobList" and a ProjectTable otherwise. The json,
 * commit and close callbacks each read the request's mode parameter and pass the work to that grid
 * model, which holds all state, including its zone caches. json and commit are synchronized on the
 * plugin, so their calls on the shared grid model run one at a time.
 */
package de.norvovex.projectPlanning.grid;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugin;
import com.cyteto.v20.ajax.extjs.plugin.ExtPlugins;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GanttExtPlugin extends ExtPlugin {

    /**
     * Grid model chosen once in the constructor and used by every callback; it is left unset when
     * the document cannot be loaded.
     */
    private GanttObject ganttObject;

    /**
     * Constructor
     */
    public GanttExtPlugin(Application application, Long jsonid, DocumentLink documentLink) {

        super(application, jsonid, documentLink);

        // Create GanttObject according to document type
        try {
            // With no link the plugin works on the application's current document; otherwise the
            // linked document is loaded, which may throw DataNotFoundException.
            Document document = null;
            if (documentLink == null) {
                document = application.getCurrentDocument();
            } else {
                document = application.load(documentLink);
            }
            // Only the exact type name JobList yields a JobList; every other type is treated as a
            // project table, which also receives the jsonid.
            if (document.getType().equals("JobList")) {
                ganttObject = new JobList(document);
            } else {
                ganttObject = new ProjectTable(document, jsonid);
            }
        } catch (DataNotFoundException ex) {
            // The failure is only logged; construction still completes and ganttObject keeps no
            // value.
            application.log(ex);
        }

    }

    /**
     * Register this plugin.
     */
    public static void register() {

        // Links the key gantt, the same name GanttObjectView passes to setExtPlugin, to this class
        // by its canonical name.
        ExtPlugins.registerBackend("gantt", GanttExtPlugin.class.getCanonicalName());

    }

    /**
     * Process a json callback from the frontend.
     *
     * Places all output via res.getWriter() using println() or using the
     * object
     * new JSONObject( ... ), which returns the object serialized as a string
     * using toString().
     */
    @Override
    public synchronized void json(String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime) {

        // start and end are used only by the zones mode; when either is missing, the grid's own
        // range replaces both.
        String mode = req.getParameter("mode");
        String start = req.getParameter("start");
        String end = req.getParameter("end");

        try {
            // Only the first line of the request body is read, so the frontend's payload must
            // arrive on one line; it is passed on as raw text.
            BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
            String data = reader.readLine();
            PrintWriter out = res.getWriter();
            // mode must be present; a missing mode throws here, the catch below only logs, and
            // nothing is written to the response.
            if (mode.equals("load")) {
                /**
                 * Adds the data initially.
                 */

                out.println(ganttObject.create(false));

            } else if (mode.equals("reload")) {

                // reload differs from load only in passing true for processCache.
                out.println(ganttObject.create(true));

            } else if (mode.equals("zones")) {
                /**
                 * Sends holiday and absence data.
                 */

                if (start == null || end == null) {
                    // Both bounds are replaced together, so a request that sends only one bound
                    // still gets the grid's full range.
                    start = ganttObject.getStart();
                    end = ganttObject.getEnd();
                }
                out.println(ganttObject.createZones(start, end));

            } else if (mode.equals("employees")) {

                // This mode and the following ones cast to ProjectTable, so they apply only when
                // the document is not a JobList; with a JobList the cast throws and the catch only
                // logs.
                out.println(((ProjectTable) ganttObject).fillEmployees(data));

            } else if (mode.equals("units")) {

                out.println(((ProjectTable) ganttObject).fillUnits(data));

            } else if (mode.equals("occupations")) {
                out.println(((ProjectTable) ganttObject).fillOccupations(data));

            } else if (mode.equals("priority")) {
                out.println(((ProjectTable) ganttObject).fillPriority());

            } else if (mode.equals("probability")) {
                out.println(((ProjectTable) ganttObject).fillProbability());

            } else if (mode.equals("milestoneCategory")) {
                out.println(((ProjectTable) ganttObject).fillMilestoneCategory());

            } else if (mode.equals("values")) {
                out.println(((ProjectTable) ganttObject).getValues(data));
            }

        } catch (Exception ex) {
            // Any parse, cast or I/O failure is logged, and the response keeps only what was
            // already written.
            BsmLogger.log(ex);
        }
    }

    /**
     * Process a commit callback from the frontend.
     */
    @Override
    public synchronized void commit(String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime) {

        // answer carries the user's reply for save and restore; it is ignored in those modes when
        // the grid is a JobList.
        String mode = req.getParameter("mode");
        String answer = req.getParameter("answer");

        try {
            // Get json data from gantt
            BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
            // The same one-line body convention as in json applies; the raw text goes straight to
            // the grid model.
            String data = reader.readLine();

            //Access response writer
            PrintWriter out = res.getWriter();

            //Save current data to cache
            if (mode.equals("cache")) {
                // cache and guistate print nothing to the response.
                ganttObject.cacheChange(data);

            // Save gui config to user preferences
            } else if (mode.equals("guistate")) {
                // Stores the raw text as the configuration user preference under the grid's
                // prefix; fillObjectZone later reads menu.hideAbsences from it.
                ganttObject.setConfig(data);

            } else if (mode.equals("save")) {
                // Save data in cache and application
                if (ganttObject instanceof ProjectTable) {
                    ((ProjectTable) ganttObject).setForceTimeCheck(answer);
                }

                // The force-time-check answer must be set before save runs; after saving, the data
                // is rebuilt with processCache false and sent back.
                ganttObject.save(data);
                out.println(ganttObject.create(false));

            } else if (mode.equals("restore")) {
                // Restore data from application database
                if (ganttObject instanceof ProjectTable) {
                    ((ProjectTable) ganttObject).restoreDeletedProjectTimings(answer);
                }
                // After restoring, the data is rebuilt with processCache true, as in the reload
                // mode of json.
                out.println(ganttObject.create(true));

            } else if (mode.equals("calculateForward")) {
                // Calculates project table timings forwards
                ((ProjectTable) ganttObject).calculateProjectTable(data, true);
                // Both calculate modes pass the one-line payload to calculateProjectTable, true
                // for forward and false for backward, then send back freshly built data.
                out.println(((ProjectTable) ganttObject).create(false));

            } else if (mode.equals("calculateBackward")) {
                // Calculates project table timings backwards
                ((ProjectTable) ganttObject).calculateProjectTable(data, false);
                out.println(((ProjectTable) ganttObject).create(false));

            } else if (mode.equals("chart")) {
                /**
                 * Called if a chart should be generated.
                 * Depending on the chart dialog setting in the customization
                 * either the old project chart dialog is opened or the chart
                 * is added to the gantt.
                 */
                boolean showChartDialog = false;

                Application application = getApplication();
                Projectile projectile = application.getComponentOfType(Projectile.class);
                Document config = projectile.getCustomization("Projectile");
                // The chart parameter must be numeric; a missing or non-numeric value throws here
                // before any chart work and is only logged.
                int chartID = Integer.parseInt(req.getParameter("chart"));

                // Without a Projectile customization the dialog stays off. When the job delta
                // setting is present, it overrides the projects setting for charts 13 and 24 only;
                // for example, projects true and job delta false give false for chart 13 but true
                // for chart 5.
                if (config != null) {
                    if (config.hasValue("ShowChartDialogInProjects")) {
                        showChartDialog = config.booleanValue("ShowChartDialogInProjects");
                    }
                    if (config.hasValue("ShowChartDialogInJobDelta") && (chartID == 13 || chartID == 24)) {
                        showChartDialog = config.booleanValue("ShowChartDialogInJobDelta");
                    }
                }

                // Open chart dialog
                if (showChartDialog) {
                    // Chart 23 always goes to performChart, even when the dialog setting is on.
                    if (chartID == 23) {
                        ganttObject.performChart(chartID);
                    } else {
                        ganttObject.showChartDialogue(application.getCurrentView(), chartID, application); // old dialogue
                    }
                } else {
                    ganttObject.performChart(chartID); // added to gantt
                }

            } else if (mode.equals("special")) {
                ((ProjectTable) ganttObject).performSpecial(req.getParameter("feature"));
                // The feature parameter goes to performSpecial, then the rebuilt data is sent
                // back.
                out.println(((ProjectTable) ganttObject).create(false));

            }

        } catch (Exception ex) {
            BsmLogger.log(ex);
        }
    }

    public GanttObject getGanttObject() {
        return ganttObject;
    }

    @Override
    public boolean close(String jsonid, HttpServletRequest req, HttpServletResponse res, GuiRuntime guiRuntime) {
        // The grid model decides whether closing is allowed; the base implementation always
        // returns true.
        boolean mayClose = ganttObject.close();

        PrintWriter out = null;
        JSONObject root = new JSONObject();

        try {
            out = res.getWriter();
            // The decision is written as a JSON object with one boolean field, close.
            root.put("close", mayClose);
        } catch (Exception ex) {
            BsmLogger.logger.fatal(ex.getMessage(), ex);
            out.println("[{ id: '" + jsonid + ".e" + "'; text: '" + ex.getMessage() + "' }]");

        }

        if (root != null) {
            out.println(root);
        }

        out.close();

        // The same flag is also returned to the caller besides being written to the response.
        return mayClose;
    }

}
