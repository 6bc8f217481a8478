// Stand-in for the host web server's API: what a plug-in adds to the settings page.
package com.inet.config.structure.provider;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * Gives the settings page its groups, categories, property groups and properties, and validates changed values.
 */
public interface ConfigStructureProvider
{
    /**
     * @param groups where the category groups go
     * @param advanced whether the page shows advanced settings
     * @param settings the values shown
     */
    void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categories where the categories go
     * @param groupKey the category group shown
     * @param advanced whether the page shows advanced settings
     * @param settings the values shown
     */
    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categoryKey the category
     * @return the icon of the category, or null
     */
    URL getCategoryIcon( String categoryKey );

    /**
     * @param propertyGroups where the property groups go
     * @param categoryKey the category shown
     * @param advanced whether the page shows advanced settings
     * @param settings the values shown
     */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param configProperties where the properties go
     * @param propertyGroupKey the property group shown
     * @param advanced whether the page shows advanced settings
     * @param settings the values shown
     */
    void addPropertiesTo( Set<ConfigProperty> configProperties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categoryKey the category to validate, null for all
     * @param messages where the messages of refused values go
     * @param conditions where the actions go
     * @param settings the values to validate
     */
    void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings );
}
