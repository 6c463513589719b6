begin
  wwv_flow_listener.authenticate_user(
    p_username          => ?,
    p_password          => ?,
    p_security_group_id => ?,
    p_verified_username => ?,
    p_user_type         => ?,
    p_user_roles        => ?);
end;
