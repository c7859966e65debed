/*
 * Holds one product entry of an account as three independent mutable values: a name, an expiration
 * date and a count of days left. Each setter stores its value unchanged and each getter returns
 * it, with no validation or derivation between the fields.
 */
package com.brinotor.android.nms;

import java.util.Date;

/**
 * The wrapper class for an account's product information entity.
 */
@SuppressWarnings("JavadocReference")
public final class NMSBrinotorProduct {

    /**
     * Not derived from expirationDate. Setting one of the two leaves the other untouched, so
     * callers must keep them consistent themselves.
     */
    private int daysLeft;

    private Date expirationDate;

    private String name;

    public int getDaysLeft() {
        return daysLeft;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getName() {
        return name;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setName(String name) {
        this.name = name;
    }
}
