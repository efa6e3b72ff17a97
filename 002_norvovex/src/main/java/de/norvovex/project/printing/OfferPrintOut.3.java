package de.norvovex.project.printing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TemplateReplacer;
import de.norvovex.project.Employee;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;
import java.util.HashMap;
import java.util.Map;

// Helpers that fill template replacements and build the address and info maps used when printing offers.
public class OfferPrintOut {

  /**
   * Figures are recalculated before reading, so the replacements reflect current values. Fields
   * the document lacks are skipped and leave their placeholders untouched. With a table name, the
   * value fills a table position instead of a plain placeholder.
   */
  private static void replaceFigures( String entriesSeparator,Document document, TemplateReplacer template, String tableName, String... fieldName ) {
    document.recalculateFigures( new FigureAgeDefinition( 0.0 ), false, true );
    for( int i = 0; i < fieldName.length; i++ ) {
      String name = fieldName[i];
      if( document.hasValue( name ) ) {
        String replacement = document.getLocalizedValue( name );
        // type 7 values are joined with ", "; use the given separator instead
        if( document.getType( name ) == 7 && entriesSeparator != null ) replacement =     replacement.replaceAll( ", ", entriesSeparator );
        if( tableName != null ) template.replacePosition( tableName, name, replacement ); else   template.replace( name, replacement );
      }
    }
  }

