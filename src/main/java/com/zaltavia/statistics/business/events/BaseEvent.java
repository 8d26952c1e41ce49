package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

/**
 * A record of one statistics table. toContentValues gives the row, keyed by column name.
 */
public abstract class BaseEvent {

    public abstract ContentValues toContentValues();
}
