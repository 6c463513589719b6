/*
 * Assigns each name a short case-normalized alias and resolves clashes so that every alias maps
 * back to exactly one name. A generator fixes a locale and an AliasingCase; an inner task takes a
 * map from name to an optional explicit alias and runs three passes: generated aliases first,
 * explicit ones overwrite them, and aliases still tied between names are withdrawn. Each clash is
 * decided by compareAliasingNames, and a losing name is re-entered under its own spelling, which
 * can displace a further holder in turn. The public methods return the outcome as an immutable map
 * in either direction, name to alias or alias to name.
 */
package oracle.dbtools.common.aliasing;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Generator of "Aliasings"
 * <p>
 * limitation: when the name itself happens to be an aliasing, the system is able to provide a stable result interpretation only in degraded mode, Hence, unstable. 
 *
 */
public final class AliasingGenerator
{
    /**
     * Target case for generated aliases; LOWERCASE and UPPERCASE are each other's opposite, while
     * ANYCASE leaves names unchanged and accepts any string.
     */
    public enum AliasingCase 
    {
        LOWERCASE,
        UPPERCASE,
        ANYCASE;
        
        public boolean isCase( final String str) 
        {
            switch (this) {
                case LOWERCASE:
                    return isLowerCase( str);
                case UPPERCASE:
                    return isUpperCase( str);
                case ANYCASE:
                default:
                    return true;
            }
        }
        
        /**
         * True only when at least one letter is present and none is lowercase: "ABC_1" gives true,
         * "AbC" false, "123" and null false; each UTF-16 char is tested on its own, not whole code
         * points.
         */
        private static boolean isUpperCase(final String str) {
            boolean hasUpper = false;
            
            if( str != null) {
                boolean hasUpperCase = false;
                for( int ii = 0, cnt = str.length(); ii < cnt; ii++) {
                    final int codePoint = str.charAt( ii);
                    if( Character.isLetter( codePoint)) {
                        if( Character.isLowerCase( codePoint))
                            return false;
                        if( !hasUpperCase  && Character.isUpperCase( codePoint))
                            hasUpperCase = true;
                    }
                }
                hasUpper = hasUpperCase;
            }
            
            return hasUpper;
        }

        private static boolean isLowerCase(final String str) {
            boolean hasLower = false;

            if( str != null) {
                boolean hasLowerCase = false;
                for( int ii = 0, cnt = str.length(); ii < cnt; ii++) {
                    final int codePoint = str.charAt( ii);
                    if( Character.isLetter( codePoint)) {
                        if( Character.isUpperCase( codePoint))
                            return false;
                        if( !hasLowerCase  && Character.isLowerCase( codePoint))
                            hasLowerCase = true;
                    }
                }
                hasLower = hasLowerCase;
            }
            
            return hasLower;
        }
        
        /**
         * A null input returns null; case conversion uses the locale passed in, so results do not
         * shift with the JVM default locale.
         */
        public String toCase( final String str, final Locale locale) 
        {
            if( str != null) {
                switch( this) {
                    case LOWERCASE:
                        return str.toLowerCase( locale);
                    case UPPERCASE:
                        return str.toUpperCase( locale);
                    case ANYCASE:
                    default:
                        return str;
                }
            }
            return str;
        }
        
        /**
         * Yang, the male, shady, negative aspect of nature.
         */
        public AliasingCase yang()
        {
            // ANYCASE maps to itself, which makes ying and yang equal and turns off the case
            // preference in isYang.
            switch (this) {
            case LOWERCASE: 
                return AliasingCase.UPPERCASE;
            case UPPERCASE: 
                return AliasingCase.LOWERCASE;
            default: 
                return ANYCASE;
            }
        }
        
        /**
         * Ying, the female, sunlit, positive aspect of nature.
         */
        public AliasingCase ying()
        {
            return this;
        }
    }
    
    public static final AliasingGenerator.AliasingCase DEFACTOCASE = AliasingCase.LOWERCASE;

    /**
     * DEFACTOCASE is declared above, so it is already set when this initializer calls
     * getDefautAliasingCase; moving it below would leave DEFAULTCASE null.
     */
    public static final AliasingGenerator.AliasingCase DEFAULTCASE = getDefautAliasingCase();

    public static final Locale DEFAULTLOCALE = Locale.ROOT;

    /**
     * These public constants let outside callers pass a result type even though the
     * GenerationResult enum itself is private.
     */
    public static final GenerationResult NAME2ALIASING = GenerationResult.NAME2ALIASING;

    public static final GenerationResult ALIASING2NAME = GenerationResult.ALIASING2NAME;

    /**
     * Declared after DEFAULTLOCALE and DEFAULTCASE so that build() sees both already initialized
     * when it applies its defaults.
     */
    public static final AliasingGenerator ALIASINGGENERATOR = build();

    private final Locale locale;

    private final AliasingCase aliasingCase;
    
