package de.norvovex.project.printing;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.TemplateReplacer;
import de.norvovex.project.OfferHeader;
import java.util.HashSet;
import java.util.Set;

public class OfferPrintOut
{
    /**
     * Both sets are shared, mutable and unsynchronized; whatever fills them must do so before
     * concurrent print requests read them.
     */
    public static Set<String> standardPrintActions = new HashSet<String>();
    public static Set<String> specialPrintActions = new HashSet<String>();



    /**
     * Fills the "MwSTCheckBox" placeholder with one of two prebuilt RTF fragments, choosing by the
     * TaxAmount of the document linked under "ValueAddedTax" on the offer header.
     */
    private static void setVATCheckBoxes( Document offerHeader, TemplateReplacer template )
    {
        // Both blocks start with "\par }", which closes the group open at the placeholder in the
        // template, and end inside a fresh paragraph; the replacement only yields valid RTF if the
        // template keeps that surrounding group.
        String vatBoxesIfNoTax = "";
        String vatBoxesIfTax = "";

        // MwSt Option, je nachdem ob es MwSt gibt oder nicht
        vatBoxesIfNoTax =
            "\\par }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone" +
            "\n" +
            "\\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\b Es f\\'e4llt MwSt an\\cell }\\pard \\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\field\\flddirty\\fldpriv{\\*\\fldinst {\\b" +
            "\n" +
            "{\\*\\bkmkstart Kontrollk\\'e4stchen5} FORMCHECKBOX }{\\b {\\*\\datafield 6500000014000000114b6f6e74726f6c6c6be473746368656e3500000000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen5}\\ffdefres0}}}}{\\fldrslt }}{" +
            "\n" +
            "\\b {\\*\\bkmkend Kontrollk\\'e4stchen5}\\cell }\\pard\\plain \\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone" +
            "\n" +
            "\\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone" +
            "\n" +
            "\\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\\plain" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\b Es f\\'e4llt keine MwSt an\\cell }\\pard" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\field\\flddirty\\fldpriv{\\*\\fldinst {\\b {\\*\\bkmkstart Kontrollk\\'e4stchen6} FORMCHECKBOX }{\\b {\\*\\datafield" +
            "\n" +
            "6500000014000000114b6f6e74726f6c6c6be473746368656e3600010000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen6}\\ffdefres1}}}}{\\fldrslt }}{\\b {\\*\\bkmkend Kontrollk\\'e4stchen6}\\cell }\\pard\\plain" +
            "\n" +
            "\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt" +
            "\n" +
            "\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0" +
            "\n";


        // Same two-row RTF table as the no-tax block, except that the preselected checkbox is
        // swapped: here the "MwSt" box has default result 1 and the "keine MwSt" box 0. Keep the
        // two blocks structurally identical when editing one of them.
        vatBoxesIfTax =
            "\\par }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone" +
            "\n" +
            "\\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard" +
            "\n" +
            "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\b\\f1 Es f\\'e4llt MwSt an\\cell }{\\field\\fldpriv{\\*\\fldinst {\\b\\f1 {\\*\\bkmkstart Kontrollk\\'e4stchen5} FORMCHECKBOX }{\\b\\f1 {\\*\\datafield" +
            "\n" +
            "6500000014000000114b6f6e74726f6c6c6be473746368656e3500010000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen5}\\ffdefres1}}}}{\\fldrslt }}{\\b\\f1 {\\*\\bkmkend Kontrollk\\'e4stchen5}\\cell }\\pard\\plain" +
            "\n" +
            "\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt" +
            "\n" +
            "\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }" +
            "\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh" +
            "\n" +
            "\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl" +
            "\n" +
            "\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\b\\f1 Es f\\'e4" +
            "\n" +
            "llt keine MwSt an\\cell }{\\field\\fldpriv{\\*\\fldinst {\\b\\f1 {\\*\\bkmkstart Kontrollk\\'e4stchen6} FORMCHECKBOX }{\\b\\f1 {\\*\\datafield 6500000014000000114b6f6e74726f6c6c6be473746368656e3600000000000000000000000000}" +
            "\n" +
            "{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen6}\\ffdefres0}}}}{\\fldrslt }}{\\b\\f1 {\\*\\bkmkend Kontrollk\\'e4stchen6}\\cell }\\pard\\plain \\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0" +
            "\n" +
            "\\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10" +
            "\n" +
            "\\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr" +
            "\n" +
            "\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0" +
            "\n";


        // Read the tax document without access control
        Application application = offerHeader.getApplication();
        DocumentLink taxLink = offerHeader.documentLinkValue( "ValueAddedTax" );

        // Access control is switched off on this link before the read, so the tax rate is resolved
        // even when the printing user may not open the tax document itself.
        taxLink.setAccessControl( false );

        Document taxDocument = null;
        // An AccessException is swallowed silently and a missing tax document is only logged;
        // either way taxDocument stays null and the offer prints with the no-tax checkbox.
        try
        {
            taxDocument = application.getDocument( taxLink );
        }
        catch( AccessException ex )
        {
        }
        catch( DataNotFoundException ex )
        {
            application.log( ex );
        }

        double tax = 0.0;

        if( taxDocument != null )
            tax = taxDocument.doubleValue( "TaxAmount" );

        // Any tax amount other than exactly 0.0 selects the with-tax block, so negative or tiny
        // rounding remainders count as taxed; a missing or unreadable tax document falls through
        // to the no-tax block.
        if( tax == 0.0 )
            template.replace( "MwSTCheckBox", vatBoxesIfNoTax );
        else
            template.replace( "MwSTCheckBox", vatBoxesIfTax );
    }



    /**
     * True for the plain "Print" command and for any command registered in either action set. A
     * null actionCommand throws, since equals is called on it.
     */
    public static boolean isPrintOfferAction( String actionCommand )
    {
        return actionCommand.equals( "Print" ) || standardPrintActions.contains( actionCommand ) || specialPrintActions.contains( actionCommand );
    }



    /**
     * Returns the first standard print action that the "Default" OfferHeader template defines as a
     * property. HashSet iteration order is unspecified, so when several are defined the pick is
     * not predictable; with none defined, "Print" is returned.
     */
    public static String getStandardPrintAction( Application application )
    {
        DocumentTemplate template = application.getTemplate( "Default", "OfferHeader" );

        for( String printAction : standardPrintActions )
        {
            if( template.getProperty( printAction ) != null )
                return printAction;
        }

        return "Print";
    }


    /**
     * Picks the OpenOffice offer template file. The standard template is used unless the project
     * is a subproject, meaning ParentProject is set, and has a TemplateType.
     */
    public static String getTemplate( Document offer, PrintingSettings settings )
    {
        OfferHeader offerUtil = new OfferHeader( offer );
        Document project = offerUtil.getProjectDocument();

        // Defaults to the consulting variant and is only cleared by the TemplateType prefix check
        // below.
        boolean consult = true;


        /**
         * Standard OpenOffice Offer Template Name
         */
        String openOfficeTemplateFileName = settings.getOOOfferTemplate();

        /**
         * Nur bei Unterprojekten mit gesetztem TemplateType wird ein
         * kurzes Template verwendet, sonst das Standard-Template.
         */
        if( project != null
            && !project.get( "ParentProject" ).isNull()
            && project.hasValue( "TemplateType" ) )
        {
            /*
             * Hier die Templates für die kleineren Angebote einlesen.
             */
            openOfficeTemplateFileName = settings.getOOShortOfferTemplate();

            // hasValue alone lets the short default template through; only a non-null TemplateType
            // then chooses between the consulting and sales variants, so the short default is kept
            // only when this check fails.
            if( !project.getValue( "TemplateType" ).isNull() )
            {
                String temp = project.stringValue( "TemplateType" );

                // Any TemplateType beginning with "Vertrieb" selects the sales variant; every
                // other value, including an empty string, selects the consulting variant.
                if( temp.startsWith( "Vertrieb" ) )
                    consult = false;

                if( consult )
                    openOfficeTemplateFileName = settings.getOOShortOfferTemplate_CONS();
                else
                    openOfficeTemplateFileName = settings.getOOShortOfferTemplate_VERT();
            }
        }

        return openOfficeTemplateFileName;
    }
}
