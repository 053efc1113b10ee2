package com.garlania.service.business;

import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.Icon;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.icon.IconRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring bean; the repository arrives through the constructor and the flag through property
 * injection.
 */
@Component
public class IconManager {

    private final IconRepository repository;

    /**
     * Falls back to true when the property is absent.
     */
    @Value("${project.icons.create-default-icons:true}")
    private boolean createDefaultIcons;

    /**
     * Keyed by project id, then by facility type; filled lazily per project by getDefaultIcon and
     * updated by setDefaultIcon.
     */
    private final Map<Long, Map<FacilityType, Icon>> defaultIconCache = new HashMap<>();

    /**
     * Base constructor
     * @param repository icon repository
     */
    public IconManager(IconRepository repository) {
        this.repository = repository;
    }

    /**
     * Add a new icon
     * @param icon icon to be added
     * @return saved icon
     */
    public Icon add(Icon icon) {
        // Default icons go through setDefaultIcon so the other icons of the same type and project
        // are unset and the cache is updated.
        if (icon.isDefaultIcon())
            return setDefaultIcon(icon);
        return repository.save(icon);
    }

    /**
     * Retrieve the icon with the given ID
     * @param id icon ID
     * @return retrieved icon
     */
    public Icon get(long id) {
        final Icon icon = repository.findById(id)
                .orElse(null);
        ManagerException.throwNotFoundIf(icon == null, "Icon", id);
        return icon;
    }

    /**
     * Retrieve all icons for a project
     * @param projectId project id for selection
     * @return list of all icons
     */
    public List<Icon> getIcons(final Long projectId) {
        return repository.findAllByProjectId(projectId);
    }


    /**
     * Retrieve all icons of a facility type for a project
     * @param facilityType facility type for selection
     * @param projectId project id for selection
     * @return list of icons of the selected facility type
     */
    public List<Icon> getIcons(final FacilityType facilityType, final Long projectId) {
        return repository.findAllByTypeAndProjectId(facilityType, projectId);
    }

    /**
     * Check if an icon already exists
     * @param icon icon to check
     * @return true if the icon exists, else false
     */
    public boolean isIconExist(Icon icon) {
        // Compares with Icon.equals, and only among icons of the same type and project.
        return getIcons(icon.getType(), icon.getProjectId()).stream().anyMatch(i -> i.equals(icon));
    }


    /**
     * Remove an existing icon with the given ID
     * @param id icon id to remove
     * @return true if the deletion was done correctly, false else
     */
    public boolean remove(long id) {
        final Icon icon = repository.findById(id)
                .orElse(null);
        return remove(icon);
    }

    /**
     * Remove an existing icon object
     * @param icon icon to remove
     * @return true if the deletion was done correctly, false else
     */
    public synchronized boolean remove(Icon icon) {
        repository.delete(icon);
        evictDefaultIcon(icon);
        // Returns true whenever delete does not throw.
        return true;
    }

    /**
     * Update an existing icon based on the icon ID
     * @param id icon identifier
     * @param red new red value
     * @param green new green value
     * @param blue new blue value
     * @param defaultIcon new defaultIcon parameter
     * @return found and updated icon
     */
    public synchronized Icon update(String id, int red, int green, int blue, boolean defaultIcon) {
        // Long.valueOf throws NumberFormatException for a non-numeric id.
        final Icon icon = repository.findById(Long.valueOf(id))
                .orElse(null);
        // Throws before any field is changed.
        ManagerException.throwNotFoundIf(icon == null, "Icon", id);
        icon.setColor(red, green, blue);
        icon.setDefaultIcon(defaultIcon);
        if (defaultIcon) {
            return setDefaultIcon(icon);
        } else {
            // A non-default update leaves the other icons of the type untouched.
            Icon savedIcon = repository.save(icon);
            evictDefaultIcon(icon);
            return savedIcon;
        }
    }

    /**
     * Drop the cached default icon of the icon's type and project, so it is read again from the database
     */
    private void evictDefaultIcon(Icon icon) {
        Map<FacilityType, Icon> projectIcons = defaultIconCache.get(icon.getProjectId());
        if (projectIcons != null)
            projectIcons.remove(icon.getType());
    }

    /**
     * Set/update the given icon as the default for the given facility type, and all others as non-default (if existing).
     * Also refresh the default icon cache
     * @param icon icon to set as default
     * @return the icon set as default
     */
    public synchronized Icon setDefaultIcon(Icon icon) {
        // With a null type no other icon is unset.
        if (icon.getType() != null) {
            // unset all the previous default icons
            repository.findAllByTypeAndProjectId(icon.getType(), icon.getProjectId()).forEach(i -> {
                i.setDefaultIcon(false);
                repository.save(i);
            });
        }

        // set the new default icon
        icon.setDefaultIcon(true);
        Icon savedIcon = repository.save(icon);

        // add to cache
        defaultIconCache
                .computeIfAbsent(icon.getProjectId(), key -> new HashMap<>())
                .put(icon.getType(), icon);

        return savedIcon;
    }

