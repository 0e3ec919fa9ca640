package com.galvilor.core.abs;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentManager;

import java.util.Iterator;

class ManagerObserver
        implements SegmentManager.Observer
{
    final SegmentScheduler owner;
    ManagerObserver(SegmentScheduler scheduler)
    {
        owner = scheduler;
    }

    public void onDiskSegmentRemoved(long sn, String segId)
    {
        // Disk removals are handled only when mesh streaming is off. Connected peers are then told
        // the segment is lost.
        if (!owner.enableMeshStream && owner.localSegIds.contains(segId))
        {
            owner.localSegIds.remove(segId);
            owner.segmentPeerCounts.remove(segId);
            Iterator iterator = owner.peerManager.getPeers().iterator();
            while (iterator.hasNext())
            {
                DataChannel dataChannel = (DataChannel)iterator.next();
                if (dataChannel.connected)
                    dataChannel.sendMsgLost(sn, segId);
            }
        }
    }

    public void onMemorySegmentRemoved(long sn, String segId)
    {
        // Memory removals are handled only when mesh streaming is on. The id is dropped locally
        // and no message is sent to peers.
        if (owner.enableMeshStream)
        {
            owner.localSegIds.remove(segId);
            owner.segmentPeerCounts.remove(segId);
        }
    }

    public void onSegmentAdded(String segId, SegmentBase segmentBase)
    {
        // Wakes any peer request or peer load blocked on this segment.
        owner.notifyWaiter(segId);
    }
}
