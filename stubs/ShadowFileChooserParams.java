/*
 * Stand-in for the device's WebView provider behind WebChromeClient.FileChooserParams.parseResult,
 * which the Robolectric host does not have: the picked files of an OK result (several from its
 * clip data, else its data URI), and null for a cancelled or empty one. Registered in
 * robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
