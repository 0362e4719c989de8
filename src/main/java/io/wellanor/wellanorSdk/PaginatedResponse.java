/*
 * Pairs a result with paging figures read from a Retrofit response's headers. The second
 * constructor lets a caller store a converted result in place of the raw body.
 */
package io.wellanor.wellanorSdk;

import retrofit.Response;

public class PaginatedResponse<T> {

    private final T result;
    private final Pagination pagination;

    public PaginatedResponse(Response<T> response) {
        this(response.body(), new Pagination(response));
    }

    public PaginatedResponse(Response<?> response, T result) {
        this(result, new Pagination(response));
    }

    public PaginatedResponse(T result, Pagination pagination) {
        this.result = result;
        this.pagination = pagination;
    }

    public T getResult() {
        return result;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
