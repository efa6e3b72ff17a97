// Stand-in for com.cyteto.v20.gui.cgi.list.ConditionalRowActions of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list;

public interface ConditionalRowActions {

   /** The actions the list offers on the row (a link to the row document) of the view's list. */
   java.util.Collection<RowAction> getConditionalRowActions( com.cyteto.v20.gui.View parentView, com.cyteto.v20.document.Value row );

}
