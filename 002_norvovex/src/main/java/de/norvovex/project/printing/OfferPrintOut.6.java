package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

public class OfferPrintOut {
    
        /**
         * Returns the RTF fragment of a project (main topic) or of an
         * offer line (sub topic with effort paragraph)
         */
        public static String project2RTFList(String index,
                                              Document document,
                                              String price,
                                              String currency,
                                              Document offerLine)
        {
            String result = "";

            // A "Project" document produces the main-topic heading. Any other type is treated as
            // an offer line sub topic with an effort paragraph.
            if (document.getType().equals("Project")) {
                
                String projectDescription = "";
                
                // The description is used only when the field is present and not null. Otherwise
                // the heading text is empty.
                if (document.hasValue("Description")
                        && !document.get("Description").isNull()) {
                        projectDescription = document.
                            stringValue("Description");
                }
                
                Document detail = document
                        .getAdditionalInformation(false);
                
                String additionalText = "";
                
                if (detail != null) {
                    // Fields Text01 to Text09 are read first and then Text10, each followed by a
                    // space. Absent or null fields are skipped, so the order of the text stays
                    // fixed.
                    for (int i = 1; i < 10; i++) {
                        if (detail.hasValue("Text0" + new Value(i)
                                .stringValue())
                                && !detail.get(
                                        "Text0" + new Value(i)
                                                .stringValue())
                                        .isNull()) {
                            additionalText += detail.get("Text0"
                                    + new Value(i).stringValue())
                                    .stringValue()
                                    + " ";
                        }
                    }
                    if (detail.hasValue("Text10")
                            && !detail.get("Text10").isNull()) {
                        additionalText += detail.get("Text10")
                                .stringValue() + " ";
                    }
                }

                String mainTopic = "";
                
                mainTopic += "\\par {\\listtext\\pard\\plain\\s1 \\b\\f1\\fs28\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5\\tab}}";
                        
                mainTopic += "\\pard\\plain \\s1\\qj\\fi-1134\\li1134\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab";

                mainTopic += "\\tx432\\tx851\\ls47\\outlinelevel0\\adjustright \\b\\f1\\fs28\\lang1031\\cgrid {\\page ";
                mainTopic += "{\\*\\bkmkstart _Toc532377476}{\\*\\bkmkstart _Toc433691178}{";
                mainTopic += "\\*\\bkmkstart _Toc433794330}"
                        + projectDescription
                        + "{\\*\\bkmkend _Toc532377476}";
                mainTopic += "\\par }\\pard\\plain \\s19\\qj\\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031";
                // This fragment leaves a group open. The caller's following RTF has to close it
                // for the document to stay well formed.
                mainTopic += "\\cgrid {" + additionalText;
                
                result = mainTopic;
            } else {
                String additionalText = "";
                
                // Without an offer line, the sub topic is printed with no additional text.
                if (offerLine != null) {
                    Document detail = offerLine
                            .getAdditionalInformation(false);
                    
                        
                    if (detail != null) {
                        // This uses the same Text01 to Text10 gathering as the project branch,
                        // applied to the offer line's additional information.
                        for (int i = 1; i < 10; i++) {
                            if (detail.hasValue("Text0"
                                    + new Value(i).stringValue())
                                    && !detail.get("Text0"
                                            + new Value(i)
                                                    .stringValue())
                                            .isNull()) {
                                additionalText += detail.get("Text0"
                                        + new Value(i).stringValue())
                                        .stringValue()
                                        + " ";
                            }
                        }
                        if (detail.hasValue("Text10")
                                && !detail.get("Text10").isNull()) {
                            additionalText += detail.get("Text10")
                                    .stringValue() + " ";
                        }
                    }
                    
                }

                String subTopic = "";
                
				subTopic += "\\par {\\*\\bkmkstart _Toc532377477}{\\listtext\\pard\\plain\\s2 "
						+ "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5.1\\tab}}"
						+ "\\pard\\plain "
						+ "\\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab\\tx576\\tx851";
                
				subTopic += "\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";
				subTopic += "{\\*\\bkmkend _Toc532377477}";
				
                // The additional text is placed inside a group opened here and closed by the "}"
                // at the start of the paragraph that follows.
                subTopic += "\\par }\\pard\\plain \\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031\\cgrid {"
                        + additionalText;
                
                
                String paragraph = "";
                
                paragraph += "\\par \\par }\\pard " +
                              "\\qj\\nowidctlpar\\widctlpar\\adjustright " +
                              "{\\fs20 Aufwand f\u00fcr die Nordwerk AG ";
                paragraph += "\\par " + 
                              document.stringValue("Description");
                paragraph += "\\par " + 
                              price + " " + currency;
                
                // The sub topic must come before the paragraph, because the paragraph closes the
                // group the sub topic opened.
                result = subTopic + paragraph;
            }


            return result;

        }

        
        
