/*
 * Keeps the progress and output of long-running background jobs in an Oracle table named
 * osddmw_tasks, and serves them over HTTP as JSON. A DMWTask first inserts a row through
 * addTaskStatus, which creates the table on first use. It then reports progress through
 * updateTaskStatus, polls isTaskCancelled, and finally stores its output as a UTF-8 BLOB through
 * setTaskComlete. doGet and doDelete dispatch on the matched path template name to read one task,
 * list tasks, fetch a finished result, or cancel or delete a row. Most writes commit on the
 * caller's connection right away, so any other pending work on that connection is committed with
 * them.
 */
package oracle.dbtools.crest.servlets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.model.UpdatableStatus;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

public class StatusLogger {

	private static final long serialVersionUID = 2565820774896189263L;
	
	/**
	 * Content type sent with JSON status documents; CT_TEXT is the content type recorded for a
	 * task when the caller gives none.
	 */
	static String CT_JSON_UTF8 = "application/json;charset=UTF-8";
	static String CT_TEXT = "text/plain;charset=UTF-8";
	
	PathTemplates pathTemplates;
	
	/**
	 * Marker searched for in the incoming request URL; everything before it is kept as the base
	 * when building the status and result links below.
	 */
	public static String commonURI = "/_sdw/modeler/";
	public static String statusSuffix = "/_sdw/modeler/metadata/tasks/";
	public static String resultSuffix = "/_sdw/modeler/metadata/tasks/result/";
	
	 Connection conn;
	 Logger log;

	    /**
	     * The connection is shared by every request this instance handles, and the static helpers
	     * commit on it.
	     */
	    public StatusLogger(Connection conn, PathTemplates pathTemplates, Logger log) {
	        this.pathTemplates = pathTemplates;
	        this.conn = conn;
	        this.log = log;
	    }
	    
	    /**
	     * Handles three templates. "meta_taks" returns one task's JSON, or cancels the task when
	     * cancel is true. "meta_taks_list" returns a filtered list. "meta_taks_result" streams the
	     * stored result of a completed task, or deletes the row when delete is true.
	     */
	    protected void doGet(HttpServletRequest request,
	            HttpServletResponse response) {
	        // The trailing slash is removed so that links built from this URL by getRedirectURI do
	        // not get a doubled separator.
	        String url = request.getRequestURL().toString();
	        if (url.endsWith("/")) {
	        	url = url.substring(0, url.length() -1);
	        }
	        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
	        if (matched != null && matched.name() != null) {
	            switch (matched.name()) {
		            case "meta_taks": {
		                String id = matched.parameters().get("id");
		                if (id != null && ! id.isEmpty()) {
			                String scancel = request.getParameter("cancel");
			                boolean cancel = DMWUtil.getBoolean(scancel, false);
				            // A 404 here means no row matched, because setTaskCancelled reports
				            // true only when exactly one row was updated.
				            if (cancel) {
				            	boolean r = setTaskCancelled(conn, id);
				            	if (!r) {
				                    response.setStatus(404);
				            	}
				            } else {
			            		TaskStatus ts = getTaskStatus(conn, id);
			            		String cont = getTaskStatusContent(conn, ts, url);
			                    // getTaskStatusContent returns an empty string for a null
			                    // TaskStatus, so an unknown id falls through to 404.
			                    if (cont != null && ! cont.isEmpty()) {
					                response.setStatus(200);
					                response.setContentType(CT_JSON_UTF8);
					                try {
										response.getWriter().print(cont);
									} catch (Exception e) {
										e.printStackTrace();
									}
			                    } else {
			                        response.setStatus(404);
			                    }
				            }
		                }
		                return;
		            }
		            case "meta_taks_list": {
			                returnTaskStatusCollection(conn, request, response, url);
			                return;
		            } 
		            case "meta_taks_result": {
		                String id = matched.parameters().get("id");
		                if (id != null && ! id.isEmpty()) {
			                String scancel = request.getParameter("delete");
			                boolean cancel = DMWUtil.getBoolean(scancel, false);
				            if (cancel) {
				            	boolean r = deleteTask(conn, id);
				            	if (!r) {
				                    response.setStatus(404);
				            	}
				            } else {
			            		TaskStatus ts = getTaskResult(conn, id);
			            		// A task that exists but is not Completed gets no body and no
			            		// explicit status; only a missing id yields 404 in this branch.
			            		if (ts != null && ts.isCompleted()) {
						                // The content type comes from the value recorded when the
						                // task was registered, so the result is served with the
						                // type its producer declared.
						                response.setContentType(ts.getContentType());
						                returnResult(request, response, ts.getResult());
			            		}
		                    }
			            	
		                } else {
		                    response.setStatus(404);
		                }
		                return;
		            }

	            }
	        }
	    }

