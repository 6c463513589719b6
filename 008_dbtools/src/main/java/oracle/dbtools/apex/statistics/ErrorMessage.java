/*
 * Immutable pair of an error message and the time it happened, kept by Statistics in its error
 * list and rendered as an HTML table row or a debug string.
 */
package oracle.dbtools.apex.statistics;

import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.dbtools.common.util.Timestamps;

public class ErrorMessage {
	private final Date _date;
	private final String _msg;
    public ErrorMessage(String msg, Date date){
        this._msg = msg;
        this._date = date;
    }
    public Date getDate() {
		return _date;
	}
    public String getMessage() {
		return _msg;
	}
	/**
	 * Builds one table row from the date, formatted with the default date-time style, and the
	 * message text as given.
	 */
	public String toHTML() {
		return "<tr><td>Date:"+SimpleDateFormat.getInstance().format(_date)+"</td>"+
		"<td>Message:"+_msg+"</td> </tr>";
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ErrorMessage [_date=");
        builder.append(Timestamps.toString(_date.getTime()));
        builder.append(", _msg=");
        builder.append(_msg);
        builder.append("]");
        return builder.toString();
    }
}
