/*
 * Fills the fields from a string-keyed map. Flags are true only for Boolean.TRUE. Numbers accept
 * any Number, truncated by intValue (5.0 gives 5), or 0 when absent. colorFormat defaults to
 * YUV420SemiPlanar. quality and uploadUrl are cast without a check, so absence gives null and a
 * non-String value throws ClassCastException.
 */
package a;

import java.util.Map;

public final class SessionConfig {

    public final boolean enabled;
    public final boolean blocked;
    public final int bitRate;
    public final int frameRate;
    public final String quality;
    public final String colorFormat;
    public final String uploadUrl;

    public SessionConfig(Map<String, Object> map) {
        this.enabled = Boolean.TRUE.equals(map.get("enabled"));
        this.blocked = Boolean.TRUE.equals(map.get("blocked"));
        this.bitRate = map.get("bitRate") instanceof Number ? ((Number) map.get("bitRate")).intValue() : 0;
        this.frameRate = map.get("frameRate") instanceof Number ? ((Number) map.get("frameRate")).intValue() : 0;
        this.quality = (String) map.get("quality");
        this.colorFormat = map.get("colorFormat") instanceof String ? (String) map.get("colorFormat") : "YUV420SemiPlanar";
        this.uploadUrl = (String) map.get("uploadUrl");
    }

}
