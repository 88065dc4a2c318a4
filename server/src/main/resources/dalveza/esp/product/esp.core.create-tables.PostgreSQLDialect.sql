-- ESP core schema. Every table has an id with a <table>_id_seq sequence.
create table domaindef (id bigserial primary key, name varchar(255) not null unique, version integer);
create table entitydef (id bigserial primary key, name varchar(255) not null unique, parentdef varchar(255),
  domain_id bigint references domaindef (id));
create table attributedef (id bigserial primary key, name varchar(255) not null unique,
  entitydef_id bigint references entitydef (id));
create table relationdef (id bigserial primary key, relationname varchar(255) not null unique,
  targetentitydefname varchar(255), sourceentitydef_id bigint references entitydef (id),
  required boolean not null default false, sourcedegree varchar(1), targetdegree varchar(1) not null default '*',
  changesource boolean not null default false, changetarget boolean not null default false,
  trackauditdata boolean not null default false, ispermissionset boolean not null default false);
create table entity (id bigserial primary key, guid varchar(36) not null unique, entitydef varchar(255), version integer);
create index entity_entitydef_idx on entity (entitydef);
create table attribute (id bigserial primary key, entity_id bigint not null references entity (id) on delete cascade,
  name varchar(255), value text);
create index attribute_entity_idx on attribute (entity_id);
create index attribute_name_value_idx on attribute (name, value);
create table relation (id bigserial primary key, entity_id bigint not null references entity (id) on delete cascade,
  name varchar(255), targetentityguid varchar(36), addedby varchar(255), dateadded varchar(255));
create index relation_entity_idx on relation (entity_id);
create index relation_target_idx on relation (targetentityguid, name);
create table accesscontrol (id bigserial primary key, guid varchar(36) unique, subject varchar(36), action varchar(16),
  targetscope varchar(16), targetdefname varchar(255), targetguid varchar(36), targetgrantableaction varchar(16),
  isgranted boolean not null default false);
create index accesscontrol_subject_idx on accesscontrol (subject);
create table loginsession (id bigserial primary key, sessionuuid varchar(36) unique, usershortname varchar(255),
  machineip varchar(255), machineuuid varchar(255), clienttype varchar(255), isactive boolean not null default false,
  logintimedate timestamp);
create table authIdentity (id bigserial primary key, ident varchar(255) not null unique, credential varchar(1024));
create table changelist (id bigserial primary key, guid varchar(36), ctype varchar(255), edefname varchar(255),
  cdate timestamp, eversion integer);
create table changelist_log (id bigserial primary key, guid varchar(36), ctype varchar(255), edefname varchar(255),
  cdate timestamp, eversion integer);
create table event (id bigserial primary key, eventtime bigint, category integer, code integer);
create table identityservice (id bigserial primary key, uuid varchar(36) unique, hostname varchar(255), port varchar(16),
  servicetype varchar(255), autoupdate boolean, updateinterval integer, deletemissingusers boolean,
  cachecredentials boolean, logindn varchar(1024), credential varchar(1024), defaultsearchbase varchar(1024),
  lastquery text, useldaps boolean, kerberosenabled boolean, kerberosrequired boolean, kerberosrealm varchar(255));
create table identitymapping (id bigserial primary key, uuid varchar(36) unique, targetgroupguid varchar(36),
  identityserviceuuid varchar(36));
create table identitymappingentry (id bigserial primary key, mapping_id bigint references identitymapping (id),
  sourcedn varchar(1024), sourcetype integer, roleoverrideguid varchar(36), mappingorder integer);
