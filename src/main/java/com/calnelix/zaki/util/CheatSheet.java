/*
 * Attaches a long-press handler that shows a string resource as a short toast positioned against
 * the pressed view. The toast is centred horizontally on the view and placed above it, or below it
 * when the view is too near the top of the screen.
 */
package com.calnelix.zaki.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/** Shows a toast with a hint text near a view when it is long-pressed. */
public class CheatSheet {
    /**
     * The text is looked up on each long press; returning showCheatSheet's result means the press
     * is consumed only when the text is not empty.
     */
    public static void setup(final View view, final int textResId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return showCheatSheet(v, v.getContext().getString(textResId));
            }
        });
    }

    private static boolean showCheatSheet(View view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        Context context = view.getContext();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int viewCenterX = screenPos[0] + viewWidth / 2;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The toast height is an estimate of 48dp, e.g. 96 px at density 2, so a view whose top is
        // at y below 96 gets its toast below it.
        int estimatedToastHeight = (int) ( 48 * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + viewHeight);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        cheatSheet.show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
