package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/** Kunde, Lieferant etc.
 */
public class CustomerImpl

  extends AbstractEntityImpl

  implements Customer

{

public CustomerImpl ( EntityRealm entityRealm, NamedDataSupport data )
{
  // The data object passed in is used as it stands. "ContactNumber" is the key property name, the
  // same property getId reads.
  super (
    entityRealm,
    PMKernelEntityRealmType.CUSTOMER,
    data,
    "ContactNumber"
  );
}

public CustomerImpl ( EntityRealm entityRealm, Document document )
{
  // The cast requires the realm to be an AbstractEntityRealm. Any other EntityRealm implementation
  // fails here with a ClassCastException before the superclass constructor runs.
  super (
      entityRealm,
      PMKernelEntityRealmType.CUSTOMER,
      new DocumentNamedDataSupport( (AbstractEntityRealm)entityRealm , document ),
      "ContactNumber"
    );
}

public CustomerImpl ( EntityRealm entityRealm )
{
  // This starts from a fresh SimpleNamedDataSupport, so the customer is not built from any
  // document.
  super (
      entityRealm,
      PMKernelEntityRealmType.CUSTOMER,
      new SimpleNamedDataSupport(),
      "ContactNumber"
  );
}

public CustomerImpl ( EntityRealm entityRealm, AbstractEntityImpl source )
{
  // No copy is made here: the new customer is built on whatever object source.getData() returns,
  // so whether the two entities share state depends on that method. A null source throws a
  // NullPointerException at this call.
  super (
      entityRealm,
      PMKernelEntityRealmType.CUSTOMER,
      source.getData(),
      "ContactNumber"
    );
}
/**
 * liefert den Wert der Property ContactNumber.
 * @return der Wert der Property ContactNumber
 */
public String getContactNumber ( )
{ 
  // Property keys are plain strings. A misspelled key still compiles, so get, set, getNull and
  // setNull of each property must be kept spelled the same by hand.
  return this.data.stringValue ( "ContactNumber" );
}

/**
 * weist der Property ContactNumber einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setContactNumber ( String value )
{
  // This changes the key property as well, since getId returns the same value.
  this.data.setValue ( "ContactNumber", value );
}

/**
 * Liefert true, wenn der Wert der Property ContactNumber <code>null</code> ist.
 * @return true, wenn der Wert der Property ContactNumber <code>null</code> ist, oder sonst false
 */
public boolean getNull_ContactNumber ( )
{
  return this.data.getNull ( "ContactNumber" );
}

/**
 * Setzt der Wert der Property ContactNumber auf <code>null</code>.
 */
public void setNull_ContactNumber ( )
{
  // Clearing ContactNumber also clears what getId returns.
  this.data.setNull ( "ContactNumber" );
}

/**
 * liefert den Wert der Property Customer1.
 * @return der Wert der Property Customer1
 */
public String getCustomer1 ( )
{ 
  return this.data.stringValue ( "Customer1" );
}

/**
 * weist der Property Customer1 einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCustomer1 ( String value )
{
  this.data.setValue ( "Customer1", value );
}

/**
 * Liefert true, wenn der Wert der Property Customer1 <code>null</code> ist.
 * @return true, wenn der Wert der Property Customer1 <code>null</code> ist, oder sonst false
 */
public boolean getNull_Customer1 ( )
{
  return this.data.getNull ( "Customer1" );
}

/**
 * Setzt der Wert der Property Customer1 auf <code>null</code>.
 */
public void setNull_Customer1 ( )
{
  this.data.setNull ( "Customer1" );
}

/**
 * liefert den Wert der Property Customer2.
 * @return der Wert der Property Customer2
 */
public String getCustomer2 ( )
{ 
  return this.data.stringValue ( "Customer2" );
}

/**
 * weist der Property Customer2 einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCustomer2 ( String value )
{
  this.data.setValue ( "Customer2", value );
}

/**
 * Liefert true, wenn der Wert der Property Customer2 <code>null</code> ist.
 * @return true, wenn der Wert der Property Customer2 <code>null</code> ist, oder sonst false
 */
public boolean getNull_Customer2 ( )
{
  return this.data.getNull ( "Customer2" );
}

/**
 * Setzt der Wert der Property Customer2 auf <code>null</code>.
 */
public void setNull_Customer2 ( )
{
  this.data.setNull ( "Customer2" );
}

/**
 * liefert den Wert der Property Customer3.
 * @return der Wert der Property Customer3
 */
public String getCustomer3 ( )
{ 
  return this.data.stringValue ( "Customer3" );
}

/**
 * weist der Property Customer3 einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCustomer3 ( String value )
{
  this.data.setValue ( "Customer3", value );
}

/**
 * Liefert true, wenn der Wert der Property Customer3 <code>null</code> ist.
 * @return true, wenn der Wert der Property Customer3 <code>null</code> ist, oder sonst false
 */
public boolean getNull_Customer3 ( )
{
  return this.data.getNull ( "Customer3" );
}

/**
 * Setzt der Wert der Property Customer3 auf <code>null</code>.
 */
public void setNull_Customer3 ( )
{
  this.data.setNull ( "Customer3" );
}

/**
 * liefert den Wert der Property Category.
 * @return der Wert der Property Category
 */
public String getCategory ( )
{ 
  return this.data.stringValue ( "Category" );
}

/**
 * weist der Property Category einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCategory ( String value )
{
  this.data.setValue ( "Category", value );
}

/**
 * Liefert true, wenn der Wert der Property Category <code>null</code> ist.
 * @return true, wenn der Wert der Property Category <code>null</code> ist, oder sonst false
 */
public boolean getNull_Category ( )
{
  return this.data.getNull ( "Category" );
}

/**
 * Setzt der Wert der Property Category auf <code>null</code>.
 */
public void setNull_Category ( )
{
  this.data.setNull ( "Category" );
}

/**
 * liefert den Wert der Property Reference.
 * @return der Wert der Property Reference
 */
public String getReference ( )
{ 
  return this.data.stringValue ( "Reference" );
}

/**
 * weist der Property Reference einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setReference ( String value )
{
  this.data.setValue ( "Reference", value );
}

/**
 * Liefert true, wenn der Wert der Property Reference <code>null</code> ist.
 * @return true, wenn der Wert der Property Reference <code>null</code> ist, oder sonst false
 */
public boolean getNull_Reference ( )
{
  return this.data.getNull ( "Reference" );
}

/**
 * Setzt der Wert der Property Reference auf <code>null</code>.
 */
public void setNull_Reference ( )
{
  this.data.setNull ( "Reference" );
}

/**
 * liefert den Wert der Property ContactType.
 * @return der Wert der Property ContactType
 */
public String getContactType ( )
{ 
  return this.data.stringValue ( "ContactType" );
}

/**
 * weist der Property ContactType einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setContactType ( String value )
{
  this.data.setValue ( "ContactType", value );
}

/**
 * Liefert true, wenn der Wert der Property ContactType <code>null</code> ist.
 * @return true, wenn der Wert der Property ContactType <code>null</code> ist, oder sonst false
 */
public boolean getNull_ContactType ( )
{
  return this.data.getNull ( "ContactType" );
}

/**
 * Setzt der Wert der Property ContactType auf <code>null</code>.
 */
public void setNull_ContactType ( )
{
  this.data.setNull ( "ContactType" );
}

/**
 * liefert den Wert der Property Branch.
 * @return der Wert der Property Branch
 */
public String getBranch ( )
{ 
  return this.data.stringValue ( "Branch" );
}

/**
 * weist der Property Branch einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setBranch ( String value )
{
  this.data.setValue ( "Branch", value );
}

/**
 * Liefert true, wenn der Wert der Property Branch <code>null</code> ist.
 * @return true, wenn der Wert der Property Branch <code>null</code> ist, oder sonst false
 */
public boolean getNull_Branch ( )
{
  return this.data.getNull ( "Branch" );
}

/**
 * Setzt der Wert der Property Branch auf <code>null</code>.
 */
public void setNull_Branch ( )
{
  this.data.setNull ( "Branch" );
}

/**
 * liefert den Wert der Property Address.
 * @return der Wert der Property Address
 */
public String getAddress ( )
{ 
  return this.data.stringValue ( "Address" );
}

/**
 * weist der Property Address einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setAddress ( String value )
{
  this.data.setValue ( "Address", value );
}

/**
 * Liefert true, wenn der Wert der Property Address <code>null</code> ist.
 * @return true, wenn der Wert der Property Address <code>null</code> ist, oder sonst false
 */
public boolean getNull_Address ( )
{
  return this.data.getNull ( "Address" );
}

/**
 * Setzt der Wert der Property Address auf <code>null</code>.
 */
public void setNull_Address ( )
{
  this.data.setNull ( "Address" );
}

/**
 * liefert den Wert der Property PostalCode.
 * @return der Wert der Property PostalCode
 */
public String getPostalCode ( )
{ 
  return this.data.stringValue ( "PostalCode" );
}

/**
 * weist der Property PostalCode einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setPostalCode ( String value )
{
  this.data.setValue ( "PostalCode", value );
}

/**
 * Liefert true, wenn der Wert der Property PostalCode <code>null</code> ist.
 * @return true, wenn der Wert der Property PostalCode <code>null</code> ist, oder sonst false
 */
public boolean getNull_PostalCode ( )
{
  return this.data.getNull ( "PostalCode" );
}

/**
 * Setzt der Wert der Property PostalCode auf <code>null</code>.
 */
public void setNull_PostalCode ( )
{
  this.data.setNull ( "PostalCode" );
}

/**
 * liefert den Wert der Property City.
 * @return der Wert der Property City
 */
public String getCity ( )
{ 
  return this.data.stringValue ( "City" );
}

/**
 * weist der Property City einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCity ( String value )
{
  this.data.setValue ( "City", value );
}

/**
 * Liefert true, wenn der Wert der Property City <code>null</code> ist.
 * @return true, wenn der Wert der Property City <code>null</code> ist, oder sonst false
 */
public boolean getNull_City ( )
{
  return this.data.getNull ( "City" );
}

/**
 * Setzt der Wert der Property City auf <code>null</code>.
 */
public void setNull_City ( )
{
  this.data.setNull ( "City" );
}

/**
 * liefert den Wert der Property Country.
 * @return der Wert der Property Country
 */
public String getCountry ( )
{ 
  return this.data.stringValue ( "Country" );
}

/**
 * weist der Property Country einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCountry ( String value )
{
  this.data.setValue ( "Country", value );
}

/**
 * Liefert true, wenn der Wert der Property Country <code>null</code> ist.
 * @return true, wenn der Wert der Property Country <code>null</code> ist, oder sonst false
 */
public boolean getNull_Country ( )
{
  return this.data.getNull ( "Country" );
}

/**
 * Setzt der Wert der Property Country auf <code>null</code>.
 */
public void setNull_Country ( )
{
  this.data.setNull ( "Country" );
}

/**
 * liefert den Wert der Property Language.
 * @return der Wert der Property Language
 */
public String getLanguage ( )
{ 
  return this.data.stringValue ( "Language" );
}

/**
 * weist der Property Language einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setLanguage ( String value )
{
  this.data.setValue ( "Language", value );
}

/**
 * Liefert true, wenn der Wert der Property Language <code>null</code> ist.
 * @return true, wenn der Wert der Property Language <code>null</code> ist, oder sonst false
 */
public boolean getNull_Language ( )
{
  return this.data.getNull ( "Language" );
}

/**
 * Setzt der Wert der Property Language auf <code>null</code>.
 */
public void setNull_Language ( )
{
  this.data.setNull ( "Language" );
}

/**
 * liefert den Wert der Property PhoneNumber.
 * @return der Wert der Property PhoneNumber
 */
public String getPhoneNumber ( )
{ 
  return this.data.stringValue ( "PhoneNumber" );
}

/**
 * weist der Property PhoneNumber einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setPhoneNumber ( String value )
{
  this.data.setValue ( "PhoneNumber", value );
}

/**
 * Liefert true, wenn der Wert der Property PhoneNumber <code>null</code> ist.
 * @return true, wenn der Wert der Property PhoneNumber <code>null</code> ist, oder sonst false
 */
public boolean getNull_PhoneNumber ( )
{
  return this.data.getNull ( "PhoneNumber" );
}

/**
 * Setzt der Wert der Property PhoneNumber auf <code>null</code>.
 */
public void setNull_PhoneNumber ( )
{
  this.data.setNull ( "PhoneNumber" );
}

/**
 * liefert den Wert der Property FaxNumber.
 * @return der Wert der Property FaxNumber
 */
public String getFaxNumber ( )
{ 
  return this.data.stringValue ( "FaxNumber" );
}

/**
 * weist der Property FaxNumber einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setFaxNumber ( String value )
{
  this.data.setValue ( "FaxNumber", value );
}

/**
 * Liefert true, wenn der Wert der Property FaxNumber <code>null</code> ist.
 * @return true, wenn der Wert der Property FaxNumber <code>null</code> ist, oder sonst false
 */
public boolean getNull_FaxNumber ( )
{
  return this.data.getNull ( "FaxNumber" );
}

/**
 * Setzt der Wert der Property FaxNumber auf <code>null</code>.
 */
public void setNull_FaxNumber ( )
{
  this.data.setNull ( "FaxNumber" );
}

/**
 * liefert den Wert der Property Email.
 * @return der Wert der Property Email
 */
public String getEmail ( )
{ 
  return this.data.stringValue ( "Email" );
}

/**
 * weist der Property Email einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setEmail ( String value )
{
  this.data.setValue ( "Email", value );
}

/**
 * Liefert true, wenn der Wert der Property Email <code>null</code> ist.
 * @return true, wenn der Wert der Property Email <code>null</code> ist, oder sonst false
 */
public boolean getNull_Email ( )
{
  return this.data.getNull ( "Email" );
}

/**
 * Setzt der Wert der Property Email auf <code>null</code>.
 */
public void setNull_Email ( )
{
  this.data.setNull ( "Email" );
}

/**
 * liefert den Wert der Property WWW.
 * @return der Wert der Property WWW
 */
public String getWWW ( )
{ 
  return this.data.stringValue ( "WWW" );
}

/**
 * weist der Property WWW einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setWWW ( String value )
{
  this.data.setValue ( "WWW", value );
}

/**
 * Liefert true, wenn der Wert der Property WWW <code>null</code> ist.
 * @return true, wenn der Wert der Property WWW <code>null</code> ist, oder sonst false
 */
public boolean getNull_WWW ( )
{
  return this.data.getNull ( "WWW" );
}

/**
 * Setzt der Wert der Property WWW auf <code>null</code>.
 */
public void setNull_WWW ( )
{
  this.data.setNull ( "WWW" );
}

/**
 * liefert den Wert der Property Employee.
 * @return der Wert der Property Employee
 */
public Entity getEmployee ( ) throws DataNotFoundException
{ 
  // Reading Employee declares the checked DataNotFoundException, so callers must handle it.
  // getNull_Employee declares no checked exception and can test for null first.
  return this.data.entityValue ( "Employee" );
}

/**
 * weist der Property Employee einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setEmployee ( Entity value )
{
  // The Entity is passed on unchanged; nothing here checks its type against what the Employee
  // property expects.
  this.data.setValue ( "Employee", value );
}

/**
 * Liefert true, wenn der Wert der Property Employee <code>null</code> ist.
 * @return true, wenn der Wert der Property Employee <code>null</code> ist, oder sonst false
 */
public boolean getNull_Employee ( )
{
  return this.data.getNull ( "Employee" );
}

/**
 * Setzt der Wert der Property Employee auf <code>null</code>.
 */
public void setNull_Employee ( )
{
  this.data.setNull ( "Employee" );
}

/**
 * liefert den Wert der Property Employees.
 * @return der Wert der Property Employees
 */
public Collection getEmployees ( )
{ 
  // The Collection is a raw type, so the compiler does not check its element type. A wrong element
  // only fails where it is cast.
  return this.data.collectionValue ( "Employees" );
}

/**
 * weist der Property Employees einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setEmployees ( Collection value )
{
  // The Collection is passed on as given; no element type is checked here.
  this.data.setValue ( "Employees", value );
}

/**
 * Liefert true, wenn der Wert der Property Employees <code>null</code> ist.
 * @return true, wenn der Wert der Property Employees <code>null</code> ist, oder sonst false
 */
public boolean getNull_Employees ( )
{
  return this.data.getNull ( "Employees" );
}

/**
 * Setzt der Wert der Property Employees auf <code>null</code>.
 */
public void setNull_Employees ( )
{
  this.data.setNull ( "Employees" );
}

/**
 * liefert den Wert der Property PaymentPeriod.
 * @return der Wert der Property PaymentPeriod
 */
public int getPaymentPeriod ( )
{ 
  // A primitive int cannot hold null, so the result alone does not show whether PaymentPeriod is
  // unset. Check getNull_PaymentPeriod first when that matters.
  return this.data.intValue ( "PaymentPeriod" );
}

/**
 * weist der Property PaymentPeriod einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setPaymentPeriod ( int value )
{
  // An int argument is never null. setNull_PaymentPeriod is the only way to clear this property.
  this.data.setValue ( "PaymentPeriod", value );
}

/**
 * Liefert true, wenn der Wert der Property PaymentPeriod <code>null</code> ist.
 * @return true, wenn der Wert der Property PaymentPeriod <code>null</code> ist, oder sonst false
 */
public boolean getNull_PaymentPeriod ( )
{
  return this.data.getNull ( "PaymentPeriod" );
}

/**
 * Setzt der Wert der Property PaymentPeriod auf <code>null</code>.
 */
public void setNull_PaymentPeriod ( )
{
  this.data.setNull ( "PaymentPeriod" );
}

/**
 * liefert den Wert der Property Currency.
 * @return der Wert der Property Currency
 */
public Entity getCurrency ( ) throws DataNotFoundException
{ 
  // Reading Currency declares the checked DataNotFoundException, so callers must handle it.
  // getNull_Currency declares no checked exception and can test for null first.
  return this.data.entityValue ( "Currency" );
}

/**
 * weist der Property Currency einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCurrency ( Entity value )
{
  // The Entity is passed on unchanged; nothing here checks its type against what the Currency
  // property expects.
  this.data.setValue ( "Currency", value );
}

/**
 * Liefert true, wenn der Wert der Property Currency <code>null</code> ist.
 * @return true, wenn der Wert der Property Currency <code>null</code> ist, oder sonst false
 */
public boolean getNull_Currency ( )
{
  return this.data.getNull ( "Currency" );
}

/**
 * Setzt der Wert der Property Currency auf <code>null</code>.
 */
public void setNull_Currency ( )
{
  this.data.setNull ( "Currency" );
}

/**
 * liefert den Wert der Property ValueAddedTax.
 * @return der Wert der Property ValueAddedTax
 */
public Entity getValueAddedTax ( ) throws DataNotFoundException
{ 
  // Reading ValueAddedTax declares the checked DataNotFoundException, so callers must handle it.
  // getNull_ValueAddedTax declares no checked exception and can test for null first.
  return this.data.entityValue ( "ValueAddedTax" );
}

/**
 * weist der Property ValueAddedTax einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setValueAddedTax ( Entity value )
{
  // The Entity is passed on unchanged; nothing here checks its type against what the ValueAddedTax
  // property expects.
  this.data.setValue ( "ValueAddedTax", value );
}

/**
 * Liefert true, wenn der Wert der Property ValueAddedTax <code>null</code> ist.
 * @return true, wenn der Wert der Property ValueAddedTax <code>null</code> ist, oder sonst false
 */
public boolean getNull_ValueAddedTax ( )
{
  return this.data.getNull ( "ValueAddedTax" );
}

/**
 * Setzt der Wert der Property ValueAddedTax auf <code>null</code>.
 */
public void setNull_ValueAddedTax ( )
{
  this.data.setNull ( "ValueAddedTax" );
}

/**
 * liefert den Wert der Property HourlyPrice.
 * @return der Wert der Property HourlyPrice
 */
public double getHourlyPrice ( )
{ 
  // A primitive double cannot hold null, so the result alone does not show whether HourlyPrice is
  // unset. Check getNull_HourlyPrice first when that matters.
  return this.data.doubleValue ( "HourlyPrice" );
}

/**
 * weist der Property HourlyPrice einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setHourlyPrice ( double value )
{
  // A double argument is never null. setNull_HourlyPrice is the only way to clear this property.
  this.data.setValue ( "HourlyPrice", value );
}

/**
 * Liefert true, wenn der Wert der Property HourlyPrice <code>null</code> ist.
 * @return true, wenn der Wert der Property HourlyPrice <code>null</code> ist, oder sonst false
 */
public boolean getNull_HourlyPrice ( )
{
  return this.data.getNull ( "HourlyPrice" );
}

/**
 * Setzt der Wert der Property HourlyPrice auf <code>null</code>.
 */
public void setNull_HourlyPrice ( )
{
  this.data.setNull ( "HourlyPrice" );
}

/**
 * liefert den Wert der Property TradeDiscount.
 * @return der Wert der Property TradeDiscount
 */
public double getTradeDiscount ( )
{ 
  // A primitive double cannot hold null, so the result alone does not show whether TradeDiscount
  // is unset. Check getNull_TradeDiscount first when that matters.
  return this.data.doubleValue ( "TradeDiscount" );
}

/**
 * weist der Property TradeDiscount einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setTradeDiscount ( double value )
{
  // A double argument is never null. setNull_TradeDiscount is the only way to clear this property.
  this.data.setValue ( "TradeDiscount", value );
}

/**
 * Liefert true, wenn der Wert der Property TradeDiscount <code>null</code> ist.
 * @return true, wenn der Wert der Property TradeDiscount <code>null</code> ist, oder sonst false
 */
public boolean getNull_TradeDiscount ( )
{
  return this.data.getNull ( "TradeDiscount" );
}

/**
 * Setzt der Wert der Property TradeDiscount auf <code>null</code>.
 */
public void setNull_TradeDiscount ( )
{
  this.data.setNull ( "TradeDiscount" );
}

/**
 * liefert den Wert der Property Bank.
 * @return der Wert der Property Bank
 */
public Collection getBank ( )
{ 
  // The Collection is a raw type, so the compiler does not check its element type. A wrong element
  // only fails where it is cast.
  return this.data.collectionValue ( "Bank" );
}

/**
 * weist der Property Bank einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setBank ( Collection value )
{
  // The Collection is passed on as given; no element type is checked here.
  this.data.setValue ( "Bank", value );
}

/**
 * Liefert true, wenn der Wert der Property Bank <code>null</code> ist.
 * @return true, wenn der Wert der Property Bank <code>null</code> ist, oder sonst false
 */
public boolean getNull_Bank ( )
{
  return this.data.getNull ( "Bank" );
}

/**
 * Setzt der Wert der Property Bank auf <code>null</code>.
 */
public void setNull_Bank ( )
{
  this.data.setNull ( "Bank" );
}

/**
 * liefert den Wert der Property Special.
 * @return der Wert der Property Special
 */
public String getSpecial ( )
{ 
  return this.data.stringValue ( "Special" );
}

/**
 * weist der Property Special einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setSpecial ( String value )
{
  this.data.setValue ( "Special", value );
}

/**
 * Liefert true, wenn der Wert der Property Special <code>null</code> ist.
 * @return true, wenn der Wert der Property Special <code>null</code> ist, oder sonst false
 */
public boolean getNull_Special ( )
{
  return this.data.getNull ( "Special" );
}

/**
 * Setzt der Wert der Property Special auf <code>null</code>.
 */
public void setNull_Special ( )
{
  this.data.setNull ( "Special" );
}

/**
 * liefert den Wert der Property Product.
 * @return der Wert der Property Product
 */
public String getProduct ( )
{ 
  return this.data.stringValue ( "Product" );
}

/**
 * weist der Property Product einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setProduct ( String value )
{
  this.data.setValue ( "Product", value );
}

/**
 * Liefert true, wenn der Wert der Property Product <code>null</code> ist.
 * @return true, wenn der Wert der Property Product <code>null</code> ist, oder sonst false
 */
public boolean getNull_Product ( )
{
  return this.data.getNull ( "Product" );
}

/**
 * Setzt der Wert der Property Product auf <code>null</code>.
 */
public void setNull_Product ( )
{
  this.data.setNull ( "Product" );
}

/**
 * liefert den Wert der Property OwnSupplierNumber.
 * @return der Wert der Property OwnSupplierNumber
 */
public String getOwnSupplierNumber ( )
{ 
  return this.data.stringValue ( "OwnSupplierNumber" );
}

/**
 * weist der Property OwnSupplierNumber einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setOwnSupplierNumber ( String value )
{
  this.data.setValue ( "OwnSupplierNumber", value );
}

/**
 * Liefert true, wenn der Wert der Property OwnSupplierNumber <code>null</code> ist.
 * @return true, wenn der Wert der Property OwnSupplierNumber <code>null</code> ist, oder sonst false
 */
public boolean getNull_OwnSupplierNumber ( )
{
  return this.data.getNull ( "OwnSupplierNumber" );
}

/**
 * Setzt der Wert der Property OwnSupplierNumber auf <code>null</code>.
 */
public void setNull_OwnSupplierNumber ( )
{
  this.data.setNull ( "OwnSupplierNumber" );
}

/**
 * liefert den Wert der Property CustomerNumber.
 * @return der Wert der Property CustomerNumber
 */
public String getCustomerNumber ( )
{ 
  return this.data.stringValue ( "CustomerNumber" );
}

/**
 * weist der Property CustomerNumber einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setCustomerNumber ( String value )
{
  this.data.setValue ( "CustomerNumber", value );
}

/**
 * Liefert true, wenn der Wert der Property CustomerNumber <code>null</code> ist.
 * @return true, wenn der Wert der Property CustomerNumber <code>null</code> ist, oder sonst false
 */
public boolean getNull_CustomerNumber ( )
{
  return this.data.getNull ( "CustomerNumber" );
}

/**
 * Setzt der Wert der Property CustomerNumber auf <code>null</code>.
 */
public void setNull_CustomerNumber ( )
{
  this.data.setNull ( "CustomerNumber" );
}

/**
 * liefert den Wert der Property Blocked.
 * @return der Wert der Property Blocked
 */
public boolean getBlocked ( )
{ 
  // A primitive boolean cannot hold null, so false here does not show whether Blocked is unset.
  // Check getNull_Blocked first when that matters.
  return this.data.booleanValue ( "Blocked" );
}

/**
 * weist der Property Blocked einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setBlocked ( boolean value )
{
  // A boolean argument is never null. setNull_Blocked is the only way to clear this property.
  this.data.setValue ( "Blocked", value );
}

/**
 * Liefert true, wenn der Wert der Property Blocked <code>null</code> ist.
 * @return true, wenn der Wert der Property Blocked <code>null</code> ist, oder sonst false
 */
public boolean getNull_Blocked ( )
{
  return this.data.getNull ( "Blocked" );
}

/**
 * Setzt der Wert der Property Blocked auf <code>null</code>.
 */
public void setNull_Blocked ( )
{
  this.data.setNull ( "Blocked" );
}

/**
 * liefert den Wert der Property ReasonForBlocking.
 * @return der Wert der Property ReasonForBlocking
 */
public String getReasonForBlocking ( )
{ 
  // ReasonForBlocking is stored separately from Blocked. Nothing here keeps the two consistent
  // when one of them changes.
  return this.data.stringValue ( "ReasonForBlocking" );
}

/**
 * weist der Property ReasonForBlocking einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setReasonForBlocking ( String value )
{
  this.data.setValue ( "ReasonForBlocking", value );
}

/**
 * Liefert true, wenn der Wert der Property ReasonForBlocking <code>null</code> ist.
 * @return true, wenn der Wert der Property ReasonForBlocking <code>null</code> ist, oder sonst false
 */
public boolean getNull_ReasonForBlocking ( )
{
  return this.data.getNull ( "ReasonForBlocking" );
}

/**
 * Setzt der Wert der Property ReasonForBlocking auf <code>null</code>.
 */
public void setNull_ReasonForBlocking ( )
{
  this.data.setNull ( "ReasonForBlocking" );
}

/**
 * liefert den Wert der Property Private.
 * @return der Wert der Property Private
 */
public boolean getPrivate ( )
{ 
  // A primitive boolean cannot hold null, so false here does not show whether Private is unset.
  // Check getNull_Private first when that matters.
  return this.data.booleanValue ( "Private" );
}

/**
 * weist der Property Private einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setPrivate ( boolean value )
{
  // A boolean argument is never null. setNull_Private is the only way to clear this property.
  this.data.setValue ( "Private", value );
}

/**
 * Liefert true, wenn der Wert der Property Private <code>null</code> ist.
 * @return true, wenn der Wert der Property Private <code>null</code> ist, oder sonst false
 */
public boolean getNull_Private ( )
{
  return this.data.getNull ( "Private" );
}

/**
 * Setzt der Wert der Property Private auf <code>null</code>.
 */
public void setNull_Private ( )
{
  this.data.setNull ( "Private" );
}

/**
 * liefert den Wert der Property Addresses.
 * @return der Wert der Property Addresses
 */
public Collection getAddresses ( )
{ 
  // The Collection is a raw type, so the compiler does not check its element type. A wrong element
  // only fails where it is cast.
  return this.data.collectionValue ( "Addresses" );
}

/**
 * weist der Property Addresses einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setAddresses ( Collection value )
{
  // The Collection is passed on as given; no element type is checked here.
  this.data.setValue ( "Addresses", value );
}

/**
 * Liefert true, wenn der Wert der Property Addresses <code>null</code> ist.
 * @return true, wenn der Wert der Property Addresses <code>null</code> ist, oder sonst false
 */
public boolean getNull_Addresses ( )
{
  return this.data.getNull ( "Addresses" );
}

/**
 * Setzt der Wert der Property Addresses auf <code>null</code>.
 */
public void setNull_Addresses ( )
{
  this.data.setNull ( "Addresses" );
}

/**
 * liefert den Wert der Property Contacts.
 * @return der Wert der Property Contacts
 */
public Collection getContacts ( )
{ 
  // The Collection is a raw type, so the compiler does not check its element type. A wrong element
  // only fails where it is cast.
  return this.data.collectionValue ( "Contacts" );
}

/**
 * weist der Property Contacts einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setContacts ( Collection value )
{
  // The Collection is passed on as given; no element type is checked here.
  this.data.setValue ( "Contacts", value );
}

/**
 * Liefert true, wenn der Wert der Property Contacts <code>null</code> ist.
 * @return true, wenn der Wert der Property Contacts <code>null</code> ist, oder sonst false
 */
public boolean getNull_Contacts ( )
{
  return this.data.getNull ( "Contacts" );
}

/**
 * Setzt der Wert der Property Contacts auf <code>null</code>.
 */
public void setNull_Contacts ( )
{
  this.data.setNull ( "Contacts" );
}

/**
 * liefert den Wert der Property MarketingActions.
 * @return der Wert der Property MarketingActions
 */
public Collection getMarketingActions ( )
{ 
  // The Collection is a raw type, so the compiler does not check its element type. A wrong element
  // only fails where it is cast.
  return this.data.collectionValue ( "MarketingActions" );
}

/**
 * weist der Property MarketingActions einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setMarketingActions ( Collection value )
{
  // The Collection is passed on as given; no element type is checked here.
  this.data.setValue ( "MarketingActions", value );
}

/**
 * Liefert true, wenn der Wert der Property MarketingActions <code>null</code> ist.
 * @return true, wenn der Wert der Property MarketingActions <code>null</code> ist, oder sonst false
 */
public boolean getNull_MarketingActions ( )
{
  return this.data.getNull ( "MarketingActions" );
}

/**
 * Setzt der Wert der Property MarketingActions auf <code>null</code>.
 */
public void setNull_MarketingActions ( )
{
  this.data.setNull ( "MarketingActions" );
}

/**
 * liefert den Wert der Property Note.
 * @return der Wert der Property Note
 */
public String getNote ( )
{ 
  return this.data.stringValue ( "Note" );
}

/**
 * weist der Property Note einen neuen Wert zu.
 * @param value der neue Wert
 */
public void setNote ( String value )
{
  this.data.setValue ( "Note", value );
}

/**
 * Liefert true, wenn der Wert der Property Note <code>null</code> ist.
 * @return true, wenn der Wert der Property Note <code>null</code> ist, oder sonst false
 */
public boolean getNull_Note ( )
{
  return this.data.getNull ( "Note" );
}

/**
 * Setzt der Wert der Property Note auf <code>null</code>.
 */
public void setNull_Note ( )
{
  this.data.setNull ( "Note" );
}


/**
 * The id of a customer is the ContactNumber property under another name. This matches the key name
 * "ContactNumber" that every constructor hands to the superclass. Renaming that property means
 * changing all four constructors, getId, setId and the ContactNumber accessors together.
 */
public String getId ()
{
  return getContactNumber();
}
public void setId ( String contactNumber )
{
  // Setting the id overwrites ContactNumber, so the new value also shows through getContactNumber.
  // Calling setContactNumber changes the id in the same way.
  setContactNumber( contactNumber ); 
}

}
