/*
 * Stand-in for the host's WebView provider, which Robolectric does not have: a shadow of
 * WebChromeClient.FileChooserParams.parseResult that does the provider's work, turning a picker's
 * result into the Uris handed to the page. Registered for every run in robolectric.properties.
 */
package com.ixdenor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    // RESULT_OK with data gives its Uri, or those of its ClipData; anything else gives null.
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[] { data.getData() };
        ClipData c = data.getClipData();
        if (c == null || c.getItemCount() == 0) return null;
        Uri[] u = new Uri[c.getItemCount()];
        for (int i = 0; i < u.length; i++) u[i] = c.getItemAt(i).getUri();
        return u;
    }
}
