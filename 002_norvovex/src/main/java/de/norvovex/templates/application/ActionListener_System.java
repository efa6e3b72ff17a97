/*
 * Listens to document action events and tests for the "AfterInsert" and "AfterUpdate" commands,
 * but neither branch acts on the event.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;

public class ActionListener_System implements ExtendedActionListener {

	public ActionListener_System() {
		super();
	}

	@Override
	public void actionPerformed( ActionEvent e ) throws Exception {


		if( e.getActionCommand().equals( "AfterInsert" ) ) {


		}
		else if( e.getActionCommand().equals("AfterUpdate" )) {

		}
	}

}
