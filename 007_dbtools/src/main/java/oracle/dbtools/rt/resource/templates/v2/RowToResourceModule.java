/*
 * Maps one query result row to a ResourceModule, reading columns 3 to 7 as name, URI prefix,
 * allowed origins, page size and published flag.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.home.RowToEntity;

public class RowToResourceModule
    extends RowToEntity<ResourceModule>
{
    @Override
    protected ResourceModule entity()
    {
        return new ResourceModule();
    }

    /**
     * A null URI prefix becomes an empty string, and a null page size leaves the module's default.
     * The published column must not be null, because it is unboxed.
     */
    @Override
    protected void apply( final ResourceModule entity, final ResultRow row )
    {
        final String
            name = row.get( 3, String.class );
        final String
            uriPrefix = row.get( 4, String.class );
        final String[]
            originsAllowed = Text.commaDelimited( row.get( 5, String.class ) );
        final Integer
            itemsPerPage = row.get( 6, Integer.class );
        final Boolean
            published = row.get( 7, Boolean.class );

        entity.name( name );
        entity.uriPrefix( uriPrefix == null ? "" : uriPrefix ); //$NON-NLS-1$
        entity.orignsAllowed( originsAllowed );
        if (itemsPerPage != null)
        	entity.itemsPerPage( itemsPerPage  );
        entity.published( published.booleanValue() );
    }
}
