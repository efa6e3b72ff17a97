package de.norvovex.gantt.dialog;

/**
 * Dialog that shows a Gantt chart image.
 */
public interface GanttDialog {

    GanttImage getGanttImage ();


    /**
     * Close this dialog
     */
    void close ();


    void showLog ();


    /**
     * Draws the image again from the current model.
     */
    void updateImage ();


    /**
     * Redisplay only (e.g. after entering data in dialog model)
     */
    void redisplay();

}
