/*
 * Inherits the default template listener and overrides beforeUpdate with an empty body, so nothing
 * runs before an update.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_TextBook
extends DefaultTemplateActionListener {

    public void beforeUpdate( final ActionEvent e, final Document document  )
    throws Exception {

    }

}
