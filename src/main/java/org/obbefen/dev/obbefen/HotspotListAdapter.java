package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HotspotListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] hosts, owners, sinces, strengths;

    public HotspotListAdapter(Activity activity, String[] hosts, String[] owners, String[] sinces, String[] strengths) {
        super(activity, R.layout.hotspotlist, hosts);
        this.activity = activity;
        this.hosts = hosts;
        this.owners = owners;
        this.sinces = sinces;
        this.strengths = strengths;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.hotspotlist, null, true);

        ((TextView) rowView.findViewById(R.id.txtHHost)).setText(hosts[position]);
        ((TextView) rowView.findViewById(R.id.txtHOwner)).setText(owners[position]);
        ((TextView) rowView.findViewById(R.id.txtHSince)).setText(sinces[position]);
        ((TextView) rowView.findViewById(R.id.txtHStrength)).setText(strengths[position]);

        return rowView;
    }
}
