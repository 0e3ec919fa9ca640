package com.brivetor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.brivetor.base.Activity;
import com.brivetor.core.DataEntity;
import com.brivetor.dialogs.SeasonClipsDialog;
import com.brivetor.dialogs.VodClipsDialog;
import com.brivetor.dialogs.VodSettingDialog;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.player.vod.VodContext;
import com.brivetor.sgxhgs.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;

/**
 * Plays a VOD title's clips: the title comes from VodDetailActivity (vodInfoCls), the clip to
 * start with by its index in the intent.
 */
public class VodPlayerActivity extends Activity {
    public static final String EXTRA_CLIP_INDEX = "clipIndex";

    /** The title handed over by VodDetailActivity just before it starts this screen. */
    public static DataEntity.VodInfoCls vodInfoCls;

    public VodContext vodContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (vodInfoCls == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_vod_player);
        View root = findViewById(R.id.vod_root);
        vodContext = new VodContext(this, root, vodInfoCls);
        if (mAppCtx.mDataCenter.isSupportTouch())
            root.setOnClickListener(v -> vodContext.onScreenTap());

        int index = getIntent().getIntExtra(EXTRA_CLIP_INDEX, 0);
        vodContext.playClip(vodInfoCls.mClipList.get(Math.min(index, vodInfoCls.mClipList.size() - 1)));
    }

    @Override
    public void onPause() {
        if (vodContext != null) {
            vodContext.saveClipProgress();
            vodContext.exoPlayerView.pausePlay();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vodContext != null)
            vodContext.exoPlayerView.resumePlay();
    }

    @Override
    public void onDestroy() {
        if (vodContext != null)
            vodContext.exoPlayerView.stopPlay();
        super.onDestroy();
    }

    /** Key presses go to the VOD views before any focused view; what they leave goes on as usual. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (vodContext != null && event.getAction() == KeyEvent.ACTION_DOWN && vodContext.handleKeyDown(event.getKeyCode()))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /** Releases that no focused view took (a focused button clicks on its release). */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (vodContext != null && vodContext.handleKeyUp(keyCode))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The menu bar's list: a title of several seasons offers them first, then the chosen season's
     * episodes; otherwise the clips at once. The chosen clip plays.
     */
    public void playInVodPlayer() {
        final DataEntity.VodInfoCls info = vodContext.infoCls;
        // The pickers open on the clip playing: it becomes the title's current clip.
        vodContext.saveClipProgress();
        final VodClipsDialog.PlayClipsCls playClip = clip -> {
            if (clip != null)
                vodContext.playClip(clip);
        };
        if (info.mClipList.get(info.mClipList.size() - 1).nSeasonIndex > 0) {
            SeasonClipsDialog seasons = new SeasonClipsDialog();
            seasons.setVodInfoClsFuction(info);
            seasons.mVodInfoCls.strVodId = info.strVodId;
            seasons.playClipFunc(first -> {
                if (first == null)
                    return;
                VodClipsDialog episodes = new VodClipsDialog();
                episodes.setVodInfoClsFuctionMe(info, first);
                episodes.mVodInfoCls.strVodId = info.strVodId;
                episodes.playClipFunc(playClip);
                episodes.showFragment(this);
            });
            seasons.showFragment(this);
        } else {
            VodClipsDialog clips = new VodClipsDialog();
            clips.setVodInfoClsFuction(info);
            clips.playClipFunc(playClip);
            clips.showFragment(this);
        }
    }

    /** The VOD panel's settings: the playing clip's audio and subtitle tracks. */
    @Override
    public void showVodSettingsDialog() {
        final ExoPlayerView player = vodContext.exoPlayerView;
        VodSettingDialog dialog = VodSettingDialog.newInstance(trackNames(player));
        dialog.setListener(new VodSettingDialog.BtnClickListener() {
            @Override
            public void selectAudio(String name) {
                // "audio <lang> ..." or "subs <lang> ...", "subs off", "subs on"
                String[] words = name.split(" ");
                if (words[0].equals("audio"))
                    player.selectAudio(words[1]);
                else
                    player.selectSubs(words[1].equals("on") ? "" : words[1]);
            }
        });
        dialog.showFragment(this);
    }

    /**
     * "Audio en English" for each audio track, then "Subs en English" for each subtitle track; in
     * each kind the playing one comes first, which VodSettingDialog marks as selected.
     */
    private static ArrayList<String> trackNames(ExoPlayerView player) {
        ArrayList<String> audios = new ArrayList<>(), subs = new ArrayList<>();
        TrackGroupArray groups = player.getCurrentTracks();
        for (int i = 0; groups != null && i < groups.length; i++) {
            for (int j = 0; j < groups.get(i).length; j++) {
                Format format = groups.get(i).getFormat(j);
                int type = MimeTypes.getTrackType(format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType);
                // The player selects tracks by language, so a track without one is not offered.
                if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT || format.language == null)
                    continue;
                boolean audio = type == C.TRACK_TYPE_AUDIO;
                ArrayList<String> names = audio ? audios : subs;
                String lang = format.language;
                String name = (audio ? "Audio " : "Subs ") + lang + (format.label == null ? "" : " " + format.label);
                if (names.contains(name))
                    continue;
                if (lang.equals(audio ? player.getCurrentAudioLang() : player.getCurrentSubsLang()))
                    names.add(0, name);
                else
                    names.add(name);
            }
        }
        audios.addAll(subs);
        return audios;
    }
}
