// Stand-in for the platform's interface com.cyteto.v20.util.lang.Nullable (the platform is not
// available here): a value object that can stand for "no value".
package com.cyteto.v20.util.lang;

public interface Nullable {

   /**
    * Whether the object holds no value.
    */
   public boolean isNull();

}
