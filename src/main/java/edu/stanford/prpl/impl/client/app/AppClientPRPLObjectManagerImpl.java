/*
 * Turns each object-manager operation into a remote call through one shared ClientRequestHandler.
 * The operations cover resources, blobs, groups, identities, devices, queries and batches. URIs
 * that come back are wrapped in ResourceImpl, BlobResourceImpl, GroupImpl, IdentityImpl or
 * DeviceImpl objects bound to this manager. The outer constructor builds one instance of each
 * inner manager, and because the inner classes are non-static they all read the outer
 * requestHandler field. Values cross the wire as type/value string pairs via TypeValuePairUtil,
 * while dates and sizes travel as doubles. Calls about one resource or group usually send the
 * owner key derived from its URI, and most failures are passed to
 * ClientExceptionHandler.handleAndReturn and the result is thrown.
 */
package edu.stanford.prpl.impl.client.app;

import edu.stanford.prpl.api.BatchRequest;
import edu.stanford.prpl.api.BlobResource;
import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.Group;
import edu.stanford.prpl.api.Identity;
import edu.stanford.prpl.api.PRPLObjectManager;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.api.SPARQLQuery;
import edu.stanford.prpl.api.Ticket;
import edu.stanford.prpl.api.TransactionManager;
import edu.stanford.prpl.api.socialite.SocialiteQueryResult;
import edu.stanford.prpl.api.socialite.SocialiteRemoteQueryResultImpl;
import edu.stanford.prpl.common.Pair;
import edu.stanford.prpl.common.util.CollectionUtils;
import edu.stanford.prpl.common.util.TypeValuePairUtil;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.common.util.URLUtils;
import edu.stanford.prpl.impl.BlobResourceImpl;
import edu.stanford.prpl.impl.CurrentDeviceImpl;
import edu.stanford.prpl.impl.DeviceImpl;
import edu.stanford.prpl.impl.GroupImpl;
import edu.stanford.prpl.impl.IdentityImpl;
import edu.stanford.prpl.impl.PRPLConstants;
import edu.stanford.prpl.impl.PRPLProperties;
import edu.stanford.prpl.impl.PRPLSecurity;
import edu.stanford.prpl.impl.ResourceImpl;
import edu.stanford.prpl.impl.client.ClientException;
import edu.stanford.prpl.impl.client.ClientExceptionHandler;
import edu.stanford.prpl.impl.client.ClientRequestHandler;
import edu.stanford.prpl.impl.datalog.server.PrPlObjectStreamFactory;
import edu.stanford.prpl.impl.datalog.server.RemoteConnectionManager;
import edu.stanford.prpl.impl.datalog.server.RemoteQueryResultIterator;
import edu.stanford.prpl.impl.security.BlobTicket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Built once per request handler and host URL. The getters below return the manager instances made
 * in the constructor, so every manager sends through the same requestHandler.
 */
public class AppClientPRPLObjectManagerImpl implements PRPLObjectManager {

	/**
	 * Class-wide logger, used for datalog query failures, ranged blob read errors and blob ticket
	 * validity messages.
	 */
	private static Log log = LogFactory.getLog(AppClientPRPLObjectManagerImpl.class);

	/**
	 * Blob manager whose four URL-less read and write methods do not use the fixed server URL.
	 * Each one first asks the resource owner for a blob ticket, with "R" for reads and "W" for
	 * writes. It then sends the request to the first blob server URL listed in that ticket,
	 * together with the ticket itself.
	 */
	public class AppClientBlobManagerImpl extends PRPLBlobServerAppClientImpl {
		PRPLObjectManager appClient;

		public AppClientBlobManagerImpl(PRPLObjectManager objectManager,
				URL hostURL) {
			super(hostURL);
			this.appClient = objectManager;
		}

