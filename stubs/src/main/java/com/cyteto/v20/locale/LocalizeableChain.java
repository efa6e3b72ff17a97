// Stand-in for the platform's com.cyteto.v20.locale.LocalizeableChain (the platform is not
// available here): a text shown in the user's language that further texts are put after.
package com.cyteto.v20.locale;

public interface LocalizeableChain extends LocalizeableObject {

   /** Puts the separator and the text after this one; returns the chain. */
   LocalizeableChain append( String separator, Object text );

   LocalizeableChain append( Object text );

   /** Whether the chain holds no text yet. */
   boolean isEmpty();

}
