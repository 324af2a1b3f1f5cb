/*
 * Describes one tab: its name, layout id and three drawable resource ids for the default, changed
 * and newly states.
 */
package com.peldatro.americanbbw.objects;

import android.graphics.drawable.Drawable;

public class oTab {

    public String Tab_Name;
    public int Default_DrawID;
    public int Changed_DrawID;
    public int Newly_DrawID;
    public Drawable Default_Drawable;
    public Drawable Changed_Drawable;
    public Drawable Newly_Drawable;
    public int LayoutID;

    /**
     * Only the ids are set here; the three Drawable fields stay null until assigned.
     */
    public oTab(String tab_name, int default_draw, int changed_draw, int newly_draw, int layout_id) {
        Tab_Name = tab_name;
        Default_DrawID = default_draw;
        Changed_DrawID = changed_draw;
        Newly_DrawID = newly_draw;
        LayoutID = layout_id;
    }
}
