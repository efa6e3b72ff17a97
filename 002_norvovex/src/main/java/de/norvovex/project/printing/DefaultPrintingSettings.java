/*
 * Reads a client's printing options from a single config document and turns each into a typed
 * answer for the printing code: flags, texts, template and folder names, units, output formats and
 * number formats. Every getter reads through has(), either directly or through the small helpers
 * string, bool, value and format, so a missing field or a missing document is handled in one
 * place. No answer is cached. Each call reads the document again, so changes to the document show
 * up on the next call. The getters are independent of one another and may be called in any order.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.openoffice.OOFilters;

import java.text.DecimalFormat;

/**
 * The printing settings of a client, read from its "PrintingSettings" config document: each getter
 * reads the field of its name without "get" (getTaxNumber reads "TaxNumber"). A field the document
 * does not hold gives no text (null), false, 0, an empty value, or for the output formats RTF.
 */
public class DefaultPrintingSettings implements PrintingSettings {

    /**
     * The only state of the object, set once and never replaced. It may be null; has() then
     * answers false for every field, so each getter takes its missing-field path instead of
     * failing.
     */
    private final Document configDocument;

    /**
     * The document is kept as given. Passing null is allowed and gives an object whose getters all
     * take their missing-field defaults.
     */
    public DefaultPrintingSettings( Document configDocument ) {
        this.configDocument = configDocument;
    }

    /**
     * The null check must come first, because the && stops before hasValue is called on a null
     * document. A field counts as present when the document holds it at all. What the typed
     * readers return for a present field that holds a null value depends on Document, not on this
     * class.
     */
    private boolean has( String field ) {
        return configDocument != null && configDocument.hasValue( field );
    }

    /**
     * A present field is handed to stringValue as it is, so an empty text stays empty and is not
     * turned into null. Only an absent field gives null.
     */
    private String string( String field ) {
        return has( field ) ? configDocument.stringValue( field ) : null;
    }

    /**
     * The short-circuit keeps booleanValue from being asked about a field the document does not
     * hold. A present field yields whatever booleanValue reads from it.
     */
    private boolean bool( String field ) {
        return has( field ) && configDocument.booleanValue( field );
    }

    /**
     * An absent field gives a newly created Value of TYPE_STRING on each call, rather than null,
     * so callers can use the result without a null check.
     */
    private Value value( String field ) {
        return has( field ) ? configDocument.getValue( field ) : new Value( Value.TYPE_STRING );
    }

    /**
     * Any text the lookup maps to no format is treated like a missing field. A misspelt format
     * name therefore prints as RTF, the same as having no setting at all.
     */
    private OOFilters.Format format( String field ) {
        OOFilters.Format format = OOFilters.getFormatByString( string( field ) );
        return format == null ? OOFilters.Format.RTF : format;
    }

    /**
     * The flags from here on use bool(), so an absent field means false. To switch on a behaviour,
     * the config document must hold the field with a true value.
     */
    public boolean getPreGroupSubprojects() {
        return bool( "PreGroupSubprojects" );
    }

    public boolean getShowGroupingLinkType() {
        return bool( "ShowGroupingLinkType" );
    }

    public boolean getGroupEmployeesAndPrice() {
        return bool( "GroupEmployeesAndPrice" );
    }

    /**
     * The texts from here on use string() and return null when the field is absent. Callers must
     * expect null, not an empty string.
     */
    public String getTaxNumber() {
        return string( "TaxNumber" );
    }

    public String getVatIDNumber() {
        return string( "VatIDNumber" );
    }

    public String getBankName() {
        return string( "BankName" );
    }

    public String getBankCode() {
        return string( "BankCode" );
    }

    public String getBankAccount() {
        return string( "BankAccount" );
    }

    public boolean getShowNetAmountInReport() {
        return bool( "ShowNetAmountInReport" );
    }

    public boolean getShowTopProjectLine() {
        return bool( "ShowTopProjectLine" );
    }

    public boolean getSeparateCostPositions() {
        return bool( "SeparateCostPositions" );
    }

    public boolean getSeparateRebatePosition() {
        return bool( "SeparateRebatePosition" );
    }

    public boolean getGroupProjectInTimeSheet() {
        return bool( "GroupProjectInTimeSheet" );
    }

    public boolean getDetailedTravelInReportTimeSheet() {
        return bool( "DetailedTravelInReportTimeSheet" );
    }

