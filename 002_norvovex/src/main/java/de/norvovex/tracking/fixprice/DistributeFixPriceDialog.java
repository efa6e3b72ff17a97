/*
 * Lets the user split a project's fix price, held as its budget, across its sub-projects by
 * percentage share, and optionally save the result. The constructor loads the layout file, caches
 * the sub-projects with reloadModel() and builds one row per sub-project with update(). Distribute
 * and Save copy the edited fields back into the Project objects with updateModel(), then set each
 * sub-budget from its share with distribute(). Save then persists and closes, while Distribute
 * only redraws. Field names carry the row index (Share_i, FixPrice_i), so subProjects must keep
 * the same order from update() to updateModel().
 */
package de.norvovex.tracking.fixprice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.ActionListenerHelper;

import de.norvovex.pmkernel2.entities.Project;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog to input the distribution of fix price to the sub-projects
 */
public class DistributeFixPriceDialog extends BasicView {

	private ActionListenerHelper actionHelper = new ActionListenerHelper(this);
	
	private Project project;

	private static final String PROJECTS_TABLE = "PROJECTS";
	private static final String TOTAL_FIELD = "Total";
	
	/**
	 * Snapshot of the project's sub-projects in iteration order; position i matches the document
	 * fields Share_i and FixPrice_i, which updateModel, distribute and save look up by index.
	 */
	private List subProjects = new ArrayList();
	

  /**
   * Creates a new instance of this class
   */
  public DistributeFixPriceDialog(Application application, Project project) {
    super(application);
    
    this.project = project;
    
		try {

			RapidView rapidView = new RapidView(application, this, "DistributeFixPriceDialog.rav");
			rapidView.install(this);

		} catch (IOException ex) {
			application.log(ex);
			// Without the view definition the dialog cannot be built, so the checked IOException
			// is logged and rethrown unchecked, and construction fails.
			throw new RuntimeException("Cannot load view definition file 'DistributeFixPriceDialog.rav'");
		}

		
		String caption = application.getCaption("Tooltip", "Distribute") + ":" 
				+ " " + application.getCaption("Document", "FixPrice")
				+ ", " + project.getCaption(true);
		
		((LabelComponent) get("l1")).setCaption(caption);

		// Called before update(), which clears and refills the view's document through the
		// inherited document field.
		getDocument(true);

    setActionListener(actionHelper);	

    
    
    // A datastore failure while loading is shown to the user instead of thrown, so the dialog
    // still opens, possibly with no sub-project rows.
    try {
    	reloadModel();
    	
    	update();
    } catch (DatastoreException ex) {
    	show(ex);
    }

	}

  
  private void reloadModel() throws DatastoreException {

  	// Reloading first makes both the sub-project list and the Total budget reflect stored data;
  	// the list is cleared so repeated reloads do not append duplicates.
  	project.reload();
  	
  	subProjects.clear();
  	
  	Iterator i = project.getSubprojects().iterator();
  	
  	while (i.hasNext()) {
  		Project subProject = (Project) i.next();
  		subProjects.add(subProject);
  	}
		

  }
  

