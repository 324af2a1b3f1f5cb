/*
 * Turns string-array resources into option lists and maps between stored values and what spinners
 * show. The geo list holds entries shaped "county:state". State names, county lists, the two index
 * forms (toGeoIndices and parseGeoIndex) and formatGeo are all derived from it.
 * bindStateCountySpinners wires two spinners so that choosing a state rebuilds the county list.
 * Lists are loaded from resources on first use and kept in static fields for the process, and the
 * getters hand back those same list objects, so a caller that edits one changes what later callers
 * see.
 */
package com.peldatro.americanbbw.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.SpinnerAdapter;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.objects.oGeo;
import com.peldatro.americanbbw.widgets.exSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeoOptions
{
    /**
     * Every resource entry in resource order, loaded once by loadGeoEntries. An entry's position
     * is the stored geo index that parseGeoIndex and formatGeo read.
     */
    private static ArrayList<String> geoEntries;

    private static ArrayList<String> ageOptions;
    /**
     * State becomes the position in getStateNames(), and County the position of county + ":" +
     * state in the full entry list. No match leaves "". E.g. entries [A:X, B:X, C:Y] with ("Y",
     * "C") give State "1" and County "2".
     */
    public static oGeo toGeoIndices(String state, String county)
    {
        oGeo geo = new oGeo("","");
        ArrayList<String> stateNames = getStateNames();
        for (int i=0; i<stateNames.size(); i++)
        {
            if (Objects.equals(state, stateNames.get(i)))
            {
                geo.State = String.valueOf(i);
            }
        }
        String entry = county + ":" + state;
        ArrayList<String> entries = loadGeoEntries();
        for (int i=0; i<entries.size(); i++)
        {
            // The loop has no break, so if the same county:state text appears twice, the later
            // position is kept.
            if (Objects.equals(entries.get(i),entry))
            {
                geo.County = String.valueOf(i);
            }
        }
        return geo;
    }

    public static String findIndexInArray(int array, String value)
    {
        // The first match wins. No match returns the text "-1", not "" as the label lookups below
        // do.
        String result = "-1";
        String[] arr = exApplication.appContext.getResources().getStringArray(array);
        for (int i=0; i<arr.length; i++)
        {
            if (Objects.equals(arr[i],value))
            {
                return String.valueOf(i);
            }
        }
        return result;
    }

    /**
     * Compares index with each position's decimal text. So "2" over [a, b, c] gives "c", while
     * "02", " 2", a negative or an out-of-range index give "".
     */
    public static String getOptionLabel(String index, int array)
    {
        List<String> opts = getArrayOptions(array);
        for (int i=0; i<opts.size(); i++)
        {
            if (Objects.equals(index, String.valueOf(i)))
            {
                return opts.get(i);
            }
        }
        return "";
    }

    public static String getOptionLabelFromList(String index, List<String> list)
    {
        // An empty or null index, or an empty list, returns "" at once; otherwise the lookup works
        // as getOptionLabel does.
        if (TextUtils.isEmpty(index) || list.size()==0) {return "";}
        for (int i=0; i<list.size(); i++)
        {
            if (Objects.equals(index, String.valueOf(i)))
            {
                return list.get(i);
            }
        }
        return "";
    }

    /**
     * States come out in first-appearance order with no repeats, and an entry that does not split
     * into exactly two parts on ":" is skipped. For example, [A:X, B:X, C:Y] gives [X, Y]. A new
     * list is built on each call, so callers may add to it.
     */
    public static ArrayList<String> getStateNames()
    {
        // Loads the entries so that the loop below, which reads the field directly, never sees
        // null.
        loadGeoEntries();
        ArrayList<String> geoStates = new ArrayList<String>();
        for (String city : geoEntries)
        {
            String[] parts = city.split(":");
            if (parts.length == 2)
            {
                String state = parts[1];
                if (geoStates.indexOf(state) < 0)
                {
                    geoStates.add(state);
                }
            }
        }
        return geoStates;
    }

    /**
     * Reads geoEntries without loading it, so the list must already be filled by getStateNames,
     * toGeoIndices or parseGeoIndex; the spinner binding calls getStateNames first. With X over
     * [A:X, B:X, C:Y] it returns [A, B], as a fresh list.
     */
    public static ArrayList<String> getCountyNames(String state)
    {
        ArrayList<String> geoCounts = new ArrayList<String>();
        for (String city : geoEntries)
        {
            String[] parts = city.split(":");
            if (parts.length == 2)
            {
                if (Objects.equals(parts[1], state))
                {
                    geoCounts.add(parts[0]);
                }
            }
        }
        return geoCounts;
    }

    /**
     * Builds a fresh list on each call; an empty array gives an empty list.
     */
    public static List<String> getArrayOptions(int arrayId)
    {
        List<String> list = new ArrayList<>();
        String[] array = exApplication.appContext.getResources().getStringArray(arrayId);
        if (array.length > 0)
        {
            for (String item : array)
            {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Matches on the adapter's item text and casts the adapter, so the spinner must carry this
     * app's SpinnerAdapter. With no match, the selection stays as it was.
     */
    public static void selectSpinnerItem(Spinner spinner, String value)
    {
        SpinnerAdapter adpt = (SpinnerAdapter)spinner.getAdapter();
        for (int item=0; item<adpt.getCount(); item++)
        {
            if (Objects.equals(adpt.getItemText(item), value))
            {
                spinner.setSelection(item);
                return;
            }
        }
    }

    /**
     * defaultIndex is a full-entry position as parseGeoIndex reads it, and the state and county
     * names it yields are what the two spinners are asked to select. A non-empty emptyField is put
     * first in the state list and in every county list.
     */
    public static void bindStateCountySpinners(final exSpinner stateSpinner, final exSpinner countySpinner, String defaultIndex, final String emptyField, final int resource)
    {
        final oGeo geo = parseGeoIndex(defaultIndex);
        List<String> states = getStateNames();
        // getStateNames built this list fresh, so inserting here leaves the cached entries
        // untouched.
        if (!TextUtils.isEmpty(emptyField)) {states.add(0, emptyField);}

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Each state choice reads the item text, marks it on the adapter and replaces the
                // county adapter with that state's counties, adding emptyField at the front when
                // it is set.
                String value = stateSpinner.getSelectedItem().toString();
                SpinnerAdapter adpt = (SpinnerAdapter) stateSpinner.getAdapter();
                adpt.setSelected(value);

                List<String> counties = getCountyNames(value);
                if (!TextUtils.isEmpty(emptyField)) {counties.add(0, emptyField);}

                SpinnerAdapter cad = new SpinnerAdapter(countySpinner, counties, countySpinner.getContext().getString(R.string.spinner_city), resource);
                countySpinner.setAdapter(cad);
                // The saved county is asked for after every state change, not only the first.
                countySpinner.setSelected(geo.County);
            }

        @Override
        public void onNothingSelected(AdapterView<?> parent){}
        });

        countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String value = countySpinner.getSelectedItem().toString();
                SpinnerAdapter adpt = (SpinnerAdapter) countySpinner.getAdapter();
                // The county listener only marks the chosen text on its adapter; it rebuilds
                // nothing.
                adpt.setSelected(value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
        // Both listeners are in place before the state adapter is set, so selection events
        // reported once it is set go through the state handler and fill the county spinner.
        SpinnerAdapter sad = new SpinnerAdapter(stateSpinner, states, stateSpinner.getContext().getString(R.string.spinner_state), resource);
        stateSpinner.setAdapter(sad);
        stateSpinner.setSelected(geo.State);
    }

    /**
     * index is a position in the full entry list, not the State/County positions toGeoIndices
     * makes. Null or non-numeric text, an out-of-range number or an entry without ":" leaves both
     * fields "". With [A:X, B:X, C:Y], "2" gives State "Y" and County "C".
     */
    public static oGeo parseGeoIndex(String index)
    {
        ArrayList<String> entries = loadGeoEntries();
        oGeo geo = new oGeo("","");
        try
        {
            int parIndex = Integer.parseInt(index);
            if (parIndex >=0 && parIndex < entries.size())
            {
                String entry = entries.get(parIndex);
                String[] parts = entry.split(":");
                geo.State = parts[1];
                geo.County = parts[0];
            }
        } catch (Exception e){}
        return geo;
    }

    /**
     * Built once from the resource; later calls return the same list object.
     */
    public static ArrayList<String> getAgeOptions()
    {
        if (ageOptions == null)
        {
            String[] optAge = exApplication.appContext.getResources().getStringArray(R.array.option_age);
            ageOptions = new ArrayList<String>();

            for (int i=0; i<optAge.length; i++)
            {
                ageOptions.add(optAge[i]);
            }
        }
        return ageOptions;
    }

    /**
     * With [A:X, B:X, C:Y], "0" gives "A, X". An index that yields no county gives "" rather than
     * a lone state name.
     */
    public static String formatGeo(String geoIndex)
    {
        String result = "";
        oGeo geo = parseGeoIndex(geoIndex);
        result = geo.County;
        if (!TextUtils.isEmpty(result))
        {
            result += ", " + geo.State;
        }
        return result;
    }

    /**
     * Same lazy load-once pattern as getAgeOptions, from the gender array.
     */
    public static ArrayList<String> getGenderOptions()
    {
        if (genderOptions == null)
        {
            String[] optGender = exApplication.appContext.getResources().getStringArray(R.array.option_gender);
            genderOptions = new ArrayList<String>();
            for (int i=0; i<optGender.length; i++)
            {
                genderOptions.add(optGender[i]);
            }
        }
        return genderOptions;
    }


    // "sound1".."sound9" map to their raw sound; any other value ("no sound") maps to 0
    public static int getSoundResource(String value)
    {
        int t_result = 0;
        // A null value throws NullPointerException, because a switch on a null String does.
        switch (value)
        {
            case "sound1": t_result = R.raw.sound1; break;
            case "sound2": t_result = R.raw.sound2; break;
            case "sound3": t_result = R.raw.sound3; break;
            case "sound4": t_result = R.raw.sound4; break;
            case "sound5": t_result = R.raw.sound5; break;
            case "sound6": t_result = R.raw.sound6; break;
            case "sound7": t_result = R.raw.sound7; break;
            case "sound8": t_result = R.raw.sound8; break;
            case "sound9": t_result = R.raw.sound9; break;
            default: t_result = 0; break;
        }
        return t_result;
    }

    private static ArrayList<String> genderOptions;
    /**
     * The sexuality, smoke, drink, drug and status getters each fill their cache from their own
     * array on first call and then reuse it.
     */
    public static ArrayList<String> getSexualityOptions()
    {
        if (sexualityOptions == null)
        {
            String[] optSexuality = exApplication.appContext.getResources().getStringArray(R.array.option_sexuality);
            sexualityOptions = new ArrayList<String>();
            for (int i=0; i<optSexuality.length; i++)
            {
                sexualityOptions.add(optSexuality[i]);
            }
        }
        return sexualityOptions;
    }

    private static ArrayList<String> sexualityOptions;
    public static ArrayList<String> getSmokeOptions()
    {
        if (smokeOptions == null)
        {
            String[] optSmoke = exApplication.appContext.getResources().getStringArray(R.array.option_smoke);
            smokeOptions = new ArrayList<String>();
            for (int i=0; i<optSmoke.length; i++)
            {
                smokeOptions.add(optSmoke[i]);
            }
        }
        return smokeOptions;
    }

    private static ArrayList<String> smokeOptions;
    public static ArrayList<String> getDrinkOptions()
    {
        if (drinkOptions == null)
        {
            String[] optDrink = exApplication.appContext.getResources().getStringArray(R.array.option_drink);
            drinkOptions = new ArrayList<String>();
            for (int i=0; i<optDrink.length; i++)
            {
                drinkOptions.add(optDrink[i]);
            }
        }
        return drinkOptions;
    }

    private static ArrayList<String> drinkOptions;
    public static ArrayList<String> getDrugOptions()
    {
        if (drugOptions == null)
        {
            String[] optDrug = exApplication.appContext.getResources().getStringArray(R.array.option_drug);
            drugOptions = new ArrayList<String>();
            for (int i=0; i<optDrug.length; i++)
            {
                drugOptions.add(optDrug[i]);
            }
        }
        return drugOptions;
    }

    private static ArrayList<String> drugOptions;
    public static ArrayList<String> getStatusOptions()
    {
        if (statusOptions == null)
        {
            String[] optStatus = exApplication.appContext.getResources().getStringArray(R.array.option_status);
            statusOptions = new ArrayList<String>();
            for (int i=0; i<optStatus.length; i++)
            {
                statusOptions.add(optStatus[i]);
            }
        }
        return statusOptions;
    }

    private static ArrayList<String> statusOptions;
    /**
     * These values line up with getSoundResource: the first nine map to a raw sound, and "no
     * sound" falls to its default of 0.
     */
    public static ArrayList<String> getSoundOptions()
    {
        if (soundOptions == null)
        {
            soundOptions = new ArrayList<String>();
            soundOptions.add("sound1");
            soundOptions.add("sound2");
            soundOptions.add("sound3");
            soundOptions.add("sound4");
            soundOptions.add("sound5");
            soundOptions.add("sound6");
            soundOptions.add("sound7");
            soundOptions.add("sound8");
            soundOptions.add("sound9");
            soundOptions.add("no sound");
        }
        return soundOptions;
    }

    private static ArrayList<String> soundOptions;
    /**
     * Fills the cache once from R.array.us_states_counties in resource order. That order fixes
     * every stored geo index, so reordering the resource changes what saved indices mean.
     */
    private static ArrayList<String> loadGeoEntries()
    {
        if (geoEntries == null)
        {
            geoEntries = new ArrayList<>();
            String[] entries = exApplication.appContext.getResources().getStringArray(R.array.us_states_counties);
            for (String entry : entries)
            {
                geoEntries.add(entry);
            }
        }
        return geoEntries;
    }
}
