/*
 * After a calendar view is created, supplies the choices for up to five special vacation limit
 * fields. afterViewCreation turns each special vacation working time type into a string value. It
 * registers that list with the application's collection manager under "SpecialVacations" and
 * points each LimitSpecialVacationPresence1 to 5 field present in the view at that collection.
 * Finally it redisplays the view.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.report.Reporting;

import de.norvovex.pmkernel.WorkingTimeType;

import java.awt.event.ActionEvent;
import java.util.List;

public class
    ActionListener_Calendar
    extends DefaultViewActionListener
    implements Reporting {


    @Override
    public void
        afterViewCreation(
            ActionEvent type,
            View view)
        throws Exception {

        Document doc =
            view.getDocument();

        Application app =
            doc.getApplication();


            List<WorkingTimeType> specialVacationsList =
                WorkingTimeType.getAllSpecialVacations(app);
            ValueList specialVacations = new ValueListImpl(app);
            for (int i = 0; i < specialVacationsList.size(); i++) {
                WorkingTimeType t = specialVacationsList.get(i);
                specialVacations.add(new Value(t.toString()));
            }

        String collectionName = "SpecialVacations";

            // Registering the list under a fixed name lets the fields below refer to it by that
            // name alone.
            app
                .getCollectionManager()
                .setCollection(
                    collectionName,
                    specialVacations);

        // Fields missing from the view layout are skipped, and the five checks differ only in the
        // field name.
        if (view.get("LimitSpecialVacationPresence1") != null) {
            ((FieldComponent) view.get("LimitSpecialVacationPresence1")).
                setCollection(collectionName);
        }
        if (view.get("LimitSpecialVacationPresence2") != null) {
            ((FieldComponent) view.get("LimitSpecialVacationPresence2")).
                setCollection(collectionName);
        }
        if (view.get("LimitSpecialVacationPresence3") != null) {
            ((FieldComponent) view.get("LimitSpecialVacationPresence3")).
                setCollection(collectionName);
        }
        if (view.get("LimitSpecialVacationPresence4") != null) {
            ((FieldComponent) view.get("LimitSpecialVacationPresence4")).
                setCollection(collectionName);
        }
        if (view.get("LimitSpecialVacationPresence5") != null) {
            ((FieldComponent) view.get("LimitSpecialVacationPresence5")).
                setCollection(collectionName);
        }

        // Redisplays the view so the fields show the newly bound choices.
        view.redisplay();
    }


}
