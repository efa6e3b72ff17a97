/*
 * Declares read-only accessors for the printing configuration. It covers layout flags for
 * invoices, reports and time sheets, and fixed texts for invoices, offers and confirmations. It
 * also covers labels with a parallel set of Engl-suffixed variants, OpenOffice output formats and
 * template names, file-name patterns, unit values and the firm's global letterhead data. Only
 * getters and one factory-style method are declared, so each implementation decides where values
 * come from and whether they change between calls. In this document ProjectEffortSheet gets an
 * instance from Projectile.getPrintingSettings and reads only getEnableOpenOffice from it.
 */
package de.norvovex.project.printing;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.openoffice.OOFilters;

import java.text.DecimalFormat;

public interface PrintingSettings {

    /**
     * Grouping switches for printed output, each a plain boolean with no unset state.
     */
    boolean getPreGroupSubprojects();

    boolean getShowGroupingLinkType();

    boolean getGroupEmployeesAndPrice();

    /**
     * Tax and bank identifiers are returned as Strings, so any formatting or validation is up to
     * the caller.
     */
    String getTaxNumber();

    String getVatIDNumber();

    String getBankName();

    String getBankCode();

    String getBankAccount();

    /**
     * Report and time-sheet layout switches; each is an independent boolean, and nothing in the
     * interface ties one flag to another.
     */
    boolean getShowNetAmountInReport();

    boolean getShowTopProjectLine();

    boolean getSeparateCostPositions();

    boolean getSeparateRebatePosition();

    boolean getGroupProjectInTimeSheet();

    boolean getDetailedTravelInReportTimeSheet();

    boolean getShowOnlyJobDescription();

    boolean getShowReceiptNumbersInTravelCost();

    boolean getShowTravelNumberInTravelCost();

    boolean getShowPageHeaderInReportTimeSheet();

    boolean getTakeKHKField();

    /**
     * This is the only int-valued setting in this block, so it carries a number rather than an
     * on/off choice.
     */
    int getPrintingPrecisionTime();

    boolean getPrintNegativeCancel();

    /**
     * Opening and closing texts come in pairs, a normal text and a cancel text, for each of
     * invoice, offer and confirmation.
     */
    String getOpeningTextInvoice();

    String getOpeningTextCancelInvoice();

    String getClosingTextInvoice();

    String getClosingTextCancelInvoice();

    String getTopicInvoice();

    String getTopicCancelInvoice();

    String getSignCancelInvoice();

    String getOpeningTextOffer();

    String getOpeningTextCancelOffer();

    String getClosingTextOffer();

    String getClosingTextCancelOffer();

    String getOpeningTextConfirmation();

    String getOpeningTextCancelConfirmation();

    String getClosingTextConfirmation();

    String getClosingTextCancelConfirmation();

    String getInvoiceFolder();

    String getOfferFolder();

    /**
     * Label strings for efforts, charging modes, work and travel times, travel cost kinds and the
     * letter cover.
     */
    String getDescEffort();

    String getChargingServicesEffort();

    String getChargingServicesFix();

    String getSpecialWorktimeYes();

    String getSpecialWorktimeNo();

    String getTravelTimeYes();

    String getTravelTimeNo();

    String getTravelCostPerDay();

    String getTravelCostPerTravel();

    String getTravelCostVehicle();

    String getTravelCostFlight();

    String getTravelCostTrain();

    String getTravelCostTaxi();

    String getTravelCostHotel();

    String getTravelCostExpenses();

    String getTravelCostNone();

    String getLetterCover();

    /**
     * Engl-suffixed counterparts that mirror the label getters above one to one, so a new label
     * needs both variants.
     */
    String getDescEffortEngl();

    String getChargingServicesEffortEngl();

    String getChargingServicesFixEngl();

    String getSpecialWorktimeYesEngl();

    String getSpecialWorktimeNoEngl();

    String getTravelTimeYesEngl();

    String getTravelTimeNoEngl();

    String getTravelCostPerDayEngl();

    String getTravelCostPerTravelEngl();

    String getTravelCostVehicleEngl();

    String getTravelCostFlightEngl();

    String getTravelCostTrainEngl();

    String getTravelCostTaxiEngl();

    String getTravelCostHotelEngl();

    String getTravelCostExpensesEngl();

    String getTravelCostNoneEngl();

    String getLetterCoverEngl();

    /**
     * Host and port are both Strings, so a caller that needs a numeric port must parse it.
     */
    String getHost();

    String getPort();

    /**
     * One general output format plus one format for each document kind, all typed by
     * OOFilters.Format.
     */
    OOFilters.Format getOutputFormat();

    OOFilters.Format getOutputFormatInvoice();

    OOFilters.Format getOutputFormatOffer();

    OOFilters.Format getOutputFormatOrder();

    OOFilters.Format getOutputFormatLetter();

    OOFilters.Format getOutputFormatConfirmation();

    OOFilters.Format getOutputFormatTravel();

    OOFilters.Format getOutputFormatServiceReport();

    /**
     * Template directory followed by the individual template names; the interface does not say
     * whether names are relative to this directory.
     */
    String getOOTemplateDir();

    String getOOInvoiceTemplate();

    String getOOInvoiceTemplateEmployee();

