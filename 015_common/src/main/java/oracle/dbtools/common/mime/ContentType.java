/*
 * Parses, holds and compares media types such as "application/problem+json; charset=UTF-8", split
 * into type, subtype, optional "+" suffix and parameters. contentType runs the text through
 * CONTENT_TYPE and a suffix split, and the private constructor renders the canonical text that
 * becomes the CharSequence content. Instances are not changed in place: addParameter,
 * removeParameter and changeSuffix return a new instance or this. matches compares against
 * candidates whose type or subtype may be "*".
 */
package oracle.dbtools.common.mime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Regex;
import oracle.dbtools.common.util.Transform;

public class ContentType extends CharSequenceMixin
{

  public ContentType addParameter(String param, String value)
  {
    Map<String, String> mutated = new LinkedHashMap<>();
    mutated.putAll(parameters);
    mutated.put(param, value);
    return new ContentType(type, subType, suffix, mutated);
  }

  /**
   * Only an instance that already has a suffix gets the new one; without a suffix, this is
   * returned unchanged.
   */
  public ContentType changeSuffix(String suffix)
  {
    if (this.suffix != null)
      return new ContentType(type, subType, suffix, parameters);
    return this;
  }

  public boolean containsParameter(String param)
  {
    String found = keyIgnoreCase(param);
    return found != null;
  }

  public boolean matches(ContentType... candidates)
  {
    for (ContentType candidate: candidates)
    {
      // Null candidates are skipped, and an empty candidate list gives false.
      if (candidate == null)
        continue;

      if (("*".equals(candidate.type) || candidate.type.equalsIgnoreCase(type)) && //
        ("*".equals(candidate.subType) || candidate.subType.equalsIgnoreCase(subType)) && //
        ((candidate.suffix == null && suffix == null) || //
          (candidate.suffix != null && candidate.suffix.equalsIgnoreCase(suffix))) && //
        ((candidate.parameters.isEmpty() && parameters.isEmpty()) || //
          Maps.contains(parameters, candidate.parameters)))
        return true;
    }
    return false;
  }

  public String mediaType()
  {
    return toString();
  }

  public String parameter(String param)
  {
    return parameters.get(keyIgnoreCase(param));
  }

  public ContentType removeParameter(String param)
  {
    String found = keyIgnoreCase(param);
    if (found != null)
    {
      Map<String, String> mutated = new LinkedHashMap<>();
      mutated.putAll(parameters);
      mutated.remove(found);
      return new ContentType(type, subType, suffix, mutated);
    }
    return this;
  }

  private String keyIgnoreCase(String param)
  {
    String found = null;
    for (String key: parameters.keySet())
    {
      // Returns the key as stored, not as asked; if several keys differ only in case, the last one
      // in map order wins.
      if (key.equalsIgnoreCase(param))
        found = key;
    }
    return found;
  }

  /**
   * Returns a parsed representation of a HTTP content type from the mediaType parameter. The mediaType may include
   * parameters, e.g. 'text/plain; charset=UTF-8'. The value '*' is parsed as the content type '*' + '/' + '*'.
   *
   * @param mediaType
   *          content type to parse. May be null, in which case null is returned.
   * @return a parsed representation of the content type
   * @throws IllegalArgumentException
   *           if the media type parameter does not specify a well-formed content type.
   */
  public static ContentType contentType(CharSequence mediaType) throws IllegalArgumentException
  {
    if (mediaType == null)
      return null;

    if (mediaType instanceof ContentType)
    {
      return ((ContentType) mediaType);
    }

    Matcher m = CONTENT_TYPE.matcher(mediaType);
    if (m.find())
    {
      String type = m.group(1);
      String subType = m.group(2);
      // Only the last "+" splits off a suffix, and a trailing "+" stays in the subtype. Example:
      // "vnd.a+b+json" gives subtype "vnd.a+b" and suffix "json"; "x+" keeps subtype "x+" with no
      // suffix.
      int lastPlus = subType.lastIndexOf('+');
      String suffix;
      if (lastPlus != -1 && lastPlus != subType.length() - 1)
      {
        suffix = subType.substring(lastPlus + 1);
        subType = subType.substring(0, lastPlus);
      }
      else
      {
        suffix = null;
      }
      Map<String, String> parameters;
      // The pattern always has four groups, so this branch runs on every match and getParams
      // handles an absent parameter group.
      if (m.groupCount() > 2)
      {
        parameters = getParams(m);
      }
      else
      {
        parameters = Collections.emptyMap();
      }
      return new ContentType(type, subType, suffix, parameters);
    }
    else if ("*".equals(mediaType))
    {
      return ANY_TYPE;
    }

    throw new IllegalArgumentException(mediaType.toString());
  }

