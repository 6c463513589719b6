-- Removes the metadata schema, the PUBLIC synonyms that lead into it, and the product's users.
drop synonym if exists PUBLIC.POOL_CONFIG;
drop synonym if exists PUBLIC.USER_ORDS_SCHEMAS;
drop synonym if exists PUBLIC.USER_ORDS_MODULES;
drop synonym if exists PUBLIC.USER_ORDS_SERVICES;
drop synonym if exists PUBLIC.USER_ORDS_OBJECTS;
drop synonym if exists PUBLIC.USER_ORDS_ENABLED_OBJECTS;
drop synonym if exists PUBLIC.USER_ORDS_PRIVILEGES;
drop synonym if exists PUBLIC.USER_ORDS_ROLES;
drop synonym if exists PUBLIC.USER_ORDS_PRIVILEGE_ROLES;
drop synonym if exists PUBLIC.USER_ORDS_PRIVILEGE_MAPPINGS;
drop synonym if exists PUBLIC.USER_ORDS_CLIENTS;
drop synonym if exists PUBLIC.USER_ORDS_CLIENT_PRIVILEGES;
drop synonym if exists PUBLIC.USER_ORDS_APPROVALS;
drop synonym if exists PUBLIC.USER_ORDS_PENDING_APPROVALS;
drop schema if exists ORDS_METADATA cascade;
drop user if exists ORDS_METADATA;
drop schema if exists ORDS_PUBLIC_USER cascade;
drop user if exists ORDS_PUBLIC_USER;
