package galrafen.com.tv_android_tv;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * Creates the episode cards of the playlist grid; PlayerActivity binds them.
 */
public abstract class EpisodePresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_card, parent, false));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
