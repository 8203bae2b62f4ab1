package edu.stanford.prpl.stubs;

import com.sun.net.httpserver.HttpExchange;

import edu.stanford.prpl.common.util.HashUtils;
import edu.stanford.prpl.common.util.StringUtils;
import edu.stanford.prpl.common.util.URIUtils;
import edu.stanford.prpl.common.util.XmlRpcUtils;
import edu.stanford.prpl.impl.directory.PRPLDirectoryEntryCache;
import edu.stanford.prpl.impl.security.BlobTicket;
import edu.stanford.prpl.impl.security.PRPLSecurityExtended;
import edu.stanford.prpl.impl.security.SessionTicket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.listeners.StatementListener;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.sparql.resultset.RDFOutput;
import org.apache.jena.vocabulary.RDF;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

/**
 * Stand-in for a PCB (personal cloud server), which this project does not contain: one per
 * account, on the loopback address. Its one URL takes the XML-RPC prpl.* calls, checked against
 * the session tickets it signs, and the PRPL_X_REQUEST_PROTOCOL requests; /login is the page where
 * a user authorizes a token. All data is an in-memory RDF model.
 */
public class PCBStub extends StubHttpServer {

	public static final String P = "http://prpl.stanford.edu/#";

	final String owner;
	final String ownerURI;
	final URL apiURL;
	final URL loginURL;
	final Map<String, String> passwords;
	final PrivateKey pcbKey;
	final PublicKey pcbPublicKey;
	final long sessionMillis;

	final Model model = ModelFactory.createDefaultModel();

	private final Map<String, SessionTicket> sessions = new HashMap<String, SessionTicket>();
	private final Set<String> destroyed = new HashSet<String>();
	/** token to the user who authorized it, "" while nobody has */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** the bytes of each blob resource */
	final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	public final DatalogService datalog = new DatalogService(this);
	/** the triples that came from each identity through the index exchange */
	private final Map<String, Model> imported = new HashMap<String, Model>();
	private volatile long lastModified = System.currentTimeMillis();
	private final Map<String, List<Statement>> transactions = new HashMap<String, List<Statement>>();

	/**
	 * @param passwords the password of every account this PCB lets sign in
	 */
	public PCBStub(String owner, String ownerName, int port, Map<String, String> passwords, PrivateKey pcbKey,
			PublicKey pcbPublicKey, long sessionMillis) throws IOException {
		super(port);
		this.owner = owner;
		this.ownerURI = URIUtils.getIdentityURI(owner);
		this.apiURL = new URL("http://127.0.0.1:" + port + "/prpl/");
		this.loginURL = new URL("http://127.0.0.1:" + port + "/login");
		this.passwords = passwords;
		this.pcbKey = pcbKey;
		this.pcbPublicKey = pcbPublicKey;
		this.sessionMillis = sessionMillis;
		model.register(new StatementListener() {
			@Override
			public void addedStatement(Statement s) {
				lastModified = System.currentTimeMillis();
			}

			@Override
			public void removedStatement(Statement s) {
				lastModified = System.currentTimeMillis();
			}
		});

		Resource me = identity(ownerURI);
		me.addProperty(prop("name"), ownerName);
		me.addProperty(prop("isOwnDefault"), model.createTypedLiteral(true));
		for (String group : new String[] { "PUBLIC", "FRIENDS" })
			model.createResource(URIUtils.getGroupURI(owner, group)).addProperty(RDF.type, type("Group"))
					.addProperty(prop("name"), group);
		model.createResource(URIUtils.getDeviceURI(owner, "pcb")).addProperty(RDF.type, type("Device"))
				.addProperty(prop("name"), "pcb").addProperty(prop("role"), "PCB")
				.addProperty(prop("serverURL"), apiURL.toString());
		model.createResource(blobDevice()).addProperty(RDF.type, type("Device"))
				.addProperty(prop("name"), "blobserver").addProperty(prop("role"), "BLOB")
				.addProperty(prop("serverURL"), apiURL.toString());
	}

	String blobDevice() {
		return URIUtils.getDeviceURI(owner, "blobserver");
	}

	/**
	 * Also serves, on port, the calls PRPLAppClientCacheableImpl makes to its local cache: XML-RPC
	 * with a key and its password, and the ping.
	 */
	public void startCache(int port) throws IOException {
		new StubHttpServer(port) {
			@Override
			protected boolean serve(HttpExchange exchange) throws Exception {
				return PCBStub.this.serve(exchange);
			}

			@Override
			protected Object call(String method, Object[] params, XmlRpcHttpRequestConfig config) throws Exception {
				String user = config.getBasicUserName();
				if (!passwords.containsKey(user) || !passwords.get(user).equals(config.getBasicPassword()))
					throw new SecurityException("Wrong key or password");
				synchronized (PCBStub.this) {
					if (!"prpl.getAllCachedBlobResourcesFrom".equals(method))
						return dispatch(method, params, user);
					List<Object> held = new ArrayList<Object>();
					for (Object uri : subjects(prop("owner"), res((String) params[0])))
						if (blobs.containsKey(uri))
							held.add(uri);
					return held.toArray();
				}
			}
		}.start();
	}

	public URL getApiURL() {
		return apiURL;
	}

	public URL getLoginURL() {
		return loginURL;
	}

