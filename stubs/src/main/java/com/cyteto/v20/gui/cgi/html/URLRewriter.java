// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.html.URLRewriter (the renderer is not rebuilt
// here): an application that rewrites the URLs in HTML for its web GUI. Holds only the members the
// project calls.
package com.cyteto.v20.gui.cgi.html;

public interface URLRewriter {

   String rewrite( String html );

}
