// Stand-in for the platform's com.cyteto.v20.locale.SimpleLocalizeableChain (the platform is not
// available here): a chain of texts that starts empty.
package com.cyteto.v20.locale;

public class SimpleLocalizeableChain extends LocalizedString {

   private SimpleLocalizeableChain() {
      super( null, "" );
   }

   /** A chain without text yet. */
   public static LocalizeableChain empty() {
      return new SimpleLocalizeableChain();
   }

}
