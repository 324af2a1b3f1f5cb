/*
 * Shows oMsg items in tMessage rows, with one flag for the whole adapter that each bind receives.
 * Before redrawing, notifyDataSetChanged sorts the constructor's list in place by mId, highest
 * first. Messages appended at any position move into order on the next notify.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oMsg;
import com.peldatro.americanbbw.templates.tMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Message list. incoming is passed to every row's bind, so one template serves both the inbox
 * ("from" a sender) and the sent list ("to" a receiver).
 */
public class MessageAdapter extends ArrayAdapter {

    private ArrayList<oMsg> messages;
    private LayoutInflater inflater;
    /**
     * Fixed at construction, so switching a screen between the two directions needs a new adapter.
     */
    private boolean incoming;

    public MessageAdapter(Context context, ArrayList<oMsg> mMessages, boolean incoming){
        super(context, 0, mMessages);
        this.messages = mMessages;
        this.incoming = incoming;
        this.inflater = LayoutInflater.from(context);
    }

    public oMsg getMessage(int pos){
        // Null only when the list is null; an out-of-range position throws
        // IndexOutOfBoundsException.
        return this.messages != null ? this.messages.get(pos) : null;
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

        if (view == null)
            view = this.inflater.inflate(R.layout.template_message, null);

        if (view instanceof tMessage){
            tMessage m = (tMessage) view;
            m.bind(message, incoming);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position counts as enabled, so each row can be clicked and selected.
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        Collections.sort(messages, new Comparator<oMsg>() {
            @Override
            public int compare(oMsg p1, oMsg p2) {
                if (p1 == null) return 1;
                if (p2 == null) return 1;
                // Highest mId first: 10, 12, 11 end up as 12, 11, 10.
                return p1.mId > p2.mId ? -1 : 1;
            }
        });
        super.notifyDataSetChanged();
    }

}
