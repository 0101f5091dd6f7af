package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SoftwareListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] names, levels;
    private final Integer[] iconIds;

    // levels holds one slot more than names (the money); only names make rows.
    public SoftwareListAdapter(Activity activity, String[] names, Integer[] iconIds, String[] levels) {
        super(activity, R.layout.softwarelist, names);
        this.activity = activity;
        this.names = names;
        this.iconIds = iconIds;
        this.levels = levels;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.softwarelist, null, true);

        ((ImageView) rowView.findViewById(R.id.imgSIcon)).setImageResource(iconIds[position]);
        ((TextView) rowView.findViewById(R.id.txtSName)).setText(names[position]);
        ((TextView) rowView.findViewById(R.id.txtSLevel)).setText("Level " + levels[position]);

        return rowView;
    }
}
