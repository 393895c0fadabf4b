/*
 * Renders an initials avatar by reusing or creating a TextView tagged "avatar" inside the given
 * layout, then giving it a fresh oval background and the initials of the name. All four public
 * entry points end in draw: the contact variants choose the presence colour or the default avatar
 * colour, and the name variants always use the default. Because the tagged view is found again,
 * repeated calls on the same layout repaint one view instead of stacking new ones.
 */
package org.linphone.contacts.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drabenia.eqall.R;
import com.drabenia.eqall.contact.PersonalContact;
import com.drabenia.eqall.util2.CommonHelper;

import java.util.Locale;

import org.linphone.core.ChatRoomSecurityLevel;

/**
 * Draws a plain avatar into a layout: the initials of a name in a solid circle. A contact shown
 * with its presence gets the presence colour; a chat room's security level rings the circle.
 */
public class ContactAvatar {
    /**
     * Marks the avatar view so a later call on the same layout finds and reuses it.
     */
    private static final String AVATAR_TAG = "avatar";

    private ContactAvatar() {
    }

    public static void displayContactAvatar(PersonalContact contact, RelativeLayout layout, boolean showPresence) {
        displayContactAvatar(contact, null, layout, showPresence);
    }

    public static void displayContactAvatar(PersonalContact contact, ChatRoomSecurityLevel securityLevel, RelativeLayout layout, boolean showPresence) {
        Context context = layout.getContext();
        int color = showPresence
                ? CommonHelper.presenceColor(contact.getContactType(), context).getDefaultColor()
                : ContextCompat.getColor(context, R.color.avatar_color);
        draw(contact.getDisplayName(), color, securityLevel, layout);
    }

    public static void displayNameAvatar(String name, RelativeLayout layout) {
        displayNameAvatar(name, null, layout);
    }

    public static void displayNameAvatar(String name, ChatRoomSecurityLevel securityLevel, RelativeLayout layout) {
        draw(name, ContextCompat.getColor(layout.getContext(), R.color.avatar_color), securityLevel, layout);
    }

    private static void draw(String name, int color, ChatRoomSecurityLevel securityLevel, RelativeLayout layout) {
        Context context = layout.getContext();
        // A fresh layout has no tagged child yet, so the first call builds a white, bold, centred
        // view that fills the layout.
        TextView avatar = layout.findViewWithTag(AVATAR_TAG);
        if (avatar == null) {
            avatar = new TextView(context);
            avatar.setTag(AVATAR_TAG);
            avatar.setGravity(Gravity.CENTER);
            avatar.setTextColor(Color.WHITE);
            avatar.setTypeface(null, Typeface.BOLD);
            layout.addView(avatar, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // A new background is built on every call, so a ring from an earlier security level never
        // lingers.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        // Safe or Encrypted rooms get a green ring and Unsafe a red one; a null or any other level
        // draws no ring.
        if (securityLevel == ChatRoomSecurityLevel.Safe || securityLevel == ChatRoomSecurityLevel.Encrypted) {
            shape.setStroke(ringWidth(context), ContextCompat.getColor(context, R.color.green_color));
        } else if (securityLevel == ChatRoomSecurityLevel.Unsafe) {
            shape.setStroke(ringWidth(context), ContextCompat.getColor(context, R.color.drabenia_red));
        }
        avatar.setBackground(shape);
        avatar.setText(initials(name));
    }

    private static int ringWidth(Context context) {
        // A two-density-pixel ring converted to pixels, e.g. density 3 gives 6 px.
        return Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The first letters of the first two words, upper-cased: "ann lee smith" gives "AL".
     */
    private static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Trimming keeps a leading space from producing an empty first word; an all-blank name
            // still splits into one empty word, which is skipped, so both null and blank names
            // give an empty string.
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(word.charAt(0));
                }
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }
}
