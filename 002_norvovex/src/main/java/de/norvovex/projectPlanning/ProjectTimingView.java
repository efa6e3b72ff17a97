/*
 * Edits one ProjectTiming in a form view. The constructor stores the timing and an optional
 * listener, then calls update. update copies the timing's order, minimum and maximum time, days
 * per week and note into the view's document, and lays out labels, fields and three buttons.
 * Button and dialog commands come back through actionHelper. apply writes the document back,
 * validates and saves. deleteNow removes the timing after a confirmation dialog. Each of these two
 * tells the listener before closing the view.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;

import de.norvovex.pmkernel.ProjectTiming;

import java.awt.event.ActionEvent;

public class ProjectTimingView extends BasicView implements ExtendedActionListener {
/**********************************************************************
 * Attributes
 *********************************************************************/
private ProjectTiming projectTiming;
/**
 * Receives every action event of this view in actionPerformed and routes it; it is built around
 * this view in the constructor.
 */
private ActionListenerHelper actionHelper;

/**
 * May be null; apply and deleteNow check for null before notifying, and setListener can replace it
 * later.
 */
private ProjectTimingViewListener listener;
/**********************************************************************
 * Constructor
 *********************************************************************/

public ProjectTimingView (Application application, ProjectTiming projectTiming, ProjectTimingViewListener listener) {
  super(application);
  this.projectTiming= projectTiming;
  this.listener= listener;

  actionHelper= new ActionListenerHelper(this);
  // Registers this view as its own action listener, so button and dialog commands reach
  // actionPerformed.
  setActionListener(this);
  update();
}

/**********************************************************************
 * Methods
 *********************************************************************/

public void actionPerformed(ActionEvent actionEvent) throws Exception {
  actionHelper.handle(actionEvent);
}

public void update() {
  setCaption(application.getCaption("ProjectPlanning", "ProjectTiming") + " " + projectTiming.getSource().getCaption(true) + " - " + projectTiming.getTarget().getCaption(true)); //erstmal mit infoobject-caption
  Document document= getDocument(true);
  try {
    // A DuplicateValueException from any addValue jumps to the empty catch, so the values and
    // properties after that call are not set during this update.
    document.addValue("ProjectOrder", new Value(projectTiming.getProjectOrder()), false);
    document.setProperty("ProjectOrder", "Collection", new Value("ProjectOrder"));
    document.addValue("MinTime", new Value(projectTiming.getMinTime()), false);
    document.setProperty("MinTime", "Unit", new Value("d"));
    document.addValue("MaxTime", new Value(projectTiming.getMaxTime()), false);
    document.setProperty("MaxTime", "Unit", new Value("d"));
    document.addValue("DaysPerWeek", new Value(projectTiming.getDaysPerWeek()), false);
    document.setProperty("DaysPerWeek", "Unit", new Value("d"));
    document.addValue("Note", new Value(projectTiming.getNote()), false);
    document.setProperty("Note", "Size", new Value(255));
  } catch(DuplicateValueException ex) {}

  // The third and fourth arguments place each component: labels at 0,0 down to 0,4, fields at 2,0
  // down to 2,4, and buttons at 0,6, 2,6 and 4,6.
  ViewComponent component;

  // component types: 1 = label, 2 = button, 3 = field
  component= createViewComponent((byte) 1, "Label_ProjectOrder", 0 , 0, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "ProjectOrder"));

  component= createViewComponent((byte) 1, "Label_MinTime", 0 , 1, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "MinTime"));

  component= createViewComponent((byte) 1, "Label_MaxTime", 0 , 2, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "MaxTime"));

  component= createViewComponent((byte) 1, "Label_DaysPerWeek", 0 , 3, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "DaysPerWeek"));

  component= createViewComponent((byte) 1, "Label_Note", 0 , 4, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "Note"));

  // Fields carry exactly the names of the document values added above, the same names apply reads
  // back with stringValue and intValue.
  component= createViewComponent((byte) 3, "ProjectOrder", 2 , 0, 1, 1 );
  component= createViewComponent((byte) 3, "MinTime", 2 , 1, 1, 1 );
  component= createViewComponent((byte) 3, "MaxTime", 2 , 2, 1, 1 );
  component= createViewComponent((byte) 3, "DaysPerWeek", 2 , 3, 1, 1 );
  // component still holds the Note field here, being the last one created, so only the note gets
  // an 80-column, 4-row text area.
  component= createViewComponent((byte) 3, "Note", 2 , 4, 1, 1 );
  ((FieldComponent)component).setTextColumns(80);
  ((FieldComponent)component).setTextRows(4);

  // The commands actionEvent:Apply, Cancel and Delete line up by name with the apply, cancel and
  // delete methods of this class.
  component= createViewComponent((byte) 2, "Button_Apply", 0 , 6, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "Apply"));
  ((ButtonComponent)component).setOnAction("actionEvent:Apply");

  component= createViewComponent((byte) 2, "Button_Cancel", 2 , 6, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "Cancel"));
  ((ButtonComponent)component).setOnAction("actionEvent:Cancel");

  component= createViewComponent((byte) 2, "Button_Delete", 4 , 6, 1, 1 );
  ((LabelComponent)component).setCaption(application.getCaption("ProjectPlanning", "Delete"));
  ((ButtonComponent)component).setOnAction("actionEvent:Delete");
}

