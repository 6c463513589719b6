select count(*)
  from wwv_flow_rt$clients c
 where c.security_group_id = :tenant_id
   and c.client_id = :client_id
   and c.client_secret = :client_secret
