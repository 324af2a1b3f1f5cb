/*
 * Fills a subscription row from an oSubSimp, showing its order id, order date and expiration date
 * as labeled lines.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oSubSimp;
import com.peldatro.americanbbw.util.CommonUtils;

public class tSub extends LinearLayout {
    public tSub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String formatField(String label, String value) {
        // Joins label and value with ": ". For example, "Order ID" and "12" give "Order ID: 12". A
        // null value prints as "null".
        return label + ": " + value;
    }

    public void bind(oSubSimp data) {
        TextView sub_orderid = findViewById(R.id.sub_orderid);
        sub_orderid.setText(formatField("Order ID", data.OrderID));

        TextView sub_orderdate = findViewById(R.id.sub_orderdate);
        sub_orderdate.setText(formatField("Ordered Date", CommonUtils.formatDate(data.OrderDate)));

        TextView sub_expiredate = findViewById(R.id.sub_expiredate);
        sub_expiredate.setText(formatField("Expiration Date", CommonUtils.formatDate(data.ExpireDate)));
    }
}
