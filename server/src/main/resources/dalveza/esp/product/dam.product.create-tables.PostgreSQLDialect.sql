-- Portfolio schema. Catalog names, users and media engines are ESP entities (entity, attribute);
-- these tables hold each catalog's relational data, keyed by the catalog's internal id.
create table catalog (id serial primary key, guid varchar(36) not null unique);
create table rowcount (catalog_id integer primary key references catalog (id) on delete cascade,
  count bigint not null default 0);
create table asset (id serial primary key, catalog_id integer not null references catalog (id) on delete cascade);
create index asset_catalog_idx on asset (catalog_id);
create table catalog_settings (catalog_id integer not null references catalog (id) on delete cascade,
  key varchar(255) not null, value text, primary key (catalog_id, key));
create table field_definition (id serial primary key,
  catalog_id integer not null references catalog (id) on delete cascade, name varchar(255) not null,
  internal_name varchar(255), data_type integer, multiple_values integer, max_text_length integer,
  is_system integer, decimal_digits integer, display_time integer, has_predefined_values boolean,
  predefined_values_only integer, is_hierarchical boolean, unique (catalog_id, name));
-- Value columns by field type: 0 string and 4 URL (lower case and as entered), 1 integer,
-- 2 decimal, 3 date, 5 text block, 6 blob, 7 boolean.
create table field_value (id serial primary key, asset_id integer not null references asset (id) on delete cascade,
  field_definition_id integer not null references field_definition (id) on delete cascade,
  string_value text, string_value_with_case text, integer_value bigint, decimal_value double precision,
  date_value timestamp, long_string_value text, boolean_value boolean, blob_value bytea);
create index field_value_asset_idx on field_value (asset_id, field_definition_id);
create table default_field_value (id serial primary key,
  field_definition_id integer not null references field_definition (id) on delete cascade,
  string_value text, string_value_with_case text, integer_value bigint, decimal_value double precision,
  date_value timestamp, long_string_value text, boolean_value boolean);
create table field_definition_value (id serial primary key,
  field_definition_id integer not null references field_definition (id) on delete cascade,
  string_value text, string_value_with_case text, integer_value bigint, decimal_value double precision,
  date_value timestamp, long_string_value text, boolean_value boolean, "order" integer);
create table nested_value (nested_value_id serial primary key,
  fd_id integer not null references field_definition (id) on delete cascade, value text, value_with_case text,
  parent_id integer references nested_value (nested_value_id) on delete cascade, "order" integer);
create table watchfolder (id serial primary key, catalog_id integer not null references catalog (id) on delete cascade,
  path text, sync_frequency integer, scan_frequency integer, start_time integer, remove_missing integer,
  cataloging_options bigint, cataloging_options_enabled boolean, access_protocol integer);
create table gallery (id serial primary key, catalog_id integer not null references catalog (id) on delete cascade,
  name varchar(1024), type varchar(16), owner varchar(255), access_type varchar(32), saved_find text);
create table metadata_definition (id serial primary key, catalog_id integer, label varchar(1024),
  display_name varchar(1024), parent_id integer, metadata_type integer, data_type integer,
  multivalue_type integer, is_editable boolean);
create table metadata_definition_translation (
  metadata_definition_id integer not null references metadata_definition (id) on delete cascade,
  language varchar(32), value text);
create table metadata_mapping (catalog_id integer not null references catalog (id) on delete cascade,
  field_definition_id integer not null references field_definition (id) on delete cascade,
  metadata_definition_id integer not null references metadata_definition (id) on delete cascade,
  type integer not null, priority integer);
create table custom_xmp_namespace (id serial primary key, namespace varchar(1024) not null unique,
  preferred_abbreviation varchar(255) not null unique);
create table site (id serial primary key, catalog_id integer not null references catalog (id) on delete cascade,
  site_name varchar(1024), site_url varchar(1024) unique, site_session varchar(255), asset_query text,
  properties text, enabled boolean);
-- user_id is the ESP entity id of a dam.user.
create table site_user (site_id integer not null references site (id) on delete cascade,
  user_id bigint not null references entity (id) on delete cascade);
