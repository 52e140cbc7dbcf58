/*
 * Stand-in for Adobe Experience Platform Mobile SDK extension Signal: registers itself with MobileCore.
 */
package com.adobe.marketing.mobile;

public class Signal {
    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Signal");
    }
}
