/*
 * Keeps a single-line text view scrolling as a marquee all the time, since TextView runs a marquee
 * only while the view is selected or focused. Each constructor calls init to set marquee
 * ellipsizing, endless repetition and one line. The overrides below ignore the values passed in:
 * focus and selection always become true and any ellipsize mode becomes marquee, so the view acts
 * focused and selected whatever its real state.
 */
package galrafen.com.tv_android_tv.classes;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that scrolls from right to left.
 */
public class AutoScrollTextView extends AppCompatTextView {

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScrollTextView(Context context) {
        super(context);
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(true);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(true);
    }

    private void init() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 makes the marquee repeat without end.
        setMarqueeRepeatLimit(-1);
        setSingleLine();
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        super.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(true, direction, previouslyFocusedRect);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
