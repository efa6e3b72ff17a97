/*
 * Holds the product name and version numbers as static values. When the class is first
 * initialized, it publishes its version and name as JVM system properties and compares the
 * platform version against the required one. A mismatch only produces fatal log messages, and
 * execution continues.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.BsmVersion;

import org.apache.log4j.Logger;

public class ProjectileVersion {
    private static final Logger logger = Logger.getLogger("bsm");
    
    public static final String productName = "Projectile";
    
    /**
     * Unlike the other fields this one is not final and can be reassigned, but the system property
     * set during class initialization keeps the value it had at that point.
     */
    public static int product = 5;
    
    public static final int mainRelease = 6;
    
    public static final boolean isNext = true;

    
    public static final String requiredBsmVersion = "5.6.19n";

    static {
        System.setProperty("application.version", ProjectileVersion.getVersionName());
        System.setProperty("application.name", ProjectileVersion.getProductName());

        // The check uses exact string equality, so any textual difference counts as a mismatch.
        if (!BsmVersion.getName().equals(requiredBsmVersion)) {
            logger.fatal("!!! Wrong bsm version found: " + BsmVersion.getName() + " required bsm version is " + requiredBsmVersion + " !!!");
            logger.fatal("Please use correct bsm version or inform your system administrator.");
            logger.fatal("Working in this setup is not safe!");
        }
    }
    
    
    public static int getProduct() {
        return product;
    }
    
    
    public static int getRelease() {
        return ProjectileVersion.mainRelease;
    }
    
    
    public static String getVersionName() {
        // The name is built from the fields at call time: product 5, mainRelease 6 and isNext true
        // give "5.6n", and with isNext false the result would be "5.6".
        return "" + ProjectileVersion.product + "." + ProjectileVersion.mainRelease + (ProjectileVersion.isNext ? "n" : "");
    }
    
    
    public static String getProductName() {
        return productName;
    }
    
    
}
