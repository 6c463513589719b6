/*
 * Classifies and converts numeric text by scanning it one character at a time. parseDouble builds
 * a long mantissa, a decimal scale and an optional exponent, and passes strings with any other
 * character to Double.parseDouble. isNumeric, isFloat, isLong and isNumericNonKey apply differing
 * acceptance rules to the same kind of scan, while isNumber checks layout such as comma grouping
 * and spaces. The methods are static and share no state, so they can be called in any order.
 * arePracticalyEquel treats two strings as equal when the longer has a '.' and continues the
 * shorter with a '0', or continues all but its last character with a '9'.
 */
package oracle.schema.analysis.util;

public class NumberParser {
    
    public static double parseDouble(String str) { 
        int sign;
        int count;
        int fraction;
        long mantissa;
        long result;
        
        // Commas and '+' are skipped, and a '-' anywhere makes the current part negative; e.g.
        // '1,234' gives 1234.0 and '-7' gives -7.0.
        sign = 1;
        count = 0;
        fraction = 0;
        mantissa = 0;
        result = 0;
        
        int scale = 0;
        for (char ch : str.toCharArray()) {
            switch (ch) {
                case ',':
                    // ignore
                    continue;
                case '-':           
                    sign = -1;
                    continue;
                case '+':
                    // ignore
                    continue;
                case '.':
                    // A second '.' gives NaN.
                    if (fraction != 0) {
                        return Double.NaN;
                    }                    
                    // fraction records one more than the digits before the point; e.g. "12.345" gives
                    // count 5, fraction 3, and a value of 12345/10^3.
                    fraction = count + 1;
                    continue;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    mantissa *= 10;
                    mantissa += ch - '0';
                    ++count;
                    continue;
                case 'e':
                case 'E':
                    // Only one exponent is accepted, and it needs a digit before it; the mantissa
                    // so far becomes result, scale keeps the number of decimals, and mantissa and
                    // sign restart for the exponent digits.
                    if (count == 0 || result != 0) {
                        return Double.NaN;
                    }
                    
                    result = mantissa * sign;
                    scale = fraction == 0 ? 0 : count - fraction + 1;
                    mantissa = 0;
                    sign = 1;
                    continue;
                default:
                    // Any other character hands the whole original string to the special names or
                    // to Double.parseDouble, which throws NumberFormatException for text it cannot
                    // read.
                    if (str.equals("Infinity")) {
                        return Double.POSITIVE_INFINITY;
                    } else if (str.equals("-Infinity")) {
                        return Double.NEGATIVE_INFINITY;
                    } else if (str.equals("Nan")) {
                        return Double.NaN;
                    } else {
                        return Double.parseDouble(str);
                    }
            }
        }
        
        double ret;
        if(result != 0) { 
            // For '1.5e3', result 15 and scale 1 with exponent 3 give 15 / 10^(1-3) = 1500;
            // '1.5e-3' gives 15 / 10^4 = 0.0015.
            ret = result / Math.pow(10, scale - mantissa * sign);
        }
        else if (fraction != 0)
            ret = mantissa * sign / Math.pow(10, count - fraction + 1);
        else ret = mantissa * sign;
        return ret;
    } 
    /**
     * tests if string could be regarded as a number
     * @param str
     * @return 
     */
    public static boolean isNumeric(String str) { 
        int signCount;
        int count;
        int fraction;
        long mantissa;
        long result;
        
        // Starting at -1 lets the check below pass for the first two signs and fail on the third.
        signCount = -1;
        count = 0;
        fraction = 0;
        mantissa = 0;
        result = 0;
        
        for (char ch : str.toCharArray()) {
            switch (ch) {
                case ',':
                    // ignore
                    continue;
                case '-':
                case '+':
                    if (signCount++ > 0) {
                        return false;
                    }
                    // Here mantissa only flags that a digit was seen since the start or since the
                    // 'e', so a sign may stand before the digits and again right after the 'e';
                    // '-1e+5' passes while '1-2' fails.
                    if (mantissa != 0) {
                        return false;
                    }
                    continue;
                case '.':
                    if (fraction != 0) {
                        return false;
                    }                    
                    fraction = count;
                    continue;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    mantissa = 1;
                    ++count;
                    continue;
                case 'e':
                case 'E':
                    if (count == 0 || result != 0) {
                        return false;
                    }
                    
                    result = 1;
                    mantissa = 0;
                    continue;
                case 'I':
                    // 'I' is accepted only when the whole string is 'Infinity' with no sign or
                    // '-Infinity'; once a digit has been seen it falls through to the default and
                    // fails.
                    if (mantissa == 0) {
                        if ((signCount == -1 && str.equals("Infinity")) || (signCount == 0 && str.equals("-Infinity"))) {
                            return true;
                        }
                        return false;
                    }
                default:
                    return false;
            }            
        }
        // No check fails on an empty string or one made only of commas or signs, so these also
        // return true.
        return true;    
    }        

