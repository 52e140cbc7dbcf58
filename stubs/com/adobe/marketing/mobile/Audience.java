/*
 * Stand-in for Adobe Experience Platform Mobile SDK extension Audience: registers itself with MobileCore.
 */
package com.adobe.marketing.mobile;

public class Audience {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Audience");
    }
}
