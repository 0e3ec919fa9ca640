package com.brivetor.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import com.brivetor.utility.Utility;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's data and settings: the account, the session, the channels and guide, favourites,
 * clip progress, and what is kept across runs (credentials encrypted).
 */
public class DataCenter {
    /** The service's address unless the "serviceAddress" setting says otherwise: this machine. */
    public static final String DEFAULT_SERVICE_ADDRESS = "http://127.0.0.1:8670";

    private static final String PREFS = "DataCenter";
    private static final String KEY_USER = "user";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_SALT = "keySalt";
    private static final String KEY_FAV_CHANNELS = "favChannels";
    private static final String KEY_FAV_VODS = "favVods";

    /** The account the service reported; null before sign-in and after logout. */
    public ApiEntity.UserAppInfoCls mUserAppInfoCls;
    /** The session with the service (ApiServer sets it at sign-in). */
    public String mSessionData;
    public ArrayList<DataEntity.ChannelIdInfoCls> mChannelIdInfoClsArry = new ArrayList<>();
    /** The guide; null until loaded. */
    public ApiEntity.EpgCacheCls epgCache;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private long lServiceTimeOffset;
    private SecretKey mKey;

    public DataCenter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isSupportTouch() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public String getServiceAddress() {
        return mPrefs.getString("serviceAddress", DEFAULT_SERVICE_ADDRESS);
    }

    // ------------------------------------------------------------ account and service time

    /** Keeps the account info from sign-in and the service's clock behind getDate(). */
    public void serSeviceTime(ApiEntity.UserAppInfoCls info) {
        mUserAppInfoCls = info;
        if (info != null && info.lServiceTime > 0) {
            lServiceTimeOffset = info.lServiceTime - System.currentTimeMillis();
        }
    }

    /** Now on the service's clock. */
    public Date getDate() {
        return new Date(System.currentTimeMillis() + lServiceTimeOffset);
    }

    /** The account's expiry as text, "" when it has none. */
    public String getExpireTimeStyle() {
        if (mUserAppInfoCls == null || mUserAppInfoCls.lExpireTime == 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Utility.mLocale);
        format.setTimeZone(getTimeZone());
        return format.format(new Date(mUserAppInfoCls.lExpireTime));
    }

    // ------------------------------------------------------------ settings

    /** 1 fit, 0 fill. */
    public int getVideoRatio() {
        return mPrefs.getInt("videoRatio", 1);
    }

    public void setVideoRatio(int ratio) {
        mPrefs.edit().putInt("videoRatio", ratio).apply();
    }

    public String getLanguageType() {
        return mPrefs.getString("language", "en");
    }

    /** The time zone the guide is shown in (an id of java.util.TimeZone). */
    public String getStrTimeZone() {
        return mPrefs.getString("timeZone", TimeZone.getDefault().getID());
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(getStrTimeZone());
    }

    // ------------------------------------------------------------ credentials

    public void saveEncryptedUserNameAlways(String userName) {
        mPrefs.edit().putString(KEY_USER, encrypt(userName)).apply();
    }

    public void saveEncryptedPwdAlways(String pwd) {
        mPrefs.edit().putString(KEY_PWD, encrypt(pwd)).apply();
    }

    /** The saved user name, "" when none. */
    public String getUserName() {
        return decrypt(mPrefs.getString(KEY_USER, null));
    }

    /** The saved password, "" when none. */
    public String getPwd() {
        return decrypt(mPrefs.getString(KEY_PWD, null));
    }

