// Paging headers read from each list response: X-Pagination-Page, X-Pagination-Per-Page, X-Pagination-Total.
package io.wellanor.wellanorSdk;

import retrofit.Response;

/**
 * Each field is 0 when its header is absent from the response.
 */
public class Pagination {

    public final int page;
    public final int perPage;
    public final int total;

    public Pagination(Response<?> response) {
        page = readHeader(response, "X-Pagination-Page");
        perPage = readHeader(response, "X-Pagination-Per-Page");
        total = readHeader(response, "X-Pagination-Total");
    }

    private static int readHeader(Response<?> response, String name) {
        String value = response.headers().get(name);
        if (value == null) {
            return 0;
        }
        // Surrounding whitespace is trimmed. A value that is not a decimal int makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        return Integer.parseInt(value.trim());
    }
}
