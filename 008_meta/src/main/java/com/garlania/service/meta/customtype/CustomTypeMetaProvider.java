/*
 * Builds class metadata for custom types by reflection. Each field carrying the Parameter
 * annotation becomes a property: its name comes from the field, and its text and editable flag
 * come from the annotation. Its editor is chosen from the annotation's type. The list variant
 * builds metadata for every custom type and intersects their property lists, so the caller gets
 * only the properties that all of them share.
 */
package com.garlania.service.meta.customtype;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.meta.table.EditorEnum;

import java.util.ArrayList;
import java.util.List;

public class CustomTypeMetaProvider {
    /**
     * Builds metadata that keeps only the properties shared by every given custom type. The first
     * element that yields metadata supplies the data class and id. An empty list throws IndexOutOfBoundsException from
     * get(0).
     */
    public static CustomTypeMetadata generateCustomTypeMetadata(List<CustomType<?>> customTypes) {
        // Seeds the result from the first element. This is null when that element or its class is
        // null; the loop then adopts the first non-null metadata instead. The method returns null
        // if no element yields any.
        CustomTypeMetadata customTypeMetadata = generateMetadata(customTypes.get(0));
        
        // The first element is visited again, and its fresh metadata has equal properties, so
        // retaining against it removes nothing.
        for (CustomType ct : customTypes) {
            CustomTypeMetadata customTypeMetadataTemp = generateMetadata(ct);
            if (null != customTypeMetadataTemp) {
                if (null == customTypeMetadata) {
                    customTypeMetadata = customTypeMetadataTemp;
                } else {
                    // Equality comes from Lombok's generated equals on CustomTypePropertyMetadata,
                    // which compares every field. A property survives only if the other type has
                    // one with the same name, text, editor and editable flag.
                    customTypeMetadata.getProperties().retainAll(customTypeMetadataTemp.getProperties());
                }
            }
            
        }
        return customTypeMetadata;
    }
    
    /**
     * Returns null for a null custom type or one without a class; the list variant skips such
     * entries.
     */
    public static CustomTypeMetadata generateMetadata(CustomType ct) {
        if (ct != null && ct.getCls() != null) {
            return generateMetadata(ct.getCls());
        }
        
        return null;
    }
    
    public static CustomTypeMetadata generateMetadata(Class<?> ctClass) {
        CustomTypeMetadata customTypeMetadata = new CustomTypeMetadata();
        
        customTypeMetadata.setDataClass(ctClass);
        customTypeMetadata.setClassId(ctClass.getName());
        List<CustomTypePropertyMetadata> properties = new ArrayList<>();
        
        // The getter is left unset on each property. Nullable, sortable and filterable stay false
        // because the property class hard-codes them.
        ReflectionUtil.getFieldsWithAnnotation(ctClass, Parameter.class).forEach(field -> {
            var annotation = field.getAnnotation(Parameter.class);
            CustomTypePropertyMetadata propertyDescriptor = new CustomTypePropertyMetadata();
            propertyDescriptor.setPropertyName(field.getName());
            propertyDescriptor.setPropertyText(annotation.name());
            propertyDescriptor.setEditor(mapParameterToEditorEnum(annotation));
            propertyDescriptor.setEditable(annotation.editable());
            properties.add(propertyDescriptor);
        });
        customTypeMetadata.setProperties(properties);
        return customTypeMetadata;
    }

    /**
     * Many combo editor types collapse to COMBO. Any annotation type not listed here throws
     * RuntimeException, so a new annotation type needs its own case.
     */
    private static EditorEnum mapParameterToEditorEnum(Parameter annotation) {
        switch (annotation.type()) {
            case CustomerCombo:
            case FacilityCombo:
            case FactoryCombo:
            case MeasurementUnitTimeEditor:
            case MeasurementUnitVolumeEditor:
            case PathCombo:
            case ProductCombo:
            case SiteCombo:
            case SourceCombo:
            case DestinationCombo:
            case ExternalTableCombo:
            case VehicleCombo:
                return EditorEnum.COMBO;
            case StringCombo:
            case ProductionStateCombo:
                return EditorEnum.COMBO_SMALL;
            case DateEditor:
                return EditorEnum.DATE_EDITOR;
            case DateTimeEditor:
                return EditorEnum.DATE_TIME_EDITOR;
            case DoubleEditor:
                return EditorEnum.DOUBLE_EDITOR;
            case IntEditor:
                return EditorEnum.INTEGER_EDITOR;
            case None:
            case StringEditor:
                return EditorEnum.TEXT_EDITOR;
            case StochasticDoubleEditor:
                return EditorEnum.VALUE_GENERATOR_EDITOR;
            case SwitchEditor:
                return EditorEnum.SWITCH_EDITOR;
            case TimeEditor:
                return EditorEnum.TIME_EDITOR;
            case DateNumberTable:
                return EditorEnum.CUSTOMTYPE_DATE_NUMBER;
            case SiteNumberTable:
                return EditorEnum.CUSTOMTYPE_SITE_NUMBER;
            case ShippingScheduleTable:
                return EditorEnum.CUSTOM_SHIPPING_DESTINATION;
            case VehicleNumberTable:
                return EditorEnum.TABLE_VEHICLE_NUMBER;
            case DBConnectionProperties:
            case FolderChooser:
                return EditorEnum.NONE;
            default:
                throw new RuntimeException("Undefined editor type");
        }
    }
}
