-- The product's domain. dam.user is the product's user (the login code looks users up as
-- dam.user); it extends esp.user, and the administrator is one.
insert into domaindef (name, version) values ('dam', 1);

insert into entitydef (name, parentdef, domain_id) select 'dam.user', 'esp.user', d.id from domaindef d where d.name = 'dam';

update entity set entitydef = 'dam.user' where guid = '66C03170-4981-43FF-888E-584FA10A8889';

-- The product's other entities: catalogs are groups, catalog roles and their permission sets
-- extend the ESP ones, and the rest are the product's own.
insert into entitydef (name, parentdef, domain_id) select n.name, n.parent, d.id from domaindef d,
  (values ('dam.catalog', 'esp.group'), ('dam.role', 'esp.role'), ('dam.permissions', 'esp.permset'),
          ('dam.media-engine', null), ('dam.task', null), ('dam.view-settings', null),
          ('dam.user-preferences', null), ('dam.media-script', null)) as n (name, parent) where d.name = 'dam';

insert into attributedef (name, entitydef_id) select a.n, e.id from entitydef e join
  (values ('dam.user.fromLdap', 'dam.user'), ('dam.user.ldapSourceDN', 'dam.user'), ('dam.user.identSvcUuid', 'dam.user'),
          ('dam.user.defaultCatalog', 'dam.user'), ('dam.user.usesSSO', 'dam.user'), ('dam.user.ssoPrincipal', 'dam.user'),
          ('dam.user.notes', 'dam.user'), ('dam.user.createdBy', 'dam.user'), ('dam.user.creationDate', 'dam.user'),
          ('dam.user.modifiedBy', 'dam.user'), ('dam.user.modificationDate', 'dam.user'),
          ('dam.catalog.usersImported', 'dam.catalog'),
          ('dam.media-engine.address', 'dam.media-engine'), ('dam.media-engine.port', 'dam.media-engine'),
          ('dam.media-engine.enabled', 'dam.media-engine'), ('dam.media-engine.filter', 'dam.media-engine'),
          ('dam.media-engine.type', 'dam.media-engine'),
          ('dam.media-script.name', 'dam.media-script'), ('dam.media-script.file-output', 'dam.media-script'),
          ('dam.media-script.input-style', 'dam.media-script'), ('dam.media-script.language', 'dam.media-script'),
          ('dam.media-script.metadata', 'dam.media-script'), ('dam.media-script.script-file', 'dam.media-script'),
          ('dam.media-script.script-function', 'dam.media-script'),
          ('dam.view-settings.name', 'dam.view-settings'), ('dam.view-settings.properties', 'dam.view-settings'),
          ('dam.view-settings.catalog-default', 'dam.view-settings'),
          ('dam.user-preferences.properties', 'dam.user-preferences'),
          ('dam.task.name', 'dam.task'), ('dam.task.type', 'dam.task'), ('dam.task.color-mode', 'dam.task'),
          ('dam.task.colors', 'dam.task'), ('dam.task.compression-quality', 'dam.task'),
          ('dam.task.compression-type', 'dam.task'), ('dam.task.dng-camera-raw-version', 'dam.task'),
          ('dam.task.dng-embed-raw', 'dam.task'), ('dam.task.dng-jpeg-preview', 'dam.task'), ('dam.task.endian', 'dam.task'),
          ('dam.task.output-file-format', 'dam.task'), ('dam.task.resize-height', 'dam.task'),
          ('dam.task.resize-percent', 'dam.task'), ('dam.task.resize-type', 'dam.task'), ('dam.task.resize-unit', 'dam.task'),
          ('dam.task.resize-width', 'dam.task'), ('dam.task.resolution', 'dam.task'), ('dam.task.resolution-unit', 'dam.task'),
          ('dam.task.retain-transparency', 'dam.task'), ('dam.task.watermark', 'dam.task'),
          ('dam.task.watermark-font', 'dam.task'), ('dam.task.watermark-font-size', 'dam.task'),
          ('dam.task.watermark-position', 'dam.task'), ('dam.task.watermark-type', 'dam.task'),
          ('dam.permissions.canAdministerServer', 'dam.permissions'),
          ('dam.permissions.can-administer-catalog', 'dam.permissions'), ('dam.permissions.add-asset', 'dam.permissions'),
          ('dam.permissions.modify-asset-properties', 'dam.permissions'),
          ('dam.permissions.delete-asset-contents', 'dam.permissions'),
          ('dam.permissions.modify-asset-contents', 'dam.permissions'), ('dam.permissions.download-previews', 'dam.permissions'),
          ('dam.permissions.access-originals', 'dam.permissions'), ('dam.permissions.save-output-setting', 'dam.permissions'),
          ('dam.permissions.use-custom-presets', 'dam.permissions'),
          ('dam.permissions.delete-asset-from-catalog', 'dam.permissions'),
          ('dam.permissions.can-modify-folder-structure', 'dam.permissions'),
          ('dam.permissions.can-move-assets', 'dam.permissions'), ('dam.permissions.can-embed-metadata', 'dam.permissions'),
          ('dam.permissions.can-import-metadata', 'dam.permissions'),
          ('dam.permissions.can-manage-public-gallery', 'dam.permissions'),
          ('dam.permissions.create-contact-sheet', 'dam.permissions'),
          ('dam.permissions.synchronize-autosync-folder', 'dam.permissions')) as a (n, def) on e.name = a.def;

