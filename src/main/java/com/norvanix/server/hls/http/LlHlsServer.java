/*
 * Starts the LL-HLS listeners. start first clears stream subdirectories from the HLS directory,
 * and does so even when the HLS server is disabled. If the server is enabled, it then extracts
 * preloader segments for the three preloader resolutions from the classpath and binds a plain HTTP
 * listener and a TLS listener on every configured address. Both listeners use HlsChildInitializer
 * and differ only in the SSL context they pass it. A failure while building the TLS listener is
 * logged and leaves the HTTP listener running.
 */
package com.norvanix.server.hls.http;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LlHlsServer {
    private static Logger log = LoggerFactory.getLogger("LLHLSServer");

    /**
     * Name of the directory under the HLS directory that cleanup leaves in place.
     */
    private static String PRELOADER_DIR_NAME = ".preloader";

    private static String[] PRELOADER_RESOLUTIONS = new String[]{"16x9", "4x3", "2x1"};


    /**
     * Only the static methods are used; the class is not instantiated.
     */
    private LlHlsServer() {
    }

    public static void start() {
        // Cleanup removes only directories, so plain files in the HLS directory are kept.
        // listFiles returns null when the directory is missing or unreadable, and in that case
        // cleanup is skipped.
        if (!Settings.HLS_DISABLE_CLEANUP.getValue()) {
            try {
                String pathToHlsDir = Config.getFullPath(Settings.HLS_DIR.getValue());
                File hlsDir = new File(pathToHlsDir);
                if (hlsDir.listFiles() != null) {
                    for (File file : hlsDir.listFiles()) {
                        if (!PRELOADER_DIR_NAME.equals(file.getName()) && file.isDirectory()) {
                            FileUtils.deleteDirectory(file);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Failed to remove files in directory", e);
            }
        }
        if (!Settings.HLS_SERVER_ENABLED.getValue()) {
            return;
        }

        // Preloaders are generated only when the HLS server is enabled.
        createPreloaderDir();
        for (String resolution : PRELOADER_RESOLUTIONS) {
            generatePreloader(resolution);
        }
        // The HTTP listener starts first, so it does not depend on the TLS setup that follows.
        startHttpServer();
        try {
            startHttpsServer();
        } catch (Exception e) {
            log.error("Failed to init LL-HLS server: ", e);
        }
    }

    private static void createPreloaderDir() {
        String pathToDirectory = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue());
        File directory = new File(pathToDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Fills a resolution directory only when it is missing or empty, copying index0.ts through
     * index19.ts (twenty files) from /hls/<resolution>/ on the classpath. An existing non-empty
     * directory is left untouched even if incomplete. Each file is copied on its own, so one
     * failure is logged and the remaining files are still copied.
     */
    private static void generatePreloader(String resolution) {
        String fullPath = Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue() + "/" + resolution);
        File directory = new File(fullPath);
        if (!directory.exists() || (directory.isDirectory() && directory.listFiles().length == 0)) {
            log.info("Make HLS preloader directory " + fullPath);
            directory.mkdirs();

            for (int i = 0; i <= 19; i++) {
                String filename = "index" + i + ".ts";
                File file = new File(fullPath + "/" + filename);
                try (InputStream preloaderStream = Server.class.getResourceAsStream("/hls/" + resolution + "/" + filename);
                     OutputStream outStream = new FileOutputStream(file)) {
                    IOUtils.copy(preloaderStream, outStream);
                } catch (Exception e) {
                    log.error("Failed to create HLS preloader", e);
                }
            }
        }
    }

    private static void startHttpsServer() throws Exception {
        // OpenSSL is chosen only when it supports ALPN, which the HTTP/2 negotiation below relies
        // on; otherwise the JDK engine is used.
        SslProvider provider = OpenSsl.isAlpnSupported() ? SslProvider.OPENSSL : SslProvider.JDK;
        SelfSignedCertificate ssc = new SelfSignedCertificate();
        // Keys come from the server key store, and the ciphers are the HTTP/2 list filtered to
        // those the engine supports. ALPN offers h2 first, then http/1.1.
        SslContext sslCtx = SslContextBuilder.forServer(com.norvanix.server.ws.ssl.ServerKeyStore.getInstance().getKeyManagerFactory())
        .sslProvider(provider)
        .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
        .applicationProtocolConfig(new ApplicationProtocolConfig(
        ApplicationProtocolConfig.Protocol.ALPN,
        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
        ApplicationProtocolNames.HTTP_2,
        ApplicationProtocolNames.HTTP_1_1))
        .build();

        // This single group both accepts connections and runs their I/O.
        EventLoopGroup bossGroup = new NioEventLoopGroup();

        ServerBootstrap bootstrap = new ServerBootstrap();
        // Allows a queue of up to 1024 pending connections per listening socket.
        bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        bootstrap.group(bossGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new HlsChildInitializer(sslCtx));

        //Получаем адреса, на которых следует слушать (если прописаны)
        List<InetAddress> addresslist = Settings.HLS_ADDRESS.getValue();
        //Перебираем все адреса и запускаем
        for (InetAddress serverAddr : addresslist){
            InetSocketAddress address = new InetSocketAddress(serverAddr, Settings.HLS_HTTPS_PORT.getValue());
            try {
                // bind returns a future without waiting, so the log line below follows the bind
                // request rather than its completion.
                bootstrap.bind(address);
                log.info("Listening LL-HLS on address " + address.getAddress() + " HTTPS port " + address.getPort());
            } catch (Exception ex) {
                log.error("Error while init LL-HLS with HTTPS! " + ex.getMessage());
            }
        }


    }

    private static void startHttpServer() {
        EventLoopGroup bossGroup = new NioEventLoopGroup();

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        bootstrap.group(bossGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new HlsChildInitializer(null));

        //Получаем адреса, на которых следует слушать (если прописаны)
        List<InetAddress> addresslist = Settings.HLS_ADDRESS.getValue();
        //Перебираем все адреса и запускаем
        for (InetAddress serverAddr : addresslist){
            // Binds the same addresses as the TLS listener, on the HTTP port.
            InetSocketAddress address = new InetSocketAddress(serverAddr, Settings.HLS_HTTP_PORT.getValue());
            try {
                bootstrap.bind(address);
                log.info("Listening LL-HLS on address " + address.getAddress() + " HTTP port " + address.getPort());
            } catch (Exception ex) {
                log.error("Error while init LL-HLS with HTTP! " + ex.getMessage());
            }
        }

    }


}
