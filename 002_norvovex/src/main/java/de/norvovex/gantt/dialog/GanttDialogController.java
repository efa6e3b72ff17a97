/*
 * Types the Gantt dialog controller as an ExtendedActionListener without adding methods.
 */
package de.norvovex.gantt.dialog;

import com.cyteto.v20.application.ExtendedActionListener;

public interface GanttDialogController extends ExtendedActionListener {
    // no methods
}
