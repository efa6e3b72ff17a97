/*
 * View listener that adds nothing beyond an empty constructor to its base.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

public class FrontendListener_QualityReclamation extends DefaultViewActionListener {

    public FrontendListener_QualityReclamation() {
    }

}
