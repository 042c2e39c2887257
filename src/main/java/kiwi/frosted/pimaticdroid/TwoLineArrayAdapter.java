/*
 * Binds two parallel string lists to two-line rows: items on the top line and subItems at the same
 * position on the second line. It does this both for the closed spinner view and for its dropdown
 * entries. The four-argument constructor uses one layout for both, and the five-argument one lets
 * the dropdown use its own layout. Each call inflates a new row and ignores convertView.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TwoLineArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private ArrayList<String> items;
    private ArrayList<String> subItems;

    private final int dropdownViewResource;
    private final int viewResource;

    public TwoLineArrayAdapter(Context context, ArrayList<String> items, ArrayList<String> subItems, int resource) {
        // The resource passed to super is never used because both view methods are overridden. The
        // item count comes from items, so subItems must be at least as long.
        super(context, -1, items);
        this.context = context;
        this.items = items;
        this.subItems = subItems;
        this.viewResource = resource;
        this.dropdownViewResource = resource;
    }

    public TwoLineArrayAdapter(Context context, ArrayList<String> items, ArrayList<String> subItems, int resource, int dropdownResource) {
        super(context, -1, items);
        this.context = context;
        this.items = items;
        this.subItems = subItems;
        this.viewResource = resource;
        this.dropdownViewResource = dropdownResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(this.viewResource, parent, false);
        // Both layouts must contain views with IDs item_1 and item_2, because these lookups are
        // used without a null check.
        TextView textView = (TextView) rowView.findViewById(R.id.item_1);
        TextView textView2 = (TextView) rowView.findViewById(R.id.item_2);

        textView.setText(this.items.get(position));
        textView2.setText(this.subItems.get(position));

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(this.dropdownViewResource, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.item_1);
        TextView textView2 = (TextView) rowView.findViewById(R.id.item_2);

        textView.setText(this.items.get(position));
        textView2.setText(this.subItems.get(position));

        return rowView;
    }
}
