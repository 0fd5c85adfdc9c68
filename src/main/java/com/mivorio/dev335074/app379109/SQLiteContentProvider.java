/*
 * Abstract ContentProvider base that keeps a separate Boolean value for each thread.
 */
package com.mivorio.dev335074.app379109;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
