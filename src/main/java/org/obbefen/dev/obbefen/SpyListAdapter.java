/*
 * Fills each row of a spy list from seven parallel string arrays read at the row's position. A row
 * shows the IP, antivirus and firewall levels, spam, money, next-attack text and user. The row
 * count comes from ips, so the other arrays must be at least as long. Only money is reformatted;
 * every other field is shown as received.
 */
package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

public class SpyListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    /**
     * Parallel arrays in which index i of each describes the same target; every entry of moneys
     * must parse as a long.
     */
    private final String[] ips,avs,fws,spams,moneys,nextAttacks,users;


    public SpyListAdapter(Activity activity,String[] ips,String[] avs,String[] fws, String[] spams, String[] moneys, String[] nextAttacks, String[] users) {
        super(activity, R.layout.adwarelist, ips);
        this.activity = activity;
        this.ips = ips;
        this.avs = avs;
        this.fws = fws;
        this.spams = spams;
        this.moneys = moneys;
        this.nextAttacks = nextAttacks;
        this.users = users;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.adwarelist, null, true);
        TextView txtIP,txtAV,txtFW,txtSPAM,txtMoney,txtNext,txtUser;


        txtIP = rowView.findViewById(R.id.txtSpyIP);
        txtAV = rowView.findViewById(R.id.txtSpyAV);
        txtFW = rowView.findViewById(R.id.txtSpyFW);
        txtSPAM = rowView.findViewById(R.id.txtSpySPAM);
        txtMoney = rowView.findViewById(R.id.txtSpyMoney);
        txtNext = rowView.findViewById(R.id.txtSpyNext);
        txtUser = rowView.findViewById(R.id.txtSpyUser);


        txtIP.setText(ips[position]);
        txtAV.setText(avs[position]);
        txtFW.setText(fws[position]);
        txtSPAM.setText(spams[position]);
        // For example, "1500000" shows as "$1.500.000".
        txtMoney.setText("$"+formatNumber(moneys[position]));
        txtNext.setText(nextAttacks[position]);
        txtUser.setText(users[position]);

        return rowView;
    }


    public  String formatNumber(String num) {
        Long number = Long.parseLong(num);
        // Locale.US yields comma grouping, which is then swapped for dots; non-numeric text throws
        // NumberFormatException.
        return String.format(Locale.US, "%,d", number).replace(",",".");
    }
}