  public static ContentType[] contentTypes(Iterable<String> contentTypes)
  {
    ArrayList<ContentType> ct = new ArrayList<>();
    // Each string is parsed by contentType, so a null element becomes a null entry and a malformed
    // one throws.
    Iterables.add(ct, //
      Iterables.transform(contentTypes, new Transform<String, ContentType>(){
        @Override
        public ContentType apply(String x)
        {
          return ContentType.contentType(x);
        }}));
    return ct.toArray(new ContentType[ct.size()]);
  }

  public static ContentType[] contentTypes(String... contentTypes)
  {
    ContentType[] ct = new ContentType[contentTypes.length];
    for (int i = 0; i < contentTypes.length; i++)
    {
      ct[i] = contentType(contentTypes[i]);
    }
    return ct;
  }

  /**
   * Determine if a content type is a multipart type, i.e. whether it begins with "multipart/".
   * 
   * @param contentType
   *          content type to check; may be null or empty
   * @return true if the content type is of type multipart/*
   */
  public static boolean isMultipart(CharSequence contentType)
  {
    // Compares the raw text case-sensitively without parsing, so "Multipart/mixed" gives false.
    if (!NullOrEmpty.nullOrEmpty(contentType))
    {
      String mediaType = contentType.toString();
      return mediaType.startsWith("multipart/");
    }

    return false;
  }

  public static boolean matches(ContentType[] types, ContentType... candidates)
  {
    // True when any type matches any candidate; an empty types array gives false.
    for (ContentType type: types)
    {
      if (type.matches(candidates))
        return true;
    }
    return false;
  }

  private static Map<String, String> getParams(Matcher m)
  {
    // Group 4 is the text after the first ";" and any whitespace; under CONTENT_PARAM each value
    // stops at whitespace, ";", "=" or a quote.
    if (null == m.group(4))
      return Collections.emptyMap();

    return Regex.getMatchPairs(CONTENT_PARAM, m.group(4));
  }

  private static String toString(String type, String subType, String suffix, Map<String, String> parameters)
  {
    StringBuilder b = new StringBuilder(type);
    b.append("/");
    b.append(subType);
    if (suffix != null)
    {
      b.append('+');
      b.append(suffix);
    }
    if (!parameters.isEmpty())
    {
      b.append("; ");
      // Parameters are written joined by "; " after "; ", so the text can differ from the input,
      // for example in the whitespace between parameters.
      b.append(Maps.join(parameters, "=", "; "));
    }
    return b.toString();
  }

  private ContentType(String type, String subType, String suffix, Map<String, String> parameters)
  {
    super(toString(type, subType, suffix, parameters));
    this.type = type;
    this.subType = subType;
    this.suffix = suffix;
    this.parameters = parameters;
  }

  private final Map<String, String> parameters;
  private final String subType;
  private final String suffix;
  private final String type;
  private static final Pattern CONTENT_PARAM = Pattern.compile("\\s*([^=\\s;]*)=([^=\\s;\"]*)");

  public static final String CONTENT_TYPE_REGEXP = "^(\\w+|\\*)/([\\w\\.\\+-]+|\\*|\\*\\+\\w+)(;\\s*(.+))?$";
  private static final Pattern CONTENT_TYPE = Pattern.compile(CONTENT_TYPE_REGEXP);
  private static final ContentType ANY_TYPE = new ContentType("*", "*", null, Collections.emptyMap());

 private static final long serialVersionUID = 7283805753356255882L;
}
