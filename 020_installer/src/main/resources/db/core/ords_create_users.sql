-- The product's users. ORDS_METADATA owns the metadata schema and cannot log in (its password
-- hash matches no password); ORDS_PUBLIC_USER is the runtime user.
-- Argument 1: the password of ORDS_PUBLIC_USER, plain or in the installer's encoded form ("@"
-- and the form oracle.dbtools.common.util.Passwords gives), which PASSWORD_COMING_IN decodes.
set define on
create user ORDS_METADATA salt X'00' hash X'00';
create schema ORDS_METADATA authorization ORDS_METADATA;
create alias ORDS_METADATA.PASSWORD_COMING_IN for 'oracle.dbtools.common.util.Passwords.comingIn';
execute immediate 'create user ORDS_PUBLIC_USER password '''
  || replace(case when '&1' like '@%' then ORDS_METADATA.PASSWORD_COMING_IN(substr('&1', 2)) else '&1' end, '''', '''''')
  || '''';
commit;
