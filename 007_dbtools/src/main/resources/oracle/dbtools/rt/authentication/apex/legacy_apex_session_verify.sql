begin
  :user := wwv_flow_listener.session_user(
             p_cgi_count      => :num_headers,
             p_cgi_names      => :header_names,
             p_cgi_values     => :header_values,
             p_session_id     => :session_id,
             p_application_id => :application_id);
end;
