/*
 * Collects an amount, a unit and a direction for shifting a project's structure in time, then
 * performs the shift through Project.moveStructure. The constructor settles the mode flags,
 * caption and positive-only rule, and install then builds a one-line form with Move and Abort
 * buttons and attaches the listener that reads the form back. In begin-only or end-only mode the
 * direction cannot be changed, and begin-only sets it to PAST. After a valid move every open view
 * of the project is redisplayed, and the dialog closes on any command unless validation fails.
 */
package de.norvovex.views.project;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * View to get relative age definitions for moving projects.
 * 
 */
@SuppressWarnings("serial")
public class MoveStructure extends View {
    
    /**
     * The project whose structure is moved; each view showing it shows it again after the move.
     */
    protected Document project;
    /**
     * Supplies the computation cache passed to moveStructure.
     */
    protected Projectile projectile;
    
    /**
     * After the constructor at most one of this and moveEndOnly is true.
     */
    private boolean moveBeginOnly;
    
    private boolean moveEndOnly;
        
    /**
     * Read from the project's MoveOnlyByPositiveAmounts property; when set, a negative entered
     * time is rejected before the direction is applied.
     */
    private boolean onlyPositiveAmounts;
    
    
    
    public MoveStructure (
        Document project, 
        boolean moveBeginOnly, 
        boolean moveEndOnly) {
        super (project.getApplication() );
        
        this.project = project;
        
        projectile = application
            .getComponentOfType (Projectile.class);
        
        this.moveBeginOnly = moveBeginOnly;
        this.moveEndOnly = moveEndOnly;
        // Begin-only takes precedence, so passing both flags as true gives a begin-only move.
        if ( moveBeginOnly )
            this.moveEndOnly = false;
                
        setCaption (application
            .getCaption ("Application", "Move project structure") );
        
        // Later checks overwrite the caption, so the begin or end text replaces the general one
        // when that mode is active.
        if ( this.moveBeginOnly )
            setCaption (application
                .getCaption ("Application", "Move project begin") );
        
        if ( this.moveEndOnly )
            setCaption (application
                .getCaption ("Application", "Move project end") );
                
        // A missing property means negative amounts are allowed.
        Value positiveProperty = 
            project.getProperty ("MoveOnlyByPositiveAmounts");
        if (positiveProperty == null)
            onlyPositiveAmounts = false;
        else
            onlyPositiveAmounts = positiveProperty.booleanValue();
        
        install();
    }
    
    
    
