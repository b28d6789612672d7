/*
 * Abstract ContentProvider base that holds only a per-thread Boolean, inTransaction.
 */
package com.quarolio.Howes;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
