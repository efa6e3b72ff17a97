package de.norvovex.project.printing;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.AfterExecutionAction;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;
import de.norvovex.charts.invoice.InvoiceSeitenbau_TimeSheet;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;
import de.norvovex.views.invoice.PrintInvoice_Aerotec;
import de.norvovex.views.invoice.PrintInvoice_Binz;
import de.norvovex.views.invoice.PrintInvoice_HOB;
import de.norvovex.views.invoice.PrintInvoice_JCatalog;
import de.norvovex.views.invoice.PrintInvoice_Lauer;
import de.norvovex.views.invoice.PrintInvoice_Morelogs;
import de.norvovex.views.invoice.PrintInvoice_NetCologne;
import de.norvovex.views.invoice.PrintInvoice_OEW;
import de.norvovex.views.invoice.PrintInvoice_QMC;
import de.norvovex.views.invoice.PrintInvoice_Seitenbau;
import de.norvovex.views.invoice.PrintInvoice_Sicnum;
import de.norvovex.views.invoice.PrintInvoice_Sigma;
import de.norvovex.views.invoice.PrintInvoice_TelcoMedia;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

public class InvoicePrintOut
{

    public static EasyFile print( EasyFile file, Document invoice,
        String link, byte outputType, String groupingMode,
        boolean displayManDays, boolean international, boolean cancel,
        File oofile,
        boolean openTemplateSelector,
        Value queue )
    {
        // The caller's template is kept here because oofile is reassigned by most branches below;
        // it is restored before the OpenOffice run when openTemplateSelector is set.
        File origTemplate = oofile;

        Application application = invoice.getApplication();
        Projectile projectile = (Projectile) application
            .getComponentOfType( Projectile.class );
        try
        {
            // Reloads the invoice from its datastore so that all later reads see the stored state
            // rather than the caller's copy. A missing invoice is rethrown unchecked, so this
            // method declares no checked exceptions.
            invoice = application.load( new DocumentLink( invoice ) );
        }
        catch ( DataNotFoundException ex )
        {
            throw new RuntimeException( ex );
        }
        InvoiceHeader invUtil = new InvoiceHeader( invoice );
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project( project );
        String invoicetemplate = "";
        PrintingSettings settings = projectile.getPrintingSettings();


        DecimalFormat f = settings.createDecimalFormat();
        // useoo decides between two paths. When it is true, OpenOffice renders the file from
        // oofile. When it is false, the RTF path in invoicetemplate is filled and printed
        // directly.
        boolean useoo = settings.getEnableOpenOffice();
        if ( useoo )
        {
            // A template passed in by the caller takes precedence over the configured default.
            // When neither is available, the RTF path is used.
            if ( oofile != null )
            {
                useoo = true;
            }
            else
            {
                String name = settings.getOOInvoiceTemplate();
                if ( !StringUtils.isEmpty( name ) )
                {
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    useoo = true;
                }
                else
                {
                    useoo = false;
                }
            }
        }

        boolean closingInvoice = false;
        boolean hasPrevInvoice = false;

        // An invoice is treated as closing only when its BillingPeriod is "Closing" and earlier
        // invoices of the project exist. The flag is cleared again further down if none are found.
        if ( !invoice.getValue( "BillingPeriod" ).isNull()
            && invoice.stringValue( "BillingPeriod" ).equals( "Closing" ) )
        {
            // check, whether preliminary invoices exists for that project
            closingInvoice = true;
            CollectionDocument prelimInvoices = getPreviousInvoices( invoice );
            if ( prelimInvoices.getDocumentCount() > 0 )
            {
                hasPrevInvoice = true;
            }
        }

        // This is the base RTF template, relative to the working directory. Every later branch may
        // replace it, and the later assignment wins.
        invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
            + application.getSystemProperty( "InvoiceTemplate" ).stringValue();

        // Kundenspezifische Dokumentvorlage ?
        // Dateiname InvoiceTemplate _kdid _Endung
        // Kontrolle Dokumentvorlage existiert
        String kdid = application.getClientId();
        // This looks for a client-specific variant next to the base template. For example,
        // "Invoice.rtf" with client id "42" becomes "Invoice_42_.rtf". The variant is used only if
        // that file exists. Templates without ".rtf" in the name are never varied.
        int ext = invoicetemplate.indexOf( ".rtf" );
        if ( ext > -1 )
        {
            String beforeEnding = invoicetemplate.substring( 0, ext );
            String ending = invoicetemplate.substring( ext );
            String kdTemplate = beforeEnding + "_" + kdid + "_" + ending;
            File f1 = new File( kdTemplate );
            if ( f1.exists() )
            {
                invoicetemplate = kdTemplate;
            }
        }

        // International Invoice?
        if ( international )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application
                    .getSystemProperty( "InvoiceTemplateInternational" )
                    .stringValue();
        }