	    /**
	     * Mirrors the cancel and delete actions of doGet for HTTP DELETE. Status links use method
	     * "delete", so this is the entry point for those links.
	     */
	    protected void doDelete(HttpServletRequest request,
	            HttpServletResponse response) {
	        String url = request.getRequestURL().toString();
	        if (url.endsWith("/")) {
	        	url = url.substring(0, url.length() -1);
	        }
	        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
	        if (matched != null && matched.name() != null) {
	            switch (matched.name()) {
	            case "meta_taks": {
	                String id = matched.parameters().get("id");
	                // An empty id under "meta_taks" returns without setting a status, whereas the
	                // result template answers 404 in the same case.
	                if (id != null && ! id.isEmpty()) {
		            		boolean r = setTaskCancelled(conn, id);
		            		if (!r) {
					              response.setStatus(404);
		            		}
	                }
	                return;
	            }
	            case "meta_taks_result": {
	                String id = matched.parameters().get("id");
	                if (id != null && ! id.isEmpty()) {
		            		boolean r = deleteTask(conn, id);
		            		if (!r) {
					              response.setStatus(404);
		            		}
	                } else {
	                    response.setStatus(404);
	                }
	                return;
	            }

	            }
	        }
	    }


	    /**
	     * Writes nothing when no Logger was supplied.
	     */
	    private static void logError(Logger log, String message, Throwable eception) {
	        if (log != null) {
	            log.log(Level.SEVERE, "StatusLogger: " + message, eception);
	        }
	    }
	    
	    /**
	     * Compresses the body when the client's Accept-Encoding mentions gzip, and otherwise
	     * prints the text through the writer. In both paths the text is encoded as UTF-8.
	     */
	    public void returnResult(HttpServletRequest request, HttpServletResponse response, String result) {
	        String encoding = request.getHeader("Accept-Encoding");
	        if (encoding != null && encoding.indexOf("gzip") >= 0) {
	            response.setHeader("Content-Encoding", "gzip");
	            try {
					OutputStream out = response.getOutputStream();
		            GZIPOutputStream gz = new GZIPOutputStream(out);
		            gz.write(result.getBytes(Charset.forName("UTF-8")));
		            // finish() writes the gzip trailer without closing the servlet stream; without
		            // it the client would receive a truncated archive.
		            gz.finish();
				} catch (IOException e) {
					logError(log, "returnSchema_DDL() ", e);
				}
	        } else {
				try {
					response.getWriter().print(result);
				} catch (IOException e) {
					logError(log, "returnSchema_DDL() ", e);
				}
	        }
	    }

	public static void main(String[] args) {
	}
	
    public static String getDateTimeUTC() {
    	return DiagramUtil.getDateTimeUTC();
    }
	
	
	public static String addTaskStatus(Connection conn, String description, String sessionID) {
		return addTaskStatus(conn, description, sessionID, CT_TEXT);
	}

	/**
	 * Returns the new task id, or null if the table could not be created or the insert failed. A
	 * new row starts in the Processing state, stamped with the current time.
	 */
	public static String addTaskStatus(Connection conn, String description, String sessionID, String contentType) {
		String id = new GUID().toString();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The table is created lazily on the first registration. If tableExists fails for any
		// reason it reports false, so creation is attempted, and an error message other than "ok"
		// makes this method return null.
		if (! tableExists(conn)) {
				String res = createTasksTable(conn);
				if (! "ok".equalsIgnoreCase(res)) {
					return null;
				}
		}
		String sql = "insert into osddmw_tasks (taskID, status, description, contentType, sessionID, startTime) values(?,?,?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			ps.setString(2, TaskStatus.STATUS_PROCESSING);
			ps.setString(3, description);
			ps.setString(4, contentType);
			ps.setString(5, sessionID);
			ps.setTimestamp(6, now);
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
		return id;
	}
	
