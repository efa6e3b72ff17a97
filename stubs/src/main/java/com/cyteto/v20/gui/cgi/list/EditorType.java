// Stand-in for com.cyteto.v20.gui.cgi.list.EditorType of the platform GUI (renderer not rebuilt here): the
// editor a list column offers. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list;

public enum EditorType {

   None, Text, Number, Date, Time, Checkbox, Selectfield, DocumentLink

}