    public static boolean isFloat(String str) { 
        int signCount = 0;
        int sign = 1;
        int count;
        int fraction;
        long mantissa;
        long result;
        
        count = 0;
        fraction = -1;
        mantissa = 0;
        result = 0;
        
        for (char ch : str.toCharArray()) {
            switch (ch) {
                // Without breaks, '-' and '+' fall through into the digit steps, so a sign is also
                // added into mantissa and counted in count; at most two signs pass the signCount
                // test.
                case '-':
                    sign = -1;
                case '+':
                    if (signCount++ > 1) {
                        return false;
                    }
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    mantissa *= 10;
                    mantissa += ch - '0';
                    ++count;
                    continue;
                case ',':
                // Zeros and commas are skipped and not counted as digits, so '0.0e5' is refused at
                // the 'e' because count is still 0.
                case '0':
                    // ignore
                    continue;
                case '.':
                    if (fraction != -1) {
                        return false;
                    }                    
                    fraction = count;
                    continue;
                case 'e':
                case 'E':
                    if (count == 0 || result != 0) {
                        return false;
                    }
                    
                    result = mantissa * sign;
                    mantissa = 0;
                    sign = 1;
                    continue;
                default:
                    // Any other character decides the result alone: true only when the whole
                    // string is 'Infinity' or '-Infinity'.
                    return  (str.equals("Infinity") || str.equals("-Infinity"));
            }            
        }
        
        // A decimal point is required: '3.14' and '-2.5e3' give true, while '314', '1e5' and the
        // empty string give false.
        return fraction >= 0 ;
    }    


    public static boolean isLong(String str) { 
        int count;
        int fraction;
        long validDigitCount;
        long result;
        
        count = 0;
        fraction = 0;
        validDigitCount = 0;
        result = 0;
        
        for (char ch : str.toCharArray()) {
            switch (ch) {
                case ',':
                    // ignore
                    continue;
                case '-':
                case '+':
                    // A sign is accepted only as the first counted character; it is counted but
                    // not as a digit.
                    if (count++ > 0) {
                        return false;
                    }                    
                    continue;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ++count;
                    ++validDigitCount;
                    continue;
                default:
                    return false;
            }            
        }
        
        // A digit is required, so '', '+' and ',' give false while '1,000' and '-12' give true; no
        // length limit applies, so digit strings beyond the range of long still pass.
        if (validDigitCount > 0) {
            return true;
        }        
        
        return false;
    }        

 
    /**
     * another and less strict test best used for Non-key numerical values
     * @param str
     * @return 
     */
    public static boolean isNumericNonKey(String str) { 
        int sign;
        int count;
        int fraction;
        long mantissa;
        long result;
        
        sign = 1;
        count = 0;
        fraction = 0;
        mantissa = 0;
        result = 0;
        
        for (char ch : str.toCharArray()) {
            switch (ch) {
                case ',':
                    // ignore
                    continue;
                // Signs and commas are handled as in parseDouble, and count takes every digit,
                // those of an exponent included.
                case '-':           
                    sign = -1;
                    continue;
                case '+':
                    // ignore
                    continue;
                case '.':
                    if (fraction != 0) {
                        return false;
                    }                    
                    fraction = count;
                    continue;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    mantissa *= 10;
                    mantissa += ch - '0';
                    ++count;
                    continue;
                case 'e':
                case 'E':
                    if (count == 0 || result != 0) {
                        return false;
                    }
                    
                    result = mantissa * sign;
                    mantissa = 0;
                    sign = 1;
                    continue;
                default:
                    // Any other character fails unless the whole string is 'Infinity' or
                    // '-Infinity'; then the scan goes on and its other letters pass too.
                    if (!str.equals("Infinity") && !str.equals("-Infinity")) {
                        return false;
                    } 
            }            
        }
        
        // More than 19 digits, or 20 when the last part read was negative, pass only with an
        // exponent or a point after the first digit; a 20-digit integer alone gives false, while
        // '-' and the same 20 digits give true.
        if (count > (sign == 1 ? 19 : 20)) {
            if (result != 0) {
                return true;
            } else if (fraction != 0) {                
                return true;
            }
            
            return false;
        }        
        
        return true;
    }    
    
    /**
     * A numeric string may open with a sign or a digit; canCharBeSecondInNumericString allows only
     * digits.
     */
    public static boolean canCharBeFirstInNumericString(char ch) {
        switch (ch) {
            case '+':
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;            
            default:
                return false;
        }                
    }

