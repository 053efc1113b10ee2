/*
 * A Lombok data holder with a builder for one labelled link; both fields are plain strings and are
 * not checked.
 */
package com.garlania.service.api.banner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user community link: its label and URL.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiCommunity {
    private String label;
    private String url;
}
