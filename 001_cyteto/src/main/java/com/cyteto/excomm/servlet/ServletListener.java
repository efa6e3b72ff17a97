/*
 * Ties the Excomm singleton to the web application's lifecycle: start-up obtains it on a timer
 * thread after 500 ms, and shutdown stops it.
 */
package com.cyteto.excomm.servlet;

import com.cyteto.excomm.Excomm;

import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServletListener implements ServletContextListener, EventListener {

	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		
		// contextInitialized therefore returns without waiting for Excomm.
		new Timer().schedule( new TimerTask() {
			
			@Override
			public void run() {
				Excomm.getInstance();
			}
			
		}, 500 );
			
		
	}


	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		Excomm.getInstance().stop();
	}

}