    public boolean getShowOnlyJobDescription() {
        return bool( "ShowOnlyJobDescription" );
    }

    public boolean getShowReceiptNumbersInTravelCost() {
        return bool( "ShowReceiptNumbersInTravelCost" );
    }

    public boolean getShowTravelNumberInTravelCost() {
        return bool( "ShowTravelNumberInTravelCost" );
    }

    public boolean getShowPageHeaderInReportTimeSheet() {
        return bool( "ShowPageHeaderInReportTimeSheet" );
    }

    public boolean getTakeKHKField() {
        return bool( "TakeKHKField" );
    }

    /**
     * This getter and getReportTimeSheetEmptyLinesFromTop read an int directly rather than through
     * a helper, so that each can choose its own default. For example, a stored 3 gives 3, and no
     * field gives 2.
     */
    public int getPrintingPrecisionTime() {
        // Without a setting, times are printed with two decimals.
        return has( "PrintingPrecisionTime" ) ? configDocument.intValue( "PrintingPrecisionTime" ) : 2;
    }

    public boolean getPrintNegativeCancel() {
        return bool( "PrintNegativeCancel" );
    }

    /**
     * The invoice, offer and confirmation texts each come in a normal and a cancel variant. Each
     * variant reads only its own field: when the cancel field is absent, the result is null, not
     * the normal text.
     */
    public String getOpeningTextInvoice() {
        return string( "OpeningTextInvoice" );
    }

    public String getOpeningTextCancelInvoice() {
        return string( "OpeningTextCancelInvoice" );
    }

    public String getClosingTextInvoice() {
        return string( "ClosingTextInvoice" );
    }

    public String getClosingTextCancelInvoice() {
        return string( "ClosingTextCancelInvoice" );
    }

    public String getTopicInvoice() {
        return string( "TopicInvoice" );
    }

    public String getTopicCancelInvoice() {
        return string( "TopicCancelInvoice" );
    }

    public String getSignCancelInvoice() {
        return string( "SignCancelInvoice" );
    }

    public String getOpeningTextOffer() {
        return string( "OpeningTextOffer" );
    }

    public String getOpeningTextCancelOffer() {
        return string( "OpeningTextCancelOffer" );
    }

    public String getClosingTextOffer() {
        return string( "ClosingTextOffer" );
    }

    public String getClosingTextCancelOffer() {
        return string( "ClosingTextCancelOffer" );
    }

    public String getOpeningTextConfirmation() {
        return string( "OpeningTextConfirmation" );
    }

    public String getOpeningTextCancelConfirmation() {
        return string( "OpeningTextCancelConfirmation" );
    }

    public String getClosingTextConfirmation() {
        return string( "ClosingTextConfirmation" );
    }

    public String getClosingTextCancelConfirmation() {
        return string( "ClosingTextCancelConfirmation" );
    }

    public String getInvoiceFolder() {
        return string( "InvoiceFolder" );
    }

    public String getOfferFolder() {
        return string( "OfferFolder" );
    }

    /**
     * Each of the German-named labels below has a twin ending in Engl further down. The two are
     * separate fields, and neither falls back to the other.
     */
    public String getDescEffort() {
        return string( "DescEffort" );
    }

    public String getChargingServicesEffort() {
        return string( "ChargingServicesEffort" );
    }

    public String getChargingServicesFix() {
        return string( "ChargingServicesFix" );
    }

    public String getSpecialWorktimeYes() {
        return string( "SpecialWorktimeYes" );
    }

    public String getSpecialWorktimeNo() {
        return string( "SpecialWorktimeNo" );
    }

    public String getTravelTimeYes() {
        return string( "TravelTimeYes" );
    }

    public String getTravelTimeNo() {
        return string( "TravelTimeNo" );
    }

    public String getTravelCostPerDay() {
        return string( "TravelCostPerDay" );
    }

    public String getTravelCostPerTravel() {
        return string( "TravelCostPerTravel" );
    }

    public String getTravelCostVehicle() {
        return string( "TravelCostVehicle" );
    }

    public String getTravelCostFlight() {
        return string( "TravelCostFlight" );
    }

    public String getTravelCostTrain() {
        return string( "TravelCostTrain" );
    }

    public String getTravelCostTaxi() {
        return string( "TravelCostTaxi" );
    }

