begin
  :roles := wwv_flow_listener.get_user_roles(p_user_name => :user_id);
end;
