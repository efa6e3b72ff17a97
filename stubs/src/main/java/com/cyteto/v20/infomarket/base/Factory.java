// Stand-in for the platform's factory of information market objects (a component), written from the
// application's callers.
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.InfoNode;

public interface Factory
{
   InfoNode createInfoNode( String uid );
}
