/*
 * Abstract content provider base holding a ThreadLocal Boolean, one value per thread.
 */
package uk.dralarix.drmylesmunroe;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
