/*
 * Extends class metadata with a list of button metadata; equality, hash code and toString also
 * take in the superclass fields through callSuper.
 */
package com.garlania.service.api.table;

import com.garlania.service.api.ApiClassMetadata;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class ApiTableMetadata extends ApiClassMetadata {
    public List<ApiButtonMetadata> buttons;
}
