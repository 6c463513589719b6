/*
 * Resource-bundle facade for the reports folders package. A single private instance loads the
 * bundle named by BUNDLE_NAME for the JVM default locale when the class initialises. The static
 * getters and formatters then read message patterns from that bundle by key, and a missing key
 * comes back as the key wrapped in exclamation marks instead of an exception. The from methods
 * build a TranslatableMessage that carries this class and the key. They do no lookup themselves.
 * getBundle(Locale) gives callers a bundle for another locale.
 */
package oracle.dbtools.dbapi.reports.folders;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * All public entry points are static, and those that read strings delegate to INSTANCE, so callers
 * never construct this class.
 */
public class arb
{
    /**
     * Each key constant's value is its own name, so passing NAME_nnn to get, format or from looks
     * up the bundle entry with exactly that name. A constant whose entry is absent from the bundle
     * yields "!NAME_nnn!" rather than failing.
     */
    public static final String  NAME_069                   = "NAME_069";
    public static final String  NAME_100                   = "NAME_100";
    public static final String  NAME_068                   = "NAME_068";
    public static final String  NAME_067                   = "NAME_067";
    public static final String  NAME_066                   = "NAME_066";
    public static final String  NAME_065                   = "NAME_065";
    public static final String  NAME_064                   = "NAME_064";
    public static final String  NAME_063                   = "NAME_063";
    public static final String  NAME_062                   = "NAME_062";
    public static final String  NAME_061                   = "NAME_061";
    public static final String  NAME_060                   = "NAME_060";
    public static final String  NAME_059                   = "NAME_059";
    public static final String  NAME_058                   = "NAME_058";
    public static final String  NAME_057                   = "NAME_057";
    public static final String  NAME_056                   = "NAME_056";
    public static final String  NAME_055                   = "NAME_055";
    public static final String  NAME_054                   = "NAME_054";
    public static final String  NAME_053                   = "NAME_053";
    public static final String  NAME_052                   = "NAME_052";
    public static final String  NAME_051                   = "NAME_051";
    public static final String  NAME_050                   = "NAME_050";
    public static final String  NAME_049                   = "NAME_049";
    public static final String  NAME_048                   = "NAME_048";
    public static final String  NAME_047                   = "NAME_047";
    public static final String  NAME_046                   = "NAME_046";
    public static final String  NAME_045                   = "NAME_045";
    public static final String  NAME_044                   = "NAME_044";
    public static final String  NAME_043                   = "NAME_043";
    public static final String  NAME_042                   = "NAME_042";
    public static final String  NAME_041                   = "NAME_041";
    public static final String  NAME_040                   = "NAME_040";
    public static final String  NAME_039                   = "NAME_039";
    public static final String  NAME_038                   = "NAME_038";
    /**
     * Declaration order is not numeric and has no effect, because no constant refers to another.
     * Search by name rather than by position when checking whether a key exists.
     */
    public static final String  NAME_199                   = "NAME_199";
    public static final String  NAME_037                   = "NAME_037";
    public static final String  NAME_198                   = "NAME_198";
    public static final String  NAME_036                   = "NAME_036";
    public static final String  NAME_197                   = "NAME_197";
    public static final String  NAME_035                   = "NAME_035";
    public static final String  NAME_196                   = "NAME_196";
    public static final String  NAME_034                   = "NAME_034";
    public static final String  NAME_195                   = "NAME_195";
    public static final String  NAME_033                   = "NAME_033";
    public static final String  NAME_194                   = "NAME_194";
    public static final String  NAME_032                   = "NAME_032";
    public static final String  NAME_193                   = "NAME_193";
    public static final String  NAME_031                   = "NAME_031";
    public static final String  NAME_192                   = "NAME_192";
    public static final String  NAME_030                   = "NAME_030";
    public static final String  NAME_191                   = "NAME_191";
    public static final String  NAME_190                   = "NAME_190";
    public static final String  NAME_029                   = "NAME_029";
    public static final String  NAME_028                   = "NAME_028";
    public static final String  NAME_189                   = "NAME_189";
    public static final String  NAME_027                   = "NAME_027";
    public static final String  NAME_188                   = "NAME_188";
    public static final String  NAME_026                   = "NAME_026";
    public static final String  NAME_187                   = "NAME_187";
    public static final String  NAME_025                   = "NAME_025";
    public static final String  NAME_186                   = "NAME_186";
    public static final String  NAME_024                   = "NAME_024";
    public static final String  NAME_185                   = "NAME_185";
    public static final String  NAME_023                   = "NAME_023";
    public static final String  NAME_184                   = "NAME_184";
    public static final String  NAME_022                   = "NAME_022";
    public static final String  NAME_183                   = "NAME_183";
    public static final String  NAME_021                   = "NAME_021";
    public static final String  NAME_182                   = "NAME_182";
    public static final String  NAME_020                   = "NAME_020";
    public static final String  NAME_181                   = "NAME_181";
    public static final String  NAME_180                   = "NAME_180";
    public static final String  NAME_217                   = "NAME_217";
    public static final String  NAME_216                   = "NAME_216";
    public static final String  NAME_215                   = "NAME_215";
    public static final String  NAME_214                   = "NAME_214";
    public static final String  NAME_213                   = "NAME_213";
    public static final String  NAME_212                   = "NAME_212";
    public static final String  NAME_019                   = "NAME_019";
    public static final String  NAME_211                   = "NAME_211";
    public static final String  NAME_018                   = "NAME_018";
    public static final String  NAME_210                   = "NAME_210";
    public static final String  NAME_179                   = "NAME_179";
    public static final String  NAME_017                   = "NAME_017";
    public static final String  NAME_178                   = "NAME_178";
    public static final String  NAME_016                   = "NAME_016";
    public static final String  NAME_177                   = "NAME_177";
    public static final String  NAME_015                   = "NAME_015";
    public static final String  NAME_176                   = "NAME_176";
    public static final String  NAME_014                   = "NAME_014";
    public static final String  NAME_175                   = "NAME_175";
    public static final String  NAME_013                   = "NAME_013";
    public static final String  NAME_174                   = "NAME_174";
    public static final String  NAME_012                   = "NAME_012";
    public static final String  NAME_173                   = "NAME_173";
    public static final String  NAME_011                   = "NAME_011";
    public static final String  NAME_172                   = "NAME_172";
    public static final String  NAME_010                   = "NAME_010";
    public static final String  NAME_171                   = "NAME_171";
    public static final String  NAME_170                   = "NAME_170";
    public static final String  NAME_209                   = "NAME_209";
    public static final String  NAME_208                   = "NAME_208";
    public static final String  NAME_207                   = "NAME_207";
    public static final String  NAME_206                   = "NAME_206";
    public static final String  NAME_205                   = "NAME_205";
    public static final String  NAME_204                   = "NAME_204";
    public static final String  NAME_203                   = "NAME_203";
    public static final String  NAME_202                   = "NAME_202";
    public static final String  NAME_009                   = "NAME_009";
    public static final String  NAME_201                   = "NAME_201";
    public static final String  NAME_008                   = "NAME_008";
    public static final String  NAME_200                   = "NAME_200";
    public static final String  NAME_169                   = "NAME_169";
    public static final String  NAME_007                   = "NAME_007";
    public static final String  NAME_168                   = "NAME_168";
    public static final String  NAME_006                   = "NAME_006";
    public static final String  NAME_167                   = "NAME_167";
    public static final String  NAME_005                   = "NAME_005";
    public static final String  NAME_166                   = "NAME_166";
    public static final String  NAME_004                   = "NAME_004";
    public static final String  NAME_165                   = "NAME_165";
    public static final String  NAME_003                   = "NAME_003";
    public static final String  NAME_164                   = "NAME_164";
    public static final String  NAME_002                   = "NAME_002";
    public static final String  NAME_163                   = "NAME_163";
    public static final String  NAME_001                   = "NAME_001";
    public static final String  NAME_162                   = "NAME_162";
    public static final String  NAME_000                   = "NAME_000";
    public static final String  NAME_161                   = "NAME_161";
    public static final String  NAME_160                   = "NAME_160";
    public static final String  NAME_159                   = "NAME_159";
    public static final String  NAME_158                   = "NAME_158";
    public static final String  NAME_157                   = "NAME_157";
    public static final String  NAME_156                   = "NAME_156";
    public static final String  NAME_155                   = "NAME_155";
    public static final String  NAME_154                   = "NAME_154";
    public static final String  NAME_153                   = "NAME_153";
    public static final String  NAME_152                   = "NAME_152";
    public static final String  NAME_151                   = "NAME_151";
    public static final String  NAME_150                   = "NAME_150";
    public static final String  NAME_149                   = "NAME_149";
    public static final String  NAME_148                   = "NAME_148";
    public static final String  NAME_147                   = "NAME_147";
    public static final String  NAME_146                   = "NAME_146";
    public static final String  NAME_145                   = "NAME_145";
    public static final String  NAME_144                   = "NAME_144";
    public static final String  NAME_143                   = "NAME_143";
    public static final String  NAME_142                   = "NAME_142";
    public static final String  NAME_141                   = "NAME_141";
    public static final String  NAME_140                   = "NAME_140";
    public static final String  NAME_139                   = "NAME_139";
    public static final String  NAME_138                   = "NAME_138";
    public static final String  NAME_137                   = "NAME_137";
    public static final String  NAME_136                   = "NAME_136";
    public static final String  NAME_135                   = "NAME_135";
    public static final String  NAME_134                   = "NAME_134";
    public static final String  NAME_133                   = "NAME_133";
    public static final String  NAME_132                   = "NAME_132";
    public static final String  NAME_131                   = "NAME_131";
    public static final String  NAME_099                   = "NAME_099";
    public static final String  NAME_130                   = "NAME_130";
    public static final String  NAME_098                   = "NAME_098";
    public static final String  NAME_097                   = "NAME_097";
    public static final String  NAME_096                   = "NAME_096";
    public static final String  NAME_095                   = "NAME_095";
    public static final String  NAME_094                   = "NAME_094";
    public static final String  NAME_093                   = "NAME_093";
    public static final String  NAME_092                   = "NAME_092";
    public static final String  NAME_091                   = "NAME_091";
    public static final String  NAME_090                   = "NAME_090";
    public static final String  NAME_129                   = "NAME_129";
    public static final String  NAME_128                   = "NAME_128";
    public static final String  NAME_127                   = "NAME_127";
    public static final String  NAME_126                   = "NAME_126";
    public static final String  NAME_125                   = "NAME_125";
    public static final String  NAME_124                   = "NAME_124";
    public static final String  NAME_123                   = "NAME_123";
    public static final String  NAME_122                   = "NAME_122";
    public static final String  NAME_121                   = "NAME_121";
    public static final String  NAME_089                   = "NAME_089";
    public static final String  NAME_120                   = "NAME_120";
    public static final String  NAME_088                   = "NAME_088";
    public static final String  NAME_087                   = "NAME_087";
    public static final String  NAME_086                   = "NAME_086";
    public static final String  NAME_085                   = "NAME_085";
    public static final String  NAME_084                   = "NAME_084";
    public static final String  NAME_083                   = "NAME_083";
    public static final String  NAME_082                   = "NAME_082";
    public static final String  NAME_081                   = "NAME_081";
    public static final String  NAME_080                   = "NAME_080";
    public static final String  NAME_119                   = "NAME_119";
    public static final String  NAME_118                   = "NAME_118";
    public static final String  NAME_117                   = "NAME_117";
    public static final String  NAME_116                   = "NAME_116";
    public static final String  NAME_115                   = "NAME_115";
    public static final String  NAME_114                   = "NAME_114";
    public static final String  NAME_113                   = "NAME_113";
    public static final String  NAME_112                   = "NAME_112";
    public static final String  NAME_111                   = "NAME_111";
    public static final String  NAME_079                   = "NAME_079";
    public static final String  NAME_110                   = "NAME_110";
    public static final String  NAME_078                   = "NAME_078";
    public static final String  NAME_077                   = "NAME_077";
    public static final String  NAME_076                   = "NAME_076";
    public static final String  NAME_075                   = "NAME_075";
    public static final String  NAME_074                   = "NAME_074";
    public static final String  NAME_073                   = "NAME_073";
    public static final String  NAME_072                   = "NAME_072";
    public static final String  NAME_071                   = "NAME_071";
    public static final String  NAME_070                   = "NAME_070";
    public static final String  NAME_109                   = "NAME_109";
    public static final String  NAME_108                   = "NAME_108";
    public static final String  NAME_107                   = "NAME_107";
    public static final String  NAME_106                   = "NAME_106";
    public static final String  NAME_105                   = "NAME_105";
    public static final String  NAME_104                   = "NAME_104";
    public static final String  NAME_103                   = "NAME_103";
    public static final String  NAME_102                   = "NAME_102";
    public static final String  NAME_101                   = "NAME_101";
    /**
     * Base name passed to ResourceBundle.getBundle, resolved through this class's class loader.
     * Locale-specific variants are found by the standard suffix rules of ResourceBundle.
     */
    private static final String BUNDLE_NAME          = "oracle.dbtools.dbapi.reports.folders.arb"; //$NON-NLS-1$
    /**
     * Created during class initialisation. If the base bundle cannot be found, the
     * MissingResourceException from the m_bundle initialiser escapes the constructor, and the
     * first use of the class fails with ExceptionInInitializerError.
     */
    private static final arb    INSTANCE             = new arb();
    /**
     * Loaded once, with the default locale in effect when the class was initialised. A later
     * Locale.setDefault does not change what get, format or getInteger return. Use
     * getBundle(Locale) for another locale.
     */
    private final ResourceBundle   m_bundle                = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),arb.class.getClassLoader()); //$NON-NLS-1$
    /**
     * Private, so INSTANCE is the only object and m_bundle is loaded exactly once per class
     * loader.
     */
    private arb()
    {
        super();
    }
   /**
    * Equivalent to calling the varargs overload with no arguments, so the resulting message has an
    * empty argument array rather than null.
    */
   public static TranslatableMessage from(String messageId) {
    	return from(messageId, new Object[]{});
    }
    /**
     * Builds the message lazily: the bundle is not consulted here, so an unknown messageId is not
     * detected at this point. The arguments array is passed through as given.
     */
    public static TranslatableMessage from(String messageId, Object... arguments) {
    	return new TranslatableMessage(arb.class, messageId, "", arguments);
    }
    /**
     * Looks up key in the cached bundle. On a missing key it returns "!key!"; for example, an
     * absent "NAME_250" gives "!NAME_250!". A null key is not caught, because
     * ResourceBundle.getString throws NullPointerException for it.
     */
    protected String getStringImpl(final String key)
    {
        try
        {
            return this.m_bundle.getString(key);
        }
        catch (final MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
    /**
     * Static entry for plain lookups, with the same missing-key behaviour as getStringImpl.
     */
    public static String getString(final String key)
    {
        return arb.INSTANCE.getStringImpl(key);
    }
    /**
     * Alias of getString, with identical results.
     */
    public static String get(final String key)
    {
        return arb.getString(key);
    }
    /**
     * Formats the bundle pattern with MessageFormat. For example, a pattern "{0} of {1}" with
     * arguments 3 and 10 gives "3 of 10". Only a missing key is caught, and its "!key!" result is
     * returned without formatting. A malformed pattern's IllegalArgumentException propagates.
     */
    protected String formatImpl(final String key, final Object... arguments)
    {
        try
        {
            return MessageFormat.format(this.m_bundle.getString(key), arguments);
        }
        catch (final MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
    /**
     * Static entry for formatted lookups. Callers must escape literal single quotes in patterns as
     * two quotes, per MessageFormat.
     */
    public static String format(final String key, final Object... arguments)
    {
        return arb.INSTANCE.formatImpl(key, arguments);
    }
    /**
     * Reads the string, then chooses between two interpretations. A single letter such as "A" is
     * returned as its character code, 65. Anything else is parsed as a decimal integer: "42" gives
     * 42.
     */
    public final Integer getIntegerImpl(final String key)
    {
        final String s = getStringImpl(key);
        // Only a one-character letter takes this branch. A single digit such as "7" is not a
        // letter, so it falls through and parses to 7 rather than to its character code.
        if ((s.length() == 1) && Character.isLetter(s.charAt(0)))
        {
            return new Integer(s.charAt(0));
        }
        // A missing key arrives here as "!key!", which cannot be parsed. The same is true of a
        // value such as "12a". Both throw NumberFormatException, so getInteger does not hide
        // missing keys the way get does.
        return Integer.valueOf(s);
    }
    /**
     * Static entry that delegates to getIntegerImpl on INSTANCE.
     */
    public static Integer getInteger(final String key)
    {
        return arb.INSTANCE.getIntegerImpl(key);
    }
    /**
     * Performs a new lookup each time, though ResourceBundle caches bundles internally. A null
     * locale falls back to the default locale read at call time, not the one m_bundle was loaded
     * with.
     */
    public static ResourceBundle getBundle(Locale locale) {
    	return ResourceBundle.getBundle(BUNDLE_NAME, locale==null?Locale.getDefault():locale,arb.class.getClassLoader());
    }
    /**
     * Returns the bundle loaded at class initialisation, for the default locale in effect at that
     * time.
     */
    public static ResourceBundle getBundle() {
    	return INSTANCE.m_bundle;
    }
}
