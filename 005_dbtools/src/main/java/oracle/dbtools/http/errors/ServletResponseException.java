/*
 * Carries an HTTP status code, a log level, a list of reasons and possibly a Problem.Instance as a
 * servlet exception. The reason-based constructors copy the reasons and use the first one as the
 * exception message. The problem-based constructor takes the message, cause, status, level and
 * reasons from the problem instead. service only sets the status and returns false, and undeclared
 * lets the exception leave methods that declare no checked exceptions.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.HasProblem;
import oracle.dbtools.common.errors.LogLevelTrait;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.HasServletResponse;

/**
 * An error that maps to an HTTP status code. {@link #service(ServletRequest, ServletResponse)} sets the status
 * (subclasses add headers first) and returns true only when a response body was written.
 */
public class ServletResponseException extends ServletException
		implements HasServletResponse, HasReasons, HasProblem, LogLevelTrait
{
	/**
	 * Aliases of the Problem levels, so subclasses and callers can pick a log level without
	 * importing Problem.
	 */
	public static final Level AUDIT = Problem.AUDIT;
	public static final Level REDIRECT = Problem.REDIRECT;
	public static final Level SERVER_ERROR = Problem.SERVER_ERROR;
	public static final Level TRACE = Problem.TRACE;
	public static final Level USER_ERROR = Problem.USER_ERROR;

	private final int statusCode;
	private final Level logLevel;
	/**
	 * Never null: both constructors assign a list, which is empty when no reasons were given.
	 */
	private final List<oracle.dbtools.common.errors.Reason> reasons;
	/**
	 * Null unless the exception was built from a problem instance.
	 */
	private final Problem.Instance problem;

	protected ServletResponseException(int statusCode, Level logLevel, Throwable cause, Iterable<Reason> reasons) {
		// message is static, so it can run before super; the message is the first reason's text,
		// or null when the reasons are null.
		super(message(reasons), cause);
		this.statusCode = statusCode;
		this.logLevel = logLevel;
		this.reasons = new ArrayList<>();
		// A null iterable leaves the list empty rather than failing.
		if (reasons != null) {
			for (Reason reason : reasons) {
				this.reasons.add(reason);
			}
		}
		this.problem = null;
	}

	protected ServletResponseException(int statusCode, Level logLevel, Throwable cause, Reason... reasons) {
		this(statusCode, logLevel, cause, Iterables.iterable(reasons));
	}

	protected ServletResponseException(int statusCode, Level logLevel, Reason... reasons) {
		this(statusCode, logLevel, null, reasons);
	}

	protected ServletResponseException(Problem.Instance problem) {
		// A null problem message gives a null exception message, and the problem's exception
		// becomes the cause.
		super(problem.message() == null ? null : problem.message().toString(), problem.exception());
		this.statusCode = problem.problem().errorCode().statusCode();
		this.logLevel = problem.logLevel();
		this.reasons = new ArrayList<>(problem.reasons());
		this.problem = problem;
	}

	public int statusCode() {
		return statusCode;
	}

	@Override
	public Level logLevel() {
		return logLevel;
	}

	@Override
	public Iterable<? extends oracle.dbtools.common.errors.Reason> reasons() {
		return reasons;
	}

	@Override
	public Problem.Instance problem() {
		return problem;
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		((HttpServletResponse) response).setStatus(statusCode);
		// Returns false because only the status was set and no body was written; the cast above
		// assumes an HTTP response.
		return false;
	}

	/**
	 * Views reasons of the common type as HTTP reasons.
	 */
	protected static Iterable<Reason> downcast(Iterable<? extends oracle.dbtools.common.errors.Reason> reasons) {
		// Wraps each reason into a new list in the same order; iterating requires reasons to be
		// non-null.
		final List<Reason> result = new ArrayList<>();
		for (oracle.dbtools.common.errors.Reason reason : reasons) {
			result.add(Reason.wrap(reason));
		}
		return result;
	}

	private static String message(Iterable<Reason> reasons) {
		// A null iterable yields a null message instead of a NullPointerException.
		final Reason first = reasons == null ? null : Iterables.first(reasons);
		return first == null ? null : first.toString();
	}

	@Override
	public String toString() {
		return getClass().getName() + " [statusCode=" + statusCode + ", reasons=" + reasons + "]";
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Throws the error where the method declares no checked exception (a token event, a scoring
	 * or pagination call of an interface that declares none), so it still answers its own status.
	 * Use as {@code throw ServletResponseException.undeclared(e)}.
	 */
	public static RuntimeException undeclared(ServletResponseException e) {
		// E is inferred as RuntimeException, so Java sees no checked exception here, yet sneak
		// throws e itself and never returns; the return type only lets callers write throw in
		// front of the call.
		return ServletResponseException.<RuntimeException>sneak(e);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneak(Throwable e) throws E {
		// The cast to E is unchecked and erased, so it cannot fail at runtime and the original
		// exception is thrown unchanged.
		throw (E) e;
	}
}
