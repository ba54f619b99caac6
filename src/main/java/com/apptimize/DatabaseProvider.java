/*
 * Supplies a single Database built from the stored context, type and executor; getDatabase is
 * synchronized, so concurrent first calls create only one instance, and later calls return it.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class DatabaseProvider implements ConfigSource {
    
    private Database database;
    final DatabaseType dbType;
    final Context context;
    final ThreadPoolExecutor threadPoolExecutor;

    DatabaseProvider(Context context, DatabaseType dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    // Creates the database lazily on first request
    @Override
    public synchronized Database getDatabase() {
        if (database == null) {
            database = new Database(context, dbType, threadPoolExecutor);
        }
        return database;
    }
}
