/*
 * Tracks paging state for list queries: a start index, a page size (count, default 10), a server
 * total and query strings. Several getters derive their result from startIndex, count and total
 * instead of returning the stored field, and the Parcel carries every field except offlineQuery
 * and filterTotal.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Pagination implements Parcelable {

    private int startIndex;

    private int count = 10;

    private int total;

    private boolean more;

    private int lastIndex;

    private int tempCount;

    private String query;
    private String queryText;

    private int page;

    private String offlineQuery;

    private int filterTotal;


    public Pagination() {
    }

    public Pagination(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * The lastIndex stored here is replaced by startIndex + count on the next getLastIndex call.
     */
    public Pagination(int startIndex, int lastIndex) {
        this.startIndex = startIndex;
        this.lastIndex = lastIndex;
    }

    /**
     * Reads in writeToParcel's order; offlineQuery and filterTotal are not carried, so after a
     * round trip getOfflineQuery returns {} and getFilterTotal returns 0.
     */
    protected Pagination(Parcel in) {
        startIndex = in.readInt();
        count = in.readInt();
        tempCount = in.readInt();
        total = in.readInt();
        more = in.readByte() != 0;
        lastIndex = in.readInt();
        query = in.readString();
        queryText = in.readString();
        page = in.readInt();

    }

    public static final Creator<Pagination> CREATOR = new Creator<Pagination>() {
        @Override
        public Pagination createFromParcel(Parcel in) {
            return new Pagination(in);
        }

        @Override
        public Pagination[] newArray(int size) {
            return new Pagination[size];
        }
    };

    public int getCount() {
        return count;
    }

    public int getFilterTotal() {
        return filterTotal;
    }

    /**
     * Recomputes and stores lastIndex on each call; with startIndex 20 and count 10 it returns 30.
     */
    public int getLastIndex() {
        lastIndex = getStartIndex() + count;
        return lastIndex;
    }

    /**
     * Returns the text {} of an empty JSON object when no query is set, so callers never receive
     * null.
     */
    public String getOfflineQuery() {
        if (offlineQuery == null) {
            return "{}";
        } else {
            return offlineQuery;
        }
    }

    /**
     * Derives the zero-based page from startIndex by integer division and ignores the page field;
     * startIndex 25 with count 10 gives page 2. A count of 0 throws ArithmeticException.
     */
    public int getPage() {
        int page = startIndex / count;
        return page;
    }

    public String getQuery() {
        // Same null fallback to {} as getOfflineQuery.
        if (query == null) {
            return "{}";
        } else {
            return query;
        }
    }

    public String getQueryText() {
        return queryText;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getTempCount() {
        return tempCount;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Recomputes more as total greater than startIndex, overwriting any value given to setMore;
     * with total 35, startIndex 30 gives true and startIndex 40 gives false.
     */
    public boolean isMore() {
        int more_records = total - startIndex;
        if (more_records > 0) {
            more = true;
        } else {
            more = false;
        }
        return more;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFilterTotal(int filterTotal) {
        this.filterTotal = filterTotal;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public void setOfflineQuery(String offlineQuery) {
        this.offlineQuery = offlineQuery;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setTempCount(int tempCount) {
        this.tempCount = tempCount;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(startIndex);
        dest.writeInt(count);
        dest.writeInt(tempCount);
        dest.writeInt(total);
        dest.writeByte((byte) (more ? 1 : 0));
        dest.writeInt(lastIndex);
        dest.writeString(query);
        dest.writeString(queryText);
        dest.writeInt(page);
    }
}
