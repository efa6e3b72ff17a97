/*
 * Applies one configured calculation to a single document field: a currency conversion between
 * internal, foreign and local currency, a gross/net conversion through a value-added tax rate, or
 * a multiplication by a factor field. Each instance is built from a template field, which also
 * supplies the source and factor field names. MultiCurrency.recalculate asks inputsFilled first
 * and calls perform with the shared Context only if it returns true, stopping the whole sequence
 * at the first operation with incomplete inputs. perform reports whether the target moved by at
 * least 0.01.
 */
package de.norvovex.modules.multiCurrency;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;

/**
 * An operation on a document field configured by the MultiCurrencyOperation
 * property.
 */
class Operation {

  /**
   * Resolved by name from the MultiCurrencyOperation property, so these constant names must match
   * that text exactly.
   */
  public enum Type {

    ConvertForeignToInternal, ConvertInternalToForeign,
    ConvertForeignToLocal, ConvertInternalToLocal,
    ConvertGrossToNet, ConvertNetToGross,
    Multiply,
    ConvertLocalToInternal

  }

  private String sourceField;
  private String factorField;
  private Type type;
  private DocumentField field;

  public Operation( Type type, DocumentField field ) {

    this.type = type;
    this.field = field;
    // Both names are built by string concatenation with the property Value, so they hold its text
    // form; only Multiply reads factorField.
    sourceField = "" + field.getProperty( "MultiCurrencySource" );
    factorField = "" + field.getProperty( "MultiCurrencyFactor" );

  }

  /**
   * @param testOnly is true, the field value will NOT be set.
   */
  public boolean perform(
      Context context,
      Document document,
      boolean testOnly
  ) throws NoExchangeRateException, DataNotFoundException {

    boolean changed = false;

    // Every type needs a source field, so this check comes before the type dispatch.
    if( J.isEmpty( sourceField ) ) {

      throw new RuntimeException( "Misconfiguration of field " + field.getName() + 
          ". MultiCurrencyOpeation=\"" + type + "\" requires the definition of MultiCurrencySource" );

    }

    if( type == Type.ConvertForeignToInternal
        || type == Type.ConvertInternalToForeign
        || type == Type.ConvertInternalToLocal
        || type == Type.ConvertLocalToInternal
        || type == Type.ConvertForeignToLocal ) {

      // A null source clears the target to a typed null double; changed is true only when the
      // target still held a value.
      if( document.get( sourceField ).isNull() ) {

        changed = !document.get( field.getName() ).isNull();

        if( !testOnly ) {

          // destination is null, if source is null
          document.setValue( field.getName(), new Value( Value.TYPE_DOUBLE ));

        }

      } else {

        double sourceValue = document.doubleValue( sourceField );
        double targetValueOld = document.doubleValue( field.getName() );

        Currency sourceCurrency = null;
        Currency targetCurrency = null;

        // The type picks the currency pair, e.g. ConvertForeignToLocal uses foreign as source and
        // local as target; the Context getters throw if the document lacks the role field.
        if( type == Type.ConvertInternalToForeign ) {

          sourceCurrency = context.getInternalCurrency( document );
          targetCurrency = context.getForeignCurrency( document );

        } else if( type == Type.ConvertInternalToLocal ) {

          sourceCurrency = context.getInternalCurrency( document );
          targetCurrency = context.getLocalCurrency( document );

        } else if( type == Type.ConvertForeignToInternal ) {

          sourceCurrency = context.getForeignCurrency( document );
          targetCurrency = context.getInternalCurrency( document );

        } else if( type == Type.ConvertForeignToLocal ) {

          sourceCurrency = context.getForeignCurrency( document );
          targetCurrency = context.getLocalCurrency( document );

        } else if( type == Type.ConvertLocalToInternal ) {

          sourceCurrency = context.getLocalCurrency( document );
          targetCurrency = context.getInternalCurrency( document );

        }

        DateTime conversionDate = context.getConversionDate( document );

        MoneyExchange moneyExchange = context.getMoneyExchange();

        // Converts by print constants at the document's conversion date, then rounds to the target
        // currency's precision, e.g. 10.0 at rate 1.0837 gives 10.837, stored as 10.84 for two
        // digits.
        double targetValueNew = moneyExchange.convert(
            sourceValue,
            sourceCurrency.getPrintConstant(),
            targetCurrency.getPrintConstant(),
            conversionDate
        );
        targetValueNew = Value.round(
            targetValueNew,
            targetCurrency.getPrecision()
        );

        // A difference below 0.01 reports no change, yet outside test mode the rounded value is
        // written anyway.
        changed = Math.abs( targetValueOld - targetValueNew ) >= 0.01;
        if( !testOnly ) {

          document.setValue( field.getName(), targetValueNew );

        }

      }

    } else if( type == Type.ConvertGrossToNet
        || type == Type.ConvertNetToGross ) {

      if( document.get( sourceField ).isNull() ) {

        changed = !document.get( field.getName() ).isNull();

        if( !testOnly ) {

          document.setValue( field.getName(), new Value( Value.TYPE_DOUBLE ));

        }

      } else {

        Application application = document.getApplication();

        Document tax = application.load( context.getValueAddedTax( document ));

        // TaxAmount is a percentage turned into a multiplier: 19 becomes 1.19, so gross 119.00
        // yields net 100.00 and net 100.00 yields gross 119.00.
        double taxAmount = 1 + ( tax.doubleValue( "TaxAmount" ) / 100.0 );

        double targetValueOld = document.doubleValue( field.getName() );
        double sourceValue = document.doubleValue( sourceField );

        double targetValueNew = ( type == Type.ConvertGrossToNet )
            ? sourceValue / taxAmount : sourceValue * taxAmount;

        // The change test uses the unrounded result, while the stored value is rounded with 6 as
        // the precision.
        changed = Math.abs( targetValueOld - targetValueNew ) >= 0.01;
        if( !testOnly ) {

          document.setValue( field.getName(), Value.round( targetValueNew, 6 ));

        }

      }

    } else if( type == Type.Multiply ) {

      if( document.get( sourceField ).isNull() ) {

        changed = !document.get( field.getName() ).isNull();

        if( !testOnly ) {

          document.setValue( field.getName(), new Value( Value.TYPE_DOUBLE ));

        }

      } else {

        double targetValueOld = document.doubleValue( field.getName() );
        double sourceValue = document.doubleValue( sourceField );
        // Only a null source clears the target; the factor is read as it stands, e.g. source 12.5
        // times factor 2 stores 25 without rounding.
        double factorValue = document.doubleValue( factorField );

        double targetValueNew = sourceValue * factorValue;

        changed = Math.abs( targetValueOld - targetValueNew ) >= 0.01;
        if( !testOnly ) {

          document.setValue( field.getName(), targetValueNew );

        }

      }

    }

    return changed;

  }

