// Stand-in for the maker's HTTP tools library, which no registry serves: only what this client calls.
package com.syratec.dataservices.tools.http.exceptions;

import lombok.Getter;

/**
 * An HTTP error answer that no typed exception covers; keeps the HTTP status.
 */
@Getter
public class HttpException extends RuntimeException {

    private final int status;

    private HttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public static HttpException with(int status, String message) {
        return new HttpException(status, message);
    }
}