	// ------------------------------------------------------------------------------------------
	// Sessions
	// ------------------------------------------------------------------------------------------

	SessionTicket issue(String sessionId, String user) {
		SessionTicket ticket = new SessionTicket();
		ticket.setSessionId(sessionId);
		ticket.setOwnerId(owner);
		ticket.setUserId(user);
		ticket.setExpTimeMills(System.currentTimeMillis() + sessionMillis);
		ticket.sign(pcbKey);
		sessions.put(sessionId, ticket);
		return ticket;
	}

	/**
	 * @return the user of the call's ticket
	 * @throws SecurityException when the ticket is missing, forged, expired or ended
	 */
	protected String checkTicket(XmlRpcHttpRequestConfig config) throws Exception {
		return checkTicket(config.getBasicPassword());
	}

	synchronized String checkTicket(String ticketText) throws Exception {
		if (StringUtils.isEmpty(ticketText))
			throw new SecurityException("No session ticket");
		SessionTicket ticket = new SessionTicket(ticketText, true);
		if (destroyed.contains(ticket.getSessionId()) || !(ticket.isValid(pcbPublicKey) || signedByItsUser(ticket)))
			throw new SecurityException("Invalid or expired session ticket");
		return ticket.getUserId();
	}

	/**
	 * A PCB-to-PCB client signs its ticket with the key of its own user.
	 */
	private static boolean signedByItsUser(SessionTicket ticket) {
		try {
			PublicKey key = PRPLSecurityExtended.getPublicKeyOf(ticket.getUserId());
			return key != null && ticket.isValid(key);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected synchronized Object call(String method, Object[] params, XmlRpcHttpRequestConfig config) throws Exception {
		switch (method) {
		case "prpl.getSessionTicket":
			if (params.length == 1) {
				String user = tokens.get((String) params[0]);
				if (StringUtils.isEmpty(user))
					throw new SecurityException("Authorization token not authorized");
				tokens.remove(params[0]);
				return issue("PRPL-ST-" + UUID.randomUUID(), user).toString();
			}
			String key = (String) params[0];
			if (!passwords.containsKey(key) || !passwords.get(key).equals(params[1]))
				throw new SecurityException("Wrong key or password");
			return issue("PRPL-ST-" + UUID.randomUUID(), key).toString();
		case "prpl.getAuthorizationToken":
			String token = "PRPL-AT-" + UUID.randomUUID();
			tokens.put(token, "");
			return token;
		case "prpl.renewSession":
			SessionTicket old = sessions.get((String) params[0]);
			if (old == null || destroyed.contains(params[0]))
				throw new SecurityException("No such session");
			return issue(old.getSessionId(), old.getUserId()).toString();
		case "prpl.destroySession":
			destroyed.add((String) params[0]);
			return sessions.remove(params[0]) != null;
		default:
			return dispatch(method, params, checkTicket(config));
		}
	}

	// ------------------------------------------------------------------------------------------
	// The prpl.* methods
	// ------------------------------------------------------------------------------------------

	protected Object dispatch(String method, Object[] params, String user) throws Exception {
		String uri = params.length > 0 && params[0] instanceof String ? (String) params[0] : null;
		switch (method) {
		case "prpl.getBuildInfo":
			return "PCB stand-in of " + owner + " (" + model.size() + " triples)";
		case "prpl.getOwnerDefaultIdentity":
			return ownerURI;
		case "prpl.multicall":
			Object[] calls = params.length == 1 && params[0] instanceof Object[] ? (Object[]) params[0] : params;
			Object[] results = new Object[calls.length];
			for (int i = 0; i < calls.length; i++) {
				Map<?, ?> call = (Map<?, ?>) calls[i];
				results[i] = dispatch((String) call.get("methodName"), (Object[]) call.get("params"), user);
			}
			return results;

		// resources
		case "prpl.createResource":
			return newResource(URIUtils.getResourceURI(owner, UUID.randomUUID().toString()), false);
		case "prpl.createResourceByURI":
			return newResource(uri, false);
		case "prpl.destroyResource":
			for (Object r : (Object[]) params[0])
				remove((String) r);
			return true;
		case "prpl.getResourceName":
		case "prpl.getGroupName":
		case "prpl.getIdentityName":
		case "prpl.getDeviceName":
			return firstString(uri, "name");
		case "prpl.setResourceName":
		case "prpl.setIdentityName":
			set(uri, prop("name"), model.createLiteral((String) params[1]));
			return true;
		case "prpl.getResourceOwner":
			Resource ownerOf = res(uri).getPropertyResourceValue(prop("owner"));
			return ownerOf == null ? null : ownerOf.getURI();
		case "prpl.isOwn":
			return res(uri).hasProperty(prop("owner"), res(URIUtils.getIdentityURI(user)));
		case "prpl.getResourceTypes":
			return strings(uri, RDF.type);
		case "prpl.addResourceType":
			res(uri).addProperty(RDF.type, res((String) params[1]));
			return true;
		case "prpl.removeResourceType":
			model.remove(res(uri), RDF.type, res((String) params[1]));
			return true;
		case "prpl.getResourceTags":
			return strings(uri, prop("tag"));
		case "prpl.addResourceTags":
			for (Object tag : (Object[]) params[1])
				res(uri).addProperty(prop("tag"), (String) tag);
			return true;
		case "prpl.removeResourceTags":
			for (Object tag : (Object[]) params[1])
				model.remove(res(uri), prop("tag"), model.createLiteral((String) tag));
			return true;
		case "prpl.getResourceCreatedDate":
			return millis(uri, "createdDate");
		case "prpl.setResourceCreatedDate":
			set(uri, prop("createdDate"), date(((Double) params[1]).longValue()));
			return true;
		case "prpl.getResourceLastModifiedDate":
			return millis(uri, "modifiedDate");
		case "prpl.setResourceLastModifiedDate":
			set(uri, prop("modifiedDate"), date(((Double) params[1]).longValue()));
			return true;
		case "prpl.getResourceMetadataProperties":
			Set<String> properties = new TreeSet<String>();
			for (Statement s : res(uri).listProperties().toList())
				properties.add(s.getPredicate().getURI());
			return properties.toArray();
		case "prpl.getResourceMetadata":
		case "prpl.getGroupMetadata":
		case "prpl.getIdentityMetadata":
			return values(uri, (String) params[1]);
		case "prpl.addResourceMetadata":
		case "prpl.addGroupMetadata":
		case "prpl.addIdentityMetadata":
			changeMetadata(uri, params, false, true);
			return true;
		case "prpl.setResourceMetadata":
		case "prpl.setGroupMetadata":
		case "prpl.setIdentityMetadata":
			changeMetadata(uri, params, true, true);
			return true;
		case "prpl.removeResourceMetadata":
		case "prpl.removeGroupMetadata":
		case "prpl.removeIdentityMetadata":
			changeMetadata(uri, params, false, false);
			return true;
		case "prpl.getAllResourcesFrom":
			return subjects(prop("owner"), res(uri));
		case "prpl.getAllResourcesByPropertyValue":
			return subjects(prop((String) params[0]), node((String) params[0], pair(params[1])));
		case "prpl.isBlobResource":
			return res(uri).hasProperty(RDF.type, type("BlobResource"));

		// sharing and access
		case "prpl.shareResourceWithGroups":
		case "prpl.shareResourceWithIdentities":
			for (Object sharer : (Object[]) params[1])
				res((String) sharer).addProperty(prop("shares"), res(uri));
			return true;
		case "prpl.unshareResourceWithGroups":
		case "prpl.unshareResourceWithIdentities":
			for (Object sharer : (Object[]) params[1])
				model.remove(res((String) sharer), prop("shares"), res(uri));
			return true;
		case "prpl.shareResourcesWith":
			for (Object r : (Object[]) params[1])
				res(uri).addProperty(prop("shares"), res((String) r));
			return true;
		case "prpl.unshareResourcesWith":
			for (Object r : (Object[]) params[1])
				model.remove(res(uri), prop("shares"), res((String) r));
			return true;
		case "prpl.makeResourcePublic":
			res(URIUtils.getGroupURI(owner, "PUBLIC")).addProperty(prop("shares"), res(uri));
			return true;
		case "prpl.makeResourcePrivate":
			model.removeAll(null, prop("shares"), res(uri));
			return true;
		case "prpl.getAllGroupsSharing":
			return sharers(uri, true);
		case "prpl.getAllIdentitiesSharing":
			return sharers(uri, false);
		case "prpl.getAllResourcesSharedWithGroup":
		case "prpl.getAllResourcesSharedWithIdentity":
			return objects(uri, prop("shares"));
		case "prpl.checkAccessIdentityURI":
			return canAccess(uri, (String) params[1]);
		case "prpl.checkAccessGroupURI":
			return isShared(uri, (String) params[1]) || isShared(uri, URIUtils.getGroupURI(owner, "PUBLIC"));

		// groups
		case "prpl.createGroup":
			String groupURI = URIUtils.getGroupURI(owner, (String) params[0]);
			res(groupURI).addProperty(RDF.type, type("Group")).removeAll(prop("name")).addProperty(prop("name"), (String) params[0]);
			return groupURI;
		case "prpl.getGroupByName":
			return exists(URIUtils.getGroupURI(owner, (String) params[0]), "Group");
		case "prpl.getGroupByURI":
			return exists(uri, "Group");
		case "prpl.getAllGroups":
			return subjects(RDF.type, type("Group"));
		case "prpl.removeGroup":
		case "prpl.removeIdentity":
			for (Object g : (Object[]) params[0])
				remove((String) g);
			return true;
		case "prpl.addIdentityToGroup":
			for (Object id : (Object[]) params[1]) {
				identity((String) id).addProperty(prop("isMemberOf"), res(uri));
				res(uri).addProperty(prop("hasMember"), res((String) id));
			}
			return true;
		case "prpl.removeIdentityFromGroup":
			for (Object id : (Object[]) params[1]) {
				model.remove(res((String) id), prop("isMemberOf"), res(uri));
				model.remove(res(uri), prop("hasMember"), res((String) id));
			}
			return true;
		case "prpl.getAllGroupMembers":
			return objects(uri, prop("hasMember"));
		case "prpl.isIdentityGroupMember":
			return res(uri).hasProperty(prop("hasMember"), res((String) params[1]));
		case "prpl.isSharedGroup":
			return isShared(uri, uri);

		// identities
		case "prpl.getAllIdentities":
			return subjects(RDF.type, type("Identity"));
		case "prpl.getIdentityByURI":
			if (Boolean.TRUE.equals(params[1]))
				identity(uri);
			return exists(uri, "Identity");
		case "prpl.getIdentityKey":
			return URIUtils.getIdentityKey(uri);
		case "prpl.getAllGroupsForIdentity":
			return objects(uri, prop("isMemberOf"));

		// devices
		case "prpl.getAllDevices":
			return subjects(RDF.type, type("Device"));
		case "prpl.getAllBlobServerDevices":
			return subjects(prop("role"), model.createLiteral("BLOB"));
		case "prpl.getDeviceRoles":
			return new TreeSet<Object>(Arrays.asList(strings(uri, prop("role")))).toArray();
		case "prpl.getDeviceServerURL":
			return new URL(firstString(uri, "serverURL"));

		// SPARQL
		case "prpl.runQuery":
			if (params.length == 2 && params[1] instanceof String)
				return queryAsRDF(uri, (String) params[1], user);
			return select(uri, params.length == 2 ? (Map<?, ?>) params[1] : null, user);
		case "prpl.runQueryOn":
			return queryOn(uri, (String) params[1], user);

		case "prpl.closureCommandCoordinatorPost":
			// params: the id, the command (a Datalog program) and the poster's host
			StringBuilder answer = new StringBuilder();
			for (Map<String, String[]> solution : datalog.evaluate(new DatalogEvaluator((String) params[1]), user))
				answer.append(params[0]).append(' ').append(DatalogService.key(solution)).append('\n');
			return answer.toString();

		// the semantic-web index
		case "prpl.pushTo":
			remote(uri, owner, "prpl.receiveIndex", ownerURI, ntriples(visibleTo(URIUtils.getIdentityKey(uri))));
			return true;
		case "prpl.pullFrom":
			importIndex(uri, (String) remote(uri, owner, "prpl.runQuery", "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }", "N-TRIPLE"));
			return true;
		case "prpl.syncWith":
			dispatch("prpl.pushTo", params, user);
			return dispatch("prpl.pullFrom", params, user);
		case "prpl.receiveIndex":
			if (!uri.equals(URIUtils.getIdentityURI(user)))
				throw new SecurityException(user + " may not send the index of " + uri);
			importIndex(uri, (String) params[1]);
			return true;
		case "prpl.clear":
			Model from = imported.remove(uri);
			if (from != null)
				model.remove(from);
			return true;
		case "prpl.getLastModifiedDate":
			return lastModified;

		// blobs
		case "prpl.createBlobResource":
			return newBlob(URIUtils.getResourceURI(owner, UUID.randomUUID().toString()), params, 0);
		case "prpl.createBlobResourceByURI":
			return newBlob(uri, params, 1);
		case "prpl.getResourceBlobTicket":
			return blobTicket(uri, (String) params[1], user).toString();
		case "prpl.getResourceBlobSize":
			Statement size = res(uri).getProperty(prop("blobSize"));
			return size == null ? null : (double) size.getLong();
		case "prpl.setResourceBlobSize":
			set(uri, prop("blobSize"), model.createTypedLiteral(((Double) params[1]).longValue()));
			return true;
		case "prpl.getResourceBlobMimeType":
			return firstString(uri, "mimeType");
		case "prpl.setResourceBlobMimeType":
			set(uri, prop("mimeType"), model.createLiteral((String) params[1]));
			return true;
		case "prpl.getResourceBlobContentHash":
			return firstString(uri, "contentHash");
		case "prpl.setResourceBlobContentHash":
			set(uri, prop("contentHash"), model.createLiteral((String) params[1]));
			return true;
		case "prpl.getResourceBlobCreatedDate":
			return millis(uri, "blobCreatedDate");
		case "prpl.setResourceBlobCreatedDate":
			set(uri, prop("blobCreatedDate"), date(((Double) params[1]).longValue()));
			return true;
		case "prpl.getResourceBlobLastModifieedDate":
			return millis(uri, "blobModifiedDate");
		case "prpl.setResourceBlobLastModifiedDate":
			set(uri, prop("blobModifiedDate"), date(((Double) params[1]).longValue()));
			return true;
		case "prpl.getAllBlobResourcesByContentHash":
			return subjects(prop("contentHash"), model.createLiteral((String) params[0]));

		// transactions
		case "prpl.startTransaction":
			transactions.put(uri, res(uri).listProperties().toList());
			return true;
		case "prpl.commitTransaction":
			return transactions.remove(uri) != null;
		case "prpl.abortTransaction":
			List<Statement> before = transactions.remove(uri);
			if (before == null)
				return false;
			res(uri).removeProperties();
			model.add(before);
			return true;
		case "prpl.isTransactionInProcee":
			return transactions.containsKey(uri);
		default:
			throw new IllegalArgumentException("No such method: " + method);
		}
	}

	// ------------------------------------------------------------------------------------------
	// SPARQL, with Jena ARQ
	// ------------------------------------------------------------------------------------------

	/** on one line, so that the engine's line numbers are those of the query */
	static final String PREFIXES = "PREFIX prpl: <" + P + "> PREFIX rdf: <" + RDF.getURI() + "> PREFIX xsd: <"
			+ XSDDatatype.XSD + "#> ";

	/**
	 * The owner sees the whole model; anybody else the statements about the resources he may
	 * access.
	 */
	Model visibleTo(String user) {
		if (owner.equals(user))
			return model;
		Model visible = ModelFactory.createDefaultModel();
		String userURI = URIUtils.getIdentityURI(user);
		for (Resource r : model.listSubjects().toList())
			if (r.isURIResource() && URIUtils.isResourceURI(r.getURI()) && canAccess(r.getURI(), userURI))
				visible.add(r.listProperties());
		return visible;
	}

	/**
	 * @return a map of variable to type/value pair for each solution
	 */
	private Object[] select(String text, Map<?, ?> binding, String user) {
		QuerySolutionMap initial = new QuerySolutionMap();
		if (binding != null)
			for (Map.Entry<?, ?> e : binding.entrySet())
				initial.add((String) e.getKey(), node(null, pair(e.getValue())));
		List<Object> rows = new ArrayList<Object>();
		try (QueryExecution qe = QueryExecution.model(visibleTo(user)).query(QueryFactory.create(PREFIXES + text))
				.substitution(initial).build()) {
			ResultSet rs = qe.execSelect();
			while (rs.hasNext()) {
				QuerySolution solution = rs.next();
				Map<String, Object> row = new HashMap<String, Object>();
				for (String var : rs.getResultVars())
					if (solution.contains(var))
						row.put(var, pair(solution.get(var)));
				rows.add(row);
			}
		}
		return rows.toArray();
	}

	/**
	 * @param format a Jena language name: RDF/XML, N-TRIPLE, TURTLE, N3
	 */
	private String queryAsRDF(String text, String format, String user) {
		Query query = QueryFactory.create(PREFIXES + text);
		Model result;
		try (QueryExecution qe = QueryExecution.model(visibleTo(user)).query(query).build()) {
			if (query.isConstructType())
				result = qe.execConstruct();
			else if (query.isDescribeType())
				result = qe.execDescribe();
			else if (query.isAskType())
				result = RDFOutput.encodeAsModel(qe.execAsk());
			else
				result = RDFOutput.encodeAsModel(qe.execSelect());
		}
		StringWriter out = new StringWriter();
		result.write(out, format);
		return out.toString();
	}

	/**
	 * Runs the query at the PCB of identityURI for the caller, with a ticket this PCB signs.
	 */
	private Object queryOn(String text, String identityURI, String user) throws Exception {
		if (ownerURI.equals(identityURI))
			return select(text, null, user);
		return remote(identityURI, user, "prpl.runQuery", text);
	}

	static String ntriples(Model m) {
		StringWriter out = new StringWriter();
		m.write(out, "N-TRIPLE");
		return out.toString();
	}

	/**
	 * Adds what identityURI's PCB sent, but for the statements about the owner's own resources,
	 * and records what it added, so that prpl.clear removes that alone.
	 */
	private void importIndex(String identityURI, String ntriples) {
		Model received = ModelFactory.createDefaultModel().read(new StringReader(ntriples), null, "N-TRIPLE");
		Model from = imported.get(identityURI);
		if (from == null)
			imported.put(identityURI, from = ModelFactory.createDefaultModel());
		for (Statement s : received.listStatements().toList())
			if (!received.contains(s.getSubject(), prop("owner"), res(ownerURI)) && !model.contains(s)) {
				from.add(s);
				model.add(s);
			}
	}

	/**
	 * @return the API URL of the PCB of identityURI, as the directory has it
	 * @throws IllegalArgumentException when the directory has none
	 */
	static URL pcbURL(String identityURI) {
		URL url = PRPLDirectoryEntryCache.getInstance().getPcbURL(identityURI);
		if (url == null)
			throw new IllegalArgumentException("No PCB for " + identityURI);
		return url;
	}

	/**
	 * Calls the PCB of identityURI for user, with a ticket this PCB signs.
	 */
	private Object remote(String identityURI, String user, String method, Object... params) throws Exception {
		SessionTicket ticket = issue("PRPL-ST-" + UUID.randomUUID(), user);
		return XmlRpcUtils.getXmlRpcClient(pcbURL(identityURI), user, ticket.toString()).execute(method, params);
	}

	// ------------------------------------------------------------------------------------------
	// The model
	// ------------------------------------------------------------------------------------------

	Resource res(String uri) {
		return model.createResource(uri);
	}

	static Property prop(String name) {
		return org.apache.jena.rdf.model.ResourceFactory.createProperty(name.contains(":") ? name : P + name);
	}

	static Resource type(String name) {
		return org.apache.jena.rdf.model.ResourceFactory.createResource(P + name);
	}

	private Resource identity(String uri) {
		return res(uri).addProperty(RDF.type, type("Identity"))
				.removeAll(prop("key")).addProperty(prop("key"), URIUtils.getIdentityKey(uri));
	}

	String newResource(String uri, boolean blob) {
		Resource r = res(uri);
		if (!r.hasProperty(RDF.type, type("Resource"))) {
			Literal now = date(System.currentTimeMillis());
			r.addProperty(RDF.type, type("Resource")).addProperty(prop("owner"), res(ownerURI))
					.addProperty(prop("createdDate"), now).addProperty(prop("modifiedDate"), now);
		}
		if (blob)
			r.addProperty(RDF.type, type("BlobResource"));
		return uri;
	}

	/**
	 * params from index first: the device (empty for the blob server), then a source whose bytes
	 * are copied: a blob resource of this PCB or a URL.
	 */
	private String newBlob(String uri, Object[] params, int first) throws IOException {
		newResource(uri, true);
		String device = params.length > first && !StringUtils.isEmpty((String) params[first]) ? (String) params[first] : blobDevice();
		set(uri, prop("device"), res(device));
		if (params.length > first + 1) {
			String source = (String) params[first + 1];
			byte[] bytes = URIUtils.isResourceURI(source) ? blobs.get(source) : new URL(source).openStream().readAllBytes();
			if (bytes == null)
				throw new IllegalArgumentException("No blob at " + source);
			storeBlob(uri, bytes);
		}
		return uri;
	}

	BlobTicket blobTicket(String uri, String right, String user) {
		if (!res(uri).hasProperty(RDF.type, type("BlobResource")))
			throw new IllegalArgumentException("Not a blob resource: " + uri);
		if (!canAccess(uri, URIUtils.getIdentityURI(user)) || ("W".equals(right) && !res(uri).hasProperty(prop("owner"), res(URIUtils.getIdentityURI(user)))))
			throw new SecurityException(user + " may not have " + right + " on " + uri);
		BlobTicket ticket = new BlobTicket();
		ticket.setResourceURI(uri);
		ticket.setIdentityURI(URIUtils.getIdentityURI(user));
		ticket.setRight(right);
		ticket.setExpTimeMills(System.currentTimeMillis() + sessionMillis);
		Resource device = res(uri).getPropertyResourceValue(prop("device"));
		ticket.addBlobServerURLs(firstString(device == null ? blobDevice() : device.getURI(), "serverURL"));
		ticket.sign(pcbKey);
		return ticket;
	}

	/**
	 * Keeps the bytes and what is computed from them: size, SHA-1 content hash, MIME type, dates.
	 */
	void storeBlob(String uri, byte[] bytes) throws IOException {
		blobs.put(uri, bytes);
		set(uri, prop("blobSize"), model.createTypedLiteral((long) bytes.length));
		set(uri, prop("contentHash"), model.createLiteral(HashUtils.streamToSHA1(new ByteArrayInputStream(bytes))));
		String mime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		set(uri, prop("mimeType"), model.createLiteral(mime == null ? "application/octet-stream" : mime));
		Literal now = date(System.currentTimeMillis());
		if (!res(uri).hasProperty(prop("blobCreatedDate")))
			res(uri).addProperty(prop("blobCreatedDate"), now);
		set(uri, prop("blobModifiedDate"), now);
	}

	private void remove(String uri) {
		blobs.remove(uri);
		model.removeAll(res(uri), null, null);
		model.removeAll(null, null, res(uri));
	}

	private String exists(String uri, String typeName) {
		return res(uri).hasProperty(RDF.type, type(typeName)) ? uri : null;
	}

	private void set(String uri, Property p, RDFNode value) {
		res(uri).removeAll(p).addProperty(p, value);
	}

	private String firstString(String uri, String name) {
		Statement s = res(uri).getProperty(prop(name));
		return s == null ? null : s.getObject().toString();
	}

	private Double millis(String uri, String name) {
		Statement s = res(uri).getProperty(prop(name));
		return s == null ? null : (double) toMillis(s.getLiteral());
	}

	private Object[] strings(String uri, Property p) {
		List<Object> values = new ArrayList<Object>();
		for (Statement s : res(uri).listProperties(p).toList())
			values.add(s.getObject().isLiteral() ? s.getString() : s.getResource().getURI());
		return values.toArray();
	}

	private Object[] subjects(Property p, RDFNode o) {
		Set<Object> uris = new TreeSet<Object>();
		for (Resource r : model.listSubjectsWithProperty(p, o).toList())
			uris.add(r.getURI());
		return uris.toArray();
	}

	private Object[] objects(String uri, Property p) {
		Set<Object> uris = new TreeSet<Object>();
		for (Statement s : res(uri).listProperties(p).toList())
			uris.add(s.getResource().getURI());
		return uris.toArray();
	}

	private Object[] sharers(String uri, boolean groups) {
		Set<Object> uris = new TreeSet<Object>();
		for (Resource r : model.listSubjectsWithProperty(prop("shares"), res(uri)).toList())
			if (URIUtils.isGroupURI(r.getURI()) == groups)
				uris.add(r.getURI());
		return uris.toArray();
	}

	boolean isShared(String resourceURI, String sharerURI) {
		return res(sharerURI).hasProperty(prop("shares"), res(resourceURI));
	}

	/**
	 * The owner sees everything; others what is shared with them, with a group they belong to, or
	 * with the public group.
	 */
	boolean canAccess(String resourceURI, String identityURI) {
		if (ownerURI.equals(identityURI) || res(resourceURI).hasProperty(prop("owner"), res(identityURI))
				|| isShared(resourceURI, identityURI) || isShared(resourceURI, URIUtils.getGroupURI(owner, "PUBLIC")))
			return true;
		for (Statement s : res(identityURI).listProperties(prop("isMemberOf")).toList())
			if (isShared(resourceURI, s.getResource().getURI()))
				return true;
		return false;
	}

	/**
	 * params: the object URI, then either a property and a list of type/value pairs, or a list of
	 * pairs of property and value, each a type/value pair.
	 */
	private void changeMetadata(String uri, Object[] params, boolean replace, boolean add) {
		List<Object[]> changes = new ArrayList<Object[]>();
		if (params.length == 2) {
			for (Object o : (Object[]) params[1]) {
				Object[] pair = (Object[]) o;
				changes.add(new Object[] { pair((Object) pair[0])[1], pair[1] });
			}
		} else {
			for (Object value : (Object[]) params[2])
				changes.add(new Object[] { params[1], value });
		}
		Set<String> cleared = new HashSet<String>();
		for (Object[] change : changes) {
			String property = (String) change[0];
			if (replace && cleared.add(property))
				res(uri).removeAll(prop(property));
			RDFNode value = node(property, pair(change[1]));
			if (add)
				res(uri).addProperty(prop(property), value);
			else
				model.remove(res(uri), prop(property), value);
		}
	}

	static String[] pair(Object o) {
		Object[] pair = (Object[]) o;
		return new String[] { (String) pair[0], (String) pair[1] };
	}

	Object[] values(String uri, String property) {
		List<Object> pairs = new ArrayList<Object>();
		for (Statement s : res(uri).listProperties(prop(property)).toList())
			pairs.add(pair(s.getObject()));
		return pairs.toArray();
	}

	static Literal date(long millis) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(millis);
		return org.apache.jena.rdf.model.ResourceFactory.createTypedLiteral(new XSDDateTime(cal));
	}

	static long toMillis(Literal literal) {
		return ((XSDDateTime) literal.getValue()).asCalendar().getTimeInMillis();
	}

	/**
	 * A type/value pair as the model keeps it: PRPL objects and types as URIs, the rest as typed
	 * literals.
	 */
	RDFNode node(String property, String[] pair) {
		String type = pair[0], value = pair[1];
		switch (type) {
		case "int": return model.createTypedLiteral(Integer.valueOf(value));
		case "long": return model.createTypedLiteral(Long.valueOf(value));
		case "float": return model.createTypedLiteral(Float.valueOf(value));
		case "double": return model.createTypedLiteral(Double.valueOf(value));
		case "boolean": return model.createTypedLiteral(Boolean.valueOf(value));
		case "short": return model.createTypedLiteral(Short.valueOf(value));
		case "calendar": return date(Long.parseLong(value));
		case "prpl-resource": case "prpl-blobresource": case "prpl-group": case "prpl-identity": case "prpl-device":
			return res(value);
		default:
			return RDF.type.getURI().equals(property) ? res(value) : model.createLiteral(value);
		}
	}

	/**
	 * The type/value pair of a node, as TypeValuePairUtil reads it.
	 */
	String[] pair(RDFNode node) {
		if (node.isURIResource()) {
			String uri = node.asResource().getURI();
			if (URIUtils.isResourceURI(uri))
				return new String[] { res(uri).hasProperty(RDF.type, type("BlobResource")) ? "prpl-blobresource" : "prpl-resource", uri };
			if (URIUtils.isIdentityURI(uri))
				return new String[] { "prpl-identity", uri };
			if (URIUtils.isGroupURI(uri))
				return new String[] { "prpl-group", uri };
			if (URIUtils.isDeviceURI(uri))
				return new String[] { "prpl-device", uri };
			return new String[] { "string", uri };
		}
		if (node.isAnon())
			return new String[] { "string", node.toString() };
		Literal l = node.asLiteral();
		String dt = l.getDatatypeURI() == null ? "" : l.getDatatypeURI();
		if (dt.equals(XSDDatatype.XSDint.getURI()) || dt.equals(XSDDatatype.XSDinteger.getURI()))
			return new String[] { "int", l.getLexicalForm() };
		if (dt.equals(XSDDatatype.XSDlong.getURI()))
			return new String[] { "long", l.getLexicalForm() };
		if (dt.equals(XSDDatatype.XSDdouble.getURI()) || dt.equals(XSDDatatype.XSDdecimal.getURI()))
			return new String[] { "double", Double.toString(l.getDouble()) };
		if (dt.equals(XSDDatatype.XSDfloat.getURI()))
			return new String[] { "float", Float.toString(l.getFloat()) };
		if (dt.equals(XSDDatatype.XSDboolean.getURI()))
			return new String[] { "boolean", l.getLexicalForm() };
		if (dt.equals(XSDDatatype.XSDshort.getURI()))
			return new String[] { "short", l.getLexicalForm() };
		if (dt.equals(XSDDatatype.XSDdateTime.getURI()))
			return new String[] { "calendar", Long.toString(toMillis(l)) };
		return new String[] { "string", l.getLexicalForm() };
	}

	// ------------------------------------------------------------------------------------------
	// Requests that are no XML-RPC
	// ------------------------------------------------------------------------------------------

	@Override
	protected boolean serve(HttpExchange exchange) throws Exception {
		if (exchange.getRequestURI().getPath().startsWith("/blob")) {
			serveDownload(exchange);
			return true;
		}
		if (exchange.getRequestURI().getPath().startsWith("/login")) {
			serveLogin(exchange);
			return true;
		}
		String protocol = exchange.getRequestHeaders().getFirst("PRPL_X_REQUEST_PROTOCOL");
		if (protocol == null)
			return false;
		serveProtocol(protocol, exchange);
		return true;
	}

	protected void serveProtocol(String protocol, HttpExchange exchange) throws Exception {
		if ("PRPL_X_REQUEST_PING".equals(protocol)) {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("PRPL_X_RESPONSE_HEADER", "CODE:1:MESSAGE:");
			reply(exchange, 200, "text/plain", "PONG\n".getBytes());
		} else if ("PRPL_X_PROTOCOL_BLOB_WRITE".equals(protocol) || "PRPL_X_PROTOCOL_BLOB_READ".equals(protocol)) {
			serveBlob("PRPL_X_PROTOCOL_BLOB_WRITE".equals(protocol), exchange);
		} else if (DatalogService.PROTOCOLS.contains(protocol)) {
			datalog.serve(protocol, exchange);
		} else {
			exchange.getResponseHeaders().set("PRPL_X_RESPONSE_HEADER", "CODE:0:MESSAGE:Unknown request " + protocol);
			reply(exchange, 400, "text/plain", ("Unknown request " + protocol + "\n").getBytes());
		}
	}

	/**
	 * /blob?blobTicket=...: the whole blob for a valid read ticket, as ResourceUtil.getDownloadURL
	 * gives it.
	 */
	private void serveDownload(HttpExchange exchange) throws IOException {
		String text = form(exchange.getRequestURI().getRawQuery()).get("blobTicket");
		BlobTicket ticket = text == null ? null : new BlobTicket(text, false);
		byte[] bytes;
		String mime;
		synchronized (this) {
			bytes = ticket != null && ticket.isValid(pcbPublicKey) && "R".equals(ticket.getRight()) ? blobs.get(ticket.getResourceURI()) : null;
			mime = bytes == null ? null : firstString(ticket.getResourceURI(), "mimeType");
		}
		if (bytes == null)
			reply(exchange, 403, "text/plain", "No valid read ticket\n".getBytes());
		else
			reply(exchange, 200, mime, bytes);
	}

	/**
	 * Reads or writes the blob of PRPL_X_REQUEST_PARAMS ("uri" or "uri,start,length") when the
	 * blob ticket of PRPL_X_REQUEST_PARAM_TICKET allows it. A refusal is code 0 with a message in
	 * PRPL_X_RESPONSE_HEADER.
	 */
	private void serveBlob(boolean write, HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String[] params = String.valueOf(exchange.getRequestHeaders().getFirst("PRPL_X_REQUEST_PARAMS")).split(",");
		String uri = params[0];
		byte[] answer = new byte[0];
		String error = null;
		synchronized (this) {
			String ticketText = exchange.getRequestHeaders().getFirst("PRPL_X_REQUEST_PARAM_TICKET");
			BlobTicket ticket = StringUtils.isEmpty(ticketText) ? null : new BlobTicket(ticketText, true);
			if (ticket == null)
				error = "No blob ticket";
			else if (!ticket.isValid(pcbPublicKey) || !uri.equals(ticket.getResourceURI()))
				error = "Invalid or expired blob ticket";
			else if (!(write ? "W" : "R").equals(ticket.getRight()))
				error = "The blob ticket does not give the right " + (write ? "W" : "R");
			else {
				byte[] bytes = blobs.getOrDefault(uri, new byte[0]);
				int start = params.length > 2 ? Integer.parseInt(params[1]) : 0;
				if (write) {
					if (params.length > 2) {
						byte[] merged = Arrays.copyOf(bytes, Math.max(bytes.length, start + body.length));
						System.arraycopy(body, 0, merged, start, body.length);
						body = merged;
					}
					storeBlob(uri, body);
				} else {
					int end = params.length > 2 ? Math.min(bytes.length, start + Integer.parseInt(params[2])) : bytes.length;
					answer = Arrays.copyOfRange(bytes, Math.min(start, end), end);
				}
			}
		}
		exchange.getResponseHeaders().set("PRPL_X_RESPONSE_HEADER", error == null ? "CODE:1:MESSAGE:OK" : "CODE:0:MESSAGE:" + error);
		reply(exchange, 200, "application/octet-stream", answer);
	}

	/**
	 * GET shows the form for the token and user of the query; POST with the right password
	 * authorizes the token for that user.
	 */
	private void serveLogin(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String user = form.get("prpl_id");
			boolean ok;
			synchronized (this) {
				ok = user != null && tokens.containsKey(form.get("auth_token")) && passwords.containsKey(user)
						&& passwords.get(user).equals(form.get("password"));
				if (ok)
					tokens.put(form.get("auth_token"), user);
			}
			reply(exchange, ok ? 200 : 403, "text/html", (ok ? "<html><body>Signed in. You may go back to the application.</body></html>"
					: "<html><body>Wrong password or token.</body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String page = "<html><body><h1>Sign in to the PCB of " + owner + "</h1><form method='post' action='/login'>"
				+ "<input type='hidden' name='auth_token' value='" + query.getOrDefault("auth_token", "") + "'/>"
				+ "User <input name='prpl_id' value='" + query.getOrDefault("prpl_id", "") + "'/> "
				+ "Password <input type='password' name='password'/> <input type='submit' value='Sign in'/></form></body></html>";
		reply(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (encoded == null)
			return map;
		for (String field : encoded.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
		}
		return map;
	}
}
