/*
 * Shows one Play Billing SkuDetails as a title made of the price and a duration, plus a
 * description. It keeps the SkuDetails for getSku.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.peldatro.americanbbw.R;

public class tOrder extends RelativeLayout {
    private SkuDetails sku;
    public tOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only three sku ids have labels. Any other id gives an empty label, so the title reads as the
     * price followed by " for " alone.
     */
    private String getDurationLabel(SkuDetails sku) {
        switch (sku.getSku()) {
            case "americanbbw.30days":
                return "30 Days";
            case "americanbbw.60days":
                return "60 Days";
            case "americanbbw.120days":
                return "120 Days";
            default:
                return "";
        }
    }

    private String getDescription(SkuDetails sku) {
        // Newline and backspace characters are removed so the description renders without them.
        return sku.getDescription().replace("\n", "").replace("\b", "");
    }

    public void bind(SkuDetails data) {
        sku = data;

        TextView sub_title = findViewById(R.id.sub_title);
        sub_title.setText(data.getPrice() + " for " + getDurationLabel(data));

        TextView sub_description = findViewById(R.id.sub_description);
        sub_description.setText(getDescription(data));
    }

    public SkuDetails getSku() {
        return sku;
    }
}
