/*
 * Renders chat rows by parsing each message string as HTML, so markup inside a message shows as
 * styled text; the row count comes from the messages list.
 */
package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ChatListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final java.util.ArrayList<String> messages, users;




    public ChatListAdapter(Activity activity, java.util.ArrayList<String> users, java.util.ArrayList<String> messages) {
        // The messages list is what the superclass counts rows from, and getView reads the same
        // list by position.
        super(activity, R.layout.chatlist, messages);
        this.activity = activity;
        this.messages = messages;
        this.users = users;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.chatlist, null, true);


        TextView txtMessage;

        txtMessage = rowView.findViewById(R.id.txtChatMessage);

        // Html.fromHtml turns tags into styled spans; a message with no tags shows as plain text.
        txtMessage.setText(Html.fromHtml(messages.get(position)));

        return rowView;
    }

}