    public String getTravelCostHotel() {
        return string( "TravelCostHotel" );
    }

    public String getTravelCostExpenses() {
        return string( "TravelCostExpenses" );
    }

    public String getTravelCostNone() {
        return string( "TravelCostNone" );
    }

    public String getLetterCover() {
        return string( "LetterCover" );
    }

    /**
     * The English variant reads only its own field. If DescEffortEngl is absent, the result is
     * null even when DescEffort is set.
     */
    public String getDescEffortEngl() {
        return string( "DescEffortEngl" );
    }

    public String getChargingServicesEffortEngl() {
        return string( "ChargingServicesEffortEngl" );
    }

    public String getChargingServicesFixEngl() {
        return string( "ChargingServicesFixEngl" );
    }

    public String getSpecialWorktimeYesEngl() {
        return string( "SpecialWorktimeYesEngl" );
    }

    public String getSpecialWorktimeNoEngl() {
        return string( "SpecialWorktimeNoEngl" );
    }

    public String getTravelTimeYesEngl() {
        return string( "TravelTimeYesEngl" );
    }

    public String getTravelTimeNoEngl() {
        return string( "TravelTimeNoEngl" );
    }

    public String getTravelCostPerDayEngl() {
        return string( "TravelCostPerDayEngl" );
    }

    public String getTravelCostPerTravelEngl() {
        return string( "TravelCostPerTravelEngl" );
    }

    public String getTravelCostVehicleEngl() {
        return string( "TravelCostVehicleEngl" );
    }

    public String getTravelCostFlightEngl() {
        return string( "TravelCostFlightEngl" );
    }

    public String getTravelCostTrainEngl() {
        return string( "TravelCostTrainEngl" );
    }

    public String getTravelCostTaxiEngl() {
        return string( "TravelCostTaxiEngl" );
    }

    public String getTravelCostHotelEngl() {
        return string( "TravelCostHotelEngl" );
    }

    public String getTravelCostExpensesEngl() {
        return string( "TravelCostExpensesEngl" );
    }

    public String getTravelCostNoneEngl() {
        return string( "TravelCostNoneEngl" );
    }

    public String getLetterCoverEngl() {
        return string( "LetterCoverEngl" );
    }

    /**
     * Host and port are returned as stored text. The port is not parsed or range-checked here, so
     * a caller that needs a number must convert it and handle bad input itself.
     */
    public String getHost() {
        return string( "Host" );
    }

    public String getPort() {
        return string( "Port" );
    }

    /**
     * All eight output-format getters share format(), so each one falls back to RTF independently.
     * For example, setting only OutputFormatInvoice leaves OutputFormat and the other six at RTF.
     */
    public OOFilters.Format getOutputFormat() {
        return format( "OutputFormat" );
    }

    public OOFilters.Format getOutputFormatInvoice() {
        return format( "OutputFormatInvoice" );
    }

    public OOFilters.Format getOutputFormatOffer() {
        return format( "OutputFormatOffer" );
    }

    public OOFilters.Format getOutputFormatOrder() {
        return format( "OutputFormatOrder" );
    }

    public OOFilters.Format getOutputFormatLetter() {
        return format( "OutputFormatLetter" );
    }

    public OOFilters.Format getOutputFormatConfirmation() {
        return format( "OutputFormatConfirmation" );
    }

    public OOFilters.Format getOutputFormatTravel() {
        return format( "OutputFormatTravel" );
    }

    public OOFilters.Format getOutputFormatServiceReport() {
        return format( "OutputFormatServiceReport" );
    }

    /**
     * Template names are returned exactly as stored. This class does not join them with
     * getOOTemplateDir, so any combining of folder and file is done by the caller.
     */
    public String getOOTemplateDir() {
        return string( "OOTemplateDir" );
    }

    public String getOOInvoiceTemplate() {
        return string( "OOInvoiceTemplate" );
    }

    public String getOOInvoiceTemplateEmployee() {
        return string( "OOInvoiceTemplateEmployee" );
    }

    /**
     * The field names keep their underscore suffixes verbatim. For example, this getter reads
     * "OOInvoiceTemplate_NoLogo", so the config document must use exactly that name.
     */
    public String getOOInvoiceTemplate_NoLogo() {
        return string( "OOInvoiceTemplate_NoLogo" );
    }

