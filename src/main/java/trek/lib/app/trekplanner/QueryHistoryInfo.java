/*
 * Realm record for one search-history entry, keyed by the query text and stamped with the time it
 * was saved.
 */
package trek.lib.app.trekplanner;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class QueryHistoryInfo extends RealmObject {

    /**
     * As the primary key, each distinct query string maps to at most one record.
     */
    @PrimaryKey
    private String queryString;
    private Date   searchDate;

    /**
     * Realm needs a no-argument constructor; this one passes an empty query, and the current time
     * is still stamped.
     */
    public QueryHistoryInfo() {
        this("");
    }

    public QueryHistoryInfo(String queryString) {
        setQueryString(queryString);
        setSearchDate(new Date());
    }

    public String getQueryString() {
        return queryString;
    }

    public Date getSearchDate() {
        return searchDate;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setSearchDate(Date searchDate) {
        this.searchDate = searchDate;
    }

}
