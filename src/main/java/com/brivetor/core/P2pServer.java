package com.brivetor.core;

import android.os.SystemClock;

import com.brivetor.utility.HttpUtility;
import com.brivetor.utility.LogUtility;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.sdk.P2pEngine;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Finds the URL of what is to be played (live, time-shift, recording, VOD clip) and hands it to
 * the player, which opens it through the P2P engine; reports the engine's statistics and the
 * current channel's time-shift window. Every answer comes on the main thread.
 */
public class P2pServer {

	public interface onPlayUrl {
		void onPlay(String url);
	}

	public interface StatListener {
		void onStatResult(boolean success, stGetStreamInfo stream);
	}

	public interface PtsCallback {
		void onPtsResult(boolean success, strunct_GetPtsInfo pts);
	}

	/**
	 * lSpeedin: bytes per second downloaded (HTTP and peers) over the last SPEED_WINDOW_MS;
	 * nT: peers connected now; nS: segments sent to peers; nR: segments received from peers
	 * (both since the current stream began).
	 */
	public static class stGetStreamInfo {
		public long lSpeedin;
		public int nT, nS, nR;
	}

	/** A time-shift window in epoch seconds; lCurrentpts is the playing position. */
	public static class strunct_GetPtsInfo {
		public long lStartpts, lEndpts, lCurrentpts;
	}

	private static final long SPEED_WINDOW_MS = 2000;

	private final AppContext mAppCtx;
	//每次播放或停止加一，迟到的旧请求结果被丢弃
	private int nPlayId;
	private DataEntity.ChannelIdInfoCls mChannelIdInfoCls;
	//时移：播放位置落后直播多少秒，直播时为0
	private long lShiftBehind;

	private boolean bListening;
	private int nPeers, nSent, nReceived;
	//{time ms, bytes} of recent downloads
	private final ArrayDeque<long[]> mDownloads = new ArrayDeque<>();

	// Delivered on the main thread, like getStat.
	private final P2pStatisticsListener mStatisticsListener = new P2pStatisticsListener() {
		@Override
		public void onPeers(List<String> peers) {
			nPeers = peers == null ? 0 : peers.size();
		}

		@Override
		public void onP2pUploaded(long bytes) {
			nSent++;
		}

		@Override
		public void onP2pDownloaded(long bytes, int speed) {
			nReceived++;
			downloaded(bytes);
		}

		@Override
		public void onHttpDownloaded(long bytes) {
			downloaded(bytes);
		}

		@Override
		public void onServerConnected(boolean connected) {
		}
	};

	public P2pServer(AppContext appCtx) {
		mAppCtx = appCtx;
	}

	public void playLive(DataEntity.ChannelIdInfoCls channel, DataEntity.StreamIdInfoCls stream, onPlayUrl cb) {
		LogUtility.log("P2pServer", "playLive " + channel.strName);
		int id = begin(channel);
		play(id, stream.strUrl, cb);
	}

	/** Plays the channel from startTime (epoch seconds) on, at the service's time-shift URL. */
	public void playTimeShift(DataEntity.ChannelIdInfoCls channel, DataEntity.StreamIdInfoCls stream, final long startTime, final onPlayUrl cb) {
		LogUtility.log("P2pServer", "playTimeShift " + channel.strName + " " + startTime);
		final int id = begin(channel);
		mAppCtx.mApiServer.apiServerTimeShiftUrl(channel.strChannelId, startTime, new ApiServer.classType<DataEntity.GetStreamInfoCls>() {
			@Override
			public void onResult(boolean isOK, ApiServer.Response<DataEntity.GetStreamInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
				if (isOK && id == nPlayId) {
					lShiftBehind = Math.max(0, AppContext.getDate().getTime() / 1000 - startTime);
				}
				play(id, isOK ? response.mType.strUrl : null, cb);
			}
		});
	}

