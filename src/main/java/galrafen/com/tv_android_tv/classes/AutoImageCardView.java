package galrafen.com.tv_android_tv.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.leanback.widget.ImageCardView;

import galrafen.com.tv_android_tv.R;

/**
 * An image card view whose content text is shown in a single line {@link AutoScrollTextView}.
 */
public class AutoImageCardView extends ImageCardView {
    private AutoScrollTextView autoScrollTextView;

    public AutoImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoImageCardView(Context context) {
        super(context);
    }

    /**
     * Sets the secondary text along with marquee
     *
     * @param text The desired text to display
     */
    @Override
    public void setContentText(CharSequence text) {
        // The ImageCardView layout can't be edited, so the scrolling text view is added
        // to the info field using the layout params of the original content text view.
        if (autoScrollTextView == null) {
            // Created on the first call only, so the info field gets one scrolling view; later
            // calls just update its text.
            autoScrollTextView = new AutoScrollTextView(getContext());
            autoScrollTextView.setText(text);
            // The card layout can't be changed, so the view is inserted at runtime into the
            // existing info field.
            RelativeLayout infoField = super.findViewById(R.id.info_field);
            View secondaryText = findViewById(R.id.content_text);
            ViewGroup.LayoutParams secondaryTextLayout = secondaryText.getLayoutParams();
            // Reusing the content text view's layout params places the scrolling view where that
            // text view sits.
            infoField.addView(autoScrollTextView, secondaryTextLayout);
        } else {
            autoScrollTextView.setText(text);
        }
    }
}
