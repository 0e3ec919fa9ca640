/*
 * Stand-in for the IPTV service the app signs in to, which cannot be had: a small HTTP server on
 * loopback (NanoHTTPD) that reads the data file it ships (iptv/service.json: accounts, service
 * sets, channels, daily guide schedules, VOD titles with seasons and clips, audio and subtitle
 * tracks) and answers the app's ApiServer for real. It serves HLS for channels, time-shift,
 * recordings and VOD clips from the small MPEG-TS segment files under iptv/media (2 s each, made
 * with ffmpeg: test pattern and tone); live playlists move with the clock. An activation code is a
 * purchase check: every code is refused unless a test's own call (acceptActivationCode) sets one.
 *
 * Endpoints (JSON answers carry "ok"; a refusal has "code" and "message"; calls after sign-in send
 * the session in the X-Session header):
 *   POST /api/signin {user, password}   user info and a session ("" user: a guest session)
 *   POST /api/signup {user, password}   creates the account, then as sign-in
 *   POST /api/activate {code}           activation code (purchase check)
 *   GET  /api/channels                  the channels of the account's service set
 *   GET  /api/epg?tz=                   the guide, by day in time zone tz
 *   GET  /api/records?channel=&tz=      a channel's recordings by day, with previous/next ids
 *   GET  /api/record/stream?channel=&record=      a recording's URL
 *   GET  /api/timeshift?channel=        the time-shift window (epoch seconds)
 *   GET  /api/timeshift/url?channel=&start=       the time-shift URL from a start time
 *   GET  /api/vod?id=                   a VOD title with its seasons and clips
 *   GET  /hls/...  /logo/<file>         media and channel logos
 * Run: main([port]) (default 8670) or, in tests, new IptvStandIn(0).begin() and stop().
 */
