/*
 * Spinner adapter that puts a title row in front of a list of strings. Position 0 is the title,
 * which is disabled, and positions 1 to n map to items 0 to n-1, so getCount is one more than the
 * list size. getDropDownView builds the title row and the item rows, putting a check mark on the
 * item equal to selected. getView lets the base class draw the closed spinner from the shifted
 * getItem text and applies the typeface.
 */
package com.peldatro.americanbbw.adapters;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.widgets.exSpinner;

import java.util.List;
import java.util.Objects;

public class SpinnerAdapter extends ArrayAdapter {

    private List<String> items;
    private LayoutInflater inflater;
    private String title, selected;
    /**
     * Stays null when the four-argument constructor is used.
     */
    private Typeface typeface;

    public SpinnerAdapter(exSpinner spinner, List<String> items, String title, int resource){
        super(spinner.getContext(), resource, items);
        this.title = title;
        this.items = items;
        this.inflater = LayoutInflater.from(spinner.getContext());
    }

    public SpinnerAdapter(exSpinner spinner, List<String> items, String title, int resource, String font){
        super(spinner.getContext(), resource, items);
        this.title = title;
        this.items = items;
        this.inflater = LayoutInflater.from(spinner.getContext());
        this.typeface = CommonUtils.getTypeface(font);
    }

    // Position 0 is the title row, so items are shifted by one; it reads the first item, if any
    public String getItemText(int position){
        return this.items != null && !this.items.isEmpty() ? this.items.get(position < 1 ? 0 : position - 1) : "";
    }

    /**
     * Compared by Objects.equals with each dropdown row's text; the matching row gets the check
     * mark.
     */
    public void setSelected(String value){
        this.selected = value;
    }

    @Override
    public int getCount() {
        // Two items give a count of 3: the title at 0 and the items at 1 and 2.
        return this.items != null ? this.items.size() + 1 : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0){
            TextView tv = (TextView) inflater.inflate(R.layout.spinner_title, parent, false);
            tv.setText(title);
            // Clears the dropdown container's padding each time the title row is built.
            parent.setPadding(0, 0, 0, 0);
            return tv;

        }else{
            String txt = getItemText(position);
            // An item with empty text gets an empty row.
            if (!TextUtils.isEmpty(txt)) {
                TextView tv = (TextView) inflater.inflate(R.layout.spinner_item_textview, parent, false);
                tv.setText(txt);
                if (Objects.equals(txt, selected))tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.drawable.ic_done_black, null), null);
                return tv;
            }
        }
        // convertView is never reused, so each dropdown row is inflated anew.
        return inflater.inflate(R.layout.spinner_item_textview, parent, false);
    }
    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class fills the row from getItem, so position 0 shows the first item's text
        // here rather than the title. The resource must be a TextView for the cast.
        View v =  super.getView(position, convertView, parent);
        ((TextView)v).setTypeface(typeface);

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Keeps the title row at position 0 from being picked.
        return position != 0;
    }

}
