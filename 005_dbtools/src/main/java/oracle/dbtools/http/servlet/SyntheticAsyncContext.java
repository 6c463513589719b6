/*
 * Gives a synthetic request and response an AsyncContext that runs everything on the calling
 * thread. start runs the task at once, and complete flushes the response and then tells each
 * registered listener, in the order they were added. Dispatch and timeout calls go to
 * unimplemented().
 */
package oracle.dbtools.http.servlet;

import static oracle.dbtools.fs.Unimplemented.unimplemented;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SyntheticAsyncContext implements AsyncContext
{
  public ServletRequest getRequest()
  {
    return request;
  }


  public ServletResponse getResponse()
  {
    return response;
  }


  public boolean hasOriginalRequestAndResponse()
  {
    unimplemented();
    return false;
  }
  
  
  public void dispatch()
  {
    unimplemented();
  }


  public void dispatch(String path)
  {
    unimplemented();
  }


  public void dispatch(ServletContext context, String path)
  {
    unimplemented();
  }


  /**
   * A flush failure is dropped so that the listeners are still notified, and an IOException from
   * one listener does not stop the ones after it.
   */
  public void complete()
  {
    try
    {
      response.flushBuffer();
    }
    catch (IOException e)
    {
    }
    
    // One event, holding only this context, is shared by all listeners; wrapped listeners add the
    // request and response themselves.
    AsyncEvent event = new AsyncEvent(this);
    
    for (AsyncListener listener : listeners)
    {
      try
      {
        listener.onComplete(event);
      }
      catch (IOException e)
      {
      }
    }
  }


  public void start(Runnable run)
  {
    // Runs on the calling thread, so start returns only after the task ends, and any exception
    // thrown by the task reaches the caller.
    run.run();
  }


  public void addListener(AsyncListener listener)
  {
    listeners.add(listener);
  }


  public void addListener(AsyncListener listener, ServletRequest request, ServletResponse response)
  {
    // The wrapper is given this context's own request and response, not the ones passed in.
    AsyncListener wrap = new WrappedAsyncListener(listener, this.request, this.response);
    this.addListener(wrap);
  }


  public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException
  {
    unimplemented();
    return null;
  }


  /**
   * This operation is currently ignored.
   */
  public void setTimeout(long timeout)
  {
    unimplemented();
  }

  /**
   * This method currently returns zero.
   */
  public long getTimeout()
  {
    unimplemented();
    
    return 0;
  }


  /**
   * Both arguments must be non-null, else a NullPointerException is thrown here.
   */
  SyntheticAsyncContext(SyntheticRequest request, SyntheticHttpResponse response)
  {
    Objects.requireNonNull(request);
    Objects.requireNonNull(response);
    
    this.request = request;
    this.response = response;
  }


  private final List<AsyncListener> listeners = new ArrayList<>();
  private final SyntheticRequest request;
  private final SyntheticHttpResponse response;
  
  
  /**
   * Rebuilds each incoming event with the stored request and response, keeping the event's context
   * and throwable, before passing it to the wrapped listener.
   */
  private static class WrappedAsyncListener implements AsyncListener
  {


    public void onTimeout(AsyncEvent event) throws IOException
    {
      target.onTimeout(new AsyncEvent(event.getAsyncContext(), request, response, event.getThrowable()));
    }


    public void onStartAsync(AsyncEvent event) throws IOException
    {
      target.onStartAsync(new AsyncEvent(event.getAsyncContext(), request, response, event.getThrowable()));
    }


    public void onError(AsyncEvent event) throws IOException
    {
      target.onError(new AsyncEvent(event.getAsyncContext(), request, response, event.getThrowable()));
    }


    public void onComplete(AsyncEvent event) throws IOException
    {
      target.onComplete(new AsyncEvent(event.getAsyncContext(), request, response, event.getThrowable()));
    }


    WrappedAsyncListener(AsyncListener listener, ServletRequest request, ServletResponse response)
    {
      this.target = listener;
      this.request = request;
      this.response = response;
    }

    
    private final AsyncListener target;
    private final ServletRequest request;
    private final ServletResponse response;

  }
  
}
