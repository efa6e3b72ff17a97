// Stand-in for com.cyteto.v20.gui.cgi.base.RequestSizeException of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.base;

public class RequestSizeException extends java.lang.Exception {

}
