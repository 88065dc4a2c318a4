-- The ESP core domain, its definitions, this datastore's server and datastore ids, and the
-- administrator: a member of esp.default.all-users whose own permission set grants every ESP
-- action (scope 1). The administrator's credential is the one ResetPasswordCommand sets.
insert into domaindef (name, version) values ('esp.core', 1);

insert into entitydef (name, domain_id) select n, d.id from domaindef d,
  (values ('esp.user'), ('esp.group'), ('esp.role'), ('esp.permset'), ('esp.user-in-group-role-context'),
          ('esp.server-id'), ('esp.datastore-id')) as defs (n) where d.name = 'esp.core';

insert into attributedef (name, entitydef_id) select a.n, e.id from entitydef e join
  (values ('esp.user.shortname', 'esp.user'), ('esp.user.fullname', 'esp.user'), ('esp.user.email', 'esp.user'),
          ('esp.group.name', 'esp.group'), ('esp.role.name', 'esp.role'), ('esp.permset.name', 'esp.permset'),
          ('esp.permset.default-permission', 'esp.permset')) as a (n, def) on e.name = a.def;

insert into relationdef (relationname, targetentitydefname, sourceentitydef_id, sourcedegree, targetdegree)
  select r.n, r.target, e.id, '*', r.degree from entitydef e join
  (values ('esp.group.user', 'esp.group', 'esp.user', '*'),
          ('esp.permset.role', 'esp.permset', 'esp.role', '*'),
          ('esp.user-in-group-role-context.user', 'esp.user-in-group-role-context', 'esp.user', '1'),
          ('esp.user-in-group-role-context.group', 'esp.user-in-group-role-context', 'esp.group', '1'),
          ('esp.user-in-group-role-context.role', 'esp.user-in-group-role-context', 'esp.role', '1'))
  as r (n, source, target, degree) on e.name = r.source;

insert into entity (guid, entitydef, version) values
  (upper(gen_random_uuid()::text), 'esp.server-id', 1),
  (upper(gen_random_uuid()::text), 'esp.datastore-id', 1),
  ('66C03170-4981-43FF-888E-584FA10A8889', 'esp.user', 1),
  ('B5CE47EC-CF27-4A86-90C1-C1D1636B3A36', 'esp.group', 1),
  ('C8CDB91A-9998-42C9-9C9B-D23B6D07B68A', 'esp.permset', 1);

insert into attribute (entity_id, name, value) select e.id, a.n, a.v from entity e join
  (values ('66C03170-4981-43FF-888E-584FA10A8889', 'esp.user.shortname', 'administrator'),
          ('66C03170-4981-43FF-888E-584FA10A8889', 'esp.user.fullname', 'Administrator'),
          ('B5CE47EC-CF27-4A86-90C1-C1D1636B3A36', 'esp.group.name', 'esp.default.all-users'),
          ('C8CDB91A-9998-42C9-9C9B-D23B6D07B68A', 'esp.permset.name', 'administrator'),
          ('C8CDB91A-9998-42C9-9C9B-D23B6D07B68A', 'esp.permset.default-permission', 'grant-all'))
  as a (guid, n, v) on e.guid = a.guid;

insert into relation (entity_id, name, targetentityguid) select e.id, r.n, r.target from entity e join
  (values ('B5CE47EC-CF27-4A86-90C1-C1D1636B3A36', 'esp.group.user', '66C03170-4981-43FF-888E-584FA10A8889'),
          ('C8CDB91A-9998-42C9-9C9B-D23B6D07B68A', 'esp.permset.role', '66C03170-4981-43FF-888E-584FA10A8889'))
  as r (guid, n, target) on e.guid = r.guid;

insert into authIdentity (ident, credential) values ('administrator', '5f933566e6a228758725650790720349');

-- Actions 2 to 24: domains, assets, entities, query, attributes, relations, ACLs, changes,
-- logins and auth identities.
insert into accesscontrol (guid, subject, action, targetscope, isgranted)
  select upper(gen_random_uuid()::text), 'C8CDB91A-9998-42C9-9C9B-D23B6D07B68A', a::text, '1', true
  from generate_series(2, 24) as a;