        if ( outputType == 50 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "InvoiceTemplateNew" )
                    .stringValue();
        }
        // Closing Invoice but no preliminary invoices ?
        if ( !hasPrevInvoice )
            closingInvoice = false;
        // In OpenOffice mode, a closing template that is missing falls back to the normal
        // OpenOffice template and clears the closing flag. If that template is missing too, the
        // code switches to the RTF path.
        if ( closingInvoice )
        {
            if ( useoo )
            {
                String name = settings.getOOInvoiceClosingTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                if ( !oofile.exists() )
                {
                    closingInvoice = false;
                    name = settings.getOOInvoiceTemplate();
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    if ( !oofile.exists() )
                    {
                        useoo = false;
                    }
                }
            }

            // The RTF closing template is used only when the system property exists and is not
            // null. Otherwise the invoice is printed as a non-closing one, which also changes what
            // writeData receives.
            if ( application.hasSystemProperty( "InvoiceClosingTemplate" ) )
            {
                Value template = application
                    .getSystemProperty( "InvoiceClosingTemplate" );
                if ( template != null && !template.isNull() )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application.getSystemProperty( "InvoiceClosingTemplate" )
                            .stringValue();
                }
                else
                {
                    closingInvoice = false;
                }
            }
            else
            {
                closingInvoice = false;
            }
        }

        // Projectile Customization
        Document customization = projectile
            .getCustomization( "Projectile" );
        // The customization flag PrintICD adds template rules for service invoices and for the
        // customer's language. These rules run before the output-type branches below, so those
        // branches can still override them.
        if ( customization != null && customization.hasValue( "PrintICD" )
            && customization.booleanValue( "PrintICD" ) )
        {
            // Dokumentname ändern, wenn Service Invoice
            if ( !invoice.getValue( "BillingPeriod" ).isNull()
                && invoice.stringValue( "BillingPeriod" ).equals( "Service" ) )
            {
                // Template für Service Invoice
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "InvoiceContractTemplate" )
                        .stringValue();
            }
            // Kunde hat Sprachangabe ungleich deutsch ?
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" ) )
                {
                    // A customer whose Language field is present but null counts as German. A
                    // customer without the field skips the language rule entirely.
                    String language = "German";
                    if ( !customer.getValue( "Language" ).isNull() )
                    {
                        language = customer.stringValue( "Language" );
                    }
                    if ( !language.equals( "German" ) )
                    {
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty( "EnglishInvoiceTemplate" )
                                .stringValue();
                        // The suffix depends on the project's TemplateType. Any type starting with
                        // "Vertrieb" gets "_VERT"; every other type, and a missing type, gets
                        // "_CONS". For example, "Invoice_en.rtf" becomes "Invoice_en_VERT.rtf".
                        String tt = "_CONS";
                        if ( project.hasValue( "TemplateType" )
                            && !project.getValue( "TemplateType" ).isNull() )
                        {
                            String templatetype = project
                                .stringValue( "TemplateType" );
                            if ( templatetype.startsWith( "Vertrieb" ) )
                            {
                                tt = "_VERT";
                            }
                        }
                        ext = invoicetemplate.indexOf( ".rtf" );
                        if ( ext > -1 )
                        {
                            String beforeEnding = invoicetemplate
                                .substring( 0, ext );
                            String ending = invoicetemplate.substring( ext );
                            invoicetemplate = beforeEnding + tt + ending;
                        }
                    }
                    else // deutsch
                    {
                        String tt = "_CONS";
                        if ( project.hasValue( "TemplateType" )
                            && !project.getValue( "TemplateType" ).isNull() )
                        {
                            String templatetype = project
                                .stringValue( "TemplateType" );
                            if ( templatetype.startsWith( "Vertrieb" ) )
                            {
                                tt = "_VERT";
                            }
                        }
                        ext = invoicetemplate.indexOf( ".rtf" );
                        if ( ext > -1 )
                        {
                            String beforeEnding = invoicetemplate
                                .substring( 0, ext );
                            String ending = invoicetemplate.substring( ext );
                            invoicetemplate = beforeEnding + tt + ending;
                        }

                    }
                }
            }
            if ( useoo )
            {
                // In OpenOffice mode, a template name derived from the invoice replaces oofile. An
                // empty name keeps the template chosen earlier.
                String name = getTemplate( invoice, settings );
                if ( !StringUtils.isEmpty( name ) )
                {
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                }
            }
        }

        // From here the output type chooses the template. Only the first matching branch runs. It
        // overrides every template chosen earlier, except where a branch checks file existence or
        // the customer's language first.
        if ( outputType == 2
            || outputType == 22
            || outputType == 19 )
        {
            if ( useoo )
            {
                String name = settings.getOODeliveryTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                // When the delivery-note OpenOffice template is missing, the code drops to the RTF
                // delivery-note template for this output type.
                useoo = oofile.exists();
            }
            if ( !useoo )
            {
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "DeliveryNoteTemplate" )
                        .stringValue();
            }
        }
        else if ( outputType == 40 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "InvoiceTemplateNoLogo" )
                    .stringValue();
        }
        else if ( outputType == 3 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "CreditTemplate" )
                    .stringValue();
        }
        else if ( outputType == 10 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "CommissionTemplate" )
                    .stringValue();
        }
        else if ( outputType == 13 )
        {
            // Unlike the branches that test existence, types 13 to 16 point oofile at the
            // configured name without checking that the file exists.
            if ( useoo )
            {
                String name = settings.getOOInvoiceTemplate_NoLogo();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application.getSystemProperty( "InvoiceTemplateNoLogo" )
                        .stringValue();
            }
        }
        else if ( outputType == 14 )
        {
            if ( useoo )
            {
                String name = settings.getOOInvoiceTemplateEmployee();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application
                        .getSystemProperty( "InvoiceTemplateEmployee" )
                        .stringValue();
            }
        }
        else if ( outputType == 15 )
        {
            if ( useoo )
            {
                String name = settings
                    .getOOInvoiceTemplateEmployee_NoLogo();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application
                        .getSystemProperty(
                            "InvoiceTemplateEmployeeNoLogo" )
                        .stringValue();
            }
        }
        else if ( outputType == 16 )
        {
            if ( useoo )
            {
                String name = settings.getOODeliveryTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application
                        .getSystemProperty( "DeliveryTemplate" )
                        .stringValue();
            }
        }
        else if ( outputType == 24 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application
                    .getSystemProperty( "EnglishInvoiceTemplate" )
                    .stringValue();
        }
        else if ( outputType == 21 )
        {
            // closingInvoice is already false unless previous invoices exist, so the sum template
            // for closing invoices is chosen only in that case. The RTF path is set even in
            // OpenOffice mode, so a missing OpenOffice file falls back to it.
            if ( closingInvoice && hasPrevInvoice )
            {
                if ( useoo )
                {
                    String name = settings.getOOInvoiceClosingSumTemplate();
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    if ( !oofile.exists() )
                    {
                        useoo = false;
                    }
                }

                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application
                        .getSystemProperty( "InvoiceClosingSumTemplate" )
                        .stringValue();
            }
            else
            {
                if ( useoo )
                {
                    String name = settings.getOOInvoiceSumTemplate();
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    if ( !oofile.exists() )
                    {
                        useoo = false;
                    }
                }
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "InvoiceSumTemplate" )
                        .stringValue();
            }

        }
        else if ( outputType == 23 )
        {
            if ( useoo )
            {
                String name = settings.getOODeliveryNoteSumTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                if ( !oofile.exists() )
                {
                    useoo = false;
                }
            }
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application
                    .getSystemProperty( "DeliveryNoteSumTemplate" )
                    .stringValue();
        }
        // internal customer ?
        else if ( outputType == 0
            || outputType == 51
            || outputType == 52
            || outputType == 53 )
        {
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Internal" )
                    && customer.booleanValue( "Internal" ) )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty( "InvoiceTemplate_Internal" )
                            .stringValue();
                }
            }
        }
        else if ( outputType == 17 )
        {
            // Progress billing
            if ( !invoice.getValue( "BillingPeriod" ).isNull() )
            {
                String period = invoice.stringValue( "BillingPeriod" );
                if ( period.equals( "Closing" ) )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty( "InvoiceTemplate_Closing" )
                            .stringValue();
                }
            }
        }
        // partial or fixed ?
        else if ( outputType == 26
            || outputType == 27 )
        {
            if ( !invoice.getValue( "BillingPeriod" ).isNull() )
            {
                String period = invoice.stringValue( "BillingPeriod" );
                if ( period.equals( "Partial" ) || period.equals( "Fixed" ) )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty(
                                "InvoiceTemplate_PartialFixed" )
                            .stringValue();
                }
                else
                {
                    // expenses
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty(
                                "InvoiceTemplate_Expense" )
                            .stringValue();
                }
            }
        }
        else if ( outputType == 44
            || outputType == 45
            || outputType == 46 )
        {
            if ( useoo )
            {
                String name = settings.getOOCreditTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                if ( !oofile.exists() )
                {
                    useoo = false;
                }
            }
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "CreditTemplate" )
                    .stringValue();
            // A Spanish or English customer gets a language-specific credit template. Only other
            // languages reach the variants for types 45 and 46. Type 44 keeps the plain credit
            // template.
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" )
                    && !customer.getValue( "Language" ).isNull() )
                {
                    String language = customer.stringValue( "Language" );
                    if ( language.equals( "Spanish" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings
                                .getOOCreditTemplateSpain();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "SpanishCreditTemplate" )
                                .stringValue();
                    }
                    else if ( language.equals( "English" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings.getOOCreditTemplateEng();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }

                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "EnglishCreditTemplate" )
                                .stringValue();
                    }
                    else
                    {
                        if ( outputType == 45 )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOCreditTemplate2();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }

                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty( "CreditTemplate2" )
                                    .stringValue();
                        }
                        else if ( outputType == 46 )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOCreditTemplate3();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }

                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty( "CreditTemplate3" )
                                    .stringValue();
                        }
                    }
                }
            }
        }
        else if ( outputType == 35
            || outputType == 36
            || outputType == 37 )
        {
            // Types 35 to 37 change the template only when the customer's language is set. Without
            // a language they keep whatever template was chosen before this chain.
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" )
                    && !customer.getValue( "Language" ).isNull() )
                {
                    String language = customer.stringValue( "Language" );
                    if ( language.equals( "Spanish" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings
                                .getOOInvoiceTemplateSpain();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "SpanishInvoiceTemplate" )
                                .stringValue();
                    }
                    else if ( language.equals( "English" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings.getOOInvoiceTemplateEng();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "EnglishInvoiceTemplate" )
                                .stringValue();
                    }
                    else
                    {
                        if ( outputType == 36 )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOInvoiceTemplate2();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "InvoiceTemplate2" )
                                    .stringValue();
                        }
                        else if ( outputType == 37 )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOInvoiceTemplate3();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "InvoiceTemplate3" )
                                    .stringValue();
                        }
                    }
                }
            }
        }
        else if ( outputType == 30 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "TimeSheetTemplate" )
                    .stringValue();
        }
        else if ( outputType == 31
            || outputType == 48
            || outputType == 49
            || outputType == 32
            || outputType == 33
            || outputType == 34
            || outputType == 43
            || outputType == 42 )
        {

            // Types 34, 43 and 49 print with the credit template. The other types in this group
            // keep the template chosen before, unless the customer's language is not German.
            if ( outputType == 34
                || outputType == 43
                || outputType == 49 )
            {
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "CreditTemplate" )
                        .stringValue();
            }
            // Kunde hat Sprachangabe ungleich deutsch ?
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" )
                    && !customer.getValue( "Language" ).isNull() )
                {
                    String language = customer.stringValue( "Language" );
                    if ( !language.equals( "German" ) )
                    {
                        if ( outputType == 34
                            || outputType == 43
                            || outputType == 49 )
                        {
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "CreditTemplateEngl" )
                                    .stringValue();
                        }
                        else
                        {
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "EnglishInvoiceTemplate" )
                                    .stringValue();
                        }
                    }
                }
            }
        }
        // A template named on the invoice itself overrides every RTF choice above. It is resolved
        // under config/templates. oofile is not affected.
        if ( invoice.hasValue( "InvoiceTemplate" )
            && !invoice.getValue( "InvoiceTemplate" ).isNull() )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + "config" + File.separatorChar + "templates"
                + File.separatorChar
                + invoice.stringValue( "InvoiceTemplate" );
        }

        // Template Writer write with invoice document

        // Write Address in Template
        Map addressFieldMap = PrintInvoice_Address
            .writeAddress( invoice, projectUtil, application, outputType,
                useoo );

        // write info line in Template
        Map infosMap = PrintInvoice_Address
            .writeInfoLine( invoice );

        TemplateReplacer template = null;
        // In OpenOffice mode the replacer is built on the invoice document and the file is
        // rendered later from oofile. Otherwise it opens the RTF template at invoicetemplate
        // directly.
        if ( useoo )
        {
            template = new TemplateReplacer( invoice );
        }
        else
        {
            template = new TemplateReplacer( invoicetemplate );
        }
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
        while ( addressFieldIterator.hasNext() )
        {
            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get( addressFieldKey );
            template.replace( addressFieldKey, addressField );
        }

        Iterator infoFieldIterator = infosMap.keySet().iterator();
        while ( infoFieldIterator.hasNext() )
        {
            String infoFieldKey = (String) infoFieldIterator.next();
            String infoField = (String) infosMap.get( infoFieldKey );
            template.replace( infoFieldKey, infoField );
        }

        // Each output type fills the template with its own writer. Types 12 to 16 run the Binz
        // writer and then the general writeData. Every type not listed here gets only the general
        // writeData.
        if ( outputType == 1 )
        {
            PrintInvoice_Morelogs.writeData( template, invoice );
        }
        else if ( outputType == 11 )
        {
            PrintInvoice_QMC.writeData( template, invoice );
        }
        else if ( outputType == 17 )
        {
            PrintInvoice_HOB.writeData( template, invoice );
        }
        else if ( outputType == 12
            || outputType == 13
            || outputType == 14
            || outputType == 15
            || outputType == 16 )
        {
            // General Write
            PrintInvoice_Binz.writeData( template, invoice, outputType );
            writeData( template, invoice,
                outputType,
                closingInvoice, groupingMode, displayManDays, cancel, useoo, f );
        }
        else if ( outputType == 18 )
        {
            PrintInvoice_Lauer
                .writeData( template, invoice, true, projectile.getComputationCache() );
        }
        else if ( outputType == 19 )
        {
            PrintInvoice_Lauer
                .writeData( template, invoice, false, projectile.getComputationCache() );
        }
        else if ( outputType == 5 )
        {
            PrintInvoice_OEW.writeData( template, invoice );
        }
        else if ( outputType == 20 )
        {
            PrintInvoice_Sigma.writeData( template, invoice, true, false,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == 22 )
        {
            PrintInvoice_Sigma.writeData( template, invoice, true, true,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == 21 )
        {
            PrintInvoice_Sigma.writeData( template, invoice, false, false,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == 23 )
        {
            PrintInvoice_Sigma.writeData( template, invoice, false, true,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == 25 )
        {
            PrintInvoice_NetCologne.writeData( template, invoice );
        }
        else if ( outputType == 26 )
        {
            PrintInvoice_TelcoMedia.writeData( template, invoice, false );
        }
        else if ( outputType == 27 )
        {
            PrintInvoice_TelcoMedia.writeData( template, invoice, true );
        }
        else if ( outputType == 28 )
        {
            PrintInvoice_Sicnum.writeData( template, invoice );
        }
        else if ( outputType == 29 )
        {
            PrintInvoice_Seitenbau.writeData( template, invoice );
        }
        else if ( outputType == 30 )
        {
            InvoiceSeitenbau_TimeSheet.writeData( template, invoice );
        }
        else if ( outputType == 31 )
        {
            PrintInvoice_Aerotec.writeData( template, invoice );
        }
        else if ( outputType == 33 )
        {
            PrintInvoice_JCatalog.writeData( template, invoice, displayManDays );
        }
        else
        {
            writeData( template, invoice,
                outputType,
                closingInvoice, groupingMode, displayManDays, cancel, useoo, f );
        }

        String path = projectile.getInvoicePath();

        // Type 53 is written to the invoice folder from the printing settings instead of the
        // project's invoice path.
        if ( outputType == 53 )
        {
            path = settings.getInvoiceFolder();
        }

        // The output file keeps the caller's base name. Its extension starts as "rtf" and is
        // replaced by the OpenOffice format's extension in OpenOffice mode.
        EasyFile invoiceFile = new EasyFile(
            new File( path ), file.getNameNoExt(), "rtf" );

        // Script replacements run after all data writers, so they see and can override every
        // placeholder already filled.
        PrintOutUtils.replaceFromScript( invoice,
            template, null );

        if ( useoo )
        {
            OOFilters.Format format;

            // The format is resolved in this order: the invoice's own OutputFormatOO, then the
            // invoice-specific setting, then the general output format.
            if ( settings.getOutputFormatInvoice() != null )
            {
                format = settings.getOutputFormatInvoice();
            }
            else
            {
                format = settings.getOutputFormat();
            }

            // Default format for documents ?
            if ( invoice.hasValue( "OutputFormatOO" ) )
            {
                if ( J.notNull( invoice.getValue( "OutputFormatOO" ) ) )
                {
                    format = OOFilters.getFormatByString( invoice
                        .stringValue( "OutputFormatOO" ) );
                }
            }

            invoiceFile.setExtension( OOFilters.getExtension( format ) );

            if ( openTemplateSelector )
            {
                oofile = origTemplate;
            }

            // Queue Mode
            boolean asynchronous =
                Value.toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) );

            if ( asynchronous )
            {
                // The user's language is captured before the switch to DefaultLanguage, and that
                // captured language is what the print task receives.
                String lang = application.getLanguage();

                String deflang = (String) application.getData( "DefaultLanguage" );
                if ( deflang != null )
                {
                    application.setLanguage( deflang );
                }

                // Setting queue to true tells the caller that the file is produced later by the
                // queue and does not yet exist on return.
                queue.setValue( true );

                // This action runs after the queued print. It links the result to the invoice and,
                // for delivery notes, updates the invoice status.
                class AfterPrintAction implements AfterExecutionAction
                {

                    private PrintingSettings settings;
                    private EasyFile file;
                    private Document document;
                    private byte outputType;


                    public AfterPrintAction(
                        PrintingSettings settings, EasyFile file, Document doc, byte type )
                    {
                        this.settings = settings;
                        this.file = file;
                        this.document = doc;
                        this.outputType = type;
                    }


                    public void perform( Application application )
                    {
                        PrintOutUtils
                            .linkResult( application, this.settings, this.file, this.document );

                        // check condition, if delivery note printout has to
                        // change status and set date delivery
                        if ( this.outputType == 16
                            && this.document.hasValue( "DeliveryNoteDate" ) && this.document
                                .getValue( "DeliveryNoteDate" ).isNull() )
                        {

                            // get current invoice status
                            String invoiceStatus = InvoicePrintOut
                                .getInvoiceStatus( this.document );

                            if ( invoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) )
                            {

                                try
                                {
                                    // set value to invoice status
                                    this.document.setValue( "InvoiceStatus", new Value(

                                        InvoiceStatus.DELIVERY_NOTE.toString() ) );

                                    // set value to delivery note date
                                    this.document.setValue( "DeliveryNoteDate",
                                        new Value( new DateTime() ) );

                                    // save invoice document
                                    this.document.save( true );
                                }
                                catch ( ApplicationException ex )
                                {
                                    // do nothing
                                }
                                catch ( DatastoreException ex )
                                {
                                    // log exception
                                    application.log( ex );
                                }
                            }
                        }
                    }


                    /**
                     * unlink and link detach the invoice from its datastore while the task is
                     * queued and reattach it to the executing application's datastore of the same
                     * name.
                     */
                    public void unlink()
                    {
                        this.document.unlink();
                    }


                    public void link( Application application )
                    {
                        this.document.link( application.getDatastore( this.document
                            .getDatastoreName() ) );
                    }

                }

                // The action captures the invoice file with the OpenOffice extension already
                // applied, so linking refers to the file the task writes.
                AfterExecutionAction after =
                    new AfterPrintAction( settings, invoiceFile, invoice, outputType );

                class PresentPrintResult extends SimplePresentResultAction
                {

                    private static final long serialVersionUID = 1L;

                    private EasyFile file;


                    public PresentPrintResult( EasyFile file )
                    {
                        super( Loc.untranslated( "Print Invoice" ) );
                        this.file = file;
                    }


                    public void perform( Application application )
                    {
                        PrintOutUtils.displayResult( application, file,
                            application.getCaption( "Document", "Offer" ) );
                    }
                }

                PresentResultAction result = new PresentPrintResult( invoiceFile );

                // The task receives the filled replacer, the OpenOffice template, the target file
                // and the format. It also receives the language captured before the switch.
                PrintTask task =
                    new PrintTask( application.getClientId(), application.getUserId(),
                        after, result,
                        template, oofile, invoiceFile, format, lang, true );

                try
                {
                    // Failures while queueing are shown to the user instead of being thrown, and
                    // the method still returns the target file.
                    QueueUtils.performTask( (WebBasedApplication) application, task, 
                        new Execution() );
                }
                catch ( Exception ex )
                {
                    application.show( ex );
                }
            }
            else
            {
                OOConnectionPool pool = (OOConnectionPool) application
                    .getComponentOfType( OOConnectionPool.class );
                TemplateProcessor ooTemplate = new TemplateProcessor();
                // The synchronous path renders through a pooled OpenOffice connection and blocks
                // until the file is written.
                ooTemplate.replace( application, pool, template, oofile, invoiceFile, format );

                template.finalize();
            }
        }
        else
        {

            // The RTF path writes the filled template straight to the target file.
            template.print( invoiceFile, link );

            template.finalize();
        }
        return invoiceFile;
    }

}
