// Stand-in for the maker's HTTP tools library, which no registry serves: only what this client calls.
package com.syratec.dataservices.tools.http.exceptions.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Body of an error answer: a code, a message and the details, never null.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpError {
    private String code;
    private String message;
    private List<HttpErrorDetail> details = new ArrayList<>();
}
