/*
 * Read-only settings for the export code. Export paths, including separate travel and invoice CSV
 * paths, are computed from the document and its DatevExportRecord. The other getters return
 * account lengths, consultant and client numbers, a grouping mode as a byte, and lists as
 * ValueLists. There are also flags for CSV output, appended transactions and how the path is
 * built. The rest are format values such as version number, data category, format name and
 * version.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;

    public interface DatevConfig
    {
        String getExportPath( Document object, DatevExportRecord record );
        int getAccountLength( );
        int getAccountLengthClient( );
        ValueList getBillingPeriods( );
        ValueList getNotAccountables( );
        int getConsultantNumber( );
        int getClientNumber( );
        boolean getAppendTransactions( );
        String getModus( );
        String getConsultantName( );
        String getPassword( );
        ValueList getKneSpecialProperties( );
        byte getGroupingMode( );
        boolean getUseFeature( );
        boolean getExportToCSV( );
        boolean getUseBusinessCompany( );
        boolean getProjectUnitInExportPath( );
        boolean getDateInExportPath( );
        String getExportPathTravelCSV( Document object,
                DatevExportRecord record );
        String getExportPathInvoiceCSV( Document object,
                DatevExportRecord record );
        int getVersionNumber( );
        int getDataCategory( );
        String getFormatName( );
        int getFormatVersion( );
        String getOrigin( );
        String getDescription( );
        String getShort( );
        int getBookingType( );
        int getAccountingPurpose( );
        String getBusinessYearBeginn( );
        String getVATID( );
        
    }
