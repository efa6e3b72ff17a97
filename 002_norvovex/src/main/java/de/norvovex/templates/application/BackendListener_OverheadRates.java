package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

/**
 * Event listeners of template <code>OverheadRates</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_OverheadRates extends DefaultTemplateActionListener {

}
