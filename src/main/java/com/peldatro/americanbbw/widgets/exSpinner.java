/*
 * Spinner set up from XML attributes: an optional string array, placeholder text, item layout and
 * typeface go into a SpinnerAdapter. It remembers the text of the last selected item and calls the
 * selection-changed listener only when a new selection differs from a remembered non-empty text,
 * then marks the adapter's selection to match. Methods that read the adapter cast it to
 * SpinnerAdapter, so one must be set, either from the array attribute or by the caller.
 */
package com.peldatro.americanbbw.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Objects;

public class exSpinner extends Spinner {

    private boolean hasSelection = false;
    private String selectedValue;
    private OnSelectionChangedListener itemSelectedListener;
    private exSpinner spinner;

    public exSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // All values are read before the typed array is recycled below.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.exSpinner, 0, 0);

        // Get current custom values or their defaults
        int arrayId = ta.getResourceId(R.styleable.exSpinner_exsArray, 0);
        String defaultText = ta.getString(R.styleable.exSpinner_exsText);
        if (TextUtils.isEmpty(defaultText))
            defaultText = "Please Select";
        int selectedLayout = ta.getResourceId(R.styleable.exSpinner_exsLayout, 0);
        if (selectedLayout == 0) {
            selectedLayout = R.layout.spinner_textview_border;
        }
        String typeface = ta.getString(R.styleable.exSpinner_exsTypeface);
        ta.recycle();

        spinner = this;

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerAdapter adapter = (SpinnerAdapter) getAdapter();

                // The first selection only records the text: with selectedValue still null nothing
                // fires, while a later change from "Red" to "Blue" calls the listener once.
                if (!TextUtils.isEmpty(selectedValue) && itemSelectedListener != null) {
                    if (!Objects.equals(selectedValue, spinner.getSelectedItem().toString())) {
                        // Selection has changed - fire itemSelected listener
                        itemSelectedListener.onSelectionChanged(spinner);
                    }
                }

                // Remember the current selection
                selectedValue = spinner.getSelectedItem().toString();

                // Mark it as selected in the adapter
                adapter.setSelected(selectedValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // With no array attribute, or a missing array resource, no adapter is set here and the
        // caller must supply a SpinnerAdapter.
        if (arrayId != 0) {
            try {
                String[] arrayResource = getContext().getResources().getStringArray(arrayId);

                ArrayList<String> arrayValues = new ArrayList<String>();
                // Empty entries are skipped, so {"", "Red", "Blue"} yields two items.
                for (int arrIdx = 0; arrIdx < arrayResource.length; arrIdx++) {
                    if (!TextUtils.isEmpty(arrayResource[arrIdx])) {
                        arrayValues.add(arrayResource[arrIdx]);
                    }
                }

                if (TextUtils.isEmpty(typeface))
                    setAdapter(new SpinnerAdapter(this, arrayValues, defaultText, selectedLayout));
                else
                    setAdapter(new SpinnerAdapter(this, arrayValues, defaultText, selectedLayout, typeface));
            } catch (Resources.NotFoundException e) {

            }
        }
    }

    // User defined Selection Changed listener
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.itemSelectedListener = listener;
    }

    // Set selected text, without triggering OnSelectionChangedListener
    public void setAdapterSelected(String value) {
        // Only the adapter's mark changes; the spinner's selected position stays as it was.
        SpinnerAdapter adapter = (SpinnerAdapter)getAdapter();
        adapter.setSelected(value);
    }

    public void setSelected(String selectedText)
    {
        SpinnerAdapter adapter = (SpinnerAdapter) getAdapter();
        adapter.setSelected(selectedText);

        // Searches only when the text differs from the current item; setting the position can
        // trigger the item-selected callback, which may call the selection-changed listener.
        if (!Objects.equals(selectedText, getSelectedItem().toString())) {
            for (int i=0; i<adapter.getCount(); i++) {
                if (Objects.equals(selectedText, adapter.getItemText(i).toString())) {
                    // The loop does not stop at a match, so with duplicate texts the last matching
                    // position is selected.
                    spinner.setSelection(i);
                }
            }
        }
    }

    public interface OnSelectionChangedListener
    {
        void onSelectionChanged(exSpinner spinner);
    }
}
