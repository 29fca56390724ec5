/*
 * Builds the home browse screen in three steps. onCreate sets up an empty row adapter and a
 * card-click listener, then asks TvOkHttpClient for the home vector. The client answers through
 * loadContent, which adds one empty row per vector item and requests that row's channels. Each
 * row's channels then arrive through loadRows, keyed by the row's index. A clicked card starts
 * PlayerActivity with its Channel as an extra. The two static handlers live for the whole process,
 * independent of any fragment instance.
 */
package galrafen.com.tv_android_tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import galrafen.com.tv_android_tv.classes.AutoImageCardView;
import galrafen.com.tv_android_tv.classes.Channel;
import galrafen.com.tv_android_tv.classes.TvOkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: one row per item of the home vector, each filled with its channel cards.
 */
public class MainFragment extends BrowseFragment {
    /**
     * Sent twice: once as the vector asked for in onCreate, and again as the parent vector of
     * every row request.
     */
    public static final String HOME_VECTOR_ID = "androidtv_home_tw";
    /**
     * Every row asks for at most this many channels, starting at skip 0.
     */
    public static final int ROW_LIMIT = 20;

    /**
     * Created statically, because TvOkHttpCallback reads them even when no MainFragment exists.
     */
    public static final Handler sForegroundHandler = new Handler(Looper.getMainLooper());
    public static final Handler sBackgroundHandler;

    static {
        // The thread is started once, when the class is loaded, and is never quit, so its looper
        // stays valid for every later post to sBackgroundHandler.
        HandlerThread thread = new HandlerThread("MainFragmentBackground");
        thread.start();
        sBackgroundHandler = new Handler(thread.getLooper());
    }

    private ArrayObjectAdapter mRowsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        setHeadersState(HEADERS_DISABLED);
        // Must exist before the content request below, because loadContent and loadRows both write
        // into mRowsAdapter.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                // The cast holds because every row adapter is filled only by loadRows with Channel
                // objects; Channel is Serializable, so it can travel as an extra.
                intent.putExtra(PlayerActivity.Channel, (Channel) item);
                startActivity(intent);
            }
        });

        // Issued last, so that the adapter and the listener are in place before any answer is
        // handled.
        TvOkHttpClient.getContent(getActivity(), this, HOME_VECTOR_ID);
    }

    /**
     * One row per item (its mainTitle and vector id); each row asks for its channels.
     */
    public void loadContent(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // The row is added before its own request is sent, so row i already sits at index i of
            // mRowsAdapter when its answer reaches loadRows.
            mRowsAdapter.add(new ListRow(new HeaderItem(i, item.optString("mainTitle")), new ArrayObjectAdapter(new ChannelCardPresenter())));
            // The arguments are the row's vector id, the parent vector, a limit of 20, a skip of 0
            // and the row index i, which comes back as num in loadRows.
            TvOkHttpClient.getVector(getActivity(), this, item.optString("_id"), HOME_VECTOR_ID, ROW_LIMIT, 0, i);
        }
    }

    /**
     * Inserts at position 0 of row num, so a later answer goes ahead of the cards already there.
     * For example, a skip-1 limit-1 request on a 3-card row yields 4 cards with the new one first.
     */
    public void loadRows(ArrayList<Channel> channels, int num) {
        ((ArrayObjectAdapter) ((ListRow) mRowsAdapter.get(num)).getAdapter()).addAll(0, channels);
    }

    private static class ChannelCardPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            AutoImageCardView cardView = new AutoImageCardView(parent.getContext());
            // Height is width times 9/16 in integer arithmetic, so a 16:9 card of width 320 px
            // gets a height of 180 px.
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.card_view_width),
                    parent.getResources().getDimensionPixelSize(R.dimen.card_view_width) * 9 / 16);
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Channel channel = (Channel) item;
            AutoImageCardView cardView = (AutoImageCardView) viewHolder.view;
            cardView.setTitleText(channel.getMainTitle());
            cardView.setContentText(channel.getSubTitle());
            // Picasso fetches the thumbnail asynchronously; the card shows its title and subtitle
            // before the image arrives.
            Picasso.get().load(channel.getThumbnail()).into(cardView.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
