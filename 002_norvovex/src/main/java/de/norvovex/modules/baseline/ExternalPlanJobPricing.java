/*
 * Computes hourly prices for a plan job from a chain of price sources and turns them into an
 * estimated cost. getExternalJobPricings tries the job, the project and its parent projects, the
 * customer, the employee, project- and customer-specific occupation and external-price documents,
 * and the plain occupation. It keeps one undated pricing from the first source that has a price,
 * and collects dated pricings, most of which are kept only when they start before the dates
 * already collected. It then attaches resource-item prices to every pricing.
 * getHourlyPricesExternal flattens the result into a list, and getEstimatedExternalCost passes
 * that list to calculateEstimatedTimeBasedCost, which multiplies planned hours in each pricing
 * period by that period's price.
 */
package de.norvovex.modules.baseline;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Customer;
import de.norvovex.project.Employee;
import de.norvovex.project.pricing.JobPricings;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.List;

/**
 * Holds only static methods and no fields; calls share state only through the JobPricings,
 * PricingInformation, ComputationCache and link objects they are handed.
 */
public class ExternalPlanJobPricing {



    /**
     * Calculates the estimated costs of a plan job document using external prices.
     * 
     * @param job
     * @param settings
     * @param start
     * @param end
     * @param recalculateCache
     * @param ignoreResourceCost
     *            If true the cost of the resource items are not added.
     * @param useJobPlannings
     *            If true the job planning time is used instead of the estimated working time.
     * @return cost in default currency and cost in project currency
     * @throws DatastoreException
     */
    static public double[] getEstimatedExternalCost(Document job, ProjectileSettings settings, DateTime start,
            DateTime end, ComputationCache recalculateCache, boolean ignoreResourceCost, boolean useJobPlannings)
            throws DatastoreException {
        // Resource items are read only when their cost is wanted; with ignoreResourceCost both
        // stay null, so getExternalJobPricings skips addResourcePrice entirely.
        DocumentLink ressourceItem = null;
        if (job.hasValue("ResourceItem") && !ignoreResourceCost) {
            ressourceItem = job.documentLinkValue("ResourceItem");
        }
        ValueList ressourceItems = null;
        if (!ignoreResourceCost && job.hasValue("ResourceItems")) {
            ressourceItems = job.collectionValue("ResourceItems");
        }

        // No invoice date is passed, so reconvertHourlyPrice always returns null on this path and
        // the stored ExternalPrice or HourlyPrice values are used unconverted, while the second
        // price fields still fill the project-currency price.
        List<PricingInformation> pricings = getHourlyPricesExternal(job.getApplication(), settings, job, job
                .documentLinkValue("Project"), job.documentLinkValue("Occupation"),
                job.documentLinkValue("Employee"), ressourceItem, ressourceItems, start, end, null, recalculateCache);

        // The job's own Project, Occupation and Employee links drive the lookup; the period bounds
        // go both into the lookup and into the cost walk, where null bounds fall back to the job's
        // planning dates.
        return calculateEstimatedTimeBasedCost(pricings, job, start, end, useJobPlannings);
    }


    /**
     * Get hourly prices for external persons in order of:
     * <ul>
     * <li> Job document
     * <li> Project and parent projects
     * <li> Customer of the project
     * <li> Employee price documents, contracts and employee document (unless configured as low priority)
     * <li> Project specific occupation price document
     * <li> Customer specific occupation price document
     * <li> Project wise external employee price
     * <li> Customer wise external employee price
     * <li> Occupation document
     * <li> Employee price documents, contracts and employee document (if configured as low priority)
     * </ul>
     * If no such price exists, a price of zero is used.
     * 
     * @param application
     * @param settings
     * @param jobDOK
     * @param projectLink
     * @param occupationLink
     * @param employeeLink
     * @param resourceLink
     * @param resourceLinks
     * @param start
     * @param end
     * @param invoiceDate
     * @param recalculateCache
     * @return
     * @throws DatastoreException
     */
    static public List<PricingInformation> getHourlyPricesExternal(Application application,
            ProjectileSettings settings, Document jobDOK, DocumentLink projectLink, DocumentLink occupationLink,
            DocumentLink employeeLink, DocumentLink resourceLink, ValueList resourceLinks, DateTime start,
            DateTime end, DateTime invoiceDate, ComputationCache recalculateCache) throws DatastoreException {

        // Old style, now replaced by method "getExternalJobPricings"
        return getExternalJobPricings(application, settings, jobDOK, projectLink, occupationLink, employeeLink, resourceLink, resourceLinks, start, end, invoiceDate,
                recalculateCache).asOldStyleList();
    }




