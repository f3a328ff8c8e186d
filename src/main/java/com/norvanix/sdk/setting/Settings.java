package com.norvanix.sdk.setting;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's typed settings, read by name from {@code conf/server.properties} by {@link SettingsLoader}.
 * The defaults run on this machine.
 */
public final class Settings {
    /**
     * Each field registers itself when the class initialises. Boolean.valueOf reads anything but
     * "true" (in any case) as false.
     */
    public static final Setting<Boolean> CDN_ENABLED = new Setting<>("cdn_enabled", false, Boolean::valueOf);
    /**
     * The loopback defaults keep a fresh install reachable only from this machine.
     */
    public static final Setting<String> CDN_IP = new Setting<>("cdn_ip", "127.0.0.1", s -> s);
    /** Load average per core above which the node takes no new streams. */
    public static final Setting<Double> CDN_NODE_LOAD_AVERAGE_THRESHOLD =
            new Setting<>("cdn_node_load_average_threshold", 1.0D, Double::valueOf);
    /** The folder of mixer layouts, under conf/ unless absolute. */
    public static final Setting<String> MIXER_LAYOUT_DIR = new Setting<>("mixer_layout_dir", "layout", s -> s);
    /**
     * The colour as text, in #RRGGBB form.
     */
    public static final Setting<String> MIXER_TEXT_BACKGROUND_COLOUR =
            new Setting<>("mixer_text_background_colour", "#696969", s -> s);
    /** The address the server's STUN candidates announce. */
    public static final Setting<String> IP = new Setting<>("ip", "127.0.0.1", s -> s);
    /** The local interface the server binds; a candidate of its own when it differs from {@link #IP}. */
    public static final Setting<String> IP_LOCAL = new Setting<>("ip_local", "127.0.0.1", s -> s);
    /** The IPv6 address of the server; empty leaves IPv6 out. */
    public static final Setting<String> IP_V6 = new Setting<>("ip_v6", "", s -> s);
    public static final Setting<Boolean> RTC_ICE_ADD_LOCAL_INTERFACE =
            new Setting<>("rtc_ice_add_local_interface", false, Boolean::valueOf);
    /** The STUN sockets of this version; off, the legacy ones. */
    public static final Setting<Boolean> ICE_TRANSPORT_NEW = new Setting<>("ice_transport_new", true, Boolean::valueOf);
    public static final Setting<Boolean> ICE_TCP_NIO = new Setting<>("ice_tcp_nio", true, Boolean::valueOf);
    /**
     * Integer.valueOf throws NumberFormatException for a value that is not an integer, which stops
     * settings loading. Sizes are in bytes: 1048576 is 1 MiB.
     */
    public static final Setting<Integer> ICE_TCP_SEND_BUFFER_SIZE =
            new Setting<>("ice_tcp_send_buffer_size", 1048576, Integer::valueOf);
    public static final Setting<Integer> ICE_TCP_RECEIVE_BUFFER_SIZE =
            new Setting<>("ice_tcp_receive_buffer_size", 1048576, Integer::valueOf);
    /**
     * The high mark defaults to 1 MiB.
     */
    public static final Setting<Integer> ICE_TCP_CHANNEL_HIGH_WATER_MARK =
            new Setting<>("ice_tcp_channel_high_water_mark", 1048576, Integer::valueOf);
    /**
     * 524288 is half of the default high mark, and the low mark is kept below the high one.
     */
    public static final Setting<Integer> ICE_TCP_CHANNEL_LOW_WATER_MARK =
            new Setting<>("ice_tcp_channel_low_water_mark", 524288, Integer::valueOf);
    public static final Setting<Boolean> IGNORE_INCOMING_RTP = new Setting<>("ignore_incoming_rtp", false, Boolean::valueOf);
    /** How many packets a decoder holds while it waits for its SRTP keys. */
    public static final Setting<Integer> STREAMING_PROCESSOR_QUEUE_SIZE =
            new Setting<>("streaming_processor_queue_size", 1000, Integer::valueOf);
    /** The SIP stack's name and the User-Agent it sends. */
    public static final Setting<String> USER_AGENT = new Setting<>("user_agent", "Norvanix", s -> s);
    /**
     * Threads of the SIP stack's UDP pool; -1, the stack's own default, reads each message on a thread
     * of its own. The served stack's fixed pool can fail to close a UDP listening point.
     */
    public static final Setting<String> SIP_THREAD_POOL_SIZE = new Setting<>("sip_thread_pool_size", "-1", s -> s);
    /** Host of the outbound SIP proxy; empty for none. */
    public static final Setting<String> OUTBOUND_PROXY = new Setting<>("outbound_proxy", "", s -> s);
    /**
     * The port of OUTBOUND_PROXY, kept as text, so an empty value is allowed.
     */
    public static final Setting<String> OUTBOUND_PORT = new Setting<>("outbound_port", "", s -> s);
    public static final Setting<Boolean> SIP_USE_REENTRANT_LISTENER =
            new Setting<>("sip_use_reentrant_listener", false, Boolean::valueOf);
    public static final Setting<Boolean> ENABLE_SIP_STACK_THREAD_AUDIT =
            new Setting<>("enable_sip_stack_thread_audit", false, Boolean::valueOf);
    /** The range SIP providers take their ports from, below the system's ephemeral ports. */
    public static final Setting<Integer> SIP_PORT_RANGE_FROM = new Setting<>("sip_port_range_from", 5060, Integer::valueOf);
    /**
     * The default range spans 5060 to 5160.
     */
    public static final Setting<Integer> SIP_PORT_RANGE_TO = new Setting<>("sip_port_range_to", 5160, Integer::valueOf);
    /** The port of the WebSocket endpoint, on the local interface. */
    public static final Setting<Integer> WS_PORT = new Setting<>("ws_port", 8080, Integer::valueOf);
    public static final Setting<Boolean> HLS_SERVER_ENABLED = new Setting<>("hls_server_enabled", true, Boolean::valueOf);
    /** The addresses the LL-HLS listeners bind, comma separated. */
    public static final Setting<List<InetAddress>> HLS_ADDRESS =
            new Setting<>("hls_address", addresses("127.0.0.1"), Settings::addresses);
    /**
     * Both default ports differ from the WebSocket default of 8080.
     */
    public static final Setting<Integer> HLS_HTTP_PORT = new Setting<>("hls_http_port", 8082, Integer::valueOf);
    public static final Setting<Integer> HLS_HTTPS_PORT = new Setting<>("hls_https_port", 8445, Integer::valueOf);
    /** Where playlists and segments are written, under the home folder. */
    public static final Setting<String> HLS_DIR = new Setting<>("hls_dir", "hls", s -> s);
    public static final Setting<Boolean> HLS_DISABLE_CLEANUP = new Setting<>("hls_disable_cleanup", false, Boolean::valueOf);
    /**
     * A relative path, like HLS_DIR; by default it lies inside the HLS folder.
     */
    public static final Setting<String> HLS_PRELOADER_DIR = new Setting<>("hls_preloader_dir", "hls/.preloader", s -> s);
    /** Whether a stream's playlist opens with preloader segments while the stream starts. */
    public static final Setting<Boolean> HLS_PRELOADER_ENABLED =
            new Setting<>("hls_preloader_enabled", false, Boolean::valueOf);
    public static final Setting<Boolean> HLS_STATIC_ENABLED = new Setting<>("hls_static_enabled", false, Boolean::valueOf);
    /**
     * A relative path, like the other folder settings.
     */
    public static final Setting<String> HLS_STATIC_DIR = new Setting<>("hls_static_dir", "hls-static", s -> s);
    public static final Setting<Boolean> HLS_STORE_SEGMENT_IN_MEMORY =
            new Setting<>("hls_store_segment_in_memory", false, Boolean::valueOf);
    public static final Setting<Boolean> HLS_ABR_ENABLED = new Setting<>("hls_abr_enabled", false, Boolean::valueOf);
    /** Whether playlists need a token the REST backend allows. */
    public static final Setting<Boolean> HLS_AUTH_ENABLED = new Setting<>("hls_auth_enabled", false, Boolean::valueOf);
    /** Seconds a token's answer is kept. */
    public static final Setting<Integer> HLS_AUTH_TOKEN_CACHE = new Setting<>("hls_auth_token_cache", 10, Integer::valueOf);
    /** Whether CORS answers name the request's origin instead of any. */
    public static final Setting<Boolean> HLS_ACAO_HEADER_DOMAIN_MASK =
            new Setting<>("hls_acao_header_domain_mask", false, Boolean::valueOf);
    /**
     * Each value is an Integer. A blank value in the file fails to parse.
     */
    public static final Setting<Integer> HLS_PLAYER_WIDTH = new Setting<>("hls_player_width", 0, Integer::valueOf);
    public static final Setting<Integer> HLS_PLAYER_HEIGHT = new Setting<>("hls_player_height", 0, Integer::valueOf);
    /** The query parameter that carries a client's access token. */
    public static final Setting<String> CLIENT_ACL_PROPERTY_NAME = new Setting<>("client_acl_property_name", "aclAuth", s -> s);
    /** The query parameter that carries a client's app key. */
    public static final Setting<String> CLIENT_APPKEY_PROPERTY_NAME = new Setting<>("client_appkey_property_name", "appKey", s -> s);
    public static final Setting<Boolean> CASE_SENSITIVE_AUTH_MATCH =
            new Setting<>("case_sensitive_auth_match", false, Boolean::valueOf);
    /** The REST backend the server asks about clients and streams. */
    public static final Setting<String> REST_API_URL = new Setting<>("rest_api_url", "http://127.0.0.1:8081/rest", s -> s);
    /** The key store of the server's TLS listeners, made with a self-signed key at first start. */
    public static final Setting<String> KEYSTORE_FILE = new Setting<>("keystore_file", "conf/keystore.p12", s -> s);
    public static final Setting<String> KEYSTORE_PASSWORD = new Setting<>("keystore_password", "password", s -> s);
    /** Where mixed recordings are written, under the home folder. */
    public static final Setting<String> MULTI_RECORD_DIR = new Setting<>("multi_record_dir", "records", s -> s);

    /**
     * Holds only constants.
     */
    private Settings() {
    }

    /**
     * Splits on commas and resolves each part. A host name costs a lookup, which for the default
     * happens when the class initialises.
     */
    private static List<InetAddress> addresses(String text) {
        List<InetAddress> addresses = new ArrayList<>();
        // An empty part, such as one left by a trailing comma, is passed to getByName as it is.
        for (String address : text.split(",")) {
            try {
                addresses.add(InetAddress.getByName(address.trim()));
            } catch (UnknownHostException e) {
                // One bad entry fails the whole setting, and the exception reaches SettingsLoader.
                throw new IllegalArgumentException("Bad address " + address, e);
            }
        }
        return addresses;
    }
}
