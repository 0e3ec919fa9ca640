/*
 * Wraps an ExoPlayer instance bound to a PlayerView inside the given layout, and drives it
 * together with the app's P2pServer. The playLive, playTimeShift, playRecord and playVod methods
 * prepare the view and hand channel or clip data to mAppContext.mP2pServer along with this object.
 * onPlay turns a stream URL into a media source and starts playback; URLs that are not .ts or .mp4
 * are routed through P2pEngine, which also reports peer counts into the optional stat text views,
 * while a shared bandwidth meter feeds the download figure. Player state changes become
 * EventListener callbacks, and player errors and the end of a live stream both reopen the last URL
 * through onPlay. stopPlay releases the player and sets it to null, and the next play or
 * attachVideoPlayer builds a fresh one and re-registers its listener, so most getters handle a
 * null player.
 */
package com.brivetor.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PlayerInteractor;
import com.galvilor.core.segment.HlsSegmentIdGenerator;
import com.galvilor.sdk.P2pEngine;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.brivetor.base.Activity;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.core.P2pServer;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

public class ExoPlayerView implements P2pServer.onPlayUrl {
    private static final String TAG = "ExoPlayerView";

    /**
     * Created once in the constructor; playLive starts its observation, and onBeforePlay and
     * stopPlay stop it.
     */
    private PlayStatObserve2 playStatObserve;
    /**
     * Layout passed to the constructor; attachVideoPlayer looks up R.id.video in it again after
     * the view reference is cleared.
     */
    public ViewGroup mViewGrop;

    /**
     * Compared against the requested type in exchangeVideoPlayer; a new player is attached only
     * when the two differ.
     */
    public int mMediaPlayerType;
    /**
     * When null, the showStat and hideStat calls in the state handler, seekTo, onBeforePlay and
     * stopPlay are skipped.
     */
    public P2pStatView mP2pStatView;
    /**
     * Switches from false to true on the first STATE_READY, which splits READY events into one
     * onPrepared followed by onBufferingEnd for every later one.
     */
    public boolean isPrepared;

    public AppContext mAppContext;
    public Activity mActivity;
    public com.google.android.exoplayer2.ui.PlayerView mVideoView;
    private View mPauseView;

    /**
     * Notified in insertion order; the list accepts duplicates, so a listener added twice gets
     * each callback twice.
     */
    public ArrayList<EventListener> mEventListeners = new ArrayList<EventListener>();



    //EXO
    private SimpleExoPlayer player;
    /**
     * Built in initializePlayer and used by buildMediaSource for every source type.
     */
    private DataSource.Factory mDataSourceFactory;
    /**
     * Holds the audio and text language preferences read and changed by the language getters and
     * selectors; it is replaced whenever a new player is built.
     */
    private DefaultTrackSelector mTrackSelector;
    /**
     * When true, STATE_ENDED reopens mStreamUrl instead of reporting onCompletion.
     * playLive sets it; playRecord and playVod clear it.
     */
    private boolean isLiveTV;
    private DefaultLoadControl mLoadControl;

    /**
     * Last URL given to onPlay, kept so player errors and the end of a live stream can reopen it.
     */
    private String                          mStreamUrl;

    /**
     * Assigned by setP2pStatView and null until then, so several callbacks check for null before
     * touching them.
     */
    TextView                                mTvP2P, mTvDownload;

    /**
     * The video view must be found before initializePlayer, which binds the player to it, and
     * initEvents needs the player that initializePlayer creates.
     */
    public ExoPlayerView(Activity activity, AppContext appContext, View media,
                         PlayStatObserve2.PlayerStateInterface playerStateInterface) {
        mAppContext = appContext;
        mActivity = activity;

        mViewGrop = (ViewGroup)media;

        // Starts the shared P2pStatOutput singleton with this activity before the player is built.
        P2pStatOutput.getInstance().attach(activity, appContext);
        P2pStatOutput.getInstance().startStatRunnable();

        if (playStatObserve == null) {
            playStatObserve = new PlayStatObserve2(activity, appContext, this);
            playStatObserve.setStateInterface(playerStateInterface);
        }

        mVideoView = media.findViewById(R.id.video);

        initializePlayer();

        setVideoRatio(mAppContext.mDataCenter.getVideoRatio());

        initEvents();
    }

