/*
 * Runs the inherited validity checks on a Turnover document and then marks End as an error when
 * Start lies after End. All other events pass to DefaultTemplateActionListener unchanged.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * Handler für Template <TT>Turnover</TT>.
 */
public class ActionListener_Turnover extends DefaultTemplateActionListener {

    /**
     * @see com.cyteto.v20.action.listener.DefaultTemplateActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        super.actionPerformed(actionEvent);
    }

    /**
     * @see com.cyteto.v20.action.listener.DefaultTemplateActionListener#validityChecking(java.awt.event.ActionEvent, com.cyteto.v20.document.Document)
     */
    public boolean validityChecking(ActionEvent actionEvent, Document document) {
        // The base result is ignored; the answer comes from document.isValid(), which reflects
        // errors marked by the base class and here.
        super.validityChecking(actionEvent, document);

        DateTime begin = null;
        if (!document.getValue("Start").isNull()) {
            begin = new DateTime(document.getValue("Start").dateTimeValue());
        }
        DateTime end = null;
        if (!document.getValue("End").isNull()) {
            end = new DateTime(document.getValue("End").dateTimeValue());
        }

        // The order check runs only when both dates are set, and equal dates pass because only a
        // positive compare result is an error.
        if ((begin != null) && (end != null)) {
            if (begin.compare(end) > 0) {
                document.markError("End", Phrase.wrongDateSpanOrder(Loc
                        .name("Turnover")));
            }
        }

        return document.isValid();
    }

}
