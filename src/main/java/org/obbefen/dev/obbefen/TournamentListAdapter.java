package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the tournament list (rank and user) and of the mail list (subject and sender, an
 * unread mail in bold on its own colour).
 */
public class TournamentListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] titles, senders, readFlags;

    public TournamentListAdapter(Activity activity, String[] users) {
        this(activity, users, null, null);
    }

    public TournamentListAdapter(Activity activity, String[] subjects, String[] senders, String[] readFlags) {
        super(activity, R.layout.tournamentlist, subjects);
        this.activity = activity;
        this.titles = subjects;
        this.senders = senders;
        this.readFlags = readFlags;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.tournamentlist, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txtTTitle);
        TextView txtInfo = rowView.findViewById(R.id.txtTInfo);

        txtTitle.setText(titles[position]);
        if (senders == null) {
            txtInfo.setText((position + 1) + ".");
        } else {
            txtInfo.setText(senders[position]);
            if (readFlags[position].equals("0")) {
                txtTitle.setTypeface(null, Typeface.BOLD);
                rowView.setBackgroundColor(Color.rgb(4, 95, 153));
            }
        }

        return rowView;
    }
}
