// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.common.util;

/**
 * Full image URLs: a stored path is put under the image server named by system property
 * "image.server.url" (this machine by default).
 */
public final class HRImageUrlUtil {
    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return System.getProperty("image.server.url", "http://localhost/image/") + path;
    }
}
