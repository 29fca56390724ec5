/*
 * Shows one channel, fetched from the server by id, and lets the user play its content with a TV
 * remote. onCreate reads the Channel extra and the locally stored episode positions, recent
 * channels and favorites. getChannel then loads the channel JSON, and start() picks one of three
 * modes: a YouTube live playlist, a live-stream channel, or an episode grid. mCurState is the
 * shared switch that decides which layout initUi fills, which player loadplayer adds to
 * mPlayerContainer, how dispatchKeyEvent maps keys, and what onBackPressed tears down. The public
 * playerPlay, playerPause, postPlayerPlay and playNextEpisode methods drive the one-minute
 * heartbeat and the paused overlay.
 */
package galrafen.com.tv_android_tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import galrafen.com.tv_android_tv.classes.Channel;
import galrafen.com.tv_android_tv.classes.Program;
import galrafen.com.tv_android_tv.classes.TvOkHttpCallback;
import galrafen.com.tv_android_tv.classes.TvOkHttpClient;
import galrafen.com.tv_android_tv.player.LiveStreamPlayer;
import galrafen.com.tv_android_tv.player.YahooPlayerView;
import galrafen.com.tv_android_tv.player.YouTubePlayerView;
import galrafen.com.tv_android_tv.utils.AnalyticUtils;
import galrafen.com.tv_android_tv.utils.LocalDataUtils;
import galrafen.com.tv_android_tv.utils.TvSharedPreferences;
import galrafen.com.tv_android_tv.utils.TvUtils;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
	/**
	 * Intent extra key under which the caller passes the Serializable Channel. Inside this class,
	 * Channel used as an expression means this constant and not the Channel type, because Java
	 * prefers the variable.
	 */
	public static final String Channel = "Channel";

	private Context mContext;
	private Episode mEpisode;
	private Channel mChannel;

	/**
	 * Saved playback position per episode ref for this channel. It is read in onCreate and written
	 * back when a YouTube episode is closed. loadplayer resumes from it, and the grid cards draw
	 * their progress bar from it.
	 */
	private HashMap<String, Float> mEpisodeTimeMap;
	private ArrayList<Program> mProgramList;
	/**
	 * Favorite channels, compared by equals. The favorite button toggles the current channel, and
	 * the whole list is written back after each toggle.
	 */
	private ArrayList<Channel> mFavoriteList;
	/**
	 * Recently played channels, with the most recent at the end; updateRecordList moves the
	 * current channel there.
	 */
	private ArrayList<Channel> mRecordList;
	/**
	 * Episodes of a PLAY_LIST channel in grid order, reversed when playingOrder is "0".
	 * getPosition and playNextEpisode index into it. It stays null in the live modes.
	 */
	private ArrayList<Episode> mEpisodeList;

	TextView mDescription;
	TextView mTitle;
	TextView mMainTitle;
	RelativeLayout mLoadingView;
	RelativeLayout mPlayerContainer;
	RelativeLayout mPlayerPlayView;
	RelativeLayout mFavoriteButton;
	RelativeLayout mPlayButton;
	HorizontalGridView mPlayListView;
	VerticalGridView mProgramListView;
	ImageView mThumbnail;
	public static final String SHARED_ELEMENT_NAME = "hero";
	private Drawable mYouTubeIcon;

	/**
	 * State codes kept in mCurState. The *_PLAYLIST states show the channel info page with no
	 * player, and the *_PLAYER states have a player in mPlayerContainer. PLAY_LIST is the episode
	 * grid. UNDEFINED is the state before the channel loads and after a live player is closed.
	 * YOUTUBE_PLAYER is 0, so it stays distinct from UNDEFINED (-1).
	 */
	private static int UNDEFINED = -1;
	private static int LIVE_STREAM_PLAYER = 1;
	private static int YAHOO_PLAYER = 2;
	private static int YOUTUBE_LIVE_PLAYER = 3;
	private static int PLAY_LIST = 4;
	private static int YOUTUBE_LIVE_PLAYLIST = 5;
	private static int LIVE_STREAM_PLAYLIST = 6;
	private static int YOUTUBE_PLAYER = 0;
	/**
	 * Starts as UNDEFINED, so dispatchKeyEvent matches no branch and passes every key to default
	 * handling until start() runs.
	 */
	private int mCurState = UNDEFINED;

	YahooPlayerView mYahooPlayerView;
	YouTubePlayerView mYouTubePlayerView;
	LiveStreamPlayer mLiveStreamPlayer;

	/**
	 * The channel's "items" array. In both live modes its first element becomes mEpisode, and in
	 * PLAY_LIST it becomes mEpisodeList.
	 */
	JSONArray mItemList = null;
	JSONObject mChannelJson;

	/**
	 * Minutes counted by the heartbeat runnable. startSendEpisodeHeartbeat resets it when a
	 * channel loads, but pausing does not, so the count carries on across pause and resume.
	 */
	private int mCurrentEpisodeHeartbeatMinute = 0;
	private Handler sendEpisodeHeartbeatHandler = new Handler();
	private Handler playHandler = new Handler();

	/**
	 * Each run logs the next minute and reposts itself 60 s later. Once sendEpisodeHeartbeat posts
	 * it, it fires once a minute until stopSendChannelHeartbeat clears the handler. For example,
	 * after three runs and a pause, the first run after resuming logs minute 4.
	 */
	private Runnable sendEpisodeHeartbeatRunnable = new Runnable() {
		@Override
		public void run() {
			mCurrentEpisodeHeartbeatMinute++;
			AnalyticUtils.logEpisodeHeartbeat(mContext, mChannel, mEpisode, mCurrentEpisodeHeartbeatMinute);
			sendEpisodeHeartbeatHandler.postDelayed(this, 60000);
		}
	};

	/**
	 * Posted by postPlayerPlay with a delay, so it can be cancelled through playHandler before
	 * playerPlay runs.
	 */
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			playerPlay();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		mDescription = findViewById(R.id.play_video_description);
		mPlayListView = findViewById(R.id.playlist_horizontal_gridview);
		mProgramListView = findViewById(R.id.programlist_vertical_gridview);
		mLoadingView = findViewById(R.id.play_video_load_view);
		mMainTitle = findViewById(R.id.play_video_mainTitle);
		mPlayerPlayView = findViewById(R.id.play_video_play_view);
		mFavoriteButton = findViewById(R.id.favorite_button_rl);

		// Must be present: its channel id is used immediately to read local data and to fetch the
		// channel.
		mChannel = (Channel) getIntent().getSerializableExtra(Channel);
		mContext = this;

		mEpisodeTimeMap = LocalDataUtils.readHashMap(this, mChannel.getChannelId());
		mRecordList = LocalDataUtils.readRecordChannelList(this);
		mFavoriteList = LocalDataUtils.readFavoriteChannelList(this);

		// The network callback calls start() later. The loading view stays up until initUi (live
		// modes) or initPlayList hides it.
		getChannel();
		showLoadingView();
	}

	// Handles remote control keys according to the current player state
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so each press acts once. A held key sends repeated
		// ACTION_DOWN events with a growing repeat count, which the seek branches use.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}

		final int keyCode = event.getKeyCode();

		Log.v("playeractivity", "clicked");
		// YouTube live: center and play/pause toggle playback, and the explicit play and pause
		// keys act directly. All of these are consumed, and other keys go to default handling.
		if (mCurState == YOUTUBE_LIVE_PLAYER) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mYouTubePlayerView.getState() != YouTubePlayerView.STATE_PLAYING) {
					mYouTubePlayerView.play();
				} else {
					mYouTubePlayerView.pause();
				}
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				mYouTubePlayerView.play();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				mYouTubePlayerView.pause();
				return true;
			}
		} else if (mCurState == LIVE_STREAM_PLAYER) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mLiveStreamPlayer.getmPlayerState() != LiveStreamPlayer.STATE_PLAYING) {
					mLiveStreamPlayer.play();
				} else {
					mLiveStreamPlayer.pause();
				}
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				mLiveStreamPlayer.play();
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				mLiveStreamPlayer.pause();
			}
		} else if (mCurState == YOUTUBE_PLAYER) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mYouTubePlayerView.getState() != YouTubePlayerView.STATE_PLAYING) {
					mYouTubePlayerView.play();
				} else {
					mYouTubePlayerView.pause();
				}
				return true;
			}

			// The repeat count is 0 on the first press and grows while the key is held; it is
			// passed on to the player's forward and backward calls.
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { // Forward
				mYouTubePlayerView.forward(event.getRepeatCount());
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { // Rewind
				mYouTubePlayerView.backward(event.getRepeatCount());
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				mYouTubePlayerView.play();
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				mYouTubePlayerView.pause();
				return true;
			}
		} else if (mCurState == YAHOO_PLAYER) {
			// The center key is turned into an emulated click on mPlayerContainer at
			// TvUtils.leftbot. The event is not consumed and still reaches default handling.
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				TvUtils.emulateClick(mPlayerContainer, TvUtils.leftbot);
			}
		} else if (mCurState == YOUTUBE_LIVE_PLAYLIST || mCurState == LIVE_STREAM_PLAYLIST) {
			// On the info page the program list is not focusable, so up and down scroll it by 20
			// px directly while focus stays on the buttons. The event still goes on to super.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mProgramListView != null) {
				mProgramListView.scrollBy(0, -20);

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mProgramListView != null) {
				mProgramListView.scrollBy(0, 20);
			}
		}

		return super.dispatchKeyEvent(event);
	}

	private void getChannel() {
		// The object under "getChannel" is passed through preprocessMediaItem and stored before
		// start() reads it. If the body is not valid JSON, the stack trace is printed and start()
		// is not called, so the loading view stays up.
		TvOkHttpClient.getChannel(this, mChannel.getChannelId(), new TvOkHttpCallback(this) {
			@Override
			public void success(Request request, Response response, String responseBody) {
				try {

					JSONObject responseJson = new JSONObject(responseBody);

					JSONObject channelJson = responseJson.optJSONObject("getChannel");

					channelJson = TvUtils.preprocessMediaItem(channelJson);

					mChannelJson = channelJson;

					start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Resets the heartbeat count, then chooses the mode. live == 1 with type "playlist" gives a
	 * YouTube live page, type "channel" gives a live-stream page, and anything else gives the
	 * episode grid. For example, {"live":0,"type":"playlist"} becomes PLAY_LIST.
	 */
	private void start() {
		startSendEpisodeHeartbeat();

		try {
			mItemList = mChannelJson.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if (mChannelJson.optInt("live") == 1 && mChannelJson.optString("type").equals("playlist")) {
            mCurState = YOUTUBE_LIVE_PLAYLIST;
            try {
                JSONObject epJson = mItemList.getJSONObject(0);
                mEpisode = TvUtils.JSONObjectToEpisode(this, epJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            initUi();
            initProgramList();

            // mCurState must be switched to the player state before loadplayer, because loadplayer
            // picks the player to create from it.
            if (getIntent().getBooleanExtra("shouldPlay", false)) {
                mCurState = YOUTUBE_LIVE_PLAYER;
                loadplayer();
            }
        } else if (mChannelJson.optString("type").equals("channel")) {
            mCurState = LIVE_STREAM_PLAYLIST;
            try {
                JSONObject epJson = mItemList.getJSONObject(0);
                mEpisode = TvUtils.JSONObjectToEpisode(this, epJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            initUi();
            initProgramList();
            if (getIntent().getBooleanExtra("shouldPlay", false)) {
                mCurState = LIVE_STREAM_PLAYER;
                loadplayer();
            }
        } else {
            // The state is set before initUi, because initUi and favoriteButtonSetUI choose their
            // views by state.
            mCurState = PLAY_LIST;
            initUi();
            initPlayList();
            refreshGridView();
        }
    }

	/**
	 * Both layouts live in the same content view. Each mode binds mFavoriteButton, mThumbnail,
	 * mTitle and mPlayerContainer from its own section and hides the other section, so a player
	 * added later lands in that mode's container. The HQ thumbnail is used when it is non-empty.
	 */
	private void initUi() {
		if (mCurState == PLAY_LIST) {
			mFavoriteButton = findViewById(R.id.favorite_button_rl);
			mThumbnail = findViewById(R.id.play_video_thunmbnail);
			mTitle = findViewById(R.id.play_video_title);
			mPlayerContainer = findViewById(R.id.player_page_rl);
			findViewById(R.id.livestream_description_rl).setVisibility(View.GONE);

			if (!mChannel.getThumbnailHQ().equals("")) {
				Picasso.get().load(mChannel.getThumbnailHQ()).into(mThumbnail);
			} else {
				Picasso.get().load(mChannel.getThumbnail()).into(mThumbnail);
			}

			mTitle.setText(mChannel.getMainTitle());
			mDescription.setText(mChannel.getDescription());

			initFavoriteButton();
		} else if (mCurState == YOUTUBE_LIVE_PLAYLIST || mCurState == LIVE_STREAM_PLAYLIST) {
			// The live info page needs nothing more before the user presses play, so the loading
			// view is hidden here.
			hideLoadingView();
			mPlayButton = findViewById(R.id.play_livestream_button_rl);
			mFavoriteButton = findViewById(R.id.favorite_livestream_button_rl);
			mThumbnail = findViewById(R.id.livesteam_thunmbnail);
			mTitle = findViewById(R.id.livestream_title);
			mPlayerContainer = findViewById(R.id.livestream_description_rl);
			findViewById(R.id.player_page_rl).setVisibility(View.GONE);

			if (!mChannel.getThumbnailHQ().equals("")) {
				Picasso.get().load(mChannel.getThumbnailHQ()).into(mThumbnail);
			} else {
				Picasso.get().load(mChannel.getThumbnail()).into(mThumbnail);
			}

			mTitle.setText(mChannel.getMainTitle());
			initPlayAndFavoriteButton();
		}
	}

	private void initPlayAndFavoriteButton() {
		initFavoriteButton();

		mPlayButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPlayButton.animate().scaleX(1.20f).scaleY(1.20f);
					mPlayButton.setBackgroundResource(R.drawable.bg_capsule_selected);

				} else {
					mPlayButton.animate().scaleX(1f).scaleY(1f);
					mPlayButton.setBackgroundResource(R.drawable.bg_capsule_unselected);

				}
			}
		});

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Turns the info state into its matching player state before loadplayer runs. In
				// any other state, loadplayer runs with the state as it is.
				if (mCurState == YOUTUBE_LIVE_PLAYLIST) {
					mCurState = YOUTUBE_LIVE_PLAYER;
				} else if (mCurState == LIVE_STREAM_PLAYLIST) {
					mCurState = LIVE_STREAM_PLAYER;
				}

				loadplayer();
			}
		});

		// Focus is requested on favorite first and then on play, so play ends up focused and its
		// listener, already installed, draws it selected.
		mFavoriteButton.requestFocus();
		mPlayButton.requestFocus();
	}

	private void initFavoriteButton() {
		mFavoriteButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mFavoriteButton.setBackgroundResource(R.drawable.bg_capsule_selected);
					mFavoriteButton.animate().scaleX(1.20f).scaleY(1.20f);
				} else {
					mFavoriteButton.setBackgroundResource(R.drawable.bg_capsule_unselected);
					mFavoriteButton.animate().scaleX(1f).scaleY(1f);
				}
			}
		});

		// Adds or removes the current channel, logs the change, refreshes the button and then
		// saves the whole list.
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFavoriteList.contains(mChannel)) {
					mFavoriteList.remove(mChannel);
					AnalyticUtils.logFavoriteRemove(mContext, mChannel);
					favoriteButtonSetUI();
				} else {
					mFavoriteList.add(mChannel);
					AnalyticUtils.logFavoriteAdd(mContext, mChannel);
					favoriteButtonSetUI();
				}
				updateFavoriteList();
			}
		});

		// Sets the button's first look from the saved favorites before any click.
		favoriteButtonSetUI();
	}

	/**
	 * Each layout has its own icon and text views, chosen here by state. A favorited channel gets
	 * the selected background; otherwise the background follows focus.
	 */
	private void favoriteButtonSetUI() {
		ImageView favorite_icon;
		TextView favorite_text;

		if (mCurState == YOUTUBE_LIVE_PLAYLIST || mCurState == LIVE_STREAM_PLAYLIST) {
			favorite_icon = findViewById(R.id.action_livestream_button_iv);
			favorite_text = findViewById(R.id.action_livestream_button_tv);
		} else {
			favorite_icon = findViewById(R.id.action_button_iv);
			favorite_text = findViewById(R.id.action_button_tv);
		}
		if (mFavoriteList.contains(mChannel)) {
			mFavoriteButton.setBackgroundResource(R.drawable.bg_capsule_selected);
			TvUtils.changeIconicsIcon(favorite_icon, GoogleMaterial.Icon.gmd_bookmark);
			favorite_text.setText(mContext.getString(R.string.favorited));
		} else {
			mFavoriteButton.setBackgroundResource(mFavoriteButton.hasFocus() ? R.drawable.bg_capsule_selected
					: R.drawable.bg_capsule_unselected);
			TvUtils.changeIconicsIcon(favorite_icon, GoogleMaterial.Icon.gmd_bookmark_border);
			favorite_text.setText(mContext.getString(R.string.favorite));
		}
	}

	/**
	 * Builds the schedule rows from the "programs" array and skips any entry that is not an
	 * object. Without that key, the list header is hidden.
	 */
	private void initProgramList() {
		if (mChannelJson.has("programs")) {
			JSONArray programJsonArray = mChannelJson.optJSONArray("programs");

			mProgramList = new ArrayList<>();
			for (int i = 0; i < programJsonArray.length(); i++) {
				JSONObject programJson = programJsonArray.optJSONObject(i);

				if (programJson != null) {
					Program program = new Program(programJson);
					mProgramList.add(program);
				}
			}
			ProgramPresenter presenter = new ProgramPresenter() {
				@Override
				public void onUnbindViewHolder(ViewHolder viewHolder) {
					super.onUnbindViewHolder(viewHolder);
				}

				@Override
				public void onBindViewHolder(ViewHolder viewHolder, Object item) {

					Program program = (Program) item;

					View cardView = viewHolder.view;

					((TextView) cardView.findViewById(R.id.infoitem_program_main_title_tv)).setText(program.getTitle());


					// Program start and end are in seconds and are multiplied by 1000 for Date.
					// For example, a start of 3600 becomes 3,600,000 ms and is shown as HH:mm in
					// the device time zone.
					Long currentPlayTime = System.currentTimeMillis();
					Long startTime = program.getStartTime() * 1000L;
					Long endTime = program.getEndTime() * 1000L;
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

					((TextView) cardView.findViewById(R.id.infoitem_program_time_tv)).setText(sdf.format(new Date(startTime)));

					// A program airing now, with both bounds inclusive, gets the highlight color
					// on its time and title.
					if (currentPlayTime >= startTime && currentPlayTime <= endTime) {
						((TextView) cardView.findViewById(R.id.infoitem_program_time_tv)).setTextColor(getResources().getColor(R.color.selected_background));
						((TextView) cardView.findViewById(R.id.infoitem_program_main_title_tv)).setTextColor(getResources().getColor(R.color.selected_background));
					}

				}
			};

			ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
			for (int i = 0; i < mProgramList.size(); i++) {
				adapter.add(mProgramList.get(i));
			}

			ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(adapter);
			mProgramListView.setAdapter(bridgeAdapter);
			// Not focusable, so the D-pad stays on the buttons; dispatchKeyEvent scrolls this list
			// instead.
			mProgramListView.setFocusable(false);
		} else {
			findViewById(R.id.programlist).setVisibility(View.GONE); // hide list header
		}
	}

	private void initPlayList() {
		// The negative spacing overlaps the cards. Unfocused cards are scaled to 0.9, which opens
		// visible gaps between them.
		mPlayListView.setHorizontalSpacing(-30);
		mYouTubeIcon = ContextCompat.getDrawable(this, R.drawable.ic_brand_youtube_white);

		Presenter presenter = new EpisodePresenter() {
			@Override
			public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
				super.onUnbindViewHolder(viewHolder);
			}

			@Override
			public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
				final Episode episode = (Episode) item;
				final View cardView = viewHolder.view;

				if (episode != null) {
					((TextView) cardView.findViewById(R.id.title_text)).setText(episode.getMainTitle()); // Main
																											// Title
					((TextView) cardView.findViewById(R.id.content_text))
							.setText(mContext.getString(R.string.videos) + episode.getSubscript()); // Sub
																										// Title
					((ImageView) cardView.findViewById(R.id.extra_badge))
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_brand_youtube_white)); // Extra
																												// Icon

					if (mEpisodeTimeMap.get(episode.getRef()) == null || episode.getSubscript() == null) {
						cardView.findViewById(R.id.episode_time_line).getLayoutParams().width = 0;
					} else {
						cardView.findViewById(R.id.episode_time_line).getLayoutParams().width = (int) (getResources()
								.getDimension(R.dimen.card_view_width) * mEpisodeTimeMap.get(episode.getRef())
								/ TvUtils.timeToFloat(episode.getSubscript()));
					}

					cardView.setScaleX(0.9f);
					cardView.setScaleY(0.9f);

					Glide.with(viewHolder.view.getContext()).load(episode.getThumbnail()).centerCrop()
							.into((ImageView) cardView.findViewById(R.id.main_image)); // Thumbnail
																						// Image
				}

				// The focused card is raised, brought to full scale and highlighted; the others go
				// back to 0.9 and the default color.
				cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							cardView.setElevation(100);
							cardView.animate().scaleX(1.0f);
							cardView.animate().scaleY(1.0f);
							cardView.findViewById(R.id.info_field)
									.setBackgroundColor(getResources().getColor(R.color.selected_background));
						} else {
							cardView.setElevation(0);
							cardView.animate().scaleX(0.9f);
							cardView.animate().scaleY(0.9f);
							cardView.findViewById(R.id.info_field)
									.setBackgroundColor(getResources().getColor(R.color.default_background));
						}
					}
				});

				cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Stores the ref and title for this channel, so a later visit scrolls to
						// this card and shouldPlay resumes it.
						mEpisode = episode;
						mCurState = YOUTUBE_PLAYER;
						TvSharedPreferences.putGridViewEpisodeRef(mContext, mChannel.getChannelId(),
								mEpisode.getRef());
						TvSharedPreferences.putEpisodeTitleFromChannel(mContext, mChannel.getChannelId(),
								mEpisode.getMainTitle());

						loadplayer();
					}
				});
			}
		};
		mPlayListView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
			@Override
			public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position,
													int subposition) {
				super.onChildViewHolderSelected(parent, child, position, subposition);
			}

			@Override
			public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child,
																int position, int subposition) {
				super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
			}
		});

		ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
		mEpisodeList = TvUtils.jsonArrayEpisodeToMovieList(this, mItemList);
		// When playingOrder is "0", the item order is reversed. getPosition, the remembered
		// position and playNextEpisode all follow the reversed order.
		if ("0".equals(mChannelJson.optString("playingOrder"))) {
			Collections.reverse(mEpisodeList);
		}
		for (int i = 0; i < mEpisodeList.size(); i++) {
			adapter.add(mEpisodeList.get(i));
		}

		ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(adapter);
		mPlayListView.setAdapter(bridgeAdapter);
		mPlayListView.requestFocus();
		// Scrolls to the remembered episode. getPosition falls back to 0 when the ref is not
		// found.
		if (TvSharedPreferences.getGridViewEpisodeRef(this, mChannel.getChannelId()) != "") {
			mPlayListView.scrollToPosition(
					getPosition(TvSharedPreferences.getGridViewEpisodeRef(this, mChannel.getChannelId())));
		}

		hideLoadingView();
		refreshGridView();
		// With shouldPlay, the episode last opened in this channel starts right away, or the first
		// one if none is stored or matched. An empty playlist plays nothing.
		if(getIntent().getBooleanExtra("shouldPlay",false) && !mEpisodeList.isEmpty()) {
			mEpisode = mEpisodeList.get(
					getPosition(
							TvSharedPreferences.getGridViewEpisodeRef(
									this,
									mChannel.getChannelId()
							)
					)
			);
			mCurState = YOUTUBE_PLAYER;
			TvSharedPreferences.putGridViewEpisodeRef(mContext, mChannel.getChannelId(),
					mEpisode.getRef());
			TvSharedPreferences.putEpisodeTitleFromChannel(mContext, mChannel.getChannelId(),
					mEpisode.getMainTitle());

			loadplayer();
		}
	}

	/**
	 * Finds the index of ref with a linear search. It returns 0 for a null or empty list and for
	 * no match, so callers cannot tell the first episode from a missing one. For example, with
	 * refs [a,b,c], "c" gives 2 and "x" gives 0.
	 */
	private int getPosition(String ref) {
		if (mEpisodeList == null || mEpisodeList.size() == 0) {
			return 0;
		}
		for (int i = 0; i < this.mEpisodeList.size(); ++i) {
			if (this.mEpisodeList.get(i).getRef().equals(ref)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Posted through runOnUiThread, so it can be called from any thread, such as a network
	 * callback.
	 */
	public void showLoadingView() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideLoadingView() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Creates the player for the current state and adds it to the player container
	 */
	private void loadplayer() {
		// Logs the play and moves this channel to the end of the recent list before the player is
		// built.
		showLoadingView();
		Log.v("playeractivity", "loadplayer");

		AnalyticUtils.logEpisodePlay(this, mChannel, mEpisode);
		updateRecordList();

		if (mCurState == YOUTUBE_PLAYER) {
			mYouTubePlayerView = new YouTubePlayerView(this);

			// Resumes from the saved position only if it is at least 0 and more than 5 below the
			// episode length. For example, with a length of 600, a saved 300 resumes at 300, while
			// a saved 598 starts from the beginning.
			if (mEpisodeTimeMap.get(mEpisode.getRef()) != null && mEpisodeTimeMap.get(mEpisode.getRef()) >= 0
					&& mEpisodeTimeMap.get(mEpisode.getRef()) < TvUtils.timeToFloat(mEpisode.getSubscript()) - 5) {
				mYouTubePlayerView.setmCurTime(mEpisodeTimeMap.get(mEpisode.getRef()));
			}

			mYouTubePlayerView.setYouTubeIdAndHtml(mEpisode.getRef());
			mPlayerContainer.addView(mYouTubePlayerView);
		} else if (mCurState == YOUTUBE_LIVE_PLAYER) {
			mYouTubePlayerView = new YouTubePlayerView(this);

			mYouTubePlayerView.setYouTubeIdAndHtml(mEpisode.getRef());
			mPlayerContainer.addView(mYouTubePlayerView);
		} else if (mCurState == YAHOO_PLAYER) {
			mYahooPlayerView = new YahooPlayerView(this);
			mPlayerContainer.addView(mYahooPlayerView);
		} else if (mCurState == LIVE_STREAM_PLAYER) {
			// Built with the current episode ref and added to the container that initUi bound for
			// the live layout.
			mLiveStreamPlayer = new LiveStreamPlayer(this);
			mLiveStreamPlayer.setLiveStreamref(mEpisode.getRef());
			mPlayerContainer.addView(mLiveStreamPlayer);
		}
	}

	private void showPlayerPlayView() {
		// With no episode there is no title to show, so the overlay stays hidden.
		if (mEpisode == null) {
			return;
		}
		mMainTitle.setText(String.format(getResources().getString(R.string.now_watching), mEpisode.getMainTitle()));
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlayerPlayView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hidePlayerPlayView() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlayerPlayView.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Closes the current player and plays the next episode of the playlist, if there is one
	 */
	public void playNextEpisode() {
		// In YOUTUBE_PLAYER, onBackPressed saves the position, destroys the player and returns to
		// PLAY_LIST without finishing the activity. The next episode is then loaded only if one
		// follows the current one. For example, with 5 episodes and the current one at index 4,
		// the screen stays on the grid.
		onBackPressed();

		if (mEpisodeList.size() > getPosition(mEpisode.getRef()) + 1) {
			mCurState = YOUTUBE_PLAYER;
			mEpisode = mEpisodeList.get(getPosition(mEpisode.getRef()) + 1);

			TvSharedPreferences.putGridViewEpisodeRef(mContext, mChannel.getChannelId(), mEpisode.getRef());
			TvSharedPreferences.putEpisodeTitleFromChannel(mContext, mChannel.getChannelId(), mEpisode.getMainTitle());

			loadplayer();
			mPlayListView.scrollToPosition(getPosition(mEpisode.getRef()));
		}
	}

	@Override
	public void onBackPressed() {
		stopSendChannelHeartbeat();
		refreshGridView();
		if (mCurState == YOUTUBE_PLAYER) {
			// The position is read and saved under this channel before destroyPlayer, which sets
			// mYouTubePlayerView to null.
			mEpisodeTimeMap.put(mEpisode.getRef(), mYouTubePlayerView.getmCurTime());
			LocalDataUtils.writeHashMap(this, mEpisodeTimeMap, mChannel.getChannelId());
			mPlayerContainer.removeView(mYouTubePlayerView);
			destroyPlayer();
			hideLoadingView();
			hidePlayerPlayView();
			mCurState = PLAY_LIST;
			return;
		} else if (mCurState == LIVE_STREAM_PLAYER) {
			mPlayerContainer.removeView(mLiveStreamPlayer);
			showLoadingView();
			hidePlayerPlayView();
			mCurState = UNDEFINED;
		} else if (mCurState == YOUTUBE_LIVE_PLAYER) {
			mPlayerContainer.removeView(mYouTubePlayerView);
			showLoadingView();
			hidePlayerPlayView();
			mCurState = UNDEFINED;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		destroyPlayer();
		stopSendChannelHeartbeat();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Stops the heartbeat and pauses whichever player exists, checking the live-stream player
		// first.
		stopSendChannelHeartbeat();
		if (mLiveStreamPlayer != null) {
			mLiveStreamPlayer.pause();
		} else if (mYouTubePlayerView != null) {
			mYouTubePlayerView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts the heartbeat with a fresh 60 s delay and resumes whichever player exists; with
		// no player, nothing runs.
		if (mLiveStreamPlayer != null) {
			sendEpisodeHeartbeat();
			mLiveStreamPlayer.play();
		} else if (mYouTubePlayerView != null) {
			sendEpisodeHeartbeat();
			mYouTubePlayerView.play();
		}
		super.onResume();
	}

	public void startSendEpisodeHeartbeat() {
		// Only resets the minute count; the timer itself starts in sendEpisodeHeartbeat.
		mCurrentEpisodeHeartbeatMinute = 0;
	}

	public void sendEpisodeHeartbeat() {
		// Clearing first keeps at most one heartbeat pending, so repeated calls restart the full
		// minute instead of stacking runs.
		sendEpisodeHeartbeatHandler.removeCallbacksAndMessages(null);
		sendEpisodeHeartbeatHandler.postDelayed(sendEpisodeHeartbeatRunnable, 60000);
	}

	public void stopSendChannelHeartbeat() {
		sendEpisodeHeartbeatHandler.removeCallbacksAndMessages(null);
	}

	public void postPlayerPlay() {
		// Clearing first means repeated calls restart the delay and playerPause can cancel it. The
		// delay is 2.5 s for YouTube live and 0.3 s for a YouTube episode; other states post
		// nothing.
		playHandler.removeCallbacksAndMessages(null);

		if (mCurState == YOUTUBE_LIVE_PLAYER) {
			playHandler.postDelayed(playRunnable, 2500);
		} else if (mCurState == YOUTUBE_PLAYER) {
			playHandler.postDelayed(playRunnable, 300);
		}
	}

	public void playerPlay() {
		// Cancels any pending delayed call, starts the minute heartbeat and hides the paused
		// overlay.
		playHandler.removeCallbacksAndMessages(null);

		sendEpisodeHeartbeat();
		hidePlayerPlayView();
	}

	public void playerPause() {
		// Cancels a pending delayed play so the paused overlay is not hidden right after it is
		// shown.
		playHandler.removeCallbacksAndMessages(null);

		stopSendChannelHeartbeat();
		showPlayerPlayView();
	}

	public void destroyPlayer() {
		// Only one player is destroyed per call, YouTube first, and the episode end is logged for
		// it.
		if (mYouTubePlayerView != null) {
			mYouTubePlayerView.destroy();
			mYouTubePlayerView = null;
			AnalyticUtils.logEpisodeEnd(this, mChannel, mEpisode);
		} else if (mLiveStreamPlayer != null) {
			mLiveStreamPlayer.destroy();
			AnalyticUtils.logEpisodeEnd(this, mChannel, mEpisode);
		}
	}

	private void refreshGridView() {
		// Rebinds every card so the progress bars reflect mEpisodeTimeMap. In the live modes the
		// grid has no adapter, and nothing happens.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPlayListView.getAdapter() != null) {
					mPlayListView.getAdapter().notifyDataSetChanged();
				}
			}
		});
	}

	private void updateRecordList() {
		// Keeps each channel once, with the most recent at the end, and skips the write when the
		// channel is already last. For example, [A,B,C] becomes [B,C,A] after A plays, and stays
		// the same if A plays again.
		if (mRecordList.size() > 0 && mRecordList.get(mRecordList.size() - 1).equals(mChannel)) {
			// If item is the last record, ignore
			return;
		}
		if (mRecordList.contains(mChannel)) {
			// If item exists, remove the old one first
			mRecordList.remove(mChannel);
		}
		mRecordList.add(mChannel);

		LocalDataUtils.writeRecordChannelList(this, mRecordList);
	}

	private void updateFavoriteList() {
		// Saves the whole favorite list, replacing what was stored before.
		LocalDataUtils.writeFavoriteChannelList(this, mFavoriteList);
	}
}
