package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import java.util.Vector;

public class OfferPrintOut {

  /**
   * Sammlung der Erstellenden Posten zu Projekt oder Job
   * @param application
   * @param offer
   * @param project
   * @param type
   * @param fetchPosition
   * @return
   */
  public static CollectionDocument getPositionDocuments(Application application, Document offer, Document project, String type, boolean fetchPosition) {

    CollectionDocument sourcesOfType = new CollectionDocumentImpl(application, " ", false);

    ValueList lines = offer.collectionValue("OfferLines");

    for (int i = 0; i < lines.size(); i++) {
      Value value = new Value(lines.get(i).documentLinkValue());

      DocumentLink link = value.documentLinkValue();
      Document offerLine = null;
      try {
        offerLine = application.getDocument(link);
      }
      catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }

      // Offer lines without a Source link are skipped, so free-text positions never appear in any
      // of the result collections.
      if (offerLine != null && offerLine.hasValue("Source") && !offerLine.get("Source").isNull()) {
        Document sourceItem = null;
        try {
          sourceItem = application.getDocument(offerLine.get("Source")
              .documentLinkValue());
        }
        catch (DatastoreException ex1) {
          application.handleException(ex1);
        }
        catch (AccessException ex1) {
          application.handleException(ex1);
        }

        // The Item type is matched on type alone, with no project check. Every item on the offer
        // is collected, whichever project is passed in, and its offer line is never added even
        // when fetchPosition is true.
        if (sourceItem != null && sourceItem.getType().equals(type)) {
          if (type.equals("Item")) {
            sourcesOfType.addDocument(sourceItem);
          }
          else if (sourceItem.hasValue("Project") && !sourceItem.get("Project")
              .isNull()) {
            Document jobProject = null;

            try {
              jobProject = application.getDocument(sourceItem.get("Project")
                  .documentLinkValue());
            }
            catch (DatastoreException ex2) {
              application.handleException(ex2);
            }
            catch (AccessException ex2) {
              application.handleException(ex2);
            }

            // A job counts only when its own project has the same "Project" string as the given
            // project. Jobs from other subprojects on the same offer are therefore left out of
            // this phase.
            if (jobProject != null && project.stringValue("Project")
                .equals(jobProject.stringValue("Project"))) {

              sourcesOfType.addDocument(sourceItem);
              if (fetchPosition) {
                sourcesOfType.addDocument(offerLine);
              }
            }
          }
        }
      }
    }
    return sourcesOfType;
  }

  /**
   * Schreibe Daten:
   * @param template
   * @param offer
   */
  protected static void writeDataICD(TemplateReplacer template,
      Document offer) {
    Application application = offer.getApplication();
    Projectile projectile = (Projectile) application.getComponentOfType(
        Projectile.class);
    Document jn = projectile.getCustomization("Projectile");
    String printCurrencyName = projectile.getDefaultCurrency().getPrintConstant();

    String currency = printCurrencyName;
    // The RTF euro symbol replaces the currency text only when the customization enables
    // PrintEuroSymbol and the default currency's print constant is exactly "EUR". In every other
    // case the print constant is used as it is.
    if (jn != null) {
      if (jn.hasValue("PrintEuroSymbol") && jn.booleanValue("PrintEuroSymbol")) {
        if (printCurrencyName.equals("EUR")) {
          currency = PrintOutUtils.EURO_SYMBOL_RTF;
        }
      }
    }

    // Offer Number
    String offerNumber = "";
    offerNumber = offer.stringValue("Offer");
    template.replace("AngebotsNummer", offerNumber);

    // Get the project document of the offer
    Value pV = offer.hasValue("Project") ? offer.get("Project") : null;

    Document project = null;
    // If the project cannot be read, the exception is dropped and project stays null. In that case
    // none of the placeholders below are replaced.
    if (pV != null && !pV.isNull()) {
      try {
        project = application.getDocument(pV.documentLinkValue());
      }
      catch (AccessException ex) {
      }
      catch (DataNotFoundException ex) {
      }
    }

    if (project != null) {
      Project projectUtil = new de.norvovex.project.Project(project);

      // Each subproject becomes one numbered phase, and its number is its index plus one.
      CollectionDocument subprojects = projectUtil.getSubprojects(false);

      String result0 = "";
      // Gets every Subproject
      for (int i = 0; i < subprojects.getDocumentCount(); i++) {
        Document cP = subprojects.getDocument(i);

        result0 = result0 + project2RTFList("1", cP, "", currency, null);

        // get every Job of every Project
        CollectionDocument prices = getPositionDocuments(application, offer, cP,
            "Job", true);

        // getPositionDocuments was called with fetchPosition true, so the collection alternates: a
        // Job, then the offer line that listed it. This loop reads each pair in one pass by
        // advancing j a second time. The pairing only holds while every added job is followed by
        // exactly one offer line.
        for (int j = 0; j < prices.getDocumentCount(); j++) {
          Document pR = prices.getDocument(j);
          // +1 to get the link of the respective OfferLine
          j++;
          Document oL = prices.getDocument(j);

          double[] f = getPrice(application, offer, pR);
          double price1 = f[1];
          String price1P = StringUtils.printPrecision(price1, 2);

          result0 = result0 + project2RTFList("1", pR, price1P, currency, oL);
        }
      }
      template.replace("Projektliste", result0);

      Vector<Document> collectedItems = new Vector<>();
      Vector<String> costNames = new Vector<>();
      Vector<String> costs = new Vector<>();

      // Tables:
      String result1 = "";
      for (int i = 0; i < subprojects.getDocumentCount(); i++) {
        Document cP = subprojects.getDocument(i);
        double sum1 = 0;

        CollectionDocument prices = getPositionDocuments(application, offer, cP,
            "Job", false);

        for (int j = 0; j < prices.getDocumentCount(); j++) {
          Document pR = prices.getDocument(j);

          double[] f = getPrice(application, offer, pR);
          double price1 = f[1];

          String price1P = StringUtils.printPrecision(price1, 2);

          sum1 = sum1 + price1;

          String t = new Value(i + 1).stringValue() + ". Phase " + "\"" +
              cP.stringValue("Description") + "\"";
          String tD = "T\u00e4tigkeit / Leistung ";
          String tSum = "Summe Phase " + new Value(i + 1).stringValue();
          String tP = pR.stringValue("Description");

          // The first row carries the table header and the last row carries the phase sum. With a
          // single job, the header row is followed by a separate sum-only row with empty cells, so
          // the phase still gets its total and its entry in costNames/costs.
          if (j == 0) {
            result1 = result1 + job2RTF(t, tD, tSum, tP, price1P, "", true, false);
          if(prices.getDocumentCount() < 2)
          {
            String sum1P = StringUtils.printPrecision(sum1, 2);
            result1 = result1 + job2RTF(t, tD, tSum, "", "", sum1P, false, true);
            // Sammlung der "Projektpreis ohne Optionen"
            costNames.addElement("Phase " + new Value(i + 1).stringValue() +
                " " + cP.stringValue("Description"));
            // costNames and costs grow in step, one entry per closed table, so index i of one
            // always matches index i of the other in the summary loop.
            costs.addElement(sum1P);
          }
          }
          else if (j < prices.getDocumentCount() - 1) {
            result1 = result1 + job2RTF(t, tD, tSum, tP, price1P, "", false, false);
          } else {
            String sum1P = StringUtils.printPrecision(sum1, 2);
            result1 = result1 + job2RTF(t, tD, tSum, tP, price1P, sum1P, false, true);
            // Sammlung der "Projektpreis ohne Optionen"
            costNames.addElement("Phase " + new Value(i + 1).stringValue() +
                " " + cP.stringValue("Description"));
            costs.addElement(sum1P);
          }

        }
      }
      // Sammeltabelle Aus Projekt und Item
      CollectionDocument items = getPositionDocuments(application, offer, project,
          "Item", false);

      for (int j = 0; j < items.getDocumentCount(); j++) {
        Document pR = items.getDocument(j);
        collectedItems.add(pR);
      }

      String result2 = "";
      double sumTable = 0;
      for (int j = 0; j < collectedItems.size(); j++) {
        Document pR = collectedItems.elementAt(j);
        double[] f = getPrice(application, offer, pR);
        double count = f[0];
        count = Value.round(count, 0);
        double price = f[1];
        // This is the unit price shown in the license table. For example, an AmountExternal of
        // 300.00 with Hours rounded to 3 gives 100.00. Hours is rounded to a whole count first, so
        // 2.6 becomes 3.
        double price0 = price / count;
        sumTable = sumTable + price;
        String price0P = StringUtils.printPrecision(price0, 2);
        String price1P = StringUtils.printPrecision(price, 2);
        String tP = pR.stringValue("Item");
        String t = "Lizenzen ";
        if (j == 0) {
          result2 = result2 + item2RTF(tP, t, price0P, price1P, "", true, false);

          if(collectedItems.size() < 2)
          {
            String sumTableP = StringUtils.printPrecision(sumTable, 2);
            result2 = result2 + item2RTF("", t, "", "", sumTableP, false, true);
            // Sammlung der "Projektpreis ohne Optionen" (Items)
            costNames.addElement("Lizenzen ");
            costs.addElement(sumTableP);
          }
      }
        else if (j < collectedItems.size() - 1) {
          result2 = result2 + item2RTF(tP, t, price0P, price1P, "", false, false);
        } else {
          String sumTableP = StringUtils.printPrecision(sumTable, 2);
          result2 = result2 + item2RTF(tP, t, price0P, price1P, sumTableP, false, true);
          // Sammlung der "Projektpreis ohne Optionen" (Items)
          costNames.addElement("Lizenzen ");
          costs.addElement(sumTableP);
        }
    }

      template.replace("Tabellen", result1);
      template.replace("Lizenzen", result2);



      // Sammel und Endprice
      double gsumTable = 0;
      String gtable = "";
      for (int i = 0; i < costNames.size(); i++) {
        String price0P = costs.elementAt(i);
        // Each subtotal is kept as the two-decimal string that was printed, then parsed back here.
        // The grand total therefore adds rounded values. For example, 10.005 and 20.004 are summed
        // as 10.01 + 20.00 = 30.01.
        double price0 = new Value(price0P).doubleValue();
        gsumTable = gsumTable + price0;
        String t = "Projektpreis ohne Optionen";
        String tD = "Einzelsummen";
        String tSum = "Gesamtsumme";
        String tP = costNames.elementAt(i);

        // This uses the same header/sum row pattern as the phase tables, but there is no
        // single-entry branch. If costNames holds only one entry, the header row is written
        // without a sum row.
        if (i == 0) {
          gtable = gtable + job2RTF(t, tD, tSum, tP, price0P, "", true, false);
        } else if (i < costNames.size() - 1) {
          gtable = gtable + job2RTF(t, tD, tSum, tP, price0P, "", false, false);
        } else {
          String gsumPrice = StringUtils.printPrecision(gsumTable, 2);
          gtable = gtable + job2RTF(t, tD, tSum, tP, price0P, gsumPrice, false, true);
        }
      }
      template.replace("Summen", gtable);

    }
  }

  /**
   * Returns hours and external amount of the offer line of a specific job or item
   * @param application
   * @param offer
   * @param source
   * @return
   */
  protected static double[] getPrice(Application application, Document offer,
      Document source) {

    // Both slots start at zero, so a source with no matching offer line prices as 0 hours and 0
    // amount. If several lines match, the last one in OfferLines wins.
    double[] f = new double[2];
    f[0] = 0;
    f[1] = 0;
    ValueList offerlines = offer.collectionValue("OfferLines");

    for (int i = 0; i < offerlines.size(); i++) {
      Value val0 = new Value(offerlines.get(i).documentLinkValue());

      DocumentLink link = val0.documentLinkValue();
      Document offerline = null;
      try {
        offerline = application.getDocument(link);
      }
      catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }

      if (offerline != null && offerline.hasValue("Source") &&
          !offerline.get("Source").isNull()) {
        Document item = null;
        try {
          item = application.getDocument(offerline.get("Source")
              .documentLinkValue());
        }
        catch (DatastoreException ex1) {
          application.handleException(ex1);
        }
        catch (AccessException ex1) {
          application.handleException(ex1);
        }

        // The source and the linked document must have the same type, and they match by their Job
        // or Item string rather than by document identity.
        if (item != null && source.getType().equals("Job") &&
            item.getType().equals("Job")) {

          if (source.stringValue("Job").equals(item.stringValue("Job"))) {
            f[0] = offerline.doubleValue("Hours");
            f[1] = offerline.doubleValue("AmountExternal");
          }


        }
        else if (item != null && source.getType().equals("Item") &&
            item.getType().equals("Item")) {
          if (source.stringValue("Item").equals(item.stringValue("Item"))) {
            f[0] = offerline.doubleValue("Hours");
            f[1] = offerline.doubleValue("AmountExternal");
          }
        }
      }
    }
    return f;
  }

  /**
   * Bilde Inhalt einer Tabelle: (Lizenzen (Projektpreis
   *
   * @param itemName
   * @param tableName
   * @param singlePrice
   * @param totalPrice
   * @param sumPrice
   * @param withHeader
   * @param withSum
   * @return
   */
  public static String item2RTF(String itemName, String tableName, String singlePrice,
      String totalPrice, String sumPrice, boolean withHeader, boolean withSum) {

    // Table header
    String result1 = "";
    if (withHeader) {
      result1 = result1 +
          "\\par {\\*\\bkmkstart _Ref522526698}{\\*\\bkmkstart _Toc522671346}{\\listtext\\pard\\plain\\s2 ";
      result1 = result1 +
          "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 10.4\\tab}}\\pard\\plain \\s2\\fi-851\\li851";
      result1 = result1 +
          "\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright ";
      result1 = result1 +
          "\\b\\f1\\lang1031\\cgrid {Lizenzen (Projektpreis){\\*\\bkmkend _Ref522526698}{\\*\\bkmkend _Toc522671346}";
      result1 = result1 +
          "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
      result1 = result1 +
          "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
      result1 = result1 +
          "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
      result1 = result1 +
          "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx5387\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs";
      result1 = result1 +
          "\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx7230";
      result1 = result1 +
          "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
      result1 = result1 +
          "\\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180";
      result1 = result1 +
          "\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {\\b ";
      // tableName and the other arguments are inserted into the RTF unescaped, so any braces or
      // backslashes in them become part of the markup.
      result1 = result1 + tableName + "\\cell }\\pard \\s17\\qc\\sb60\\sa60\\sl180\\slmult0";
      result1 = result1 +
          "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Einzelpreis in Euro\\cell Kosten in Euro\\cell ";
      result1 = result1 + "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\b \\row }";
    }

    String result2 = "";
    result2 = result2 +
        "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb";
    result2 = result2 +
        "\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
    result2 = result2 +
        "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
    result2 = result2 +
        "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx5387\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl";
    result2 = result2 +
        "\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt";
    result2 = result2 +
        "\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
    result2 = result2 + "\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180\\slmult0";
    result2 = result2 + "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid ";
    result2 = result2 + "{" + itemName + "\\cell }\\pard ";
    result2 = result2 +
        "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
    result2 = result2 + "{" + singlePrice + "\\cell }";
    // The field holds a fixed formula, and fldrslt holds the precomputed totalPrice. That cached
    // result is what is shown until the field is updated in the word processor.
    result2 = result2 +
        "{\\field{\\*\\fldinst { = A2 * B2 \\\\# #.##0,00 }}{\\fldrslt {\\lang1024 " +
        totalPrice + "}}}{\\cell }";
    result2 = result2 +
        "\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\row }\\pard ";
    result2 = result2 + "\\nowidctlpar\\widctlpar\\adjustright ";

    String result3 = "";
    if (withSum) {
      result3 = result3 +
          "{ }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
      result3 = result3 +
          "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
      result3 = result3 +
          "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
      result3 = result3 +
          "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
      result3 = result3 +
          "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
      result3 = result3 +
          "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
      result3 = result3 +
          "\\f1\\fs18\\lang1031\\cgrid {\\b Summe Lizenzen \\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
      result3 = result3 +
          "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright {\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ";
      // The SUM range in the field code is fixed. The displayed value comes from sumPrice in
      // fldrslt, not from the formula.
      result3 = result3 +
          "{\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 " +
          sumPrice + "}}}{\\b ";
      result3 = result3 +
          "{\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
      result3 = result3 +
          "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
    }
    return result1 + result2 + result3;
  }
}
