/*
 * Stand-in for Adobe Experience Platform Mobile SDK extension Assurance: registers itself with MobileCore.
 */
package com.adobe.marketing.mobile;

public class Assurance {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Assurance");
    }
}
