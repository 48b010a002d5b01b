/*
 * Contract for a paged, refreshable list view that keeps a page number, a pagination object and a
 * search query, and exposes content types. It also hides loading, shows errors and messages, and
 * reacts to load-more and refresh.
 */
package app.callbacks;

import com.melrodex.models.Pagination;

public interface PaginatedView {

    void hideLoading();

    void setRefreshing(boolean refreshing);

    String getFilterContentType();

    String getContentType();

    void setSearchQuery(String query);

    void showError(String message);

    void showMessage(String message);

    void setPage(int page);

    int getPage();

    void onLoadMore();

    void onRefresh();

    Pagination getPagination();
    void setPagination(Pagination pagination);
}