    private AliasingGenerator( final Locale locale, final AliasingCase aliasingCase)
    {
        this.locale = locale;
        this.aliasingCase = aliasingCase;
    }
    
    public static AliasingGenerator build( final Locale l, final AliasingCase aliasingCase) 
    {
        // A null locale becomes Locale.ROOT and a null case becomes LOWERCASE, so every generator
        // has both fields set.
        return new AliasingGenerator( l != null ? l : DEFAULTLOCALE, aliasingCase != null ? aliasingCase : DEFAULTCASE);
    }

    public static AliasingGenerator build( final Locale l) 
    {
        return build( l, null);
    }

    public static AliasingGenerator build( final AliasingCase aliasingCase) 
    {
        return build( null, aliasingCase);
    }

    public static AliasingGenerator build() 
    {
        return build( null, null);
    }
    
    private static AliasingCase getDefautAliasingCase()
    {
        return DEFACTOCASE;
    }
    
    private AliasingCase getAliasingCase()
    {
        return aliasingCase;
    }
    
    private enum GenerationResult
    {
        NAME2ALIASING,
        ALIASING2NAME,
    }

    private enum AliasingOrigin
    {
        GENERATED,
        EXPLICIT,
        MANDATED
    }

    public ImmutableMap<String, String> generateNameAliasings(
        final GenerationResult resultType, final Iterable<String> nameCollection)
    {
        // A null collection returns null; each name is mapped to null, which marks it as having no
        // explicit alias so all its aliases are generated, and repeated names collapse into one
        // entry.
        if( nameCollection == null)
            return null;
        
        final Map<String, String> namedAliasingMap = new HashMap<String, String>();
        for( String name : nameCollection) 
            namedAliasingMap.put( name, null);
        
        return generateAliasings(resultType, namedAliasingMap);
    }

    public ImmutableMap<String, String> generateAliasings(
        final GenerationResult resultType, final Iterable<? extends Aliasable> aliasingCollection)
    {
        if( aliasingCollection == null)
            return null;
        
        final Map<String, String> namedAliasingMap = new HashMap<String, String>();
        // When two entries share a name, the one iterated later replaces the earlier explicit
        // alias.
        for( Aliasable aliasing : aliasingCollection) 
            namedAliasingMap.put( aliasing.name(), aliasing.aliasing());
        
        return generateAliasings(resultType, namedAliasingMap);
    }
    
    public ImmutableMap<String, String> generateAliasings(
        final GenerationResult resultType, final Map<String, String> namedAliasingMap)
    {
        if( namedAliasingMap == null)
            return null;
        
        final Map<String, String> aliasedNameMap = generateAliasings( namedAliasingMap); 
        
        @SuppressWarnings("hiding")
        final ImmutableMap.Builder<String, String> ret = Immutables.maps().builder();
        // The task returns alias to name; NAME2ALIASING swaps each pair to give name to alias,
        // while ALIASING2NAME copies the pairs as they are.
        switch( resultType) {
            case NAME2ALIASING: {
                for( Map.Entry<String, String> entry : aliasedNameMap.entrySet())
                    ret.add( entry.getValue(), entry.getKey());
                break;
            }
            case ALIASING2NAME: {
                ret.add( aliasedNameMap);
                break;
            }
        }
        
        return ret.build();
    }

    public static String getAlias( final Map<String, String> namedAliasingMap, final String name)
    {
        // With no map or no entry for the name, the name itself is returned as its own alias.
        final String aliasing = namedAliasingMap != null ? namedAliasingMap.get( name) : null;
        return aliasing != null ? aliasing : name;
    }
    
    public String getAlias( final String name)
    {
        // Only applies the case conversion; unlike generateAliasings it does no clash resolution,
        // so two names may get the same result here.
        return getAliasingCase().toCase( name, locale);
    }

    public static String getName( final Map<String, String> aliasingNameMap, final String aliasing)
    {
        final String name = aliasingNameMap != null ? aliasingNameMap.get( aliasing) : null;
        return name != null ? name : aliasing;
    }

    private Map<String, String> generateAliasings(final Map<String, String> namedAliasingMap) 
    {
        // This is the real purpose of this class...
        return new AliasingGeneratorTask( namedAliasingMap, getAliasingCase()).generateAliasings();
    }

    private final class AliasingGeneratorTask
    {
        private final Map<String, String> namedAliasingMap;
        
        private final Map<String, String> aliasedNameMap;

        private final LinkedHashSet<String> overloaded;
        
        private final AliasingCase aliasingCase;

        private AliasingGeneratorTask(
            final Map<String, String> namedAliasingMap,
            final AliasingCase aliasingCase)
        {
            this.namedAliasingMap = namedAliasingMap;
            this.aliasedNameMap = new HashMap<String, String>();
            this.overloaded = new LinkedHashSet<String>();
            this.aliasingCase = aliasingCase;
        }

