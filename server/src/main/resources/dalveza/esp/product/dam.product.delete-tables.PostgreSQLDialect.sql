-- Drops the portfolio schema; safe on an empty database.
drop table if exists site_user, site, custom_xmp_namespace, metadata_mapping, metadata_definition_translation,
  metadata_definition, gallery, watchfolder, nested_value, field_definition_value, default_field_value,
  field_value, field_definition, catalog_settings, asset, rowcount, catalog cascade;
