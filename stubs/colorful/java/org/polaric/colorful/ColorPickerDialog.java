/*
 * Stand-in for the Colorful library's colour dialog (org.polaric.colorful), which no registry here
 * serves: lists every ThemeColor in its own colour; a tap hands that colour to the listener and
 * closes the dialog.
 */
package org.polaric.colorful;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(Colorful.ThemeColor color);
    }

    private final Context context;
    private OnColorSelectedListener listener;

    public ColorPickerDialog(Context context) {
        this.context = context;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        final Colorful.ThemeColor[] colors = Colorful.ThemeColor.values();
        ArrayAdapter<Colorful.ThemeColor> adapter = new ArrayAdapter<Colorful.ThemeColor>(context,
                android.R.layout.simple_list_item_1, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setBackgroundColor(context.getResources().getColor(colors[position].colorRes));
                view.setTextColor(Color.WHITE);
                return view;
            }
        };
        new AlertDialog.Builder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorSelected(colors[which]);
                        }
                    }
                })
                .show();
    }
}