        /**
         * Returns the RTF string of a list of jobs/systems
         */
        public static String job2RTF(String tableName,
                                      String tableDescription,
                                      String sumName,
                                      String jobName, String price,
                                      String sumPrice,
                                      boolean withHeader,
                                      boolean withSum) {

            String topic = "";

            // The header adds a numbered heading holding tableName. Its "{" group is closed by the
            // "}" at the start of the table header row.
            if (withHeader) {
                topic += "\\par {\\listtext\\pard\\plain\\s2 \\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
                topic += "10.1\\tab}}\\pard\\plain \\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\";
                topic += "tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {" + tableName;
            }

            String tableHeaderString = "";
            
            // The header row is marked with \trhdr, so word processors repeat it on each page. Its
            // cells are shaded with colour 8.
            if (withHeader) {

                tableHeaderString = "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
                tableHeaderString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";

                tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
                tableHeaderString += "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb ";
                tableHeaderString += "\\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
                tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb ";
                tableHeaderString += "\\cellx9072\\pard\\plain \\s36\\sb60\\sa60\\sl180\\slmult0";
                
                tableHeaderString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {\\b "
                        + tableDescription + "\\cell ";
  
                tableHeaderString += "}\\pard \\s36\\qc\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Kosten in Euro\\cell ";
                
                tableHeaderString += "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright";
                
                tableHeaderString += "\\f1\\fs22\\lang1031\\cgrid {\\b \\row }\n\n";

            }
            
            

            // The job row is always emitted. Cell edges at 7230 and 9072 twips must match the
            // header and sum rows so the columns line up.
            String tableRowString = "";
            
            tableRowString = "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
            tableRowString += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
            tableRowString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb";
            tableRowString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
            tableRowString += "\\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
            tableRowString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
            
            tableRowString += "\\s36\\sb60\\sa60\\sl180\\slmult0";
            tableRowString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {";
                    tableRowString += jobName + "\\cell ";
   
            tableRowString += "}\\pard \\s36\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
            // The price sits inside a field. The text given in price is shown as the field result
            // until the word processor recalculates the field.
            tableRowString += "{\\field{\\*\\fldinst { =Installation1 \\\\# \"}{#.##0,00}\"";
                    tableRowString += "{\" }}{\\fldrslt {\\lang1024 " + price + "}}}{\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
            tableRowString += "\\f1\\fs22\\lang1031\\cgrid {\\row }\\pard \\nowidctlpar\\widctlpar\\adjustright \n\n";
          
            
            
            String sumString = "";
            // The sum row's field totals B2:B6, and its shown value is sumPrice as passed in. The
            // row ends with an open "{" for the following text.
            if (withSum) {
                
                sumString += "{ }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
                sumString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
                sumString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
                sumString += "\\brdrs\\brdrw10 \\cltxlrtb ";
                sumString += "\\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
                sumString += "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
                sumString += "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
                sumString += "\\f1\\fs18\\lang1031\\cgrid {\\b " + sumName + "\\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
               
                sumString += "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright {\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ";
                sumString += "{\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 " + sumPrice + "}}}{\\b ";

                sumString += "{\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
                sumString += "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {\n\n";
                
            }

            // The pieces are joined in the order heading, header row, job row, sum row. The group
            // braces only balance in this order.
            return topic + tableHeaderString + tableRowString + sumString;

        }
        
        
        /**
         * Returns the documents of type "Employee" belonging to jobs that are
         * the sources of the lines of the given header document (offer or
         * confirmation).
         */
        public static Set<Document> countEmployeesInvolved(Document headerDoc) {

            Application application = headerDoc.getApplication();
            // Any header type other than OfferHeader or ConfirmationHeader keeps this empty list,
            // so the result is an empty set.
            ValueList lines = new ValueListImpl(application);
            if (headerDoc.getType().equals("OfferHeader")) {
                lines = headerDoc.collectionValue("OfferLines");
            } else if (headerDoc.getType().equals("ConfirmationHeader")) {
                lines = headerDoc.collectionValue("ConfirmationLines");
            }

            // Because this is a set, an employee who appears on several lines is returned only
            // once, as far as Document equality allows.
            Set<Document> employeeSet = new HashSet<Document>();

            for (int i = 0; i < lines.size(); i++) {
                Value lineKey = new Value(
                        lines.get(i).documentLinkValue());
                DocumentLink link = lineKey.documentLinkValue();
                Document lineDoc = null, sourceDoc = null;

                // If loading fails, the exception goes to the application's handler and the line
                // is skipped, because lineDoc stays null.
                try {
                    lineDoc = application.getDocument(link);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if (lineDoc != null) {

                    try {
                        sourceDoc = application.getDocument(
                                lineDoc.get("Source").documentLinkValue());
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (AccessException ex) {
                        application.handleException(ex);

                    }
                    if (sourceDoc != null) {
                        if (sourceDoc.getType().equals("Job")) {

                            try {
                                // The employee is loaded with the extra false argument. A failure
                                // is logged or ignored, and it never stops the loop.
                                employeeSet.add(application.getDocument(
                                        sourceDoc.documentLinkValue("Employee"),
                                        false));
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            } catch (AccessException ex) {

                            }

                        }
                    }

                }
            }

            return employeeSet;
        }
        
        
    /**
     * Fills the milestone and milestone payment positions of the template
     */
    private static void printMilestones(Document projectDoc,TemplateReplacer template){
        
        Application application = projectDoc.getApplication();
        
        ValueList milestones = projectDoc
                .collectionValue("Milestones");
                     
        CollectionDocument invoiceRelevantMSDocs =
                new CollectionDocumentImpl(
                        application, false);
        
        // With no milestones, every milestone and payment position is filled with a single space.
        // This keeps the template's placeholders from showing in the printout.
        if (milestones.size() < 1) {
            template.replacePosition("Meilensteine", "Name", " ");
            template.replacePosition("Meilensteine", "Termin", " ");
            template.replacePosition("Meilensteine", "Betrag", " ");
            template.replacePosition("Meilensteine", "Ziel", " ");
            template.replacePosition("Meilensteine",
                    "Index", " ");
            template.replacePosition("MeilensteineZahlung",
                    "Name", " ");
            template.replacePosition("MeilensteineZahlung",
                    "Rate", " ");
        } else {
            for (int m = 0; m < milestones.size(); m++) {
                DocumentLink msLink = milestones.get(m)
                        .documentLinkValue();
                // Access control is switched off on the link before loading, so the milestone is
                // read whatever the current user's rights are.
                msLink.setAccessControl(false);
                
                try {
                    Document msDoc = 
                            application.getDocument(msLink);
                    
                    if(msDoc != null){
                        invoiceRelevantMSDocs.addDocument(msDoc);
                        
                        template.replacePosition(
                                "Meilensteine", "Name",
                                msDoc.stringValue(
                                        "Description"));
                        template.replacePosition(
                                "Meilensteine", "Termin",
                                msDoc.dateValue("Date")
                                        .getDateString());
                        // Here only the presence of InvoiceAmount is checked, not whether it is
                        // null. When the field is absent, 0.00 is printed.
                        if (msDoc.hasValue("InvoiceAmount")){
                            template.replacePosition(
                                    "Meilensteine", "Betrag",
                                    StringUtils.printPrecision(
                                            msDoc.doubleValue(
                                                    "InvoiceAmount"),
                                            2));
                        } else {
                            template.replacePosition(
                                    "Meilensteine", "Betrag",
                                    StringUtils.printPrecision(
                                            0.0,
                                            2));
                        }
                        // The payment index counts from 1 by list position. It is not changed by
                        // milestones that were skipped because they could not be loaded.
                        template.replacePosition(
                                "Meilensteine", "Index",
                                "" + (m+1) + ". Zahlung");
                        
                        // the last milestone is the general acceptance
                        if (m < milestones.size()-1){
                            template.replacePosition(
                                "Meilensteine", "Ziel",
                                application.getCaption("Printing", "Acceptance"));
                        } else {
                            template.replacePosition(
                                "Meilensteine", "Ziel",
                                application.getCaption("Printing", "General Acceptance"));
                        }
                    }
                } catch (AccessException ex) {
                    
                } catch (DatastoreException ex) {
                    application.log(ex);                    
                }
            }
            // If no milestone document could be loaded, the payment positions are blanked in the
            // same way as for an empty list.
            if (invoiceRelevantMSDocs.getDocumentCount() <1){
                     template.replacePosition("MeilensteineZahlung",
                            "Name", " ");
                     template.replacePosition("MeilensteineZahlung",
                            "Rate", " ");
            }
            // The second pass covers only the milestones loaded in the first loop. That keeps the
            // payment list in line with the milestone list.
            for(int m=0;m<invoiceRelevantMSDocs.getDocumentCount();m++) {
                        Document msDoc = 
                                invoiceRelevantMSDocs.getDocument(m);
                        String rateAbs = "";
                        String ratePrc = "";
                        if (msDoc.hasValue("InvoiceAmount") && 
                                !msDoc.getValue("InvoiceAmount").isNull()){
                            double amount = msDoc.doubleValue("InvoiceAmount");
                            rateAbs = StringUtils.printPrecision(amount,
                                    2);
                        }
                        if (msDoc.hasValue("Percentage")  && 
                                !msDoc.getValue("Percentage").isNull()){
                            double percentage = msDoc.doubleValue("Percentage");
                            ratePrc = StringUtils.printPrecision(percentage,
                                    2);
                        }
                        // Each half of the rate stays empty when its field is missing or null. For
                        // example, with no amount the rate reads "25.00% / ".
                        String rate = ratePrc + "% / " + rateAbs;
                        template.replacePosition(
                                "MeilensteineZahlung",
                                "Name", 
                                msDoc.stringValue(
                                        "Description"));
                        template.replacePosition(
                                "MeilensteineZahlung",
                                "Rate",
                                rate);
            }
        }
    
    }    
    
    
    /**
     * Fills the process positions of the template; efforts are printed in
     * working days of the configured branch calendar
     */
    private static void printProcesses(Document projectDoc,TemplateReplacer template,
                                                    DecimalFormat currencyFormat){
        Application application = projectDoc.getApplication();
        Projectile projectile = (Projectile) application.
                        getComponentOfType(Projectile.class);
        ValueList processes = projectDoc
                .collectionValue("Processes");
        
        Document config = projectile.getCustomization("Projectile");
        
        // A missing "Filiale" field leaves branch null, so no calendar is looked up.
        Value branch = config.hasValue("Filiale")
                ? config.get("Filiale")
                : null;
        
        Calendar calendar = null;
        
        if (branch != null) {
                calendar = projectile.getCalendar(branch.stringValue());
        }
        
        // The default is 8 hours per day. It is used when the configuration has no "Filiale" value
        // or when no calendar exists for that branch.
        double workingHoursDay = 8;
        if (calendar != null) {
                workingHoursDay = calendar.getWorkingHoursDay();
        }
        
        if (processes.size()>0){       
            for (int p = 0; p < processes.size(); p++) {
                DocumentLink processLink = processes.get(p)
                        .documentLinkValue();
                // Access control is switched off on the link before loading the process document.
                processLink.setAccessControl(false);
                
                try {
                    Document processDoc = application
                                .getDocument(processLink);
                    
                    if(processDoc!=null){
                        
                        // Only processes with a positive estimated time are printed. Processes
                        // with zero, negative or null estimates produce no template positions.
                        if (processDoc.hasValue("EstimatedTime") &&
                        !processDoc.getValue("EstimatedTime").isNull() && 
                        processDoc.doubleValue("EstimatedTime") > 0) {
                            
                            String modulAnforderungen = "";
                            String modulZiele = "";
                            String modulTaetigkeiten = "";

                            String modulAnforderungenEng = "";
                            String modulZieleEng = "";
                            String modulTaetigkeitenEng = "";
                            
                            // Without a linked job module, all six module texts stay empty. They
                            // are still written, so every position gets a value.
                            if (processDoc.hasValue("JobModules") && 
                                    !processDoc.getValue("JobModules").isNull()){
                                DocumentLink jobModuleLink = 
                                        processDoc.documentLinkValue("JobModules");
                                Document jobModuleDoc = 
                                        application.getDocument(jobModuleLink);

                                modulAnforderungen = jobModuleDoc.stringValue("Requirements");
                                modulZiele = jobModuleDoc.stringValue("Goals");
                                modulTaetigkeiten = jobModuleDoc.stringValue("Occupations");

                                modulAnforderungenEng = jobModuleDoc.stringValue("Requirements2");
                                modulZieleEng = jobModuleDoc.stringValue("Goals2");
                                modulTaetigkeitenEng = jobModuleDoc.stringValue("Occupations2");
                            }
                            
                            
                            template.replacePosition("Vorgangmodule", 
                                    "ModulAnforderungen", 
                                    modulAnforderungen);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulZiele", 
                                    modulZiele);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulTaetigkeiten", 
                                    modulTaetigkeiten);
                            
                            
                            template.replacePosition("Vorgangmodule", 
                                    "ModulAnforderungenEng", 
                                    modulAnforderungenEng);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulZieleEng", 
                                    modulZieleEng);
                            template.replacePosition("Vorgangmodule", 
                                    "ModulTaetigkeitenEng", 
                                    modulTaetigkeitenEng);
                            
                            String vorgangBezeichnung = 
                                    processDoc.stringValue("Description");
                            
                            template.replacePosition("Vorgaenge", 
                                    "VorgangBezeichnung", 
                                    vorgangBezeichnung);
                            template.replacePosition("Vorgangmodule", 
                                    "VorgangBezeichnung2", 
                                    vorgangBezeichnung);
                            
                            if (processDoc.hasValue("EstimatedTime")){
                                Double estimatedTime =
                                        processDoc.doubleValue("EstimatedTime");
                                
                                // Effort is printed in working days, not hours. For example, 20
                                // hours on an 8-hour calendar day prints "2.50" in the pattern of
                                // currencyFormat.
                                String planAufwand = 
                                    StringUtils.printPrecision(
                                            estimatedTime / workingHoursDay, 
                                            2, currencyFormat);
                                
                                template.replacePosition("Vorgaenge", 
                                    "PlanAufwand", 
                                    planAufwand);
                                template.replacePosition("Vorgangmodule", 
                                    "PlanAufwand2", 
                                    planAufwand);
                            }
                            
                            if (processDoc.hasValue("EndDatePlanning")){
                                String vorgangPlannEnde = 
                                    processDoc.dateValue("EndDatePlanning")
                                            .getDateString();
                                template.replacePosition("Vorgaenge", 
                                    "VorgangPlannEnde", 
                                    vorgangPlannEnde);
                                template.replacePosition("Vorgangmodule", 
                                    "VorgangPlannEnde2", 
                                    vorgangPlannEnde);
                            }
                            if (processDoc.hasValue("BeginDatePlanning")){
                                String vorgangPlannBeginn = 
                                    processDoc.dateValue("BeginDatePlanning")
                                            .getDateString();
                                template.replacePosition("Vorgaenge", 
                                    "VorgangPlannBeginn", 
                                    vorgangPlannBeginn);
                                template.replacePosition("Vorgangmodule", 
                                    "VorgangPlannBeginn2", 
                                    vorgangPlannBeginn);
                            }
                            // only the last part of the process number is printed
                            String[] processNumber = 
                                    processDoc.stringValue("ProcessNumber").split("-");
                            
                            // Only the part after the last hyphen is printed. For example,
                            // "P-12-3" prints "3". A number with no hyphen prints whole, and an
                            // empty number prints empty, because split then returns one element.
                            String vorgangNummerFormatiert = 
                                processNumber.length > 1
                                        ? processNumber[
                                                processNumber.length-1]
                                        : processNumber[0];
                            
                            
                            template.replacePosition("Vorgaenge",
                                    "VorgangNr", 
                                    vorgangNummerFormatiert);
                            template.replacePosition("Vorgangmodule", 
                                    "VorgangNr2", 
                                    vorgangNummerFormatiert);
                        }
                    }
                } catch (AccessException ex) {

                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
            // The sum is taken from the project's own ProjectTimePlanning field, not added up from
            // the printed processes. It is divided by the same hours per day so that it matches
            // the per-process figures.
            String planAufwandSum = 
                    StringUtils
                    .printPrecision(
                              projectDoc.doubleValue("ProjectTimePlanning")
                            / workingHoursDay,
                            2,
                            currencyFormat);
            template.replace("PlanAufwandSum", planAufwandSum);
        }
    } 
}