    /**
     * The URL is stored first so the error and live-end handlers can replay it; any exception
     * during setup is only printed.
     */
    @Override
    public void onPlay(String url) {
        this.mStreamUrl = url;
        try {
            P2pEngine p2pEngine = P2pEngine.getInstance();
            // Plain .ts segments and URLs containing .mp4 go straight to ExoPlayer; everything
            // else is rewritten by P2pEngine.parseStreamUrl and the engine gets its hooks. For
            // example, a .m3u8 playlist takes the P2P path, while a file named clip.mp4 does not.
            if(!this.mStreamUrl.endsWith(".ts") && !this.mStreamUrl.contains(".mp4")) {
                url = p2pEngine.parseStreamUrl(this.mStreamUrl);
                // The true flag resets the position, so each call starts the new source from its
                // default position.
                player.setMediaSource(buildMediaSource(url), true);

                // Segments are identified by their playlist sequence number alone, so sequence 42
                // gives the id "42" whatever the segment URL.
                p2pEngine.setHlsSegmentIdGenerator(new HlsSegmentIdGenerator() {
                    @Override
                    public String onSegmentId(String segment, long sequence, String streamUrl, String masterPlaylistUrl) {
                        return String.valueOf(sequence);
                    }
                });

                // Reports how far playback is buffered ahead, in milliseconds: with buffered
                // position 18000 and current position 12000 the engine sees 6000.
                p2pEngine.setPlayerInteractor(new PlayerInteractor() {
                    @Override
                    public long onBufferedDuration() {
                        return player.getBufferedPosition() - player.getCurrentPosition();
                    }
                });

                p2pEngine.addP2pStatisticsListener(new P2pStatisticsListener() {
                    @Override
                    public void onPeers(List<String> list) {
                        // A null or empty peer list hides the peers view; a non-empty list updates
                        // the count only while the view is already visible, which
                        // onServerConnected arranges.
                        if(mTvP2P != null)
                            if(list == null || list.isEmpty())
                                mTvP2P.setVisibility(View.GONE);
                            else if(mTvP2P.getVisibility() == View.VISIBLE)
                                mTvP2P.setText("Peers: " + list.size());
                    }

                    @Override
                    public void onP2pUploaded(long bytes) {}

                    @Override
                    public void onP2pDownloaded(long bytes, int speed) {}

                    @Override
                    public void onHttpDownloaded(long bytes) { }

                    @Override
                    public void onServerConnected(boolean connected) {
                        if(connected) {
                            // A galvilorPeers value of "0" keeps both stat views hidden even once
                            // the server connects.
                            if(mAppContext.mDataCenter.mUserAppInfoCls.galvilorPeers.equals("0"))
                                return;

                            // Both views start at zero and become visible; onPeers and the
                            // bandwidth listener update them only while they are visible.
                            mTvDownload.setText("Down: 0");
                            mTvDownload.setVisibility(View.VISIBLE);

                            mTvP2P.setText("Peers: 0");
                            mTvP2P.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else player.setMediaSource(buildMediaSource(url), true);

            // prepare follows setMediaSource, and setPlayWhenReady(true) starts playback as soon
            // as enough is buffered.
            player.prepare();
            player.setPlayWhenReady(true);

            // Schedules the stat views to disappear, so they show only for a limited time after
            // each start.
            hideP2p();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Hides both stat views 65 seconds after being called, on the looper of the calling thread;
     * each onPlay schedules its own hide and nothing here cancels a pending one.
     */
    private void hideP2p() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTvP2P != null) mTvP2P.setVisibility(View.GONE);
                if(mTvDownload != null) mTvDownload.setVisibility(View.GONE);
            }
        }, 65000);
    }

    //Set Media Source
    private MediaSource buildMediaSource(String url) {
        // Util.inferContentType picks the source kind from the URL path: .mpd gives DASH, .m3u8
        // HLS, .ism Smooth Streaming, and a path like movie.mp4 falls to TYPE_OTHER and a
        // progressive source.
        @C.ContentType int type = Util.inferContentType(Uri.parse(url));
        // Every source type gets the dummy DRM session manager, so no content protection is set
        // up.
        DrmSessionManager drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mDataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mDataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mDataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mDataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            // Any other inferred type throws; onPlay catches it and only prints the trace, so
            // nothing plays.
            default: { throw new IllegalStateException("Unsupported type: " + type); }
        }
    }

    /**
     * Does nothing while a player exists, so it builds only after construction or after stopPlay
     * has set player to null.
     */
    private void initializePlayer() {
        if (player == null) {
            String userAgent;
            // A null or empty configured user agent falls back to "sgx".
            if(mAppContext.mDataCenter.mUserAppInfoCls.strUserAgent == null || mAppContext.mDataCenter.mUserAppInfoCls.strUserAgent.isEmpty()) userAgent = "sgx";
            else userAgent = mAppContext.mDataCenter.mUserAppInfoCls.strUserAgent;
            // Connect and read timeouts are 8,000,000 ms each (about 2.2 hours), and the final
            // true allows redirects between http and https.
            mDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, 8000000,
                    8000000, true);

            // Must run before the builder, which takes mTrackSelector.
            setTrackSelector();
            DefaultRenderersFactory rendersFactory = new DefaultRenderersFactory(mActivity);

            //Create the player
            player = new SimpleExoPlayer.Builder(mActivity, rendersFactory)
                    .setTrackSelector(mTrackSelector)
                    .setBandwidthMeter(getDefaultBandwidthMeter(mActivity)).build();
            // With true, the player handles audio focus itself for the default media attributes.
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            mVideoView.setPlayer(player);
        }
    }

