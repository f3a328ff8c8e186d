package com.norvanix.cdn.test;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.routing.TranscodersForNewConnections;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ServerInstance;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

/**
 * Exercises round-robin routing of streams to transcoders, with stickiness for an idle period and
 * exclusion of overloaded nodes.
 */
public class TranscodersForNewConnectionsTest {
    @Rule
    public final ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void configureCluster() {
        Settings.CDN_ENABLED.setValue(true);
        Settings.CDN_IP.setValue("127.0.0.1");
        // A threshold this low lets a moderate CPU load flip the node state in checkLoadBalancing.
        Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.setValue(0.1D);

        // Creates the server instance only after the CDN settings above are set, so it starts with
        // them.
        ServerInstance.getInstance();
    }

    @Test
    public void testTranscoderRouting() throws Exception {
        final long idlePeriodMillis = 50;
        // Streams keep their transcoder for 50 ms after the last request; after that they take the
        // next one in turn.
        TranscodersForNewConnections tfnc = new TranscodersForNewConnections(idlePeriodMillis);

        final String transcoder1Ip = "transcoder1";
        final String transcoder2Ip = "transcoder2";
        final String stream1 = "stream1";
        final String stream2 = "stream2";

        //new transcoders appeared
        tfnc.onTranscoderState(transcoder1Ip, CDNNodeState.NEW_STREAMS_ALLOWED);
        tfnc.onTranscoderState(transcoder2Ip, CDNNodeState.NEW_STREAMS_ALLOWED);

        //first publication is sent to transcoder1, and second is sent to transcoder2
        Assert.assertEquals(tfnc.getNext(stream1), transcoder1Ip);
        Assert.assertEquals(tfnc.getNext(stream2), transcoder2Ip);

        //streams keep their transcoder within the idle period
        Assert.assertEquals(tfnc.getNext(stream2), transcoder2Ip);
        Assert.assertEquals(tfnc.getNext(stream1), transcoder1Ip);

        //wait until the idle period expires
        Thread.sleep(idlePeriodMillis + 2);
        //after the idle period the streams are reassigned
        Assert.assertEquals(tfnc.getNext(stream2), transcoder1Ip);
        Assert.assertEquals(tfnc.getNext(stream1), transcoder2Ip);

        //now transcoder1 is overloaded
        tfnc.onTranscoderState(transcoder1Ip, CDNNodeState.GROUP_CONNECTIONS_ALLOWED);

        //from now all the streams are routed to transcoder2
        Assert.assertEquals(tfnc.getNext(stream2), transcoder2Ip);

        //now transcoder2 is also overloaded
        tfnc.onTranscoderState(transcoder2Ip, CDNNodeState.GROUP_CONNECTIONS_ALLOWED);

        //from now no transcoder is available
        expectedException.expect(Exception.class);
        tfnc.getNext(stream1);
    }

    public void checkLoadBalancing() throws InterruptedException {
        Assert.assertEquals(ServerInstance.getInstance().getNodeState(), CDNNodeState.NEW_STREAMS_ALLOWED);

        final long busyLoopDelay = 1000;
        final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        //keep one core free
        final int cores = osBean.getAvailableProcessors() - 1;

        //create load for all cores
        for (int i = 0; i < cores; i++) {
            startBusyThread(busyLoopDelay);
        }
        //give system some time to calculate average load
        Thread.sleep(busyLoopDelay / 2);

        //load balancing is enabled
        Assert.assertEquals(ServerInstance.getInstance().getNodeState(), CDNNodeState.GROUP_CONNECTIONS_ALLOWED);
    }

    //spins a new thread for the given time to load one core
    private void startBusyThread(final long durationMillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                while (System.currentTimeMillis() - start < durationMillis) {
                    //busy wait
                }
            }
        }).start();
    }
}
