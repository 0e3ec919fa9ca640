/*
 * Wraps the IPTV service's JSON API: each public method builds a path, with query values
 * URL-encoded, and an optional JSON body, then hands call a parser that turns the answer into
 * ApiEntity or DataEntity objects. call sends the request through HttpUtility with the stored
 * session, works out success from the transport result and the answer's ok flag, and posts the
 * outcome to the main thread. Sign-in and sign-up save the returned session in DataCenter, so
 * every later call carries it. days turns guide and recording lists into dates and items in
 * DataCenter's time zone.
 */
package com.brivetor.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivetor.utility.HttpUtility;
import com.brivetor.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The IPTV service's calls. Each reports through its classType on the main thread; the address
 * and the session come from DataCenter.
 */
public class ApiServer {

    /**
     * The callback each public method takes; call posts its onResult to the main thread.
     */
    public static abstract class classType<T> {
        /** isOK with response.mType set, or not, with eType (and the service's code) saying why. */
        public abstract void onResult(boolean isOK, Response<T> response, HttpUtility.eTypeHttp eType, Throwable throwable);
    }

    /**
     * mType stays null unless the parser ran on an ok answer; nHttpCode is whatever HttpUtility
     * reported.
     */
    public static class Response<T> {
        public T mType;
        public int nHttpCode;
        /** The service's code for a refusal (wrongPassword, userExists, authRefused, ...). */
        public String strCode = "";
        public String strMessage = "";
    }

    /**
     * A parser may throw: on a transport Ok answer, call turns the exception into DataError.
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    private final DataCenter mDataCenter;
    /**
     * Results are posted through this main-looper handler, so callbacks can touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ApiServer(DataCenter dataCenter) {
        mDataCenter = dataCenter;
    }

    /** Signs in ("" user: as a guest, where the service allows it); keeps the session. */
    public void apiServerSignIn(String userName, String pwd, classType<ApiEntity.UserAppInfoCls> cb) {
        // session is the parser, so the session is stored before cb sees the user info.
        call("/api/signin", credentials(userName, pwd), this::session, cb);
    }

    /** Creates the account and signs in with it; keeps the session. */
    public void apiServerSignUp(String userName, String pwd, classType<ApiEntity.UserAppInfoCls> cb) {
        call("/api/signup", credentials(userName, pwd), this::session, cb);
    }