  /**
   * Rebuilds the whole grid from the model: a Total field from the project budget, one row per
   * sub-project (name, editable share in percent, disabled fix price), and a sum row.
   */
  private void update() {

  	// Remove all previous components

 		List components = getAll((byte) -1, PROJECTS_TABLE);
 		
 		if (components != null) {
 			Iterator i = components.iterator();
 			while (i.hasNext()) {
 				remove((ViewComponent) i.next());
 			}
 		}

 		getDocument().clear();

 		
 		// Create components
 		
 		
 		// Total
 	
 		document.addValue(
 				TOTAL_FIELD, 
 				new Value(project.getBudget()),
 				false);

 		document.setProperty(
 				TOTAL_FIELD,
 				"SubType", new Value("MONEY"));
 		
 		document.setProperty(
 				TOTAL_FIELD, 
 				"TextColumns", new Value(9));
 		
  	
 		
 		// Projects and their shares
 		
 		
 		Geometry g = new Geometry(1, 1, 0, 0);
 		
 		// Running sums for the sum row; totalShare also decides whether that row is flagged in
 		// red.
 		double totalShare = 0;
 		double totalPrice = 0;
 		
 		for (int i=0; i < subProjects.size(); ++i) {
 			
 			Project subProject = (Project) subProjects.get(i);
 		
 			double share = subProject.getFixPriceShare();
 			double price = subProject.getBudget();
 			
 			totalShare += share;
 			totalPrice += price;
 			
 			addLabel(
 					g, 
 					subProject.getCaption(false), PROJECTS_TABLE);
 			g = g.next();
 		
 			String fieldName = "Share_" + i;
 			document.addValue(
 					fieldName, 
 					new Value(share), false);
 			document.setProperty(
 					fieldName, 
 					"Unit", new Value("%"));
 			
 			ViewComponent c = addField(
 					g, 
 					fieldName, 
 					PROJECTS_TABLE);
 			((FieldComponent) c).setTextColumns(5);
 			g = g.next();
 			
 			
 			
 			fieldName = "FixPrice_" + i;
 			document.addValue(
 					fieldName, 
 					new Value(price), false);
 			document.setProperty(fieldName, "Enabled", 
 					new Value(false));
 			document.setProperty(fieldName, "SubType", 
 					new Value("MONEY"));
 			
 			c = addField(
 					g, 
 					fieldName, 
 					PROJECTS_TABLE);

 			((FieldComponent) c).setTextColumns(9);
 			
 			g = g.next();
 			// Each row takes three cells (label, share, price) and then starts a new line, so rows
 			// stack vertically.
 			g = g.newLine();
 			
 		}

 		
 		
 		// The sum row exists only when there is at least one sub-project.
 		if (subProjects.size() > 0) {
 			
				// Create sum line			

 			g = g.newLine();
 			
 			String caption = application.getCaption("Chart", "Sum");
 			
 			// Exact comparison: shares 50 and 50 give 100 and a plain caption, while 40 and 50
 			// give 90, so the caption gets " <> 100 %" and the label turns red.
 			if (totalShare != 100) {
 				caption += " <> 100 %";
 			} 			
 			
 			ViewComponent c = addLabel(g, caption, PROJECTS_TABLE);
 					
 					if (totalShare != 100) {
 						c.setForegroundColor(Color.RED);
 					}
 			
 			g = g.next();

 			String fieldName = "Share_Sum";
 			document.addValue(fieldName, new Value(totalShare), false);
 			document.setProperty(fieldName, "Enabled", new Value(false));
 			document.setProperty(fieldName, "Unit", new Value("%"));
 			c = addField(g, fieldName, PROJECTS_TABLE);
 			((FieldComponent) c).setTextColumns(5);
 			
 			// Both sum fields get a red background under the same condition as the label.
 			if (totalShare != 100) {
 				c.setBackgroundColor(Color.RED);
 			}
 			
 			g = g.next();
 			fieldName = "FixPrice_Sum";
 			document.addValue(fieldName, new Value(totalPrice), false);
 			document.setProperty(fieldName, "Enabled", new Value(false));
 			document.setProperty(fieldName, "SubType", 
 					new Value("MONEY"));
 			c = addField(g, fieldName, PROJECTS_TABLE);
 			((FieldComponent) c).setTextColumns(9);
 			if (totalShare != 100) {
 				c.setBackgroundColor(Color.RED);
 			}
 			
 			g = g.next();
 			
 		} 		
 		
 		
 		redisplay();
 		
 		
  }

  
  

	/**
	 * Reloads the data
	 */
  public void reload(ActionEvent actionEvent, View view) throws Exception {
  	// Rereads stored data, so unsaved edits in the dialog are discarded.
  	reloadModel();
  	update();
  }
  
  
  /**
   * Triggered when the [Cancel] button is pressed
   */  
	public void cancel(ActionEvent actionEvent, View view) throws Exception {
		application.close(this);
	}

	
  /**
   * Triggered when the [Distribute] button is pressed
   */  
	public void distribute(ActionEvent actionEvent, View view) throws Exception {
		// Nothing is persisted here; the in-memory projects are updated and the grid is redrawn to
		// show the recomputed fix prices.
		updateModel();
		distribute();
		update();
	}

  /**
   * Triggered when the [Save] button is pressed
   */  
	public void save(ActionEvent actionEvent, View view) throws Exception {
		// Same steps as distribute, then every project is written to the datastore before the
		// dialog closes.
		updateModel();
		distribute();
		save();
		application.close(this);
	}

	
	private void updateModel() {

		// The Total entered in the dialog becomes the parent project's budget.
		project.setBudget(document.doubleValue(TOTAL_FIELD));
		
		for (int i=0; i < subProjects.size(); ++i) {
			Project subProject = (Project) subProjects.get(i);
			subProject.setFixPriceShare(document.doubleValue("Share_" + i));
		}
	}
	
	
	private void distribute() {
		
		// Uses the Total field from the document, not the project, so it works before updateModel
		// has run.
		double total = document.doubleValue(TOTAL_FIELD);
		
		for (int i=0; i < subProjects.size(); ++i) {
			Project subProject = (Project) subProjects.get(i);
			// Example: share 25 with a total of 8000 gives 25 / 100 * 8000 = 2000.
			subProject.setBudget(subProject.getFixPriceShare() / 100 * total);
		}
		
	}
	
	
	private void save() throws DatastoreException, ApplicationException {
		
		// The edited values are captured before reload() and reapplied after it, so only budget
		// and share are written on top of the freshly loaded state.
		double total = project.getBudget();
		
		project.reload();
		project.setBudget(total);
		project.save();

		// Each sub-project is saved on its own; an exception ends the loop, leaving earlier
		// sub-projects saved and later ones unwritten.
		for (int i=0; i < subProjects.size(); ++i) {
			Project subProject = (Project) subProjects.get(i);
			double share = subProject.getFixPriceShare();
			double fixPrice = subProject.getBudget();
			subProject.reload();
			subProject.setFixPriceShare(share);
			subProject.setBudget(fixPrice);
			subProject.save();
		}
				
	}


	
}
