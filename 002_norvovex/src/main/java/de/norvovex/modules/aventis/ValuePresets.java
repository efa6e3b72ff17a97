package de.norvovex.modules.aventis;

import com.cyteto.v20.action.Callback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Asks for a factor and a weight of each parameter of a project type. "Ok" closes the dialog and
 * runs the callback, which then reads the entered values by getFactor and getWeigth.
 */
public class ValuePresets extends View implements ExtendedActionListener
{

    private final Callback callback;

    public ValuePresets( Application application, List<String> parameters, Callback callback )
    {
        super( application );
        this.callback = callback;
        setCaption( "Vorgaben" );
        Document data = getDocument();
        int row = 0;
        // Row 0 holds the column headers; the parameter rows start at 1.
        ViewComponent component = createViewComponent( (byte) 1, "Faktor ", 1, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Faktor " );
        component = createViewComponent( (byte) 1, "Gewichtung ", 2, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( "Gewichtung " );
        for ( String parameter : parameters )
        {
            row++;
            try
            {
                // Both values start at 1, the factor and weight of a row without presets.
                data.addValue( parameter + ".Factor", new Value( 1d ), false );
                data.addValue( parameter + ".Weight", new Value( 1d ), false );
            }
            catch ( DuplicateValueException e )
            {
                // a parameter named twice gets one row
                continue;
            }
            // Column 0 is the parameter name, columns 1 and 2 the editable factor and weight.
            component = createViewComponent( (byte) 1, parameter + ".Label", 0, row, 1, 1 );
            ( (LabelComponent) component ).setCaption( parameter );
            createViewComponent( (byte) 3, parameter + ".Factor", 1, row, 1, 1 );
            createViewComponent( (byte) 3, parameter + ".Weight", 2, row, 1, 1 );
        }
        // The button is placed in the row below the last parameter row.
        addButton( new Geometry( 1, 1, 0, row + 1 ), "Ok", null, null, "actionEvent:Ok" );
        setActionListener( this );
    }

    public void actionPerformed( ActionEvent event ) throws Exception
    {
        if ( "Ok".equals( event.getActionCommand() ) )
        {
            // The dialog is closed before the callback runs; the callback still reads the values
            // from this view's document.
            application.close( this );
            callback.callback();
        }
    }

    /** The factor entered for the parameter, 1 for a parameter not asked for. */
    public double getFactor( String parameter )
    {
        return value( parameter + ".Factor" );
    }

    /** The weight entered for the parameter, 1 for a parameter not asked for. */
    public double getWeigth( String parameter )
    {
        return value( parameter + ".Weight" );
    }

    private double value( String field )
    {
        Document data = getDocument();
        // A missing or null field counts as 1, the same as the preset.
        return data.hasValue( field ) && !data.getValue( field ).isNull() ? data.doubleValue( field ) : 1d;
    }

}