    protected void install() {
        ViewComponent component;
        Document document = getDocument();
        int row = 0;
        
        // Row 0 reads left to right as label, time, unit, "into the", direction and "."; component
        // names are built from the row and column, such as "0,3".
        component = createViewComponent (
            (byte) 1, "" + row +",0", 0, row, 1, 1);
        if (moveBeginOnly == false && moveEndOnly == false)
            ((LabelComponent)component).setCaption (application
                .getCaption ("ProjectCreator_Move", "Move Structure") );
        else if (moveBeginOnly)
            ((LabelComponent)component).setCaption (application
                .getCaption ("Application", "Move project begin") );
        else
            ((LabelComponent)component).setCaption (application
                .getCaption ("Application", "Move project end") );
        ((LocalizeableComponent)component).setAutoTranslate (false);
        install (component);
        
        component = createViewComponent (
            (byte) 1, "" + row + ",3", 3, row, 1, 1);
        ((LabelComponent)component).setCaption (" " + application
            .getCaption ("ProjectCreator_Move", "into the") + " ");
        ((LocalizeableComponent)component).setAutoTranslate (false);
        install (component);
        
        component = createViewComponent (
            (byte) 1, "" + row + ",5", 5, row, 1, 1);
        ((LabelComponent)component).setCaption (" " + application
            .getCaption ("ProjectCreator_Move", ".") );
        ((LocalizeableComponent)component).setAutoTranslate (false);
        install (component);
        
        
        // the time
        String timeField = "Time";
        try {
            // Time starts at 0.0 and must be a whole number when Move is pressed.
            document.addValue (timeField, new Value (0.0), false);
        } catch (Exception ex) {}
        component = createViewComponent (
            (byte) 3, timeField, 1, row, 1, 1);
        install (component);
        
        // type
        String typeField = "Type";
        try {
            document.addValue (typeField, new Value ("DAYS"), false);
        } catch (Exception ex) {}
        component = createViewComponent (
            (byte) 3, typeField, 2, row, 1, 1);
        ((FieldComponent)component)
            .setCollection ("ProjectCreator_Move_Type");
        install (component);
        
        // direction
        String directionField = "Direction";
        try {
            document.addValue (directionField, new Value ("FUTURE"), false);
            // A begin or end move disables the direction field; a begin move sets it to PAST,
            // while an end move keeps FUTURE.
            if (moveBeginOnly || moveEndOnly) {
                document.setProperty (directionField, 
                                      "Enabled", 
                                      new Value (false) );
                if (moveBeginOnly)
                    document.setValue (directionField, "PAST");
            }
        } catch (Exception ex) {}
        component = createViewComponent (
            (byte) 3, directionField, 4, row, 1, 1);
        ((FieldComponent)component)
            .setCollection ("ProjectCreator_Move_Direction");
        install (component);
        
        
        // The shared collections are cleared before refilling, so each install leaves exactly
        // these choices and no duplicates.
        ValueList types = application.getCollectionManager()
            .getCollection ("ProjectCreator_Move_Type");
        types.clear();
        try {
            types.add (new Value ("DAYS") );
            types.add (new Value ("WEEKS") );
            types.add (new Value ("MONTHS") );
            types.add (new Value ("YEARS") );
        } catch (Exception ex) {}
        
        ValueList directions = application.getCollectionManager()
            .getCollection ("ProjectCreator_Move_Direction");
        directions.clear();
        try {
            directions.add (new Value ("FUTURE") );
            directions.add (new Value ("PAST") );
        } catch (Exception ex) {}
        
        
        
        row ++;
        
        component = createViewComponent (
            (byte) 2, "0" + row, 0, row, 1, 1);
        ((LabelComponent)component).setCaption (application
                .getCaption ("ProjectCreator", "Move") );
        ((LocalizeableComponent)component).setAutoTranslate (false);
        ((ButtonComponent)component).setOnAction ("actionEvent:Move");
        install (component);
        
        component = createViewComponent (
            (byte) 2, "1" + row, 1, row, 1, 1);
        ((LabelComponent)component).setCaption (application
                .getCaption ("ProjectCreator", "Abort") );
        ((LocalizeableComponent)component).setAutoTranslate (false);
        ((ButtonComponent)component).setOnAction ("actionEvent:Abort");
        install (component);
        
        
        
        setActionListener (new ExtendedActionListener() {
            @Override
            public void actionPerformed (ActionEvent e) throws Exception {
                View view = (View) e.getSource();
                Document document = view.getDocument();
                
                if ( e.getActionCommand().equals ("Move") ) {
                    
                    // the time
                    int amount = document.intValue ("Time");
                    // The int value is compared with the double value to reject fractions; 2.5
                    // gives 2, which differs from 2.5, so an error is shown and the dialog stays
                    // open.
                    if (amount != document.doubleValue ("Time") ) {
                        view.showDialog ( new ViewDialog 
                            ((byte) 2,
                             application.getCaption 
                             ("Error", "Only Integer Values allowed"),
                             null) );
                        return;
                    }
                    // The check uses the amount as entered, before the direction is applied, so 3
                    // with PAST passes and becomes -3.
                    if (onlyPositiveAmounts && amount < 0) {
                        view.showDialog ( new ViewDialog 
                            ((byte) 2,
                             application.getCaption 
                             ("Error", "Only positive values allowed"),
                             null) );
                        return;
                    }
                    
                    // direction
                    String direction = document.stringValue ("Direction");
                    if (direction.equals ("PAST") )
                        amount = -amount;
                    
                    // type    
                    String typeString = document.stringValue ("Type");
                    // The chosen unit becomes an integer code for moveStructure: WEEKS gives 3,
                    // MONTHS 2, YEARS 1, and DAYS or any other text keeps 6.
                    int type = 6;
                    if (typeString.equals ("WEEKS") )
                        type = 3;
                    else
                    if (typeString.equals ("MONTHS") )
                        type = 2;
                    else
                    if (typeString.equals ("YEARS") )
                        type = 1;
                    
                    // The move runs once; each open view of the project shows it again.
                    new Project (project).moveStructure 
                    (type, amount, moveBeginOnly, moveEndOnly, true, 
                        projectile.getComputationCache(), null);
                    // Views are looked up by a link to the moved project, so only views of that
                    // document are refreshed.
                    for (View projectView : application.getViewManager()
                                 .getViewsForDocument (project.createDocumentLink
                                                            ())) {
                        projectView.redisplay();
                    }
                    
                }
                
                // Reached after a successful move and for any other command, such as Abort; the
                // validation errors return before this line, leaving the dialog open.
                application.close (view);
            }
        } );
        
    }

}
