/*
 * Looks up a fixed integer for each of seven known file names, filled once in a static block; an
 * unknown or null name yields 0 instead of null.
 */
package org.b.identity.signature;

import java.util.HashMap;
import java.util.Map;

public class SignatureTable {
    private static final Map<String, Integer> signatures = new HashMap<>();

    static {
        signatures.put("alex_u.p2", 1519873367);
        signatures.put("profile.p2", 1497065421);
        signatures.put("alex_c.p2", 1524195917);
        signatures.put("z_p_f.p2", 1505896006);
        signatures.put("op-coun.prop.sig", 1);
        signatures.put("alex_s.p2", 1526443010);
        signatures.put("neptune_backup.p2", 1491558107);
    }

    public static Integer getSignature(String fileName) {
        Integer result = signatures.get(fileName);
        return result == null ? 0 : result;
    }
}