insert into relationdef (relationname, targetentitydefname, sourceentitydef_id, sourcedegree, targetdegree)
  select r.n, r.target, e.id, '*', r.degree from entitydef e join
  (values ('dam.task.catalog', 'dam.task', 'dam.catalog', '1'),
          ('dam.view-settings.catalog', 'dam.view-settings', 'dam.catalog', '1'),
          ('dam.view-settings.user', 'dam.view-settings', 'dam.user', '1'),
          ('dam.user-preferences.user', 'dam.user-preferences', 'dam.user', '1'),
          ('dam.media-script.catalog', 'dam.media-script', 'dam.catalog', '*'))
  as r (n, source, target, degree) on e.name = r.source;

-- The catalog roles, each with its permission set, the administrator's own product permission set
-- (server administration, SystemManager reads it from the user), and the built-in media engine on this machine.
insert into entity (guid, entitydef, version) values
  ('AFE7849D-92CB-4849-B2B1-74CB0B5A7F44', 'dam.role', 1),
  ('5813802B-30BB-4E27-A7AD-D9DB1695CE8D', 'dam.role', 1),
  ('3229BF0F-BD76-4110-A161-89D4633D6617', 'dam.role', 1),
  ('2112FA1B-13DE-497D-9D26-D9826DB8F3AC', 'dam.role', 1),
  ('9EB53F10-9E79-41F4-B23B-E7DE82E27A69', 'dam.permissions', 1),
  ('9DBD7403-1DCA-493E-830F-1CBABE9A9E04', 'dam.permissions', 1),
  ('31A5A044-3647-4797-B011-6D1F14142359', 'dam.permissions', 1),
  ('186CFBA7-F90A-498B-8D2A-4F26897C5367', 'dam.permissions', 1),
  ('04E4F5E2-E4DA-43A9-A619-C359C4BE744D', 'dam.media-engine', 1),
  ('E0C5A3D1-7B2F-4C8E-9A61-3F4D2B8C7E15', 'dam.permissions', 1);

