/*
 * Shows an IP camera device as its name above an image. The image is fetched from the server's
 * "/img/" path on a background AsyncTask with an HTTP Basic Authorization header, then decoded and
 * placed in the ImageView on the UI thread. The view's aspect ratio comes from the device's width
 * and height attributes.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import kiwi.frosted.pimaticdroid.Global;
import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IpCameraDevice extends BaseDevice implements Device {


    public IpCameraDevice(JSONObject device) {
        super(device);
    }

    /**
     * Value of the "filename" attribute. When it is missing, null is returned and the second
     * download URL ends in "/img/null".
     */
    private String getFilename() throws JSONException {
        for (int i = 0; i < mAttributes.length(); i++) {
            JSONObject attribute = mAttributes.getJSONObject(i);
            if (attribute.getString("name").equals("filename"))
                return attribute.getString("value");
        }
        return null;
    }

    /**
     * Integer "width" or "height" attribute, chosen by the flag. 0 when absent, which keeps the
     * layout's ratio.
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


    public View getDeviceView(Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View item = inflater.inflate(R.layout.device_view_ipcamera, container, false);
        TextView name = (TextView) item.findViewById(R.id.cameraName);
        name.setText(getName());

        String baseURL = Global.getBaseURL(context);

        ImageView imageView = (ImageView) item.findViewById(R.id.imgViewCamera);
        // Two downloads target the same ImageView: one named after the device ID with ".jpg", one
        // using the filename attribute. Each successful decode sets the bitmap, so a later success
        // replaces an earlier one.
        new DownloadImageTask(imageView, context).execute(baseURL + "/img/" + getID() + ".jpg");
        new DownloadImageTask(imageView, context).execute(baseURL + "/img/" + getFilename());

        //set aspect ratio of image
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams)imageView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();
        // Width over height, e.g. 1280 / 720 gives 1.778. Without both, the layout's 4:3 stays.
        if (getDimension(true) > 0 && getDimension(false) > 0)
            info.aspectRatio = (float)getDimension(true) / (float)getDimension(false);
        // Makes the changed aspect ratio take effect in the next layout pass.
        imageView.requestLayout();
        return item;
    }

    /**
     * Downloads one image off the UI thread and shows it once done. The image view and context
     * come from the view that created it.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Context context;

        public DownloadImageTask(ImageView bmImage, Context context) {
            this.bmImage = bmImage;
            this.context = context;
        }

        /**
         * Only the first URL is used. Any exception (bad URL, network or auth failure) is printed
         * and yields null, and decodeStream also gives null for data that is not an image.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap image = null;
            try {
                URL url = new URL(urldisplay);
                URLConnection conn = url.openConnection();
                // Sends the stored credentials as an HTTP Basic Authorization header, so the
                // server's protected image path can be read.
                String basicAuth = "Basic " + Global.getBase64Credentials(context);
                conn.setRequestProperty ("Authorization", basicAuth);
                InputStream in = conn.getInputStream();
                image = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result leaves whatever image is already shown.
            if (result != null)
                bmImage.setImageBitmap(result);
        }
    }
}
