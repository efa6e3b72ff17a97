// Stand-in for the platform's server value list
// com.cyteto.v20.application.components.impl.ReloadableCollection (the platform is not available
// here).
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.document.base.ValueListImpl;

/**
 * A server value list that can be filled again.
 */
public class ReloadableCollection extends ValueListImpl
   implements com.cyteto.v20.application.components.RegisteredCollection {

   public ReloadableCollection() {
   }

}
