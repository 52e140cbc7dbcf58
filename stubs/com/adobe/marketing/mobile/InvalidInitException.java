/*
 * Stand-in for Adobe Experience Platform Mobile SDK: thrown when an extension is registered before
 * MobileCore knows the application.
 */
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
    public InvalidInitException(final String message) {
        super(message);
    }
}
