/*
 * Turns an in-app guide URL into a relative asset path, and returns null for anything it does not
 * accept.
 */
package com.dratavio.share.plus;

import java.net.URI;

final class GuideAssetPolicy {
    private GuideAssetPolicy() {
    }

    /**
     * Example: on https with the exact authority, path /guide/img/a.png gives guide-v1/img/a.png.
     * Bare /guide/, "..", a backslash, another scheme or host, or a parse error all give null.
     */
    static String assetPath(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme())
                    || !"appassets.androidplatform.net".equals(uri.getRawAuthority())) {
                return null;
            }
            String path = uri.getPath();
            if (path == null || !path.startsWith("/guide/")
                    || path.contains("..") || path.contains("\\")
                    || !path.matches("/[A-Za-z0-9_./-]+")) {
                return null;
            }
            String relativePath = path.substring("/guide/".length());
            return relativePath.isEmpty() ? null : "guide-v1/" + relativePath;
        } catch (Exception e) {
            return null;
        }
    }
}
