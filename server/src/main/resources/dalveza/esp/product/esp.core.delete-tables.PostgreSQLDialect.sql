-- Drops the ESP core schema; safe on an empty database.
drop table if exists identitymappingentry, identitymapping, identityservice, event, changelist_log, changelist,
  authIdentity, loginsession, accesscontrol, relation, attribute, entity, relationdef, attributedef, entitydef,
  domaindef cascade;
