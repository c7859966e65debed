/*
 * Sets the query builder's table and returns an empty StringBuilder for the caller to fill.
 */
package app.track;

import android.database.sqlite.SQLiteQueryBuilder;

public final class SqlQueries {

    public static StringBuilder beginQuery(SQLiteQueryBuilder qb, String table){
        qb.setTables(table) ;
        return new StringBuilder();
    }

}