    public String getOOInvoiceTemplateEmployee_NoLogo() {
        return string( "OOInvoiceTemplateEmployee_NoLogo" );
    }

    public String getOODeliveryTemplate() {
        return string( "OODeliveryTemplate" );
    }

    public String getOOOfferTemplate() {
        return string( "OOOfferTemplate" );
    }

    public String getOOOfferTemplate_NoLogo() {
        return string( "OOOfferTemplate_NoLogo" );
    }

    public String getOOConfirmationTemplate() {
        return string( "OOConfirmationTemplate" );
    }

    public String getOOContactLetterTemplate() {
        return string( "OOContactLetterTemplate" );
    }

    public String getOOContactFaxTemplate() {
        return string( "OOContactFaxTemplate" );
    }

    public String getOOEmployeeLetterTemplate() {
        return string( "OOEmployeeLetterTemplate" );
    }

    public String getOOCustomerLetterTemplate() {
        return string( "OOCustomerLetterTemplate" );
    }

    public String getOOOrderTemplate() {
        return string( "OOOrderTemplate" );
    }

    public String getOOCreditTemplate() {
        return string( "OOCreditTemplate" );
    }

    public String getOOCreditHeaderTemplate() {
        return string( "OOCreditHeaderTemplate" );
    }

    public String getOOReminderTemplate() {
        return string( "OOReminderTemplate" );
    }

    public String getOOTravelCostTemplate() {
        return string( "OOTravelCostTemplate" );
    }

    public String getOOTravelCostTemplateExt() {
        return string( "OOTravelCostTemplateExt" );
    }

    public String getOOConfirmationSumTemplate() {
        return string( "OOConfirmationSumTemplate" );
    }

    public String getOODeliveryNoteSumTemplate() {
        return string( "OODeliveryNoteSumTemplate" );
    }

    public String getOOInvoiceClosingSumTemplate() {
        return string( "OOInvoiceClosingSumTemplate" );
    }

    public String getOOInvoiceClosingTemplate() {
        return string( "OOInvoiceClosingTemplate" );
    }

    public String getOOInvoiceSumTemplate() {
        return string( "OOInvoiceSumTemplate" );
    }

    public String getOOOfferSumTemplate() {
        return string( "OOOfferSumTemplate" );
    }

    public String getOOReceiptOfGoodsTemplate() {
        return string( "OOReceiptOfGoodsTemplate" );
    }

    public boolean getMealCostReductionSum() {
        return bool( "MealCostReductionSum" );
    }

    public boolean getEnableOpenOffice() {
        return bool( "EnableOpenOffice" );
    }

    public boolean getGroupingProjectHidePrice() {
        return bool( "GroupingProjectHidePrice" );
    }

    /**
     * The _CONS and _VERT variants are separate fields, each read on its own. None of them falls
     * back to OOInvoiceTemplate when absent.
     */
    public String getOOInvoiceTemplate_CONS() {
        return string( "OOInvoiceTemplate_CONS" );
    }

    public String getOOInvoiceTemplate_VERT() {
        return string( "OOInvoiceTemplate_VERT" );
    }

    public String getOOInvoiceTemplate_Contract() {
        return string( "OOInvoiceTemplate_Contract" );
    }

    public String getOOInvoiceTemplate_Contract_CONS() {
        return string( "OOInvoiceTemplate_Contract_CONS" );
    }

    public String getOOInvoiceTemplate_Contract_VERT() {
        return string( "OOInvoiceTemplate_Contract_VERT" );
    }

    public String getOOInvoiceTemplate_Engl() {
        return string( "OOInvoiceTemplate_Engl" );
    }

    public String getOOInvoiceTemplate_Engl_CONS() {
        return string( "OOInvoiceTemplate_Engl_CONS" );
    }

    public String getOOInvoiceTemplate_Engl_VERT() {
        return string( "OOInvoiceTemplate_Engl_VERT" );
    }

    public String getOOShortOfferTemplate() {
        return string( "OOShortOfferTemplate" );
    }

    public String getOOShortOfferTemplate_CONS() {
        return string( "OOShortOfferTemplate_CONS" );
    }

    public String getOOShortOfferTemplate_VERT() {
        return string( "OOShortOfferTemplate_VERT" );
    }