    /**
     * Static, so every ExoPlayerView shares one meter, built with the context of the first caller.
     */
    private static DefaultBandwidthMeter singletonBandwidthMeter;
    /**
     * Holds only the most recently added listener, which is the one stopPlay removes.
     */
    private BandwidthMeter.EventListener mBandwidthListener;
    private BandwidthMeter getDefaultBandwidthMeter(Context context) {
        if (singletonBandwidthMeter == null) {
            singletonBandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        }

        // A new listener is added on every call, including when the meter already exists; stopPlay
        // removes it. Samples arrive on the looper of the calling thread.
        singletonBandwidthMeter.addEventListener(new Handler(), mBandwidthListener = new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
                Log.e(TAG, "elapsedMs: " + elapsedMs +
                        " | bytesTransferred: " + bytesTransferred +
                        " | bitrateEstimate: " + bitrateEstimate);

                // Shows the byte count of the latest sample, formatted by readableBytes, only
                // while the download view is visible.
                if(mTvDownload != null && mTvDownload.getVisibility() == View.VISIBLE)
                    mTvDownload.setText("Down: " + readableBytes(bytesTransferred));
            }
        });
        return singletonBandwidthMeter;
    }

    /**
     * Formats a byte count with decimal units. Values from -999 to 999 print as they are, e.g. 512
     * gives "512 B". Otherwise each loop step divides by 1000 and moves one letter along "kMGTPE":
     * 1,234,567 becomes 1234 with M and prints "1.2 MB", while 5000 skips the loop and prints "5.0
     * kB".
     */
    public static String readableBytes(long bytes) {
        if (-1000 < bytes && bytes < 1000) { return bytes + " B"; }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The 999,950 bound moves a value up a unit once it would round to 1000.0: 999,949 prints
        // "999.9 kB", but 999,950 becomes 999 with M and prints "1.0 MB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000; ci.next();
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    /**
     * Builds a fresh adaptive selector with default parameters, so language choices made through
     * selectSubs or selectAudio do not carry over to a new player.
     */
    private void setTrackSelector() {
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector.ParametersBuilder preferences =
                new DefaultTrackSelector.ParametersBuilder(mActivity);
        mTrackSelector = new DefaultTrackSelector(mActivity, videoTrackSelectionFactory);
        mTrackSelector.setParameters(preferences.build());
    }




    /**
     * Always stops the current playback; when the type is unchanged, the player stays released
     * until onBeforePlay or attachVideoPlayer builds a new one.
     */
    public void exchangeVideoPlayer(int playerType) {
        LogUtility.log("PlayerView", "exchangeVideoPlayer:" + playerType);
        stopPlay();
        if(mMediaPlayerType != playerType) {
            LogUtility.log("PlayerView", "remove last videoview type:"+mMediaPlayerType);
            mVideoView = null;
            mMediaPlayerType = playerType;
            attachVideoPlayer();
        }
    }

    public void attachVideoPlayer() {
        LogUtility.log("PlayerView", "attachVideoPlayer");

        // As in the constructor: the view, then a new player on it (stopPlay released the last).
        mVideoView = mViewGrop.findViewById(R.id.video);
        initializePlayer();
        setVideoRatio(mAppContext.mDataCenter.getVideoRatio());

        // Registers the state listener on the new player; it has to follow initializePlayer, which
        // creates player.
        initEvents();
    }

    public void setPauseView(View view) {
        this.mPauseView = view;
    }

    /**
     * Looks up the peers and download text views in the given layout; until this runs they stay
     * null.
     */
    public void setP2pStatView(View view) {
        mTvP2P = view.findViewById(R.id.tvPeers);
        mTvDownload = view.findViewById(R.id.tvDownload);
    }

    public void addEventListener(EventListener listener) {
        mEventListeners.add(listener);
    }

    /**
     * Only 1 (fit inside the view) and 0 (fill the view) change the resize mode; any other value
     * leaves the current mode.
     */
    public void setVideoRatio(int ratio) {
        if (ratio == 1) {
            mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else if (ratio == 0) {
            mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        }
    }

    /**
     * Adds a listener to the current player each time it runs, so each player built by
     * initializePlayer needs this call once.
     */
    private void initEvents() {
        player.addListener(new com.google.android.exoplayer2.Player.EventListener() {
            /**
             * EXO_PLAYER CALLS
             */
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {}

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.e(TAG, playWhenReady + " - onPlayerStateChanged: " + playbackState);

                switch (playbackState) {
                    // Buffering hides the P2P stat view and tells every listener, both at start-up
                    // and after seeks or stalls.
                    case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                        Log.e(TAG, playWhenReady + " - onBufferingStart - " + playbackState);
                        if (mP2pStatView != null) {
                            mP2pStatView.showStat(false);
                        }
                        // The size is read once, so a listener added during dispatch is first
                        // called on the next event.
                        for (int i = 0, len = mEventListeners.size(); i < len; i++) {
                            mEventListeners.get(i).onBufferingStart();
                        }
                        break;
                    case com.google.android.exoplayer2.Player.STATE_READY:
                        if (!isPrepared) {
                            isPrepared = true;
                            LogUtility.log("PlayerView", "onPrepared");
                            if (mP2pStatView != null) {
                                mP2pStatView.showStat(true);
                            }
                            for (int i = 0, len = mEventListeners.size(); i < len; i++) {
                                mEventListeners.get(i).onPrepared();
                            }
                        } else {
                            LogUtility.log("PlayerView", "onBufferingEnd");
                            if (mP2pStatView != null) {
                                mP2pStatView.showStat(true);
                            }
                            for (int i = 0, len = mEventListeners.size(); i < len; i++) {
                                mEventListeners.get(i).onBufferingEnd();
                            }
                        }
                        break;
                    case com.google.android.exoplayer2.Player.STATE_ENDED:
                        // For live playback the ended stream is reopened from mStreamUrl, and
                        // other modes report completion; nothing is reopened when player is null.
                        if(isLiveTV && player != null) {
                            onPlay(mStreamUrl);
                        } else {
                            LogUtility.log("PlayerView", "onCompletion");
                            for (int i = 0, len = mEventListeners.size(); i < len; i++) {
                                mEventListeners.get(i).onCompletion();
                            }
                        }
                        break;
                    default: break;
                }
            }


            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

            @Override
            public void onRepeatModeChanged(int repeatMode) {}

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "onPlayerError: "+error);
                // Any playback error retries the last URL through onPlay, for live and on-demand
                // content alike.
                onPlay(mStreamUrl);
            }



            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.e(TAG, "onPositionDiscontinuity: "+reason);
            }


            @Override
            public void onSeekProcessed() {
                // Seek completion goes to every listener, pairing with the onSeeking calls made by
                // seekTo.
                LogUtility.log("PlayerView", "onSeekComplete");
                for (int i = 0, len = mEventListeners.size(); i < len; i++) {
                    mEventListeners.get(i).onSeekComplete();
                }
            }
        });
    }

    /**
     * Shows the pause overlay, pauses the view and stops playback without releasing the player, so
     * resumePlay continues from the same position.
     */
    public void pausePlay() {
        if (mPauseView != null) {
            mPauseView.setVisibility(View.VISIBLE);
        }
        mVideoView.onPause();
        if (player!=null) player.setPlayWhenReady(false);
    }

    public void resumePlay() {
        if (mPauseView != null) {
            mPauseView.setVisibility(View.GONE);
        }
        mVideoView.onResume();
        if (player!=null) player.setPlayWhenReady(true);
    }

    /**
     * A missing player counts as paused; otherwise the result follows play-when-ready rather than
     * the playback state, so a buffering player that is set to play reports false.
     */
    public boolean isPaused() {
        if (player==null) return true;
        return !player.getPlayWhenReady();
    }

    /**
     * Releases the player and drops the reference, so getters that check for null report idle
     * values afterwards. The next play attaches a new player.
     */
    public void stopPlay() {
        LogUtility.log("PlayerView", "stopPlay");
        if (mPauseView != null) {
            mPauseView.setVisibility(View.GONE);
        }
        if (player!=null) player.release();
        player=null;
        // The shared meter keeps any other listeners; only the one stored in mBandwidthListener is
        // removed.
        singletonBandwidthMeter.removeEventListener(mBandwidthListener);

        // Stops the P2pServer side, then tells the stat view, listeners and observer, in that
        // order.
        mAppContext.mP2pServer.stopPlay();
        if (mP2pStatView != null) {
            mP2pStatView.hideStat();
        }
        showShutter();
        for (int i = 0, len = mEventListeners.size(); i < len; i++) {
            mEventListeners.get(i).onStopPlay();
        }
        if (playStatObserve != null) {
            playStatObserve.stopObserve();
        }

    }

    /**
     * 0 means no player; otherwise ExoPlayer's state code, 1 (idle) to 4 (ended), which
     * getPlayerStateDes turns into a label.
     */
    public int getPlayerStatus() {
        if (player==null) return 0;
        return player.getPlaybackState();
    }

    public long getDuration() {
        if (player==null) return 0;
        // ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative value, so it is
        // clamped to 0.
        return Math.max(0, player.getDuration());
    }

    public long getCurrentPosition() {
        if (player==null) return 0;
        // Clamped to 0 like getDuration; getCurrentPositionLong returns the raw value instead.
        return Math.max(0, player.getCurrentPosition());
    }

    public long getCurrentPositionLong() {
        if (player==null) return 0;
        return player.getCurrentPosition();
    }

    /**
     * Fraction of the media played, e.g. position 30,000 ms of 120,000 ms gives 0.25; an unknown
     * or zero duration, including when there is no player, gives 0.
     */
    public float getCurrentProgress() {
        long duration = getDuration();
        if (duration > 0) {
            return ((float)getCurrentPosition()) / duration;
        }
        return 0;
    }

    /**
     * Does nothing without a player. A paused player is resumed first, so seeking leaves playback
     * running; listeners get onSeeking right after the seek is requested.
     */
    public void seekTo(int currentMs) {
        LogUtility.log("PlayerView", "seekTo " + currentMs);
        if (player==null) return;
        if (this.isPaused()) {
            resumePlay();
        }

        if (mP2pStatView != null) {
            mP2pStatView.showStat(false);
        }
        player.seekTo(currentMs);
        for (int i = 0, len = mEventListeners.size(); i < len; i++) {
            mEventListeners.get(i).onSeeking(currentMs);
        }
    }

    /**
     * Shared preparation for the four play methods: it rebuilds the player if stopPlay released
     * it, clears the pause overlay, hides stats, sends onStartPlay and stops any current
     * observation.
     */
    private void onBeforePlay() {
        if (player == null) attachVideoPlayer();
        if (mPauseView != null) {
            mPauseView.setVisibility(View.GONE);
        }
        if (mP2pStatView != null) {
            mP2pStatView.showStat(false);
        }
        showShutter();

        for (int i = 0, len = mEventListeners.size(); i < len; i++) {
            mEventListeners.get(i).onStartPlay();
        }

        LogUtility.log("test", "onBeforePlay...");

        // playLive restarts the observer right after this call, so of the four play methods only
        // live playback is observed.
        if (playStatObserve != null) {
            playStatObserve.stopObserve();
        }


    }

    /**
     * Marks the mode as live so STATE_ENDED reopens the stream, sets the HLS flag unless
     * AppContext.ignoreHlsPull is set, and hands the channel to P2pServer with this object, whose
     * onPlay is its onPlayUrl method.
     */
    public void playLive(DataEntity.ChannelIdInfoCls channelIdInfo, DataEntity.StreamIdInfoCls streamIdInfo) {
        isLiveTV = true;
        if (channelIdInfo == null || streamIdInfo == null) {
            return;
        }
        LogUtility.log("PlayerView", "PlayerView_playLive " + channelIdInfo.strName);

        if (!AppContext.ignoreHlsPull) {
            // Only the exact string "on" enables HLS; any other value, such as "ON", disables it.
            if (channelIdInfo.strHlsPull.equals("on")) {
                mAppContext.isHlsStream = true;
            } else {
                mAppContext.isHlsStream = false;
            }
        }

        onBeforePlay();
        playStatObserve.startObserve();
        mAppContext.mP2pServer.playLive(channelIdInfo, streamIdInfo, this);
    }

    /**
     * Unlike the other play methods, it leaves isLiveTV and mAppContext.isHlsStream as the
     * previous call set them.
     */
    public void playTimeShift(DataEntity.ChannelIdInfoCls channelIdInfo, DataEntity.StreamIdInfoCls streamIdInfo, long startTime) {
        if (channelIdInfo == null || streamIdInfo == null) {
            return;
        }
        LogUtility.log("PlayerView", "playTimeShift " + channelIdInfo.strName + " " + startTime);

        onBeforePlay();
        mAppContext.mP2pServer.playTimeShift(channelIdInfo, streamIdInfo, startTime, this);
    }

    /**
     * Clears the live flag so the end of a recording reports onCompletion, then sets the HLS flag
     * from getStreamInfo and passes on to P2pServer.
     */
    public void playRecord(DataEntity.ChannelIdInfoCls channelIdInfo, DataEntity.StreamInfoArrayCls streamInfo, DataEntity.GetStreamInfoCls getStreamInfo) {
        isLiveTV = false;
        if (channelIdInfo == null || getStreamInfo == null) {
            return;
        }
        LogUtility.log("PlayerView", "playRecord " + channelIdInfo.strName + " " + streamInfo.strName);

        if (!AppContext.ignoreHlsPull) {
            if (getStreamInfo.strHlsPull.equals("on")) {
                mAppContext.isHlsStream = true;
            } else {
                mAppContext.isHlsStream = false;
            }
        }

        onBeforePlay();
        mAppContext.mP2pServer.playRecord(channelIdInfo, streamInfo, getStreamInfo, this);
    }

    /**
     * Same flow as playRecord, with the HLS flag read from the clip info.
     */
    public void playVod(DataEntity.VodInfoCls vodInfo, DataEntity.GetClipIdInfoCls vodClipIdInfo) {
        isLiveTV = false;
        if (vodInfo == null || vodClipIdInfo == null) {
            return;
        }
        LogUtility.log("PlayerView", "playVod " + vodInfo.strName + " " + vodClipIdInfo.strName);

        if (!AppContext.ignoreHlsPull) {
            if (vodClipIdInfo.strHlsPull.equals("on")) {
                mAppContext.isHlsStream = true;
            } else {
                mAppContext.isHlsStream = false;
            }
        }

        onBeforePlay();
        mAppContext.mP2pServer.playVod(vodInfo, vodClipIdInfo, this);
    }

    /**
     * Null when no player exists; otherwise the track groups of what is loaded now.
     */
    public TrackGroupArray getCurrentTracks() {
        if (player == null) {
            return null;
        }
        return player.getCurrentTrackGroups();
    }

    /**
     * Returns the preferred audio language set through selectAudio, not the language of the track
     * that is playing; null when none is set.
     */
    public String getCurrentAudioLang() {
        return mTrackSelector.getParameters().preferredAudioLanguages.isEmpty() ? null : mTrackSelector.getParameters().preferredAudioLanguages.get(0);
    }

    public String getCurrentSubsLang() {
        // renderer index 2 is the text renderer
        if (mTrackSelector.getParameters().getRendererDisabled(2))
            return "off";
        else
            return mTrackSelector.getParameters().preferredTextLanguages.isEmpty() ? null : mTrackSelector.getParameters().preferredTextLanguages.get(0);
    }

    private TrackGroupArray lastSeenTrackGroupArray;

    /**
     * "off" disables the text renderer; any other value enables it and makes that language
     * preferred after trimming and lowercasing, e.g. " EN " becomes "en".
     */
    public void selectSubs(String lang) {
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                .setRendererDisabled(2, lang.equals("off"))
                .setPreferredTextLanguage(lang.trim().toLowerCase()).build());

        Log.e("SUBS----", "SUBS-LANG: " + lang);
    }

    /**
     * Trims and lowercases in the same way, so "De" is stored as "de"; the selector applies the
     * new preference to the current player.
     */
    public void selectAudio(String lang) {
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                .setPreferredAudioLanguage(lang.trim().toLowerCase())
                .build());

        Log.e("LANG----", "AUDIO-SELECTED: " + lang);
    }

    private void showShutter() {

    }


    /**
     * Maps the given state code to a label: getPlayerStatus's 0 (no player) or ExoPlayer's state,
     * 1 to 4. Unlisted codes give "none".
     */
    public String getPlayerStateDes(int playState) {
        String st = "none";
        if (playState == 0 || playState == 1) {
            st = "STATE_IDLE";
        } else  if (playState == 2) {
            st = "STATE_BUFFERING";
        } else  if (playState == 3) {
            st = "STATE_READY";
        } else  if (playState == 4) {
            // -1 and 5 are not among the codes getPlayerStatus returns, so they appear only when
            // callers pass their own codes.
            st = "STATE_ENDED";
        } else  if (playState == -1) {
            st = "STATE_ERROR";
        } else  if (playState == 5) {
            st = "STATE_PLAYBACK_COMPLETED";
        }
        return st;
    }

    /**
     * Every callback has an empty default, so a subclass overrides only what it needs. onStartPlay
     * comes from the play methods, onStopPlay from stopPlay, onSeeking from seekTo, and the rest
     * from player state changes.
     */
    public static abstract class EventListener {
        public void onStartPlay() {}
        public void onCompletion() {}
        public void onStopPlay() {}
        public void onSeeking(int pos) {}
        public void onPrepared() {}
        public void onBufferingStart() {}
        public void onBufferingEnd() {}
        public void onSeekComplete() {}
    }
}
