package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RequestListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] users, scores, elos;

    public RequestListAdapter(Activity activity, String[] users, String[] scores, String[] elos) {
        super(activity, R.layout.requestlist, users);
        this.activity = activity;
        this.users = users;
        this.scores = scores;
        this.elos = elos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.requestlist, null, true);

        ((TextView) rowView.findViewById(R.id.txtRUser)).setText(users[position]);
        ((TextView) rowView.findViewById(R.id.txtRScore)).setText(scores[position]);
        ((TextView) rowView.findViewById(R.id.txtRElo)).setText(elos[position]);

        return rowView;
    }
}
