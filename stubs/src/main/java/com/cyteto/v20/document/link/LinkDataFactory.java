// Stand-in for the platform's maker of typed link contents com.cyteto.v20.document.link.LinkDataFactory
// (the platform is not available here); the product hands its implementation in.
package com.cyteto.v20.document.link;

public interface LinkDataFactory {

   /**
    * The typed content of the parsed link, or null when this factory does not handle it.
    */
   LinkData create( ParseResult parseResult );

}
