/*
 * Contract for adding event data, with a count, in a given Context.
 */
package com.zaltavia.statistics.business.manager;

import android.content.Context;

public interface EventDataManager {

    public void addEventData(Context context, EventDataInfos  dataInfos, int counts);

}
