-- Removes the PL/SQL gateway configuration of the runtime user and the gateway user.
-- Argument 1: the runtime user; argument 2: the gateway user.
set define on
delete from ORDS_METADATA.PLSQL_GATEWAY_CONFIG where RUNTIME_USER = upper('&1') and PLSQL_GATEWAY_USER = upper('&2');
commit;
