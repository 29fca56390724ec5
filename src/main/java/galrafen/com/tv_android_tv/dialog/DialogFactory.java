/*
 * Builds full-screen dialogs from an inflated layout that has a title, up to two text buttons and,
 * in the basic layout, an icon. FullViewDialog inflates dialog_basic and fills it through
 * initBasicElement. UpgradeDialog repeats the same setup inline on dialog_upgrade, without an
 * icon. A null or empty title or button label hides that view. Each shown button switches between
 * a green and a translucent black rounded background as focus moves on and off it.
 */
package galrafen.com.tv_android_tv.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import galrafen.com.tv_android_tv.R;
import galrafen.com.tv_android_tv.utils.TvUtils;

public class DialogFactory<T> {
    private static View getBasicDialogView(Context context, String title, int resId, String leftText, String rightText) {
        // The layout is inflated with a null parent, so the root's XML layout_* values have no
        // parent to apply to; FullViewDialog then forces the window size itself.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_basic, null);
        dialogView = initBasicElement(dialogView, title, resId, leftText, rightText, context);
        return dialogView;
    }

    /**
     * Fills the basic layout in place and returns the same view. The context is final because the
     * focus listeners capture it to load their backgrounds.
     */
    private static View initBasicElement(View dialogView, String title, int resId, String leftText, String rightText, final Context context) {
        TextView titleTv = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        final TextView positiveTv = (TextView) dialogView.findViewById(R.id.dialog_positive_tv);
        final TextView negativeTv = (TextView) dialogView.findViewById(R.id.dialog_negative_tv);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.dialog_iv);

        // Null and empty titles are handled the same way: the title view is set to GONE, so it
        // takes no space instead of showing as a blank line.
        if (title != null && !title.equals("")) {
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        TvUtils.setPicassoImage(resId, dialogIcon, -1, null);

        // The left label belongs to the positive button. When it is missing, that button is
        // removed and the negative button is re-anchored to the parent's right edge.
        if (leftText != null && !leftText.equals("")) {
            positiveTv.setText(leftText);
            // The background is green only while focused and translucent black after focus leaves;
            // until the first focus change, the XML background is shown.
            positiveTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        positiveTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_green));
                    } else {
                        positiveTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_black_alpha30));
                    }
                }
            });
        } else {
            positiveTv.setVisibility(View.GONE);
            //调整右边按钮对其右边距屏幕缩进的长度
            ((RelativeLayout.LayoutParams)negativeTv.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        if (rightText != null && !rightText.equals("")) {
            negativeTv.setText(rightText);
            negativeTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        negativeTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_green));
                    } else {
                        negativeTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_black_alpha30));
                    }
                }
            });
            // In the basic dialog the right-hand button starts with focus; if it has no label it
            // is GONE, and this method makes no focus request.
            negativeTv.requestFocus();
        } else {
            negativeTv.setVisibility(View.GONE);
        }
        return dialogView;
    }

    /**
     * Example: FullViewDialog(ctx, "", icon, null, "OK") hides the title and the left button,
     * right-aligns the OK button and gives it focus, and shows the icon.
     */
    public static Dialog FullViewDialog(Context context, String title, int resId, String leftText, String rightText) {
        View view = getBasicDialogView(context, title, resId, leftText, rightText);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(view);
        // This runs after setContentView, and the MATCH_PARENT window layout makes the dialog
        // cover the screen whatever size the layout root asked for.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Applies the same label rules as initBasicElement to dialog_upgrade, but with no icon. Here
     * the positive (left) button is the one that asks for focus.
     */
    public static Dialog UpgradeDialog(Context context, String title, String leftText, String rightText) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null);
        TextView titleTv = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        final TextView positiveTv = (TextView) dialogView.findViewById(R.id.dialog_positive_tv);
        final TextView negativeTv = (TextView) dialogView.findViewById(R.id.dialog_negative_tv);

        if (title != null && !title.equals("")) {
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (leftText != null && !leftText.equals("")) {
            positiveTv.setText(leftText);
            positiveTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        positiveTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_green));
                    } else {
                        positiveTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_black_alpha30));
                    }
                }
            });
            // Initial focus goes to the left button here. If the left label is empty, neither
            // button asks for focus in this method.
            positiveTv.requestFocus();
        } else {
            positiveTv.setVisibility(View.GONE);
            //调整右边按钮对其右边距屏幕缩进的长度
            ((RelativeLayout.LayoutParams)negativeTv.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        if (rightText != null && !rightText.equals("")) {
            negativeTv.setText(rightText);
            negativeTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        negativeTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_green));
                    } else {
                        negativeTv.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_rounded_rect_black_alpha30));
                    }
                }
            });
        } else {
            negativeTv.setVisibility(View.GONE);
        }

        Dialog dialog = new Dialog(context);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
