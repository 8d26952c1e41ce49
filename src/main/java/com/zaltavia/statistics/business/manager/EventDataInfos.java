package com.zaltavia.statistics.business.manager;

/**
 * The encoded records a manager took and how many they are.
 */
public class EventDataInfos {
    private byte[] mEventDataArray;
    private short mEventCount;

    public byte[] getmEventDataArray() {
        return mEventDataArray;
    }

    public void setmEventDataArray(byte[] eventDataArray) {
        mEventDataArray = eventDataArray;
    }

    public short getmEventCount() {
        return mEventCount;
    }

    public void setmEventCount(short eventCount) {
        mEventCount = eventCount;
    }
}
