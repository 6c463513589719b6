/*
 * Builds generator metadata for resources whose source type is "object/execute": it looks up the
 * enabled object by the chosen resource's module id, then reads the stored program's signature and
 * adds one typed argument entry per argument to a callable metadata builder. The lookup row
 * supplies owner, aliasing and object type, while the source head, when present, supplies the
 * object name and the called member. A nonzero chosen id is used as the overload for both the
 * program lookup and the signature read. The whole lookup is timed under the object-metadata
 * timing point, and SQL failures are rethrown as HTTP response exceptions.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

/**
 * Registered as a provider with the largest possible priority value.
 */
@Provides @oracle.dbtools.plugin.api.di.annotations.Priority(Integer.MAX_VALUE)
public class JDBCCallableResources implements JDBCResource
{
  /**
   * Builds the lookup statement once, with a single BigDecimal "id" parameter; every lookup then
   * runs on the injected "ords" connection.
   */
  @Inject
  public JDBCCallableResources(@Named("ords") final Connection conn,
    final JDBCStatements jdbc,
    final Statements stmts,
    final ExecutionTimers timers)
  {
    this.conn = conn;
    this.jdbc = jdbc;
    this.chosenObject = stmts.query()
      .append(CHOSEN_OBJECT)
      .parameter("id",BigDecimal.class)
      .build();
    this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
  }

  @Override
  public ResourceGeneratorMetadata generatorMetadata(final JDBCChosenResource chosen)
  {
    // Any other source type skips all lookups and reaches the null return at the end.
    if (chosen.sourceType().equals("object/execute"))
    {
      // Stopped in the finally block, so the not-found and SQL-error paths are timed as well.
      ExecutionTiming timing = timer.start();
      try
      {
        final Number objectId = chosen.moduleId();
        String object_name = null;
        String object_call = null;
        String owner = null;
        Integer overload = null;
        final JDBCCallableGeneratorMetadata.Builder builder = JDBCCallableGeneratorMetadataImpl.builder();

        // The enabled-object row is keyed by the module id, not by the chosen resource's own id.
        final Map<String, Object> parameters = Immutables.maps().builder().add("id", objectId).build();
        try (BindableQuery query = jdbc.query(conn, chosenObject).bind(parameters);
             ResultSet rs = query.executeQuery())
        {
          if (rs.next())
          {
            builder.pattern(chosen.pattern());
            builder.sourceType(chosen.sourceType());
            builder.pagination(chosen.pagination());
            builder.editable(chosen.editable());
            builder.hasMetadata(true);
            // An id of zero leaves overload null, and that null is passed on to the program lookup
            // and the signature read; an id of 2 selects overload 2.
            if (chosen.id().intValue() != 0)
            {
              overload = chosen.id().intValue();
            }

            if (chosen.sourceHead() != null)
            {
              // Splits on a literal dot: "PKG.PROC" gives name "PKG" and call "PROC", "PROC" gives
              // only a name and leaves the call null, and any third segment is ignored.
              String[] identifiers = chosen.sourceHead().split("[.]");
              if (identifiers != null)
              {
                if (identifiers.length >= 1)
                {
                  object_name = identifiers[0];
                }
                if (identifiers.length >= 2)
                {
                  object_call = identifiers[1];
                }
              }
            }

            owner = rs.getString("owner");
            String aliasing = rs.getString("aliasing");
            if (object_name == null)
            {
              // The row's parsing object is used only when the source head gave no name.
              object_name = rs.getString("object_name");
            }
            String objectType = rs.getString("object_type");
            builder.objectName(object_name);
            builder.objectCall(object_call);
            builder.aliasing(aliasing);
            builder.objectType(JDBCObjectType.valueOf(objectType));
          }
          else
          {
            // No enabled object has this id, so the resource is reported as not found.
            throw new NotFoundException();
          }
        }
        catch (SQLException sqlException)
        {
          throw JDBCServletResponseExceptions.handle(sqlException);
        }

        try
        {
          // Keyed by the resolved name, the owner from the lookup row, the member called, and the
          // overload, which may be null.
          Map<ProgMetadata.ProgIdentifier, ProgMetadata> programMap = MetadataUtil.getProgMetadata(conn, object_name, owner, object_call, overload);

          // proceed only when exactly one program matches
          if (programMap != null && programMap.size() == 1)
          {
            JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();

            for (Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programMap.entrySet())
            {                          
              ProgMetadata programMetatdata = programEntry.getValue();             
              // The overload is passed again here to pick one signature out of the matched
              // program.
              SigMetadata sigMetadata = programMetatdata.getSignature(overload);
              // When either bound is missing, no arguments are added, but the metadata is still
              // built from the object details.
              if (sigMetadata.getMinArgPosition() != null && sigMetadata.getMaxArgPosition() != null)
              {
                // Both bounds are inclusive: min 1 and max 3 visits positions 1, 2 and 3, so
                // arguments are added in position order.
                for (int paramPos = sigMetadata.getMinArgPosition(); paramPos <= sigMetadata.getMaxArgPosition().intValue(); paramPos++)
                {
                  ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);
                  NamedValue<TypeMetadata> namedMetadata = factory.extractTypeMetadata(argMetadata);
                  TypeMetadata typeMetadata = namedMetadata.getValue();
                  String datatype = typeMetadata.get_data_type();
                  BindingMode bindingMode = argMetadata.getMode();

                  String argumentName = namedMetadata.getName();
                  if (argumentName == null && bindingMode == BindingMode.RETURN)
                  {
                    // an unnamed return value gets a placeholder name starting with "~"
                    argumentName = "~RET";
                  }
                  if (datatype == null || datatype.length() <= 0)
                  {
                    // skip arguments without a data type
                    continue;
                  }
                  DataType dt;
                  // Resolved against the live connection, because the type metadata alone may not
                  // be enough to build the data type.
                  dt = factory.getDataType(conn, typeMetadata);
                  JDBCCallableGeneratorMetadata.Argument.Builder argumentBuilder = JDBCCallableGeneratorMetadataImpl.argumentBuilder()
                  .name(argumentName)
                  .access(bindingMode);

                  // Cursor arguments are typed as ResultSet rather than by their data type, so
                  // generators see them as result sets.
                  if (dt instanceof CURSOR)
                  {
                    argumentBuilder.type(ResultSet.class);
                  }
                  else
                  {
                    argumentBuilder.type(dt);
                  }
                  builder.argument(argumentBuilder.build());
                }
              }
            }
          }
          else
          {
            // No match, or several matches, gives null rather than an error, and the partly filled
            // builder is dropped.
            return null;
          }

          final JDBCCallableGeneratorMetadata md = builder.build();
          return md;
        }
        catch (SQLException sqlException)
        {
          throw JDBCServletResponseExceptions.handle(sqlException);
        }
      }
      finally
      {
        timing.stop();
      }
    }
    return null;
  }

  private final JDBCStatements jdbc;
  private final Connection conn;
  private final Statement chosenObject;
  private final ExecutionTimer timer;
  /**
   * Reads at most the one row for the bound id, with column aliases matching the names read above;
   * OWNER comes from the session's current user, not from the object row.
   */
  private static final String CHOSEN_OBJECT =
    "SELECT /* + opt_param('container_data', 'CURRENT_DICTIONARY') */ "
    +"sys_context('USERENV', 'CURRENT_USER') OWNER, "
    +"o.parsing_object OBJECT_NAME, "
    +"o.object_alias ALIASING, "
    +"o.type OBJECT_TYPE "
    +"FROM user_ords_enabled_objects o WHERE o.id = :id";
}
