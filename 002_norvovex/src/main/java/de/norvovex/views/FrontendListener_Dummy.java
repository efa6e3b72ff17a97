/*
 * Two action entry points pass the numbers 1 and 2 to execute, which has an empty body.
 */
package de.norvovex.views;

import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Dummy
	extends AbstractFrontendListener {

	private static final long serialVersionUID = 1L;

	public void perform1( ActionEvent actionEvent, View view )  throws Exception {
		execute( view, 1 );
	}

	public void perform2( ActionEvent actionEvent, View view )  throws Exception {
		execute( view, 2 );
	}

	/**
	 * Receives the position of the triggering action, 1 or 2. Its body does nothing.
	 */
	public void execute(
		View view,
		int position )
		throws Exception {
	}

}
