/*
 * Renders a Gantt chart into an image file and exposes the resulting image map and chart;
 * instances are also Reloadable.
 */
package de.norvovex.gantt.dialog;

import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.util.BaseIOException;
import com.cyteto.v20.util.ImageMap;

import de.norvovex.gantt.GanttChart;

import java.io.File;

public interface GanttImage extends Reloadable {

    void drawGantt () throws BaseIOException;


    ImageMap getImageMap ();


    GanttChart getGanttChart ();


    File getFile ();


}
