package com.galvilor.core.abs;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

import java.util.Map;

class PeerLoadCallback implements SegmentLoaderCallback {
    final SegmentScheduler owner;
    final DataChannel channel;
    final SegmentBase segment;
    final Map headers;
    final String segId;

    PeerLoadCallback(SegmentScheduler scheduler, DataChannel dataChannel, SegmentBase segmentBase, Map map, String id)
    {
        owner = scheduler;
        channel = dataChannel;
        segment = segmentBase;
        headers = map;
        segId = id;
    }

    public void onFailure(String failedSegId, boolean needRetry)
    {
        // Ignored if the segment became local in the meantime. The channel's current downloading
        // state decides whether handlePeerLoad may wait for the rest.
        if (!owner.localSegIds.contains(failedSegId))
            owner.handlePeerLoad(channel, segment, headers, needRetry, channel.isDownloading());
    }

    public void onResponse(byte[] buffer, String contentType)
    {
        // A late peer response for a segment that is already local is dropped. Otherwise the
        // buffer is stored and whoever waits on segId is woken.
        if (owner.localSegIds.contains(segId)) {
            if (LoggerUtil.isDebug())
                Logger.d("p2pLoadSegment ignore " + segId);
            return;
        } else {
            segment.setBuffer(buffer);
            segment.setContentType(contentType);
            GuardedObject.fireEvent(segId, segment);
            return;
        }
    }
}
