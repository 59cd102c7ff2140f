/*
 * App settings record mapped from JSON through @Key annotations. It holds the contact, privacy,
 * terms, FAQ, rate and ad-tracking URLs as plain strings with getters and setters. No value is
 * checked or converted, so each getter returns exactly what was mapped or set, and returns null
 * when the key was absent.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class AppSettingsModel extends GenericJson {

    @Key("contact_url")
    private String contactUrl;

    @Key("privacy_url")
    private String privacyUrl;

    @Key("terms_url")
    private String termsUrl;

    @Key("faq_url")
    private String faqUrl;

    @Key("rate_url")
    private String rateUrl;

    /**
     * Has a getter but no setter here, so its value arrives only through GenericJson's JSON
     * mapping or its key-based set.
     */
    @Key("ad_tracking_url")
    private String adTrackingUrl;

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public void setFaqUrl(String url) {
        faqUrl = url;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public void setRateUrl(String url) {
        rateUrl = url;
    }

    public String getRateUrl() {
        return rateUrl;
    }

    public String getAdTrackingUrl() {
        return adTrackingUrl;
    }
}
