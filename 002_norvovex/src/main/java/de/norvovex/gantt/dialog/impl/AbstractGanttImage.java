/*
 * Renders a Gantt chart for a dialog model into a temporary JPEG file and keeps the chart and
 * image map of the last drawing. drawGantt creates the chart through the overridable
 * createGanttChart, configures it from the model and translator, lets the subclass add rows, draws
 * the model's period and size into a fresh ImageMap and saves the image. The file is created
 * lazily by getFile; every drawGantt after the first deletes the previous file and creates a new
 * one, so the File returned by getFile changes after a redraw. getImageMap and getGanttChart
 * return null until drawGantt has run.
 */
package de.norvovex.gantt.dialog.impl;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.BaseIOException;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.ImageMap;

import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.dialog.GanttImage;
import de.norvovex.projectile.Projectile;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Encapsulates a Gantt chart (bar chart) image. Abstracts from the specific
 * purpose of the image (aggregated Gantt, employee Gantt)
 */
public abstract class AbstractGanttImage implements GanttImage {
    
    /**
     * log4j logger named "bsm", available to subclasses.
     */
    protected final static Logger logger = Logger.getLogger ("bsm");
    
    
    /**
     * Created lazily by getFile and replaced on each drawGantt after the first.
     */
    private File imageFile;
    private Translator translator;
    protected GanttDialogModel model;
    private ImageMap imageMap;
    private GanttChart ganttChart;
    private LocalTime localTime;
    protected Projectile projectile;
    
    /**
     * True until the first drawGantt, which keeps any file already handed out by getFile instead
     * of replacing it.
     */
    private boolean firstDraw = true;


    /**
     * Constructor
     */
    public AbstractGanttImage (
        Projectile projectile,
        Translator translator,
        GanttDialogModel model,
        LocalTime localTime
    ) throws BaseIOException {

        this.translator = translator;
        this.model = model;
        this.localTime = localTime;
        this.projectile = projectile;
    }


    /**
     * Prefix for File.createTempFile, which throws IllegalArgumentException if it is shorter than
     * three characters.
     */
    protected abstract String getFileNamePrefix ();


    @Override
    public File getFile () {
        if (imageFile == null) {
            try {
                // The file goes into the directory resolved by Fullname.fullname("tmp"); an
                // IOException is rethrown unchecked because getFile declares no exceptions.
                imageFile = File.createTempFile (
                    getFileNamePrefix (),
                    ".jpg",
                    new File (Fullname.fullname ("tmp"))
                );

                // Leftover images are removed when the JVM exits.
                imageFile.deleteOnExit ();
            }
            catch (IOException ex) {
                throw new RuntimeException (ex);
            }
        }

        return imageFile;
    }


    @Override
    public void drawGantt () throws BaseIOException {
        if (firstDraw) {
            // for first call we assume the so far prepared (new File in getFile)
            // imageFile is a usable one
            firstDraw = false;
        }
        else {
            // discard the previous image file
            if (imageFile != null) {
                try {
                    // A failed delete is ignored; the field is cleared anyway and a new file is
                    // created below.
                    imageFile.delete ();
                }
                catch (Exception ignore) {

                }
            }

            imageFile = null;
        }

        // Makes sure imageFile is set before saveJpg writes to it.
        getFile ();

        ganttChart = createGanttChart ();
        
        ganttChart.setConfiguration (
            model
        );

        ganttChart.setTranslator (
            translator
        );

        ganttChart.setShowInteractiveHandles (
            model.getShowInteractiveHandles ()
        );

        // The subclass fills the freshly created chart with rows before it is drawn.
        addRows ();

        // A new map per drawing, so clickable regions of the previous image do not remain.
        imageMap = new ImageMap ();
        
        Image image = ganttChart.draw (
            projectile,
            model.getStart (),
            model.getEnd (),
            model.getWidth (),
            model.getLineHeight (),
            model.getChartColumns (),
            imageMap,
            localTime
        );

        // save as opaque JPEG image
        try {
            GraphicsUtils.saveJpg (
                image,
                imageFile.getAbsolutePath ()
            );
        }
        catch (IOException ex) {
            // IOException is wrapped so callers only handle BaseIOException.
            throw new BaseIOException (ex);
        }

    }


    /**
     * Overwrite to create a special GanttChart instance,
     * containing drawing code not contained in GanttChart
     */
    protected GanttChart createGanttChart () {
        return GanttHelper.createGanttChart ();
    }


    protected abstract void addRows ();


    @Override
    public ImageMap getImageMap () {
        return imageMap;
    }


    @Override
    public GanttChart getGanttChart () {
        return ganttChart;
    }

}
