/*
 * Turns a list of billing SkuDetails into rows from the order template, one per product. Rows keep
 * the list's own order because nothing sorts it, and each one is filled by tOrder.bind.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.templates.tOrder;

import java.util.List;

/**
 * Adapter over the billing library's SkuDetails objects, with each row a tOrder bound to one of them.
 */
public class OrderAdapter extends ArrayAdapter {

    private List<com.android.billingclient.api.SkuDetails> orders;
    private LayoutInflater inflater;

    public OrderAdapter(Context context, List<com.android.billingclient.api.SkuDetails> order){
        super(context, 0, order);
        this.orders = order;
        this.inflater = LayoutInflater.from(context);
    }

    public com.android.billingclient.api.SkuDetails getOrder(int pos){
        // Null only when the list is null; an out-of-range position throws
        // IndexOutOfBoundsException.
        return orders != null ? orders.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getOrder(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        com.android.billingclient.api.SkuDetails order = getOrder(position);
        View view = convertView;

        if (view == null)
            view = this.inflater.inflate(R.layout.template_order, null);

        // Unchecked cast: the template's root view must be a tOrder, or this throws
        // ClassCastException.
        tOrder c = (tOrder) view;
        c.bind(order);

        return view;
    }
}
