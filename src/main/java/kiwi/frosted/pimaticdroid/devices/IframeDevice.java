package kiwi.frosted.pimaticdroid.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a device attribute "url" in a WebView whose shape follows the "width" and "height"
 * attributes and which can reload on a timer.
 */
public class IframeDevice extends BaseDevice implements Device {
    private WebView mWebView;

    private int mRefreshRate = 0;
    private Handler mHandler;
    private Runnable mReload;

    public IframeDevice(JSONObject device) {
        super(device);
    }

    /**
     * Returns null when the device has no "url" attribute.
     */
    private String getUrl() throws JSONException {
        for (int i = 0; i < mAttributes.length(); i++) {
            JSONObject attribute = mAttributes.getJSONObject(i);
            if (attribute.getString("name").equals("url"))
                return attribute.getString("value");
        }
        return null;
    }

    /**
     * Reads the "width" attribute when width is true, otherwise "height"; returns 0 when it is
     * absent.
     */
    private int getDimension(boolean width) throws  JSONException {
        String dim = "height";
        if (width)
            dim = "width";
        for (int i = 0; i < mAttributes.length(); i++) {
            JSONObject attribute = mAttributes.getJSONObject(i);
            if (attribute.getString("name").equals(dim))
                return attribute.getInt("value");
        }
        return 0;
    }

    /**
     * The "reload" attribute is in seconds; 0 when absent means no periodic reload.
     */
    private int getRefreshRate()  throws  JSONException {
        for (int i = 0; i < mAttributes.length(); i++) {
            JSONObject attribute = mAttributes.getJSONObject(i);
            if (attribute.getString("name").equals("reload"))
                return attribute.getInt("value");
        }
        return 0;
    }

    public JSONObject getJSON() {
        return mDevice;
    }

    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View item = inflater.inflate(R.layout.device_view_iframe, container, false);
        TextView name = (TextView) item.findViewById(R.id.iframeName);
        name.setText(getName());

        //set up webview
        mWebView = (WebView) item.findViewById(R.id.webView);
        //enable zoom to fit
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        //disable cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setVerticalScrollBarEnabled(true);
        //allow following links to other urls
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            // This overload is used from Android N on; the String overload serves older versions.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return false;
            }
        });

        //set aspect ratio of webview
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams)mWebView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();
        // Width over height, e.g. 640 / 480 gives 1.333, so the layout derives the height from the
        // width. Without both, the layout's 4:3 stays.
        if (getDimension(true) > 0 && getDimension(false) > 0)
            info.aspectRatio = (float)getDimension(true) / (float)getDimension(false);

        // if full height is enabled set height to wrap_content
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Per-device preference key, e.g. device id "kitchen" reads "kitchen.iframe-full-height".
        if (sharedPref.getBoolean(this.getID() + ".iframe-full-height", false)) {
            mWebView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.requestLayout();

        // Load URL
        mWebView.loadUrl(getUrl());

        // Seconds to milliseconds for postDelayed, e.g. 30 becomes 30000.
        mRefreshRate = getRefreshRate() * 1000;
        reload();



        return item;
    }

    /**
     * Schedules one reload after mRefreshRate ms; each run calls reload() again, so reloads repeat
     * for as long as the rate stays positive.
     */
    private void reload()  {
        // The Handler binds to the calling thread's looper, so the page reload runs on the thread
        // that built the view. A rebuilt view replaces the pending reload, so one chain runs.
        if (mHandler == null) mHandler = new Handler();
        mHandler.removeCallbacks(mReload);

        // A rate of 0 or below turns reloading off.
        if (mRefreshRate <= 0) return;

        // Define the code block to be executed
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                // reload the page and schedule the next reload
                try {
                    mWebView.loadUrl(getUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                reload();
            }
        };
        // Start the initial runnable task by posting through the handler
        mReload = runnableCode;
        mHandler.postDelayed(runnableCode, mRefreshRate);
    }
}