    public static boolean canCharBeSecondInNumericString(char ch) {
        switch (ch) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;            
            default:
                return false;
        }                
    }    

    
    public static boolean isNumber(String val) {
        if (val == null) {
            return false;
        }
        
        int len = val.length();
        
        if (len == 0) {
            return false;
        }
        
        int index = 0;

        // A single leading sign is consumed here; after that a sign is only allowed directly after
        // an exponent mark, as in '1.5e-3'.
        if (val.charAt(0) == '-' || val.charAt(0) == '+') {
            if (len == 1) {
                return false;
            }                        
            
            index = 1;
        }
        
        int lastCommaIndex = -1;
        int dotIndex = -1;
        int expIndex = -2;
        int leadingSpace = -1;
        
        boolean trailingSpaces = false;
        boolean hasDigit = false;
        
        for (; index < len; ++index){
            char ch = val.charAt(index);
            
            if (ch > '/' && ch < ':') {
                hasDigit = true;
                continue;
            }                    
            
            switch (ch) {
                case '.':
                    if (dotIndex != -1 || expIndex != -2) {
                        return false;
                    }

                    // A '.' that comes exactly two characters after the last comma is refused,
                    // e.g. '1,23.4'.
                    if (lastCommaIndex != -1 && index - lastCommaIndex == 3) {
                        return false;
                    }

                    dotIndex = index;

                    break;
                case ',':
                    // Each comma after the first must be exactly four positions from the previous
                    // one, so '1,234,567' passes and '1,23,4' fails; the first comma may stand
                    // anywhere.
                    if (lastCommaIndex != -1 && index - lastCommaIndex != 4) {
                        return false;
                    }
                    
                    lastCommaIndex = index;
                    break;
                case 'e':                
                case 'E':
                    if (expIndex != -2) {
                        return false;
                    }
                    
                    // Without a point, an 'e' two characters after the last comma is refused in
                    // the same way.
                    if (lastCommaIndex != -1 && dotIndex == -1 && index - lastCommaIndex == 3) {
                        return false;
                    }
                    
                    expIndex = index;
                    break;
                case ' ':
                    // Spaces that continue from the start are leading spaces; a space as the final
                    // character ends the check, valid only if a digit was seen.
                    if (index == leadingSpace + 1) {
                        if (index+1 == len) {
                            return hasDigit;
                        }
                        
                        leadingSpace = index;
                    } else {
                        if (trailingSpaces) {
                            return false;
                        }
                        if (index+1 == len) {
                            return hasDigit;
                        }

                        trailingSpaces = true;
                        leadingSpace = index;      
                    }                    
                    break;                
                case '+':
                case '-':
                    if (index - expIndex == 1) {
                        break;
                    }
                    return false;
                default:
                    return false;
            }            
        }
        
        // A space between digits sets trailingSpaces, so '12 3' fails here; spaces at the end
        // return earlier, so '12 ' and '12  ' pass.
        if (trailingSpaces || !hasDigit) {
            return false;
        }
        
        return true;
    }    
    
    public static boolean arePracticalyEquel(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return false;
        }            
        
        if (str1.equals(str2)) {
            return true;
        }        
        
        int l1 = str1.length();
        int l2 = str2.length();
        
        int diff = l1 - l2;
        
        // Unequal strings must differ in length by at least five characters; e.g. '1.5' against
        // '1.500' returns false.
        if (diff > -5 && diff < 5) {
            return false;
        }        
        
        String large;
        int longer;
        
        String small;
        int shorter;
        
        if (diff < 0) {
            large = str2;
            longer = l2;
            small= str1;
            shorter = l1;            
        } else {
            large = str1;
            longer = l1;
            small= str2;
            shorter = l2;            
        }
                
        // TODO : test str1 str2 is numeric
                
        char[] ch = small.toCharArray();
        
        // The shorter string must begin with a digit or with '-'.
        if (shorter == 0 || !(ch[0] >= '0' && ch[0] <= '9' || ch[0] == '-')) {
            return false;
        }
        
        
        // The longer string must contain a '.', wherever it stands.
        if (!large.contains(".")) {
            return false;
        }
        
        ch = large.toCharArray();        
                
        // This is the longer string's character just past the shorter one's length; the
        // five-character gap keeps the index in range.
        char lastCh = ch[shorter];
            
        // '1.5' and '1.5000000' match since the longer begins with '1.5' and continues with '0';
        // '1.6' and '1.5999999' match since the longer begins with '1.' and has '9' at index 3.
        if (lastCh == '0' && large.startsWith(small) || lastCh == '9' && shorter > 0 && large.startsWith(small.substring(0, shorter - 1))) {
            for (int i=shorter; i < longer -1; ++i) {
                if (lastCh == ch[i]) {
                }
            }

            return true;
        }                
        
        return false;
    }
}
