package de.norvovex.gantt.dialog.impl;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.BaseIOException;

import de.norvovex.gantt.dialog.GanttDialog;
import de.norvovex.gantt.dialog.GanttDialogController;
import de.norvovex.gantt.dialog.GanttDialogModel;

import java.awt.event.ActionEvent;
import java.io.Serializable;

/**
 * Handles the actions of a Gantt dialog: each command runs the method of the same name (first letter
 * lower case), e.g. "Confirm" runs confirm( ActionEvent, View ).
 */
public class StandardGanttDialogController implements GanttDialogController, Serializable {

	private static final long serialVersionUID = 1L;

	protected WebBasedApplication application;
	protected GanttDialogModel model;
	protected GanttDialog dialog;
	private ActionListenerHelper actionHelper;

	public StandardGanttDialogController( WebBasedApplication application, GanttDialogModel model, GanttDialog dialog ) {
		this.application = application;
		this.model = model;
		this.dialog = dialog;
		// The helper calls the method named after the command on this object, so renaming a public
		// action method takes its command away.
		actionHelper = new ActionListenerHelper( this );
	}

	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		actionHelper.handle( actionEvent );
	}

	/**
	 * Takes the values entered in the dialog and draws the chart again.
	 */
	public void confirm( ActionEvent actionEvent, View source ) throws BsmException {
		// Unlike save, nothing is stored and the dialog stays open.
		commit();
	}

	/**
	 * Saves the changes of the chart's rows and closes the dialog.
	 */
	public void save( ActionEvent actionEvent, View source ) throws BaseException {
		// If saving throws, the exception leaves before close(), so the dialog stays open.
		model.save();
		dialog.close();
	}

	public void cancel( ActionEvent actionEvent, View source ) {
		dialog.close();
	}

	public void showLog( ActionEvent actionEvent, View source ) {
		dialog.showLog();
	}

	/**
	 * Shows the chart larger by the model's enlargement factor.
	 */
	public void zoomIn( ActionEvent actionEvent, View source ) throws BsmException {
		// Example: width 800 and enlarge 1.5 give 1200; zoomOut then gives 1200 / 1.5 = 800. With
		// an enlarge below 1, zoomIn would shrink the chart and zoomOut would widen it.
		model.setWidth( (int)Math.round( model.getWidth() * model.getEnlarge() ) );
		commit();
	}

	public void zoomOut( ActionEvent actionEvent, View source ) throws BsmException {
		model.setWidth( (int)Math.round( model.getWidth() / model.getEnlarge() ) );
		commit();
	}

	/**
	 * Shows the whole period of the rows.
	 */
	public void showAll( ActionEvent actionEvent, View source ) throws BsmException {
		// Start and end are set before the commit so that the reload covers the whole period.
		model.setStart( model.getMinStart() );
		model.setEnd( model.getMaxEnd() );
		commit();
	}

	/**
	 * Commits the dialog's values to the model, reloads the rows, draws the image again and shows it.
	 */
	protected void commit() throws BaseIOException {
		// The order matters: the dialog's values go to the model first so the reload uses them,
		// the image is drawn from the reloaded rows, and only then shown.
		model.commitViewData();
		dialog.getGanttImage().reload();
		dialog.getGanttImage().drawGantt();
		dialog.updateImage();
	}

}
