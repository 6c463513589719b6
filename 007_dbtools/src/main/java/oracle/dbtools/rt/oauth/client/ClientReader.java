/*
 * Turns a JSON request body into a Client entity tree and rejects it unless it passes validation.
 * The base reader parses the stream and calls processProperty for each property. Only the
 * recognised names are copied onto the new Client. The root node is then checked by the injected
 * Validator, and every constraint violation becomes one Reason in a single bad-request error.
 */
package oracle.dbtools.rt.oauth.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.json.JSONProperty;
import oracle.dbtools.rt.home.EntityReaderBase;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.validation.ConstraintViolation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

public class ClientReader extends EntityReaderBase<TenantEntity, Client>
  {
    ClientReader(Validator validator)
      {
        this.validator = validator;
      }

    @Override
    public Tree<TenantEntity> read(CompoundPrincipal principal, InputStream content) throws IOException
      {
        // Validation runs before returning, so read returns a tree only when the root node has no
        // violations.
        Tree<TenantEntity> tree = super.read( principal, content );
        validate( tree );
        return tree;
      }

    @Override
    protected Client newEntity()
      {
        return new Client();
      }
    
    @Override
    protected void processProperty(CompoundPrincipal principal, Client client, String name, JSONProperty prop)
      {
        // Property names not matched here are silently ignored rather than reported.
        if ( "name".equals( name ) )
          client.name( string( prop ) );
        else
          if ( "description".equals( name ) )
            client.description( string( prop ) );
          else
            if ( "redirectUri".equals( name ) )
              client.redirectUri( string( prop ) );
            else
              if ( "responseType".equals( name ) )
                client.responseType( ApprovalRequest.ResponseType.valueOf( string( prop ).toUpperCase() ) );
              else
                if ( "supportEmail".equals( name ) )
                  client.supportEmail( string( prop ) );
                else
                  if ( "scopes".equals( name ) )
                    {
                      // Each array element is added through client.scope one at a time, so the
                      // scopes end up in array order.
                      Iterable<String> scopes = array( prop, String.class );
                      for (String scope:scopes)
                        client.scope( scope );
                    }
      }
    
    private String target(ConstraintViolation<?> violation)
      {
        // The violation's property path becomes the target of the reported reason.
        return violation.getPropertyPath().toString();
      }

    private void validate(Tree<TenantEntity> tree)
      {
        List<Reason> reasons = new ArrayList<>();
        tree.node();
        for (ConstraintViolation<TenantEntity> violation : validator.validate( tree.node() ))
          reasons.add( Reason.reason( target( violation ), violation ) );
        // Violations are all collected first, so one response lists every problem rather than only
        // the first.
        if (!reasons.isEmpty())
          throw WebException.badRequest( reasons );
      }

    private final Validator validator;
  }
