/*
 * Stand-in for Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile): the callback
 * interface through which the SDK answers asynchronous requests.
 */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