/**
 * Writes all five document values into projectTiming before checkValid, because validation
 * inspects the timing object, not the document. With errors, the log is shown and the view stays
 * open. Otherwise it saves, notifies and closes, in that order. A BaseException in that block
 * leaves the view open with the error shown, and the listener is notified only after save
 * returned.
 */
public void apply(ActionEvent actionEvent, View view) {
  projectTiming.setProjectOrder(document.stringValue("ProjectOrder"));
  projectTiming.setMinTime(document.intValue("MinTime"));
  projectTiming.setMaxTime(document.intValue("MaxTime"));
  projectTiming.setDaysPerWeek(document.intValue("DaysPerWeek"));
  projectTiming.setNote(document.stringValue("Note"));
  DocumentValidity validity= projectTiming.checkValid();
  // A null validity counts as valid, the same as an empty one.
  if(validity!=null && validity.size()>0) {
    showLog((MemoryLog)validity.createLog(application));
    redisplay(); // force redraw of the error markings in all components
  } else {
    try {
      projectTiming.save();
      if(listener!=null) listener.projectTimingChanged();
      application.close(this);
    } catch(BaseException ex) {
      show(ex);
    }
  }
}

/**
 * Closes without reading the document, so field edits not yet applied never reach projectTiming.
 */
public void cancel(ActionEvent actionEvent, View view) {
  application.close(this);
}

/**
 * Only asks and removes nothing. The dialog carries two commands: actionEvent:DeleteNow, which
 * leads to deleteNow, and actionEvent:DontRemove.
 */
public void delete(ActionEvent actionEvent, View view) {
  // dialog type 4 = question
  showDialog(new ViewDialog((byte) 4, application.getCaption("Question", "REALLY_DELETE"), null, new String[] {"actionEvent:DeleteNow", "actionEvent:DontRemove"}, ViewDialog.yesNoCaptions(application)));
}

/**
 * Removes, notifies and closes, in that order. If remove throws, the listener is not told, the
 * view stays open and the error is shown.
 */
public void deleteNow(ActionEvent actionEvent, View view) {
  try {
    projectTiming.remove();
    if(listener!=null) listener.projectTimingDeleted();
    application.close(this);
  } catch(BaseException ex) {
    show(ex);
  }
}

public ProjectTimingViewListener getListener() {
    return listener;
}

public void setListener(ProjectTimingViewListener listener) {
    this.listener = listener;
}
}
