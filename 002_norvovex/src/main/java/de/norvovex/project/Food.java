/*
 * Computes the meal deduction for a food entry of a travel and writes it to the entry's Amount
 * field. It first picks a daily allowance from the flat rate document, honouring the travel's
 * regulation. Under the MultiCurrency2 module it derives a currency factor from the flat rate
 * currency to the project currency. The amount then comes either from a percentage of the daily
 * allowance for the meal type, or from fixed configured meal rates when the travel is domestic and
 * no percentage applied.
 */
package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.money.Currency;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

/**
 *
 * This class implements the document type <Food>.
 *
 */
public class Food  {

  protected Document food;

  public Food(Document food) {
      this.food=food;
  }

  /**
   * Returns without change when food is null or a Receipt is set, so entries with a receipt keep
   * their Amount.
   */
  public static void calculateMealAmount(Document food, Document flatRate, DateTime travelBegin){

    if(food==null || (food.hasValue("Receipt") && !food.getValue("Receipt").isNull())) return;

    Application app = food.getApplication();

    // Einstellungen für evtl. vorhandene Pauschale
    Value foodCost = null;
    foodCost = food.getValue("FoodCost");

    int number = 0;
    double breakfast = 0.0;
    double breakfastHotel = 0.0;
    double lunch = 0.0;
    double dinner = 0.0;
    double amount = 0;

    number = food.intValue("Number");

    // Frühstück, Mittagessen und Abendbrot
    Projectile t = app.getComponentOfType(Projectile.class);
    ConfigDocument config = t.getConfig();

    // Pauschalen: (aber um es besser übersterioren zu können es auch bereits hier einlesen)

    Document travel = null;
    try {
        travel= food.followLink("Travel", false);
    }
    catch (Exception ex) {
        app.log(ex);
    }

    // The regulation flag selects DailyAllowance24New when the flat rate has that field. Otherwise
    // DailyAllowance24Internal is used, and allowance24 stays null if neither exists.
    boolean newRegulation = Travel.newRegulationApplies(travel, true);

    boolean travelAbroad = false;
    Value allowance24 = null;

    if (flatRate!=null) {
      travelAbroad = Travel.travelAbroad(flatRate);
      if (newRegulation && flatRate.hasValue("DailyAllowance24New")) {
        allowance24 = flatRate.getValue("DailyAllowance24New");
      } else if (flatRate.hasValue("DailyAllowance24Internal")) {
        allowance24 = flatRate.getValue("DailyAllowance24Internal");
      }
    }

    // factor converts one unit of the flat rate currency into the project currency on the food
    // entry's Date. Both currencies default to the default currency. factor stays 1 if the project
    // currency is missing, no rate exists, or any lookup fails; such errors are only logged.
    double factor = 1;
    // Pauschale umrechnen
    if(app.hasModule("MultiCurrency2")){
        String fromCurrency =  t.getDefaultCurrency().getPrintConstant();
        String toCurrency =  t.getDefaultCurrency().getPrintConstant();

        boolean multiCurrency2 = app.hasModule("MultiCurrency2");

        if(multiCurrency2) {

            try {
                Value currencyValue = food.getLinkedValue(null, "Travel.FlatRate.Currency", false, false);

                if(currencyValue != null && !currencyValue.isNull()) {
                    DocumentLink currencyDocumentLink = currencyValue.documentLinkValue();
                    currencyDocumentLink.setAccessControl(false);
                    Document currencyDoc = app.getDocument(currencyDocumentLink);
                    if(currencyDoc != null) {
                        fromCurrency = new Currency(currencyDoc).getPrintConstant();
                    }
                }//ende: if currencyValue

                Value projectCurrencyValue = food.getLinkedValue(null, "Travel.Project.ProjectCurrency", false, false);

                if(projectCurrencyValue != null && !projectCurrencyValue.isNull()){
                    DocumentLink projectCurrencyDocumentLink = projectCurrencyValue.documentLinkValue();
                    projectCurrencyDocumentLink.setAccessControl(false);
                    Document projectCurrencyDoc = app.getDocument(projectCurrencyDocumentLink);
                    if(projectCurrencyDoc != null) {
                        toCurrency = new Currency(projectCurrencyDoc).getPrintConstant();

                        MoneyExchange moneyExchange = t.getMoneyExchange();
                        try {
                          // Wechselkurs ermitteln
                          factor = moneyExchange.convert(1, fromCurrency, toCurrency, food.dateValue("Date"));
                        } catch (NoExchangeRateException ex) {
                          app.log(ex);
                        }
                    }
                }//ende: if ProjectCurrencyDoc

            }
            catch(Exception ex){
                app.log(ex);
            }
        }//ende: if multicurrency2
    }//ende multicurrency

    Double factorReduct = null;

    // The percentage route needs both a flat rate and an allowance. Example: allowance 28.0,
    // PercentageLunch 40 and Number 2 give factorReduct 0.8 and Amount 22.4 times factor. A meal
    // type with an empty percentage leaves factorReduct null.
    if (flatRate!=null&&allowance24!=null) {

      String mealType = "";
      if (!food.getValue("FoodCost").isNull()) {
        mealType = food.stringValue("FoodCost");
        // Frühstück
        if(mealType.equals("Breakfast") && !flatRate.getValue("PercentageBreakfast").isNull()) {
          factorReduct=flatRate.doubleValue("PercentageBreakfast")*0.01*number;
        } else if (mealType.equals("BreakfastHotel") && !flatRate.getValue("PercentageBreakfastHotel").isNull()) {
          factorReduct=flatRate.doubleValue("PercentageBreakfastHotel")*0.01*number;
              // Mittagessen
        } else if (mealType.equals("Lunch") && !flatRate.getValue("PercentageLunch").isNull()) {
          factorReduct=flatRate.doubleValue("PercentageLunch")*0.01*number;
            // Abendessen
        } else if (mealType.equals("Dinner") && !flatRate.getValue("PercentageDinner").isNull()) {
          factorReduct=flatRate.doubleValue("PercentageDinner")*0.01*number;
        }
      }

      if (factorReduct!=null) {
        amount = allowance24.doubleValue()*factorReduct*factor;
      }
    }

    // Verpflegungsabzüge nur, wenn keine Übersteuerung.
    if (!travelAbroad&&factorReduct==null) {

      // Reached only for domestic travel when no percentage applied. Configured rates are rounded
      // to 2 decimals and, under MultiCurrency2, multiplied by factor and rounded to 6. Without a
      // config they stay 0.0.
      if (config!=null) {
        breakfast = Value.round(config.getBreakfast().doubleValue(),2);
        breakfastHotel = Value.round(config.getBreakfastHotel().doubleValue(),2);
        lunch = Value.round(config.getLunch().doubleValue(),2);
        dinner = Value.round(config.getDinner().doubleValue(),2);
      }

      if(app.hasModule("MultiCurrency2")){
          breakfast = Value.round((breakfast * factor), 6);
        breakfastHotel = Value.round((breakfastHotel * factor), 6);
          lunch = Value.round((lunch * factor), 6);
          dinner = Value.round((dinner * factor), 6);
      }

      // The meal type picks one rate times Number. For example, a breakfast rate of 5.60 with
      // Number 3 gives 16.8. An unmatched type, or travel abroad without a percentage, leaves
      // amount at 0.
      if(foodCost.compareTo((byte) 0,new Value("Breakfast"))) {
          amount = breakfast*number;
      }
      if(foodCost.compareTo((byte) 0,new Value("BreakfastHotel"))) {
        amount = breakfastHotel*number;
      } else if(foodCost.compareTo((byte) 0,new Value("Lunch"))) {
        amount = lunch*number;
      } else if(foodCost.compareTo((byte) 0,new Value("Dinner"))) {
        amount = dinner*number;
      }
    }



    // Amount is overwritten on every run that passes the early return; it is set but not saved
    // here.
    food.setValue("Amount",new Value(amount));

  }
}
