-- called as the PL/SQL gateway user, who has no APEX workspace schema: the package is found by its public synonym
begin
  wwv_flow_listener.static_resource(p_url => :url);
end;
