/*
 * Maps four fixed contact ids to their contact URLs; any other id, including null, gives null.
 */
package com.dratavio.share.plus;

final class GuideContacts {
    private GuideContacts() {
    }

    static String url(String id) {
        if ("whatsapp".equals(id)) return "https://wa.me/15550100000";
        if ("telegram".equals(id)) return "https://t.me/ExampleSupport";
        if ("email".equals(id)) return "mailto:info@support.example";
        if ("website".equals(id)) return "https://support.example";
        return null;
    }
}
