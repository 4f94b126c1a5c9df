/*
 * Holds per-stream state: the sequence number of the last frame and a map of FrameInfo by long
 * key. The map is null until it is set, and the getter hands out that same map object.
 */
package org.quaroro.rtp;

import java.util.HashMap;

public class StreamInfo {
			int lastFrameSeqNo=0 ;
			HashMap<Long, FrameInfo> videoFrameCollection ;
			
			public int getLastFrameSeqNo() {
				return lastFrameSeqNo;
			}
			public void setLastFrameSeqNo(int lastFrameSeqNo) {
				this.lastFrameSeqNo = lastFrameSeqNo;
			}
			/**
			 * @return HashMap<Long, FrameInfo>
			 */
			public HashMap<Long, FrameInfo> getVideoFrameCollection() {
				return videoFrameCollection;
			}
			public void setVideoFrameCollection(
					HashMap<Long, FrameInfo> videoFrameCollection) {
				this.videoFrameCollection = videoFrameCollection;
			}
	

}
