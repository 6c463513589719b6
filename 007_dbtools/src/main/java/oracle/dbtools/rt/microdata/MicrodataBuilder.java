package oracle.dbtools.rt.microdata;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URIs;

/**
 * Builds a tree of microdata items by entering and exiting nested items on a stack; text,
 * timestamp and uri values go to the item on top of the stack.
 */
public class MicrodataBuilder
{
  public static enum Kind { ITEM, ROOT, TEXT, TIMESTAMP, URI }

  /**
   * An HTML5 microdata item.
   *
   * An item object may have a type, a unique identifier, and one or more properties as name-value pairs.
   */
  public final class MicrodataItem
  {
    /*
     * Value of the itemid attribute, if it has one, or null.
     */
    private final String id;

    /*
     * Value of the itemtype attribute, if it has one, or null.
     */
    private final String type;

    @Override
    public String toString()
    {
      StringBuilder b = new StringBuilder( "{" );
      if ( type != null)
      {
        b.append( type );
        b.append( "," );
      }
      if ( id != null)
      {
        b.append( id );
        b.append( "," );
      }
      b.append( values.toString() );
      b.append( "}" );
      return b.toString();
    }

    private MicrodataItem( String type, String id )
    {
      this.type = type;
      this.id = id;
    }

    /**
     * Get the id of an item object (which can be null).
     *
     * @return
     */
    public String id()
    {
      return id;
    }

    /**
     * Get the property names of an item. The property values can be looked up in value using these names.
     *
     * @return
     */
    public Set<String> propertyNames()
    {
      return values.keySet();
    }

    /**
     * Return the type (vocabulary itemtype) of an item (which can be null).
     *
     * @return
     */
    public String type()
    {
      return type;
    }

    /**
     * Get the value object for the given property name.
     *
     * @param property
     * @return
     */
    public MicrodataValue value( String property )
    {
      return values.get( property );
    }

    /**
     * Enter a new item as a value of each of the given properties.
     *
     * @param type
     * @param id
     * @param names
     * @return
     */
    MicrodataItem enter( String type, String id, String... names )
    {
      MicrodataItem item = new MicrodataItem( type, id );
      for( String name : names )
      {
        // A property's kind is fixed by whatever value is added first under that name; later
        // values of another kind go into the same list unchanged.
        MicrodataValue existing = values.get( name );
        if ( existing == null)
        {
          existing = new MicrodataValue( Kind.ITEM );
          values.put( name, existing );
        }
        existing.values( item );
      }
      return item;
    }

    /**
     * Add text contents for properties.
     *
     * @param text
     * @param names
     */
    void text( String text, String... names )
    {
      for( String name : names )
      {
        MicrodataValue existing = values.get( name );
        if ( existing == null)
        {
          existing = new MicrodataValue( Kind.TEXT );
          values.put( name, existing );
        }
        existing.values( text );
      }
    }

    /**
     * Add timestamp contents for properties.
     *
     * @param timestamp
     * @param names
     */
    void timestamp( String timestamp, String... names )
    {
      for( String name : names )
      {
        MicrodataValue existing = values.get( name );
        if ( existing == null)
        {
          existing = new MicrodataValue( Kind.TIMESTAMP );
          values.put( name, existing );
        }
        existing.values( timestamp );
      }
    }

    /**
     * Add uri contents for properties.
     *
     * @param uri
     * @param names
     */
    void uri( String uri, String... names )
    {
      for( String name : names )
      {
        MicrodataValue existing = values.get( name );
        if ( existing == null)
        {
          existing = new MicrodataValue( Kind.URI );
          values.put( name, existing );
        }
        // Convert the URI to an absolute one using the base URI for the microdata.
        String absoluteUri = URIs.resolve( baseUri, uri ).toString();
        existing.values( absoluteUri );
      }
    }

    /**
     * Insertion order is kept, so properties are listed in the order they were first added.
     */
    private final Map<String, MicrodataValue> values = new LinkedHashMap<>();
  }

  final class MicrodataValue
  {
    /*
     * Kind of values.
     */
    private final Kind kind;

    @Override
    public String toString()
    {
      return values.toString();
    }

    private MicrodataValue( Kind kind )
    {
      this.kind = kind;
    }

    /**
     * Get item values for an item value kind.
     *
     * @return
     */
    @SuppressWarnings( "unchecked" )
    public List<MicrodataItem> items()
    {
      // Unchecked view of the shared list; it only holds items when kind is ITEM.
      return (List<MicrodataItem>)(List<?>)values;
    }

    /**
     * Get the kind of values.
     */
    public Kind kind()
    {
      return kind;
    }

    /**
     * Get text, timestamp and uri values for an item.
     */
    @SuppressWarnings( "unchecked" )
    public List<String> values()
    {
      // Unchecked view; it holds strings only for TEXT, TIMESTAMP and URI kinds.
      return (List<String>)(List<?>)values;
    }

    /**
     * A value kind can have multiple values.
     *
     * @param values
     */
    void values( Object... values )
    {
      for( Object value : values )
        this.values.add( value );
    }

    // Add text as strings, items as items objects.
    private final List<Object> values = new ArrayList<>();
  }

  private MicrodataBuilder( URI baseUri )
  {
    this.baseUri = baseUri;
  }

  /**
   * With no names the item becomes a new root; otherwise it is a property value of the current
   * item, which must exist. Either way it becomes current until exit().
   */
  public MicrodataBuilder enter( String type, String id, String... names )
  {
    MicrodataItem item = null;
    if( NullOrEmpty.nullOrEmpty( names ) )
    {
      // Root item.
      item = new MicrodataItem( type, id );
      rootItems.add( item );
    }
    else
      item = current().enter( type, id, names );
    context.push( item );
    return this;
  }

  /**
   * Each enter() must be matched by one exit(); an exit on an empty stack throws from Stack.pop.
   */
  public MicrodataBuilder exit()
  {
    context.pop();
    return this;
  }

  public List<MicrodataItem> items()
  {
    return rootItems;
  }

  public MicrodataBuilder text( String text, String... names )
  {
    current().text( text, names );
    return this;
  }

  public MicrodataBuilder timestamp( String timestamp, String... names )
  {
    current().timestamp( timestamp, names );
    return this;
  }

  public MicrodataBuilder uri( String uri, String... names )
  {
    current().uri( uri, names );
    return this;
  }

  private MicrodataItem current()
  {
    // Values added before any enter() have no item to attach to, so they fail here.
    if( context.isEmpty() )
      throw new IllegalStateException( "No microdata context" );
    return context.peek();
  }

  public static MicrodataBuilder microdata( URI baseUri )
  {
    return new MicrodataBuilder( baseUri );
  }

  /*
   * State for entering and exiting item values.
   */
  private Stack<MicrodataItem> context = new Stack<>();

  private List<MicrodataItem> rootItems = new ArrayList<>();

  /*
   * Base URI.
   */
  private final URI baseUri;
}
