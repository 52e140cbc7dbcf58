/*
 * Stand-in for Adobe Experience Platform Mobile SDK extension Lifecycle: registers itself with MobileCore.
 */
package com.adobe.marketing.mobile;

public class Lifecycle {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Lifecycle");
    }
}