	/** Plays a recording: its stream's URL, asked of the service when getStreamInfo has none. */
	public void playRecord(DataEntity.ChannelIdInfoCls channel, DataEntity.StreamInfoArrayCls record, DataEntity.GetStreamInfoCls getStreamInfo, final onPlayUrl cb) {
		LogUtility.log("P2pServer", "playRecord " + channel.strName + " " + record.strName);
		final int id = begin(channel);
		if (!getStreamInfo.strUrl.isEmpty()) {
			play(id, getStreamInfo.strUrl, cb);
			return;
		}
		mAppCtx.mApiServer.apiServerRecordStream(channel.strChannelId, record, new ApiServer.classType<DataEntity.GetStreamInfoCls>() {
			@Override
			public void onResult(boolean isOK, ApiServer.Response<DataEntity.GetStreamInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
				play(id, isOK ? response.mType.strUrl : null, cb);
			}
		});
	}

	public void playVod(DataEntity.VodInfoCls vod, DataEntity.GetClipIdInfoCls clip, onPlayUrl cb) {
		LogUtility.log("P2pServer", "playVod " + vod.strName + " " + clip.strName);
		int id = begin(null);
		play(id, clip.strUrl, cb);
	}

	/** Ends the stream's P2P session; answers still on their way are dropped. */
	public void stopPlay() {
		LogUtility.log("P2pServer", "stopPlay");
		begin(null);
		if (P2pEngine.getInstance() != null) {
			P2pEngine.getInstance().stopP2p();
		}
	}

	public void getStat(final StatListener listener) {
		final P2pEngine engine = P2pEngine.getInstance();
		mAppCtx.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (engine == null) {
					listener.onStatResult(false, null);
					return;
				}
				long now = SystemClock.elapsedRealtime();
				prune(now);
				stGetStreamInfo info = new stGetStreamInfo();
				for (long[] d : mDownloads) {
					info.lSpeedin += d[1];
				}
				info.lSpeedin = info.lSpeedin * 1000 / SPEED_WINDOW_MS;
				info.nT = nPeers;
				info.nS = nSent;
				info.nR = nReceived;
				listener.onStatResult(true, info);
			}
		});
	}

	/** The current channel's time-shift window from the service, with the playing position. */
	public void getPts(final PtsCallback cb) {
		final DataEntity.ChannelIdInfoCls channel = mChannelIdInfoCls;
		if (channel == null) {
			mAppCtx.mHandler.post(new Runnable() {
				@Override
				public void run() {
					cb.onPtsResult(false, null);
				}
			});
			return;
		}
		mAppCtx.mApiServer.apiServerTimeShift(channel.strChannelId, new ApiServer.classType<ApiEntity.TimeShiftInfoCls>() {
			@Override
			public void onResult(boolean isOK, ApiServer.Response<ApiEntity.TimeShiftInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
				if (!isOK) {
					cb.onPtsResult(false, null);
					return;
				}
				strunct_GetPtsInfo pts = new strunct_GetPtsInfo();
				pts.lStartpts = response.mType.lStartpts;
				pts.lEndpts = response.mType.lEndpts;
				// The service's lCurrentpts is the live edge.
				pts.lCurrentpts = Math.max(pts.lStartpts, response.mType.lCurrentpts - (channel == mChannelIdInfoCls ? lShiftBehind : 0));
				cb.onPtsResult(true, pts);
			}
		});
	}

	/** A new stream (or none): earlier answers are dropped and the statistics start over. */
	private int begin(DataEntity.ChannelIdInfoCls channel) {
		mChannelIdInfoCls = channel;
		lShiftBehind = 0;
		nSent = 0;
		nReceived = 0;
		mDownloads.clear();
		if (!bListening && P2pEngine.getInstance() != null) {
			P2pEngine.getInstance().addP2pStatisticsListener(mStatisticsListener);
			bListening = true;
		}
		return ++nPlayId;
	}

	/** Hands url to the player on the main thread, unless another play or a stop came since. */
	private void play(final int id, final String url, final onPlayUrl cb) {
		mAppCtx.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (id != nPlayId) {
					return;
				}
				if (url == null || url.isEmpty()) {
					LogUtility.log("P2pServer", "no URL to play");
					return;
				}
				cb.onPlay(url);
			}
		});
	}

	private void downloaded(long bytes) {
		long now = SystemClock.elapsedRealtime();
		mDownloads.add(new long[]{now, bytes});
		prune(now);
	}

	private void prune(long now) {
		while (!mDownloads.isEmpty() && mDownloads.peekFirst()[0] < now - SPEED_WINDOW_MS) {
			mDownloads.removeFirst();
		}
	}
}
