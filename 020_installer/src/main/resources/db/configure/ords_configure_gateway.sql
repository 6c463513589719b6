-- The PL/SQL gateway: the runtime user runs gateway requests as the gateway user.
-- Argument 1: the runtime user; argument 2: the gateway user.
set define on
insert into ORDS_METADATA.PLSQL_GATEWAY_CONFIG (RUNTIME_USER, PLSQL_GATEWAY_USER) values (upper('&1'), upper('&2'));
commit;
