/*
 * Stands in for Robolectric's own SigningInfo shadow, which answers only signers a test set by hand
 * and so hides those the platform's APK parser found in an archive. Registering this empty shadow
 * in its place lets the host's real android.content.pm.SigningInfo code answer from its
 * SigningDetails, as a device does.
 */
package com.dratavio.stubs.host.apk;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class RealSigningInfo {
}
