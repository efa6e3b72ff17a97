/*
 * Passes every action straight to the default template listener and adds no handling of its own.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

import java.awt.event.ActionEvent;

public class BackendListener_SUELDocument extends DefaultTemplateActionListener {

@Override
    public void actionPerformed(ActionEvent e) throws Exception {
    super.actionPerformed(e);
    }

}
