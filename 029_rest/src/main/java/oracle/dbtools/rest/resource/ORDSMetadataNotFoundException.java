/*
 * Turns a SQL failure to read metadata into a forbidden HTTP error whose reason is keyed
 * "metadata.access" and carries a translatable message.
 */
package oracle.dbtools.rest.resource;

import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ORDSMetadataNotFoundException extends ForbiddenException {

  private static final long serialVersionUID = -2802165859240572612L;

  public ORDSMetadataNotFoundException(SQLException cause) {
    // The message gets two extra arguments, an empty string and an upper-cased literal; the
    // SQLException is kept as the cause.
    super(cause, Reason.reason("metadata.access",
        new TranslatableMessage(ResourceGeneratorMessages.class, "ORDS_METADATA_NOT_FOUND", "", "ords".toUpperCase())));
  }

}