	/**
	 * Marks the task Completed, records the end time, and stores the result as UTF-8 bytes in the
	 * BLOB column. blobToString reverses this when the result is read. Returns false when the
	 * update fails.
	 */
	public static boolean setTaskComlete(Connection conn, String taskID, String result) {
		Timestamp now = new Timestamp(System.currentTimeMillis());

		String sql = "update osddmw_tasks set status = ?, endTime = ?,  result = ? where taskID = ?";
		PreparedStatement ps = null;
		InputStream is = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, TaskStatus.STATUS_COMPLETED);
			ps.setTimestamp(2, now);
			try {
				// A null result throws here; the inner catch turns that into a false return before
				// the statement runs.
				byte[] bresult = result.getBytes("UTF-8");
				is = new ByteArrayInputStream(bresult);
				// The exact byte length is passed, so the driver reads the stream once to its end.
				// For example, "é" gives two bytes and a length of 2.
				ps.setBinaryStream(3, is, bresult.length);
				ps.setString(4, taskID);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}
	
	/**
	 * Records progress counters and the current step with a timestamp. The answer is true whether
	 * or not the update succeeded, because SQL errors are only printed.
	 */
	public static boolean updateTaskStatus(Connection conn, String taskID, long processedObjects, long allObjects, String currentProcessing) {
		Timestamp now = new Timestamp(System.currentTimeMillis());

		String sql = "update osddmw_tasks set processedObjects = ?, allObjects = ?, currentProcessing = ?, currentProcessingTime = ? where taskID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setLong(1, processedObjects);
			ps.setLong(2, allObjects);
			ps.setString(3, currentProcessing);
			ps.setTimestamp(4, now);
			ps.setString(5, taskID);
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}
	
	/**
	 * Updates only the current-step text and its timestamp, leaving the counters as they were.
	 */
	public static boolean updateTaskStatus(Connection conn, String taskID, String currentProcessing) {
		Timestamp now = new Timestamp(System.currentTimeMillis());

		String sql = "update osddmw_tasks set currentProcessing = ?, currentProcessingTime = ? where taskID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, currentProcessing);
			ps.setTimestamp(2, now);
			ps.setString(3, taskID);
			ps.execute();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}
	
