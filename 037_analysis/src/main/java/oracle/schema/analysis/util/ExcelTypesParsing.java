/*
 * Converts between spreadsheet cell references and 0-based column and row numbers: column letters
 * count in bijective base 26, so A is 0, Z is 25 and AA is 26, while the row is the number after
 * the letters minus one.
 */
package oracle.schema.analysis.util;

public class ExcelTypesParsing {
    
    private final static String excelDigigits = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final static int base = excelDigigits.length();
    private final static int base1 = base * base;
    private final static int base2 = base1 * base;
    /**
     * 'A' minus one, so 'A' maps to digit 1 and 'Z' to 26.
     */
    private final static int baseOffset = (int) excelDigigits.charAt(0) - 1;
    
    public static int stringToExcelColumnNumber(String str) {
        // Reads letters until the first character below 'A', such as a digit; e.g. "AB12" gives
        // 1*26+2 = 28, returned as 27.
        int sum = 0;
        for (char c : str.toCharArray()) {
            if (c < 'A') break;
            sum *= base;
            sum += c - baseOffset;
        }
        return sum - 1;
    }
    
    public static int stringToExcelRowNumber(String str) {
        // Tries each position holding a character below 'A' and parses the rest as an integer;
        // e.g. "AB12" parses "12" and returns 11, and -1 comes back when no such suffix parses.
        int cnt = 0;
        for (char c : str.toCharArray()) {
            cnt++;
            if (c < 'A') {
                try {                
                    return Integer.valueOf(str.substring(cnt - 1)) - 1;
                } catch (NumberFormatException e) {
                    // not a number from here on, try the next position
                }
            }
        }
        return -1;
    }
    
    public static String columnNumberToExcelString(int col) {
        String res = "";
        int d0 = col % base;
        int r1 = col / base;
        // Each step subtracts one before dividing, which keeps the letters bijective; Java's
        // truncating division turns a missing higher digit into -1, which selects a shorter branch
        // below. E.g. 27 gives d0=1, d1=0, d2=-1, so "AB", and 702 gives "AAA"; at most four
        // letters are produced.
        int d1 = (r1 - 1) % base;
        int r2 = (r1 - 1) / base;
        int d2 = (r2 - 1) % base;
        int r3 = (r2 - 1) / base;
        int d3 = (r3 - 1) % base;
        if (d3 >= 0) {
            res = excelDigigits.substring(d3, d3 + 1) 
                    + excelDigigits.substring(d2, d2 + 1)
                    + excelDigigits.substring(d1, d1 + 1)
                    + excelDigigits.substring(d0, d0 + 1);                    
        } else if (d2 >= 0) {
            res = excelDigigits.substring(d2, d2 + 1) 
                    + excelDigigits.substring(d1, d1 + 1)
                    + excelDigigits.substring(d0, d0 + 1);                    
            
        } else if (d1 >= 0) {
            res = excelDigigits.substring(d1, d1 + 1)
                    + excelDigigits.substring(d0, d0 + 1);                    
            
        } else {
            res = excelDigigits.substring(d0, d0 + 1);                                
        }
        return res;
    }
    
}
