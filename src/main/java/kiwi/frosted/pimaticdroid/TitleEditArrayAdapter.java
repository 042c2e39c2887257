/*
 * Shows one editable row per parameter: a title with its unit in brackets, and a text field
 * holding its value. Each edit is written back into subItems at the row's position. getParams
 * turns items and subItems into a JSON object that maps each title to its current value. All three
 * lists are indexed by the same position, so units and subItems need at least as many entries as
 * items.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleEditArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * The constructor stores the lists as passed, so edits change the caller's subItems list too.
     */
    private ArrayList<String> items;
    private ArrayList<String> subItems;
    private ArrayList<String> units;

    private final int viewResource;

    public TitleEditArrayAdapter(Context context, ArrayList<String> items, ArrayList<String> units, ArrayList<String> subItems, int resource) {
        super(context, -1, items);
        this.context = context;
        this.items = items;
        this.units = units;
        this.subItems = subItems;
        this.viewResource = resource;
    }

    public JSONObject getParams()
    {
        JSONObject params = new JSONObject();
        for (int i = 0; i < items.size(); i++)
        {
            try {
                // JSONObject.put replaces an existing key, so if two items share a name, the later
                // value wins.
                params.put(items.get(i), subItems.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and a new row is inflated on every call. Each EditText therefore
        // gets exactly one watcher, and no watcher carries over a stale position.
        View rowView = inflater.inflate(viewResource, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.title);
        EditText editText = (EditText)rowView.findViewById(R.id.editText);

        String unit = units.get(position);
        String title = items.get(position);

        // For example, title "Temperature" with unit "°C" shows as "Temperature (°C)".
        textView.setText(title + " (" + unit + ")");
        editText.setText(subItems.get(position));

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Writing through on every change lets getParams see the typed text without a
                // separate save step.
                subItems.set(position, value);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        });

        return rowView;
    }
}
