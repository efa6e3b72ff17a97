/*
 * When Period is confirmed, resolves the named period against the current local time and writes
 * the resulting range into PeriodStart and PeriodEnd.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

public class FrontendListener_ReportDefinition extends DefaultTemplateActionListener {

    public FrontendListener_ReportDefinition() {
    }

    public void confirmPeriod(ActionEvent actionEvent, View aView) throws Exception {
        Application app = aView.getApplication();
        Document doc = aView.getDocument();

        String period = doc.stringValue("Period");
        // A null Period leaves PeriodStart and PeriodEnd untouched.
        if (period != null) {
            try {
                NamedPeriod namedPeriod = NamedPeriod.forName(period);
                TimePeriod timePeriod = DateUtils.createPeriod(namedPeriod, app.getLocalTime().now());
                doc.setValue("PeriodStart", timePeriod.getStart());
                doc.setValue("PeriodEnd", timePeriod.getEnd());
            } catch (ClassNotFoundException e) {
                app.log(e);
            }
        }
    }

}