    /**
     * Builds the pricing set for one job: at most one undated pricing, taken from the first source
     * in the chain that has a price, plus dated pricings that start at given dates. Most later
     * sources are consulted only while no undated pricing exists, and most dated sources add only
     * entries earlier than the earliest date already collected, so higher-ranked sources win for
     * all dates from their own first date on. With a null jobDoc nothing is looked up and an empty
     * JobPricings is returned. Several lookup failures are logged rather than thrown.
     */
    static public JobPricings getExternalJobPricings(Application application,
            ProjectileSettings settings, Document jobDoc,
            DocumentLink projectLink, DocumentLink occupationLink,
            DocumentLink employeeLink, DocumentLink resourceLink,
            ValueList resourceLinks, DateTime start, DateTime end,
            DateTime invoiceDate, ComputationCache recalculateCache)
            throws DatastoreException {

        JobPricings pricings = new JobPricings(end);

        // Linked documents are read without access control checks.
        if (projectLink != null) {
            // Access control is switched off on the caller's link objects themselves, so the
            // setting remains on those links after this method returns.
            projectLink.setAccessControl(false);
        }
        if (employeeLink != null) {
            employeeLink.setAccessControl(false);
        }
        if (occupationLink != null) {
            occupationLink.setAccessControl(false);
        }


        // Project currency is tracked only when the MultiCurrency2 module is present; otherwise
        // projectCurrency stays null and is passed as null to every PricingInformation.getPricings
        // call.
        boolean multiCurrency2 = application.hasModule("MultiCurrency2");
        Document projectDoc = recalculateCache.getDocument(application, projectLink, true);
        DocumentLink projectCurrency = null;
        if (multiCurrency2 && projectDoc != null) {
            if (!projectDoc.getValue("ProjectCurrency").isNull()) {
                projectCurrency = projectDoc.documentLinkValue("ProjectCurrency");
            } else {
                // A project without a currency only logs an error; the lookup continues with
                // projectCurrency null.
                application.log("Error: project " + projectDoc.getDisplayName(false) + " has no currency");
            }
        }

        // The Projectile component supplies the default currency, the currency lookup and the
        // money exchange used for rates and reconversion.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document customerDocument = null;
        Value externalPrice = null;

        // Multiplier from default to project currency for sources that store a single price; it
        // stays 1.0 when there is no project or no rate can be read or computed.
        double projectCurrencyRate = 1.0;

        //check for job price
        if (jobDoc != null) {

            if (jobDoc.hasValue("JobPriceExternal") && !jobDoc.getValue("JobPriceExternal").isNull()) {
                // Dated prices linked from the job are added first and without the earliest-date
                // filter used below, so they set the earliest date that later sources must
                // undercut.
                List<PricingInformation> datedPricings = PricingInformation.getPricings(application, jobDoc, jobDoc.documentLinkValue("JobPriceExternal"), projectCurrency);
                pricings.addDatedPricings(datedPricings);
            }
            // An undated job price set here stops every later undated source, because each checks
            // hasUndatedPricing first.
            if (jobDoc.hasValue("ExternalPrice")) {
                externalPrice = jobDoc.getValue("ExternalPrice");
                if (!externalPrice.isNull()) {
                    Double projectCurrencyPrice = null;
                    //calculate and set "calculated for project currency"
                    if (jobDoc.hasValue("ExternalPrice2") && !jobDoc.getValue("ExternalPrice2").isNull()) {
                        // When the job also holds ExternalPrice2, that value becomes the
                        // project-currency price and, given an invoice date and a differing
                        // project currency, is converted back to the default currency to replace
                        // ExternalPrice; if no conversion happens, ExternalPrice is kept as
                        // stored.
                        projectCurrencyPrice = new Double(jobDoc.doubleValue("ExternalPrice2"));
                        //change hourly price in order to correspond with project currency
                        Double reconvert = reconvertHourlyPrice(application, projectile, projectCurrencyPrice, invoiceDate, projectDoc);
                        if (reconvert != null) {
                            externalPrice = new Value(reconvert.doubleValue());
                        }

                    }
                    // Without ExternalPrice2 the project-currency price is null.
                    PricingInformation pricingInfo = new PricingInformation(jobDoc, externalPrice.doubleValue(), projectCurrencyPrice);
                    pricings.setUndatedPricing(pricingInfo);
                }
            }


            //look if customer is assigned to the project
            if (projectDoc != null) {
                // customerLink is read here but used only after followLink has returned a customer
                // document.
                DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
                try {
                    // The link is first followed with access checks; an AccessException leaves
                    // customerDocument null, which skips every customer-based source below without
                    // logging, while datastore errors are logged.
                    Document customerDocumentTmp = projectDoc.followLink("Customer", false);
                    if (customerDocumentTmp != null) {
                        customerDocument = recalculateCache.getDocument(application, customerLink, true);
                    }
                } catch (AccessException ex) {
                    //do nothing
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
                // Rate priority: the job's own DocumentCurrencyRate, then the project's stored
                // Rate, then a conversion of one default-currency unit into the project currency
                // as of today.
                if (jobDoc.hasValue("DocumentCurrencyRate") && !jobDoc.getValue("DocumentCurrencyRate").isNull()) {
                    projectCurrencyRate = jobDoc.doubleValue("DocumentCurrencyRate");
                } else if (projectDoc.hasValue("Rate") && !projectDoc.getValue("Rate").isNull()) {
                    projectCurrencyRate = projectDoc.doubleValue("Rate");
                } else if (projectDoc.hasValue("Currency") && !projectDoc.getValue("Currency").isNull()) {
                    //rate maybe not set, calculate it using the currencies
                    DateTime today = new DateTime();
                    today.setMidnight(false);

                    String printConstantDef = projectile.getDefaultCurrency().getPrintConstant();
                    DocumentLink currencyLink = projectDoc.documentLinkValue("Currency");
                    currencyLink.setAccessControl(false);
                    Currency projCurrency = projectile.getCurrencyByLink(currencyLink);
                    String printConstantPro = projCurrency.getPrintConstant();
                    // Currencies are compared by print constant; if they match, the rate stays
                    // 1.0. Example: if one default unit converts to 1.1 project units, the rate is
                    // 1.1, and a customer price of 100 later gets a project-currency price of 110.
                    if (!printConstantDef.equals(printConstantPro)) {
                        MoneyExchange moneyExchange = projectile.getMoneyExchange();
                        try {
                            projectCurrencyRate = moneyExchange.convert(1.0, printConstantDef, printConstantPro, today);
                        } catch (NoExchangeRateException ex) {
                            // A missing exchange rate is logged and the rate stays 1.0.
                            application.log(ex);
                        }
                    }
                }
            }

            if (projectDoc != null) {

                //check for project wise price
                if (!pricings.hasUndatedPricing()) {
                    if (projectDoc.hasValue("JobPriceExternal")) {
                        List<PricingInformation> datedPricings = PricingInformation.getPricings(application, projectDoc, projectDoc.documentLinkValue("JobPriceExternal"), projectCurrency);
                        DateTime earliest = pricings.getEarliestDate();
                        for (PricingInformation pricingInfo : datedPricings) {
                            // Only entries dated before the earliest date already collected are
                            // kept, and earliest is read once before the loop. Example: job prices
                            // start on 1 March; project entries for 1 January and 1 April yield
                            // only the 1 January one, which then covers the time before 1 March.
                            if (earliest == null || pricingInfo.getDate().compare(earliest) < 0) {
                                pricings.addDatedPricing(pricingInfo);
                            }
                        }
                    }

                    externalPrice = projectDoc.getValue("HourlyPrice");
                    if (externalPrice != null && !externalPrice.isNull()) {
                        Double projectCurrencyPrice = null;
                        //calculate and set "calculated for project currency"
                        if (projectDoc.hasValue("HourlyPrice2") && !projectDoc.getValue("HourlyPrice2").isNull()) {
                            // HourlyPrice2 on the project plays the same role as ExternalPrice2 on
                            // the job.
                            projectCurrencyPrice = new Double(projectDoc.doubleValue("HourlyPrice2"));
                            //change hourly price in order to correspond with project currency
                            Double reconvert = reconvertHourlyPrice(application, projectile, projectCurrencyPrice, invoiceDate, projectDoc);
                            if (reconvert != null) {
                                externalPrice = new Value(reconvert.doubleValue());
                            }

                        }
                        PricingInformation pricingInfo = new PricingInformation(projectDoc, externalPrice.doubleValue(), projectCurrencyPrice);
                        pricings.setUndatedPricing(pricingInfo);
                    }
                }


                // Then check if there is a parent project with a price assigned
                if (!pricings.hasUndatedPricing()) {
                    // Walks up the ParentProject chain until an ancestor has an HourlyPrice; that
                    // nearest priced ancestor supplies the undated pricing. Any exception is
                    // logged and ends the walk with no price from this step.
                    DocumentLink parentProject = projectDoc.documentLinkValue("ParentProject");
                    while (parentProject != null) {
                        try {
                            Document parentLink = recalculateCache.getDocument(application, parentProject, true);
                            externalPrice = parentLink.getValue("HourlyPrice");
                            if (externalPrice != null && !externalPrice.isNull()) {
                                Double projectCurrencyPrice = null;
                                //calculate and set "calculated for project currency"
                                if (parentLink.hasValue("HourlyPrice2") && !parentLink.getValue("HourlyPrice2").isNull()) {
                                    projectCurrencyPrice = new Double(parentLink.doubleValue("HourlyPrice2"));
                                    //change hourly price in order to correspond with project currency
                                    Double reconvert = reconvertHourlyPrice(application, projectile, projectCurrencyPrice, invoiceDate, projectDoc);
                                    if (reconvert != null) {
                                        externalPrice = new Value(reconvert.doubleValue());
                                    }

                                }
                                PricingInformation pricingInfo = new PricingInformation(parentLink, externalPrice.doubleValue(), projectCurrencyPrice);
                                pricings.setUndatedPricing(pricingInfo);
                                // Stops at the nearest priced ancestor so that higher ancestors
                                // are never read.
                                break;
                            } else {
                                // An ancestor without HourlyPrice hands the search to its own
                                // parent; the loop ends when a ParentProject link is null.
                                parentProject = parentLink.documentLinkValue("ParentProject");
                            }
                        } catch (Exception ex) {
                            application.log(ex);
                            break;
                        }
                    }
                }

                // If there is a customer assigned to the project, check for price attached to him
                if (!pricings.hasUndatedPricing() && customerDocument != null) {
                    externalPrice = customerDocument.getValue("HourlyPrice");
                    // A customer price of zero counts as absent, and the project-currency price is
                    // HourlyPrice times projectCurrencyRate instead of a second stored field.
                    if (externalPrice != null && !externalPrice.isNull() && externalPrice.doubleValue() != 0) {
                        PricingInformation pricingInfo = new PricingInformation(customerDocument, externalPrice.doubleValue(), new Double(externalPrice.doubleValue() * projectCurrencyRate));
                        pricings.setUndatedPricing(pricingInfo);
                    }
                }

            }

            //check for employee prices (price documents, contracts, employee document)
            if (!settings.getEmployeeExternalPriceLowPriority()) {
                employeePriceFromPriceDocument(employeeLink, pricings, application, settings, recalculateCache);
                employeePriceFromContract(employeeLink, pricings, application, settings, recalculateCache);
                if (!pricings.hasUndatedPricing()) {
                    employeePriceFromEmployeeDocument(employeeLink, pricings, application, settings, recalculateCache);
                }
            }



            //check for occupation wise job price
            if (projectDoc != null) {

                PlanProject projectUtil = new PlanProject(projectDoc);
                String occupationId = null;
                try {
                    // occupationId stays null when no key is found; it is still passed to both the
                    // project-wise and the customer-wise occupation lookups.
                    occupationId = Links.getFirstKey(application, occupationLink);
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                }
                // The project-wise occupation is looked up even when an undated price already
                // exists; the result is used only when none does.
                Document projectWise = projectUtil.getProjectWiseOccupation(occupationId, recalculateCache);
                if (!pricings.hasUndatedPricing() && projectWise != null) {
                    externalPrice = projectWise.getValue("HourlyPrice");
                    if (externalPrice != null && !externalPrice.isNull()) {
                        Double projectCurrencyPrice = null;
                        //calculate and set "calculated for project currency"
                        if (projectWise.hasValue("HourlyPrice2") && !projectWise.getValue("HourlyPrice2").isNull()) {
                            projectCurrencyPrice = new Double(projectWise.doubleValue("HourlyPrice2"));
                            //change hourly price in order to correspond with project currency
                            Double reconvert = reconvertHourlyPrice(application, projectile, projectCurrencyPrice, invoiceDate, projectDoc);
                            if (reconvert != null) {
                                externalPrice = new Value(reconvert.doubleValue());
                            }

                        }
                        PricingInformation pricingInfo = new PricingInformation(projectWise, externalPrice.doubleValue(), projectCurrencyPrice);
                        pricings.setUndatedPricing(pricingInfo);
                    }

                    // Its dated prices are added in the same branch, so they are skipped when an
                    // earlier source already set an undated price, yet still added after this
                    // document has set one, using the same earliest-date filter.
                    if (projectWise.hasValue("JobPriceExternal")) {
                        List<PricingInformation> datedPricings = PricingInformation.getPricings(application, projectWise, projectWise.documentLinkValue("JobPriceExternal"), projectCurrency);
                        DateTime earliest = pricings.getEarliestDate();
                        for (PricingInformation pricingInfo : datedPricings) {
                            if (earliest == null || pricingInfo.getDate().compare(earliest) < 0) {
                                pricings.addDatedPricing(pricingInfo);
                            }
                        }
                    }
                }

                //check for customerwise occupation documents
                if (!pricings.hasUndatedPricing() && settings.getUseCustomerwiseOccupation()) {
                    if (customerDocument != null) {
                        Customer customerUtil = new Customer(customerDocument);
                        Document customerWise = customerUtil.getCustomerWiseOccupation(occupationId, recalculateCache);
                        if (customerWise != null) {
                            // The dated prices are read before the hourly price, so they are
                            // collected even when this document has no HourlyPrice.
                            if (customerWise.hasValue("JobPriceExternal")) {
                                List<PricingInformation> datedPricings = PricingInformation.getPricings(application, customerWise, customerWise.documentLinkValue("JobPriceExternal"), projectCurrency);
                                DateTime earliest = pricings.getEarliestDate();
                                for (PricingInformation pricingInfo : datedPricings) {
                                    if (earliest == null || pricingInfo.getDate().compare(earliest) < 0) {
                                        pricings.addDatedPricing(pricingInfo);
                                    }
                                }
                            }
                            externalPrice = customerWise.getValue("HourlyPrice");
                            if (externalPrice != null && !externalPrice.isNull()) {
                                // No second price field is read here; the project-currency price
                                // is HourlyPrice times projectCurrencyRate.
                                PricingInformation pricingInfo = new PricingInformation(customerWise, externalPrice.doubleValue(), new Double(externalPrice.doubleValue() * projectCurrencyRate));
                                pricings.setUndatedPricing(pricingInfo);
                            }
                        }
                    }
                }

                //check for project wise external price documents
                if (!pricings.hasUndatedPricing() && settings.getUseProjectwiseExternalPrice()) {
                    String employeeKey = null;
                    try {
                        // The project-wise external price is keyed by the employee's first key; a
                        // missing key is logged and the lookup runs with null.
                        employeeKey = Links.getFirstKey(application, employeeLink);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    Document projectWiseEP = projectUtil.getProjectWiseExternalPrice(employeeKey, recalculateCache);
                    if (projectWiseEP != null) {
                        externalPrice = projectWiseEP.getValue("HourlyPrice");
                        if (externalPrice != null && !externalPrice.isNull()) {
                            Double projectCurrencyPrice = null;
                            //calculate and set "calculated for project currency"
                            if (projectWiseEP.hasValue("HourlyPrice2") && !projectWiseEP.getValue("HourlyPrice2").isNull()) {
                                projectCurrencyPrice = new Double(projectWiseEP.doubleValue("HourlyPrice2"));
                                //change hourly price in order to correspond with project currency
                                Double reconvert = reconvertHourlyPrice(application, projectile, projectCurrencyPrice, invoiceDate, projectDoc);
                                if (reconvert != null) {
                                    externalPrice = new Value(reconvert.doubleValue());
                                }
                            }
                            // The stored HourlyPrice2, if any, is kept as the project-currency
                            // price, with the same reconversion as for the project.
                            PricingInformation pricingInfo = new PricingInformation(projectWiseEP, externalPrice.doubleValue(), projectCurrencyPrice);
                            pricings.setUndatedPricing(pricingInfo);
                        }
                    }
                }

                //check for customer wise external price documents
                if (!pricings.hasUndatedPricing() && settings.getUseCustomerwiseExternalPrice()) {
                    if (customerDocument != null) {
                        Customer customerUtil = new Customer(customerDocument);
                        String employeeKey = null;
                        try {
                            // Same key lookup as for the project-wise external price, here against
                            // the customer.
                            employeeKey = Links.getFirstKey(application, employeeLink);
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }
                        Document customerWiseEP = customerUtil.getCustomerWiseExternalPrice(employeeKey, recalculateCache);
                        if (customerWiseEP != null) {
                            externalPrice = customerWiseEP.getValue("HourlyPrice");
                            if (externalPrice != null && !externalPrice.isNull()) {
                                // As with the customer's own price, the project-currency value is
                                // derived from projectCurrencyRate.
                                PricingInformation pricingInfo = new PricingInformation(customerWiseEP, externalPrice.doubleValue(), new Double(externalPrice.doubleValue() * projectCurrencyRate));
                                pricings.setUndatedPricing(pricingInfo);
                            }
                        }
                    }
                }
            }

            //check for normal occupation document (NOT project specific)
            if (!pricings.hasUndatedPricing()) {
                // The plain occupation comes last among the non-employee sources and is used only
                // when nothing before it supplied an undated price.
                Document occupation = recalculateCache.getDocument(application, occupationLink, false);
                if (occupation != null) {
                    externalPrice = occupation.getValue("HourlyPrice");
                    if (occupation.hasValue("JobPriceExternal")) {
                        // Its dated prices are collected even when it has no HourlyPrice, with the
                        // same earliest-date filter.
                        List<PricingInformation> datedPricings = PricingInformation.getPricings(application, occupation, occupation.documentLinkValue("JobPriceExternal"), projectCurrency);
                        DateTime earliest = pricings.getEarliestDate();
                        for (PricingInformation pricingInfo : datedPricings) {
                            if (earliest == null || pricingInfo.getDate().compare(earliest) < 0) {
                                pricings.addDatedPricing(pricingInfo);
                            }
                        }
                    }
                    if (externalPrice != null && !externalPrice.isNull()) {
                        // The project-currency price is HourlyPrice times projectCurrencyRate.
                        PricingInformation pricingInfo = new PricingInformation(occupation, externalPrice.doubleValue(), new Double(externalPrice.doubleValue() * projectCurrencyRate));
                        pricings.setUndatedPricing(pricingInfo);
                    }
                }
            }

            // In low-priority mode the employee sources come last, so they supply an undated price
            // only when nothing above did.
            if (settings.getEmployeeExternalPriceLowPriority()) {
                employeePriceFromPriceDocument(employeeLink, pricings, application, settings, recalculateCache);
                employeePriceFromContract(employeeLink, pricings, application, settings, recalculateCache);
                if (!pricings.hasUndatedPricing()) {
                    employeePriceFromEmployeeDocument(employeeLink, pricings, application, settings, recalculateCache);
                }
            }

            // Fallback that leaves an undated pricing in place whenever jobDoc is set: a zero
            // price attributed to the job.
            if (!pricings.hasUndatedPricing()) {
                PricingInformation pricingInfo = new PricingInformation(jobDoc, 0.0, new Double(0.0));
                pricings.setUndatedPricing(pricingInfo);
            }

            // Resource prices are attached to each pricing, dated and undated, with external
            // prices selected; the returned object is not used, since addResourcePrice records
            // entries on the pricing passed in.
            if (resourceLink != null || resourceLinks != null) {
                for (PricingInformation pricing : pricings.allPricings()) {
                    addResourcePrice(application, projectLink, occupationLink,
                            employeeLink, resourceLink, resourceLinks,
                            recalculateCache, pricing, true);
                }
            }

            return pricings;
        }

        // Reached only with a null jobDoc, so this method has added nothing to the pricings.
        return pricings;
    }

    /**
     * 
     * @param employeeLink
     * @param pricings
     * @param application
     * @param settings
     * @param recalculateCache
     * @throws DatastoreException
     */
    private static void employeePriceFromEmployeeDocument(DocumentLink employeeLink,
            JobPricings pricings, Application application,
            ProjectileSettings settings, ComputationCache recalculateCache)
            throws DatastoreException {
        // Runs only when employees may carry external prices and an employee link is given; the
        // employee comes from the cache, as in the other two employee lookups.
        if (settings.getEmployeeHasExternalPrice() && employeeLink != null) {
            Document employee = recalculateCache.getDocument(application, employeeLink, true);
            Value externalPrice = employee.getValue("ExternalPrice");
            // Only a nonzero ExternalPrice counts, and the pricing carries no project-currency
            // price.
            if (externalPrice != null && !externalPrice.isNull() && externalPrice.doubleValue() != 0) {
                PricingInformation pricingInfo = new PricingInformation(employee, externalPrice.doubleValue(), null);
                pricings.setUndatedPricing(pricingInfo);
            }
        }
    }



    /**
     * Looks in the employee for price documents attached.
     * 
     * @param employeeLink
     * @param pricings
     * @param application
     * @param settings
     * @param recalculateCache
     * @throws DatastoreException
     */
    static private void employeePriceFromPriceDocument(DocumentLink employeeLink,
            JobPricings pricings, Application application,
            ProjectileSettings settings, ComputationCache recalculateCache)
            throws DatastoreException {
        // Dated employee prices are added with a null project currency and without the
        // earliest-date filter.
        if (settings.getEmployeeHasExternalPrice() && employeeLink != null) {
            Document employeeDocument = recalculateCache.getDocument(application, employeeLink, true);
            if (employeeDocument.hasValue("JobPriceExternal")) {
                List<PricingInformation> datedPricings = PricingInformation.getPricings(application, employeeDocument, employeeDocument.documentLinkValue("JobPriceExternal"), null);
                pricings.addDatedPricings(datedPricings);
            }
        }
    }




    /**
     * 
     * @param employeeLink
     * @param pricings
     * @param application
     * @param settings
     * @param recalculateCache
     * @throws DatastoreException
     */
    static private void employeePriceFromContract(DocumentLink employeeLink,
            JobPricings pricings, Application application,
            ProjectileSettings settings, ComputationCache recalculateCache)
            throws DatastoreException {
        if (settings.getEmployeeHasExternalPrice() && employeeLink != null) {
            Document employeeDocument = recalculateCache.getDocument(application, employeeLink, true);
            // earliest is taken once before the loop, so several contracts that all start before
            // the collected prices are all added.
            DateTime earliest = pricings.getEarliestDate();
            Employee employeeUtil = new Employee(employeeDocument);
            for (Document contractDocument : employeeUtil.getContracts()) {
                Value externalPriceValue = contractDocument.getValue("ExternalPrice");
                // A contract without ExternalPrice is skipped.
                if (!externalPriceValue.isNull()) { //hourly external price of the contract
                    // The contract is passed in both source positions, with ContractBegin as the
                    // date from which its price applies.
                    PricingInformation pricing = new PricingInformation(contractDocument, contractDocument, contractDocument.dateValue("ContractBegin"), externalPriceValue.doubleValue(), null);
                    if (earliest == null || pricing.getDate().compare(earliest) < 0) {
                        pricings.addDatedPricing(pricing);
                    }
                }
            }
        }
    }



    /**
     * Add price from resource if exists.
     * 
     * @param application
     * @param projectLink
     * @param occupationLink
     * @param employeeLink
     * @param resourceLink
     * @param resourceLinks
     * @param recalculateCache
     * @param pricingInfo
     * @param externalPrice
     * @return
     */
    private static PricingInformation addResourcePrice(Application application, DocumentLink projectLink,
            DocumentLink occupationLink, DocumentLink employeeLink, DocumentLink resourceLink, ValueList resourceLinks,
            ComputationCache recalculateCache, PricingInformation pricingInfo, boolean externalPrice) throws DatastoreException {
        // A null pricing is replaced by a zero-price one with no source, so the method always
        // returns a non-null object.
        if (pricingInfo == null) {
            pricingInfo = new PricingInformation(null, 0.0, null);
        }
        // The project's customer is resolved here through the cache, independently of the customer
        // lookup in getExternalJobPricings.
        Document projectDocument = recalculateCache.getDocument(application, projectLink, true);
        Document customerDocument = null;
        if (projectDocument != null) {
            DocumentLink customerLink = projectDocument.documentLinkValue("Customer");
            // Without a customer link the customer-wise resource step is skipped.
            if (customerLink != null) {
                customerDocument = recalculateCache.getDocument(application, customerLink, true);
            }
        }

        // The collection takes precedence; the single link is used only when the collection is
        // null or empty.
        if (resourceLinks != null && resourceLinks.size() > 0) {
            for (int i = 0; i < resourceLinks.size(); i++) {
                try {
                    // Each item is handled in its own try block, so a failing item is logged and
                    // the remaining items are still priced.
                    DocumentLink link = resourceLinks.get(i).documentLinkValue();
                    link.setAccessControl(false);
                    Document resourceItemDoc = application.getDocument(link);
                    double localResourcePriceExt = 0.0;
                    boolean hasCustomerWiseResource = false;
                    boolean hasProjectWiseResource = false;
                    if (projectDocument != null) {
                        PlanProject projectUtil = new PlanProject(projectDocument);
                        // Source order for each item: the project-wise resource item matched by
                        // the item's Resource value, then the customer-wise one only if no
                        // project-wise price was found, then the item's own price, then its
                        // occupation's HourlyPrice when the price so far is zero or less.
                        Document projectWiseResource = projectUtil.getProjectWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                        if (projectWiseResource != null) {
                            Value external = projectWiseResource.getValue("PriceExternal");
                            // With externalPrice false the internal price field is read instead;
                            // the only caller in this class passes true.
                            if (!externalPrice) { //then internal
                                external = projectWiseResource.getValue("PriceInternal");
                            }
                            if (!external.isNull()) {
                                localResourcePriceExt += external.doubleValue();
                                hasProjectWiseResource = true;
                                // Each found price is recorded together with the item and the
                                // document the price came from.
                                pricingInfo.addResource(resourceItemDoc, projectWiseResource, external.doubleValue());
                            }
                        }
                    }
                    if (!hasProjectWiseResource && customerDocument != null) {
                        Customer customerUtil = new Customer(customerDocument);
                        Document customerWiseResource = customerUtil.getCustomerWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                        if (customerWiseResource != null) {
                            Value external = customerWiseResource.getValue("PriceExternal");
                            if (!externalPrice) { //then internal
                                external = customerWiseResource.getValue("PriceInternal");
                            }
                            if (!external.isNull()) {
                                localResourcePriceExt += external.doubleValue();
                                hasCustomerWiseResource = true;
                                pricingInfo.addResource(resourceItemDoc, customerWiseResource, external.doubleValue());
                            }
                        }
                    }
                    // The item's own price is used when PriceExternal is set; in internal mode
                    // PriceInternal is then read in place of PriceExternal.
                    if (!hasCustomerWiseResource && !hasProjectWiseResource) {
                        if (resourceItemDoc.getValue("PriceExternal") != null
                                && !resourceItemDoc.getValue("PriceExternal").isNull()) {
                            //then normal external price
                            if (externalPrice) {
                                // Assignment rather than addition, since this path runs only when
                                // no project- or customer-wise price was found.
                                localResourcePriceExt = resourceItemDoc.doubleValue("PriceExternal");
                                pricingInfo.addResource(resourceItemDoc, resourceItemDoc, resourceItemDoc.doubleValue("PriceExternal"));
                            } else {
                                localResourcePriceExt = resourceItemDoc.doubleValue("PriceInternal");
                                pricingInfo.addResource(resourceItemDoc, resourceItemDoc, resourceItemDoc.doubleValue("PriceInternal"));
                            }
                        }
                    }
                    // A zero price found above still falls through to the occupation, whose
                    // HourlyPrice is then recorded as a further resource entry.
                    if (localResourcePriceExt <= 0.0) {
                        //then try occupation
                        if (resourceItemDoc.getValue("Occupation") != null
                                && !resourceItemDoc.getValue("Occupation").isNull()) {
                            DocumentLink resourceOccupationLink = resourceItemDoc.documentLinkValue("Occupation");
                            resourceOccupationLink.setAccessControl(false);
                            try {
                                Document resourceOccupationDoc = application.getDocument(resourceOccupationLink);
                                if (resourceOccupationDoc.getValue("HourlyPrice") != null
                                        && !resourceOccupationDoc.getValue("HourlyPrice").isNull()) {
                                    localResourcePriceExt = resourceOccupationDoc.doubleValue("HourlyPrice");
                                    pricingInfo.addResource(resourceItemDoc, resourceOccupationDoc, localResourcePriceExt);
                                }
                            } catch (DatastoreException ex) {
                                // Occupation lookup errors are logged and the item keeps the price
                                // it already had.
                                application.log(ex);
                            } catch (AccessException ex) {
                                application.log(ex);
                            }
                        }
                    }
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    application.log(ex);
                }
            }
        } else if (resourceLink != null) { //else (resourceLinks != null && resourceLinks.size() > 0)
            // Same order as for each collection item, except that the item's own price here is
            // always PriceExternal.
            try {
                resourceLink.setAccessControl(false);
                Document resourceItemDoc = application.getDocument(resourceLink);
                double localResourcePrice = 0.0;
                boolean hasCustomerWiseResource = false;
                boolean hasProjectWiseResource = false;
                if (projectDocument != null) {
                    PlanProject projectUtil = new PlanProject(projectDocument);
                    Document projectWiseResource = projectUtil.getProjectWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                    if (projectWiseResource != null) {
                        Value external = projectWiseResource.getValue("PriceExternal");
                        if (!externalPrice) { //then internal
                            external = projectWiseResource.getValue("PriceInternal");
                        }
                        if (!external.isNull()) {
                            localResourcePrice += external.doubleValue();
                            hasProjectWiseResource = true;
                            pricingInfo.addResource(resourceItemDoc, projectWiseResource, external.doubleValue());
                        }
                    }
                }
                if (!hasProjectWiseResource && customerDocument != null) {
                    Customer customerUtil = new Customer(customerDocument);
                    Document customerWiseResource = customerUtil.getCustomerWiseResourceItem(resourceItemDoc.stringValue("Resource"), recalculateCache);
                    if (customerWiseResource != null) {
                        Value external = customerWiseResource.getValue("PriceExternal");
                        if (!externalPrice) { //then internal
                            external = customerWiseResource.getValue("PriceInternal");
                        }
                        if (!external.isNull()) {
                            localResourcePrice += external.doubleValue();
                            hasCustomerWiseResource = true;
                            pricingInfo.addResource(resourceItemDoc, customerWiseResource, external.doubleValue());
                        }
                    }
                }
                if (!hasCustomerWiseResource && !hasProjectWiseResource) {
                    if (resourceItemDoc.getValue("PriceExternal") != null
                            && !resourceItemDoc.getValue("PriceExternal").isNull()) {
                        //then normal external price
                        localResourcePrice = resourceItemDoc.doubleValue("PriceExternal");
                        pricingInfo.addResource(resourceItemDoc, resourceItemDoc, resourceItemDoc.doubleValue("PriceExternal"));
                    }
                }
                // As in the collection branch, a price of zero or less falls back to the
                // occupation's HourlyPrice.
                if (localResourcePrice <= 0.0) {
                    //then try occupation
                    if (resourceItemDoc.getValue("Occupation") != null
                            && !resourceItemDoc.getValue("Occupation").isNull()) {
                        DocumentLink resourceOccupationLink = resourceItemDoc.documentLinkValue("Occupation");
                        resourceOccupationLink.setAccessControl(false);
                        try {
                            Document resourceOccupationDoc = application.getDocument(resourceOccupationLink);
                            if (resourceOccupationDoc.getValue("HourlyPrice") != null
                                    && !resourceOccupationDoc.getValue("HourlyPrice").isNull()) {
                                localResourcePrice = resourceOccupationDoc.doubleValue("HourlyPrice");
                                pricingInfo.addResource(resourceItemDoc, resourceOccupationDoc, localResourcePrice);
                            }
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        } catch (AccessException ex) {
                            application.log(ex);
                        }
                    }
                }
            } catch (DatastoreException ex) {
                // Errors reading the single item are logged and the pricing is returned without a
                // resource entry from that step.
                application.log(ex);
            } catch (AccessException ex) {
                application.log(ex);
            }
        }
        return pricingInfo;
    }

    /**
     * Converts an hourly price from the project currency into the default currency at the invoice date.
     * 
     * @param application
     * @param projectile
     * @param projectCurrencyPrice
     * @param invoiceDate
     * @param project
     * @return the converted price, or null if no conversion was done
     */
    private static Double reconvertHourlyPrice(Application application,
            Projectile projectile, double projectCurrencyPrice, DateTime invoiceDate,
            Document project) {

        Double price = null;
        // Returns null unless both project and invoiceDate are given, the currencies differ by
        // print constant, and an exchange rate exists; callers then keep the stored
        // default-currency price.
        if (project != null && invoiceDate != null) {
            String printConstantDef = projectile.getDefaultCurrency().getPrintConstant();
            // The source currency comes from the project's Currency link, not from
            // ProjectCurrency.
            DocumentLink currencyLink = project.documentLinkValue("Currency");
            currencyLink.setAccessControl(false);
            Currency projectCurrency = projectile.getCurrencyByLink(currencyLink);
            String printConstantPro = projectCurrency.getPrintConstant();
            if (!printConstantDef.equals(printConstantPro)) {
                MoneyExchange moneyExchange = projectile.getMoneyExchange();
                try {
                    // Converts from project to default currency at the invoice date, the reverse
                    // direction of the rate computed in getExternalJobPricings.
                    price = moneyExchange.convert(projectCurrencyPrice, printConstantPro, printConstantDef, invoiceDate);
                } catch (NoExchangeRateException ex) {
                    application.log(ex);
                    // A missing rate is logged and yields null, leaving the caller's price as
                    // stored.
                    price = null;
                }

            }
        }
        return price;
    }


    /**
     * Calculate estimated time based costs for given job within given period taking pricing information into account.
     * 
     * @param pricings
     *            Contains pricing information.
     * @param job
     *            Contains estimated work time ("EstimatedTime") and planning begin and end date.
     * @param freeBegin
     *            Start of period. Can be null (optional).
     * @param freeEnd
     *            End of period. Can be null (optional).
     * @param useJobPlannings
     *            Specify whether to consider job plannings.
     * @return Double array with job cost in default currency and job cost in project currency.
     */
    private static double[] calculateEstimatedTimeBasedCost(List<PricingInformation> pricings, Document job, DateTime freeBegin, DateTime freeEnd, boolean useJobPlannings) {
        double[] result = new double[2]; //job cost in default currency (index==0); job cost in project currency (index==1)
        double defaultCurrencyPrice = 0; //job cost in default currency
        double projectCurrencyPrice = 0;
        int numberPricings = pricings.size();
        // With no period limits, a single pricing and no job plannings requested, the whole
        // estimated time is priced at once, without reading planning dates. Example: 40 h at a
        // total price of 80 gives 3200.
        if (freeBegin == null && freeEnd == null && numberPricings == 1 && !useJobPlannings) {
            //trivial case
            defaultCurrencyPrice = job.doubleValue("EstimatedTime") * pricings.get(0).getTotalPrice();
            // Both totals use the full EstimatedTime and ignore the planning dates.
            projectCurrencyPrice = job.doubleValue("EstimatedTime") * pricings.get(0).getProjectCurrencyPrice();
        } else {
            // Planning dates are read only on this path.
            DateTime jobStart = job.dateValue("BeginDatePlanning");
            DateTime jobEnd = job.dateValue("EndDatePlanning");
            // A period that ends before the job starts, or starts after the job ends, yields zero
            // for both totals, since projectCurrencyPrice is not touched on these paths.
            if (freeEnd != null && freeEnd.compare(jobStart) < 0) {
                defaultCurrencyPrice = 0.0;
            } else if (freeBegin != null && jobEnd.compare(freeBegin) < 0) {
                defaultCurrencyPrice = 0.0;
            } else {
                // application is used only to log failed hour lookups.
                Application application = job.getApplication();
                PlanJob jobUtil = new PlanJob(job);
                // Missing bounds fall back to the job's planning dates.
                if (freeBegin == null) {
                    freeBegin = jobStart;
                }
                if (freeEnd == null) {
                    freeEnd = jobEnd;
                }
                DateTime currentStart = new DateTime(freeBegin);
                // Walks the pricings in list order, each covering currentStart up to the day
                // before the next pricing's date and the last one up to freeEnd; the walk treats
                // the list as sorted by date and stops once currentStart passes freeEnd. Example:
                // period 1–31 January, pricings dated 1 December at 50 and 16 January at 60; the
                // first covers 1–15 January at 50 and the second 16–31 January at 60.
                for (int i = 0; i < numberPricings && currentStart.compare(freeEnd) <= 0; ++i) {

                    PricingInformation currentPricing = pricings.get(i);
                    DateTime periodEnd = new DateTime(freeEnd);
                    if (i < numberPricings - 1) {
                        //if periodEnd is e.g. 12.12.2007 (date of next pricing) set it to 11.12.2007
                        PricingInformation nextPricing = pricings.get(i + 1);
                        periodEnd = nextPricing.getDate();
                        periodEnd.add(Calendar.DAY_OF_YEAR, -1); //one day back
                    }
                    // A pricing whose successor starts on or before currentStart gets an empty
                    // period and is skipped. Example: with pricings of 1 November and 1 December
                    // and a period starting 1 January, the November one ends 30 November and adds
                    // nothing.
                    if (currentStart.compare(periodEnd) <= 0) {
                        try {
                            double estimatedTime = 0.0;
                            if (useJobPlannings) {
                                // Hours come either from job plannings or from the estimated
                                // working time, counted only within this subperiod.
                                estimatedTime = jobUtil.getJobPlanningTime(currentStart, periodEnd);
                            } else {
                                estimatedTime = jobUtil.getEstimatedWorkingTime(currentStart, periodEnd); //the planning time
                            }
                            // The default-currency sum uses getTotalPrice here, as the trivial
                            // branch does.
                            defaultCurrencyPrice += estimatedTime * currentPricing.getTotalPrice();
                            projectCurrencyPrice += estimatedTime * currentPricing.getProjectCurrencyPrice();
                        } catch (DatastoreException ex) {
                            // A failed hour lookup is logged and that subperiod adds nothing, but
                            // the walk still moves on to the next period.
                            application.log(ex);
                        }
                        //proceed with the day after this period
                        currentStart = periodEnd;
                        currentStart.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }
        result[0] = defaultCurrencyPrice;
        result[1] = projectCurrencyPrice;
        return result;
    }

}
