begin
  wwv_flow_listener.verify_session(
    p_cgi_names         => ?,
    p_cgi_values        => ?,
    p_cgi_count         => ?,
    p_application_id    => ?,
    p_session_id        => ?,
    p_verified_username => ?,
    p_user_type         => ?,
    p_user_roles        => ?);
end;
