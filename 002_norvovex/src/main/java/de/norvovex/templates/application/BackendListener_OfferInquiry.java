/*
 * No overrides here; the template uses DefaultTemplateActionListener's handling as is.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class BackendListener_OfferInquiry extends DefaultTemplateActionListener {
}
