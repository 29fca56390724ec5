/*
 * Inflates item_program as the view of each guide entry and declares no onBindViewHolder, so each
 * concrete subclass supplies the binding. Unbinding releases nothing.
 */
package galrafen.com.tv_android_tv;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * Creates the items of the program guide; PlayerActivity binds them.
 */
public abstract class ProgramPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program, parent, false));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
