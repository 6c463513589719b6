-- Removes the metadata schema, the public synonyms that lead into it, and the product's users.
drop public synonym POOL_CONFIG;
drop public synonym USER_ORDS_SCHEMAS;
drop public synonym USER_ORDS_MODULES;
drop public synonym USER_ORDS_SERVICES;
drop public synonym USER_ORDS_OBJECTS;
drop public synonym USER_ORDS_ENABLED_OBJECTS;
drop public synonym USER_ORDS_PRIVILEGES;
drop public synonym USER_ORDS_ROLES;
drop public synonym USER_ORDS_PRIVILEGE_ROLES;
drop public synonym USER_ORDS_PRIVILEGE_MAPPINGS;
drop public synonym USER_ORDS_CLIENTS;
drop public synonym USER_ORDS_CLIENT_PRIVILEGES;
drop public synonym USER_ORDS_APPROVALS;
drop public synonym USER_ORDS_PENDING_APPROVALS;
drop user ORDS_METADATA cascade;
drop user ORDS_PUBLIC_USER cascade;
