/*
 * Looks up localized strings for this package from the bundle named by BUNDLE_NAME, through one
 * shared instance whose bundle is loaded once, for the default locale, when the class initializes.
 * The static getString, get, format and getInteger methods all route to that instance's Impl
 * methods, which turn a missing key into "!key!" instead of throwing. The from methods only pack
 * an id and arguments into a TranslatableMessage.
 */
package oracle.dbtools.sdw.oracle.materialized_view;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class arb
{
     public static final String NAME_001 = "NAME_001";
     public static final String NAME_000 = "NAME_000";


        private static final String BUNDLE_NAME ="oracle.dbtools.sdw.oracle.materialized_view.arb";
        /**
         * Built during class initialization; if the bundle cannot be found,
         * ResourceBundle.getBundle throws MissingResourceException here, so the class fails to
         * initialize.
         */
        private static final arb INSTANCE = new arb();
        
        private final ResourceBundle m_bundle;
        
        private arb() 
        {
            super();
            m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, 
                                                Locale.getDefault(), 
                                                arb.class.getClassLoader());
        }
        
        public static TranslatableMessage from (String messageId)
        {
            return from(messageId, new Object[0]);
        }
        
        public static TranslatableMessage from (String messageId, Object... arguments)
        {
            return new TranslatableMessage (arb.class, messageId, "", arguments); 
        }
        
        protected String getStringImpl(String messageId)
        {
            try
            {
                return m_bundle.getString(messageId);
            }
            catch (MissingResourceException e)
            {
                // A missing key comes back wrapped in exclamation marks, so an absent NAME_000
                // yields "!NAME_000!".
                return '!' + messageId  + '!';
            }
        }
        
        public static String getString(String messageId)
        {
            return INSTANCE.getStringImpl(messageId);
        }
        
        public static String get(String messageId)
        {
            return getString(messageId);
        }
        
        protected String formatImpl(String messageId, Object... arguments)
        {
            try
            {
                // MessageFormat fills numbered placeholders from the arguments, so a pattern "{0}
                // of {1}" with "a" and "b" gives "a of b".
                return MessageFormat.format(m_bundle.getString(messageId), arguments);
            }
            catch (MissingResourceException e)
            {
                return '!' + messageId + '!';
            }
        }
        
        public static String format(String messageId, Object... arguments)
        {
            return INSTANCE.formatImpl(messageId, arguments);
        }
        
        public final Integer getIntegerImpl(String messageId)
        {
            String s = getStringImpl(messageId);
            
            // A single-letter value becomes its character code, so "A" gives 65; any other value
            // is parsed as a decimal, so "42" gives 42, and the "!key!" text for a missing key
            // throws NumberFormatException.
            if(s.length() == 1 && Character.isLetter(s.charAt(0))){
            	return new Integer(s.charAt(0));
            } else {
            	return Integer.valueOf(s);
            }
        }
        
        public static Integer getInteger(String messageId)
        { 
            return INSTANCE.getIntegerImpl(messageId);
        }
        
        public static ResourceBundle getBundle(Locale l)
        {
            // Unlike getBundle(), this looks the bundle up again on every call, and a null locale
            // falls back to the current default.
            return ResourceBundle.getBundle(BUNDLE_NAME, (l == null)?Locale.getDefault():l, arb.class.getClassLoader());
        }

        public static ResourceBundle getBundle()
        {
            return INSTANCE.m_bundle;
        }
    }
