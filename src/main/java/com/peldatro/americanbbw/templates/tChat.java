/*
 * Binds an oChatIndexed entry into a chat row. The row shows the capitalized sender name, the
 * message text and a placeholder avatar that loadIcon later swaps for the sender's profile icon
 * through ProfileIcons. bind must run first, because loadIcon and isIconLoaded use the icon view
 * it looks up and getIndex reads the chat it stores. The username label also supplies the name
 * that loadIcon and getUsername read back.
 */
package com.peldatro.americanbbw.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.interfaces.UserSession;
import com.peldatro.americanbbw.objects.oChatIndexed;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.DrawableCache;
import com.peldatro.americanbbw.util.Navigator;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.widgets.exCircleImage;

import java.util.Objects;

public class tChat extends LinearLayout implements UserSession {
    private oChatIndexed chat;
    private exCircleImage icon;

    public tChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadIcon() {
        // The name is taken from the label bind filled and lowercased before the icon lookup,
        // rather than from the stored chat object.
        TextView userName = (TextView)findViewById(R.id.username);
        ProfileIcons.setProfileIcon(icon, userName.getText().toString().toLowerCase());
    }

    public void bind(oChatIndexed chat) {
        this.chat = chat;

        TextView userName = (TextView)findViewById(R.id.username);
        userName.setText(CommonUtils.capitalize(this.chat.getUser()));

        TextView content = (TextView)findViewById(R.id.content);
        content.setText(this.chat.getMsg());

        icon = (exCircleImage)findViewById(R.id.icon);
        icon.setImageDrawable(DrawableCache.getDrawable2(R.drawable.ic_placeholder_user));

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the sender's profile only when the sender differs from
                // exApplication.userToken. When the two are equal, the tap does nothing.
                if (!exApplication.userToken.equals(tChat.this.chat.getUser()))
                    Navigator.openProfile(tChat.this.chat.getUser());
            }
        });
    }

    @Override
    public boolean isIconLoaded() {
        // Counts as loaded only when the avatar holds a non-null drawable that is not equal to the
        // placeholder bind set.
        return (icon.getDrawable() != null && !Objects.equals(icon.getDrawable(), DrawableCache.getDrawable2(R.drawable.ic_placeholder_user)));
    }

    public String getIndex() {
        return chat.getIndex();
    }

    @Override
    public String getUsername() {
        TextView tv_username = findViewById(R.id.username);
        return tv_username.getText().toString().toLowerCase();
    }
}
