/*
 * Shares one static SIP stack among user agents by handing out SipProvider instances keyed by
 * agent URI and counting how many agents use each one. The stack and the shared listener registry
 * are built once in the static initializer from settings, so they exist before any agent is added.
 * addAgent keys a provider by the URI without port and takes a fresh port from PortAllocator,
 * while addAgentOnPort keys by the URI with port and uses the port it is given. removeAgent lowers
 * the count, and the last agent to leave tears down the provider, its listening points and their
 * ports. Every public method that reads or changes the maps is synchronized on the class.
 */
package com.norvanix.sip;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.NorvanixRouter;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.server.network.port.PortAllocationException;
import com.norvanix.server.network.port.PortAllocator;
import com.google.common.base.Strings;

import gov.nist.javax.sip.SipStackImpl;

import java.text.ParseException;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipProvider;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipProviderManager {
	/**
	 * Also passed to the stack as javax.sip.STACK_NAME.
	 */
	public static final String stackName = Settings.USER_AGENT.getValue();
	/**
	 * The key is the URI with or without port, depending on which add method created the entry.
	 */
	private static final Map<URI, SipProvider> providersByUri = new ConcurrentHashMap<>();
	/**
	 * Holds the number of agents sharing each provider; an entry starts at 1 in createProvider and
	 * is removed together with its provider when it reaches zero.
	 */
	private static final Map<URI, AtomicInteger> providerRefCounts = new ConcurrentHashMap<>();
	/**
	 * Stays null if stack creation fails; removeAgent checks for this.
	 */
	public static SipStackImpl stack;
	/**
	 * A single listener for all providers, which also maps each agent's contact URI to the agent.
	 */
	public static SipAgentRegistry sipListener;

	private static Logger log = LoggerFactory.getLogger("SipProviders");
	
	private static int threadPoolSize = 1;
	
	static {
		// A missing or non-numeric setting falls back to one thread, so "abc" gives 1.
		try {
			threadPoolSize = Integer.parseInt(Settings.SIP_THREAD_POOL_SIZE.getValue());
		} catch (Exception e) {
			threadPoolSize = 1;
		}
		// Runs once at class load, so the stack is ready before the first add call.
		initStack();
	}
	
	private static void initStack() {
		log.info("SIP stack initializing...");

		String outboundProxy = Settings.OUTBOUND_PROXY.getValue();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", stackName);
		// The proxy is set only when configured, and an empty port becomes 5060, giving for
		// example "host:5060".
		if (!Strings.isNullOrEmpty(outboundProxy)) {
			String outboundPort = Settings.OUTBOUND_PORT.getValue();
			if (Strings.isNullOrEmpty(outboundPort)) {
				outboundPort = Integer.toString(5060);
			}
			properties.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy + ":" + outboundPort);
		}
		
		// The stack loads its router from this class name.
		properties.setProperty("javax.sip.ROUTER_PATH", NorvanixRouter.class.getName());
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", threadPoolSize + "");
		properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "true");
		if (Settings.SIP_USE_REENTRANT_LISTENER.getValue()) {
			properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "true");
		}
		boolean enableThreadAudit = Settings.ENABLE_SIP_STACK_THREAD_AUDIT.getValue();
		if (enableThreadAudit) {
			// Audits stack threads every 30 seconds.
			properties.setProperty("gov.nist.javax.sip.THREAD_AUDIT_INTERVAL_IN_MILLISECS", Long.toString(30_000));
		}
		try {
			// If this throws, the error is only logged and stack stays null, but sipListener is
			// still created below.
			stack = new SipStackImpl(properties);
			log.info("SIP stack has been initialized with such properties: " + stackName + " outbound proxy: " + outboundProxy + " THREAD_POOL_SIZE: " + threadPoolSize);
		} catch (PeerUnavailableException e) {
			log.error("Can not create SipStack", e);
		}
		sipListener = new SipAgentRegistry();
	}

	/**
	 * Pushes the stack's current event scanner into each provider; the cast holds because
	 * createProvider makes only NorvanixSipProvider instances.
	 */
	public static synchronized void updateEventScanners() {
		for (SipProvider provider : providersByUri.values()) {
			((NorvanixSipProvider) provider).updateEventScanner(stack.getEventScanner());
		}
	}

	/**
	 * Binds UDP and TCP on the same port at the local IP, then registers the agent; callers hold
	 * the class lock and have found no provider for uri.
	 */
	private static void createProvider(SipUserAgent agent, int sipPort, URI uri) throws ParseException, InvalidArgumentException, TransportNotSupportedException, ObjectInUseException, TransportAlreadySupportedException, TooManyListenersException {
		ContactHeader ch = agent.createContactHeader(sipPort);
		log.info("Create TCP and UDP listening points on {} this: {}", sipPort);
		SipProvider provider = new NorvanixSipProvider(stack);
		try {
			provider.addListeningPoint(stack.createListeningPoint(SoftphoneFactory.getLocalIp().getHostAddress(), sipPort, "UDP"));
			provider.addListeningPoint(stack.createListeningPoint(SoftphoneFactory.getLocalIp().getHostAddress(), sipPort, NorvanixRouter.getTCPTransport()));
		} catch (Exception e) {
			// a listening point bound before the failure is let go
			for (ListeningPoint lp : provider.getListeningPoints()) {
				stack.deleteListeningPoint(lp);
			}
			// Nothing has been put into the maps yet, so the rethrown error leaves the manager's
			// state unchanged.
			throw e;
		}
		// The listener and map entries are added only after both bindings succeed.
		provider.addSipListener(sipListener);
		agent.setSipProvider(provider);
		sipListener.put(ch.getAddress().getURI(), agent);
		providersByUri.put(uri, provider);
		providerRefCounts.put(uri, new AtomicInteger(1));
	}

	public static synchronized void addAgent(SipUserAgent agent)
			throws ObjectInUseException, TransportAlreadySupportedException,
			TooManyListenersException, InvalidArgumentException,
			TransportNotSupportedException, ParseException, PortAllocationException {
		// Agents with the same URI without port share one provider and its port, and each gets a
		// contact header built from that provider's UDP port.
		URI currentAgentUriNoPort = agent.getSipFactoryHelper().getAgentUriWithoutPort();
		SipProvider provider = providersByUri.get(currentAgentUriNoPort);
		if (provider != null) {
			ContactHeader ch = agent
					.createContactHeader(provider.getListeningPoint("UDP").getPort());
			agent.setSipProvider(provider);
			sipListener.put(ch.getAddress().getURI(), agent);
			// Never null here, because entries in the two maps are added and removed together.
			providerRefCounts.get(currentAgentUriNoPort).incrementAndGet();
		} else {
			// A new provider gets a fresh port from the allocator.
			int sipPort = PortAllocator.getInstance().acquirePort();
			createProvider(agent, sipPort, currentAgentUriNoPort);
		}
	}

	/**
	 * Here the key includes the port, so the same URI asked on a different port fails; a provider
	 * on 5070 and a request for 5080 throws without changing state.
	 */
	public static synchronized void addAgentOnPort(SipUserAgent agent, int sipPort) throws ObjectInUseException, TransportAlreadySupportedException, TooManyListenersException, InvalidArgumentException, TransportNotSupportedException, ParseException, PortAllocationException {
		URI currentAgentUri = agent.getSipFactoryHelper().getAgentUriWithPort();
		SipProvider provider = providersByUri.get(currentAgentUri);
		if (provider != null) {
			int port = provider.getListeningPoint("UDP").getPort();
			if (sipPort != port) {
				throw new RuntimeException("Can't create sip trunk resource, uri is already taken");
			}
			ContactHeader ch = agent.createContactHeader(port);
			agent.setSipProvider(provider);
			sipListener.put(ch.getAddress().getURI(), agent);
			providerRefCounts.get(currentAgentUri).incrementAndGet();
		} else {
			createProvider(agent, sipPort, currentAgentUri);
		}
	}

	/**
	 * Picks the key form from the client's local port, positive meaning with port, and this must
	 * match the key the agent was added under for its count to drop.
	 */
	public static synchronized void removeAgent(SipUserAgent agent) {
		if (stack != null) {
			URI currentAgentUri;
			if (agent.getWCSClient().getClientConfig().getLocalPort() > 0) {
				currentAgentUri = agent.getSipFactoryHelper().getAgentUriWithPort();
			} else {
				currentAgentUri = agent.getSipFactoryHelper().getAgentUriWithoutPort();
			}
			// The contact mapping is dropped even when other agents still share the provider.
			sipListener.remove(agent.getContactHeader().getAddress().getURI());
			// A key with no count entry only loses its listener mapping.
			if (providerRefCounts.get(currentAgentUri) != null) {
				// The last agent removes both map entries, detaches the listener, deletes each
				// listening point and returns its port to the allocator.
				if (providerRefCounts.get(currentAgentUri).decrementAndGet() == 0) {
					log.info("Destroy sip provider by uri {}", currentAgentUri);
					providerRefCounts.remove(currentAgentUri);
					SipProvider provider = providersByUri.remove(currentAgentUri);
					provider.removeSipListener(sipListener);
					if (provider.getListeningPoints() != null) {
						for (ListeningPoint lp : provider.getListeningPoints()) {
							try {
								stack.deleteListeningPoint(lp);
							} catch (ObjectInUseException e) {
								log.error("Can not delete listening point! " + lp.getIPAddress() + ":" + lp.getPort(), e);
							}
							PortAllocator.getInstance().releasePort(lp.getPort());
						}
					}
				}
			}
		}
	}

}
