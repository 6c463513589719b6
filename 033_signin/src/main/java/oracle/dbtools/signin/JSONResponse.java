/*
 * Writes flat JSON objects from alternating name and value arguments, either to a servlet response
 * with the JSON content type or to any Appendable.
 */
package oracle.dbtools.signin;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;

class JSONResponse {
    JSONResponse(HttpServletResponse response) {
        this.response = response;
    }
    
    void write(Object... parameters) throws IOException {
        this.response.setContentType(ContentTypes.JSON.mediaType());
        write(this.response.getWriter(),parameters);
    }

    static void write(Appendable out,Object... parameters) {
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        // Arguments come in pairs, each name a String, and pairs with a null value are left out:
        // ("a",1,"b",null) writes only a.
        for(int i= 0;i < parameters.length;i++) {
            String name = (String)parameters[i];
            Object value =  parameters[++i];
            if(value != null) {
                json.p(name, value);
            }
        }
        JSONBuilder.render(new JSONFormatter(out), json.options(), json.build());        
    }
    
    private final HttpServletResponse response;
}
