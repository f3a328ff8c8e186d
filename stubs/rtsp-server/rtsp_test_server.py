#!/usr/bin/python3
# Stand-in for the RTSP cameras and servers the media server pulls from (see README, "Stand-ins"):
# Debian's GStreamer RTSP server on a loopback port, serving an H.264 test pattern at /test.
# Usage: /usr/bin/python3 rtsp_test_server.py [port]
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(sys.argv[1] if len(sys.argv) > 1 else "8554")
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch("( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=25/1 "
                   "! x264enc tune=zerolatency key-int-max=25 "
                   "! rtph264pay name=pay0 pt=96 config-interval=-1 )")
factory.set_shared(True)
server.get_mount_points().add_factory("/test", factory)
server.attach(None)
print("RTSP test server on rtsp://127.0.0.1:%s/test" % server.get_service(), flush=True)
GLib.MainLoop().run()