  /**
   * Returns false when a prerequisite the type needs is null: the conversion date for currency
   * types, the foreign or local currency where used, and the tax link for gross/net. Multiply
   * always passes. A role field absent from the document throws from the Context getter rather
   * than returning false, and a false result makes recalculate skip this and all later operations.
   */
  public boolean inputsFilled( Context context, Document document ) {

    if( type == Type.ConvertForeignToInternal
        || type == Type.ConvertInternalToForeign
        || type == Type.ConvertInternalToLocal
        || type == Type.ConvertForeignToLocal
        || type == Type.ConvertLocalToInternal ) {

      if( context.getConversionDate( document ) == null ) {

        return false;

      }

    }

    if( type == Type.ConvertForeignToInternal
        || type == Type.ConvertInternalToForeign
        || type == Type.ConvertForeignToLocal ) {

      if( context.getForeignCurrency( document ) == null ) {

        return false;

      }

    }

    if( type == Type.ConvertForeignToLocal
        || type == Type.ConvertInternalToLocal
        || type == Type.ConvertLocalToInternal ) {

      if( context.getLocalCurrency( document ) == null ) {

        return false;

      }

    }

    if( type == Type.ConvertGrossToNet
        || type == Type.ConvertNetToGross ) {

      if( context.getValueAddedTax( document ) == null ) {

        return false;

      }

    }

    return true;

  }

  @Override
  public String toString() {

    // Gives a debugging form such as "Multiply Amount > Total".
    return type + " " + sourceField + " > " + field.getName();

  }

}
