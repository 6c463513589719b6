-- The product's users. ORDS_METADATA owns the metadata schema and cannot log in (its password
-- hash matches no password); ORDS_PUBLIC_USER is the runtime user.
-- Argument 1: the password of ORDS_PUBLIC_USER.
set define on
create user ORDS_METADATA salt X'00' hash X'00';
create schema ORDS_METADATA authorization ORDS_METADATA;
create user ORDS_PUBLIC_USER identified by "&1";