    /**
     * Initialize the default icon cache of a project with the default icons of every facility type
     */
    private void initDefaultIconsCache(long projectId) {
        // The receiver computeIfAbsent runs before the getDefaultIcon argument, so the project key
        // already exists and getDefaultIcon does not re-enter this method.
        Stream.of(FacilityType.values()).forEach(facilityType ->
                defaultIconCache.computeIfAbsent(projectId, key -> new HashMap<>())
                        .put(facilityType, getDefaultIcon(facilityType, projectId))
        );
    }

    /**
     * Get the default icon for the given facility type. If no default icon is found, it creates a new one.
     * Also refresh the default icon cache
     * @param facilityType facility type to retrieve the default icon
     * @param projectId project id for selection
     * @return default icon
     */
    public synchronized Icon getDefaultIcon(FacilityType facilityType, Long projectId) {
        // The first call for a project loads every facility type, so later calls for any type are
        // served from the cache.
        if (!defaultIconCache.containsKey(projectId))
            initDefaultIconsCache(projectId);

        if (defaultIconCache.get(projectId).containsKey(facilityType)) {
            // if found in the cache, returns it
            return defaultIconCache.get(projectId).get(facilityType);
        }

        // if not found in the cache, search in the database
        Icon icon = repository.findByDefaultIconAndTypeAndProjectId(true, facilityType, projectId);
        // A new icon gets the system color of the type and becomes the project's default.
        if (icon == null) {
            // if no icon is found, creates a new one
            icon = createSystemIcon(facilityType, projectId);

            // save it in the database
            repository.save(icon);
        }
        return icon;
    }

    /**
     * Create the default icons of all facility types
     * @param projectId project id for selection
     */
    public void createDefaultIcons(Long projectId) {
        // Each icon is persisted through setDefaultIcon, which unsets any existing default of that
        // type.
        for (FacilityType type : FacilityType.values()) {
            createSystemIcon(type, projectId);
        }
    }

    /**
     * Create the icons for the default facility types (DC, supplier, customer ...)
     * @param type facility type to create the icon for
     * @param projectId project id for selection
     * @return icon of a successfully created facility type
     */
    private Icon createSystemIcon(FacilityType type, Long projectId) {
        // Throws IllegalArgumentException for a null type or a type without a color.
        final int[] rgb = getSystemIconColor(type);

        // create the icon
        Icon icon = new Icon();
        icon.setType(type);
        icon.setRed(rgb[0]);
        icon.setGreen(rgb[1]);
        icon.setBlue(rgb[2]);
        icon.setProjectId(projectId);
        // Persists the icon and registers it in the cache; the unsaved instance is returned.
        setDefaultIcon(icon);

        return icon;
    }

    /**
     * Return the default facility display colors for a given facility type
     * @param type facility type
     * @return associated RGB colors
     */
    public int[] getSystemIconColor(FacilityType type) {
        // Checked first because switching on a null enum throws NullPointerException.
        if (type == null) {
            throw new IllegalArgumentException("Cannot get system icon colors: empty facility type" );
        }

        int[] colors;
        switch (type) {
            // Values are red, green, blue in 0 to 255, read as rgb[0..2] by createSystemIcon; a
            // new array is built on every call.
            case CUSTOMER -> colors = new int[] {75, 127, 255};
            case DC -> colors = new int[] {222, 62, 38};
            case FACTORY -> colors = new int[] {240, 134, 33};
            case SUPPLIER -> colors = new int[] {45, 203, 145};
            case GROUP -> colors = new int[] {0, 0, 0}; // default for the group (black)
            // Reached by facility types that have no color here.
            default ->
                    throw new IllegalArgumentException("Cannot create system icon color: invalid facility type: " + type);
        }
        return colors;
    }

    /**
     * Check if an icon is used within the project
     * @param projectId project ID for selection
     * @param iconId icon ID
     * @return true if the icon is used, else false
     */
    public boolean isIconUsed(Long projectId, Long iconId) {
        return repository.isIconUsed(projectId, iconId);
    }

    /**
     * Copy an existing icon into a new object (without an id and project id)
     * @param icon icon to copy
     * @return copy of the icon
     */
    public Icon copy(Icon icon) {
        // Id and project id stay unset, so the caller must set the project before saving it as a
        // new icon.
        Icon icon1 = new Icon();
        icon1.setRed(icon.getRed());
        icon1.setBlue(icon.getBlue());
        icon1.setGreen(icon.getGreen());
        icon1.setDefaultIcon(icon.isDefaultIcon());
        icon1.setType(icon.getType());

        return icon1;
    }
}
