/*
 * Edits the server connection values (hostname, port, user, password) and an SSL flag, all kept in
 * the app's named preference file. onCreate fills the labels from stored values or unset
 * placeholders, masks the password, and attaches a whitespace-rejecting filter to the hostname,
 * user and password labels. openDialog maps the tapped row to inputPref, which copies that label's
 * filters onto a dialog EditText, then saves the typed text and updates the label. onPause sends a
 * broadcast with the event SERVER_CHANGE each time the screen pauses.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.polaric.colorful.Colorful;

public class SettingsServerActivity extends AppCompatActivity {

    /**
     * Labels showing the stored values; inputPref copies their filters into the edit dialog.
     */
    TextView hostname, port, user, pass;
    Switch sslSwitch;

    /**
     * Same named preference file as the other settings screens; read in onCreate and written by
     * the SSL listener and inputPref.
     */
    SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Global.setNightMode(this);

        Colorful.applyTheme(this, false);

        setContentView(R.layout.activity_settings_server);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mPrefs = getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", MODE_PRIVATE);

        // Setup Hostname view on startup

        hostname = (TextView) findViewById(R.id.txtVHostname);
        hostname.setText(mPrefs.getString("hostname", getResources()
                .getString(R.string.unset_hostname)));

        // Setup Port view on startup
        port = (TextView) findViewById(R.id.txtVPort);
        port.setText(mPrefs.getString("port", getResources()
                .getString(R.string.unset_port)));

        // Setup User view on startup
        user = (TextView) findViewById(R.id.txtVUser);
        user.setText(mPrefs.getString("user", getResources()
                .getString(R.string.unset_user)));

        // Setup Password view on startup
        pass = (TextView) findViewById(R.id.txtVPass);
        // Null means the password was never saved; a saved empty password is not null and shows as
        // an empty label.
        String passwordDots = mPrefs.getString("password", null);

        if (passwordDots == null) {
            passwordDots = getResources().getString(R.string.unset_pass);
        } else {
            // The regex . matches each character except line terminators, so "abc" becomes "***"
            // and only the length shows.
            passwordDots = passwordDots.replaceAll(".", "*");
        }
        pass.setText(passwordDots);

        // Setup SSL Switch View
        setupSSLSwitch();

        // A single filter instance is shared by all three labels.
        final InputFilter[] removeFilter = new InputFilter[1];

        // Rejects any input containing whitespace
        removeFilter[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        // Returning an empty string drops the whole inserted chunk, so pasting "my
                        // host" inserts nothing; returning null keeps the source unchanged.
                        return "";
                    }
                }
                return null;
            }
        };

        // Set filters.
        hostname.setFilters(removeFilter);
        // The port label gets no filter, so its dialog has no filters and relies on the number
        // input type.
        user.setFilters(removeFilter);
        pass.setFilters(removeFilter);
    }

    public void setupSSLSwitch() {
        sslSwitch = (Switch) findViewById(R.id.switchSSL);

        // The state is restored before the listener is attached, so restoring it neither writes
        // the preference nor shows the dialog.
        sslSwitch.setChecked(mPrefs
                .getBoolean("use_ssl", false));

        if (sslSwitch != null) {
            final Context context = this;
            sslSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved before the dialog is shown; OK only closes the dialog and leaves SSL
                    // on.
                    mPrefs.edit().putBoolean("use_ssl", isChecked).apply();

                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.dialog_ssl_requirements)
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .setNegativeButton(R.string.action_more_info, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Unchecking fires the listener again with false, which
                                        // saves false and shows no dialog; the guide page then
                                        // opens through ACTION_VIEW.
                                        sslSwitch.setChecked(false);
                                        mPrefs.edit().putBoolean("use_ssl", false).apply();

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pimatic.org/guide/getting-started/remote-ssl/"));
                                        startActivity(browserIntent);
                                    }
                                });

                        builder.create().show();
                    }
                }
            });
        }
    }

    public void openDialog(View view) {

        // Rows are matched by view identity, and a view matching none of them does nothing.
        if (view == findViewById(R.id.viewHostname)) {
            // The stored value, or an empty string, prefills the editor; the unset placeholder
            // text is not copied in.
            inputPref(getResources().getString(R.string.hostname), "hostname", mPrefs.getString("hostname", ""), (TextView) findViewById(R.id.txtVHostname), 0);
        } else if (view == findViewById(R.id.viewPort)) {
            inputPref(getResources().getString(R.string.port), "port", mPrefs.getString("port", ""), (TextView) findViewById(R.id.txtVPort), 2);
        } else if (view == findViewById(R.id.viewUser)) {
            inputPref(getResources().getString(R.string.user), "user", mPrefs.getString("user", ""), (TextView) findViewById(R.id.txtVUser), 0);
        } else if (view == findViewById(R.id.viewPass)) {
            inputPref(getResources().getString(R.string.pass), "password", mPrefs.getString("password", ""), (TextView) findViewById(R.id.txtVPass), 1);
        }
    }

    // mode: 0 = plain text, 1 = password (masked), 2 = number
    public void inputPref(final String title, final String pref, String def, final TextView resultView, final int mode) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogEdit = inflater.inflate(R.layout.dialog_edittext, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogEdit);
        final EditText edit = (EditText) dialogEdit.findViewById(R.id.dialogEdit);
        // The label's filters apply to the typed text, so the stored value is the one shown.
        edit.setFilters(resultView.getFilters());

        // Mode 0 keeps the input type that the dialog layout sets.
        if (mode == 1) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (mode == 2) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        edit.setText(def);

        alert.setTitle(title);
        alert.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // This text is only for the label and is masked for passwords, as in onCreate; the
                // preference gets the unmasked edit text below.
                String text = edit.getText().toString();

                if (mode == 1) {
                    text = text.replaceAll(".", "*");
                }

                resultView.setText(text);

                mPrefs.edit().putString(pref, edit.getText().toString()).apply();
            }
        });
        // Cancel has no listener, so it only closes the dialog and nothing is saved.
        alert.setNegativeButton(R.string.action_cancel, null);
        AlertDialog dialog = alert.create();
        // The window resizes for the soft keyboard, so the field and buttons are not hidden behind
        // it.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sent on every pause, whether or not any value changed.
        Intent i = new Intent("kiwi.frosted.pimaticdroid.SEND");
        i.putExtra("event", "SERVER_CHANGE");

        sendBroadcast(i);
    }
}