	/**
	 * Sets the status to Cancelled with an end time. The return value is true only when the update
	 * count is exactly one, so an unknown id gives false.
	 */
	public static boolean setTaskCancelled(Connection conn, String taskID) {
		boolean res = false;
		Timestamp now = new Timestamp(System.currentTimeMillis());

		String sql = "update osddmw_tasks set status = ?, endTime = ? where taskID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, TaskStatus.STATUS_CANCELLED);
			ps.setTimestamp(2, now);
			ps.setString(3, taskID);
			// For an UPDATE, execute() returns false, meaning there is no result set, and the row
			// count must then be read from getUpdateCount.
			boolean r = ps.execute();
			if (! r) {
				res = (1 == ps.getUpdateCount());
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

		return res;
	}

	/**
	 * Removes the row and its stored result. Like setTaskCancelled, it reports true only when
	 * exactly one row was affected.
	 */
	public static boolean deleteTask(Connection conn, String taskID) {
		boolean res = false;

		String sql = "delete from osddmw_tasks where taskID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, taskID);
			boolean r = ps.execute();
			if (! r) {
				res = (1 == ps.getUpdateCount());
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

		return res;
	}

	/**
	 * Changes only the status and leaves the end time untouched; the answer is true no matter what
	 * the database did.
	 */
	public static boolean cancelTask(Connection conn, String taskID) {
		String sql = "update osddmw_tasks set status = ? where taskID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, TaskStatus.STATUS_CANCELLED);
			ps.setString(2, taskID);
			ps.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}

	/**
	 * True only when a row with this id currently has the Cancelled status. A missing row or an
	 * SQL error both give false.
	 */
	public static boolean isTaskCancelled(Connection conn, String taskID) {
		String sql = "select 1 from osddmw_tasks  where taskID = ? and status = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, taskID);
			ps.setString(2, TaskStatus.STATUS_CANCELLED);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
		return false;
	}

	public static void killSession(Connection conn, String id) {
		if (id != null && ! id.isEmpty()) {
			
		}
	}
	/**
	 * Alias for deleteTask.
	 */
	public static boolean removeTaskStatus(Connection conn, String taskID) {
		return deleteTask(conn, taskID);
	}
	
	/**
	 * Loads one row without the result BLOB. The answer is null when no row exists or the query
	 * fails.
	 */
	public static TaskStatus getTaskStatus(Connection conn, String taskID) {
		String sql = "select description, status, processedObjects, startTime, endTime, currentProcessing, currentProcessingTime, contentType, sessionID, allObjects  from osddmw_tasks  where taskID = ?";
		TaskStatus ts = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, taskID);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				ts = new TaskStatus(taskID, null, null);
				ts.description = rs.getString(1);
				ts.status = rs.getString(2);
				ts.processedObjects = rs.getInt(3);
				// Timestamp columns are read as strings, so the text format is the one the JDBC
				// driver produces.
				ts.startTime = rs.getString(4);
				ts.endTime = rs.getString(5);
				ts.currentProcessing = rs.getString(6);
				ts.currentProcessingTime = rs.getString(7);
				ts.contentType = rs.getString(8);
				ts.sessionID = rs.getString(9);
				ts.allObjects = rs.getInt(10);
				return ts;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
		return ts;
	}
	
	/**
	 * Parses the optional status query parameter into three filter flags, then writes
	 * {"items":[...]} with one status object per matching row. A missing or empty parameter, or
	 * "all", selects every status.
	 */
	public static void returnTaskStatusCollection(Connection conn, HttpServletRequest request, HttpServletResponse response, String url) {
		boolean cancelled = false;
		boolean completed = false;
		boolean processing = false;
		String status = request.getParameter("status");
		if (status != null && ! status.isEmpty()) {
			status = status.toUpperCase();
			if ("all".equalsIgnoreCase(status)) {
				cancelled = true;
				completed = true;
				processing = true;
			} else {
				// Prefix matching lets clients abbreviate. For example, "comp" becomes "COMP",
				// which starts with "CO" and is a prefix of "COMPLETED", so only completed tasks
				// are selected. The two-letter guards keep a bare "C" from choosing between
				// Cancelled and Completed.
				if (status.startsWith("CA") && TaskStatus.STATUS_CANCELLED.toUpperCase().startsWith(status)) {
					cancelled = true;
				} else if (status.startsWith("CO") && TaskStatus.STATUS_COMPLETED.toUpperCase().startsWith(status)) {
					completed = true;
				} else if (status.startsWith("P") && TaskStatus.STATUS_PROCESSING.toUpperCase().startsWith(status)) {
					processing = true;
				}
			}
		} else {
			cancelled = true;
			completed = true;
			processing = true;
		}
		Collection<TaskStatus> statuses = getTaskStatuses(conn, cancelled, completed, processing);
		// The JSON is built by concatenation, with a comma before every element except the first.
		String res = "{\"items\":[\n";
		boolean first = true;
		for (TaskStatus ts : statuses) {
			if (! first) {
				res += ",\n";
			} else {
				first = false;
			}
			String tsc = getTaskStatusContent(conn, ts, url);
			res += tsc;
		}
		res += "\n]}";
		try {
			response.getWriter().print(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an IN list with one placeholder per selected flag, then binds the constants in the
	 * same fixed order: cancelled, completed, processing. For example, completed plus processing
	 * produces " where status in ( ?, ? )", with index 1 bound to Completed and index 2 to
	 * Processing.
	 */
	public static Collection<TaskStatus> getTaskStatuses(Connection conn, boolean cancelled, boolean completed, boolean processing) {
		List<TaskStatus> list = new ArrayList<TaskStatus>();
		String sql = "select description, status, processedObjects, startTime, endTime, currentProcessing, currentProcessingTime, contentType, sessionID, allObjects,taskID   from osddmw_tasks ";
		String cond = "";
		String fcond = " where status in ( ?";
		boolean first = true;
		if (cancelled) {
			if (first) {
				cond = fcond;
				first = false;
			} else {
				cond += ", ?";
			}
		}
		if (completed) {
			if (first) {
				cond = fcond;
				first = false;
			} else {
				cond += ", ?";
			}
		}
		if (processing) {
			if (first) {
				cond = fcond;
				first = false;
			} else {
				cond += ", ?";
			}
		}
		sql += cond + " )";
		TaskStatus ts = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			// ind tracks the next placeholder, so each bound value lines up with the "?" added
			// above for the same flag.
			int ind = 1;
			if (cancelled) {
				ps.setString(ind, TaskStatus.STATUS_CANCELLED);
				ind++;
			}
			if (completed) {
				ps.setString(ind, TaskStatus.STATUS_COMPLETED);
				ind++;
			}
			if (processing) {
				ps.setString(ind, TaskStatus.STATUS_PROCESSING);
			}
			rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					// Rows from the list query carry their own id in column 11, so the TaskStatus
					// is created without one and filled in afterwards.
					ts = new TaskStatus(null, null, null);
					ts.description = rs.getString(1);
					ts.status = rs.getString(2);
					ts.processedObjects = rs.getInt(3);
					ts.startTime = rs.getString(4);
					ts.endTime = rs.getString(5);
					ts.currentProcessing = rs.getString(6);
					ts.currentProcessingTime = rs.getString(7);
					ts.contentType = rs.getString(8);
					ts.sessionID = rs.getString(9);
					ts.allObjects = rs.getInt(10);
					ts.taskID = rs.getString(11);
					list.add(ts);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
		return list;
	}

	/**
	 * Same as getTaskStatus but also reads the BLOB, decoding it into the result field. The result
	 * is read for any status; callers check isCompleted themselves.
	 */
	public static TaskStatus getTaskResult(Connection conn, String taskID) {
		String sql = "select description, status, processedObjects, startTime, endTime, currentProcessing, currentProcessingTime, contentType, sessionID, allObjects, result  from osddmw_tasks  where taskID = ?";
		TaskStatus ts = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, taskID);
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				ts = new TaskStatus(taskID, null, null);
				ts.description = rs.getString(1);
				ts.status = rs.getString(2);
				ts.processedObjects = rs.getInt(3);
				ts.startTime = rs.getString(4);
				ts.endTime = rs.getString(5);
				ts.currentProcessing = rs.getString(6);
				ts.currentProcessingTime = rs.getString(7);
				ts.contentType = rs.getString(8);
				ts.sessionID = rs.getString(9);
				ts.allObjects = rs.getInt(10);
				// The BLOB is decoded while the result set is still open, because the Blob may not
				// be readable after rs is closed.
				Blob clob = rs.getBlob(11);
				ts.result = StatusLogger.blobToString(clob);
				return ts;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
		return ts;
	}

	
	
	
	/**
	 * Renders one task as a JSON object, or an empty string for null. Description and current step
	 * go through JSON attribute encoding, while the other fields are inserted as they are. The
	 * "links" array depends on the status: completed tasks get result and delete links, cancelled
	 * tasks get a delete link, and any other status gets a cancel link.
	 */
	public static String getTaskStatusContent(Connection conn, TaskStatus ts, String url) {
		if (ts == null) {
			return "";
		}
		String res = "{";
		res += "\n\"taskID\":\"" + ts.getTaskID() + "\",\n";
		res += "\n\"description\":\"" + StringUtilities.encodeAttributeValueJSON(ts.getDescription()) + "\",\n";
		res += "\n\"status\":\"" + ts.getStatus() + "\",\n";
		res += "\n\"processedObjects\":" + ts.getProcessedObjects() + ",\n";
		res += "\n\"allObjects\":" + ts.getAllObjects() + ",\n";
		res += "\n\"startTime\":\"" + ts.getStartTime() + "\",\n";
		res += "\n\"endTime\":\"" + ts.getEndTime() + "\",\n";
		res += "\n\"currentProcessing\":\"" + StringUtilities.encodeAttributeValueJSON(ts.getCurrentProcessing()) + "\",\n";
		res += "\n\"currentProcessingTime\":\"" + ts.getCurrentProcessingTime() + "\",\n";
		res += "\n\"contentType\":\"" + ts.getContentType() + "\",\n";
		res += "\n\"sessionID\":\"" + ts.getSessionID() + "\",\n";
		// Both links are derived from the request URL. If that URL lacks commonURI, they come back
		// as empty strings.
		String rurl = getResultURI(url, ts.taskID);
		String surl = getStatusURI(url, ts.taskID);
		if (ts.isCompleted()) {
		res += "\"links\":[\n";
		res += "{\"rel\":\"result\",\"method\":\"get\",\"href\":\"" + rurl + "\"},";
		res += "{\"rel\":\"delete\",\"method\":\"delete\",\"href\":\"" + rurl + "?delete=y\"}";
		res += "]\n";
		} else if (ts.isCancelled()) {
		res += "\"links\":[\n";
		res += "{\"rel\":\"delete\",\"method\":\"delete\",\"href\":\"" + rurl + "?delete=y\"}";
		res += "]\n";
		} else {
		res += "\"links\":[\n";
		// The cancel link points at the status URI and is handled by doDelete "meta_taks", or by
		// doGet with cancel=y.
		res += "{\"rel\":\"cancel\",\"method\":\"delete\",\"href\":\"" + surl + "?cancel=y\"}";
		res += "]\n";
		}
		res += "}";
		return res;
	}

	/**
	 * In-memory copy of one row. Getters backed by nvl return "" for null fields so the JSON never
	 * shows null text. Status comparisons ignore case.
	 */
	public static class TaskStatus {
		
		public static String STATUS_PROCESSING = "Processing";
		public static String STATUS_COMPLETED = "Completed";
		public static String STATUS_CANCELLED = "Cancelled";
		
		/**
		 * A new instance starts as Processing with empty times and counters at zero until a loader
		 * overwrites them.
		 */
		String status = STATUS_PROCESSING;
		String taskID;
		String description = "";
		String sessionID;
		String result = "";
		String currentProcessing = "";
		String contentType = CT_TEXT;
		String startTime = "";
		String endTime = "";
		String currentProcessingTime = "";
		int completeness = 0;
		int processedObjects = 0;
		int allObjects = 0;

		/**
		 * startTime is set to the current UTC time, but the loaders replace it with the stored
		 * value.
		 */
		public TaskStatus(String taskID, String description, String sessionID) {
			this.taskID = taskID;
			this.description = description;
			this.sessionID = sessionID;
			this.startTime = getDateTimeUTC();
		}

		public String getTaskID() {
			return taskID;
		}

		public void setTaskID(String taskID) {
			this.taskID = taskID;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSessionID() {
			return nvl(sessionID);
		}

		public void setSessionID(String sessionID) {
			this.sessionID = sessionID;
		}
		

		public boolean isCancelled() {
			return STATUS_CANCELLED.equalsIgnoreCase(status);
		}

		/**
		 * Clearing the flag returns the task to Processing and clears endTime only if it is
		 * currently Cancelled; any other status is left alone.
		 */
		public void setCancelled(boolean value) {
			if (value) {
				this.status = STATUS_CANCELLED;
				endTime = getDateTimeUTC();
			} else {
				if (STATUS_CANCELLED.equalsIgnoreCase(status)) {
					this.status = STATUS_PROCESSING;
					this.endTime = "";
				}
			}
		}
		

		public boolean isCompleted() {
			return STATUS_COMPLETED.equalsIgnoreCase(status);
		}

		/**
		 * Same rules as setCancelled, applied to the Completed status.
		 */
		public void setCompleted(boolean value) {
			if (value) {
				this.status = STATUS_COMPLETED;
				endTime = getDateTimeUTC();
			} else {
				if (STATUS_COMPLETED.equalsIgnoreCase(status)) {
					this.status = STATUS_PROCESSING;
					this.endTime = "";
				}
			}
		}
		

		public int getCompleteness() {
			return completeness;
		}

		public void setCompleteness(int completeness) {
			this.completeness = completeness;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getCurrentProcessing() {
			return nvl(currentProcessing);
		}

		public void setCurrentProcessing(String currentProcessing) {
			this.currentProcessing = currentProcessing;
		}

		public String getStartTime() {
			return nvl(startTime);
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public String getEndTime() {
			return nvl(endTime);
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public String getCurrentProcessingTime() {
			return nvl(currentProcessingTime);
		}

		public void setCurrentProcessingTime(String currentProcessingTime) {
			this.currentProcessingTime = currentProcessingTime;
		}

		public String getContentType() {
			return nvl(contentType);
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public int getProcessedObjects() {
			return processedObjects;
		}

		public void setProcessedObjects(int processedObjects) {
			this.processedObjects = processedObjects;
		}

		public int getAllObjects() {
			return allObjects;
		}

		public void setAllObjects(int allObjects) {
			this.allObjects = allObjects;
		}

		private String nvl(String input) {
			if (input != null) {
				return input;
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Keeps everything before the first occurrence of common and appends the suffix and id. For
	 * example, "/ords/_sdw/modeler/x" with id "t1" and resultSuffix gives
	 * "/ords/_sdw/modeler/metadata/tasks/result/t1". If common is absent, the result is "".
	 */
	public static String getRedirectURI(String sourceURI, String common, String suffix, String taskID) {
		String res = "";
		int ind = sourceURI.indexOf(common);
		if (ind > -1) {
			res = sourceURI.substring(0, ind) + suffix + taskID;
		}
		return res;
	}

	public static String getStatusURI(String sourceURI, String taskID) {
		return getRedirectURI(sourceURI, commonURI, statusSuffix, taskID);
	}

	public static String getResultURI(String sourceURI, String taskID) {
		return getRedirectURI(sourceURI, commonURI, resultSuffix, taskID);
	}

	
	/**
	 * Base for background jobs run through an executor. call() registers the task unless already
	 * registered, runs doProcessing, and stores the result field unless a cancellation has been
	 * observed. Subclasses override doProcessing and set result, and they can use updateStatus and
	 * isCancelled to report progress and stop early.
	 */
	public static class DMWTask implements Callable<String>, UpdatableStatus {
		Connection conn;
		String description;
		String sessionID;
		String contentType;
		/**
		 * Lets a caller register before submitting, for example to hand out getStatusURL first, so
		 * that call() does not insert a second row.
		 */
		protected boolean registered = false;
		String requestURL;
		String taskID;
		boolean cancelled = false;
		protected String result;
		
		public DMWTask(Connection conn, String description, String contentType, String requestURL) {
			this.conn = conn;
			this.contentType = contentType;
			this.description = description;
			this.requestURL = requestURL;
		}
		
	    @Override
	    public String call() throws Exception {
	    	String res = "ok";
			if (! registered) {
				registerTheTask();
			}
			doProcessing();
			// cancelled becomes true only after isCancelled() has seen the Cancelled status, so a
			// job that never polls always stores its result.
			if (! cancelled) {
				registerResult(result);
			}
			return res;
	    }
	    
	    protected String doProcessing(){
	    	String res = "ok";
	    	
	    	return res;
	    }

		protected String getSessionID() {
	    		return "";
	    }

	    /**
	     * taskID is null if addTaskStatus failed, and later updates then match no row.
	     */
	    public String registerTheTask() {
			sessionID = getSessionID();
			taskID = addTaskStatus(conn, description, sessionID, contentType);
			registered = true;
			return taskID;
	    }

	    public void registerResult(String result) {
			setTaskComlete(conn, taskID, result);
	    }

	    public void updateStatus(long processedObjects, long allObjects, String currentProcessing) {
			updateTaskStatus(conn, taskID, processedObjects, allObjects, currentProcessing);
	    }

	    public String getTaskID() {
	    	return taskID;
	    }

	    /**
	     * Valid only after registerTheTask, since taskID is null before then.
	     */
	    public String getStatusURL() {
	    	return getStatusURI(requestURL, taskID);
	    }

		/**
		 * Once Cancelled is seen, the answer is cached and the database is not queried again. Any
		 * exception is reported as cancelled, which makes a polling job stop.
		 */
		@Override
		public boolean isCancelled() {
		try {
		    	if (cancelled) {
		    		return true;
		    	}
		    	cancelled = isTaskCancelled(conn, taskID);
		    	return cancelled;
		} catch (Exception e) {
			e.printStackTrace();
		}
			return true;
		}

		@Override
		public void updateStatus(String currentProcessing) {
			updateTaskStatus(conn, getTaskID(), currentProcessing);
		}

	}
	
	
	/**
	 * Creates the table, then an index on (taskID, status), then the primary key that reuses that
	 * index. The index has to exist before the constraint names it. Returns "ok", or the message
	 * of the first failing statement, and stops at that point.
	 */
	private static String createTasksTable(Connection con) {
			String res = "ok";
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE osddmw_tasks \n");
			sb.append("  ( \n");
			sb.append("    taskID          VARCHAR2 (70) NOT NULL , \n");
			sb.append("    status VARCHAR2 (30) , \n");
			sb.append("    description VARCHAR2 (200) , \n");
			sb.append("    contentType        VARCHAR2 (100) , \n");
			sb.append("    startTime TIMESTAMP , \n");
			sb.append("    endTime TIMESTAMP , \n");
			sb.append("    currentProcessing VARCHAR2 (100) , \n");
			sb.append("    currentProcessingTime TIMESTAMP , \n");
			sb.append("    processedObjects Number , \n");
			sb.append("    allObjects Number , \n");
			sb.append("    sessionID VARCHAR2 (100) , \n");
			sb.append("    result BLOB \n");
			sb.append("  ) ");
			String tsql = sb.toString();
			Statement st = null;
			try {
				st = con.createStatement();
				try {
					st.execute(tsql);
				} catch (SQLException e) {
					return e.getMessage();
				}
				String sql = new StringBuilder()
						.append("create index osddmw_tasks_taskid_ix on osddmw_tasks(taskID, status)")
						.toString();
				try {
					st.execute(sql);
				} catch (SQLException e) {
					return e.getMessage();
				}
				sql = new StringBuilder()
						.append("ALTER TABLE osddmw_tasks ADD CONSTRAINT osddmw_tasks_PK PRIMARY KEY ( taskID ) using index osddmw_tasks_taskid_ix")
						.toString();
				try {
					st.execute(sql);
				} catch (SQLException e) {
					return e.getMessage();
				}
			} catch (SQLException e) {
				return e.getMessage();
			} finally {
				if (st != null) {
					try {
						st.close();
					} catch (SQLException e) {
					}
				}
			}
			return res;
		}

	private static boolean tableExists(Connection con) {
		// The name is upper case because Oracle stores unquoted identifiers in upper case in the
		// user_tables dictionary view. Only tables owned by the connected schema are seen.
		String sql="select 1 from user_tables where table_name = 'OSDDMW_TASKS'";
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(sql);
			if (rs != null && rs.next()) {
				return true;
			}
		} catch (SQLException e) {
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
		}

		return false;
	}
	
	/**
	 * Decodes the BLOB as UTF-8 in chunks of 4096 characters. A null BLOB gives "". A read error
	 * is wrapped, caught by the outer handler, logged, and turned into "".
	 */
	public static String blobToString(Blob blob) {
		try {
			final StringBuilder result = new StringBuilder();
			if (blob != null) {
				int read = 0;
				Reader reader = null;
				char[] buffer = new char[4096];
				try {
						reader = new InputStreamReader(blob.getBinaryStream(), "UTF-8");
						while ((read = reader.read(buffer)) != -1) {
							result.append(buffer, 0, read);
						}
				} catch (SQLException ex) {
					throw new RuntimeException("Unable to read layout data.", ex);
				} catch (IOException ex) {
					throw new RuntimeException("Unable to read layout data.", ex);
				}
				finally {
					try {
						if (reader != null)
							reader.close();
					} catch (Exception e) {
					}
				}
			}
			return result.toString();
		} catch (Exception e) {
			oracle.dbtools.crest.util.logging.Logger.error(e);
		}
		return "";
	}


}
