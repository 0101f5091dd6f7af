/*
 * Fills each row of a ranking list from parallel string arrays read at the row's position. Each
 * row shows the user, the reputation, a 1-based rank and an overall value equal to score plus
 * reputation. The row count comes from the users array, so the other arrays must be at least as
 * long. Numbers are shown with dots as thousands separators.
 */
package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class ArenaListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    /**
     * Parallel arrays in which index i of each describes the same user; every entry of scores and
     * reputations must parse as an int.
     */
    private final String[] scores,reputations,users,online;


    public ArenaListAdapter(Activity activity, String[] users, String[] scores,String[] reputations, String[] online) {
        super(activity, R.layout.rankinglist, users);
        this.activity = activity;
        this.users = users;
        this.scores = scores;
        this.reputations = reputations;
        this.online = online;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.arenalist, null, true);
        TextView txtUser,txtOverall,txtReputation,txtRank;

        txtUser = rowView.findViewById(R.id.txtAUser);
        txtOverall = rowView.findViewById(R.id.txtAOverall);
        txtReputation = rowView.findViewById(R.id.txtAReputation);
        txtRank = rowView.findViewById(R.id.txtARank);

        // Only the exact string "1" marks a user as online and turns the indicator green; any
        // other value leaves the layout's own background.
        if (online[position].equals("1")) {
            LinearLayout layOn = rowView.findViewById(R.id.layOn);
            layOn.setBackgroundColor(Color.GREEN);
        }



        txtUser.setText(users[position]);
        txtReputation.setText(formatNumber(reputations[position]));
        // Position 0 shows "1.", so ranks follow the order of the arrays as given.
        txtRank.setText((position+1)+".");
        // For example, score "1500" and reputation "250" give "1750", which formatNumber shows as
        // "1.750".
        String overall = (Integer.parseInt(scores[position]) + Integer.parseInt(reputations[position]))+"";
        txtOverall.setText(formatNumber(overall));

           return rowView;
    }


   public  String formatNumber(String num) {
        int number = Integer.parseInt(num);
        // Locale.US fixes the grouping sign to a comma before it is swapped for a dot, so 1234567
        // becomes "1,234,567" and then "1.234.567"; text that is not an int throws
        // NumberFormatException.
        String formatnum = String.format(Locale.US, "%,d", number).replace(",",".");
        return formatnum;
    }
}
