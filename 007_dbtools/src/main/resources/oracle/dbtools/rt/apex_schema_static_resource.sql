begin
  wwv_flow_listener.static_resource(p_url => :url);
end;
