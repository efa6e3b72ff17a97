/*
 * Action handlers for the module's view. Before the view is built, they register the DeleteAction,
 * Method and Attaching collections with the application, and they pass the log, unsent-files and
 * resend actions to the module instance of the view's application.
 */
package de.norvovex.modules.absence2ical;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.collab.icalendar.Method;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

import net.fortuna.ical4j.data.ParserException;

public class FrontendListener_ModuleAbsence2iCal extends DefaultViewActionListener {


    public void beforeViewCreation( ActionEvent event, View source ) {

        Application application = source.getApplication();

        // Runs before view creation, so the three collections are registered by the time the view
        // is built.
        DeleteAction.registerCollection( application, true );
        Method.registerCollection( application, true );
        Attaching.registerCollection( application, true );
    }


    public void showLog( ActionEvent event, View source ) {

        Application application = source.getApplication();

        Absence2iCalModule.getInstance( application ).showLog( source );

    }
    
    public void showUnsentFiles( ActionEvent event, View source ) {
        Application application = source.getApplication();
        Absence2iCalModule.getInstance( application ).showUnsentFiles( source );
    }
    
    public void resendFiles( ActionEvent event, View source ) {
        Application application = source.getApplication();
        try {
            Absence2iCalModule.getInstance( application ).resendFiles( source );
        }
        catch( ParserException ex ) {
            application.show( ex );
        }
    }

}
