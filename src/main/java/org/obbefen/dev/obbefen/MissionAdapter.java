package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MissionAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] targets, rewards, creators;

    public MissionAdapter(Activity activity, String[] targets, String[] rewards, String[] creators) {
        super(activity, R.layout.missionlist, targets);
        this.activity = activity;
        this.targets = targets;
        this.rewards = rewards;
        this.creators = creators;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.missionlist, null, true);

        ((TextView) rowView.findViewById(R.id.txtMTarget)).setText(targets[position]);
        ((TextView) rowView.findViewById(R.id.txtMReward)).setText(rewards[position]);
        ((TextView) rowView.findViewById(R.id.txtMCreator)).setText(creators[position]);

        return rowView;
    }
}
