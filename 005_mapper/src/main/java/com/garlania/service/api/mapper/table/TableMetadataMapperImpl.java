/*
 * Joins the decorator to TableMetadataMapperImpl_. The public no-argument constructor creates the
 * plain mapper and hands it to the decorator as the delegate.
 */
package com.garlania.service.api.mapper.table;

public class TableMetadataMapperImpl extends TableMetadataMapperDecorator
        implements TableMetadataMapper {

    /**
     * Holds the same delegate object as the decorator's own private field.
     */
    private final TableMetadataMapper delegate;

    public TableMetadataMapperImpl() {
        this( new TableMetadataMapperImpl_() );
    }

    private TableMetadataMapperImpl(TableMetadataMapperImpl_ delegate) {
        super( delegate );
        this.delegate = delegate;
    }

}