    /**
     * A new DecimalFormat is built on each call, so callers do not share one instance. The symbols
     * come from the default locale: with English symbols the default pattern prints 1234.5 as
     * 1,234.50. A stored pattern that DecimalFormat rejects makes the constructor throw
     * IllegalArgumentException.
     */
    public DecimalFormat createDecimalFormat() {
        // A pattern in the field "DecimalFormat", else two decimals with grouping.
        return new DecimalFormat( has( "DecimalFormat" ) ? string( "DecimalFormat" ) : "#,##0.00" );
    }

    public boolean getCountAllowancesSeparately() {
        return bool( "CountAllowancesSeparately" );
    }

    /**
     * File patterns are returned raw. Nothing here fills in placeholders or checks the pattern, so
     * an absent field gives null to the caller building the file name.
     */
    public String getFilePatternInvoice() {
        return string( "FilePatternInvoice" );
    }

    public String getFilePatternOffer() {
        return string( "FilePatternOffer" );
    }

    public String getFilePatternOrder() {
        return string( "FilePatternOrder" );
    }

    public String getFilePatternConfirmation() {
        return string( "FilePatternConfirmation" );
    }

    public String getFilePatternCreditHeader() {
        return string( "FilePatternCreditHeader" );
    }

    /**
     * The boxed Double lets callers tell "not set" from a stored 0.0. For example, a stored 0.05
     * gives 0.05, and no field gives null rather than 0.
     */
    public Double getSmallestPossibleRoundingAmount() {
        return has( "SmallestPossibleRoundingAmount" ) ? Double.valueOf( configDocument.doubleValue( "SmallestPossibleRoundingAmount" ) ) : null;
    }

    /**
     * The numbered and language-suffixed invoice and credit template names below are separate
     * fields, read one by one with no fallback between them.
     */
    public String getOOInvoiceTemplate3() {
        return string( "OOInvoiceTemplate3" );
    }

    public String getOOInvoiceTemplate2() {
        return string( "OOInvoiceTemplate2" );
    }

    public String getOOInvoiceTemplateEng() {
        return string( "OOInvoiceTemplateEng" );
    }

    public String getOOInvoiceTemplateSpain() {
        return string( "OOInvoiceTemplateSpain" );
    }

    public String getOOCreditTemplate3() {
        return string( "OOCreditTemplate3" );
    }

    public String getOOCreditTemplate2() {
        return string( "OOCreditTemplate2" );
    }

    public String getOOCreditTemplateSpain() {
        return string( "OOCreditTemplateSpain" );
    }

    public String getOOCreditTemplateEng() {
        return string( "OOCreditTemplateEng" );
    }

    /**
     * Like the other flags, this one is false unless the field is present and true.
     */
    public boolean getUseReatechLayoutForReportTimeSheet() {
        return bool( "UseReatechLayoutForReportTimeSheet" );
    }

    public String getOOCreditNoteTemplate() {
        return string( "OOCreditNoteTemplate" );
    }

    public boolean getPrintOccupationDescription() {
        return bool( "PrintOccupationDescription" );
    }

    public boolean getConsiderSurchProjManagementInOffer() {
        return bool( "ConsiderSurchProjManagementInOffer" );
    }

    public boolean getAdditionalSortingForInvoiceLines() {
        return bool( "AdditionalSortingForInvoiceLines" );
    }

    /**
     * The unit getters use value(), so each returns a Value in every case: the stored one when the
     * field exists, otherwise a new string-typed Value. Callers can read the result without
     * testing for null.
     */
    public Value getUnitJob() {
        return value( "UnitJob" );
    }

    public Value getUnitReceipt() {
        return value( "UnitReceipt" );
    }

    public Value getUnitDrive() {
        return value( "UnitDrive" );
    }

    public Value getUnitTravel() {
        return value( "UnitTravel" );
    }

    public Value getUnitItemSheet() {
        return value( "UnitItemSheet" );
    }

    public Value getUnitForeignInvoiceLine() {
        return value( "UnitForeignInvoiceLine" );
    }

    public Value getUnitDirectCost() {
        return value( "UnitDirectCost" );
    }

    public Value getUnitBudget() {
        return value( "UnitBudget" );
    }

    public Value getUnitResourceUsage() {
        return value( "UnitResourceUsage" );
    }

    public Value getUnitItem() {
        return value( "UnitItem" );
    }

    public Value getUnitResource() {
        return value( "UnitResource" );
    }

    public Value getUnitProject() {
        return value( "UnitProject" );
    }

