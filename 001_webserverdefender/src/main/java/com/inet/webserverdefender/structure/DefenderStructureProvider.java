/*
 * Adds the web server defender settings to the configuration structure: in advanced mode under the
 * system category group, a defender category with an icon, holding one property group whose two
 * integer keys are edited as simple text. The structure is walked level by level (group, category,
 * property group, properties), each step passing the key added one step before. Each method reacts
 * only to its one matching key and adds nothing for any other. Validation checks both keys when
 * the defender category or every category is validated.
 */
package com.inet.webserverdefender.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ConfigProvider for the Defender Module
 *
 */
public class DefenderStructureProvider extends AbstractStructureProvider
{
  /**
   * The ConfigKey for the max. number of allowed sessions from the same IP - address.
   */
  @Nonnull
  public static final ConfigKey MAX_SESSIONS_PER_ADDRESS = new ConfigKey( "wsd.MaxSessiosPerAddress", "1000",
                                                                          Integer.class );

  /**
   * The ConfigKey refers amount of accepted failed logins.
   */
  @Nonnull
  public static final ConfigKey ACCEPTED_LOGIN_FAIL_COUNT = new ConfigKey( "wsd.AcceptedLoginFailCount", "10",
                                                                           Integer.class );

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                           @Nonnull ConfigStructureSettings settings )
  {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                               @Nonnull ConfigStructureSettings settings )
  {
    // Only the system category group receives the defender category; any other group key leaves
    // the set unchanged.
    switch( groupKey )
    {
      case "categorygroup.system":
        // The defender category exists only in the advanced view, so in basic mode none of the
        // levels below are ever reached.
        if( advanced )
        {
          // Add the Defender category
          categories.add( new ConfigCategory( 210, "category.defender", translate( settings, "category.defender" ),
                                              "configuration.webserver-defender" ) );
        }
        break;
    }
  }

  /**
   * The icon is loaded relative to this class's package, so the image must sit beside this class;
   * every other category key gets null.
   */
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    switch( categoryKey )
    {
      case "category.defender":
        return getClass().getResource( "defender_48.png" );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey,
                                   boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    // This key must equal the category key added in addCategoriesTo, or the property group is
    // never requested.
    switch( categoryKey )
    {
      case "category.defender":
        propertyGroups.add( new ConfigPropertyGroup( 100, "group.defender" ) );
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                               boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    // "group.defender" must match the property group key added in addPropertyGroupsTo; both keys
    // are added with the same "SimpleText" editor, session limit first.
    switch( propertyGroupKey )
    {
      case "group.defender":
        addTo( configProperties, MAX_SESSIONS_PER_ADDRESS, "SimpleText", settings );
        addTo( configProperties, ACCEPTED_LOGIN_FAIL_COUNT, "SimpleText", settings );
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
  {
    // A null category key stands for validating every category, so the defender keys are checked
    // then as well as for their own category.
    if( categoryKey == null || categoryKey.equals( "category.defender" ) )
    {
      ConfigValidator validator = new ConfigValidator( messages, settings );
      // The bounds span the whole int range, so no narrower limit is set here; findings go into
      // the caller's messages list, and conditions stays untouched.
      validator.validateNumberRange( MAX_SESSIONS_PER_ADDRESS, Integer.MIN_VALUE, Integer.MAX_VALUE );
      validator.validateNumberRange( ACCEPTED_LOGIN_FAIL_COUNT, Integer.MIN_VALUE, Integer.MAX_VALUE );
    }
  }
}
