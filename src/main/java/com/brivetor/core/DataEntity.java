package com.brivetor.core;

import java.util.ArrayList;
import java.util.Date;

/**
 * The service's data as the app holds it: channels and their streams, the guide, recordings and
 * VOD titles with their clips. ApiServer fills these from the service's answers.
 */
public class DataEntity {

    /** A channel's extra settings: strDisallowActionConfig is its adult code, "" for none. */
    public static class JsonConfigInfoCls {
        public String strDisallowActionConfig = "";
    }

    /** A VOD title's restriction: strDisallowActConfig is its adult code, "" for none. */
    public static class GetDisAllowInfoCls {
        public String strDisallowActConfig = "";
    }

    /** A channel's live stream. */
    public static class StreamIdInfoCls {
        public String strStreamId = "";
        public String strUrl = "";
    }

    public static class ChannelIdInfoCls {
        public String strChannelId = "";
        /** The channel number, as typed on the number keys. */
        public int nKeyCode;
        public String strName = "";
        /** Appended to the user info's strLogoServer; "" for no logo. */
        public String strLogoPath = "";
        /** "on" for an HLS stream. */
        public String strHlsPull = "";
        /** The channel has recordings (catch-up). */
        public boolean bRecord;
        public JsonConfigInfoCls jsonConfigInfo = new JsonConfigInfoCls();
        public StreamIdInfoCls mStreamIdInfoCls = new StreamIdInfoCls();
    }

    /** A day of the guide or of the recordings, and its items in time order. */
    public static class DateCls {
        /** The day as yyyy-MM-dd (AppContext.mDayFormat). */
        public String strDate = "";
        /** The day's midnight. */
        public Date mDate;
        public ArrayList<EpgItem> programs = new ArrayList<>();
    }

    /** A row of the guide: a programme or a recording. */
    public static class EpgItem {
        public String strName = "";
        /** Start as HH:mm, for the guide's rows. */
        public String strTime = "";
        /** Start and end as HH:mm-HH:mm, for the control panel. */
        public String timeText = "";
        /** Start, epoch ms. */
        public long startTime;
        public int durationMinutes;
        /** The day this item is listed under. */
        public DateCls mDateCls;
    }

    public static class EpgProgram extends EpgItem {
        /** Width of the name as measured on the control panel; 0 until measured. */
        public int textWidth;
        /** The following programme of the channel, across days; null for the last. */
        public EpgProgram nextProgram;
    }

    /** A recording of a channel. */
    public static class StreamInfoArrayCls extends EpgItem {
        public String strRecordId = "";
        /** The previous recording of the channel, or null. */
        public StreamInfoArrayCls mPrevRecord;
        /** The next recording of the channel, or null. */
        public StreamInfoArrayCls mNextRecord;
    }

    /** Where to play a recording or a time-shift. */
    public static class GetStreamInfoCls {
        public String strHlsPull = "";
        public String strUrl = "";
    }

    /** A channel's guide: its days, each with its programmes. */
    public static class ChannelEpg {
        public String strChannelId = "";
        public ArrayList<DateCls> dates = new ArrayList<>();
    }

    /** A VOD title; mClipList holds the clips of all its seasons in order. */
    public static class VodInfoCls {
        public String strVodId = "";
        public String strName = "";
        public String strEnName = "";
        public GetDisAllowInfoCls mGetDisAllowInfoCls = new GetDisAllowInfoCls();
        public ArrayList<GetClipIdInfoCls> mClipList = new ArrayList<>();
    }

    /** A clip (episode) of a VOD title. */
    public static class GetClipIdInfoCls {
        public String strClipId = "";
        public String strName = "";
        public String strHlsPull = "";
        public String strUrl = "";
        public String strSeasonId = "";
        /** Position among all the title's clips, from 0. */
        public int nIndex;
        /** Position of its season, from 0. */
        public int nSeasonIndex;
        /** Position within its season, from 0. */
        public int nEpisodeIndex;
    }
}