    /** Sends an activation code; the answer is the account's new user info. */
    public void apiServerAuthCode(String code, classType<ApiEntity.UserAppInfoCls> cb) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        // The activation answer's user object is read without touching the stored session.
        call("/api/activate", body, json -> userInfo(json.getJSONObject("user")), cb);
    }

    public void apiServerChannels(classType<ApiEntity.ChannelArrayInfoCls> cb) {
        // A missing field makes getJSONArray or getJSONObject give null, the parser then throws,
        // and call reports DataError.
        call("/api/channels", null, json -> {
            ApiEntity.ChannelArrayInfoCls info = new ApiEntity.ChannelArrayInfoCls();
            for (Object o : json.getJSONArray("channels")) {
                JSONObject j = (JSONObject) o;
                DataEntity.ChannelIdInfoCls ch = new DataEntity.ChannelIdInfoCls();
                ch.strChannelId = j.getString("id");
                ch.nKeyCode = j.getIntValue("number");
                ch.strName = j.getString("name");
                ch.strLogoPath = j.getString("logo");
                ch.strHlsPull = j.getString("hls");
                ch.bRecord = j.getBooleanValue("record");
                ch.jsonConfigInfo.strDisallowActionConfig = j.getString("adultCode");
                ch.mStreamIdInfoCls.strStreamId = j.getJSONObject("stream").getString("id");
                ch.mStreamIdInfoCls.strUrl = j.getJSONObject("stream").getString("url");
                info.mChannelIdInfoClsArry.add(ch);
            }
            return info;
        }, cb);
    }

    /** The guide of every channel, by day in DataCenter's time zone; programmes linked in order. */
    public void apiServerEpg(classType<ApiEntity.EpgCacheCls> cb) {
        // The tz parameter matches the zone days() uses to parse the dates, so the service's days
        // and the app's agree.
        call("/api/epg?tz=" + enc(mDataCenter.getStrTimeZone()), null, json -> {
            ApiEntity.EpgCacheCls info = new ApiEntity.EpgCacheCls();
            for (Object o : json.getJSONArray("channels")) {
                DataEntity.ChannelEpg epg = new DataEntity.ChannelEpg();
                epg.strChannelId = ((JSONObject) o).getString("id");
                // last is reset for each channel but carries across that channel's days, so the
                // last programme of one day links to the first of the next: days [A, B] and [C]
                // give A to B to C, and C has no next.
                DataEntity.EpgProgram last = null;
                // The links map is not needed for programmes, so a throwaway one is passed.
                for (DataEntity.EpgItem item : days(((JSONObject) o).getJSONArray("days"), "programs", epg.dates, new HashMap<>())) {
                    if (last != null) {
                        last.nextProgram = (DataEntity.EpgProgram) item;
                    }
                    last = (DataEntity.EpgProgram) item;
                }
                info.epgMap.put(epg.strChannelId, epg);
            }
            return info;
        }, cb);
    }

    /** A channel's recordings by day, each linked to the previous and next recording. */
    public void apiServerRecords(String channelId, classType<ApiEntity.DateArrayInfoCls> cb) {
        call("/api/records?channel=" + enc(channelId) + "&tz=" + enc(mDataCenter.getStrTimeZone()), null, json -> {
            ApiEntity.DateArrayInfoCls info = new ApiEntity.DateArrayInfoCls();
            // Each recording's raw JSON is kept by id, so prev and next can be resolved after
            // every recording exists.
            HashMap<String, JSONObject> links = new HashMap<>();
            ArrayList<DataEntity.EpgItem> records = days(json.getJSONArray("days"), "records", info.mDateClsArry, links);
            // With duplicate ids, the later recording replaces the earlier one in byId.
            HashMap<String, DataEntity.StreamInfoArrayCls> byId = new HashMap<>();
            for (DataEntity.EpgItem item : records) {
                byId.put(((DataEntity.StreamInfoArrayCls) item).strRecordId, (DataEntity.StreamInfoArrayCls) item);
            }
            // A second pass is needed because next usually points to a recording read later; an id
            // that is absent or unknown gives null, so the first recording has no previous and the
            // last no next.
            for (DataEntity.StreamInfoArrayCls record : byId.values()) {
                record.mPrevRecord = byId.get(links.get(record.strRecordId).getString("prev"));
                record.mNextRecord = byId.get(links.get(record.strRecordId).getString("next"));
            }
            return info;
        }, cb);
    }

    /** Where to play a recording of the channel. */
    public void apiServerRecordStream(String channelId, DataEntity.StreamInfoArrayCls record, classType<DataEntity.GetStreamInfoCls> cb) {
        call("/api/record/stream?channel=" + enc(channelId) + "&record=" + enc(record.strRecordId), null, this::stream, cb);
    }

    /** The channel's time-shift window. */
    public void apiServerTimeShift(String channelId, classType<ApiEntity.TimeShiftInfoCls> cb) {
        call("/api/timeshift?channel=" + enc(channelId), null, json -> {
            JSONObject j = json.getJSONObject("timeshift");
            ApiEntity.TimeShiftInfoCls info = new ApiEntity.TimeShiftInfoCls();
            info.lStartpts = j.getLongValue("start");
            info.lEndpts = j.getLongValue("end");
            info.lCurrentpts = j.getLongValue("now");
            return info;
        }, cb);
    }

    /** Where to play the channel from startTime (epoch seconds) on. */
    public void apiServerTimeShiftUrl(String channelId, long startTime, classType<DataEntity.GetStreamInfoCls> cb) {
        // startTime is a number, so it is appended without encoding.
        call("/api/timeshift/url?channel=" + enc(channelId) + "&start=" + startTime, null, this::stream, cb);
    }

    /** A VOD title with the clips of all its seasons. */
    public void apiServerVod(String vodId, classType<DataEntity.VodInfoCls> cb) {
        call("/api/vod?id=" + enc(vodId), null, json -> {
            JSONObject j = json.getJSONObject("vod");
            DataEntity.VodInfoCls vod = new DataEntity.VodInfoCls();
            vod.strVodId = j.getString("id");
            vod.strName = j.getString("name");
            vod.strEnName = j.getString("enName");
            vod.mGetDisAllowInfoCls.strDisallowActConfig = j.getString("adultCode");
            JSONArray seasons = j.getJSONArray("seasons");
            // Clips of all seasons are flattened into one list: with seasons of two and three
            // clips, the third clip has nIndex 2, nSeasonIndex 1 and nEpisodeIndex 0.
            for (int s = 0; s < seasons.size(); s++) {
                JSONArray clips = seasons.getJSONObject(s).getJSONArray("clips");
                for (int e = 0; e < clips.size(); e++) {
                    DataEntity.GetClipIdInfoCls clip = new DataEntity.GetClipIdInfoCls();
                    clip.strClipId = clips.getJSONObject(e).getString("id");
                    clip.strName = clips.getJSONObject(e).getString("name");
                    clip.strUrl = clips.getJSONObject(e).getString("url");
                    // The hls value is read from the title, not the clip, so every clip gets the
                    // same one.
                    clip.strHlsPull = j.getString("hls");
                    clip.strSeasonId = seasons.getJSONObject(s).getString("id");
                    clip.nIndex = vod.mClipList.size();
                    clip.nSeasonIndex = s;
                    clip.nEpisodeIndex = e;
                    vod.mClipList.add(clip);
                }
            }
            return vod;
        }, cb);
    }

    private static String enc(String value) {
        // Percent-escapes a value for use inside the query string.
        return Uri.encode(value);
    }

    private static JSONObject credentials(String userName, String pwd) {
        JSONObject body = new JSONObject();
        body.put("user", userName);
        body.put("password", pwd);
        return body;
    }

    private ApiEntity.UserAppInfoCls session(JSONObject json) {
        // The session is kept on DataCenter, and call sends it with every later request.
        mDataCenter.mSessionData = json.getString("session");
        return userInfo(json.getJSONObject("user"));
    }

    /**
     * fastjson's getString gives null for a missing field, replacing the "" defaults, while
     * getIntValue and getLongValue give 0.
     */
    private static ApiEntity.UserAppInfoCls userInfo(JSONObject j) {
        ApiEntity.UserAppInfoCls info = new ApiEntity.UserAppInfoCls();
        info.strUserName = j.getString("userName");
        info.nAccountStatus = j.getIntValue("status");
        info.strServiceSet = j.getString("serviceSet");
        info.lExpireTime = j.getLongValue("expireTime");
        info.strUserAgent = j.getString("userAgent");
        info.strLogoServer = j.getString("logoServer");
        info.galvilorPeers = j.getString("p2pPeers");
        info.lServiceTime = j.getLongValue("serviceTime");
        return info;
    }

    /**
     * Shared parser for the recording and time-shift stream answers.
     */
    private DataEntity.GetStreamInfoCls stream(JSONObject json) {
        DataEntity.GetStreamInfoCls info = new DataEntity.GetStreamInfoCls();
        info.strHlsPull = json.getJSONObject("stream").getString("hls");
        info.strUrl = json.getJSONObject("stream").getString("url");
        return info;
    }

    /**
     * Reads the service's days into dates, each with its items (programmes, or recordings whose
     * JSON is kept in links by id), and returns all the items in order.
     */
    private ArrayList<DataEntity.EpgItem> days(JSONArray days, String key, ArrayList<DataEntity.DateCls> dates, HashMap<String, JSONObject> links) throws Exception {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.mLocale);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Utility.mLocale);
        // Both formats use DataCenter's zone: a day string parses to that day's midnight there,
        // and times print as clock times there.
        dayFormat.setTimeZone(mDataCenter.getTimeZone());
        timeFormat.setTimeZone(mDataCenter.getTimeZone());
        ArrayList<DataEntity.EpgItem> all = new ArrayList<>();
        for (Object d : days) {
            DataEntity.DateCls date = new DataEntity.DateCls();
            date.strDate = ((JSONObject) d).getString("date");
            // An unparseable date throws ParseException, which call reports as DataError.
            date.mDate = dayFormat.parse(date.strDate);
            for (Object o : ((JSONObject) d).getJSONArray(key)) {
                JSONObject j = (JSONObject) o;
                DataEntity.EpgItem item;
                if (key.equals("records")) {
                    DataEntity.StreamInfoArrayCls record = new DataEntity.StreamInfoArrayCls();
                    record.strRecordId = j.getString("id");
                    links.put(record.strRecordId, j);
                    item = record;
                } else {
                    item = new DataEntity.EpgProgram();
                }
                item.strName = j.getString("name");
                // The service's start is epoch seconds. With start 3600 and minutes 90 in UTC,
                // startTime is 3600000 and timeText is "01:00-02:30"; 60000L keeps the end time in
                // long arithmetic.
                item.startTime = j.getLongValue("start") * 1000;
                item.durationMinutes = j.getIntValue("minutes");
                item.strTime = timeFormat.format(new Date(item.startTime));
                item.timeText = item.strTime + "-" + timeFormat.format(new Date(item.startTime + item.durationMinutes * 60000L));
                item.mDateCls = date;
                // date.programs holds whichever kind of item is read, programmes or recordings.
                date.programs.add(item);
                all.add(item);
            }
            dates.add(date);
        }
        return all;
    }

    /** Sends the request and reports its outcome on the main thread. */
    private <T> void call(String path, JSONObject body, final Parser<T> parser, final classType<T> cb) {
        // A null body is passed on as null; the stored session goes with every request, including
        // sign-in.
        HttpUtility.request(mDataCenter.getServiceAddress() + path, body == null ? null : body.toJSONString(), mDataCenter.mSessionData, new HttpUtility.HttpListener() {
            @Override
            public void onHttpResult(HttpUtility.eTypeHttp eType, int nHttpCode, String strBody, Throwable throwable) {
                final Response<T> response = new Response<>();
                response.nHttpCode = nHttpCode;
                HttpUtility.eTypeHttp type = eType;
                Throwable error = throwable;
                // With no body nothing is parsed, and the transport's eType is reported as is.
                if (strBody != null) {
                    try {
                        JSONObject json = JSON.parseObject(strBody);
                        if (json.getBooleanValue("ok")) {
                            response.mType = parser.parse(json);
                        } else {
                            // An answer with ok false is reported as ServiceError with the
                            // service's code and message, whatever the transport result was.
                            type = HttpUtility.eTypeHttp.ServiceError;
                            response.strCode = json.getString("code");
                            response.strMessage = json.getString("message");
                        }
                    } catch (Exception e) {
                        // A parse failure replaces only an Ok result: a non-JSON error page keeps
                        // its transport eType and throwable.
                        if (type == HttpUtility.eTypeHttp.Ok) {
                            type = HttpUtility.eTypeHttp.DataError;
                            error = e;
                        }
                    }
                }
                // Success needs both a transport Ok and a parsed mType, so an ok answer that came
                // with a transport error still counts as a failure.
                final boolean isOK = type == HttpUtility.eTypeHttp.Ok && response.mType != null;
                final HttpUtility.eTypeHttp finalType = type;
                final Throwable finalError = error;
                // The final copies are read by this Runnable, which runs cb.onResult on the main
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(isOK, response, finalType, finalError);
                    }
                });
            }
        });
    }
}
