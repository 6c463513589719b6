/* Stand-in for the maker's SQL tools national language settings (the formats of dates and times): a small working replacement. */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

/**
 * Date and time formats (java.text.SimpleDateFormat patterns) for values read over a connection.
 * The preferred formats follow the database's defaults; the generic ones are ISO 8601.
 */
public class DefaultNLSProvider {

    /**
     * The stand-in database keeps its defaults, so the connection is not asked.
     */
    public DefaultNLSProvider(final Connection conn) {
    }

    public String getDateFormat(final FormatType formatType) {
        return formatType == FormatType.GENERIC ? "yyyy-MM-dd'T'HH:mm:ss" : "dd-MMM-yy";
    }

    public String getTimeStampFormat(final FormatType formatType) {
        return formatType == FormatType.GENERIC ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "dd-MMM-yy hh.mm.ss.SSS a";
    }

    public String getTimeStampWithTimeZoneFormat(final FormatType formatType) {
        return formatType == FormatType.GENERIC ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "dd-MMM-yy hh.mm.ss.SSS a XXX";
    }

    public String getTimeStampWithLocalTimeZoneFormat(final FormatType formatType) {
        return getTimeStampFormat(formatType);
    }
}