        /**
         * The passes run over a HashMap, so the order in which clashing names arrive is not fixed;
         * ties are therefore settled in the third pass rather than by arrival order.
         */
        private Map<String, String> generateAliasings()
        {
            // propagate generated aliasings
            final Set<Map.Entry<String, String>> entrySet = namedAliasingMap.entrySet();
            for( Map.Entry<String, String> entry : entrySet) {
                final String name = entry.getKey();
                // A null value means no explicit alias was given, so one is generated by
                // converting the name to the target case.
                if( entry.getValue() == null) {
                    final String aliasing = generateAliasing( name);
                    putAliasing( aliasing, name, AliasingOrigin.GENERATED);
                }
            }
            
            // overwrite generated aliasings
            for( Map.Entry<String, String> entry : entrySet) {
                // Explicit aliases go in after all generated ones so that, through
                // compareAliasingNames, they displace a generated holder.
                final String aliasing = entry.getValue();
                if( aliasing != null) {
                    final String name = entry.getKey();
                    putAliasing( aliasing, name, AliasingOrigin.EXPLICIT);
                }
            }
            
            // remove unresolved ambigouity
            for( String aliasing : overloaded) {
                // An alias still marked as tied is taken away from whichever name holds it and
                // that name is re-entered under its own spelling. For example, with LOWERCASE,
                // "Foo" and "fOO" both generate "foo", neither wins, and both end under their own
                // names with no "foo" entry.
                if( aliasedNameMap.containsKey( aliasing)) {
                    final String name = aliasedNameMap.get( aliasing);
                    final String explicitAliasing = namedAliasingMap.get( name);
                    
                    if( explicitAliasing == aliasing) // already EXPLICIT
                        continue;
                    
                    // remove and add it "as mandated"
                    aliasedNameMap.remove( aliasing);
                    putAliasing( name, name, AliasingOrigin.MANDATED);
                }
            }
            
            return aliasedNameMap;
        }
        
        /**
         * Maps the aliasing to the name; on a clash the losing name is re-added under its own name.
         */
        private void putAliasing( final String aliasing, final String name, final AliasingOrigin origin)
        {
            // The new pair is stored first and the previous holder is read from the return value;
            // the branches below either restore that holder or re-enter it.
            final String original = aliasedNameMap.put( aliasing, name);
            
            if( original != null) {
                final int nameSuitability = compareAliasingNames( aliasing, name, original, origin);
                // The earlier holder keeps the alias, any earlier tie on it is cleared, and the
                // newcomer is re-entered under its own name.
                if( nameSuitability < 0) {
                    aliasedNameMap.put( aliasing, original);
                    overloaded.remove(aliasing);
                    putAliasing( name, name, AliasingOrigin.MANDATED);
                }
                else if( nameSuitability == 0) {
                    // A tie leaves the earlier holder in place for now but records the alias as
                    // tied, so the third pass can remove it.
                    aliasedNameMap.put( aliasing, original);
                    overloaded.add(aliasing);
                    putAliasing( name, name, AliasingOrigin.MANDATED);
                }
                else {
                    // The newcomer keeps the alias and the displaced holder is re-entered under
                    // its own name; MANDATED always wins, so that re-entry can displace yet
                    // another holder in a chain.
                    putAliasing( original, original, AliasingOrigin.MANDATED);
                    overloaded.remove(aliasing);
                }
            }
        }

        
        /**
         * @param aliasing
         * @param candidate
         * @param original
         * @param origin
         * @return 0 if candidate and original are equally suit, negative if original keeps the aliasing, positive if candidate wins over original
         */
        private int compareAliasingNames( final String aliasing, final String candidate, final String original, final AliasingOrigin origin)
        {
            // MANDATED always displaces the current holder; EXPLICIT displaces a generated holder,
            // but the first explicit claim on an alias, or a name spelled as the alias, keeps it.
            switch( origin) {
                case MANDATED: 
                    return 1;
                case EXPLICIT:
                    return aliasing.equals( original) || aliasing.equals( namedAliasingMap.get( original)) ? -1 : 1;
                default:
                    break;
            }
            // A null alias arises only from a null name, and the existing holder then keeps it.
            if( aliasing == null) {
                return -1;
            } else if( aliasing.equals( original)) {
                return -1;
            } else if( aliasing.equals( candidate)) {
                return 1;
            } else if( isYang( original)) {
                return -1;
            } else if( isYang( candidate)) {
                return 1;
            }
            return 0;
        }

        private String generateAliasing( final String name)
        {
            return this.aliasingCase.toCase( name, AliasingGenerator.this.locale);
        }
        
        private boolean isYang( final String str)
        {
            // For ANYCASE ying and yang are the same, so this is always false and a clash between
            // generated aliases falls through to a tie.
            return aliasingCase.ying() != aliasingCase.yang() && aliasingCase.yang().isCase(str);
        }
    }
}
