package com.brivetor.core;

import java.util.ArrayList;
import java.util.HashMap;

/** The service's answers that are not app data themselves. */
public class ApiEntity {

    /** The account as the service reports it at sign-in. */
    public static class UserAppInfoCls {
        public String strUserName = "";
        /** 0 not signed in (guest), 1 signed in, 2 trial, 3 subscribed; 2 and 3 expire. */
        public int nAccountStatus;
        public String strServiceSet = "";
        /** Expiry, epoch ms; 0 when the status has none. */
        public long lExpireTime;
        /** User agent for the player's requests; may be empty. */
        public String strUserAgent = "";
        /** Prefix of the channels' logo paths. */
        public String strLogoServer = "";
        /** "0" hides the P2P peers badge. */
        public String galvilorPeers = "";
        /** The service's clock when it answered, epoch ms. */
        public long lServiceTime;
    }

    public static class ChannelArrayInfoCls {
        public ArrayList<DataEntity.ChannelIdInfoCls> mChannelIdInfoClsArry = new ArrayList<>();
    }

    /** The guide of every channel, by channel id (DataCenter.epgCache). */
    public static class EpgCacheCls {
        public HashMap<String, DataEntity.ChannelEpg> epgMap = new HashMap<>();
    }

    /** A channel's recordings: its days in ascending order, each with its recordings. */
    public static class DateArrayInfoCls {
        public ArrayList<DataEntity.DateCls> mDateClsArry = new ArrayList<>();
    }

    /** A channel's time-shift window, epoch seconds; lCurrentpts is the live edge. */
    public static class TimeShiftInfoCls {
        public long lStartpts;
        public long lEndpts;
        public long lCurrentpts;
    }
}
