/*
 * Comparators for ordering RemoteTarget lists. Each enum constant compares on one attribute, and
 * getComparator chains several constants so that later keys only break ties left by earlier ones.
 * WfdManager builds its target list order this way.
 */
package com.teltario.playto;

import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;

import java.util.Comparator;

public class SortTargetList {
    private final static String TAG = "SortTargetList";
    
    /**
     * Each constant is a stateless single-key comparator. The Wfd-only keys return 0 for any other
     * target type, so such pairs fall through to the next key in a chain.
     */
    enum RemoteTargetComparator implements Comparator<RemoteTarget> {

        STATUS_SORT {
            public int compare(RemoteTarget o1, RemoteTarget o2) {
                // Negating the natural order puts higher priorities first. For example, a
                // connected target (2) sorts before a connecting one (1), and that one before a
                // not-connected one (0). Integer.compareTo returns -1, 0 or 1, so the negation
                // cannot overflow.
                return ((Integer)o1.getPriority()).compareTo(o2.getPriority())*-1;// listed in status vice versa
            }
        },
        
        NAME_SORT {
            public int compare(RemoteTarget o1, RemoteTarget o2) {
                // String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zeta"
                // sorts before "alpha".
                return o1.getFriendlyDisplayName().compareTo(o2.getFriendlyDisplayName());
            }
        },

        AVAILABLE_SORT {
            public int compare(RemoteTarget o1, RemoteTarget o2) {
                int ret;
                if (o1 instanceof Wfd && o2 instanceof Wfd)
                {
                    // Available targets sort before unavailable ones: (true, false) gives -1,
                    // (false, true) gives +1, and equal flags give 0.
                    ret = (((Wfd)o1).getIsAvailable() == ((Wfd)o2).getIsAvailable()) ? 0 :(((Wfd)o1).getIsAvailable()) ? -1 : +1;
                 } else
                 {
                    ret = 0;
                 }
                 
                return ret;
            }
        },

        CAN_CONNECT_SORT {
            public int compare(RemoteTarget o1, RemoteTarget o2) {
                int ret;
                if (o1 instanceof Wfd && o2 instanceof Wfd)
                {
                    // Same true-first rule as AVAILABLE_SORT, applied to the can-connect flag.
                    ret = (((Wfd)o1).getCanConnect() == ((Wfd)o2).getCanConnect()) ? 0 :(((Wfd)o1).getCanConnect()) ? -1 : +1;
                 } else
                 {
                    ret = 0;
                 }
                 
                return ret;
            }
        },

        REMEMBER_SORT {
            public int compare(RemoteTarget o1, RemoteTarget o2) {
                int ret;
                if (o1 instanceof Wfd && o2 instanceof Wfd)
                {
                    // Same true-first rule, applied to the remembered flag.
                    ret = (((Wfd)o1).getIsRemembered() == ((Wfd)o2).getIsRemembered()) ? 0 :(((Wfd)o1).getIsRemembered()) ? -1 : +1;
                 } else
                 {
                    ret = 0;
                 }
                
                return ret;
            }
        };
        
         /**
          * The returned comparator passes both arguments to the wrapped one unchanged, so the
          * resulting order is exactly the wrapped comparator's order.
          */
         public static Comparator<RemoteTarget> decending(final Comparator<RemoteTarget> other) {
                return new Comparator<RemoteTarget>() {
                public int compare(RemoteTarget o1, RemoteTarget o2) {
                return other.compare(o1, o2);
            }
                };
        }

         /**
          * The first option that returns a nonzero result decides the pair. If every option ties,
          * or no options are given, the pair counts as equal.
          */
         public static Comparator<RemoteTarget> getComparator(final RemoteTargetComparator... multipleOptions) {
                return new Comparator<RemoteTarget>() {
                    public int compare(RemoteTarget o1, RemoteTarget o2) {
                        for (RemoteTargetComparator option : multipleOptions) {
                                int result = option.compare(o1, o2);
                                if (result != 0) {
                                    return result;
                            }
                        }
                        return 0;
                    }
                };
             }
            }
        
 
    

}
