-- Sets the password of the runtime user ORDS_PUBLIC_USER.
-- Argument 1: the new password, plain or in the installer's encoded form (see ords_create_users.sql).
set define on
execute immediate 'alter user ORDS_PUBLIC_USER set password '''
  || replace(case when '&1' like '@%' then ORDS_METADATA.PASSWORD_COMING_IN(substr('&1', 2)) else '&1' end, '''', '''''')
  || '''';
commit;