    public Value getUnitAnticipatedInvoice() {
        return value( "UnitAnticipatedInvoice" );
    }

    public Value getUnitReceiptOfGoodsLine() {
        return value( "UnitReceiptOfGoodsLine" );
    }

    public Value getUnitPaymentPlan() {
        return value( "UnitPaymentPlan" );
    }

    /**
     * These report settings are plain text fields. The class does not interpret them, and an
     * absent field gives null.
     */
    public String getReportTimeSheetDisplay() {
        return string( "ReportTimeSheetDisplay" );
    }

    public String getReportSelectionTimeSheet() {
        return string( "ReportSelectionTimeSheet" );
    }

    public String getPresetOOInvoiceTemplate() {
        return string( "PresetOOInvoiceTemplate" );
    }

    /**
     * The default here is 0, so without the field the time sheet starts with no empty lines above
     * it. A stored 4 gives 4.
     */
    public int getReportTimeSheetEmptyLinesFromTop() {
        return has( "ReportTimeSheetEmptyLinesFromTop" ) ? configDocument.intValue( "ReportTimeSheetEmptyLinesFromTop" ) : 0;
    }

    /**
     * Absent means false, like every flag read through bool().
     */
    public boolean getExtendedGroupingProcessEmployee() {
        return bool( "ExtendedGroupingProcessEmployee" );
    }

    public boolean getPrintProjectReportDialogWithOO() {
        return bool( "PrintProjectReportDialogWithOO" );
    }

    public String getOOServiceReportTemplate() {
        return string( "OOServiceReportTemplate" );
    }

    /**
     * Reads the field "Version2183" by that exact name. Without it, the answer is false.
     */
    public boolean getVersion2183() {
        return bool( "Version2183" );
    }

    /**
     * The download path is returned as stored, with no check that it exists and no trailing
     * separator added.
     */
    public String getDownloadPathAutoInvoice() {
        return string( "DownloadPathAutoInvoice" );
    }

    /**
     * The Global fields below hold company details for printing. Each is read on its own through
     * string(), so every one that is absent gives null independently of the others.
     */
    public String getGlobalFirmLogo() {
        return string( "GlobalFirmLogo" );
    }

    public String getGlobalFirmName() {
        return string( "GlobalFirmName" );
    }

    public String getGlobalAddressStreet() {
        return string( "GlobalAddressStreet" );
    }

    public String getGlobalAddressZIP() {
        return string( "GlobalAddressZIP" );
    }

    public String getGlobalAddressCity() {
        return string( "GlobalAddressCity" );
    }

    public String getGlobalAddressCountry() {
        return string( "GlobalAddressCountry" );
    }

    public String getGlobalPhone() {
        return string( "GlobalPhone" );
    }

    public String getGlobalFax() {
        return string( "GlobalFax" );
    }

    public String getGlobalWWW() {
        return string( "GlobalWWW" );
    }

    public String getGlobalLegalForm() {
        return string( "GlobalLegalForm" );
    }

    public String getGlobalOffice() {
        return string( "GlobalOffice" );
    }

    public String getGlobalCompanyNo() {
        return string( "GlobalCompanyNo" );
    }

    public String getGlobalCourt() {
        return string( "GlobalCourt" );
    }

    public String getGlobalDUNS() {
        return string( "GlobalDUNS" );
    }

    public String getGlobalBank() {
        return string( "GlobalBank" );
    }

    public String getGlobalBankAccount() {
        return string( "GlobalBankAccount" );
    }

    public String getGlobalBankCode() {
        return string( "GlobalBankCode" );
    }

    /**
     * IBAN and SWIFT are separate fields from GlobalBankAccount and GlobalBankCode. None is
     * derived from another, and each absent one gives null.
     */
    public String getGlobalBankIBAN() {
        return string( "GlobalBankIBAN" );
    }

    public String getGlobalBankSWIFT() {
        return string( "GlobalBankSWIFT" );
    }

    public String getGlobalVATID() {
        return string( "GlobalVATID" );
    }

    public String getGlobalTalkWhen() {
        return string( "GlobalTalkWhen" );
    }

    public String getGlobalTalkWhere() {
        return string( "GlobalTalkWhere" );
    }

    /**
     * Like the other Global texts, this returns the stored text, or null without the field.
     */
    public String getGlobalWOObligation() {
        return string( "GlobalWOObligation" );
    }

}
