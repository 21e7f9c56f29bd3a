/*
 * Loads the raw help HTML into the fragment's WebView when its view is created. The resource is
 * read in one call into a byte array sized by available() and turned into a String with the
 * platform charset. It is then Base64-encoded and passed to loadData. If the single read returns
 * fewer bytes than expected, a short notice is shown in place of the help.
 */
package com.valririx.remuda;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

public class HelpFragment extends Fragment {

    final static String TAG = "HELP";

    WebView webView = null;

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "Opening help.");

        View parentView = inflater.inflate(R.layout.fragment_help, container, false);
        // Link the internal stuff
        webView = (WebView)parentView.findViewById(R.id.webview);
        String htmlContent = null;
        Log.d(TAG, "Help opened.");

        try (InputStream helpdata = getResources().openRawResource(R.raw.help)) {
            Log.d(TAG, "Resources gotten:" + helpdata.available());
            int available = helpdata.available();
            byte[] data = new byte[available];

            // A single read call, so a short read leaves res below available.
            int res = helpdata.read(data, 0, available);
            if (res < available) {
                htmlContent = "Not all data was read";
            } else {
                htmlContent = new String(data);
                Log.d(TAG, htmlContent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: can't show help.");
        }

        // Base64 lets loadData take the HTML without escaping characters such as '#' or '%'.
        String summary = Base64.encodeToString(htmlContent.getBytes(),
                Base64.NO_PADDING);
        webView.loadData(summary, "text/html", "base64");

        return parentView;
    }


}
