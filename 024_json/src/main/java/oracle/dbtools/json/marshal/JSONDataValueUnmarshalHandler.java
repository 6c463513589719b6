/*
 * Maps component names arriving from JSON through alias tables before the data-value unmarshal
 * handler looks up component types. Each time a data type is pushed, an alias map built from its
 * component names is pushed on a parallel stack, and each pop removes one again, so the top map
 * matches the most recently pushed type. Lookups translate the incoming name with the top map and
 * fall back to the raw name when no map is on the stack.
 */
package oracle.dbtools.json.marshal;

import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;

/**
 * JSON-specific <code>DataValueUnmarshalHandler</code>.
 * Supports translation of invalid Java bound names to valid ones.
 */
public class JSONDataValueUnmarshalHandler extends DataValueUnmarshalHandler
{
  public JSONDataValueUnmarshalHandler(DataType datatype, String name)
  {
    super(datatype, name);
  }

  public JSONDataValueUnmarshalHandler(DataType datatype)
  {
    this(datatype, null);
  }

  /* (non-Javadoc)
   * @see oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler#customPopDataType()
   */
  @Override
  protected DataType customPopDataType()
  {
    DataType datatype = super.customPopDataType();
    
    try
    {
      // An empty alias stack is ignored, so a pop without a matching push still returns the
      // superclass result unchanged.
      this.aliasings.pop();
    }
    catch(EmptyStackException e)
    {/* don't care */}
    
    return datatype;
  }
  
  /* (non-Javadoc)
   * @see oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler#customPushDataType(oracle.dbtools.raptor.datatypes.DataType)
   */
  @Override
  protected void customPushDataType(DataType datatype)
  {
    super.customPushDataType(datatype);
    
    this.aliasings.push(AliasingGenerator.ALIASINGGENERATOR.generateNameAliasings( 
      AliasingGenerator.ALIASING2NAME,
      datatype.getComponentNames()
    ));
  }
  
  /* (non-Javadoc)
   * @see oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler#lookupComponentType(oracle.dbtools.raptor.datatypes.DataType, java.lang.String)
   */
  @Override
  protected NamedValue<DataType> lookupComponentType(DataType datatype, String focusName)
  {
    String name = null;
    
    try
    {
      name = AliasingGenerator.getName(this.aliasings.peek(), focusName);
    }
    catch(EmptyStackException e)
    {
      // With no type pushed there is no alias map, so the name passes through unchanged.
      name = focusName;
    }
    
    return super.lookupComponentType(datatype, name);
  }

  private Stack<Map<String,String>> aliasings = new Stack<Map<String,String>>();
}