  /**
   * Builds the placeholder map for the offer address block. The recipient is resolved from the
   * project, the invoice recipient or a configured contact field. Missing links are logged rather
   * than thrown, so the result is returned even when no customer or contact exists.
   */
  public static Map writeAddress( Document offerHeader, Project projectUtil, Application application, byte outputType, boolean useOpenOffice ) {
    Map<String, String> addressFieldMap = new HashMap<String, String>();
    Projectile projectile  = (Projectile)application.getComponentOfType( Projectile.class );
    Document config = projectile.getCustomization( "Projectile" );
    
    // Prepare references to Contact and Customer, this person should receive the offer.
    // normally the customer is simply referenced from the project
    Document project = projectUtil.getDocument();
    Document customer = null;
    try {    customer = project.followLink( "Customer", false );
    } catch( DataNotFoundException e ) {  application.log( e );
    } catch( AccessException e ) {  application.log( e );    }

    Document contact = null;
    try {    contact = project.followLink( "Contact", false );
    } catch( DataNotFoundException e ) {  application.log( e );
    } catch( AccessException e ) {   application.log( e );        }


    // sometimes there is another customer marked as "invoice recipient". We need to check
    // this. We also should consider the contact from him, if any.
    String otherCustomerFieldName = "InvoiceRecipient";
    String otherContactFieldName = "InvoiceReciContact";
    
    // Both the invoice recipient and its contact field must exist on the project before the
    // project customer and contact are swapped. Only the recipient link is checked for null. If a
    // link fails to resolve, the exception is logged and the earlier customer or contact stays in
    // place.
    if( project.hasValue( otherCustomerFieldName ) && project.hasValue( otherContactFieldName ) && ( ! project.getValue( otherCustomerFieldName ).isNull() ) ) {
      try {
        customer = project.followLink( otherCustomerFieldName, false );
      } catch( DataNotFoundException e ) {  application.log( e );
      } catch( AccessException e ) {  application.log( e );      }

      try { contact = project.followLink( otherContactFieldName, false );
      } catch( DataNotFoundException e ) {  application.log( e );
      } catch( AccessException e ) {  application.log( e );          }
    }

    // When the configuration names a contact field, it replaces whichever contact was chosen
    // before, including the invoice recipient's contact. The contact is cleared first, so if the
    // project has no such field, or following the link fails, the offer is printed without a
    // contact.
    if( ( config != null ) && config.hasValue( "ConsideredContactForPrintOffer" ) && ( ! config.getValue("ConsideredContactForPrintOffer" ).isNull() ) ) {
      contact = null; // no contact by default for other contact!
      String consideredContactFieldName = config.stringValue( "ConsideredContactForPrintOffer" );
      if( project.hasValue( consideredContactFieldName ) ) {
        try {  contact = project.followLink( consideredContactFieldName, false );
        } catch( DataNotFoundException e ) {  application.log( e );
        } catch( AccessException e ) { application.log( e );        }
    }
    }

    String firmLine = null;
    String firmDescription = null;
    String customer1 = null;
    String nameLine = "";
    String title = "";
    String academicGrade = "";
    String surName = "";
    String streetLine = null;
    String cityLine = null;
    String postalLine = null;

    String postBox = "";
    String zusatzHerr = "";
    String abteilung = "";
    String anrede = "";
    String kundenZusatzNummer = "";
    String unsereLieferantenNummer = "";
    // These are the defaults used when neither the customer nor the project defines payment terms.
    // The German default depends on outputType.
    String zahlungsModalitaeten = "innerhalb 30 Tagen netto";
    if( outputType == 24 ) zahlungsModalitaeten = "sofort netto";
    String zahlungsModalitaetenEngl = "within 30 days without deduction";
    String phoneContact = "";
    String handyContact = "";
    String faxContact = "";
    String faxCustomer = "";
    String emailContact = "";
    String land = "";
    String landGross = "";
    String wochenGebunden = "";
    String currentUserNote = "";

    Document currentEmployee = projectile.getUser();
    if( currentEmployee != null && currentEmployee.hasValue( "Note" ) ) currentUserNote = currentEmployee.getLocalizedValue("Note");

    int paymentPeriodDays = projectile.getConfig().getPaymentPeriod().intValue();
    
    Value temp;

    if( contact != null ) {
      // With a usable gender, the name line starts with the gender caption, and the academic title
      // is added only if PrintAcademicTitle is configured true. Without a gender, the title
      // caption starts the line instead.
      if( ( ! contact.get( "Gender" ).isNull() ) && ( ! J.equal( contact.stringValue( "Gender" ), "None" ) ) ) {
        nameLine = application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) );
        title = application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) );
        if( ( config != null ) && config.hasValue( "PrintAcademicTitle" ) ) {
          if( config.booleanValue( "PrintAcademicTitle" ) ) {
            if( ! contact.get( "Title" ).isNull() ) {
            nameLine = nameLine + " " + application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
            academicGrade = " " + application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
          }
        }
        }
      } else {
        if( ! contact.get( "Title" ).isNull() ) {
          // nameLine is still "" at this point, so this always resets it before the title is
          // appended.
          if( nameLine.length() > 1 ) {
            nameLine = nameLine + " ";
          } else {
            nameLine = "";
          }
          nameLine = nameLine + application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
        }
      }

      // try to use the possible given gender. If not, extract it from the title (hopefully it is a Mister-Title)
      if( ( contact.hasValue( "Gender" ) ) && ( ! contact.get( "Gender" ).isNull() ) && ( ! J.equal( contact.stringValue( "Gender" ), "None" ) ) ) {
        if( contact.stringValue( "Gender" ).equals( "Male" ) ) {
        zusatzHerr = "r";
      }
      } else if( ( contact.hasValue( "Title" ) ) && ( ! contact.get( "Title" ).isNull() ) && ( contact.stringValue( "Title" ).startsWith( "Mister" ) ) ) {
        zusatzHerr = "r";
      }

      if( ( contact.hasValue( "Department" ) ) && ( ! contact.get( "Department" ).isNull() ) ) {
        abteilung =   contact.stringValue( "Department" );
      }

      temp = contact.hasValue( "ContactFirstName" ) ? contact.get( "ContactFirstName" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
        nameLine = nameLine + " " + temp.stringValue();
        String vorname = temp.stringValue();
        addressFieldMap.put("Vorname", vorname );
      }

      // ContactName is appended unconditionally, so a contact always contributes a name line, even
      // when the first name is empty or missing.
      nameLine = nameLine + " " + contact.stringValue( "ContactName" );
      surName = contact.stringValue( "ContactName" );   // the contact's last name
      if( ( config != null ) && config.hasValue( "OnlyCustomerAddress" ) ) {
        if( ! config.booleanValue( "OnlyCustomerAddress" ) ) {
          temp = contact.hasValue( "Address" ) ? contact.get( "Address" ) : null;
          if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
            streetLine = temp.stringValue();
            temp = contact.hasValue( "PostalCode" ) ? contact.get( "PostalCode" ) : null;
            if( ( temp != null ) && ( ! temp.isNull() ) ) {
              postalLine = temp.stringValue();
              temp = contact.hasValue( "City" ) ? contact.get( "City" ) : null;
              if( ( temp != null ) && ( ! temp.isNull() ) ) {
            cityLine = temp.stringValue();
          } else {
            cityLine = null;
          }
            }
          } if( ! contact.get( "Country" ).isNull() ) {
            String country = contact.stringValue( "Country" );
            land = contact.getLocalizedValue( "Country" );
            if( ! country.equals( "Germany" ) ) {
              landGross = country.toUpperCase();
            }
          }
        }
      }

      if( ( contact.hasValue( "PostBox" ) ) && ( ! contact.get( "PostBox" ).isNull() ) ) {
        postBox = contact.stringValue( "PostBox" );
        streetLine = "";
      }

      if( ! contact.getValue( "PhoneNumber" ).isNull() ) {
        phoneContact = contact.stringValue( "PhoneNumber" );
      }

      if( ( contact.hasValue( "Handy" ) ) && ( ! contact.getValue( "Handy" ).isNull() ) ) {
        handyContact = contact.stringValue( "Handy" );
      }

      if( ! contact.getValue( "FaxNumber" ).isNull() ) {
        faxContact = contact.stringValue( "FaxNumber" );
      }

      if( ! contact.getValue( "Email" ).isNull() ) {
        emailContact = contact.stringValue( "Email" );
      }
      // The salutation is the complete name line built above. Without a contact it stays "".
      anrede = nameLine;

    } else {
      if( outputType == 24 ) {
        title = "Damen und Herren";
      }
    }

    SystemDocument system = projectile.getSystemDocument();
    String newLine = "";
    // The line separator used inside the firm line must match the output format. RTF needs the
    // \par control word, otherwise HTML <br> is used. OpenOffice output overrides both with a
    // plain newline.
    if( system.getDisplayOption().equals( "RTF" ) ) {
      newLine = "\\par ";
    } else {
      newLine = "<br>";
    }

    if( useOpenOffice ) {
      newLine = "\n";
    }
    if( customer != null ) {
      if( customer.hasValue( "FaxNumber" ) ) {
        faxCustomer = customer.getLocalizedValue( "FaxNumber" );
      }
      temp = customer.hasValue( "Customer1" ) ? customer.get( "Customer1" ) : null;
      // Customer2 and Customer3 are considered only when a Customer1 value exists. If Customer1 is
      // blank, firmLine stays null and the appended parts start from the text "null".
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        if( ! temp.stringValue().trim().equals( "" ) ) {
          firmLine = temp.stringValue();
          firmDescription = temp.stringValue();
          customer1 = temp.stringValue();
        }

        temp = customer.hasValue( "Customer2" ) ? customer.get( "Customer2" ) : null;
        if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
          firmLine = firmLine + newLine + temp.stringValue();
          firmDescription = firmDescription + " " + temp.stringValue();
        }
        // the configuration may leave Customer3 out of the firm line
        if( ( config == null ) || ( ! config.hasValue( "IgnoreCustomer2Offer" ) ) || ( ! config.booleanValue( "IgnoreCustomer2Offer" ) ) ) {
          temp = customer.hasValue( "Customer3" ) ? customer.get( "Customer3" ) : null;
          if( ( temp != null ) && ( ! temp.isNull() ) && ( ! temp.stringValue().trim().equals( "" ) ) ) {
            firmLine = firmLine + newLine + temp.stringValue();
            firmDescription = firmDescription + " " + temp.stringValue();
          }
        }
        // A short description, when present, replaces the joined firm description entirely.
        if( customer.hasValue( "ShortDescription" ) && ( ! customer.get( "ShortDescription" ).isNull() ) ) {
          firmDescription = customer.stringValue( "ShortDescription" );
        }
      }

      // Customer address data only fills gaps left by the contact. The contact's street or postal
      // code wins whenever it was set, which happens only if OnlyCustomerAddress is configured as
      // false. A contact post box sets streetLine to "", not null, so the customer street is then
      // skipped too.
      if( ( streetLine == null ) ) {
        temp = customer.hasValue( "Address" ) ? customer.get( "Address" ) : null;
        if( ( temp != null ) && ( ! temp.isNull() ) ) {
          streetLine = temp.stringValue();
        }
      }
      // The city is taken from the customer only together with the postal code. A contact postal
      // code without a city therefore leaves Ort empty rather than mixing in the customer's city.
      if( postalLine == null ) {
        temp = customer.hasValue( "PostalCode" ) ? customer.get( "PostalCode" ) : null;
        if( ( temp != null ) && ( ! temp.isNull() ) ) {
          postalLine = temp.stringValue();
          temp = customer.hasValue( "City" ) ? customer.get( "City" ) : null;
          if( ( temp != null ) && ( ! temp.isNull() ) ) {
          cityLine = temp.stringValue();
        } else {
          cityLine = null;
        }
        }

      }

      if( ! customer.get( "Country" ).isNull() ) {
        String country = customer.stringValue( "Country" );
        land = customer.getLocalizedValue( "Country" );
        if( ! country.equals( "Germany" ) ) {
          landGross = country.toUpperCase();
          // FLand is put into the map only for a customer outside Germany. Templates must cope
          // with the key being absent.
          String fLand = application.getCaption("Value.Country", country );
          addressFieldMap.put("FLand", fLand );
        }
      }

      if( ( customer.hasValue( "OwnSupplierNumber" ) ) && ( ! customer.get( "OwnSupplierNumber" ).isNull() ) ) {
        unsereLieferantenNummer = customer.stringValue( "OwnSupplierNumber" );
      }
      if( ( customer.hasValue( "CustomerNumber" ) ) && ( ! customer.get( "CustomerNumber" ).isNull() ) ) {
        kundenZusatzNummer = customer.stringValue( "CustomerNumber" );
      }
      // Customer payment terms replace the defaults. Project payment terms, read further down,
      // replace these again. The English text keeps the raw stored value, so it can be looked up
      // as a caption later.
      if( ( customer.hasValue( "PaymentTerms" ) ) && ( ! customer.get( "PaymentTerms" ).isNull() ) ) {
        zahlungsModalitaeten = customer.getLocalizedValue( "PaymentTerms" );
        zahlungsModalitaetenEngl = customer.stringValue( "PaymentTerms" );
      }

      // The payment period has three sources, each overriding the previous one: the global
      // configuration, then the customer, then the project. The project value always wins when
      // set.
      if( ! customer.getValue( "PaymentPeriod" ).isNull() ) {
        paymentPeriodDays = customer.intValue( "PaymentPeriod" );
      }
    }

    if( ( project.hasValue( "PaymentPeriod" ) ) && ( ! project.getValue( "PaymentPeriod" ).isNull() ) ) {
      paymentPeriodDays = project.intValue( "PaymentPeriod" );
    }
    // the validity of the offer in weeks is taken from the project
    if( ( project.hasValue( "OfferValidForWeeks" ) ) && ( ! project.getValue( "OfferValidForWeeks" ).isNull() ) ) {
      wochenGebunden = project.stringValue( "OfferValidForWeeks" );
    }
    // This overrides the default payment terms of the customer
    if( ( project.hasValue( "PaymentTerms" ) ) && ( ! project.get( "PaymentTerms" ).isNull() ) ) {
      zahlungsModalitaeten = project.getLocalizedValue( "PaymentTerms" );
      zahlungsModalitaetenEngl = project.stringValue( "PaymentTerms" );
    }

    // A null firm line becomes "" for both firm keys. Kunde1 may be stored as null, since it is
    // only set when Customer1 is non-blank.
    if( firmLine != null ) {
      addressFieldMap.put( "Kunde", firmLine );
    } else {
      addressFieldMap.put( "Kunde", "" );
    }

    if( firmLine != null ) {
      addressFieldMap.put( "KundenBezeichnung", firmDescription );
    } else {
      addressFieldMap.put( "KundenBezeichnung", "" );
    }
    addressFieldMap.put( "Kunde1", customer1 );

    if( nameLine != null ) {
      addressFieldMap.put( "Name", nameLine );
    } else {
      addressFieldMap.put( "Name", "" );
    }

    addressFieldMap.put( "Anrede", anrede );
    addressFieldMap.put( "Titel", title );
    addressFieldMap.put( "AkademischGrad", academicGrade );
    addressFieldMap.put( "Nachname", surName );

    if( streetLine != null ) {
      addressFieldMap.put( "Strasse", streetLine );
    } else {
      addressFieldMap.put( "Strasse", "" );
    }
    
    addressFieldMap.put( "Hauspostcode", postBox );

    if( postalLine != null ) {
      addressFieldMap.put( "PLZ", postalLine );
    } else {
      addressFieldMap.put( "PLZ", "" );
    }

    addressFieldMap.put( "Land", land );
    addressFieldMap.put( "LandGross", landGross );

    // A non-empty landGross marks a foreign address, so the city is upper-cased only then. For
    // example, "Paris" with country "France" becomes "PARIS", while a German city keeps its case.
    if( ( ! landGross.equals( "" ) ) && ( cityLine != null ) ) {
      cityLine = cityLine.toUpperCase();
    }

    if( cityLine != null ) {
      addressFieldMap.put( "Ort", cityLine );
    } else {
      addressFieldMap.put( "Ort", "" );
    }

    //check, if OfferAddress is set. If so, use this instead of address data from Contact or Customer
    if( offerHeader.hasValue( "OfferAddress" ) && ( ! offerHeader.getValue( "OfferAddress" ).isNull() ) ) {
      try {
        Document address = offerHeader.followLink( "OfferAddress", false );
        if( address != null ) {
          // if address Value is not set, don't overwrite existing value with empty address fields
          if( ! address.getValue( "Street" ).isNull() ) {
            addressFieldMap.put( "Strasse", address.stringValue( "Street" ) );
          }
          if( ! address.getValue( "PostalCode" ).isNull() ) {
            addressFieldMap.put( "PLZ", address.stringValue( "PostalCode" ) );
          }
          if( ! address.getValue( "City" ).isNull() ) {
            addressFieldMap.put( "Ort", address.stringValue( "City" ) );
          }
          if( ! address.getValue( "Country" ).isNull() ) {
            addressFieldMap.put( "Land",  address.stringValue( "Country" ) );
          }
          if( ! address.getValue( "OtherCustomerName" ).isNull() ) {
            addressFieldMap.put( "Kunde", address.stringValue( "OtherCustomerName" ) );
          }
          if( ! address.getValue( "AddressCode" ).isNull() ) {
            addressFieldMap.put( "Hauspostcode", address.stringValue( "AddressCode" ) );
          }
        }
      } catch( Exception ex ) {
        application.log( ex );
      }
    }

    addressFieldMap.put( "ZusatzHerr", zusatzHerr );
    // This is derived from ZusatzHerr, so templates can pick the matching ending: "n" only for a
    // male contact, otherwise empty.
    addressFieldMap.put( "ZusatzHerrN", zusatzHerr.equals( "r" ) ? "n" : "" );
    addressFieldMap.put( "Abteilung", abteilung );
    addressFieldMap.put( "KundenZusatzNummer", kundenZusatzNummer );
    addressFieldMap.put( "UnsereLieferantenNummer", unsereLieferantenNummer );

    addressFieldMap.put( "ZahlungsModalitaeten", zahlungsModalitaeten );
    // The raw payment term value is translated through the PaymentTermsEngl caption. The German
    // text, by contrast, is already localized.
    addressFieldMap.put( "ZahlungsModalitaetenEngl", application.getCaption( "PaymentTermsEngl", zahlungsModalitaetenEngl ) );
    addressFieldMap.put( "WochenGebunden", wochenGebunden );

    addressFieldMap.put( "TelefonAP", phoneContact );
    addressFieldMap.put( "HandyAP", handyContact );
    addressFieldMap.put( "FaxAP", faxContact );
    addressFieldMap.put( "FaxCustomer", faxCustomer );
    addressFieldMap.put( "EmailAP", emailContact );
    addressFieldMap.put( "ZahlungsPeriode", new Value( paymentPeriodDays ).stringValue() );
    
    addressFieldMap.put( "CurrentUserNote", currentUserNote );

    // bank and address data of the billing branch
    if( ( offerHeader != null ) && offerHeader.hasValue( "FakturaFiliale" ) && ( ! offerHeader.getValue( "FakturaFiliale" ).isNull() ) ) {
      String filiale = offerHeader.stringValue( "FakturaFiliale" );

      Query query = new Query();
      query.setDocumentType( "Calendar" );
      query.setAccessControl( false);
      query.add( Query.exp( "Filiale", "=", new Value( filiale ) ) );

      CollectionDocument calendars = application.performQuery( query );
      if( calendars.getDocumentCount() > 0 ) {
        Document calDoc = calendars.getDocument( 0 );
        String street = "";
        String city = "";
        String postCode = "";
        String bank = "";
        String bankCode = "";
        String account = "";
        String iban = "";
        String swift = "";


        // The Standort keys are written only if the calendar has all eight fields. If any field is
        // missing, none of them are written, although null values inside a complete set become "".
        if( calDoc.hasValue( "BankNameCalendar" )
            && calDoc.hasValue( "AccountNumberCalendar" )
            && calDoc.hasValue( "BankNumberCalendar" )
            && calDoc.hasValue( "IBANNumberCalendar" )
            && calDoc.hasValue( "SWIFTNumberCalendar" )
            && calDoc.hasValue( "Adress1Calendar" )
            && calDoc.hasValue( "PLZCalendar" )
            && calDoc.hasValue( "CityCalendar" ) ) {

          if( !calDoc.getValue( "BankNameCalendar" ).isNull() ) {
            bank = calDoc.stringValue( "BankNameCalendar" );
          }

          if( !calDoc.getValue( "AccountNumberCalendar" ).isNull() ) {
            account = calDoc.stringValue( "AccountNumberCalendar" );
          }

          if( !calDoc.getValue( "BankNumberCalendar" ).isNull() ) {
            bankCode = calDoc.stringValue( "BankNumberCalendar" );
          }

          if( !calDoc.getValue( "IBANNumberCalendar" ).isNull() ) {
            iban = calDoc.stringValue( "IBANNumberCalendar" );
          }

          if( !calDoc.getValue( "SWIFTNumberCalendar" ).isNull() ) {
            swift = calDoc.stringValue( "SWIFTNumberCalendar" );
          }

          if( !calDoc.getValue( "Adress1Calendar" ).isNull() ) {
            street = calDoc.stringValue( "Adress1Calendar" );
          }

          if( !calDoc.getValue( "PLZCalendar" ).isNull() ) {
            postCode = calDoc.stringValue( "PLZCalendar" );
          }

          if( !calDoc.getValue( "CityCalendar" ).isNull() ) {
            city = calDoc.stringValue( "CityCalendar" );
          }

          addressFieldMap.put( "StandortBank", bank );
          addressFieldMap.put( "StandortBankNummer", bankCode );
          addressFieldMap.put( "StandortStrasse", street );
          addressFieldMap.put( "StandortOrt", city );
          addressFieldMap.put( "StandortPLZ", postCode );
          addressFieldMap.put( "StandortIBAN", iban );
          addressFieldMap.put( "StandortSWIFT", swift );
          addressFieldMap.put( "StandortKonto", account );
        }

      }

    }

    // debtor and creditor numbers of the customer
    if( customer != null ) {
      addressFieldMap.put( "DebitorenNummer", "" );
      if( customer.hasValue( "Debtor" ) && ! customer.getValue( "Debtor" ).isNull() ) {
        addressFieldMap.put( "DebitorenNummer", customer.stringValue( "Debtor" ) );
      }
      addressFieldMap.put( "CreditorenNummer", "" );
      if( customer.hasValue( "Creditor" ) && ! customer.getValue( "Creditor" ).isNull() ) {
        addressFieldMap.put( "CreditorenNummer", customer.stringValue( "Creditor" ) );
      }
    }
    return addressFieldMap;
  }


  /**
   * Builds the header info from the offer's employee. If there is no employee, the map is returned
   * empty, without even date entries.
   */
  public static Map writeInfoLine( Document document ) {
    Map<String, String> infoMap = new HashMap<String, String>();
    OfferHeader offerUtil = new OfferHeader( document );
    Document employee = offerUtil.getEmployee();
    if( employee != null ) {
      String name = "";
      String mitarbeiterName = "";
      String mitarbeiterVorname = "";
      Value temp = employee.hasValue( "FirstName" ) ? employee.get( "FirstName" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        name = name + temp.stringValue() + " ";
        mitarbeiterVorname = temp.stringValue();
      }
      if( ! employee.get( "Name" ).isNull() ) {
        name = name + employee.stringValue( "Name" );
        mitarbeiterName = employee.stringValue( "Name" );
      }
      infoMap.put( "Mitarbeiter", name );
      infoMap.put( "MitarbeiterName", mitarbeiterName );
      infoMap.put( "MitarbeiterVorname", mitarbeiterVorname );
      temp = employee.hasValue( "WorkPhone" ) ? employee.get( "WorkPhone" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "Telefon", temp.stringValue() );
      } else {
        infoMap.put( "Telefon", "" );
      }

      temp = employee.hasValue( "Email" ) ? employee.get( "Email" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "Email", temp.stringValue() );
      } else {
      infoMap.put( "Email", "" );
      }

      temp = employee.hasValue( "ShortSign" ) ? employee.get( "ShortSign" ) : null;

      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "MitarbeiterKuerzel", temp.stringValue() );
      } else {
        infoMap.put( "MitarbeiterKuerzel", "" );
      }
      if( ! employee.get( "Filiale" ).isNull() ) {
        infoMap.put( "MitarbeiterStandort", employee.stringValue( "Filiale" ) );
      } else {
        infoMap.put( "MitarbeiterStandort", "" );
      }

      // Without an offer date, today's date is used for both date keys.
      temp = document.hasValue( "OfferDate" ) ? document.get( "OfferDate" ) : null;
      if( ( temp != null ) && ( ! temp.isNull() ) ) {
        infoMap.put( "Datum", temp.stringValue() );
        infoMap.put( "DatumFormatiert", formatDate( temp.dateValue(), true ) );
      } else {
        infoMap.put( "Datum", new Value(new DateTime(), (byte) 4 ).toString() );
        infoMap.put( "DatumFormatiert", formatDate( new DateTime(), true ) );
      }
      infoMap.put( "Heute", new DateTime().getDateString() );
      infoMap.put( "JahrHeute", new Value( new DateTime().get( 1 ) ).stringValue() );

      String fct = new Employee( employee ).getFunction( null );
      // Funktion is added only when the employee has a non-empty function. Otherwise the key is
      // absent.
      if( ! J.isEmpty( fct ) ) {
        infoMap.put( "Funktion", fct );
      }
    }
    return infoMap;
  }


}