		public InputStream getResourceBlob(String resourceURI) {

			// A fresh ticket is fetched on every call. The cast holds because the superclass's
			// getResourceBlobTicket always builds a BlobTicket.
			BlobTicket ticket = (BlobTicket) getResourceBlobTicket(resourceURI,
					"R");
			// Only the first listed server is used. An empty list makes get(0) throw
			// IndexOutOfBoundsException, which the MalformedURLException catch below does not
			// handle.
			List<String> URLs = ticket.getBlobServerURLs();
			try {
				URL blobServerURL = new URL(URLs.get(0));
				// Delegates to the superclass overload that takes an explicit URL, so the stream
				// comes from the ticket's server and carries the ticket.
				return getResourceBlob(blobServerURL, resourceURI, ticket);
			} catch (MalformedURLException e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public byte[] getResourceBlob(String resourceURI, int startPosition,
				int len) {

			// Same ticket lookup as the stream read. The superclass encodes the byte range into
			// the request as uri,start,len.
			BlobTicket ticket = (BlobTicket) getResourceBlobTicket(resourceURI,
					"R");
			List<String> URLs = ticket.getBlobServerURLs();
			try {
				URL blobServerURL = new URL(URLs.get(0));
				return getResourceBlob(blobServerURL, resourceURI,
						startPosition, len, ticket);
			} catch (MalformedURLException e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceBlob(String resourceURI,
				InputStream inputStream) {
			// Writing needs a ticket granting the "W" right.
			BlobTicket ticket = (BlobTicket) getResourceBlobTicket(resourceURI,
					"W");
			List<String> URLs = ticket.getBlobServerURLs();
			try {
				URL blobServerURL = new URL(URLs.get(0));
				return setResourceBlob(blobServerURL, resourceURI,
						inputStream, ticket);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean setResourceBlob(String resourceURI, int startPosition,
				byte[] b) {

			// The whole array is written starting at startPosition, and its length becomes the
			// third field of the request key.
			BlobTicket ticket = (BlobTicket) getResourceBlobTicket(resourceURI,
					"W");
			List<String> URLs = ticket.getBlobServerURLs();
			try {
				URL blobServerURL = new URL(URLs.get(0));
				return setResourceBlob(blobServerURL, resourceURI,
						startPosition, b, ticket);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

	}

	/**
	 * Answers questions about the current device from local properties and sends questions about
	 * any other device to the server. The current device URI is computed once, in the constructor,
	 * from the prpl.user.key and prpl.device.name properties. Later property changes therefore do
	 * not affect the equality checks below.
	 */
	protected class AppClientDeviceManagerImpl implements DeviceManager {
		PRPLObjectManager objectManager;
		String currentDeviceURI;

		/**
		 * Binds to the enclosing manager instead of a passed-in one; otherwise it computes the
		 * same current device URI as the other constructor.
		 */
		public AppClientDeviceManagerImpl() {
			objectManager = AppClientPRPLObjectManagerImpl.this;
			String userKey = PRPLProperties.getProperty("prpl.user.key");
			String deviceName = PRPLProperties.getProperty("prpl.device.name");
			String deviceURI = URIUtils.getDeviceURI(userKey, deviceName);
			this.currentDeviceURI = deviceURI;
		}

		public AppClientDeviceManagerImpl(PRPLObjectManager appClient) {
			this.objectManager = appClient;
			String userKey = PRPLProperties.getProperty("prpl.user.key");
			String deviceName = PRPLProperties.getProperty("prpl.device.name");
			String deviceURI = URIUtils.getDeviceURI(userKey, deviceName);
			this.currentDeviceURI = deviceURI;
		}

		public Device[] getAllBlobServerDevices() {
			try {
				// Call remote server
				List<Device> devices = new LinkedList<Device>();
				// Each reply entry is turned into a string and wrapped as a DeviceImpl. A null
				// reply makes the loop throw a NullPointerException, which is then passed to the
				// handler.
				Object[] resp = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllBlobServerDevices", new Object[] {});
				for (Object entry : resp)
					devices.add(new DeviceImpl(entry.toString(), objectManager));
				return devices.toArray(new Device[0]);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Device[] getAllDevices() {
			try {
				// Call remote server
				List<Device> devices = new LinkedList<Device>();
				// Same conversion as getAllBlobServerDevices, applied to every device the server
				// lists.
				Object[] resp = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllDevices", new Object[] {});
				for (Object entry : resp)
					devices.add(new DeviceImpl(entry.toString(), objectManager));
				return devices.toArray(new Device[0]);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Device getDevice(String deviceURI) {
			// No remote call is made; the DeviceImpl is built from the URI alone, so an unknown
			// URI is not detected here.
			return new DeviceImpl(deviceURI, objectManager);
		}

		public String getDeviceName(String deviceURI) {
			try {
				// Call properties
				if (deviceURI.equals(this.currentDeviceURI)) {
					return PRPLProperties.getProperty("prpl.device.name");
				}
				// Otherwise hit up server
				else {
					return (String) requestHandler.sendRpcRequest(
							"prpl.getDeviceName", new Object[] { deviceURI });
				}
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public String[] getDeviceRoles(String deviceURI) {
			try {
				// Call properties
				if (deviceURI.equals(this.currentDeviceURI)) {
					// The roles property is split on single spaces, so "blob query" gives {"blob",
					// "query"}. Two adjacent spaces would yield an empty role between them, and a
					// missing property makes split throw.
					String deviceRoles = PRPLProperties
							.getProperty("prpl.device.server.type");
					return deviceRoles.split(" ");
				}
				// Otherwise hit up server
				else {
					// Call remote server
					List<String> roles = new LinkedList<String>();
					Object[] resp = (Object[]) requestHandler.sendRpcRequest(
							"prpl.getDeviceRoles", new Object[] { deviceURI });
					// Remote roles are kept by their string form.
					for (Object entry : resp)
						roles.add(entry.toString());
					return roles.toArray(new String[0]);
				}
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public URL getDeviceServerURL(String deviceURI) {
			try {
				// Call properties
				if (deviceURI.equals(this.currentDeviceURI)) {
					// For the current device the SSL API URL is preferred. The plain API URL is
					// returned only when no SSL URL is configured.
					URL url = URLUtils.getServerApiSslURL();
					return (url != null) ? url : URLUtils.getServerApiURL();
				}
				// Otherwise hit up server
				else {
					// The reply is cast straight to URL, so the server must return a URL object
					// here.
					return (URL) requestHandler.sendRpcRequest(
							"prpl.getDeviceServerURL", new Object[] { deviceURI });
				}
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public Device getCurrentDevice() {
			// Delegates to CurrentDeviceImpl's static accessor rather than building a DeviceImpl
			// from currentDeviceURI.
			return CurrentDeviceImpl.getCurrentDevice();
		}

	}

	/**
	 * Calls about a specific group's membership, name or URI send the owner key from
	 * URIUtils.getGroupOwnerKey. Creation, lookup by name, listing, sharing and metadata calls use
	 * the two-argument request form without an owner key.
	 */
	protected class AppClientGroupManagerImpl implements GroupManager {
		PRPLObjectManager objectManager;

		public AppClientGroupManagerImpl(PRPLObjectManager appClient) {
			this.objectManager = appClient;
		}

		public boolean addIdentityToGroup(String groupURI,
				String... identityURIs) {
			try {
				// Call remote server
				String ownerId = URIUtils.getGroupOwnerKey(groupURI);
				// The varargs array travels as one argument, so addIdentityToGroup(g, a, b) sends
				// {g, {a, b}} in a single call. The Boolean reply is unboxed, so a null reply
				// would throw and go through the handler.
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.addIdentityToGroup", new Object[] { groupURI, identityURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Group createGroup(String groupName) {
			try {
				// Call remote server
				String groupUri = (String) requestHandler.sendRpcRequest(
						"prpl.createGroup", new Object[] { groupName });
				// The server chooses the new group's URI, and the returned GroupImpl wraps it.
				return new GroupImpl(groupUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Identity[] getAllGroupMembers(String groupURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getGroupOwnerKey(groupURI);
				Object[] identityURIs = (Object[]) requestHandler
						.sendRpcRequest(ownerId, "prpl.getAllGroupMembers",
								new Object[] { groupURI });

				// A null reply means no members and yields an empty array rather than null.
				if (identityURIs == null) {
					return new Identity[0];
				}

				Identity identities[] = new Identity[identityURIs.length];

				for (int i = 0; i < identityURIs.length; ++i) {
					// Entries are cast to String, so the server must return strings here.
					identities[i] = new IdentityImpl((String) identityURIs[i],
							this.objectManager);
				}
				return identities;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Group[] getAllGroups() {
			try {
				// Call remote server
				Object[] groupURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllGroups", ARG_EMPTY);

				// A null reply yields an empty array, as for group members.
				if (groupURIs == null) {
					return new Group[0];
				}

				Group groups[] = new Group[groupURIs.length];

				for (int i = 0; i < groupURIs.length; ++i) {
					groups[i] = new GroupImpl((String) groupURIs[i],
							this.objectManager);
				}
				return groups;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Group getGroupByName(String groupName) {
			try {
				// Call remote server
				String groupUri = (String) requestHandler.sendRpcRequest(
						"prpl.getGroupByName", new Object[] { groupName });
				// Returns null when the server knows no group by that name. getPublicGroup and
				// getFriendsGroup pass that null straight through.
				if (groupUri == null) {
					return null;
				}
				return new GroupImpl(groupUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Group getGroupByURI(String groupURI) {
			try {
				// Call remote server

				String ownerId = URIUtils.getGroupOwnerKey(groupURI);
				String groupUri = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.getGroupByURI", new Object[] { groupURI });
				// The group is wrapped under the URI the server returns, not the one passed in.
				if (groupUri == null) {
					return null;
				}
				return new GroupImpl(groupUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public String getGroupName(String groupURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getGroupOwnerKey(groupURI);
				return (String) requestHandler.sendRpcRequest(ownerId,
						"prpl.getGroupName", new Object[] { groupURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Group getPublicGroup() {
			// One remote lookup by the fixed name "PUBLIC"; returns null if no such group exists.
			return getGroupByName("PUBLIC");
		}

		public Group getFriendsGroup() {
			// One remote lookup by the fixed name "FRIENDS"; returns null if no such group exists.
			return getGroupByName("FRIENDS");
		}

		public boolean isIdentityGroupMember(String groupURI,
				String identityURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getGroupOwnerKey(groupURI);
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.isIdentityGroupMember", new Object[] { groupURI, identityURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean removeGroup(String... groupURIs) {
			try {
				// Group the URIs by owner, one remote call per owner
				Map<String, Set<String>> map = new HashMap<String, Set<String>>();

				// For g1 and g2 owned by A and g3 owned by B, the map becomes {A:{g1,g2}, B:{g3}}
				// and two requests go out. Duplicate URIs collapse in the set, and owners are
				// visited in HashMap order.
				for (String groupURI : groupURIs) {
					String ownerId = URIUtils.getGroupOwnerKey(groupURI);
					Set<String> set = map.get(ownerId);
					// A missing entry gets a new set. Putting the set back on every pass stores
					// the same object again after the first time.
					if (set == null)
						set = new HashSet<String>();
					set.add(groupURI);
					map.put(ownerId, set);
				}

				for (String ownerId : map.keySet()) {
					// Each owner's URIs go as one Object[] argument and the replies are ignored.
					// If a later owner's request throws, groups already removed for earlier owners
					// stay removed and the exception goes through the handler.
					requestHandler.sendRpcRequest(ownerId,
							"prpl.removeGroup", new Object[] { map.get(ownerId).toArray() });
				}

				return true;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean removeIdentityFromGroup(String groupURI,
				String... identityURIs) {
			try {
				// Call remote server
				String ownerId = URIUtils.getGroupOwnerKey(groupURI);
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.removeIdentityFromGroup", new Object[] { groupURI, identityURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean shareResourcesWith(String groupURI,
				String... resourceURIs) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.shareResourcesWith", new Object[] { groupURI, resourceURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean unshareResourcesWith(String groupURI,
				String... resourceURIs) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.unshareResourcesWith", new Object[] { groupURI, resourceURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean isSharedGroup(String groupURI) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.isSharedGroup", new Object[] { groupURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean addGroupMetadata(String groupURI, String propertyURI,
				Object[] values) {
			// Each value is converted to a {type, value} string pair, and values the converter
			// maps to null are dropped. For example, {a, x, b} with x unconvertible sends two
			// pairs. An empty array sends an empty list, while a null array throws outside the try
			// block and skips the handler.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}
			}

			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.addGroupMetadata", new Object[] { groupURI, propertyURI,
						typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Object[] getGroupMetadata(String groupURI, String propertyURI) {
			try {
				// Call remote server
				Object[] pairs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getGroupMetadata", new Object[] { groupURI, propertyURI });
				// Converts the returned pair array back into objects bound to this object manager.
				return TypeValuePairUtil.deserializeTypeValuePairs(
						pairs, objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Object getGroupMetadata(String groupURI, String propertyURI,
				int index) {
			// Fetches the whole list remotely and picks one entry. An index at or past the end
			// gives null instead of an exception.
			Object[] pairs = getGroupMetadata(groupURI, propertyURI);
			if (pairs != null && pairs.length > index) {
				return pairs[index];
			}
			return null;
		}

		public boolean removeGroupMetadata(String groupURI,
				String propertyURI, Object[] values) {
			// Same filtering as addGroupMetadata before the remove request.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}
			}
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.removeGroupMetadata", new Object[] { groupURI, propertyURI,
						typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setGroupMetadata(String groupURI, String propertyURI,
				Object[] values) {
			// Same filtering as addGroupMetadata; the server call is setGroupMetadata.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}
			}

			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.setGroupMetadata", new Object[] { groupURI, propertyURI,
						typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}
	}

	/**
	 * Every identity call uses the two-argument request form without an owner key, except
	 * getIdentityByKey, which works locally from the key.
	 */
	protected class AppClientIdentityManagerImpl implements IdentityManager {

		PRPLObjectManager objectManager;

		public AppClientIdentityManagerImpl(PRPLObjectManager appClient) {
			this.objectManager = appClient;
		}

		public Group[] getAllGroupsForIdentity(String identityURI) {
			try {
				// Call remote server
				Object[] groupURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllGroupsForIdentity", new Object[] { identityURI });

				// A null reply yields an empty array rather than null.
				if (groupURIs == null) {
					return new Group[0];
				}

				Group groups[] = new Group[groupURIs.length];

				for (int i = 0; i < groupURIs.length; ++i) {
					groups[i] = new GroupImpl((String) groupURIs[i],
							this.objectManager);
				}
				return groups;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Identity[] getAllIdentities() {
			try {
				// Call remote server
				Object[] identityURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllIdentities", ARG_EMPTY);

				if (identityURIs == null) {
					return new Identity[0];
				}

				Identity identities[] = new Identity[identityURIs.length];

				for (int i = 0; i < identityURIs.length; ++i) {
					// Unlike getAllGroupMembers, entries are converted with toString rather than
					// cast.
					identities[i] = new IdentityImpl(
							identityURIs[i].toString(), this.objectManager);
				}
				return identities;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Identity getIdentityByKey(String key) {
			try {
				// No remote call is made; the URI is derived from the key by URIUtils, so the
				// identity's existence is not checked.
				return new IdentityImpl(URIUtils.getIdentityURI(key),
						objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Identity getIdentityByURI(String identityURI, boolean create) {
			try {
				// Call remote server
				String uri = (String) requestHandler.sendRpcRequest(
						"prpl.getIdentityByURI", new Object[] { identityURI, create });
				if (uri == null) {
					return null;
				}
				return new IdentityImpl(uri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public String getIdentityKey(String identityURI) {
			try {
				// Call remote server
				return (String) requestHandler.sendRpcRequest(
						"prpl.getIdentityKey", new Object[] { identityURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public String getIdentityName(String identityURI) {
			try {
				// Call remote server
				return (String) requestHandler.sendRpcRequest(
						"prpl.getIdentityName", new Object[] { identityURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean removeIdentity(String... identityURIs) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.removeIdentity", new Object[] { identityURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean setIdentityName(String identityURI, String name) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.setIdentityName", new Object[] { identityURI, name });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean shareResourcesWith(String identityURI,
				String... resourceURIs) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.shareResourcesWith", new Object[] { identityURI, resourceURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean unshareResourcesWith(String identityURI,
				String... resourceURIs) {
			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.unshareResourcesWith", new Object[] { identityURI, resourceURIs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Identity getOwnerDefaultIdentity() {
			try {
				// Called once by the outer constructor to fill defaultOwnerIdentity. Each direct
				// call makes a fresh remote request.
				String resp = (String) requestHandler.sendRpcRequest(
						"prpl.getOwnerDefaultIdentity", new Object[] {});
				return new IdentityImpl(resp, objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean addIdentityMetadata(String identityURI,
				String propertyURI, Object[] values) {
			// Values are converted to type/value pairs and null conversions are dropped, exactly
			// as for group metadata.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}
			}

			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.addIdentityMetadata", new Object[] { identityURI, propertyURI,
						typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public Object[] getIdentityMetadata(String identityURI,
				String propertyURI) {
			try {
				// Call remote server
				Object[] pairs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getIdentityMetadata", new Object[] { identityURI, propertyURI });
				// The returned pairs are rebuilt into objects bound to this manager.
				return TypeValuePairUtil.deserializeTypeValuePairs(
						pairs, objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Object getIdentityMetadata(String identityURI,
				String propertyURI, int index) {
			// Fetches the full list remotely; an index at or past its end returns null.
			Object[] pairs = getIdentityMetadata(identityURI, propertyURI);
			if (pairs != null && pairs.length > index) {
				return pairs[index];
			}
			return null;
		}

		public boolean removeIdentityMetadata(String identityURI,
				String propertyURI, Object[] values) {
			// Same filtering before the remove request.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}
			}

			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.removeIdentityMetadata", new Object[] { identityURI,
						propertyURI, typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setIdentityMetadata(String identityURI,
				String propertyURI, Object[] values) {
			// Same filtering before the set request.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}
			}

			try {
				// Call remote server
				return (Boolean) requestHandler.sendRpcRequest(
						"prpl.setIdentityMetadata", new Object[] { identityURI, propertyURI,
						typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

	}

	/**
	 * Shared zero-length argument array for calls that take no parameters. It has no elements to
	 * change, so one instance serves every such call.
	 */
	protected static final Object[] ARG_EMPTY = new Object[] {};

	/**
	 * Runs RPC queries, Socialite queries and datalog queries against serverURL, the host URL
	 * given at construction. RPC query results arrive as an array of maps from variable name to a
	 * type/value pair. Each map is rebuilt in place into objects and then wrapped in an
	 * AppClientQueryResult.
	 */
	protected class AppClientQueryManagerImpl implements QueryManager {

		PRPLObjectManager objectManager;
		URL serverURL;

		public AppClientQueryManagerImpl(PRPLObjectManager appClient, URL hostURL) {
			this.objectManager = appClient;
			this.serverURL = hostURL;
		}

		public SocialiteQueryResult runSocialiteQuery(String query) {
			try {
				// Socialite queries bypass the RPC layer. The handler sends the query to
				// serverURL, and the returned stream is handed to SocialiteRemoteQueryResultImpl.
				InputStream ins = AppClientPRPLObjectManagerImpl.this.requestHandler
						.sendSocialiteQuery(serverURL, query);
				return new SocialiteRemoteQueryResultImpl(ins);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public QueryResultIterator runQuery(String query) {
			try {
				// Call remote server with only query argument
				Object[] solutions = (Object[]) requestHandler.sendRpcRequest(
						"prpl.runQuery", new Object[] { query });

				List<Map<String, ?>> solutionMaps = new ArrayList<Map<String, ?>>();

				// A null reply makes this loop throw a NullPointerException, which is passed to
				// the handler.
				for (Object solution : solutions) {

					@SuppressWarnings("unchecked")
					Map<String, Object> solutionMap = (Map<String, Object>) solution;

					for (String key : solutionMap.keySet()) {
						Object[] value = (Object[]) solutionMap.get(key);

						// Each value arrives as Object[] and is turned into a String[] of the same
						// length, so {"type", "v"} becomes a String[2] before conversion.
						String[] typeValuePair = CollectionUtils
								.copyOf(value, value.length, String[].class);

						// The converted object replaces the pair under the same key, so the map
						// handed to the result holds objects, not pairs.
						solutionMap.put(key, TypeValuePairUtil
								.fromTypeValuePair(typeValuePair,
										objectManager));

					}

					solutionMaps.add(solutionMap);
				}
				return new AppClientQueryResult(solutionMaps);

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public QueryResultIterator runQuery(String query,
				QueryResultIterator.Solution initialBinding) {
			try {
				// Call remote server with query and map
				Map<String, Object> map = new HashMap<String, Object>();
				// The initial binding is sent as variable name to type/value pair, the same
				// encoding the results use.
				Iterator<String> iterator = initialBinding.varNames();
				while (iterator.hasNext()) {
					String s = iterator.next();
					map.put(s, TypeValuePairUtil.toTypeValuePair(initialBinding.get(s)));
				}
				
				Object[] solutions = (Object[]) requestHandler.sendRpcRequest(
						"prpl.runQuery", new Object[] { query, map });
				List<Map<String, ?>> solutionMaps = new ArrayList<Map<String, ?>>();
				for (Object solution : solutions) {
					// Values travel as type/value pairs both ways, as in runQuery(query).
					Map<String, Object> solutionMap = (Map<String, Object>) solution;
					for (String key : solutionMap.keySet()) {
						Object[] value = (Object[]) solutionMap.get(key);
						// Only the first two entries of each value are read and cast to String.
						// The one-argument runQuery converts the whole array instead.
						solutionMap.put(key, TypeValuePairUtil.fromTypeValuePair(new String[] { (String) value[0], (String) value[1] }, objectManager));
					}
					solutionMaps.add(solutionMap);
				}
				return new AppClientQueryResult(solutionMaps);

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public String runQuery(String query, String outputRDFFormat) {
			try {
				// Same remote method name with the format string as second argument. The reply is
				// cast to String and returned without decoding.
				return (String) requestHandler.sendRpcRequest(
						"prpl.runQuery", new Object[] { query,
						outputRDFFormat });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public QueryResultIterator runQuery(SPARQLQuery query) {
			throw new RuntimeException("Unimplemented method");
		}

		public void killStandingQuery(String query) {
			// Each call builds a new RemoteConnectionManager on the shared handler and serverURL
			// and sends it the query text to kill. Exceptions are not caught here.
			RemoteConnectionManager connManager = new RemoteConnectionManager(
					requestHandler, serverURL);
			connManager.sendKillRequest(query);
		}

		@Override
		public QueryResultIterator runDatalogQuery(String query) {

			try {
				// A query containing the literal text KEEPOPEN=true anywhere gets an iterator that
				// works over its own connection to serverURL. Any other query is sent once, and
				// its response stream is read through PrPlObjectStreamFactory.xstreamReceiverNew.
				if (query.contains("KEEPOPEN=true")) {
					return new RemoteQueryResultIterator(query, requestHandler, serverURL, false, objectManager);
				} else {
					InputStream ins = requestHandler.sendDatalogQuery(serverURL, query);
					return new RemoteQueryResultIterator(PrPlObjectStreamFactory.xstreamReceiverNew(ins), false, objectManager);
				}
			} catch (Exception e) {
				// Logged before conversion, so datalog failures appear in this class's log as well
				// as being thrown.
				log.error(e);
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		@Override
		public QueryResultIterator runQueryOn(String query, String identityURI) {
			try {
				// Call remote server with query and identity
				Object[] solutions = (Object[]) requestHandler.sendRpcRequest("prpl.runQueryOn", new Object[] { query, identityURI });
				
				// Convert each type/value pair back into an object
				List<Map<String, ?>> solutionMaps = new ArrayList<Map<String, ?>>();
				for (Object solution : solutions) {
					@SuppressWarnings("unchecked")
					Map<String, Object> solutionMap = (Map<String, Object>) solution;
					for (String key : solutionMap.keySet()) {
						Object[] value = (Object[]) solutionMap.get(key);
						String[] typeValuePair = CollectionUtils.copyOf(value, value.length, String[].class);
						solutionMap.put(key, TypeValuePairUtil.fromTypeValuePair(typeValuePair, objectManager));
					}
					solutionMaps.add(solutionMap);
				}
				return new AppClientQueryResult(solutionMaps);		
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}
	}

	/**
	 * Calls naming one resource send the owner key from URIUtils.getResourceOwnerKey. Creation
	 * without a URI, listing and search calls use the plain request form. Transaction calls are
	 * forwarded to a transaction manager built in the constructor from the outer requestHandler,
	 * which must therefore be set before this manager is created.
	 */
	protected class AppClientResourceManagerImpl implements ResourceManager {

		PRPLObjectManager objectManager;
		TransactionManager transactionManager;

		public AppClientResourceManagerImpl(PRPLObjectManager objectManager) {
			this.objectManager = objectManager;
			this.transactionManager = new AppClientTransactionMangerImpl(
					requestHandler);
		}

		public boolean addResourceMetadata(String resourceURI,
				String propertyURI, Object... values) {
			// Values are converted to type/value pairs, and null conversions are dropped before
			// sending.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}

			}

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.addResourceMetadata", new Object[] { resourceURI, propertyURI,
						typeValuePairs });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean addResourceTags(String resourceURI, String... values) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				// All tags go as one array argument in a single request.
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.addResourceTags", new Object[] { resourceURI, values });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean addResourceType(String resourceURI, String typeURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.addResourceType", new Object[] { resourceURI, typeURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean[] checkAccessPrivate(String... resourceURIs) {
			try {
				// The reply is cast to a primitive boolean[] with one entry per URI. Any failure,
				// including a reply of another type, surfaces as a new ClientException rather than
				// going through ClientExceptionHandler.
				return (boolean[]) requestHandler.sendRpcRequest(
						"prpl.checkAccessPrivate", new Object[] { resourceURIs });
			} catch (Exception e) {
				throw new ClientException();
			}
		}

		public boolean checkAccessGroupURI(String resourceURI, String groupURI) {
			try {
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				// Same exception conversion as checkAccessPrivate, but the request carries the
				// resource's owner key.
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.checkAccessGroupURI", new Object[] { resourceURI, groupURI });
			} catch (Exception e) {
				throw new ClientException();
			}
		}

		public boolean checkAccessIdentityURI(String resourceURI,
				String identityURI) {
			try {
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.checkAccessIdentityURI", new Object[] { resourceURI,
						identityURI });
			} catch (Exception e) {
				throw new ClientException();
			}
		}

		public BlobResource createBlobResource() {
			try {
				// Call remote server with empty arguments
				String resourceUri = (String) requestHandler.sendRpcRequest(
						"prpl.createBlobResource", ARG_EMPTY);
				return new BlobResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public BlobResource createBlobResource(String deviceURI) {
			try {
				// Call remote server with only deviceURI
				String resourceUri = (String) requestHandler.sendRpcRequest(
						"prpl.createBlobResource", new Object[] { deviceURI });
				return new BlobResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public BlobResource createBlobResource(String deviceURI,
				String sourceURI) {
			try {
				// Call remote server
				String resourceUri = (String) requestHandler.sendRpcRequest(
						"prpl.createBlobResource", new Object[] { deviceURI, sourceURI });
				return new BlobResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public Resource createResource() {
			try {
				// Call remote server with empty
				String resourceUri = (String) requestHandler.sendRpcRequest(
						"prpl.createResource", ARG_EMPTY);
				return new ResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean destroyResource(String... resourceURIs) {
			try {
				// Group the URIs by owner, one remote call per owner
				Map<String, Set<String>> map = new HashMap<String, Set<String>>();

				// Grouped like removeGroup: resources r1 and r2 owned by A and r3 owned by B
				// become two requests, one per owner. Duplicates collapse, and a failure part-way
				// leaves earlier owners' resources destroyed.
				for (String resourceURI : resourceURIs) {
					String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
					Set<String> set = map.get(ownerId);
					if (set == null)
						set = new HashSet<String>();
					set.add(resourceURI);
					map.put(ownerId, set);
				}

				for (String ownerId : map.keySet()) {
					requestHandler.sendRpcRequest(ownerId,
							"prpl.destroyResource", new Object[] { map.get(ownerId).toArray() });
				}

				return true;

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Group[] getAllGroupsSharing(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Object[] groupURIs = (Object[]) requestHandler.sendRpcRequest(
						ownerId, "prpl.getAllGroupsSharing", new Object[] { resourceURI });

				// A null reply raises a NullPointerException at length, which is passed to the
				// handler and thrown. Entries are converted with toString.
				Group[] groups = new Group[groupURIs.length];
				for (int i = 0; i < groupURIs.length; i++) {
					groups[i] = new GroupImpl(groupURIs[i].toString(),
							this.objectManager);
				}
				return groups;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Identity[] getAllIdentitiesSharing(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Object[] identityURIs = (Object[]) requestHandler
						.sendRpcRequest(ownerId, "prpl.getAllIdentitiesSharing",
								new Object[] { resourceURI });

				// A null reply yields an empty array.
				if (identityURIs == null) {
					return new Identity[0];
				}

				Identity identities[] = new Identity[identityURIs.length];

				for (int i = 0; i < identityURIs.length; ++i) {
					identities[i] = new IdentityImpl(
							identityURIs[i].toString(), this.objectManager);
				}
				return identities;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public List<Resource> getAllResourcesByPropertyValue(String propertyURI,
				Object value) {
			try {
				// Call remote server
				Object[] resourceURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllResourcesByPropertyValue", new Object[] { propertyURI,
						TypeValuePairUtil.toTypeValuePair(value) });
				ArrayList<Resource> resources = new ArrayList<Resource>(
						resourceURIs.length);
				for (Object resourceURI : resourceURIs) {
					resources.add(new ResourceImpl((String) resourceURI,
							this.objectManager));
				}
				return resources;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public List<BlobResource> getAllBlobResourcesByContentHash(String value) {
			try {
				// Call remote server
				Object[] resourceURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllBlobResourcesByContentHash", new Object[] { value });
				ArrayList<BlobResource> resources = new ArrayList<BlobResource>(
						resourceURIs.length);
				for (Object resourceURI : resourceURIs) {
					resources.add(new BlobResourceImpl((String) resourceURI,
							this.objectManager));
				}
				return resources;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		/**
		 * Return a list of resources created by the given identity.
		 */
		public List<Resource> getAllResourcesFrom(String identityURI) {

			try {
				// Call remote server
				Object[] resourceURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllResourcesFrom", new Object[] { identityURI });

				// The list is sized to the reply so it does not grow while filling. A null reply
				// throws here and goes through the handler.
				ArrayList<Resource> resources = new ArrayList<Resource>(
						resourceURIs.length);

				for (Object resourceURI : resourceURIs) {
					Resource resource = new ResourceImpl(
							resourceURI.toString(), objectManager);
					resources.add(resource);
				}

				return resources;

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public List<Resource> getAllResourcesSharedWithGroup(String groupURI) {
			try {
				// Call remote server
				Object[] resourceURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllResourcesSharedWithGroup", new Object[] { groupURI });

				// Same conversion as getAllResourcesFrom, for resources shared with a group.
				ArrayList<Resource> resources = new ArrayList<Resource>(
						resourceURIs.length);

				for (Object resourceURI : resourceURIs) {
					Resource resource = new ResourceImpl(
							resourceURI.toString(), objectManager);
					resources.add(resource);
				}

				return resources;

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public List<Resource> getAllResourcesSharedWithIdentity(String identityURI) {
			try {
				// Call remote server
				Object[] resourceURIs = (Object[]) requestHandler.sendRpcRequest(
						"prpl.getAllResourcesSharedWithIdentity", new Object[] { identityURI });

				// Same conversion as getAllResourcesFrom, for resources shared with an identity.
				List<Resource> resources = new ArrayList<>(resourceURIs.length);

				for (Object resourceURI : resourceURIs) {
					Resource resource = new ResourceImpl(
							resourceURI.toString(), objectManager);
					resources.add(resource);
				}

				return resources;

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public BlobResource getBlobResource(String resourceURI) {
			try {
				// No remote call is made; the URI is only wrapped.
				return new BlobResourceImpl(resourceURI, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Resource getResource(String resourceURI) {
			try {
				return new ResourceImpl(resourceURI, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Object[] getResourceMetadata(String resourceURI,
				String propertyURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Object[] pairs = (Object[]) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceMetadata", new Object[] { resourceURI,
						propertyURI });
				// Converts the owner's reply pairs back into objects bound to this manager.
				return TypeValuePairUtil.deserializeTypeValuePairs(
						pairs, objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Object getResourceMetadata(String resourceURI,
				String propertyURI, int index) {
			// Fetches the full list; an index at or past its end returns null.
			Object[] pairs = getResourceMetadata(resourceURI, propertyURI);
			if (pairs != null && pairs.length > index) {
				return pairs[index];
			}
			return null;
		}

		public String[] getResourceMetadataProperties(String resourceURI) {
			// The owner key is computed outside the try block, so an exception from
			// getResourceOwnerKey propagates without passing through the handler.
			String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
			try {
				// Call remote server

				Object[] resp = (Object[]) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceMetadataProperties",
						new Object[] { resourceURI });
				// Reply entries become a String[] of equal length.
				return CollectionUtils.copyOf(resp, resp.length,
						String[].class);

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public long getResourceLastModifiedDate(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Double time = (Double) requestHandler.sendRpcRequest(
						ownerId,
						"prpl.getResourceLastModifiedDate", new Object[] { resourceURI });
				// Dates travel as doubles, so a reply of 1.5E12 becomes 1500000000000L. A null
				// reply becomes 0.
				return (time != null) ? time.longValue() : 0L;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public String getResourceName(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceName", new Object[] { resourceURI });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public Identity getResourceOwner(String resourceURI) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				String identityUri = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceOwner", new Object[] { resourceURI });
				// Wraps whatever identity URI the owner's server names.
				return new IdentityImpl(identityUri, objectManager);

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public String[] getResourceTags(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Object[] resp = (Object[]) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceTags", new Object[] { resourceURI });
				return CollectionUtils.copyOf(resp, resp.length,
						String[].class);

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public String[] getResourceTypes(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Object[] resp = (Object[]) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceTypes", new Object[] { resourceURI });
				return CollectionUtils.copyOf(resp, resp.length,
						String[].class);

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean isBlobResource(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.isBlobResource", new Object[] { resourceURI });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean isOwn(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.isOwn", new Object[] { resourceURI });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean removeResourceMetadata(String resourceURI,
				String propertyURI, Object... values) {

			// Same filtering as addResourceMetadata before the remove request.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}

			}

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.removeResourceMetadata", new Object[] { resourceURI,
						propertyURI, typeValuePairs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean removeResourceTags(String resourceURI, String... values) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.removeResourceTags", new Object[] { resourceURI, values });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean removeResourceType(String resourceURI, String typeURI) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.removeResourceType", new Object[] { resourceURI, typeURI });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceMetadata(String resourceURI,
				String propertyURI, Object... values) {

			// Same filtering before the set request.
			ArrayList<String[]> typeValuePairs = new ArrayList<String[]>();
			for (Object value : values) {
				String[] typeValuePair = TypeValuePairUtil
						.toTypeValuePair(value);
				if (typeValuePair != null) {
					typeValuePairs.add(typeValuePair);
				}

			}

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceMetadata", new Object[] { resourceURI,
						propertyURI, typeValuePairs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceLastModifiedDate(String resourceURI, long date) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceLastModifiedDate",
						new Object[] { resourceURI, (double) date });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceName(String resourceURI, String name) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceName", new Object[] { resourceURI, name });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean shareResourceWithGroups(String resourceURI,
				String... groupURIs) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.shareResourceWithGroups", new Object[] { resourceURI,
						groupURIs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean shareResourceWithIdentities(String resourceURI,
				String... identityURIs) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.shareResourceWithIdentities", new Object[] { resourceURI,
						identityURIs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean unshareResourceWithGroups(String resourceURI,
				String... groupURIs) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.unshareResourceWithGroups", new Object[] { resourceURI,
						groupURIs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean unshareResourceWithIdentities(String resourceURI,
				String... identityURIs) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.unshareResourceWithIdentities",
						new Object[] { resourceURI, identityURIs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public long getResourceCreatedDate(String resourceURI) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				Double time = (Double) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceCreatedDate", new Object[] { resourceURI });
				return (time != null) ? time.longValue() : 0L;

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceCreatedDate(String resourceURI, long date) {

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceCreatedDate", new Object[] { resourceURI,
						(double) date });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean addResourceMetadata(String resourceURI,
				Pair<String, Object>... pairs) {

			// Both the property and the value of each Pair are encoded, and a pair is dropped when
			// either side converts to null. The request reuses prpl.addResourceMetadata with two
			// arguments instead of three, each element being {propertyPair, valuePair}.
			ArrayList<Object[]> metaPairs = new ArrayList<Object[]>();

			for (Pair<String, Object> pair : pairs) {
				String[] propertyPair = TypeValuePairUtil.toTypeValuePair(pair
						.getFirst());
				String[] valuePair = TypeValuePairUtil.toTypeValuePair(pair
						.getSecond());

				if (propertyPair != null && valuePair != null) {
					metaPairs.add(new Object[] { propertyPair, valuePair });
				}
			}

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.addResourceMetadata", new Object[] { resourceURI,
						metaPairs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean removeResourceMetadata(String resourceURI,
				Pair<String, Object>... pairs) {

			// Same pair encoding and dropping rule as the Pair form of addResourceMetadata.
			ArrayList<Object[]> metaPairs = new ArrayList<Object[]>();
			for (Pair<String, Object> pair : pairs) {
				String[] propertyPair = TypeValuePairUtil.toTypeValuePair(pair
						.getFirst());
				String[] valuePair = TypeValuePairUtil.toTypeValuePair(pair
						.getSecond());

				if (propertyPair != null && valuePair != null) {
					metaPairs.add(new Object[] { propertyPair, valuePair });
				}
			}

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.removeResourceMetadata", new Object[] { resourceURI,
						metaPairs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceMetadata(String resourceURI,
				Pair<String, Object>... pairs) {

			// Same pair encoding and dropping rule as the Pair form of addResourceMetadata.
			ArrayList<Object[]> metaPairs = new ArrayList<Object[]>();
			for (Pair<String, Object> pair : pairs) {
				String[] propertyPair = TypeValuePairUtil.toTypeValuePair(pair
						.getFirst());
				String[] valuePair = TypeValuePairUtil.toTypeValuePair(pair
						.getSecond());

				if (propertyPair != null && valuePair != null) {
					metaPairs.add(new Object[] { propertyPair, valuePair });
				}
			}

			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceMetadata", new Object[] { resourceURI,
						metaPairs });

			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public BlobResource createBlobResourceByURI(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				// The owner is asked to create a blob resource under the given URI, and the result
				// wraps the URI the server returns.
				String resourceUri = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.createBlobResourceByURI",
						new Object[] { resourceURI });
				return new BlobResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public BlobResource createBlobResourceByURI(String resourceURI,
				String deviceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				String resourceUri = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.createBlobResourceByURI",
						new Object[] { resourceURI, deviceURI });
				return new BlobResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public BlobResource createBlobResourceByURI(String resourceURI,
				String deviceURI, String sourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				// Device and source URI are passed as given, after the requested resource URI.
				String resourceUri = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.createBlobResourceByURI",
						new Object[] { resourceURI, deviceURI, sourceURI });
				return new BlobResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public Resource createResourceByURI(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				// The owner is asked to create a resource under the given URI, and the server's
				// reply is wrapped.
				String resourceUri = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.createResourceByURI", new Object[] { resourceURI });
				return new ResourceImpl(resourceUri, this.objectManager);
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean abortTransaction(String resourceURI) {
			// Transaction calls are forwarded unchanged to the transaction manager built in this
			// manager's constructor.
			return transactionManager.abortTransaction(resourceURI);
		}

		public boolean commitTransaction(String resourceURI) {
			return transactionManager.commitTransaction(resourceURI);
		}

		public boolean isTransactionInProcee(String resourceURI) {
			return transactionManager.isTransactionInProcee(resourceURI);
		}

		public boolean startTransaction(String resourceURI) {
			return transactionManager.startTransaction(resourceURI);
		}

		public boolean makeResourcePublic(String resourceURI) {
			try {
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				// Sent with the owner key, and the Boolean reply is returned.
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.makeResourcePublic", new Object[] { resourceURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean makeResourcePrivate(String resourceURI) {
			try {
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);
				return (Boolean) requestHandler.sendRpcRequest(ownerId,
						"prpl.makeResourcePrivate", new Object[] { resourceURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}
	}

	/**
	 * Blob manager that moves blob bytes to and from serverURL through the handler's blob read and
	 * write requests. Its URL-less overloads pass a null ticket. Blob metadata is read and written
	 * through owner-keyed RPC calls. AppClientBlobManagerImpl overrides the URL-less read and
	 * write methods to use servers named in a ticket instead.
	 */
	protected class PRPLBlobServerAppClientImpl implements BlobManager {

		URL serverURL;

		public PRPLBlobServerAppClientImpl(URL hostURL) {
			this.serverURL = hostURL;
		}

		public InputStream getResourceBlob(String resourceURI) {
			return getResourceBlob(serverURL, resourceURI,
					null);
		}

		public byte[] getResourceBlob(String resourceURI, int startPosition,
				int len) {
			return getResourceBlob(serverURL, resourceURI, startPosition,
					len, null);
		}

		public InputStream getResourceBlob(URL blobServerURL,
				String resourceURI, Ticket blobTicket) {
			// The request carries the read constant, and the handler's stream is returned unread.
			return requestHandler.sendBlobReadRequest(blobServerURL,
					PRPLConstants.PRPL_X_REQUEST_BLOB_READ, resourceURI, blobTicket);
		}

		public byte[] getResourceBlob(URL blobServerURL, String resourceURI,
				int startPosition, int len, Ticket blobTicket) {
			// The range is encoded into the resource field as uri,start,len, for example
			// "r1,100,50" for 50 bytes from offset 100.
			InputStream inputstream = requestHandler.sendBlobReadRequest(
					blobServerURL, PRPLConstants.PRPL_X_REQUEST_BLOB_READ, resourceURI
							+ "," + startPosition + "," + len, blobTicket);

			try {
				// A null stream from the handler yields null rather than an array.
				if (inputstream == null)
					return null;
				byte[] b = new byte[1024];

				// The buffer holds exactly len bytes. Reading stops at end of stream or once the
				// buffer is full, and unfilled bytes stay zero. With len 50 and a 30-byte stream,
				// the result is 50 bytes whose last 20 are zero.
				ByteBuffer bf = ByteBuffer.allocate(len);
				int read;
				while ((read = inputstream.read(b)) > 0
						&& bf.hasRemaining())
					bf.put(b, 0, read);

				// The backing array is returned whole, however many bytes arrived.
				return bf.array();
			} catch (IOException e) {
				log.error("", e);
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public String getResourceBlobContentHash(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				return (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceBlobContentHash",
						new Object[] { resourceURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public long getResourceBlobLastModifiedDate(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				Double time = (Double) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceBlobLastModifieedDate",
						new Object[] { resourceURI });
				// Converted from double like the other dates, and a null reply gives 0.
				return (time != null) ? time.longValue() : 0L;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public String getResourceBlobMimeType(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				return (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceBlobMimeType", new Object[] { resourceURI });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public long getResourceBlobSize(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				Double size = (Double) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceBlobSize", new Object[] { resourceURI });
				// A size of 2048.0 becomes 2048L, and a null reply gives 0.
				return (size != null) ? size.longValue() : 0L;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean removeResourceBlob(String resourceURI) {
			return false;
		}

		public boolean setResourceBlob(String resourceURI,
				InputStream inputStream) {
			return setResourceBlob(serverURL, resourceURI, inputStream, null);
		}

		public boolean setResourceBlob(String resourceURI, int startPosition,
				byte[] b) {
			return setResourceBlob(serverURL, resourceURI, startPosition, b,
					null);
		}

		public boolean setResourceBlob(URL blobServerURL, String resourceURI,
				InputStream inputStream, Ticket blobTicket) {
			// The handler's result is not inspected. True is returned whenever
			// sendBlobWriteRequest returns, and exceptions it throws are not converted here.
			requestHandler.sendBlobWriteRequest(blobServerURL,
					PRPLConstants.PRPL_X_REQUEST_BLOB_WRITE, resourceURI, inputStream,
					blobTicket);
			return true;
		}

		public boolean setResourceBlob(URL blobServerURL, String resourceURI,
				int startPosition, byte[] b, Ticket blobTicket) {
			// The array is wrapped in a stream, and the key carries uri,start,length, so a
			// 4096-byte array at offset 0 gives "r1,0,4096".
			ByteArrayInputStream bin = new ByteArrayInputStream(b);
			requestHandler.sendBlobWriteRequest(blobServerURL,
					PRPLConstants.PRPL_X_REQUEST_BLOB_WRITE, resourceURI + ","
							+ startPosition + "," + b.length, bin, blobTicket);
			return true;
		}

		public boolean setResourceBlobContentHash(String resourceURI,
				String contentHash) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceBlobContentHash",
						new Object[] { resourceURI, contentHash });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean setResourceBlobLastModifiedDate(String resourceURI,
				long date) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				// The date is sent as a double.
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceBlobLastModifiedDate",
						new Object[] { resourceURI, (double) date });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean setResourceBlobMimeType(String resourceURI,
				String mimeType) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceBlobMimeType", new Object[] { resourceURI,
						mimeType });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public boolean setResourceBlobSize(String resourceURI, long size) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				// The size is sent as a double, like dates.
				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceBlobSize", new Object[] { resourceURI,
						(double) size });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}

		public long getResourceBlobCreatedDate(String resourceURI) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				Double time = (Double) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceBlobCreatedDate", new Object[] { resourceURI });
				// Null gives 0; otherwise the double is truncated to a long.
				return (time != null) ? time.longValue() : 0L;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public boolean setResourceBlobCreatedDate(String resourceURI, long date) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				return (Boolean) requestHandler.sendRpcRequest(
						ownerId, "prpl.setResourceBlobCreatedDate",
						new Object[] { resourceURI, (double) date });
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}

		}

		public Ticket getResourceBlobTicket(String resourceURI, String right) {
			try {
				// Call remote server
				String ownerId = URIUtils.getResourceOwnerKey(resourceURI);

				// The right string is passed through; the subclass uses "R" and "W". The owner
				// returns the ticket as a string, which BlobTicket parses.
				String resp = (String) requestHandler.sendRpcRequest(
						ownerId, "prpl.getResourceBlobTicket", new Object[] { resourceURI,
						right });
				Ticket ticket = new BlobTicket(resp, true);
				PublicKey key = PRPLSecurity.getPCBPublicKey();
				// Validity against PRPLSecurity's PCB public key is only logged, and the ticket is
				// returned either way. isValid runs on every call, because the message is built
				// before log.debug is invoked.
				log.debug("Blob Ticket received. Is Valid? "
						+ ticket.isValid(key));

				return ticket;
			} catch (Exception e) {
				throw ClientExceptionHandler.handleAndReturn(e);
			}
		}
	}

	/**
	 * Built locally from the handler's user id, with no remote call.
	 */
	protected Identity ownerIdentity;
	/**
	 * Filled by a remote call made in the constructor.
	 */
	protected Identity defaultOwnerIdentity;
	protected ResourceManager resourceManager;
	protected BlobManager blobManager;
	protected GroupManager groupManager;
	protected IdentityManager identityManager;
	protected QueryManager queryManager;
	protected DeviceManager deviceManager;
	/**
	 * Shared by every inner manager, each of which reads it through the outer instance.
	 */
	protected ClientRequestHandler requestHandler;
	protected URL serverURL;

	/**
	 * Order matters here. requestHandler must be assigned before the resource manager is built,
	 * since its constructor hands the handler to the transaction manager. It must also be set
	 * before the last step, which asks the identity manager for the default identity over the
	 * network, so construction throws when that first remote call fails.
	 */
	public AppClientPRPLObjectManagerImpl(ClientRequestHandler requestHandler,
			URL hostURL) {
		// The owner identity URI is derived from the handler's user id before any field is set.
		String identityURI = URIUtils.getIdentityURI(requestHandler.getUserId());
		this.requestHandler = requestHandler;
		this.serverURL = hostURL;
		this.resourceManager = new AppClientResourceManagerImpl(this);
		this.blobManager = new AppClientBlobManagerImpl(this, hostURL);
		this.groupManager = new AppClientGroupManagerImpl(this);
		this.identityManager = new AppClientIdentityManagerImpl(
				this);
		this.deviceManager = new AppClientDeviceManagerImpl(this);
		this.queryManager = new AppClientQueryManagerImpl(this, hostURL);
		// figure out what the owner identity should be
		this.ownerIdentity = new IdentityImpl(identityURI, this);
		this.defaultOwnerIdentity = identityManager.getOwnerDefaultIdentity();
	}

	public BlobManager getBlobManager() {
		return this.blobManager;
	}

	public DeviceManager getDeviceManager() {
		return this.deviceManager;
	}

	public GroupManager getGroupManager() {
		return this.groupManager;
	}

	public IdentityManager getIdentityManager() {
		return this.identityManager;
	}

	public ResourceManager getResourceManager() {
		return this.resourceManager;
	}

	public Identity getOwnerIdentity() {
		return this.ownerIdentity;
	}

	public Identity getOwnerDefaultIdentity() {
		return this.defaultOwnerIdentity;
	}

	public QueryManager getQueryManager() {
		return this.queryManager;
	}

	public List<?> executeBatch(BatchRequest batch) {
		try {
			// Each element of the batch list becomes one positional argument of prpl.multicall.
			Object[] resp = (Object[]) requestHandler.sendRpcRequest("prpl.multicall", batch.getBatch().toArray());
			// The reply array is returned as a fixed-size List view backed by it, so add or remove
			// on the result would throw.
			return Arrays.asList(resp);
		} catch (Exception e) {
			throw ClientExceptionHandler.handleAndReturn(e);
		}
	}

}