    /** AES key from this device's id and a random salt kept beside the data. */
    private SecretKey key() throws Exception {
        if (mKey == null) {
            String salt = mPrefs.getString(KEY_SALT, null);
            if (salt == null) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
                mPrefs.edit().putString(KEY_SALT, salt).commit();
            }
            String seed = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + mContext.getPackageName();
            PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 2000, 128);
            mKey = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
        }
        return mKey;
    }

    private String encrypt(String text) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "" for nothing saved or what cannot be opened. */
    private String decrypt(String stored) {
        if (stored == null) {
            return "";
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------ favourites

    public boolean isFavorite(DataEntity.ChannelIdInfoCls channel) {
        return channel != null && mPrefs.getStringSet(KEY_FAV_CHANNELS, new HashSet<String>()).contains(channel.strChannelId);
    }

    public boolean isFavorite(DataEntity.VodInfoCls vod) {
        return vod != null && mPrefs.getStringSet(KEY_FAV_VODS, new HashSet<String>()).contains(vod.strVodId);
    }

    public void setFavorite(DataEntity.ChannelIdInfoCls channel, boolean favorite) {
        setFavorite(KEY_FAV_CHANNELS, channel.strChannelId, favorite);
    }

    public void setFavorite(DataEntity.VodInfoCls vod, boolean favorite) {
        setFavorite(KEY_FAV_VODS, vod.strVodId, favorite);
    }

    private void setFavorite(String key, String id, boolean favorite) {
        Set<String> ids = new HashSet<>(mPrefs.getStringSet(key, new HashSet<String>()));
        if (favorite) {
            ids.add(id);
        } else {
            ids.remove(id);
        }
        mPrefs.edit().putStringSet(key, ids).apply();
    }

    // ------------------------------------------------------------ guide

    /** The programme on air on the channel at time, or null. */
    public DataEntity.EpgProgram getEpgProgram(String channelId, Date time) {
        return epgCache == null ? null : findEpgProgram(epgCache.epgMap.get(channelId), time);
    }

    /** The programme of epg on air at time, or null (also for no epg). */
    public DataEntity.EpgProgram findEpgProgram(DataEntity.ChannelEpg epg, Date time) {
        if (epg == null) {
            return null;
        }
        long t = time.getTime();
        for (DataEntity.DateCls date : epg.dates) {
            for (DataEntity.EpgItem item : date.programs) {
                if (item.startTime <= t && t < item.startTime + item.durationMinutes * 60000L) {
                    return (DataEntity.EpgProgram) item;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------ clip progress

    /** Keeps how far the clip was watched (0..1) and that it is the title's current clip. */
    public void saveClipProgress(DataEntity.VodInfoCls vod, DataEntity.GetClipIdInfoCls clip, float progress) {
        mPrefs.edit().putFloat("clipProgress_" + clip.strClipId, progress)
                .putString("vodClip_" + vod.strVodId, clip.strClipId)
                .putString("vodSeason_" + vod.strVodId, clip.strSeasonId).apply();
    }

    /** The watched share of the clip, 0..1. */
    public float getClipProgress(DataEntity.GetClipIdInfoCls clip) {
        return mPrefs.getFloat("clipProgress_" + clip.strClipId, 0f);
    }

    /**
     * The title's current clip: the last one played, or the title's next clip once that was watched
     * to the end; in a list without it (the season picker's), the entry of its season; the first clip
     * when none was played. Null only for a title without clips. The list needs the title's strVodId.
     */
    public DataEntity.GetClipIdInfoCls getClipIdFromVodInfo(DataEntity.VodInfoCls vod) {
        if (vod.mClipList.isEmpty()) {
            return null;
        }
        String last = mPrefs.getString("vodClip_" + vod.strVodId, null);
        for (int i = 0; i < vod.mClipList.size(); i++) {
            DataEntity.GetClipIdInfoCls clip = vod.mClipList.get(i);
            if (clip.strClipId.equals(last)) {
                return getClipProgress(clip) >= 1f && i + 1 < vod.mClipList.size()
                        && vod.mClipList.get(i + 1).nIndex == clip.nIndex + 1 ? vod.mClipList.get(i + 1) : clip;
            }
        }
        String season = mPrefs.getString("vodSeason_" + vod.strVodId, null);
        for (DataEntity.GetClipIdInfoCls clip : vod.mClipList) {
            if (clip.strSeasonId.equals(season)) {
                return clip;
            }
        }
        return vod.mClipList.get(0);
    }
}
