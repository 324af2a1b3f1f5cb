/*
 * Feeds a list of oChatIndexed messages into a list view, one row per item. For each new row,
 * getView asks getItemViewType which of two templates to inflate, depending on whether the
 * message's user equals exApplication.userToken. It then binds the message into the row if the row
 * is a tChat. notifyDataSetChanged sorts the list in place by getIndex() before the base class
 * redraws, so callers can add items in any order and then call it.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.objects.oChatIndexed;
import com.peldatro.americanbbw.templates.tChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatAdapter extends ArrayAdapter {

    /**
     * Same reference the caller passed in, so the in-place sort in notifyDataSetChanged reorders
     * the caller's list too.
     */
    private ArrayList<oChatIndexed> chats;
    private LayoutInflater inflater;
    private IndexComparator comparator;

    public ChatAdapter(Context context, ArrayList<oChatIndexed> mChats){
        super(context, 0, mChats);
        this.chats = mChats;
        this.inflater = LayoutInflater.from(context);
        this.comparator = new IndexComparator();
    }

    public oChatIndexed getChat(int pos){
        // Null only when the adapter was built with a null list; a position outside the list
        // throws IndexOutOfBoundsException.
        return chats != null ? chats.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.chats != null ? chats.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getChat(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oChatIndexed chat = getChat(position);
        View view = convertView;

        // getItemViewType picks the side, so a recycled row always has the same side as the
        // message it is given. exApplication.userToken must be non-null there.
        if (view == null){
            if (getItemViewType(position) == 1)
                view = this.inflater.inflate(R.layout.template_chat_right, null);

            else
                view = this.inflater.inflate(R.layout.template_chat_left, null);
        }

        if (view instanceof tChat) {
            tChat c = (tChat) view;
            c.bind(chat);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1, so the list keeps separate
        // recycle pools for left and right rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return exApplication.userToken.equals(getChat(position).getUser()) ? 1 : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Ascending by the natural order of getIndex(); a null list makes Collections.sort throw
        // before any redraw.
        Collections.sort(chats, this.comparator);
        super.notifyDataSetChanged();
    }

    class IndexComparator implements Comparator<oChatIndexed> {
        @Override
        public int compare(oChatIndexed p1, oChatIndexed p2) {
            return p1.getIndex().compareTo(p2.getIndex());
        }
    }
}