    String getOOInvoiceTemplate_NoLogo();

    String getOOInvoiceTemplateEmployee_NoLogo();

    String getOODeliveryTemplate();

    String getOOOfferTemplate();

    String getOOOfferTemplate_NoLogo();

    String getOOConfirmationTemplate();

    String getOOContactLetterTemplate();

    String getOOContactFaxTemplate();

    String getOOEmployeeLetterTemplate();

    String getOOCustomerLetterTemplate();

    String getOOOrderTemplate();

    String getOOCreditTemplate();

    String getOOCreditHeaderTemplate();

    String getOOReminderTemplate();

    String getOOTravelCostTemplate();

    String getOOTravelCostTemplateExt();

    String getOOConfirmationSumTemplate();

    String getOODeliveryNoteSumTemplate();

    String getOOInvoiceClosingSumTemplate();

    String getOOInvoiceClosingTemplate();

    String getOOInvoiceSumTemplate();

    String getOOOfferSumTemplate();

    String getOOReceiptOfGoodsTemplate();

    boolean getMealCostReductionSum();

    /**
     * ProjectEffortSheet.print reads this flag and passes it on to OfferPrintOut.writeAddress when
     * it builds the address placeholders.
     */
    boolean getEnableOpenOffice();

    boolean getGroupingProjectHidePrice();

    /**
     * Invoice template variants selected by suffix (_CONS, _VERT, _Contract, _Engl and their
     * combinations) alongside the short-offer variants.
     */
    String getOOInvoiceTemplate_CONS();

    String getOOInvoiceTemplate_VERT();

    String getOOInvoiceTemplate_Contract();

    String getOOInvoiceTemplate_Contract_CONS();

    String getOOInvoiceTemplate_Contract_VERT();

    String getOOInvoiceTemplate_Engl();

    String getOOInvoiceTemplate_Engl_CONS();

    String getOOInvoiceTemplate_Engl_VERT();

    String getOOShortOfferTemplate();

    String getOOShortOfferTemplate_CONS();

    String getOOShortOfferTemplate_VERT();

    /**
     * The only method here that is not a getter; its name points to a new DecimalFormat per call,
     * but the interface does not require that.
     */
    DecimalFormat createDecimalFormat();

    boolean getCountAllowancesSeparately();

    /**
     * File-name patterns for invoice, offer, order, confirmation and credit header output.
     */
    String getFilePatternInvoice();

    String getFilePatternOffer();

    String getFilePatternOrder();

    String getFilePatternConfirmation();

    String getFilePatternCreditHeader();

    /**
     * The boxed Double return type allows null, so unboxing without a check can throw a
     * NullPointerException.
     */
    Double getSmallestPossibleRoundingAmount();

    String getOOInvoiceTemplate3();

    String getOOInvoiceTemplate2();

    String getOOInvoiceTemplateEng();

    String getOOInvoiceTemplateSpain();

    String getOOCreditTemplate3();

    String getOOCreditTemplate2();

    String getOOCreditTemplateSpain();

    String getOOCreditTemplateEng();

    boolean getUseReatechLayoutForReportTimeSheet();

    String getOOCreditNoteTemplate();

    boolean getPrintOccupationDescription();

    boolean getConsiderSurchProjManagementInOffer();

    boolean getAdditionalSortingForInvoiceLines();

    /**
     * Unit values for each kind of line or document, typed as Value rather than String.
     */
    Value getUnitJob();

    Value getUnitReceipt();

    Value getUnitDrive();

    Value getUnitTravel();

    Value getUnitItemSheet();

    Value getUnitForeignInvoiceLine();

    Value getUnitDirectCost();

    Value getUnitBudget();

    Value getUnitResourceUsage();

    Value getUnitItem();

    Value getUnitResource();

    Value getUnitProject();

    Value getUnitAnticipatedInvoice();

    Value getUnitReceiptOfGoodsLine();

    Value getUnitPaymentPlan();

    String getReportTimeSheetDisplay();

    String getReportSelectionTimeSheet();

    String getPresetOOInvoiceTemplate();

    int getReportTimeSheetEmptyLinesFromTop();

    boolean getExtendedGroupingProcessEmployee();

    boolean getPrintProjectReportDialogWithOO();

    String getOOServiceReportTemplate();

    boolean getVersion2183();

    String getDownloadPathAutoInvoice();

    /**
     * Global letterhead data for firm, address, contact, registration and bank, all returned as
     * Strings.
     */
    String getGlobalFirmLogo();

    String getGlobalFirmName();

    String getGlobalAddressStreet();

    String getGlobalAddressZIP();

    String getGlobalAddressCity();

    String getGlobalAddressCountry();

    String getGlobalPhone();

    String getGlobalFax();

    String getGlobalWWW();

    String getGlobalLegalForm();

    String getGlobalOffice();

    String getGlobalCompanyNo();

    String getGlobalCourt();

    String getGlobalDUNS();

    String getGlobalBank();

    String getGlobalBankAccount();

    String getGlobalBankCode();

    String getGlobalBankIBAN();

    String getGlobalBankSWIFT();

    String getGlobalVATID();

    String getGlobalTalkWhen();

    String getGlobalTalkWhere();

    String getGlobalWOObligation();

}
