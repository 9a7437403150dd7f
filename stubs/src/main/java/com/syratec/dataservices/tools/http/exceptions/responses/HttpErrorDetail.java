// Stand-in for the maker's HTTP tools library, which no registry serves: only what this client calls.
package com.syratec.dataservices.tools.http.exceptions.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpErrorDetail {
    private String code;
    private String message;
}
