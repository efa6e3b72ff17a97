// Stand-in for the platform's web GUI runtime com.cyteto.bsm.webgui.runtime.GuiRuntime (the web GUI is
// not rebuilt here): what a request of the web GUI offers its handlers: the request, the response, its
// writer, the session and the application. Holds only the members the project calls.
package com.cyteto.bsm.webgui.runtime;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.Request;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface GuiRuntime {

   Application getApplication();

   Request getBSMRequestFacade();

   HttpServletResponse getServletResponse();

   PrintWriter getOut();

   HttpSession getSession();

}
