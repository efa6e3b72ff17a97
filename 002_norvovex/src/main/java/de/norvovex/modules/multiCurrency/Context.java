/*
 * Reads a document template once and collects, per field, the multi-currency operation it declares
 * and the names of the fields that act as conversion date, foreign currency, local currency and
 * value-added tax. After the constructor the instance only serves reads. Iteration yields the
 * operations in sort order, and each Operation calls back into the getters to resolve currencies,
 * the date and the tax link for one document. MultiCurrency.recalculate builds a fresh instance
 * for every recalculation.
 */
package de.norvovex.modules.multiCurrency;

import com.cyteto.v20.J;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A context for multi-currency operations on the documents of a template.
 */
public class Context implements Iterable<Operation> {

  /**
   * SortKey orders by the MultiCurrencyOrder property first and by declaration order second; the
   * insertion count makes every key distinct, so no operation replaces another.
   */
  private SortedMap<SortKey, Operation> operations = new TreeMap<SortKey, Operation>();

  private MoneyExchange moneyExchange;
  /**
   * Taken from the exchange's default currency at construction and returned for every document
   * whatever its content.
   */
  private Currency internalCurrency;
  /**
   * Each role name is the last template field whose MultiCurrencyField property named that role,
   * and stays null if none did.
   */
  private String conversionDateField;
  private String foreignCurrencyField;
  private String localCurrencyField;
  private String valueAddedTaxField;
  private Projectile projectile;

  public Context( DocumentTemplate template, Projectile projectile ) {

    this.projectile = projectile;
    moneyExchange = projectile.getMoneyExchange();
    internalCurrency = projectile.getCurrencyByPrintConstant(
        moneyExchange.getDefaultCurrency()
    );

    // One field may carry both an operation and a role, so the two properties are checked
    // independently.
    for( DocumentField field : template ) {

      Value property = field.getProperty( "MultiCurrencyOperation" );

      if( J.notNull( property )) {

        // Enum valueOf throws IllegalArgumentException when the text names no Type constant.
        Operation.Type type = Operation.Type.valueOf( property.stringValue() );

        Operation operation = new Operation( type, field );
        
        SortKey sortKey = new SortKey(
            field.getProperty("MultiCurrencyOrder"),
            operations.size()
        );
        operations.put( sortKey, operation );

      }

      property = field.getProperty( "MultiCurrencyField" );

      if( J.notNull( property )) {

        if( J.equal( "ConversionDate", property.stringValue() )) {

          conversionDateField = field.getName();

        } else if( J.equal( "ForeignCurrency", property.stringValue() )) {

          foreignCurrencyField = field.getName();

        } else if( J.equal( "LocalCurrency", property.stringValue() )) {

          localCurrencyField = field.getName();

        } else if( J.equal( "ValueAddedTax", property.stringValue() )) {

          valueAddedTaxField = field.getName();

        }

      }

    }

  }

  @Override
  public Iterator<Operation> iterator() {

    return operations.values().iterator();

  }

  public MoneyExchange getMoneyExchange() {

    return moneyExchange;

  }

  public Currency getInternalCurrency( Document document ) {

    return internalCurrency;

  }

  public DateTime getConversionDate( Document document ) {

    // With no date in the document the conversion uses the application's current time.
    if( !document.has( conversionDateField )) {

      return document.getApplication().now();

    }

    return document.dateValue( conversionDateField );

  }

  public Currency getForeignCurrency( Document document ) {

    if( !document.has( foreignCurrencyField )) {

      // The foreign, local and tax getters throw instead of falling back, so an operation needing
      // one of these roles fails on documents without that field.
      throw new RuntimeException( "No field defined for multi currence foreign currency " +
          "(MultiCurrencyField=\"ForeignCurrency\")." );

    }

    return projectile.getCurrencyByLink( document.documentLinkValue( foreignCurrencyField ));

  }

  public Currency getLocalCurrency( Document document ) {

    if( !document.has( localCurrencyField )) {

      throw new RuntimeException( "No field defined for multi currence foreign currency " +
          "(MultiCurrencyField=\"LocalCurrency\")." );

    }

    return projectile.getCurrencyByLink( document.documentLinkValue( localCurrencyField ));

  }

  public DocumentLink getValueAddedTax( Document document ) {

    if( !document.has( valueAddedTaxField )) {

      throw new RuntimeException( "No field defined for multi currence foreign currency " +
          "(MultiCurrencyField=\"ValueAddedTax\")." );

    }

    return document.documentLinkValue( valueAddedTaxField );

  }

  private class SortKey extends SimpleCompoundComparable {

    public SortKey( Value property, int size ) {

      // A missing order becomes an empty text paired with the running index, so two unordered
      // fields get keys ("",0) and ("",1) and keep template order.
      super(( property == null) ? "" : property.stringValue(), Integer.valueOf( size ));

    }

  }

}
