/*
 * Stand-in for the Mux Data SDK (com.mux.stats.sdk, not served by any registry): the customer data
 * handed to a Mux view (player, video and view fields).
 */
package com.mux.stats.sdk.core.model;

public class CustomerData {

    private CustomerPlayerData customerPlayerData;
    private CustomerVideoData customerVideoData;
    private CustomerViewData customerViewData;

    public void setCustomerPlayerData(final CustomerPlayerData customerPlayerData) {
        this.customerPlayerData = customerPlayerData;
    }

    public void setCustomerVideoData(final CustomerVideoData customerVideoData) {
        this.customerVideoData = customerVideoData;
    }

    public void setCustomerViewData(final CustomerViewData customerViewData) {
        this.customerViewData = customerViewData;
    }

    @Override
    public String toString() {
        return "player=" + customerPlayerData + " video=" + customerVideoData + " view=" + customerViewData;
    }
}
