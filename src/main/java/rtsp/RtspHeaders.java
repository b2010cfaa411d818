package rtsp;

import collect.ImmutableList;
import collect.ImmutableListMultimap;
import common.HeaderBuilder;

/**
 * The headers of one RTSP message. Names are case-insensitive and kept under one spelling. Java, so
 * that get() hands back a platform String.
 */
public final class RtspHeaders {
    private static final String[] NAMES = {
        "Accept", "Authorization", "Content-Base", "Content-Length", "Content-Type", "CSeq", "Location",
        "Public", "Range", "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate"
    };

    public final ImmutableListMultimap<String, String> values;

    public RtspHeaders(HeaderBuilder builder) {
        values = builder.build();
    }

    /** The first value of the header, or null. */
    public String get(String name) {
        ImmutableList<String> list = values.get(normalizeName(name));
        // Only the first of repeated values is given.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Gives the listed spelling of a name in any case, so "cseq" gives "CSeq". Other names come
     * back unchanged, so looking them up is case-sensitive.
     */
    public static String normalizeName(String name) {
        for (String known : NAMES) {
            if (known.equalsIgnoreCase(name)) return known;
        }
        return name;
    }
}