insert into attribute (entity_id, name, value) select e.id, a.n, a.v from entity e join
  (values ('AFE7849D-92CB-4849-B2B1-74CB0B5A7F44', 'esp.role.name', 'Catalog Administrator'),
          ('5813802B-30BB-4E27-A7AD-D9DB1695CE8D', 'esp.role.name', 'Publisher'),
          ('3229BF0F-BD76-4110-A161-89D4633D6617', 'esp.role.name', 'Editor'),
          ('2112FA1B-13DE-497D-9D26-D9826DB8F3AC', 'esp.role.name', 'Reader'),
          ('9EB53F10-9E79-41F4-B23B-E7DE82E27A69', 'esp.permset.name', 'Catalog Administrator'),
          ('9DBD7403-1DCA-493E-830F-1CBABE9A9E04', 'esp.permset.name', 'Publisher'),
          ('31A5A044-3647-4797-B011-6D1F14142359', 'esp.permset.name', 'Editor'),
          ('186CFBA7-F90A-498B-8D2A-4F26897C5367', 'esp.permset.name', 'Reader'),
          ('E0C5A3D1-7B2F-4C8E-9A61-3F4D2B8C7E15', 'esp.permset.name', 'administrator'),
          ('E0C5A3D1-7B2F-4C8E-9A61-3F4D2B8C7E15', 'dam.permissions.canAdministerServer', 'true'),
          ('04E4F5E2-E4DA-43A9-A619-C359C4BE744D', 'dam.media-engine.address', 'localhost'),
          ('04E4F5E2-E4DA-43A9-A619-C359C4BE744D', 'dam.media-engine.port', '40372'),
          ('04E4F5E2-E4DA-43A9-A619-C359C4BE744D', 'dam.media-engine.enabled', 'true'),
          ('04E4F5E2-E4DA-43A9-A619-C359C4BE744D', 'dam.media-engine.type', 'BuiltIn'))
  as a (guid, n, v) on e.guid = a.guid;

insert into relation (entity_id, name, targetentityguid) select e.id, 'esp.permset.role', r.target from entity e join
  (values ('9EB53F10-9E79-41F4-B23B-E7DE82E27A69', 'AFE7849D-92CB-4849-B2B1-74CB0B5A7F44'),
          ('9DBD7403-1DCA-493E-830F-1CBABE9A9E04', '5813802B-30BB-4E27-A7AD-D9DB1695CE8D'),
          ('31A5A044-3647-4797-B011-6D1F14142359', '3229BF0F-BD76-4110-A161-89D4633D6617'),
          ('186CFBA7-F90A-498B-8D2A-4F26897C5367', '2112FA1B-13DE-497D-9D26-D9826DB8F3AC'),
          ('E0C5A3D1-7B2F-4C8E-9A61-3F4D2B8C7E15', '66C03170-4981-43FF-888E-584FA10A8889'))
  as r (guid, target) on e.guid = r.guid;

-- Granted permissions: each role has those of the roles below it. Catalog Administrator has them
-- all, Publisher all but catalog administration, Editor works on assets and their metadata,
-- Reader views and outputs.
insert into attribute (entity_id, name, value) select e.id, 'dam.permissions.' || p.n, 'true' from entity e join
  (values ('can-administer-catalog', 1), ('add-asset', 3), ('modify-asset-properties', 3), ('delete-asset-contents', 2),
          ('modify-asset-contents', 3), ('download-previews', 4), ('access-originals', 3), ('save-output-setting', 3),
          ('use-custom-presets', 3), ('delete-asset-from-catalog', 2), ('can-modify-folder-structure', 2),
          ('can-move-assets', 2), ('can-embed-metadata', 3), ('can-import-metadata', 3),
          ('can-manage-public-gallery', 2), ('create-contact-sheet', 4), ('synchronize-autosync-folder', 2))
  as p (n, lowest) on true join
  (values ('9EB53F10-9E79-41F4-B23B-E7DE82E27A69', 1), ('9DBD7403-1DCA-493E-830F-1CBABE9A9E04', 2),
          ('31A5A044-3647-4797-B011-6D1F14142359', 3), ('186CFBA7-F90A-498B-8D2A-4F26897C5367', 4))
  as r (guid, rank) on r.rank <= p.lowest where e.guid = r.guid;
