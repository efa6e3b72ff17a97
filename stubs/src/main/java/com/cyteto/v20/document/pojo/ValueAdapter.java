// Stand-in for the platform's conversion of a stored document value into a field of a plain object
// (com.cyteto.v20.document.pojo; the platform is not available here).
package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.Value;

public interface ValueAdapter {

   /** The object the stored value stands for. */
   public Object fromValue( Value value );
}
