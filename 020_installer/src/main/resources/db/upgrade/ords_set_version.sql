-- Records the state and version of the schema.
-- Argument 1: the state (UPGRADING or VALID); argument 2: the version.
set define on
update ORDS_METADATA.ORDS_VERSION set STATUS = '&1', VERSION = '&2';
commit;
