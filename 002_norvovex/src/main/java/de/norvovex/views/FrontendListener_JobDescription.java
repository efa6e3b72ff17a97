/*
 * View action listener with only the behaviour it inherits.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

public class FrontendListener_JobDescription
		extends DefaultViewActionListener{
}
