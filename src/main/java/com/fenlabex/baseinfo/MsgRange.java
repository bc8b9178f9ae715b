/*
 * Describes an inclusive span of message ids, and the two-argument constructor keeps mMaxId at or
 * above mMinId. It offers point tests, an overlap test and a union. combine merges only spans that
 * overlap, while forceCombine always writes the span covering both.
 */
package com.fenlabex.baseinfo;

public class MsgRange {
	public int 	mMaxId = 0;
	public int 	mMinId = 0;
	
	public MsgRange() {
		
	}
	
	/**
	 * Arguments given in the wrong order are swapped: (3, 9) stores max 9 and min 3.
	 */
	public MsgRange(int maxId, int minId) {
		if (minId > maxId) {
			int tmp = minId; minId = maxId; maxId = tmp;
		}
		mMaxId = maxId;
		mMinId = minId;
	}
	
	@Override
	public String toString() {
		// A single-id range prints as "5", and any other range as "9,3", max first.
		return mMaxId == mMinId ? "" + mMaxId : mMaxId + "," + mMinId;
	}
	
	/**
	 * Spans overlap when the smaller max is at least the larger min. For example, [3,9] and [9,12]
	 * give 9 >= 9, so touching endpoints count. A null argument gives false.
	 */
	public boolean isIntersect(MsgRange range) {
		boolean intersect = false;
		if (range != null) {
			long maxMin = Math.min(mMaxId, range.mMaxId);
			long minMax = Math.max(mMinId, range.mMinId);
			if(maxMin >= minMax){
				intersect = true;
			}
		}
		return intersect;
	}
	
	/**
	 * Half-open test: id equal to mMinId is inside, id equal to mMaxId is not.
	 */
	public boolean isCloseOpenIntersect(long id) {
		return mMaxId > id && id >= mMinId;
	}
	
	public boolean isCloseIntersect(long id) {
		return mMaxId >= id && id >= mMinId;
	}
	
	// CombineRange = (this U inRange)
	public boolean combine(MsgRange inRange) {
		return combine(this, inRange, this);
	}
	public boolean forceCombine(MsgRange inRange) {
		return forceCombine(this, inRange, this);
	}
	
	public static boolean combine(MsgRange inRange0, MsgRange inRange1, MsgRange outRange) {
		boolean ret = false;
		if (inRange0.isIntersect(inRange1)) {
			ret = forceCombine(inRange0, inRange1, outRange);
		}
		return ret;
	}
	
	// union of both ranges, whether or not they intersect
	public static boolean forceCombine(MsgRange inRange0, MsgRange inRange1, MsgRange outRange) {
		// For example, [3,5] and [8,9] give [3,9], which also covers the gap 6–7. The output may
		// be one of the inputs, since each bound is read before it is written.
		outRange.mMaxId = Math.max(inRange0.mMaxId, inRange1.mMaxId);
		outRange.mMinId = Math.min(inRange0.mMinId, inRange1.mMinId);
		return true;
	}
}
