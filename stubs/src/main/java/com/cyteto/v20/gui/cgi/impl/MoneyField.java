// Stand-in for com.cyteto.v20.gui.cgi.impl.MoneyField of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public class MoneyField {

   /**
    * The print constant of the document's currency (its "Currency" link), else the default
    * currency of the application's money exchange.
    */
   public static String getCurrency( Application application, Document document ) {
      if( document != null && document.hasValue( "Currency" ) && !document.getValue( "Currency" ).isNull() ) {
         return getCurrency( application, document.documentLinkValue( "Currency" ) );
      }
      return getCurrency( application, (DocumentLink) null );
   }

   /**
    * The print constant (PrintConstant) of the currency document, else the default currency of
    * the application's money exchange (null without one).
    */
   public static String getCurrency( Application application, DocumentLink currency ) {
      if( currency != null && !currency.isNull() ) {
         try {
            DocumentLink link = new DocumentLink( currency );
            link.setAccessControl( false );
            Document document = application.getDocument( link );
            if( document != null && !document.getValue( "PrintConstant" ).isNull() ) {
               return document.stringValue( "PrintConstant" );
            }
         }
         catch( Exception ex ) {
            application.log( ex );
         }
      }
      MoneyExchange exchange = application.getComponentOfType( MoneyExchange.class );
      return exchange == null ? null : exchange.getDefaultCurrency();
   }
}
