// Stand-in for com.cyteto.v20.gui.multiselect.IncludeTarget of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * Receives what the user picks in a selection dialog.
 */
public interface IncludeTarget {

   public boolean allowMultipleIncludes();

   public String getCaptionsCategory();

   public void include( Value value );

   public void include( ValueList values );

}
