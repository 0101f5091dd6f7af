/*
 * Fills each row of a cluster member list from parallel string arrays read at the row's position.
 * Each row shows the name, a labeled reputation and score with dotted thousands grouping, a role
 * label, and the last-active text as received. The row count comes from users, so the other arrays
 * must be at least as long.
 */
package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

public class ClusterMemberListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    /**
     * Parallel arrays; entries of scores and reputations must parse as an int, and roles holds
     * "0", "1" or "2".
     */
    private final String[] users,lastActive,scores,reputations,roles;


    public ClusterMemberListAdapter(Activity activity, String[] users, String[] scores, String[] reputations, String[] roles,String[] lastActive) {
        super(activity, R.layout.clustermemberlist, users);
        this.activity = activity;
        this.users = users;
        this.scores = scores;
        this.reputations = reputations;
        this.roles = roles;
        this.lastActive = lastActive;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.clustermemberlist, null, true);
        TextView txtUser,txtRep,txtScore,txtLastActive,txtRole;

        txtUser = rowView.findViewById(R.id.txtUserName);
        txtRep = rowView.findViewById(R.id.txtUserRep);
        txtScore = rowView.findViewById(R.id.txtUserScore);
        txtLastActive = rowView.findViewById(R.id.txtLastActive);
        txtRole = rowView.findViewById(R.id.txtUserPosition);

        txtUser.setText(users[position]);
        // For example, "12500" shows as "Rep.: 12.500".
        txtRep.setText("Rep.: "+formatNumber(reputations[position]));
        txtScore.setText("Score: "+formatNumber(scores[position]));
        String role = "";
        // The codes map as "0" Leader, "1" Member and "2" Co-Leader; any other code leaves the
        // label empty.
        switch (roles[position]) {
            case "0": role = "(Leader)";break;
            case "1": role =  "(Member)";break;
            case "2": role = "(Co-Leader)";break;
        }

        txtRole.setText(role);
        txtLastActive.setText(lastActive[position]);

        return rowView;
    }

   public String formatNumber(String num) {
        int number = Integer.parseInt(num);
        // Works only within int range; larger or non-numeric text throws NumberFormatException,
        // and the comma grouping from Locale.US is swapped for dots.
        return String.format(Locale.US, "%,d", number).replace(",", ".");
    }
}