package com.brivetor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class IptvStandIn extends NanoHTTPD {
    public static final int DEFAULT_PORT = 8670;
    private static final int SEG_SECONDS = 2;
    private static final int SEG_FILES = 3;
    private static final int LIVE_WINDOW = 5;
    // First PTS (90 kHz) of segment file 0; file k starts SEG_SECONDS * k later
    private static final long BASE_PTS = 126000;
    private static final String M3U8 = "application/vnd.apple.mpegurl";

    private final File mDir;
    private final JSONObject mData;
    private final ZoneId mZone;
    private final long mStartedAt = System.currentTimeMillis();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, JSONObject> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Object[]> mActivationCodes = new ConcurrentHashMap<>();

    public IptvStandIn(int port) throws IOException {
        this(port, new File(System.getProperty("iptv.dir", "stubs/com/brivetor/stub/iptv")));
    }

    public IptvStandIn(int port, File dir) throws IOException {
        super("127.0.0.1", port);
        mDir = dir;
        mData = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "service.json").toPath()), StandardCharsets.UTF_8));
        String zone = mData.getString("timeZone");
        mZone = zone == null || zone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zone);
        for (String sub : new String[]{"media", "logo"}) {
            File[] files = new File(dir, sub).listFiles();
            for (File f : files == null ? new File[0] : files) {
                mFiles.put(sub + "/" + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        for (Object o : mData.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) ((JSONObject) o).clone();
            if (account.containsKey("expireDays")) {
                account.put("expireTime", mStartedAt + account.getLongValue("expireDays") * 86400000L);
            }
            mAccounts.put(account.getString("user"), account);
        }
    }

    public IptvStandIn begin() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Only tests call this: the one way an activation code is ever accepted. */
    public void acceptActivationCode(String code, String serviceSet, int days) {
        mActivationCodes.put(code, new Object[]{serviceSet, days});
    }

    public static void main(String[] args) throws IOException {
        IptvStandIn standIn = new IptvStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        standIn.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("IPTV service stand-in at " + standIn.getAddress());
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.startsWith("/api/")) {
                return api(session, uri.substring(5));
            }
            if (uri.startsWith("/hls/")) {
                return hls(uri.substring(5).split("/"));
            }
            if (uri.startsWith("/logo/")) {
                return file("logo/" + uri.substring(6), "image/png");
            }
        } catch (Exception e) {
            return refuse(Response.Status.BAD_REQUEST, "badRequest", String.valueOf(e.getMessage()));
        }
        return notFound();
    }

    // ---------------------------------------------------------------- API

    private Response api(IHTTPSession session, String name) throws Exception {
        JSONObject body = new JSONObject();
        if (session.getMethod() == Method.POST) {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            if (files.get("postData") != null) {
                body = JSON.parseObject(files.get("postData"));
            }
        }
        Map<String, String> q = session.getParms();
        String host = "http://" + session.getHeaders().get("host");
        if (name.equals("signin") || name.equals("signup")) {
            return signIn(name.equals("signup"), body.getString("user"), body.getString("password"), host);
        }
        String token = session.getHeaders().get("x-session");
        String user = token == null ? null : mSessions.get(token);
        if (user == null) {
            return refuse(Response.Status.UNAUTHORIZED, "sessionInvalid", "Sign in first");
        }
        JSONObject account = mAccounts.get(user);
        ZoneId tz = q.get("tz") == null ? mZone : ZoneId.of(q.get("tz"));
        switch (name) {
            case "activate":
                return activate(account, body.getString("code"), host);
            case "channels":
                JSONArray channels = new JSONArray();
                for (JSONObject ch : channels(account)) {
                    channels.add(channelJson(ch, host));
                }
                return ok("channels", channels);
            case "epg":
                return ok("channels", epg(account, tz));
            case "vod":
                JSONObject vod = find(mData.getJSONArray("vod"), q.get("id"));
                return vod == null ? notFound() : ok("vod", vodJson(vod, host));
        }
        JSONObject ch = channel(account, q.get("channel"));
        if (ch == null) {
            return notFound();
        }
        long now = System.currentTimeMillis() / 1000;
        long window = ch.getLongValue("timeShiftHours") * 3600;
        switch (name) {
            case "records":
                return ok("days", records(ch, tz));
            case "record/stream":
                JSONObject record = record(ch, q.get("record"));
                return record == null ? notFound() : ok("stream", stream(ch, host + "/hls/record/" + ch.getString("id") + "/" + record.getString("id") + "/index.m3u8"));
            case "timeshift":
            case "timeshift/url":
                if (window == 0) {
                    return refuse(Response.Status.NOT_FOUND, "noTimeShift", "No time-shift on this channel");
                }
                if (name.equals("timeshift")) {
                    JSONObject w = new JSONObject();
                    w.put("start", now - window);
                    w.put("end", now);
                    w.put("now", now);
                    return ok("timeshift", w);
                }
                long start = Math.max(now - window, Math.min(now, Long.parseLong(q.get("start"))));
                return ok("stream", stream(ch, host + "/hls/timeshift/" + ch.getString("id") + "/" + (now - start) + "/index.m3u8"));
        }
        return notFound();
    }

    private Response signIn(boolean signUp, String user, String password, String host) {
        user = user == null ? "" : user.trim();
        password = password == null ? "" : password;
        JSONObject account = mAccounts.get(user);
        if (signUp) {
            if (user.isEmpty() || password.length() < 4) {
                return refuse(Response.Status.BAD_REQUEST, "signUpInvalid", "User name and a password of 4 or more characters are needed");
            }
            account = new JSONObject();
            account.put("user", user);
            account.put("password", password);
            account.put("status", 1);
            account.put("serviceSet", mData.getString("freeSet"));
            if (mAccounts.putIfAbsent(user, account) != null) {
                return refuse(Response.Status.CONFLICT, "userExists", "This user name is taken");
            }
        } else if (user.isEmpty() ? !mData.getBooleanValue("guestAllowed") : account == null || !account.getString("password").equals(password)) {
            return refuse(Response.Status.UNAUTHORIZED, "wrongPassword", "Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, user);
        JSONObject answer = new JSONObject();
        answer.put("ok", true);
        answer.put("session", token);
        answer.put("user", userInfo(account, host));
        return json(Response.Status.OK, answer);
    }

    private Response activate(JSONObject account, String code, String host) {
        Object[] grant = code == null ? null : mActivationCodes.remove(code);
        if (account == null) {
            return refuse(Response.Status.FORBIDDEN, "signInFirst", "Sign in first");
        }
        if (grant == null) {
            return refuse(Response.Status.FORBIDDEN, "authRefused", "This activation code is not valid");
        }
        account.put("status", 3);
        account.put("serviceSet", grant[0]);
        account.put("expireTime", System.currentTimeMillis() + (Integer) grant[1] * 86400000L);
        return ok("user", userInfo(account, host));
    }

    /** The account's user info; a lapsed trial or subscription is a plain account of the free set. */
    private JSONObject userInfo(JSONObject account, String host) {
        JSONObject info = new JSONObject();
        int status = 0;
        String set = mData.getString("guestSet");
        long expire = 0;
        if (account != null) {
            status = account.getIntValue("status");
            set = account.getString("serviceSet");
            expire = account.getLongValue("expireTime");
            if ((status == 2 || status == 3) && expire <= System.currentTimeMillis()) {
                status = 1;
                set = mData.getString("freeSet");
            }
        }
        info.put("userName", account == null ? "" : account.getString("user"));
        info.put("status", status);
        info.put("serviceSet", set);
        info.put("expireTime", status >= 2 ? expire : 0);
        info.put("userAgent", mData.getString("userAgent"));
        info.put("logoServer", host + "/logo/");
        info.put("p2pPeers", mData.getString("p2pPeers"));
        info.put("serviceTime", System.currentTimeMillis());
        return info;
    }

    private List<JSONObject> channels(JSONObject account) {
        String set = userInfo(account, "").getString("serviceSet");
        List<Object> allowed = mData.getJSONObject("serviceSets").getJSONArray(set);
        List<JSONObject> list = new ArrayList<>();
        for (Object o : mData.getJSONArray("channels")) {
            JSONObject ch = (JSONObject) o;
            if (allowed != null && allowed.contains(ch.getString("id"))) {
                list.add(ch);
            }
        }
        return list;
    }

    private JSONObject channel(JSONObject account, String id) {
        for (JSONObject ch : channels(account)) {
            if (ch.getString("id").equals(id)) {
                return ch;
            }
        }
        return null;
    }

    private JSONObject channelJson(JSONObject ch, String host) {
        JSONObject j = new JSONObject();
        for (String key : new String[]{"id", "number", "name", "logo", "hls", "record", "adultCode"}) {
            j.put(key, ch.get(key));
        }
        JSONObject stream = new JSONObject();
        stream.put("id", ch.getString("id") + "-main");
        stream.put("url", host + "/hls/live/" + ch.getString("id") + "/index.m3u8");
        j.put("stream", stream);
        return j;
    }

    private JSONObject stream(JSONObject ch, String url) {
        JSONObject j = new JSONObject();
        j.put("hls", ch.getString("hls"));
        j.put("url", url);
        return j;
    }

    /** A channel's programmes starting from..to (epoch seconds), from its daily schedule. */
    private List<JSONObject> programmes(JSONObject ch, long from, long to) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray schedule = mData.getJSONObject("schedules").getJSONArray(ch.getString("schedule"));
        if (schedule == null) {
            return list;
        }
        LocalDate day = Instant.ofEpochSecond(from).atZone(mZone).toLocalDate().minusDays(1);
        for (; day.atStartOfDay(mZone).toEpochSecond() < to; day = day.plusDays(1)) {
            for (Object o : schedule) {
                JSONArray entry = (JSONArray) o;
                long start = day.atTime(LocalTime.parse(entry.getString(0))).atZone(mZone).toEpochSecond();
                if (start >= from && start < to) {
                    JSONObject p = new JSONObject();
                    p.put("id", String.valueOf(start));
                    p.put("name", entry.getString(2));
                    p.put("start", start);
                    p.put("minutes", entry.getIntValue(1));
                    list.add(p);
                }
            }
        }
        return list;
    }

    /** Items grouped by their day in tz, in order: [{date, key: [...]}]. */
    private static JSONArray byDay(List<JSONObject> items, ZoneId tz, String key) {
        JSONArray days = new JSONArray();
        JSONObject day = null;
        for (JSONObject item : items) {
            String date = Instant.ofEpochSecond(item.getLongValue("start")).atZone(tz).toLocalDate().toString();
            if (day == null || !day.getString("date").equals(date)) {
                day = new JSONObject();
                day.put("date", date);
                day.put(key, new JSONArray());
                days.add(day);
            }
            day.getJSONArray(key).add(item);
        }
        return days;
    }

    private JSONArray epg(JSONObject account, ZoneId tz) {
        LocalDate today = LocalDate.now(tz);
        long from = today.minusDays(mData.getIntValue("guidePastDays")).atStartOfDay(tz).toEpochSecond();
        long to = today.plusDays(mData.getIntValue("guideDays")).atStartOfDay(tz).toEpochSecond();
        JSONArray list = new JSONArray();
        for (JSONObject ch : channels(account)) {
            JSONObject j = new JSONObject();
            j.put("id", ch.getString("id"));
            j.put("days", byDay(programmes(ch, from, to), tz, "programs"));
            list.add(j);
        }
        return list;
    }

    /** A recording channel's programmes of the last recordDays that have ended, linked by id. */
    private List<JSONObject> recordList(JSONObject ch) {
        long now = System.currentTimeMillis() / 1000;
        List<JSONObject> list = new ArrayList<>();
        if (ch.getBooleanValue("record")) {
            for (JSONObject p : programmes(ch, now - mData.getIntValue("recordDays") * 86400L, now)) {
                if (p.getLongValue("start") + p.getIntValue("minutes") * 60L <= now) {
                    list.add(p);
                }
            }
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("prev", i > 0 ? list.get(i - 1).getString("id") : "");
            list.get(i).put("next", i + 1 < list.size() ? list.get(i + 1).getString("id") : "");
        }
        return list;
    }

    private JSONArray records(JSONObject ch, ZoneId tz) {
        return byDay(recordList(ch), tz, "records");
    }

    private JSONObject record(JSONObject ch, String id) {
        for (JSONObject p : recordList(ch)) {
            if (p.getString("id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray array, String id) {
        for (Object o : array) {
            if (((JSONObject) o).getString("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject vodJson(JSONObject vod, String host) {
        JSONObject j = new JSONObject();
        for (String key : new String[]{"id", "name", "enName", "adultCode", "hls"}) {
            j.put(key, vod.get(key));
        }
        JSONArray seasons = new JSONArray();
        for (Object s : vod.getJSONArray("seasons")) {
            JSONObject season = new JSONObject();
            season.put("id", ((JSONObject) s).getString("id"));
            JSONArray clips = new JSONArray();
            for (Object c : ((JSONObject) s).getJSONArray("clips")) {
                JSONObject clip = (JSONObject) ((JSONObject) c).clone();
                clip.put("url", host + "/hls/vod/" + vod.getString("id") + "/" + clip.getString("id") + "/master.m3u8");
                clips.add(clip);
            }
            season.put("clips", clips);
            seasons.add(season);
        }
        j.put("seasons", seasons);
        return j;
    }

    // ---------------------------------------------------------------- HLS

    private Response hls(String[] p) {
        String last = p[p.length - 1];
        if (p.length >= 3 && p[p.length - 2].equals("seg") && last.endsWith(".ts")) {
            return file("media/live" + segFile(last) + ".ts", "video/mp2t");
        }
        long now = System.currentTimeMillis();
        switch (p[0]) {
            case "live":
            case "timeshift":
                if (p.length == (p[0].equals("live") ? 3 : 4) && last.equals("index.m3u8") && find(mData.getJSONArray("channels"), p[1]) != null) {
                    long clock = now - (p.length == 4 ? Long.parseLong(p[2]) * 1000 : 0);
                    long lastSeg = clock / 1000 / SEG_SECONDS - 1;
                    return text(M3U8, playlist(lastSeg - LIVE_WINDOW + 1, LIVE_WINDOW, true, "seg/", ".ts"));
                }
                break;
            case "record":
                JSONObject ch = p.length == 4 ? find(mData.getJSONArray("channels"), p[1]) : null;
                JSONObject record = ch == null ? null : record(ch, p[2]);
                if (record != null) {
                    return text(M3U8, playlist(0, record.getIntValue("minutes") * 60 / SEG_SECONDS, false, "seg/", ".ts"));
                }
                break;
            case "vod":
                return p.length >= 4 ? vodMedia(p) : notFound();
        }
        return notFound();
    }

    private Response vodMedia(String[] p) {
        JSONObject vod = find(mData.getJSONArray("vod"), p[1]);
        JSONObject clip = null;
        for (Object s : vod == null ? new JSONArray() : vod.getJSONArray("seasons")) {
            JSONObject c = find(((JSONObject) s).getJSONArray("clips"), p[2]);
            clip = c == null ? clip : c;
        }
        if (clip == null) {
            return notFound();
        }
        int count = clip.getIntValue("seconds") / SEG_SECONDS;
        String name = p[3];
        JSONObject tracks = mData.getJSONObject("tracks");
        if (p.length == 4) {
            if (name.equals("master.m3u8")) {
                StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
                boolean first = true;
                for (Object lang : vod.getJSONArray("audio")) {
                    b.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"").append(lang).append("\",NAME=\"")
                            .append(tracks.getJSONObject("audio").getString((String) lang)).append("\",DEFAULT=")
                            .append(first ? "YES" : "NO").append(",AUTOSELECT=YES,URI=\"audio_").append(lang).append(".m3u8\"\n");
                    first = false;
                }
                for (Object lang : vod.getJSONArray("subtitles")) {
                    b.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"").append(lang).append("\",NAME=\"")
                            .append(tracks.getJSONObject("subtitles").getJSONArray((String) lang).getString(0))
                            .append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"subs_").append(lang).append(".m3u8\"\n");
                }
                b.append("#EXT-X-STREAM-INF:BANDWIDTH=120000,RESOLUTION=160x90,CODECS=\"avc1.42c00b,mp4a.40.2\",AUDIO=\"aud\"")
                        .append(vod.getJSONArray("subtitles").isEmpty() ? "" : ",SUBTITLES=\"sub\"").append("\nvideo.m3u8\n");
                return text(M3U8, b.toString());
            }
            if (name.equals("video.m3u8")) {
                return text(M3U8, playlist(0, count, false, "v/", ".ts"));
            }
            if (name.matches("(audio|subs)_[a-z]+\\.m3u8")) {
                String lang = name.substring(name.indexOf('_') + 1, name.indexOf('.'));
                boolean audio = name.startsWith("audio");
                if (vod.getJSONArray(audio ? "audio" : "subtitles").contains(lang)) {
                    return text(M3U8, playlist(0, count, false, (audio ? "a/" : "s/") + lang + "/", audio ? ".ts" : ".vtt"));
                }
            }
        } else if (p.length == 5 && name.equals("v")) {
            return file("media/vod_v" + segFile(p[4]) + ".ts", "video/mp2t");
        } else if (p.length == 6 && name.equals("a") && vod.getJSONArray("audio").contains(p[4])) {
            return file("media/vod_a_" + p[4] + segFile(p[5]) + ".ts", "video/mp2t");
        } else if (p.length == 6 && name.equals("s") && vod.getJSONArray("subtitles").contains(p[4])) {
            // One cue per segment, on the segment's own MPEG-TS clock
            long n = Long.parseLong(p[5].replace(".vtt", ""));
            String line = MessageFormat.format(tracks.getJSONObject("subtitles").getJSONArray(p[4]).getString(1), n + 1);
            return text("text/vtt", "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:" + (BASE_PTS + n % SEG_FILES * SEG_SECONDS * 90000L)
                    + ",LOCAL:00:00:00.000\n\n00:00:00.000 --> 00:00:0" + SEG_SECONDS + ".000\n" + line + "\n");
        }
        return notFound();
    }

    private static long segFile(String name) {
        return Long.parseLong(name.substring(0, name.indexOf('.'))) % SEG_FILES;
    }

    /**
     * A media playlist of segments first..first+count-1. The segment files repeat every SEG_FILES
     * segments and their timestamps restart there, so those segments begin a discontinuity.
     */
    private static String playlist(long first, long count, boolean live, String prefix, String ext) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_SECONDS + "\n");
        b.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        b.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first > 0 ? (first - 1) / SEG_FILES : 0).append('\n');
        if (!live) {
            b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        for (long n = first; n < first + count; n++) {
            if (n > 0 && n % SEG_FILES == 0) {
                b.append("#EXT-X-DISCONTINUITY\n");
            }
            b.append("#EXTINF:").append(SEG_SECONDS).append(".000,\n").append(prefix).append(n).append(ext).append('\n');
        }
        if (!live) {
            b.append("#EXT-X-ENDLIST\n");
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- answers

    private Response file(String name, String mime) {
        byte[] bytes = mFiles.get(name);
        if (bytes == null) {
            return notFound();
        }
        return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(bytes), bytes.length);
    }

    private static Response text(String mime, String text) {
        return newFixedLengthResponse(Response.Status.OK, mime + "; charset=utf-8", text);
    }

    private static Response json(Response.Status status, JSONObject json) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", json.toJSONString());
    }

    private static Response ok(String key, Object value) {
        JSONObject answer = new JSONObject();
        answer.put("ok", true);
        answer.put(key, value);
        return json(Response.Status.OK, answer);
    }

    private static Response refuse(Response.Status status, String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("ok", false);
        answer.put("code", code);
        answer.put("message", message);
        return json(status, answer);
    }

    private static Response notFound() {
        return refuse(Response.Status.NOT_FOUND, "notFound", "Not found");
    }
}
