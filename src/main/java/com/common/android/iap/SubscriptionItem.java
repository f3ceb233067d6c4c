/*
 * Package-private mutable holder of a subscription's ID, prefix and validity. Validity is stored
 * as a String rather than a boolean, and every field stays null until it is set.
 */
package com.common.android.iap;

class SubscriptionItem {

    private String id;
    private String isValid;
    private String preFix;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getPreFix() {
        return preFix;
    }

    public void setPreFix(String preFix) {
        this.preFix = preFix;
    }
}
