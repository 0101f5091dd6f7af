package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class IpListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] ips, descriptions;

    public IpListAdapter(Activity activity, String[] ipIds, String[] userIds, String[] ips, String[] descriptions) {
        super(activity, R.layout.iplist, ips);
        this.activity = activity;
        this.ips = ips;
        this.descriptions = descriptions;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.iplist, null, true);

        ((TextView) rowView.findViewById(R.id.txtIpAddress)).setText(ips[position]);
        ((TextView) rowView.findViewById(R.id.txtIpDescription)).setText(descriptions[position]);

        return rowView;
    }
}
