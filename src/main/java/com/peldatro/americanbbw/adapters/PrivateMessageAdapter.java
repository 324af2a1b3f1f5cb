package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.templates.tMessagePvt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Conversation adapter. Messages whose username equals exApplication.userToken use the right-hand
 * template; all others use the left.
 */
public class PrivateMessageAdapter extends ArrayAdapter {

    private ArrayList<oMsg> messages;
    private LayoutInflater inflater;

    public PrivateMessageAdapter(Context context, ArrayList<oMsg> messages){
        super(context, 0, messages);
        this. messages = messages;
        this.inflater = LayoutInflater.from(this.getContext());
    }

    public oMsg getMessage(int pos){
        return messages != null ? messages.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.messages != null ? this.messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oMsg message = getMessage(position);
        View view = convertView;

        // The template is chosen only when a new row is inflated. getItemViewType picks the side,
        // so a recycled convertView always has the same side as the message it is given.
        if (view == null){
            if (getItemViewType(position) == 1)
                view = this.inflater.inflate(R.layout.template_message_right, null);

            else
                view = this.inflater.inflate(R.layout.template_message_left, null);
        }

        if (view instanceof tMessagePvt) {
            tMessagePvt m = (tMessagePvt) view;

            m.bind(message);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Own messages (1) go right. Objects.equals counts two nulls as a match and does not
        // throw when only one side is null.
        return Objects.equals(getMessage(position).mUsername, exApplication.userToken) ? 1 : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts by message ID, highest first, in place. The caller's list is the same object.
        Collections.sort(messages, new Comparator<oMsg>() {
            @Override
            public int compare(oMsg p1, oMsg p2) {
                if (p1 == null) return 1;
                if (p2 == null) return 1;
                return p1.mId > p2.mId ? -1 : 1;
            }
        });
        super.notifyDataSetChanged();
    }

}
