package com.garlania.service.meta.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so it can be read by reflection from fields and methods. An unset order is
 * -1 and unset string attributes are empty.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TableColumnInfo {
    
    // Column kind. DATA is the default.
    enum Type {
        DATA, INTERNAL_ID;
    }
    
    /**
     * Column name to be used in GUI table
     * @return column name
     */
    public String name() default ""; 
    
    /**
     * Initial column order
     * @return column order
     */
    public int order() default -1;    
    
    /**
     * Flag to signal that this column value should be shown as 'NA' when empty
     * @return whether empty values are shown as 'NA'
     */
    public boolean showEmptyAsNA() default false;
    
    /**
     * Column editor type
     * @return column editor
     */
    public EditorEnum editor() default EditorEnum.NONE;

    // An empty string is the default.
    public String errorKey() default "";
    
    public Type type() default Type.DATA;
    
    public String suffixIconSupplier() default "";
    
    public String tooltipSupplier() default "";
    
    public String nameFunction() default "";
}
