// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.protocol.DropDownOptions (the renderer is not
// rebuilt here): the options a drop-down field of the web GUI offers. Holds only the members the project
// calls.
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.List;

public interface DropDownOptions {

   ValueList getOptions();

   String getCaption( Value option );

   List<Column> getAdditionalColumns();

}
