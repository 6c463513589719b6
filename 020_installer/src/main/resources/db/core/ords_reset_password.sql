-- Sets the password of the runtime user ORDS_PUBLIC_USER.
-- Argument 1: the new password.
set define on
alter user ORDS_PUBLIC_USER identified by "&1";
